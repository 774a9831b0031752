/*
 * Adapts the generic import agent to assets, both for the mapping screen and for each imported
 * row. For the screen, it reshapes the field catalogue: multi-row sub forms such as processors,
 * hard disks, keyboards and mice become flat columns, owner login and domain columns are added,
 * and asset product types are listed as importable entities. For each row, getInputData keeps the
 * row's product type name in MDHThreadLocal only while the base class builds the input JSON, then
 * folds the flat columns back into sub-form arrays. Reference resolution and creation (space
 * paths, states, domains, products, vendors) run through getRefEntityId and
 * createRefEntityAndGetId. Finally, preProcessDataBeforeImport turns owner, department and site
 * names into ids, may default the state to "In Use", and strips the helper keys before the API
 * call.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited fields module, entity and inputFromClient, which are read by the
 * ownership and product-creation paths below.
 */
public class AssetImportAgent extends DefaultImportAgent{
    
    private static final Logger LOGGER = Logger.getLogger(AssetImportAgent.class.getName());
 
    /**
     * Key under which getInputData stores the row's product type name so that
     * createRefEntityAndGetId can read it when a product has to be created for an asset_asset row.
     */
    private static final String  PRODUCT_TYPE_NAME_INFO_KEY = "AssetImportAgent.productTypeName";
    
    
    /**
     * The module passed here is later checked by ImportUtil.isReferEntityCreationEnabled when
     * deciding whether missing sites, departments and users may be created.
     */
    public AssetImportAgent(String module) {
        super(module);
    }
    
    @Override
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
    	// If the user's bundle cannot be built, bnd stays null, and the hard disk branches below
    	// read their labels from it.
    	SDResourceBundle bnd = null;
    	try {
        	bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        }
        catch( Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while getting resource bundle", e);
        }
        JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
        
        // The keys are copied to an array first because the loop adds and removes entries of
        // fields while walking them. Fields added during the loop are therefore not visited again.
        for (Object jsonKey: fields.keySet().toArray()) {
            String fieldName = (String) jsonKey;
            JSONObject field = fields.getJSONObject(fieldName);
            String fieldType = field.optString("type");
            if("module".equalsIgnoreCase(fieldName)){
                field.put("mandatory", true);
            }
            
            // Only multi-valued sub forms are flattened; the cast requires the "multiple" value to
            // be a Boolean.
            if("sub_form".equals(fieldType) && field.has("multiple") && (boolean) field.get("multiple")) {
                HashMap<String, List> childEntityFieldsMap = AssetApiUtil.getInstance().getChildFieldsForImport();
                
                // Sub forms without an entry in the child field map are dropped; the others are
                // flattened whenever they carry a "fields" object.
                if(!childEntityFieldsMap.containsKey(fieldName)){
                    fields.remove(fieldName);
                }
                else if(field.has("fields")) {
                    // Flatten the sub form fields into top level import fields
                    for (String key: field.getJSONObject("fields").keySet()) {
                        // Each promoted column keeps its sub-field key unless that key would be
                        // ambiguous or clash. For example, keyboards.type and mouse_devices.type
                        // would both become "type", so they are renamed to keyboard_type and
                        // mouse_type. getInputData reverses each of these renames when it rebuilds
                        // the arrays.
                        JSONObject fieldObject = field.getJSONObject("fields").optJSONObject(key);
                        // Promoted columns lose their mandatory flag, so none of them is required
                        // on the mapping screen.
                        fieldObject.remove("mandatory");
                        if(fieldName.equals("processors") && key.equals("name")) {
                            fields.put("processor_name", fieldObject);
                        }
                        else if(fieldName.equals("hard_disks") && key.equals("disk_model")) {
                        	 fieldObject.put("display_name","ae.cmdb.importci.hddModel");
                        	 // The second put replaces the key written on the line above with the
                        	 // localized label, so only the bundle text remains.
                        	 fieldObject.put("display_name",bnd.getString("ae.cmdb.importci.hddModel"));
                             fields.put("hdd_model", fieldObject);
                         }
                        else if(fieldName.equals("hard_disks") && key.equals("disk_serial_number")) {
                        	 fieldObject.put("display_name","ae.cmdb.importci.hddSerialNo");
                        	 fieldObject.put("display_name",bnd.getString("ae.cmdb.importci.hddSerialNo"));
                             fields.put("hdd_serialno", fieldObject);
                         }
                        else if(fieldName.equals("hard_disks") && key.equals("disk_capacity")) {
                        	 fieldObject.put("display_name","ae.cmdb.importci.hddcapacity");
                        	 fieldObject.put("display_name",bnd.getString("ae.cmdb.importci.hddcapacity"));
                             // Disk capacity keeps its own key, and getInputData uses it as the
                             // anchor for building the hard_disks array.
                             fields.put(key, fieldObject);
                         }
                        else if("keyboards".equals(fieldName) && "type".equals(key)) {
                            fields.put("keyboard_type", fieldObject);
                        }
                        else if("mouse_devices".equals(fieldName) && "type".equals(key)) {
                            fields.put("mouse_type", fieldObject);
                        }
                        else { // default
                            fields.put(key, fieldObject);
                        }
                    }
                    // The sub form entry itself is removed once its fields are promoted, so the
                    // catalogue holds only flat columns.
                    fields.remove(fieldName);
                }
            }
            if("space".equals(fieldName)){
            	// The space value is later parsed by getRefEntityId as a five-part slash path; the
            	// icon key points the user to that format.
            	field.put("info_icon", "asset.facility.space.import.note");
            }
        }
        
