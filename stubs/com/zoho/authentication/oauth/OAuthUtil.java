/*
 * Stand-in for the OAuth framework's registry of providers: OAuthProvider rows and the features of
 * each, OAuthFeatureInfo rows (FEATURE_NAME, USER_PROPERTY, MAPPED_PROPERTY, JSON_INFO), read into
 * a cache by initCache.
 */
package com.zoho.authentication.oauth;

import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

public class OAuthUtil {
    private static volatile List<Map<String, Object>> features = List.of();

    public static void initCache() throws Exception {
        features = DataAccess.query("SELECT F.FEATURE_ID, F.PROVIDER_ID, P.PROVIDER_NAME, F.FEATURE_NAME, F.USER_PROPERTY, F.MAPPED_PROPERTY"
                + " FROM OAuthFeatureInfo F JOIN OAuthProvider P ON P.PROVIDER_ID = F.PROVIDER_ID");
    }

    public static long getProviderID(String providerName) throws OAuthException {
        return (Long) find(row -> row.get("PROVIDER_NAME").equals(providerName), "provider " + providerName).get("PROVIDER_ID");
    }

    public static long getFeature(String featureName, long pid) throws OAuthException {
        return (Long) find(row -> row.get("FEATURE_NAME").equals(featureName) && (Long) row.get("PROVIDER_ID") == pid,
                "feature " + featureName).get("FEATURE_ID");
    }

    public static OAuthFeature getFeatureFromCache(long fid) throws OAuthException {
        Map<String, Object> row = find(feature -> (Long) feature.get("FEATURE_ID") == fid, "feature " + fid);
        return new OAuthFeature((Long) row.get("PROVIDER_ID"), (String) row.get("USER_PROPERTY"), (String) row.get("MAPPED_PROPERTY"));
    }

    /** The OAuth values of the session: fid, the AUTHENTICATION feature of the session's provider. */
    public static Map<String, Object> getSessionVariables(HttpServletRequest request) throws OAuthException {
        return Map.of("fid", getFeature("AUTHENTICATION", getProviderID((String) request.getSession().getAttribute("providerName"))));
    }

    private static Map<String, Object> find(Predicate<Map<String, Object>> test, String what) throws OAuthException {
        return features.stream().filter(test).findFirst().orElseThrow(() -> new OAuthException("No OAuth " + what, 5));
    }
}
