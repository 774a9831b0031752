package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic import agent of a module: the field catalogue of the mapping screen and, for each
 * imported row, the input JSON of the v3 record. A module's agent overrides what differs.
 */
public class DefaultImportAgent {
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

    /** Whether a value is given: not null and not blank. */
    protected boolean isValidValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings,
                                   Vector headers, Vector rowData, String reqPath) throws Exception {
        throw new UnsupportedOperationException("row import");
    }

    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        throw new UnsupportedOperationException("row import");
    }

    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
        throw new UnsupportedOperationException("row import");
    }

    public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject inputData) throws Exception {
        throw new UnsupportedOperationException("row import");
    }

    public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception {
        throw new UnsupportedOperationException("row import");
    }

    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID,
                                                 Properties entityDefaultValueMappings) throws Exception {
        throw new UnsupportedOperationException("row import");
    }

    public Long getDate(String value, Long defaultValue) {
        throw new UnsupportedOperationException("row import");
    }
}
