package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;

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
