package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Records of the v3 API kept as JSON in the EntityRecord table. */
public class SDPAPIUtil {

    /** The record of an entity with its id; null when there is none. */
    public static JSONObject getEntityBeanObject(String entityName, Long id) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT DATA FROM EntityRecord WHERE ENTITY = ? AND RECORD_ID = ?", entityName, id);
        return rows.isEmpty() ? null : new JSONObject((String) rows.get(0).get("DATA")).put("id", id);
    }

    /**
     * A page of an entity's records: listInfo gives start_index (from 1), row_count and sort_field;
     * the result holds the records under the entity's plural name and list_info with has_more_rows.
     * The fields, the user and the two flags are not read: every user sees every record.
     */
    public static APIResponse invokeListAPICall(String entityName, JSONObject listInfo, JSONObject fields, Long userId,
                                                boolean checkPermission, boolean isInternalCall) throws Exception {
        List<JSONObject> records = getRecords(entityName);
        if (listInfo.has("sort_field")) {
            records.sort((a, b) -> a.optString(listInfo.getString("sort_field")).compareToIgnoreCase(b.optString(listInfo.getString("sort_field"))));
        }
        int end = Math.min(records.size(), listInfo.optInt("start_index", 1) - 1 + listInfo.optInt("row_count", 100));
        JSONArray page = new JSONArray(records.subList(Math.min(end, listInfo.optInt("start_index", 1) - 1), end));
        return new APIResponse(new JSONObject().put(Entity.getByName(entityName).getPluralName(), page)
                .put("list_info", new JSONObject(listInfo.toMap()).put("has_more_rows", end < records.size())));
    }

    /** The answer of a v3 call; er holds its result. */
    public static class APIResponse {
        public final EntityResult er;

        APIResponse(JSONObject result) {
            er = new EntityResult(result);
        }
    }

    public static class EntityResult {
        private final JSONObject result;

        EntityResult(JSONObject result) {
            this.result = result;
        }

        public JSONObject getResultJSON(EntityOperation operation) {
            return result;
        }
    }

    /** The records of an entity, each with its id, in the order they were added. */
    public static List<JSONObject> getRecords(String entityName) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (Map<String, Object> row : DataAccess.query("SELECT RECORD_ID, DATA FROM EntityRecord WHERE ENTITY = ? ORDER BY RECORD_ID", entityName)) {
            records.add(new JSONObject((String) row.get("DATA")).put("id", row.get("RECORD_ID")));
        }
        return records;
    }

    /** The first record of an entity whose field has that value, ignoring case; null when there is none. */
    public static JSONObject findRecord(String entityName, String field, Object value) throws Exception {
        for (JSONObject record : getRecords(entityName)) {
            if (String.valueOf(value).equalsIgnoreCase(record.optString(field, null))) {
                return record;
            }
        }
        return null;
    }

    /** The id of the first record of an entity whose field has that value, ignoring case; null when there is none. */
    public static Long findRecordId(String entityName, String field, Object value) throws Exception {
        JSONObject record = findRecord(entityName, field, value);
        return record == null ? null : record.getLong("id");
    }

    /**
     * Adds a record and returns its id; lookups given by name get the id of the record they name.
     * Sites and users are rows of their own tables (a user with its department).
     */
    public static Long addRecord(String entityName, JSONObject data) throws Exception {
        resolveLookups(entityName, data);
        if ("site".equals(entityName)) {
            return ResourcesUtil.getInstance().addRow("SiteDefinition", "SITEID", "SITENAME", data.getString("name"));
        }
        if ("user".equals(entityName)) {
            Long userId = ResourcesUtil.getInstance().addRow("AaaUser", "USER_ID", "FIRST_NAME", data.getString("name"));
            ResourcesUtil.getInstance().addRow("SDUser", "USERID", "USERID", userId);
            if (data.has("department")) {
                ResourcesUtil.getInstance().addRow("UserDepartment", "USERID", "USERID", userId, "DEPTID", data.getJSONObject("department").getLong("id"));
            }
            return userId;
        }
        Long id = ResourcesUtil.getInstance().addRow("EntityRecord", "RECORD_ID", "ENTITY", entityName, "DATA", data.toString());
        saveSystemInfo(entityName, id, data);
        return id;
    }

    /** Puts the data's fields into the record with that id, and returns the id. */
    public static Long updateRecord(String entityName, Long id, JSONObject data) throws Exception {
        resolveLookups(entityName, data);
        JSONObject record = new JSONObject((String) DataAccess.query("SELECT DATA FROM EntityRecord WHERE RECORD_ID = ?", id).get(0).get("DATA"));
        data.keySet().forEach(key -> record.put(key, data.get(key)));
        DataAccess.execute("UPDATE EntityRecord SET DATA = ? WHERE RECORD_ID = ?", record.toString(), id);
        saveSystemInfo(entityName, id, record);
        return id;
    }

    /** A computer's SystemInfo row, which finds it by its service tag. */
    private static void saveSystemInfo(String entityName, Long id, JSONObject record) throws Exception {
        Entity entity = Entity.getByName(entityName);
        if (entity != null && record.has("service_tag") && AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity)) {
            DataAccess.execute("MERGE INTO SystemInfo KEY (WORKSTATIONID) VALUES (?, ?, ?)", id, record.optString("name"), record.getString("service_tag"));
        }
    }

    private static void resolveLookups(String entityName, JSONObject data) throws Exception {
        Entity entity = Entity.getByName(entityName);
        for (String key : data.keySet()) {
            Field field = entity == null ? null : entity.getFieldByName(key);
            JSONObject reference = data.optJSONObject(key);
            if (field != null && field.getFieldType() == FieldType.LOOKUP && reference != null && reference.has("name") && !reference.has("id")) {
                Long id = findRecordId(field.getLookupEntity().getName(), "name", reference.get("name"));
                if (id == null) {
                    throw new SDPAPIException(4000, key + " : " + reference.get("name") + " is not found");
                }
                reference.put("id", id);
            }
        }
    }
}
