package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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

    /** The session each user last logged in from, for the concurrent-login rule. */
    private static final Map<Long, HttpSession> LOGIN_SESSIONS = new ConcurrentHashMap<>();

    /**
     * True when concurrent logins are refused (setting Login/allow_concurrent_login) and the user is
     * still logged in from another session.
     */
    public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, boolean isSSOLogin) throws Exception {
        HttpSession other = LOGIN_SESSIONS.get(userId);
        if (other == null || other == request.getSession()
                || Boolean.parseBoolean(ServiceDeskUtil.getConfigValue("Login", "allow_concurrent_login"))) {
            return false;
        }
        try {
            return userId.equals(other.getAttribute("LoggedUserId"));
        } catch (IllegalStateException invalidated) {
            return false;
        }
    }

    public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean isSSOLogin) {
        LOGIN_SESSIONS.put(userId, request.getSession());
    }

    /** The assistant's pop-up is offered once in each session the user logs in to. */
    public void updateZiaBotPopUpStatus(HttpServletRequest request, Long userId) {
        request.getSession().setAttribute("showZiaBotPopUp", true);
    }
}
