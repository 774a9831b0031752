/*
 * Handles OAuth provider callbacks and maps OAuth identities to service desk accounts. A callback
 * whose state is TEST_AUTHENTICATION only tests the provider setup: it exchanges the code for a
 * token, checks that the user details hold the configured property, stamps the test time and posts
 * the result back to the popup. Any other callback goes to the base handler, and the finally block
 * then sets the session attributes for a logged-in OAuth user. The overrides look up an existing
 * user from the identity value by WindowsName, email or UPN, and create a new user from the field
 * mapping when dynamic user addition is on.
 */
package com.calvodex.servicedesk.authentication.oauth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.zoho.authentication.oauth.AuthResponse;
import com.zoho.authentication.oauth.OAuthException;
import com.zoho.authentication.oauth.OAuthFeature;
import com.zoho.authentication.oauth.OAuthImpl;
import com.zoho.authentication.oauth.OAuthUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SDOAuthResponse extends AuthResponse {

    private static final Logger LOGGER = Logger.getLogger(SDOAuthResponse.class.getName());

    @Override
    public void handleResponse(HttpServletRequest req, HttpServletResponse res)
            throws IOException, OAuthException {
        try {

            OAuthUtil.initCache();

            // The bundle is built from the request so the messages sent back to the popup are
            // localized for the caller.
            SDResourceBundle bnd = new SDResourceBundle(req);

            if("TEST_AUTHENTICATION".equalsIgnoreCase(req.getParameter("state"))) {
                String type = "oauth_test_message";
                try {
                    HttpSession session = req.getSession(false);
                    // The provider name comes from the existing session. If there is no session,
                    // getSession(false) returns null and the NullPointerException lands in the
                    // generic catch below, which reports error 4004.
                    long pid = OAuthUtil.getProviderID((String)session.getAttribute("providerName"));
                    long fid = OAuthUtil.getFeature("AUTHENTICATION", pid);

                    OAuthFeature feature = OAuthUtil.getFeatureFromCache(fid);
                    OAuthImpl oauthImpl = new OAuthImpl(feature.getPid());

                    if(req.getParameter("code") != null && !req.getParameter("code").isEmpty()) {
                        JSONObject access = oauthImpl.getToken(req.getParameter("code"),feature);

                        JSONObject details = oauthImpl.getUserDetails((String)access.get("access_token"),feature);
                        // A successful test needs only the configured user property to be present
                        // in the details; its value is not checked against any account.
                        if(details.has(feature.getUserProperty())) {

                            UpdateQuery updateQuery = new UpdateQueryImpl("OAuthFeatureInfo");
                            updateQuery.setCriteria(new Criteria(Column.getColumn("OAuthFeatureInfo", "FEATURE_ID"), fid, Criteria.EQUAL));
                            // The whole JSON_INFO column is replaced with a fresh object holding
                            // only tested_time, so any other keys it held are lost.
                            updateQuery.setUpdateColumn("JSON_INFO", new JSONObject().put("tested_time", System.currentTimeMillis()).toString());
                            ResourcesUtil.getInstance().update(updateQuery);
                            JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new JSONObject().put("message", bnd.getString("remote.success.alert")));
                            AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, req, res);
                            return;
                        }
                        JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4510, "user property not found in the response"));
                        AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, req, res);

                    } else {
                        throw new OAuthException("Authorization code is null.", 6);
                    }

                } catch (OAuthException e) {
                    JSONObject v3Json;
                    // The mapping depends on substrings of the exception message. An
                    // invalid_client error is split by the provider's error_description into a
                    // scope problem or a client secret problem. Any unmatched message is passed
                    // through raw under code 4510.
                    if(e.getMessage().contains("invalid_client")) {
                        String errorDescription = req.getParameter("error_description");
                        if (errorDescription != null && errorDescription.contains("scope"))
                            v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.common.scope")));
                        else
                            v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.common.clientsecret")));
                    } else if (e.getMessage().contains("Expected value about user not received")) {
                        v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4001, bnd.getString("auth.oauth.userprop")));
                    } else {
                        v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4510,e.getMessage()));
                    }
                    AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, req, res);
                } catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Exception occurred while testing oauth response", e);
                    JSONObject v3Json = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4004));
                    AuthenticationUtil.writePostMessageAndClosePopup(v3Json, type, req, res);
                }
            } else {
                super.handleResponse(req, res);
            }

        } catch(Exception e) {
            // This catch covers the base handler and any failure outside the test branch's own
            // catches. It marks the session as failed with error code 100 and sends the browser to
            // the root path.
            LOGGER.log(Level.SEVERE, "Exception occurred while handling oauth response", e);
            req.getSession(false).setAttribute("login_status", "failed");
            req.getSession(false).setAttribute("ERROR_MESSAGE",e.getMessage());
            req.getSession(false).setAttribute("OAUTH_errorCode",100);
            res.sendRedirect("/");
        } finally {
            try {
                // Here getSession() with no argument creates a session if none exists. The check
                // therefore runs even after a failed callback, and any recorded OAuth error is
                // flagged as an SSO error when OAuth is the only login method.
                if(req.getSession().getAttribute("OAUTH_errorCode") != null && AuthenticationUtil.isOnlyOAuthEnabled()){
                    req.getSession().setAttribute("SsoError",true);
                }
                HttpSession session = req.getSession(false);
                // The session attribute oauth must hold the string "true", and only then is the
                // user treated as logged in. The user ID is resolved from the session's login name
                // and domain before the login flags are set.
                if(session != null && "true".equals(session.getAttribute("oauth"))) {
                    Long userId = AuthUtil.getUserId((String) session.getAttribute("j_username"), (String) session.getAttribute("domainName"));
                    session.setAttribute("isUserLoggingIn", "true");
                    session.setAttribute("LoggedUserId", userId);
                    session.setAttribute("SDLoginStatus", "Authenticated");
                    session.setAttribute("AUTO_RELOAD_FLAG", true);

                    LoginUtil loginUtil = new LoginUtil();
                    loginUtil.updateZiaBotPopUpStatus(req,userId);
                }
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while setting samlerror attribute in session", e);
            }
        }

    }

    /**
     * Returns true when the lookup succeeds, and also when it fails with code 61 (an account with
     * no login) or 62 (more than one user). Any other OAuth error or exception returns false.
     */
    protected boolean authenticate(String token) throws OAuthException {
        try {
            getUserID(token);
            return true;
        } catch (OAuthException e) {
            int code=e.getErrorCode();
            return code==61||code==62;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * The OAuth feature comes from the fid held in the current request's session variables, and
     * its mapped property selects the lookup. Every exception that is not an OAuth exception is
     * rethrown as Internal Error with code 100.
     */
    protected long getUserID(String token) throws OAuthException {

        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        Map<String, Object> session = OAuthUtil.getSessionVariables(request);
        OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long) session.get("fid"));
        String mappedProperty = feature.getMappedProperty();

        DataObject accDO;
        try {
            token = trimValue(token);
            // A blank value becomes empty after trimming and is rejected with code 18. A null
            // value passes this check, and a later call on it fails into the generic Internal
            // Error path.
            if (token != null && token.isEmpty()) {
                LOGGER.log(Level.SEVERE, "User identity value is empty after trim");
                throw new OAuthException("User identity value is empty", 18);
            }
            if("WindowsName".equalsIgnoreCase(mappedProperty)) {
                String domain = "-";
                if(token.contains("\\")) {
                    domain = token.substring(0,token.indexOf('\\')).trim();
                    token = token.substring(token.indexOf('\\') + 1).trim();
                    if (token.isEmpty()) {
                        LOGGER.log(Level.SEVERE, "Login name is empty in the user identity value");
                        throw new OAuthException("Login name is empty in the user identity value", 18);
                    }
                }

                accDO = SDPAPIUtil.getAccountDO(token,"System",domain);
                Row row = accDO.getRow("AaaLogin");
                if (row == null)
                    throw new OAuthException("No user", 60);
                // The WindowsName path returns straight away. It skips the user count checks
                // below, which apply only to email and UPN lookups.
                return row.getLong("USER_ID");
            } else if ("email".equals(mappedProperty))
                accDO = AuthenticationUtil.getAccountDOForEmail(token);
            else
                accDO = AuthenticationUtil.getAccountDOForUpn(token);


            // Zero users gives code 60, more than one gives 62, and a single user without a login
            // row gives 61.
            if (accDO.size("AaaUser") <= 0)
                throw new OAuthException("No user", 60);
            if (accDO.size("AaaUser") != 1) {
                String message = "More than one user found for the given nameId address.";
                LOGGER.log(Level.SEVERE, message);
                throw new OAuthException(message, 62);
            }
            if (!(accDO.containsTable("AaaLogin"))) {
                String message = "The account associated with the nameId has no login";
                LOGGER.log(Level.SEVERE, message);
                throw new OAuthException(message, 61);
            }

            Row row = accDO.getRow("AaaLogin");
            return row.getLong("USER_ID");
        } catch (Exception e) {
            if (e instanceof OAuthException)
                throw (OAuthException) e;
            throw new OAuthException("Internal Error", 100);
        }
    }


    protected boolean validateNewUser(JSONObject details, String mappedProperty) {
        return true;
    }

    /**
     * User creation happens only when dynamic user addition is on; otherwise it fails with code
     * 52, and a failed lookup of that setting gives code 100. Mapped attributes are copied into
     * default or custom field objects, and the identity value sets the login, domain or email. The
     * user is then created through the user import utility on a separate thread. Any later failure
     * is rethrown with code 53 and its original message.
     */
    protected long addUserDO(JSONObject userInputJson, OAuthFeature feature) throws OAuthException {
        boolean dynamicUserAdditionEnabled;
        try {
            dynamicUserAdditionEnabled = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking dynamic user addition", e);
            throw new OAuthException("Internal Error", 100);
        }

        if(!dynamicUserAdditionEnabled) {
            LOGGER.log(Level.INFO, "Dynamic user addition is disabled");
            throw new OAuthException("Dynamic user addition is disabled", 52);
        }

        try {
            JSONObject defaultJson = new JSONObject();
            JSONObject udfJson = new JSONObject();

            JSONObject mapping = UserImportUtil.getOAuthFieldMapFromCache(feature.getPid());

            for (String fieldName : mapping.keySet()) {

                JSONObject fieldJson = mapping.getJSONObject(fieldName);
                // Fields are copied only when marked for import. The mapping's value names the
                // attribute to read from the provider JSON, and a missing attribute comes back as
                // an empty string, so it is skipped.
                if(fieldJson.optBoolean("import")) {
                    String value = userInputJson.optString(fieldJson.getString("value"));
                    if(value != null && !value.isEmpty()) {
                        if(fieldName.startsWith("default_fields.")) {
                            // Keys are split on dots and the second segment is used, so
                            // default_fields.phone becomes phone. Any key without the
                            // default_fields. prefix goes into the custom field object.
                            defaultJson.put(fieldName.split("\\.")[1], value);
                        } else {
                            udfJson.put(fieldName.split("\\.")[1], value);
                        }
                    }
                }
            }

            String mappedProperty = feature.getMappedProperty();
            // A missing user property makes get throw. That failure is caught below and surfaces
            // as code 53, not 18.
            String userPropertyValue = trimValue((String)userInputJson.get(feature.getUserProperty()));
            if (userPropertyValue != null && userPropertyValue.isEmpty()) {
                throw new OAuthException("User identity value is empty", 18);
            }
            String loginName = userPropertyValue;
            String domain = "-";

            if("WindowsName".equalsIgnoreCase(mappedProperty)) {

                if(userPropertyValue.contains("\\")) {
                    domain = userPropertyValue.substring(0,userPropertyValue.indexOf('\\')).trim();
                    loginName = userPropertyValue.substring(userPropertyValue.indexOf('\\')+1).trim();
                    if (loginName.isEmpty()) {
                        throw new OAuthException("Login name is empty in the user identity value", 18);
                    }
                }

                // These puts replace any login name or domain already copied from the mapping
                // under the same keys. The identity value from the provider wins over the mapping.
                defaultJson.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
                defaultJson.put(UserDefaultField.DOMAIN.fieldName(), domain);

            } else if ("email".equalsIgnoreCase(mappedProperty)) {

                defaultJson.put(UserDefaultField.EMAIL.fieldName(), userPropertyValue);
            }

            JSONObject fieldsNeedSpcHandling = new JSONObject();
            JSONObject deptFieldMap = mapping.optJSONObject("default_fields.department");
            JSONObject siteFieldMap = mapping.optJSONObject("default_fields.site");
            // Department and site are passed on separately with only their import flag, so the
            // user API JSON builder can treat them specially.
            if(deptFieldMap != null && !deptFieldMap.isEmpty()) {
                fieldsNeedSpcHandling.put(UserDefaultField.DEPARTMENT.fieldName(), new JSONObject().put("import",deptFieldMap.optBoolean("import")));
            }
            if(siteFieldMap != null && !siteFieldMap.isEmpty()) {
                fieldsNeedSpcHandling.put(UserDefaultField.SITE.fieldName(), new JSONObject().put("import", siteFieldMap.optBoolean("import")));
            }

            // The schedule flag is set inside the callable, so it is set on the executor's thread
            // that runs the user creation.
            Callable<Long> callable = ()->{
                MDHThreadLocal.setAdditionalInfo("isSchedule","true");
                JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultJson, udfJson,"oauth" ,fieldsNeedSpcHandling);
                return UserImportUtil.addDynamicUser(userApiJson);
            };

            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            long userId;
            try {
                // get blocks until the user is created. A failure inside the callable arrives as
                // an ExecutionException and is turned into code 53 below.
                userId = service.submit(callable).get();
            } finally {
                // Shutting down in finally releases the executor thread even when creation fails,
                // because each call creates a new executor.
                service.shutdown();
            }
            LOGGER.log(Level.INFO, "User successfully created" );

            // This comparison is exact and case sensitive, unlike the WindowsName and email checks
            // above. Only a mapped property of exactly "upn" records the identity value against
            // the new user.
            if("upn".equals(mappedProperty)) {
                UserAdminUtil.addingObjectGUIDForUser(userId, null, null, null, userPropertyValue, false);
            }
            return userId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding dynamic User", e);
            throw new OAuthException(e.getMessage(), 53);
        }

    }

    /**
     * Null is passed through as null, so callers must tell a missing value apart from one that
     * becomes empty after trimming.
     */
    private static String trimValue(String value) {
        return (value == null) ? null : value.trim();
    }

}
