package com.adventnet.servicedesk.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceDeskUtil {

    private static ServiceDeskUtil serviceDeskUtil = null;

    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /** Reads a setting, a GlobalConfig row; null when there is no such row. */
    public static String getConfigValue(String category, String parameter) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", category, parameter);
        return rows.isEmpty() ? null : (String) rows.get(0).get("PARAMVALUE");
    }

    public static void setConfigValue(String category, String parameter, String value) throws Exception {
        DataAccess.execute("MERGE INTO GlobalConfig KEY (CATEGORY, PARAMETER) VALUES (?, ?, ?)", category, parameter, value);
    }

    /** The logged-in user of the current request: its session's LoggedUserId; null when there is none. */
    public Long getUserId() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        HttpSession session = request == null ? null : request.getSession(false);
        Object userId = session == null ? null : session.getAttribute("LoggedUserId");
        return userId == null ? null : Long.valueOf(userId.toString());
    }

    /** The id of the site of that name, ignoring case; null when the name is null or no site has it. */
    public Long getSiteId(String siteName) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT SITEID FROM SiteDefinition WHERE UPPER(SITENAME) = UPPER(?)", siteName);
        return rows.isEmpty() ? null : (Long) rows.get(0).get("SITEID");
    }

    public String getDefaultSiteName() throws Exception {
        return (String) DataAccess.query("SELECT SITENAME FROM SiteDefinition WHERE ISDEFAULT").get(0).get("SITENAME");
    }

    /** The id of the first user of that name, ignoring case; null when there is none. */
    public Long getUserIdForName(String userName) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT USER_ID FROM AaaUser WHERE UPPER(FIRST_NAME) = UPPER(?) ORDER BY USER_ID", userName);
        return rows.isEmpty() ? null : (Long) rows.get(0).get("USER_ID");
    }

    /** Whether the logged-in user holds the role, as AaaUserRole rows give it. */
    public boolean isUserContainsRole(String roleName) throws Exception {
        return !DataAccess.query("SELECT 1 FROM AaaUserRole WHERE USER_ID = ? AND ROLE_NAME = ?", getUserId(), roleName).isEmpty();
    }

    /** Whether an SSO login adds a user that doesn't exist yet (setting Login/dynamic_user_addition). */
    public boolean isDynamicUserAdditionEnabled() throws Exception {
        return Boolean.parseBoolean(getConfigValue("Login", "dynamic_user_addition"));
    }

    /** The MSP licence check. No licence is shipped or made, so it never passes. */
    public static boolean isMSPLicense() {
        return false;
    }

    /** Whether this is the asset-only build; this one is the whole service desk. */
    public boolean isAssetBuild() {
        return false;
    }
}
