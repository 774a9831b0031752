package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Users that a single sign-on adds, from the user fields its claims fill. */
public class UserImportUtil {

    private static final Logger LOGGER = Logger.getLogger(UserImportUtil.class.getName());

    /** The claims mapping of a SAML IdP or OAuth provider: field name -> {import, value: the claim's name}. */
    public static JSONObject getFieldMap(String ssoType, long ssoId) throws Exception {
        JSONObject mapping = new JSONObject();
        for (Map<String, Object> row : DataAccess.query("SELECT FIELD_NAME, CLAIM_NAME, IS_IMPORT FROM SSOFieldMapping"
                + " WHERE SSO_TYPE = ? AND SSO_ID = ?", ssoType, ssoId)) {
            mapping.put((String) row.get("FIELD_NAME"), new JSONObject().put("import", row.get("IS_IMPORT")).put("value", row.get("CLAIM_NAME")));
        }
        return mapping;
    }

    /**
     * The user-API input of a new user: its default fields and udf_fields, less the department or
     * site that the mapping doesn't import, and what adds it.
     */
    public static JSONObject getJsonForUserApi(JSONObject defaultFields, JSONObject udfFields, String source, JSONObject fieldsNeedSpcHandling) {
        JSONObject user = new JSONObject(defaultFields.toMap()).put("udf_fields", udfFields).put("added_through", source);
        for (String field : fieldsNeedSpcHandling.keySet()) {
            if (!fieldsNeedSpcHandling.getJSONObject(field).optBoolean("import")) {
                user.remove(field);
            }
        }
        return user;
    }

    /**
     * Adds the user's AaaUser, AaaLogin and SDUser rows, and its department (by name, in the given
     * site or the default one) when there is one; the login name is the email when none is given. Returns the id.
     */
    public static Long addDynamicUser(JSONObject user) throws Exception {
        String email = user.optString(UserDefaultField.EMAIL.fieldName(), null);
        String loginName = user.optString(UserDefaultField.LOGIN_NAME.fieldName(), email);
        String domain = user.optString(UserDefaultField.DOMAIN.fieldName(), "");
        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        Long userId = resourcesUtil.addRow("AaaUser", "USER_ID", "FIRST_NAME", user.optString("first_name", loginName), "EMAIL_ID", email);
        resourcesUtil.addRow("AaaLogin", "LOGIN_ID", "USER_ID", userId, "NAME", loginName, "DOMAINNAME", domain.isEmpty() ? "-" : domain);
        resourcesUtil.addRow("SDUser", "USERID", "USERID", userId);
        String department = user.optString(UserDefaultField.DEPARTMENT.fieldName(), null);
        if (department != null) {
            String site = user.optString(UserDefaultField.SITE.fieldName(), ServiceDeskUtil.getInstance().getDefaultSiteName());
            Long deptId = DepartmentDOUtil.getInstance().getDepartmentID(department, site);
            if (deptId == null) {
                LOGGER.log(Level.WARNING, "No department {0} for the new user", department);
            } else {
                resourcesUtil.addRow("UserDepartment", "USERID", "USERID", userId, "DEPTID", deptId);
            }
        }
        LOGGER.log(Level.INFO, "User {0} added through {1}", new Object[]{userId, user.opt("added_through")});
        return userId;
    }

    /** The value cut to at most length characters. */
    public static String limitField(String value, int length) {
        return value == null || value.length() <= length ? value : value.substring(0, length);
    }

    /** The provider's mapping: default_fields.x or udf_fields.x -> {import, value: the claim's name}. */
    public static JSONObject getOAuthFieldMapFromCache(long providerId) throws Exception {
        return getFieldMap("oauth", providerId);
    }
}
