package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    /** Whether SAML is the only enabled login method (setting Login/enabled_methods, comma separated). */
    public static boolean isOnlySamlEnabled() throws Exception {
        return "saml".equalsIgnoreCase(ServiceDeskUtil.getConfigValue("Login", "enabled_methods").trim());
    }

    /** The users with this email (ignoring case), with their logins. */
    public static DataObject getAccountDOForEmail(String email) throws Exception {
        return getAccountDO(null, new Criteria(Column.getColumn("AaaUser", "EMAIL_ID"), email, Criteria.EQUAL, false));
    }

    /** The users with this UPN (ignoring case), as addingObjectGUIDForUser stored it, with their logins. */
    public static DataObject getAccountDOForUpn(String upn) throws Exception {
        return getAccountDO(new Join("AaaUser", "UserObjectGUID", new String[]{"USER_ID"}, new String[]{"USERID"}, 2),
                new Criteria(Column.getColumn("UserObjectGUID", "UPN"), upn, Criteria.EQUAL, false));
    }

    private static DataObject getAccountDO(Join join, Criteria criteria) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
        if (join != null) {
            query.addJoin(join);
        }
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        query.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(query);
    }

    /** Marks the technician available, as a login from the mobile app does. */
    public static void addTechnicianStatus(Long userId) throws Exception {
        DataAccess.execute("MERGE INTO TechnicianStatus KEY (USERID) VALUES (?, ?, ?)", userId, "AVAILABLE", System.currentTimeMillis());
    }

    /** A page that posts the JSON, as a message of the type, to the window that opened it, then closes. */
    public static void writePostMessageAndClosePopup(JSONObject json, String type, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><body><script>if (window.opener) { window.opener.postMessage("
                + new JSONObject().put("type", type).put("data", json) + ", window.location.origin); } window.close();</script></body></html>");
    }

    /** Whether OAuth is the only enabled login method (setting Login/enabled_methods). */
    public static boolean isOnlyOAuthEnabled() throws Exception {
        return "oauth".equalsIgnoreCase(ServiceDeskUtil.getConfigValue("Login", "enabled_methods").trim());
    }
}
