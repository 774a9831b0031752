package com.adventnet.servicedesk.authentication.internal;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LoginUtil {

    /** Request attribute holding the audit keys of the current login attempt. */
    private static final String USER_AUDIT_KEYS = "userAuditKeys";
    private static LoginUtil loginUtil = null;

    public static synchronized LoginUtil getInstance() {
        if (loginUtil == null) {
            loginUtil = new LoginUtil();
        }
        return loginUtil;
    }

    public void addUserAuditKeys(HttpServletRequest request, String key, String value) {
        getUserAuditKeys(request).put(key, value);
    }

    public void addUserAuditKeysIfNotExist(HttpServletRequest request, String key, String value) {
        if (!getUserAuditKeys(request).has(key)) {
            addUserAuditKeys(request, key, value);
        }
    }

    /** Writes the request's audit keys as one audit record; a failure is logged by the writer. */
    public void addUserAuditRecord(HttpServletRequest request) {
        UserAuditUtil.getInstance().addUserAuditRecord(getUserAuditKeys(request));
    }

    private JSONObject getUserAuditKeys(HttpServletRequest request) {
        JSONObject keys = (JSONObject) request.getAttribute(USER_AUDIT_KEYS);
        if (keys == null) {
            keys = new JSONObject();
            request.setAttribute(USER_AUDIT_KEYS, keys);
        }
        return keys;
    }
}
