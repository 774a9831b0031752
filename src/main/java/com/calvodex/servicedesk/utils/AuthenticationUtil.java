package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticationUtil {

    /** Adds a success response_status to the result; its message, if any, is repeated there. */
    public static JSONObject getV3JsonAndStatus(JSONObject result) {
        JSONObject status = new JSONObject().put("status_code", 2000).put("status", "success");
        if (result.has("message")) {
            status.put("messages", new JSONArray().put(new JSONObject().put("message", result.get("message"))));
        }
        return result.put("response_status", status);
    }

    /** The failed response_status of an error; a message key is read from the bundle. */
    public static JSONObject getV3JsonAndStatus(SDPAPIException exception) {
        String message = exception.getMessageKey() != null
                ? new SDResourceBundle((Long) null).getString(exception.getMessageKey()) : exception.getMessage();
        JSONObject error = new JSONObject().put("status_code", exception.getStatusCode()).put("type", "failed")
                .putOpt("field", exception.getField()).putOpt("message", message);
        return new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed")
                .put("messages", new JSONArray().put(error)));
    }
}
