package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * SAML identity providers: the primary one (setting SAML/primary_idp_id) and the claims each maps to
 * user fields (SSOFieldMapping rows of type saml). The MSP edition, behind its licence, has a
 * service provider per customer account (SamlServiceProvider), each with its IdP.
 */
public class SDPSamlUtil {
    private static final SDPSamlUtil SDP_SAML_UTIL = new SDPSamlUtil();

    public static SDPSamlUtil getInstance() {
        return SDP_SAML_UTIL;
    }

    public static long getPrimaryIdpId() throws Exception {
        return Long.parseLong(ServiceDeskUtil.getConfigValue("SAML", "primary_idp_id"));
    }

    /** The IdP's mapping: user field -> {import, value: the claim's name}. */
    public static JSONObject getSamlFieldMapFromCache(long idpId) throws Exception {
        return UserImportUtil.getFieldMap("saml", idpId);
    }

    /** The name of the claim mapped to the field; null when the field isn't mapped. */
    public static String getIdpFieldName(long idpId, String field) throws Exception {
        JSONObject fieldMap = getSamlFieldMapFromCache(idpId).optJSONObject(field);
        return fieldMap == null ? null : fieldMap.optString("value", null);
    }

    /** The first value of the claim mapped to the field; an error when the assertion has none. */
    public static String getIdpClaimValue(long idpId, Map<String, List<String>> attributes, String field) throws Exception {
        String claim = getIdpFieldName(idpId, field);
        List<String> values = attributes.get(claim);
        if (values == null || values.isEmpty()) {
            throw new Exception("no value of the claim " + claim + " mapped to " + field);
        }
        return values.get(0);
    }

    /** The service provider that the assertion was posted to: the request's spId parameter. */
    public Long getSpId(HttpServletRequest request) {
        String spId = request.getParameter("spId");
        return spId == null ? null : Long.valueOf(spId);
    }

    public long getIdpId(HttpServletRequest request) throws Exception {
        return firstId("SELECT IDP_ID FROM SamlServiceProvider WHERE SP_ID = ?", getSpId(request));
    }

    public Long getAccountIDFromSpId(Long spId) throws Exception {
        return firstId("SELECT ACCOUNT_ID FROM SamlServiceProvider WHERE SP_ID = ?", spId);
    }

    public Long getAccountIDFromLoginDomain(String domain) throws Exception {
        return firstId("SELECT ACCOUNT_ID FROM AccountDefinition WHERE UPPER(LOGIN_DOMAIN) = UPPER(?)", domain);
    }

    /** The claim value of the field from the IdP of the service provider; null when not mandatory and missing. */
    public String getIdpClaimValue(Long spId, long idpId, Map<String, List<String>> attributes, String field, boolean mandatory) throws Exception {
        try {
            return getIdpClaimValue(idpId, attributes, field);
        } catch (Exception e) {
            if (mandatory) {
                throw e;
            }
            return null;
        }
    }

    private static Long firstId(String sql, Object param) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query(sql, param);
        return rows.isEmpty() ? null : ((Number) rows.get(0).values().iterator().next()).longValue();
    }
}
