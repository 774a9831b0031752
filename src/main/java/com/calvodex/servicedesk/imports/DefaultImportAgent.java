package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic import agent of a module: the field catalogue of the mapping screen and, for each
 * imported row, the input JSON of the v3 record. A module's agent overrides what differs.
 */
public class DefaultImportAgent {
    private static final Pattern DATE = Pattern.compile("(?:(\\d{1,2})([-/.])(\\d{1,2})\\2(\\d{4})|(\\d{4})([-/.])(\\d{1,2})\\6(\\d{1,2}))"
            + "(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    protected String module;
    /** The entity whose rows are being imported; set by getInputData. */
    protected Entity entity;
    /** The client's options of the run, such as addReferEntityIfNotExists. */
    protected JSONObject inputFromClient = new JSONObject();

    public DefaultImportAgent(String module) {
        this.module = module;
    }

    /** The entity's fields by name, as their metadata gives them. */
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = new JSONObject();
        for (Field field : Entity.getByName(entityName).getFields()) {
            fields.put(field.getName(), field.toJSON());
        }
        return fields;
    }

    /** The catalogue: moduleFields holds every field, mandatoryFields the mandatory ones, each grouped by field type. */
    public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject mandatoryFields = new JSONObject();
        JSONObject moduleFields = new JSONObject();
        JSONObject fields = getFields(entityName, parentEntity, parentEntityId);
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            if (field.optBoolean("mandatory")) {
                group(mandatoryFields, field.getString("type")).put(name, field);
            }
            group(moduleFields, field.getString("type")).put(name, field);
        }
        return new JSONObject().put("mandatoryFields", mandatoryFields).put("moduleFields", moduleFields);
    }

    private static JSONObject group(JSONObject groups, String type) {
        if (!groups.has(type)) {
            groups.put(type, new JSONObject());
        }
        return groups.getJSONObject(type);
    }

    /** The entities the user may import into; by default the list as it is given. */
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        return userAllowedEntities;
    }

    /** The page that maps the file's columns; none by default. */
    public String getMappingUrl() {
        return null;
    }

    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        return "";
    }

    public String getUrlToUploadFile(String module, String entity) {
        return module;
    }

    /** Whether rows that match an existing record update it. */
    public Boolean isRetrospectiveImport() {
        return false;
    }

    /** Per refer entity, the field that identifies a record by a cell's value; "name" when absent. */
    public Map<String, String> getReferEntityUniqueFieldMap() throws Exception {
        return new HashMap<>();
    }

    /** Whether a value is given: not null, not blank and not "-" (none). */
    protected boolean isValidValue(String value) {
        return value != null && !value.trim().isEmpty() && !"-".equals(value.trim());
    }

    /** The input JSON of a row: each mapped field of the entity whose column has a value, converted by its type. */
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings,
                                   Vector headers, Vector rowData, String reqPath) throws Exception {
        this.entity = entity;
        JSONObject inputJSON = new JSONObject();
        for (String fieldName : mappings.stringPropertyNames()) {
            Field field = entity.getFieldByName(fieldName);
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty(fieldName), rowData);
            if (field != null && isValidValue(cellValue)) {
                constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
            }
        }
        return inputJSON;
    }

    /**
     * Puts a cell into the input by its field's type: a lookup {"name": cell} as {"id"} of the record
     * it names (created when allowed), a number, a date as {"value": millis}, else the text.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        switch (field.getFieldType()) {
            case LOOKUP:
                JSONObject referEntityJSON = new JSONObject().put("name", cellValue.trim());
                Long id = getRefEntityId(field.getLookupEntity(), field, reqPath, referEntityJSON);
                if (id == null && ImportUtil.isReferEntityCreationEnabled(module) && inputFromClient.optBoolean("addReferEntityIfNotExists")) {
                    id = createRefEntityAndGetId(field.getLookupEntity(), field, referEntityJSON);
                }
                if (id == null) {
                    throw new SDPAPIException(field.getName() + " : " + cellValue + " is not found");
                }
                inputJSON.put(field.getName(), new JSONObject().put("id", id));
                break;
            case NUMBER:
                inputJSON.put(field.getName(), new BigDecimal(cellValue.trim()));
                break;
            case DATE:
            case DATETIME:
                Long date = getDate(cellValue, null);
                if (date != null) {
                    inputJSON.put(field.getName(), new JSONObject().put("value", date));
                }
                break;
            default:
                inputJSON.put(field.getName(), cellValue);
        }
    }

    /** The id of the record that the row names by its name; null for a new one. */
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
        try {
            return inputJSON.has("name") ? SDPAPIUtil.findRecordId(entity.getName(), "name", inputJSON.get("name")) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The id of the record that the reference {"name": value} names by the entity's unique field; null when none. */
    public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject inputData) throws Exception {
        String uniqueField = getReferEntityUniqueFieldMap().getOrDefault(referEntity.getName(), "name");
        return SDPAPIUtil.findRecordId(referEntity.getName(), uniqueField, inputData.getString("name"));
    }

    public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception {
        return SDPAPIUtil.addRecord(referEntity.getName(), referEntityJSON);
    }

    /** On ADD, the fields the row leaves empty take their default values. */
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID,
                                                 Properties entityDefaultValueMappings) throws Exception {
        for (String fieldName : entityDefaultValueMappings.stringPropertyNames()) {
            if (operation == EntityOperation.ADD && !inputData.has(fieldName)) {
                constructInputJsonFromMappings(inputData, entityDefaultValueMappings.getProperty(fieldName), entity.getFieldByName(fieldName), null);
            }
        }
        return inputData;
    }

    /**
     * The millis of a day-first (dd-MM-yyyy) or year-first (yyyy-MM-dd) date, with "-", "/" or ".",
     * and an optional time HH:mm[:ss]; defaultValue when the value is no such date.
     */
    public Long getDate(String value, Long defaultValue) {
        Matcher date = DATE.matcher(value.trim());
        try {
            if (date.matches()) {
                boolean dayFirst = date.group(1) != null;
                return LocalDateTime.of(number(date.group(dayFirst ? 4 : 5)), number(date.group(dayFirst ? 3 : 7)),
                        number(date.group(dayFirst ? 1 : 8)), number(date.group(9)), number(date.group(10)), number(date.group(11)))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        } catch (DateTimeException e) {
            // no such day, such as 0000-00-00
        }
        return defaultValue;
    }

    private static int number(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
