package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Records of the v3 API kept as JSON in the EntityRecord table. */
public class SDPAPIUtil {

    /** The record of an entity with its id; null when there is none. */
    public static JSONObject getEntityBeanObject(String entityName, Long id) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT DATA FROM EntityRecord WHERE ENTITY = ? AND RECORD_ID = ?", entityName, id);
        return rows.isEmpty() ? null : new JSONObject((String) rows.get(0).get("DATA")).put("id", id);
    }
}