        // These two columns have no counterpart in the base catalogue. getInputData copies them
        // trimmed into the row, handleOwnerShipDetails uses them to find the owner, and
        // preProcessDataBeforeImport strips them before the API call.
        JSONObject user_login = new JSONObject();
        user_login.put("display_name", "User Login Name");
        user_login.put("type", "string");
        user_login.put("info_icon", "sdp.helpdesk.csvimport.ownershipdetails.note");
        fields.put("user_login_name", user_login);
        JSONObject user_domain = new JSONObject();
        user_domain.put("display_name", "User Domain");
        user_domain.put("type", "string");
        fields.put("user_domain", user_domain);
        return fields;
    }
    
    /**
     * The argument is not read; the list is rebuilt from the asset_module API. Pages are fetched
     * 100 rows at a time sorted by name, starting at indexes 1, 101, 201 and so on while
     * has_more_rows is true. Any exception ends paging and returns the entries collected so far.
     */
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        JSONArray productTypeEntities = new JSONArray();
        Long start_index = 1L;
        JSONObject resultObject = null;
        try {
            do {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "name");
                
                listInfo.put("row_count", 100).put("start_index", start_index);
                resultObject = SDPAPIUtil.invokeListAPICall("asset_module", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                JSONArray productTypesData = resultObject.getJSONArray("asset_modules");
                
                for(int ind = 0; ind < productTypesData.length(); ind ++ ){
                    // The exclusion list is rebuilt for every product type because the puts below
                    // add type-specific entries to it.
                    String[] fields = {"attachments","depreciation_detail","history_description","linked_entity","linked_instance","loan_end","loan_start","id", "operation_data_source_info", "operation_status","operation_status_code", "state_history_comments","vm_platform","allowed_vms","installed_vms","acknowledgement"};
                    JSONArray nonImportableFields = new JSONArray(fields);
                    JSONObject productType = productTypesData.getJSONObject(ind);
                    JSONObject entityImport = new JSONObject();
                    // Product types whose api_name is JSON null are skipped and produce no entity
                    // entry.
                    if(productType.get("api_name") != JSONObject.NULL){
                        if("asset_mobile_device".equalsIgnoreCase(productType.getString("api_name")) || "asset_asset".equalsIgnoreCase(productType.getString("api_name"))){
                            // Network adapters are excluded for the mobile device and generic
                            // asset types; elsewhere getInputData builds them from the ip_address
                            // and mac_address columns.
                            nonImportableFields.put("network_adapters");
                        }
                        // Only the generic asset_asset type lets each row name its product type,
                        // and for it "module" becomes mandatory as well. handleAssetInvalidPT
                        // enforces this on add.
                        if(!"asset_asset".equalsIgnoreCase(productType.getString("api_name"))){
                            nonImportableFields.put("module");
                        }
                        JSONArray mandatoryFields = new JSONArray().put("name").put("product");
                        if("asset_asset".equalsIgnoreCase(productType.getString("api_name"))){
                            mandatoryFields.put("module");
                        }
                        entityImport.put("mandatory_fields",mandatoryFields);
                        entityImport.put("non_importable_fields",nonImportableFields);
                        entityImport.put("entity",productType.getString("api_name"));
                        entityImport.put("display_name", productType.getString("display_name"));
                        productTypeEntities.put(entityImport);
                    }
                }
                // The start index advances only when more rows follow; the loop condition then
                // re-reads the same flag.
                if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
                    start_index = start_index + 100;
                }
            } while(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) ;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching product types", e);
        }
		return productTypeEntities;
	}
    
    public String getMappingUrl(){
        return "/import/AssetMapFields.jsp";
    }
   
    @Override
    public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
        // Reorders the base result: mandatory fields are reduced to the Lookup and string groups,
        // and module fields are flattened and ordered by getFieldsInOrder.
        JSONObject fields = super.getModuleFieldForImport(entityName, parentEntity, parentEntityId);
        if(fields.has("mandatoryFields")){
            fields.put("mandatoryFields", getMandatoryFieldsInOrder(fields.getJSONObject("mandatoryFields")));
        }
        if(fields.has("moduleFields")){
            fields.put("moduleFields", getFieldsInOrder(fields.getJSONObject("moduleFields"),entityName));
        }
        return fields;
    }

    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        String reqPath = "";
        // Only the "upload" operation with a non-null entity yields a path, of the form "<plural
        // name>/_upload?for=import"; every other case returns the empty string.
        if ("upload".equals(convenienceOperationName)) {
            if (entity != null) {
                reqPath = Entity.getByName(entity).getPluralName() + "/_upload?for=import";
            }
        }
        return reqPath;
    }

    public String getUrlToUploadFile(String module, String entity) {
        // The literal "undefined" is handled like a missing entity, so the upload goes to the
        // module instead.
        if (entity == null || entity.isEmpty() || "undefined".equals(entity)) {
            return module;
        }else {
        	return entity;
        }
    }

    @Override
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings,
                                   Vector headers, Vector rowData, String reqPath) throws Exception {
        String currentProductTypeName = null;
        // Only asset_asset rows carry their own product type, read from the column mapped to
        // "module"; for other entities the name stays null.
        if("asset_asset".equalsIgnoreCase(entity.getName())){
            String productTypeColumnName = mappings.getProperty("module");
            currentProductTypeName = ImportUtil.getInstance().getCellValueFromRow(headers, productTypeColumnName, rowData);
        }
        
        JSONObject inputJSON;
        try {
            // Product type name is needed while creating products for this row
            MDHThreadLocal.setAdditionalInfo(PRODUCT_TYPE_NAME_INFO_KEY, currentProductTypeName);
            inputJSON = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
            
        } finally {
            // Removing the key in finally keeps one row's product type from being seen by the next
            // row handled on the same thread, even when building fails.
            MDHThreadLocal.removeAdditionalInfo(PRODUCT_TYPE_NAME_INFO_KEY);
        }
  
        if(mappings.containsKey("ip_address")){
            String importedFieldNameIPAddress = mappings.getProperty("ip_address");
            String cellValueForIPAddress = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldNameIPAddress, rowData);
            if(cellValueForIPAddress != null && !cellValueForIPAddress.isEmpty()){
                JSONObject networkAdapterObj = new JSONObject().put("ip_address",cellValueForIPAddress);
                if(mappings.containsKey("mac_address")){
                    String importedFieldNameMACAddress = mappings.getProperty("mac_address");
                    String cellValueForMACAddress = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldNameMACAddress, rowData);
                    if(cellValueForMACAddress != null && !cellValueForMACAddress.isEmpty()){
                        networkAdapterObj.put("mac_address",cellValueForMACAddress);
                    }
                }
                inputJSON.put("network_adapters", new JSONArray().put(networkAdapterObj));
            }
            inputJSON.remove("ip_address");
        }
        // This reverses the mouse_type rename made in getFields, giving mouse_devices [{"type":
        // cell}].
        if(mappings.containsKey("mouse_type")){
            String importedFieldName = mappings.getProperty("mouse_type");
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
            if(cellValue != null && !cellValue.isEmpty()){
                inputJSON.put("mouse_devices", new JSONArray().put(new JSONObject().put("type",cellValue)));
            }
                inputJSON.remove("mouse_type");
        }
        // This reverses the keyboard_type rename made in getFields, giving keyboards [{"type":
        // cell}].
        if(mappings.containsKey("keyboard_type")){
            String importedFieldName = mappings.getProperty("keyboard_type");
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
            if(cellValue != null && !cellValue.isEmpty()){
                inputJSON.put("keyboards", new JSONArray().put(new JSONObject().put("type",cellValue)));
            }
                inputJSON.remove("keyboard_type");
        }
        // A filled capacity cell starts the single hard_disks element. For example, "500" becomes
        // {"disk_capacity":{"unit":"GB","value":500.0}}. A non-numeric cell makes new Double
        // throw, which fails the row.
        if(mappings.containsKey("disk_capacity")){
            String importedFieldNameCapacity = mappings.getProperty("disk_capacity");
            String capacityVal = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldNameCapacity, rowData);
            if(capacityVal != null && !capacityVal.isEmpty()){
                JSONObject capacityObj = new JSONObject().put("unit","GB").put("value",new Double(capacityVal));
                inputJSON.put("hard_disks", new JSONArray().put(new JSONObject().put("disk_capacity",capacityObj)));
                // Serial number and model are attached only when a capacity value started the
                // element, so without capacity they are dropped from the disk.
                if(mappings.containsKey("disk_serial_number")){
                    String importedFieldName = mappings.getProperty("disk_serial_number");
                    String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                    if(cellValue != null && !cellValue.isEmpty()){
                        inputJSON.getJSONArray("hard_disks").getJSONObject(0).put("disk_serial_number",cellValue);
                    }
                        inputJSON.remove("disk_serial_number");
                }
                if(mappings.containsKey("hdd_model")){
                    String importedFieldName = mappings.getProperty("hdd_model");
                    String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                    if(cellValue != null && !cellValue.isEmpty()){
                        inputJSON.getJSONArray("hard_disks").getJSONObject(0).put("disk_model",cellValue);
                    }
                        inputJSON.remove("hdd_model");
                }
                // hdd_serialno is written after disk_serial_number, so its value wins when both
                // columns are mapped and filled.
                if(mappings.containsKey("hdd_serialno")){
                    String importedFieldName = mappings.getProperty("hdd_serialno");
                    String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                    if(cellValue != null && !cellValue.isEmpty()){
                        inputJSON.getJSONArray("hard_disks").getJSONObject(0).put("disk_serial_number",cellValue);
                    }
                        inputJSON.remove("hdd_serialno");
                }
                
            }
            inputJSON.remove("disk_capacity");
        }
        // The processor name starts a one-element processors array, and speed is parsed as a
        // Double into that element. Speed is handled only when a processor name is present.
        if(mappings.containsKey("processor_name")){
            String importedFieldName = mappings.getProperty("processor_name");
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
            if(cellValue != null && !cellValue.isEmpty()){
                    inputJSON.put("processors", new JSONArray().put(new JSONObject().put("name",cellValue)));
                if(mappings.containsKey("speed")){
                    importedFieldName = mappings.getProperty("speed");
                    cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                    if(cellValue != null && !cellValue.isEmpty()){
                        inputJSON.getJSONArray("processors").getJSONObject(0).put("speed",new Double(cellValue));
                    }
                    inputJSON.remove("speed");
                }
            }
            inputJSON.remove("processor_name");
        }

        // The trimmed owner login and domain stay as top-level keys for handleOwnerShipDetails;
        // empty cells leave them out entirely.
        if(mappings.containsKey("user_login_name")) {
            String importedFieldName = mappings.getProperty("user_login_name");
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
            if(cellValue != null && !cellValue.isEmpty()) {
                inputJSON.put("user_login_name", cellValue.trim());
            }
        }

        if(mappings.containsKey("user_domain")) {
            String importedFieldName = mappings.getProperty("user_domain");
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
            if(cellValue != null && !cellValue.isEmpty()) {
                inputJSON.put("user_domain" , cellValue.trim());
            }
        }
        return inputJSON;
    }
    
    
    @Override
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception{
        String fieldName = field.getName();
        // User, department and site cells become {"name": cell} references that
        // handleOwnerShipDetails later replaces with ids. A value already present for the field is
        // not overwritten.
        if(("user".equalsIgnoreCase(fieldName) || "department".equalsIgnoreCase(fieldName) || "site".equalsIgnoreCase(fieldName))&&cellValue!=null && !inputJSON.has(field.getName())){
            JSONObject referEntityJSON = new JSONObject().put("name", cellValue);
            inputJSON.put(field.getName(), referEntityJSON);
        }
        else {
            super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
            // When the base conversion left a date-time field unset, getDate is tried with 0 as
            // its failure value, and only a non-zero result is stored as {"value": millis}.
            if(field.getFieldType().equals(FieldType.DATETIME) && cellValue!=null && !inputJSON.has(fieldName)) {
            	Long date = getDate(cellValue, 0L);
            	if(date != 0) {
            		inputJSON.put(fieldName, new JSONObject().put("value", date));
            	}
            }
            // Zero dates are imported as empty values
            if((field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME)) && cellValue!=null && !inputJSON.has(fieldName))
            {
                // Each of the three separators is checked in both day-first and year-first shapes.
                // For example, "0000-00-00 00:00" matches the prefix and clears the field with an
                // empty object.
                String trimmed= cellValue.trim();
                if(trimmed.startsWith("00-00-0000") || trimmed.startsWith("0000-00-00"))
                {
                    inputJSON.put(fieldName,new JSONObject());
                }
                else if(trimmed.startsWith("00/00/0000") || trimmed.startsWith("0000/00/00"))
                {
                    inputJSON.put(fieldName,new JSONObject());
                }
                else if(trimmed.startsWith("00.00.0000") || trimmed.startsWith("0000.00.00"))
                {
                    inputJSON.put(fieldName,new JSONObject());
                }
            }
            // Memory fields are replaced with a value/unit pair whose unit is the field's base
            // unit, overriding whatever the base conversion stored. The raw cell text is kept as
            // the value.
            if(field.getFieldType().equals(FieldType.MEMORY)){
            	JSONObject memoryJSON = new JSONObject();
            	memoryJSON.put("value", cellValue);
            	memoryJSON.put("unit", AssetUtil.getInstance().getBaseUnitForMemoryField(field.getName()));
            	inputJSON.put(fieldName, memoryJSON);
            }
            // A barcode stored as the literal text "null" is turned into JSON null so the field is
            // sent as empty rather than as that text.
            if(fieldName.equals("barcode") && inputJSON.has("barcode") && (inputJSON.get("barcode") != JSONObject.NULL) && (inputJSON.getString("barcode").equals("null"))) {
                inputJSON.put("barcode", JSONObject.NULL);
            }
        }
    }
         
    @Override
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
        // Computers carrying a service tag are matched to an existing workstation by that tag.
        // Only a single matching SystemInfo row is used; none, several or an error fall back to
        // the base lookup.
        if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity) && inputJSON.has("service_tag")){
            String serviceTag = inputJSON.getString("service_tag");
            DataObject computerDO =this.getComputerDOFromServiceTag(serviceTag);
            try{
                if(computerDO!=null && computerDO.containsTable("SystemInfo") && computerDO.size("SystemInfo")==1){
                    Row systemInfoRow = computerDO.getFirstRow("SystemInfo");
                    return systemInfoRow.getLong("WORKSTATIONID");
                }   
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while getting computer id from service tag", e);
            }
             
        }
        return super.getEntityId(entity, inputJSON, impHistoryId);
        
    }
    
    @Override
    public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject inputData) throws Exception {
        String fieldName = field.getName();
        // Space values are read as site/campus/building/floor/room. The deepest valid segment
        // picks the space level and name, and the shallower segments are sent as its parents. For
        // example, "HQ/North/Block A/First/R101" resolves room R101 with site HQ, campus North,
        // building Block A and floor First.
        if("space".equals(fieldName)){
            // Space data is given as site/campus/building/floor/room
            String space_data = inputData.getString("name");
            // String.split drops trailing empty segments, so a path ending in "/" yields fewer
            // than five parts and is rejected below.
            String[] spaces = space_data.split("/");
            if(spaces.length!=5){
              throw new SDPAPIException("Provided space data : "+space_data+" is invalid"); 
            }
            Long spaceId = null;
            JSONObject spaceObj = new JSONObject();
            String module = null, name = null;
            if(isValidValue(spaces[4])) {
                name = spaces[4];
                module = "space_room";
            }
            else if(isValidValue(spaces[3])) {
                name = spaces[3];
                module = "space_floor";
            }
            else if(isValidValue(spaces[2])) {
                name = spaces[2]; 
                module = "space_structure";
            }
            else if(isValidValue(spaces[1])) {
                name = spaces[1]; 
                module = "space_campus";
            }
            
            // If none of segments one to four is valid, module stays null, spaceId stays null and
            // the value is rejected.
            if (module != null) {
                if(isValidValue(spaces[0])) {
                    spaceObj.putOpt("site", spaces[0]);
                }
                // The level being looked up is not also sent as its own parent; for example, a
                // building lookup omits space_building.
                if(isValidValue(spaces[1]) && !("space_campus".equals(module))) {
                    spaceObj.putOpt("space_campus", spaces[1]);
                }
                if(isValidValue(spaces[2]) && !("space_structure".equals(module))) {
                    spaceObj.putOpt("space_building", spaces[2]);
                }
                if(isValidValue(spaces[3]) && !("space_floor".equals(module))) {
                    spaceObj.putOpt("space_floor", spaces[3]);
                }
                spaceObj.putOpt("name", name);
                // The bridge is loaded by class name at each call, and the id lookup itself
                // happens in getSpaceIDForImport.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                spaceId = sdpBridge.getSpaceIDForImport(spaceObj, module);
            }
            if(spaceId==null){
               throw new SDPAPIException("Provided space data : "+space_data+" is invalid");  
            }
            else{
                return spaceId;
            }
        }
        Long refEntityId = super.getRefEntityId(referEntity, field, reqPath, inputData);
        // States are never created during import, so an unknown state name fails the row instead
        // of falling through.
        if(fieldName.equals("state") && refEntityId == null){
            String stateName = inputData.optString("name").trim();
            throw new SDPAPIException("Asset state name : "+stateName+ " is not valid" );
        }
        // An unresolved domain is looked up, and created for admins, by getDomainId. The result
        // may still be null for other users.
        if("domain".equalsIgnoreCase(fieldName) && refEntityId == null && "domain".equalsIgnoreCase(referEntity.getName())) {
            return getDomainId((String)inputData.get("name"));
    	}
        else if("vm_platform".equalsIgnoreCase(fieldName) && refEntityId == null && "virtual_server_type".equalsIgnoreCase(referEntity.getName())) {
            throw new SDPAPIException("VM Platform is not a valid entry");
        }
        else if("used_by_asset".equalsIgnoreCase(fieldName) && refEntityId == null && "asset_asset".equalsIgnoreCase(referEntity.getName())) {
            throw new SDPAPIException("Associated asset not found");
        }
        return refEntityId;
    }
    
    @Override
    public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception{
        String fieldName = field.getName();
        // Product types are never created on import, and under an MDH setup neither are sites or
        // departments.
        if("module".equalsIgnoreCase(fieldName)) {
            throw new SDPAPIException("Product Type Can't be created during import");
        }
        else if(MDHSettings.getInstance().isMDHSetup() && ("site".equalsIgnoreCase(fieldName) || "department".equalsIgnoreCase(fieldName))) {
            throw new SDPAPIException(fieldName+" can't be created inside the portal kindly create "+fieldName+" manually and try import");
        }
        else if("site".equalsIgnoreCase(fieldName) || "user".equalsIgnoreCase(fieldName)) {
            referEntityJSON.put("description", "This "+fieldName+" is created during asset import");
        }
        if(fieldName.equals("product")) {
            // Products created for generic asset rows use the row's product type from the
            // thread-local value set in getInputData. A missing or unknown type fails the row. For
            // a specific product type entity, that entity's own id is used instead.
            if(entity.getName().equalsIgnoreCase("asset_asset")) {
                String currentProductTypeName = (String)MDHThreadLocal.getAdditionalInfo(PRODUCT_TYPE_NAME_INFO_KEY);
                Long componentTypeId = ( currentProductTypeName == null ) ? null : ComponentTypeDOUtil.getInstance().getComponentTypeID(currentProductTypeName);
                if(componentTypeId==null) {
                    throw new SDPAPIException("Product can't be created during Asset Import with invalid product type");
                }
                else {
                    referEntityJSON.put("all_product_type", new JSONObject().put("id", componentTypeId));
                }
            }
            else {
                referEntityJSON.put("all_product_type", new JSONObject().put("id", SDModuleUtil.getEntityID(entity.getName())));
            }
        }
        else if(fieldName.equals("vendor")){
            // New vendors are given the base currency, passed as an id string.
            referEntityJSON.put("currency",new JSONObject().put("id", new CurrencyUtil().getBaseCurrencyID().toString()));
        }
        return super.createRefEntityAndGetId(referEntity, field, referEntityJSON);
    }
    
    @Override
    public JSONObject preProcessDataBeforeImport(String entityName,JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
    	// The product type check and ownership resolution run before the base preprocessing, so
    	// the base sees id references instead of names for user, department and site.
    	handleAssetInvalidPT(entityName, inputData, operation);
        handleOwnerShipDetails(inputData);
        JSONObject finalInputData = super.preProcessDataBeforeImport(entityName, inputData, operation, entityID, entityDefaultValueMappings);
        
        // These helper keys exist only for handleOwnerShipDetails and are removed before the input
        // goes to the API.
        if(finalInputData.has("user_login_name")) {
            finalInputData.remove("user_login_name");
        }
        if(finalInputData.has("user_domain")) {
            finalInputData.remove("user_domain");
        }
        
        // When an owner or associated asset is given without a state, the state defaults to "In
        // Use". For an existing asset whose current state already allows ownership, the state is
        // left unchanged. The check reads the original inputData rather than finalInputData.
        if(!inputData.has("state") && (inputData.has("user") || inputData.has("department") || inputData.has("used_by_asset"))) {
        	if(entityID == null || !currentStateIsOwnerShipState(entityID)) {
        		finalInputData.put("state", new JSONObject().put("name","In Use"));
        	}
        }
        // Every imported record is tagged with csv_import as the source of the operation.
        finalInputData.put("operation_triggered_by", new JSONObject().put("name","csv_import"));
        return finalInputData;
    }

    private void handleAssetInvalidPT(String entityName, JSONObject inputData, EntityOperation operation) throws SDPAPIException {
    	if("asset_asset".equalsIgnoreCase(entityName)) {
            // Adding a generic asset requires a non-empty product type, while updates drop the
            // module key so an import cannot change an asset's product type.
            if(operation==EntityOperation.ADD) {
            	JSONObject moduleJSON = inputData.has("module") ? inputData.getJSONObject("module") : null;
            	if(moduleJSON==null || moduleJSON==JSONObject.NULL || moduleJSON.isEmpty()) {
            		throw new SDPAPIException("Product type is mandatory for asset add operation");
            	}
            }
            else if(operation==EntityOperation.UPDATE) {
            	inputData.remove("module");
            }
        } 
    }
    
   public Boolean isRetrospectiveImport() {
        return true;
    }

    /**
     * Resolves owner, department and site from the name references built by
     * constructInputJsonFromMappings, where "-" means none. There are three paths: a login name
     * looks up the user directly; an associated asset clears user and department; otherwise names
     * are matched, and created when allowed. Names are replaced with id references, and unresolved
     * keys are removed.
     */
    private void handleOwnerShipDetails( JSONObject inputData) throws Exception {
        
        String siteName = (inputData.has("site") ?inputData.getJSONObject("site").getString("name").trim():null);
        String deptName = (inputData.has("department") ?inputData.getJSONObject("department").getString("name").trim():null);
        String userName =(inputData.has("user") ?inputData.getJSONObject("user").getString("name").trim():null);
        String userDomain = (inputData.has("user_domain") ? inputData.getString("user_domain").trim():null);
        String userLoginName = (inputData.has("user_login_name") ? inputData.getString("user_login_name").trim():null);
        // Both client options are read with getBoolean, which throws when the key is missing from
        // inputFromClient.
        Boolean retainUserSite = inputFromClient.getBoolean("associateAssetToUserSite");
        Long usedByAssetId = (inputData.has("used_by_asset") ? Long.valueOf(inputData.getJSONObject("used_by_asset").getLong("id")):null);
        userName = "-".equalsIgnoreCase(userName)?null:userName;
        deptName = "-".equalsIgnoreCase(deptName)?null:deptName;
        userDomain = "-".equalsIgnoreCase(userDomain)?null:userDomain;
        userLoginName = "-".equalsIgnoreCase(userLoginName)?null:userLoginName;
        siteName = "-".equalsIgnoreCase(siteName)?null:siteName;
        Long userId = null, deptId = null;
        Long siteId = ServiceDeskUtil.getInstance().getSiteId(siteName);
        // Missing references may be created only when the module allows it and the client asked
        // for it.
        Boolean createReferEntity = ImportUtil.isReferEntityCreationEnabled(module) && inputFromClient.getBoolean("addReferEntityIfNotExists");
        inputData.put("retain_user_site", retainUserSite);
        if(userLoginName != null && !userLoginName.isEmpty()) {
            JSONObject userDetails = getUserDetailsFromLoginName(userLoginName, userDomain);
            // An empty result means no active user matched that login name and domain.
            if(userDetails.isEmpty()) {
                throw new SDPAPIException("the owner login Name you mentioned : "+userLoginName+" may not present in the domain or the domain name : "+userDomain+" itself may not exist.");
            }
            if(userDetails.has("userId")) {
                userId = userDetails.getLong("userId");
                inputData.put("user", new JSONObject().put("id", userId));
            }
            if(userDetails.has("deptId")) {
                deptId = userDetails.getLong("deptId");
                inputData.put("department", new JSONObject().put("id", deptId));
            }
            else {
                 inputData.remove("department");
            }
            // The sheet's site is applied only when the asset is not meant to keep the user's
            // site, and it is created first when allowed.
            if(!retainUserSite && siteName != null) {
                    
                    if(siteId == null && createReferEntity) {
                        siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
                    }
                    if(siteId != null) {
                        inputData.put("site", new JSONObject().put("id", siteId));
                    }
            }
        }
        else {
            
            if(usedByAssetId!=null){
                inputData.remove("user");
                inputData.remove("department");
                if(!retainUserSite && siteName != null) {
                        if(siteId == null && createReferEntity) {
                            siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
                        }
                        if(siteId != null) {
                            inputData.put("site", new JSONObject().put("id", siteId));
                        }
                }
            }
            else{
                DepartmentDOUtil departmentDOUtil = DepartmentDOUtil.getInstance();
                // The department is matched within the named site, or within the default site when
                // no site is named.
                deptId = departmentDOUtil.getDepartmentID(deptName,(siteName != null?siteName:ServiceDeskUtil.getInstance().getDefaultSiteName()));
                // A missing site is created here when the asset does not keep the user's site, or
                // when a named department was not found and will need one.
                if((!retainUserSite || ( deptId == null && deptName != null ))  && createReferEntity && siteId == null && siteName != null) {
                    
                    siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
                }
                
                if(createReferEntity) {
                    if(deptId == null && deptName != null) {
                        if(MDHSettings.getInstance().isMDHSetup()){
                            throw new SDPAPIException("department can't be created inside the portal kindly create department manually and try import");
                        }
                        // Missing departments are created through CSVAssetUtil under the named or
                        // default site, except in MDH setups.
                        deptId = CSVAssetUtil.getInstance().getDeptIdForImport(deptName, (siteName != null ? siteName : ServiceDeskUtil.getInstance().getDefaultSiteName()));
                    }
                    if(userName != null) {
                        // The user is matched by name within the department and site, and created
                        // in the resolved department when no single match exists.
                        userId = getUserIdForImport(userName, deptName, (siteName != null ? siteName : ServiceDeskUtil.getInstance().getDefaultSiteName()));
                        if(userId == null) {
                            JSONObject referEntityJSON = new JSONObject().put("name", userName);
                            if(deptId != null) {
                                referEntityJSON.put("department", new JSONObject().put("id", deptId));
                            }
                            Field userField = Entity.getByName("user").getFieldByName("name");
                            userId = createRefEntityAndGetId(Entity.getByName("user"), userField, referEntityJSON);
                        }
                    }
                }
                else if( userName != null && !"-".equalsIgnoreCase(userName) && userId == null ){
                   ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                   userId = sdUtil.getUserIdForName(userName);
                }
                // When the user's site is retained, a named site is created only if no user,
                // department or existing site was resolved.
                if(retainUserSite && createReferEntity && userId == null && deptId == null && siteId == null && siteName != null){
                    siteId = createRefEntityAndGetId(Entity.getByName("site"), entity.getFieldByName("site"), new JSONObject().put("name", siteName));
                }
                // Resolved ids replace the name references, and unresolved ones are removed so the
                // base does not try to resolve them by name again.
                if(siteId != null) {
                    inputData.put("site", new JSONObject().put("id", siteId));
                }
                else {
                    inputData.remove("site");
                }
                if(deptId != null) {
                    inputData.put("department", new JSONObject().put("id", deptId));
                }
                else {
                    inputData.remove("department");
                }
                if(userId != null) {
                    inputData.put("user", new JSONObject().put("id", userId));
                }
                else {
                    inputData.remove("user");
                }
            }
           
        }
        
        // When the asset keeps the user's site and an owner or associated asset was resolved, the
        // sheet's site is removed from the input.
        if(retainUserSite && (userId != null || deptId != null || usedByAssetId != null) &&  siteId != null) {
            inputData.remove("site");
        }
    }
    
    /**
     * Widens the search in steps: name, department and site; then name and department if none
     * matched and the site is blank; then name alone if still none matched and the department is
     * blank. More than one AaaUser row fails with a message for the last lookup run. Exactly one
     * row gives its id, and no rows give null.
     */
    private Long getUserIdForImport(String userFullName, String deptName, String siteName) throws Exception{
    	Long userId=null;
    	DataObject userObject = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getRequesterId(userFullName, deptName, siteName, "CSVAssetUtil");
    	// Records which lookup found the users, to report the right ambiguity error
    	int lookupStep = 0;
        boolean isEmptySite = siteName == null || (siteName!= null && "".equals(siteName.trim()));
    	if (userObject.isEmpty() && isEmptySite) {
    		userObject = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getRequesterId(userFullName, deptName, null, "CSVAssetUtil");
    		lookupStep = 1;
    	}
        boolean isEmptyDept = deptName == null || (deptName!= null && "".equals(deptName.trim()));
    	if (userObject.isEmpty() && isEmptyDept) {
    		userObject = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getRequesterId(userFullName, null, null, "CSVAssetUtil");
    		lookupStep = 2;
    	}
    	// For example, two users with the same name found by the name-only lookup leave lookupStep at 2
    	// and raise the "no department" error.
    	if (userObject != null && userObject.size("AaaUser") > 1) {
    		if(lookupStep==1)
    		{
    			throw new SDPAPIException("There are same User,Department combination under different Sites,So please provide site to which this asset is associated.");
    		}
    		if(lookupStep==2)
    		{
    			throw new SDPAPIException("There multiple Users with same name and having no department,So please provide appropriate data so that user can be diffrentiated.");
    		}
    		if(lookupStep==0)
    		{
    			throw new SDPAPIException("There multiple Users with same name in the given department and site combination kindly provide the user login name and user domain to uniquely identify the user");
    		}
        }
        if((userObject != null)&& (userObject.size("AaaUser") == 1)) {
               userId = userObject.getFirstRow("AaaUser").getLong("USER_ID");
        }
        return userId;
    }
    
    /**
     * The lookup group is renamed to "Lookup", the string group is kept, and all other groups are
     * dropped. Because put with a null value removes the key, a missing group leaves no key.
     */
    private JSONObject getMandatoryFieldsInOrder(JSONObject mandatoryFields) {
        JSONObject newMandatoryFields = new JSONObject();
        newMandatoryFields.put("Lookup", mandatoryFields.opt("lookup"));
        newMandatoryFields.put("string", mandatoryFields.opt("string"));
        return newMandatoryFields;
    }

    /**
     * Reads the asset's current state and whether that state allows ownership;
     * preProcessDataBeforeImport uses this to avoid overriding such states.
     */
    private Boolean currentStateIsOwnerShipState(Long entityId) {
    	 Long stateId = AssetDOUtil.getInstance().getAssetStateID(entityId);
    	 return AssetStateDOUtil.getInstance().getIsOwnershipAllowed(stateId);
	}

	/**
	 * Finds the domain by name; if none exists and the current user holds the SDAdmin role, it
	 * inserts one and reads back its generated id. For other users, a missing domain gives null.
	 */
	private Long getDomainId(String domainName) throws Exception {
        Long domainId = (Long) DBUtilities.getInstance().getResultObject("DomainInfo", 
                new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.LIKE,false),
                "DOMAINID");
        // Only admins may create a missing domain
        if(domainId == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            Row domainInfoRow = new Row("DomainInfo");
            domainInfoRow.set("DOMAINNAME", domainName);
            domainInfoRow.set("COMMENTS", "This domain created during asset import");
            DataObject domainDO = ResourcesUtil.getInstance().constructDataObject();
            domainDO.addRow(domainInfoRow);
            domainDO = ResourcesUtil.getInstance().add(domainDO);

            if(domainDO.containsTable("DomainInfo")) {
                domainId = (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
            }
        }
        return domainId;
    }

    /**
     * Finds an active login by name and domain, restricted by MDH user criteria, with outer joins
     * out to the user's department and its site. The result holds userId and, when a department
     * table row exists, deptId and deptSiteId. Null values are not stored, so callers test with
     * has. An empty result means no match.
     */
    private JSONObject getUserDetailsFromLoginName(String ownerLoginName, String ownerDomainName) throws Exception {
        
        JSONObject userDetails = new JSONObject();
        if(ownerLoginName != null && !"".equals(ownerLoginName)) {

                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
                sq.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
                sq.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
                sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
                sq.addSelectColumn(Column.getColumn("SDUser","EMPLOYEEID"));
                sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
                sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
                sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
                sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
                sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
                sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
                sq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
                sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
                sq.addJoin(new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
                sq.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 1));
                sq.addJoin(new Join("AaaLogin", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, 1));
                sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
                Criteria ownerLoginNameCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), ownerLoginName, Criteria.LIKE,false);
                // A blank domain is matched as "-".
                if(ownerDomainName == null || "".equals(ownerDomainName)) {
                    ownerDomainName = "-";
                }
                Criteria ownerDomainNameCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), ownerDomainName, Criteria.LIKE,false);
                Criteria ownerStatusCriteria = new Criteria(new Column("SDUser", "STATUS"),"ACTIVE",Criteria.LIKE,false);
                ownerStatusCriteria = ownerStatusCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
                Criteria finalCriteria = ownerLoginNameCriteria.and(ownerDomainNameCriteria).and(ownerStatusCriteria);
                sq.setCriteria(finalCriteria);
                DataObject userDetailsDO = DataAccessUtil.getInstance().get(sq);
                if(userDetailsDO != null && userDetailsDO.containsTable("AaaLogin")){
                    // Only the first login row is used when several match.
                    Row aaaLoginRow = userDetailsDO.getFirstRow("AaaLogin");
                    Long userId = (Long) aaaLoginRow.get("USER_ID");
                    Long deptSiteId = null;
                    Long deptId = null;
                    userDetails.put("userId", userId);
                    if(userId != null && userDetailsDO.containsTable("UserDepartment")){
                        Criteria userDepartmentCriteria = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, Criteria.EQUAL);
                        Row userDepartmentRow = userDetailsDO.getRow("UserDepartment", userDepartmentCriteria);
                        if(userDepartmentRow != null){
                            deptId = (Long) userDepartmentRow.get("DEPTID");
                            if(deptId != null && userDetailsDO.containsTable("DepartmentDefinition")){
                                Criteria departmentDefinitionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL);
                                Row departmentDefinitionRow = userDetailsDO.getRow("DepartmentDefinition", departmentDefinitionCriteria);
                                if(departmentDefinitionRow != null){
                                    deptSiteId = (Long) departmentDefinitionRow.get("SITEID");
                                }
                            }
                        }
                        userDetails.put("deptId", deptId);
                        userDetails.put("deptSiteId", deptSiteId);
                    }
                }
        }
        return userDetails;
    }
    
    /**
     * Merges the type-grouped fields into one map and orders them by the predefined lists. Lists
     * for parent product types come first, in the reverse of the order getParentApiNames returns
     * them, followed by the entity's own list. Any remaining non-udf fields are appended after
     * that. The result is {"default": fields, "list_order": names}. Unlisted udf fields are left
     * out.
     */
    private JSONObject getFieldsInOrder(JSONObject fields, String entityName) {
        JSONObject allFields = new JSONObject();
        for(String type : fields.keySet()) {
            JSONObject fieldTypeJSON = fields.getJSONObject(type);
            for(String key : fieldTypeJSON.keySet()) {
                allFields.put(key, fieldTypeJSON.getJSONObject(key));
            }
        }
        fields = allFields;
        HashMap<String, ArrayList<String>> fieldsHashmap = AssetConstants.ASSET_IMPORT_FIELDS_HASHMAP;
        ArrayList<String> orderList = new ArrayList<>();
        Collection<String> parentAPINames = null;
        // A failure to read the parent types is ignored, and ordering then uses only the entity's
        // own list.
        try {
            parentAPINames = ProductTypeEntityUtil.getInstance().getParentApiNames(entityName);
        }
        catch(Exception e) {
        	
        }
        if(parentAPINames == null)
        {
        	parentAPINames = new ArrayList<>();
        }
        // The cast requires getParentApiNames to return a List.
        Collections.reverse((List<?>) parentAPINames);
        
        ArrayList<String> fieldsList = new ArrayList<>();
        if(CommonUtil.isValidCollection(parentAPINames)) {
            for(String parentAPIName:parentAPINames) {
                if(fieldsHashmap.containsKey(parentAPIName)) {
                    fieldsList.addAll(fieldsHashmap.get(parentAPIName));
                }
            }
        }
        if(fieldsHashmap.containsKey(entityName)) {
            fieldsList.addAll(fieldsHashmap.get(entityName));
        }
        JSONObject fieldsTypeWise = new JSONObject();
        fieldsTypeWise.put("default", new JSONObject());
        for(String orderedField : fieldsList) {
            if(fields.has(orderedField)){
                JSONObject field = fields.getJSONObject(orderedField);
                String fieldType = "default";
                JSONObject jsonObj = fieldsTypeWise.getJSONObject(fieldType);
                jsonObj.put(orderedField, field);
                fieldsTypeWise.put(fieldType, jsonObj);
                orderList.add(orderedField);
                // Removing each placed field means a name listed for both a parent and the entity
                // keeps its first position.
                fields.remove(orderedField);
            }
         }
        // Remaining non udf fields follow the predefined order
        Iterator<String> itr =  fields.keys();
        while(itr.hasNext()){
            String key = itr.next();
            JSONObject field = fields.getJSONObject(key);
            String fieldType = field.getString("type");
            if(!fieldType.equals("udf")){
                fieldType = "default";
                JSONObject jsonObj = fieldsTypeWise.getJSONObject(fieldType);
                jsonObj.put(key, field);
                fieldsTypeWise.put(fieldType, jsonObj);
                orderList.add(key);
            }
            
        }
        fieldsTypeWise.put("list_order", orderList);
        return fieldsTypeWise;
    }
    
    /**
     * Only an IT helpdesk setup queries SystemInfo by service tag. Elsewhere an empty data object
     * is returned, which makes getEntityId fall back to the base lookup. Errors return null.
     */
    private DataObject getComputerDOFromServiceTag(String serviceTag){
        DataObject computerDO = null;
        try{
            computerDO = DataAccessUtil.getInstance().constructDataObject();
            if(MDHSettings.getInstance().isITHelpdesk()) {
            	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
                sq.setCriteria(new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTag, Criteria.EQUAL));
                computerDO = DataAccessUtil.getInstance().get(sq);
            }
        }
        catch(Exception e){
           LOGGER.log(Level.SEVERE, "Exception while getting computer DO from service tag", e); 
           e.printStackTrace();
           return null;
        }
        return computerDO;
    }

	/**
	 * Asset module references are matched uniquely by display_name.
	 */
	public Map<String, String> getReferEntityUniqueFieldMap() throws Exception {
		return new HashMap<String, String>(){{put("asset_module", "display_name");}};
	}
}
