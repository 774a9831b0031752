/*
 * Handles the account side of SAML single sign-on: it maps a SAML assertion to a local login name
 * and domain, then checks or creates that account and marks the HTTP session as authenticated.
 * service wraps the superclass processing, setting the authentication mode as an audit key first
 * and writing the audit record last. getAccountDetails turns the assertion's NameID or attributes
 * into userName and domain properties. validateUserAccount takes a login name and domain,
 * optionally creates the user, and sets the session attributes for a logged-in user. Neither hook
 * lets failures escape; each stores a numeric SAML_errorCode in the session and adds message and
 * status_code audit keys on the request through LoginUtil.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.Auth;
import com.adventnet.authentication.saml.SamlException;
import com.adventnet.authentication.saml.SamlResponseServelt;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserDefaultField;
import com.calvodex.servicedesk.utils.UserImportUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SamlResponse extends SamlResponseServelt {


    private static final Logger LOGGER = Logger.getLogger(SamlResponse.class.getName());
    /**
     * NameID formats that getAccountDetails accepts; an assertion with any other format is
     * rejected with error code 38 before its identifier is used.
     */
    private static final List<String> SUPPORTED_NAMEID_FORMATS = List.of(
            "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
            "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress",
            "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent",
            "urn:oasis:names:tc:SAML:2.0:nameid-format:transient"
    );


    /**
     * Exceptions from the superclass are logged and swallowed, so the audit record at the end is
     * always written, including the mode key added before processing.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LoginUtil loginUtil = LoginUtil.getInstance();
        loginUtil.addUserAuditKeys(req, "mode_of_authentication", "SAML");
        try{
            super.service(req, resp);
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while calling service",e);
        }
        try{
            // SsoError is flagged only when an earlier step stored a SAML error code and SAML is
            // the only enabled login method.
            if(req.getSession().getAttribute("SAML_errorCode") != null && AuthenticationUtil.isOnlySamlEnabled()){
                req.getSession().setAttribute("SsoError", true);
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while setting samlerror attribute in session",e);
        }
        loginUtil.addUserAuditRecord(req);
    
    }
	/**
	 * For the unspecified and emailAddress formats, looks the NameID up as a UPN or an email
	 * address. With no match, login name and domain come from IdP claims; with exactly one match,
	 * they come from its AaaLogin row. Persistent and transient formats defer to the superclass
	 * and trim its result. Failures never propagate: the error code goes into the session and the
	 * properties are still returned.
	 */
	@Override
	protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
        LoginUtil loginUtil = LoginUtil.getInstance();
        Properties props = new Properties();
        String username = null;
        String domain = null;
        try {
            // The primary IdP is used unless the MSP license applies, in which case the IdP is
            // resolved from the request.
            long idpId = SDPSamlUtil.getPrimaryIdpId();
            Map<String, List<String>> attributes = auth.getAttributes();
            String rawNameId = auth.getNameId();
            // The trim keeps null as null, so the check below rejects only a NameID that is
            // present but blank: "  " trims to "" and fails with code 39.
            String nameId = trimIdentifier(rawNameId);
            if (ServiceDeskUtil.isMSPLicense()) {
                idpId = SDPSamlUtil.getInstance().getIdpId(request);
            }
            // A NameID without a Format attribute has the unspecified format.
            String nameIdFormat = auth.getNameIdFormat() == null ? "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" : auth.getNameIdFormat();
            LOGGER.log(Level.INFO, "NameIdFormat: {0}", nameIdFormat);
            if (!SUPPORTED_NAMEID_FORMATS.contains(nameIdFormat)) {
                LOGGER.log(Level.SEVERE, "Unsupported NameID Format: {0}", nameIdFormat);
                loginUtil.addUserAuditKeys(request, "message", "Unsupported NameID Format");
                loginUtil.addUserAuditKeys(request, "status_code", "38");
                // Thrown inside the try, so the catch at the end of this method turns it into
                // session error code 38.
                throw new SamlException("Unsupported NameID Format", 38);
            }
            if (rawNameId != null && nameId.isEmpty()) {
                LOGGER.log(Level.SEVERE, "NameID is empty after trim");
                loginUtil.addUserAuditKeysIfNotExist(request, "message", "Empty NameID");
                loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "39");
                throw new SamlException("Empty NameID", 39);
            }
            if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat) || "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                // If nameIdFormat is unspecified or emailAddress, then get account details based on nameId.
                DataObject accDO;
                if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                    accDO = AuthenticationUtil.getAccountDOForEmail(nameId);
                } else {
                    accDO = AuthenticationUtil.getAccountDOForUpn(nameId);
                }
                // No matching user yet, so the login name is read from the IdP claim mapped to the
                // login-name field and capped at 100 characters. Failing to get it aborts with
                // code 60.
                if (accDO.size("AaaUser") <= 0) {
                    // Get login name for dynamic user creation
                    try {
                        username = trimIdentifier(SDPSamlUtil.getIdpClaimValue(idpId, attributes, UserDefaultField.LOGIN_NAME.fieldName()));
                        username = UserImportUtil.limitField(username, 100);
                    } catch (Exception e) {
                        String message = "Unable to obtain login name from Claims due to " + e.getMessage();
                        loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "60");
                        LOGGER.log(Level.SEVERE, message, e);
                        throw new SamlException(message, 60);
                    }
                    // Domain is read only when the cached field map marks the domain field with
                    // import true. Unlike the login name, a failure here is only logged and login
                    // continues without a domain.
                    try {
                        JSONObject mapping = SDPSamlUtil.getSamlFieldMapFromCache(idpId);
                        JSONObject domainData = mapping.optJSONObject(UserDefaultField.DOMAIN.fieldName());
                        if (domainData != null && domainData.optBoolean("import")) {
                            domain = trimIdentifier(SDPSamlUtil.getIdpClaimValue(idpId, attributes, UserDefaultField.DOMAIN.fieldName()));
                            domain = UserImportUtil.limitField(domain, 100);
                        }
                    } catch (Exception e) {
                        String message = "Unable to obtain domain name from Claims due to " + e.getMessage() + ". Hence proceeding without domain.";
                        LOGGER.log(Level.SEVERE, message, e);
                    }
                } else {
                    // Reached when the size is 2 or more: the NameID matches several users, so no
                    // single account can be chosen (code 62).
                    if (accDO.size("AaaUser") != 1) {
                        String message = "More than one user found for the given nameId address.";
                        loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "62");
                        LOGGER.log(Level.SEVERE, message);
                        throw new SamlException(message, 62);
                    }
                    // The login name and domain are read from AaaLogin, so an account without that
                    // table is rejected with code 61.
                    if (!accDO.containsTable("AaaLogin")) {
                        String message = "The account associated with the nameId has no login";
                        LOGGER.log(Level.SEVERE, message);
                        loginUtil.addUserAuditKeys(request, "message", message);
                        loginUtil.addUserAuditKeys(request, "status_code", "61");
                        throw new SamlException(message, 61);
                    }
                    Row row = accDO.getRow("AaaLogin");
                    username = String.valueOf(row.get("NAME"));
                    domain = String.valueOf(row.get("DOMAINNAME"));
                    LOGGER.log(Level.INFO, "User found for the nameId");
                }
            } else {
                // nameIdFormat is some other than unspecified or emailAddress, then get account details based on the values present in the assertion. (Call super method)
                props = super.getAccountDetails(request, auth);
                // Values from the superclass are trimmed so they match the trimmed identifiers
                // used on the NameID paths.
                username = trimIdentifier(props.getProperty("userName"));
                domain = trimIdentifier(props.getProperty("domain"));
            }
        } catch (Exception ex) {
            // All failures end here. Non-SamlException errors get code 100. props is still
            // returned, without a resolved userName unless the superclass had set one.
            LOGGER.log(Level.SEVERE, "Exception occurred while getting account details", ex);
            loginUtil.addUserAuditKeysIfNotExist(request, "message", ex.getMessage());
            int samlerrorCode = ex instanceof SamlException ? ((SamlException) ex).getErrorCode() : 100;
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(samlerrorCode));
            request.getSession(false).setAttribute("SAML_errorCode", samlerrorCode);
        }
        if (username != null) {
            props.setProperty("userName", username);
        }
        // Null or blank domains become "", so the domain property is always present; for example a
        // domain of "  " is stored as "".
        if (domain == null || domain.trim().isEmpty()) {
            domain = "";
        }
        props.setProperty("domain", domain);
        // The userId lookup only feeds the log line; a failed lookup is logged and does not affect
        // the result.
        try {
            Long userId = new RememberMeUtil().getUserId(username, domain);
            LOGGER.log(Level.INFO, "SAML Authentication started for the user with userId: {0}", userId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SAML Authentication started for user with unknown userId", e);
        }
        return props;
    
    }

    /**
     * Null-preserving trim used for every identifier taken from the assertion or from claims.
     */
    private static String trimIdentifier(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Returns true only after the session is marked authenticated. A null login name or any
     * failure returns false, clearing the session's "saml" attribute. If no account exists for the
     * login name and domain, it is created when dynamic user addition is enabled. Otherwise the
     * result is code 52. New and existing users then go through the same concurrent-login check
     * and session setup.
     */
    protected boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception {
        if (loginName == null) {
            request.getSession(false).removeAttribute("saml");
            return false;
        }
        long idpId = SDPSamlUtil.getPrimaryIdpId();
        if (ServiceDeskUtil.isMSPLicense()) {
            idpId = SDPSamlUtil.getInstance().getIdpId(request);
        }
        String nameIdFormat = auth.getNameIdFormat() == null ? "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" : auth.getNameIdFormat();
        LoginUtil loginUtil = new LoginUtil();

        try {
            DataObject accDO = AuthDBUtil.getAccountDO(loginName, "System", domain);

            if (accDO.isEmpty()) {
                LOGGER.log(Level.INFO, "User account is not available. Hence, going to create new user account");
                LOGGER.log(Level.FINE, "username :: {0} :: domain name :: {1}", new Object[]{loginName, domain});
                // Creation is refused here, and the SamlException falls to the outer catch, which
                // stores code 52 in the session.
                if (!(ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled())) {

                    LOGGER.log(Level.INFO, "Dynamic user addition is disabled. Hence, not creating the user/login. Going to redirect to login page");

                    loginUtil.addUserAuditKeys(request, "loginName", loginName);
                    loginUtil.addUserAuditKeys(request, "message", "No such user account");
                    loginUtil.addUserAuditKeys(request, "status_code", "52");
                    throw new SamlException("No such user account", 52);

                }
                try {
                    JSONObject defaultFields = new JSONObject();
                    JSONObject udfFields = new JSONObject();
                    Map<String, List<String>> attributes = auth.getAttributes();
                    String nameId = trimIdentifier(auth.getNameId());
                    // The MSP account is chosen in this order: from the login domain, then from
                    // the SP resolved from the request, then from the IdP account claim. If none
                    // yields a name, the message thrown below is matched in the catch and becomes
                    // code 101.
                    if (ServiceDeskUtil.isMSPLicense()) {
                        String accountName = null;
                        Long accountId = SDPSamlUtil.getInstance().getAccountIDFromLoginDomain(domain);
                        if (accountId == null) {
                            Long spID = SDPSamlUtil.getInstance().getSpId(request);
                            accountId = SDPSamlUtil.getInstance().getAccountIDFromSpId(spID);
                        }
                        if (accountId == null) {
                            Long spID = SDPSamlUtil.getInstance().getSpId(request);
                            accountName = SDPSamlUtil.getInstance().getIdpClaimValue(spID,idpId, attributes, UserDefaultField.ACCOUNT.fieldName(), false);
                        } else {
                            accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                        }
                        if (accountName == null) {
                            throw new Exception("Account cannot be determined for given user");
                        }
                        defaultFields.put(UserDefaultField.ACCOUNT.fieldName(), accountName);
                    }
                    defaultFields.put(UserDefaultField.LOGIN_NAME.fieldName(), loginName);
                    if (domain != null) {
                        defaultFields.put(UserDefaultField.DOMAIN.fieldName(), domain);
                    }
                    // Under the emailAddress format the NameID itself is the email, so the loop
                    // below skips any claim-mapped email field.
                    if ("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat)) {
                        defaultFields.put(UserDefaultField.EMAIL.fieldName(), nameId);
                    }
                    JSONObject mapping = SDPSamlUtil.getSamlFieldMapFromCache(idpId);

                    // Fetching necessary fields data from claims for dynamic user creation
                    // Note: Final default fields - [account, email_address, domain, loginName(aaaLogin table), and other default fields].
                    for (String fieldName : mapping.keySet()) {
                        if (mapping.getJSONObject(fieldName).optBoolean("import")) {
                            List<String> values = attributes.get(SDPSamlUtil.getIdpFieldName(idpId, fieldName));
                            if (values != null) {
                                String value = values.get(0);
                                if (fieldName.startsWith("udf")) {
                                    udfFields.put(fieldName, value);
                                } else if (!UserDefaultField.isDomainOrLoginName(fieldName) && !("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(nameIdFormat) && UserDefaultField.isEmail(fieldName)) && !fieldName.equals("account")) { // Processing email separately.
                                    defaultFields.put(fieldName, value);
                                }
                            }
                        }
                    }
                    // Department and site are passed separately with only their import flag, so
                    // UserImportUtil.getJsonForUserApi can treat them differently from plain
                    // default fields.
                    JSONObject fieldsNeedSpcHandling = new JSONObject();
                    JSONObject deptFieldMap = mapping.optJSONObject("department");
                    JSONObject siteFieldMap = mapping.optJSONObject("site");

                    if (deptFieldMap != null && !deptFieldMap.isEmpty()) {
                        fieldsNeedSpcHandling.put(UserDefaultField.DEPARTMENT.fieldName(), new JSONObject().put("import", deptFieldMap.optBoolean("import", false)));
                    }
                    if (siteFieldMap != null && !siteFieldMap.isEmpty()) {
                        fieldsNeedSpcHandling.put(UserDefaultField.SITE.fieldName(), new JSONObject().put("import", siteFieldMap.optBoolean("import", false)));
                    }
                    // The user is created on a fresh single thread, and the isSchedule marker is
                    // set in MDHThreadLocal on that thread, not on the request thread. get()
                    // blocks until creation finishes, so the lookup below finds the new user. A
                    // creation error arrives wrapped by get() and ends as code 53.
                    Callable<Void> callable = () -> {
                        MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                        JSONObject userApiJson = UserImportUtil.getJsonForUserApi(defaultFields, udfFields, "saml", fieldsNeedSpcHandling);
                        UserImportUtil.addDynamicUser(userApiJson);
                        return null;
                    };
                    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                    try {
                        service.submit(callable).get();
                    } finally {
                        // Shutdown in finally ends the worker thread whether creation succeeded or
                        // threw.
                        service.shutdown();
                    }

                    Long userId = AuthUtil.getUserId(loginName, domain);
                    // Under the unspecified format the NameID is also passed to
                    // UserAdminUtil.addingObjectGUIDForUser for the new user.
                    if ("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIdFormat)) {
                        UserAdminUtil.addingObjectGUIDForUser(userId, null, null, null, nameId, false);
                    }

                    LOGGER.log(Level.INFO, "User successfully created");
                    // These attributes match the ones set for existing users below. Execution does
                    // not return here, so a newly created user also goes through the
                    // concurrent-login check that follows.
                    request.getSession().setAttribute("isUserLoggingIn", "true");
                    request.getSession().setAttribute("LoggedUserId", userId);
                    loginUtil.addUserAuditKeys(request, "message", "User successfully created & authenticated");
                    loginUtil.addUserAuditKeys(request, "status_code", "200");
                    request.getSession().setAttribute("SDLoginStatus", "Authenticated");
                    request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while creating user", ex);
                    // The MSP account failure is recognised by its exact message text from the
                    // throw above; every other creation failure maps to code 53.
                    if (ServiceDeskUtil.isMSPLicense() && "Account cannot be determined for given user".equals(ex.getMessage())) {
                        loginUtil.addUserAuditKeys(request, "messages", "Account cannot be determined for given user");
                        loginUtil.addUserAuditKeys(request, "status_code","101");
                        throw new SamlException("Account cannot be determined for given user",101);
                    }
                    loginUtil.addUserAuditKeys(request, "messages", "Exception occurred while creating user");
                    loginUtil.addUserAuditKeys(request, "status_code", "53");
                    throw new SamlException("Exception occurred while creating user",53);
                }

            }
            // For a just-created user this repeats the lookup done above.
            Long userId = AuthUtil.getUserId(loginName, domain);
            // A user with an existing login is refused with code 100, and the session is left
            // without the authenticated markers.
            if(loginUtil.isUserAlreadyLogin(request, userId, true)){
                LOGGER.log(Level.SEVERE, "User Already Logged in");
                loginUtil.addUserAuditKeys(request, "message", "User Already Logged in");
                loginUtil.addUserAuditKeys(request, "status_code", "100");
                throw new SamlException("User Already Logged in", 100);

            }
            // The user is registered for concurrent-login tracking only after passing the check
            // above.
            loginUtil.AddUserToConcurrentLoginCheckMap(request,userId,true);
            // The user's cached pending-approvals count is dropped during login.
            MultiLevelApprovalUtil.getInstance().dropPendingApprovalsCountCacheForUser(userId);
            request.getSession().setAttribute("isUserLoggingIn", "true");
            request.getSession().setAttribute("LoggedUserId", userId);
            loginUtil.addUserAuditKeys(request, "status_code", "200");
            loginUtil.addUserAuditKeys(request, "userId", String.valueOf(userId));
            request.getSession().setAttribute("SDLoginStatus", "Authenticated");
            request.getSession().setAttribute("AUTO_RELOAD_FLAG", true);
            // Technician status is added only outside the asset build and only when the session
            // attribute isMobileNative is the string "true".
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                if ("true".equals(request.getSession().getAttribute("isMobileNative"))) {
                    AuthenticationUtil.addTechnicianStatus(userId);
                }
            }
            loginUtil.updateZiaBotPopUpStatus(request, userId);
            return true;
        } catch (Exception ex) {
            // Any failure clears "saml", marks login_status failed, and stores the error code (100
            // when the exception is not a SamlException). The method returns false instead of
            // throwing.
            LOGGER.log(Level.SEVERE, "Exception occurred while validating user account", ex);
            HttpSession session = request.getSession(false);
            session.removeAttribute("saml");
            session.setAttribute("login_status", "failed");
            int errorCode = ex instanceof SamlException? ((SamlException) ex).getErrorCode() : 100;
            session.setAttribute("SAML_errorCode", errorCode);
            loginUtil.addUserAuditKeysIfNotExist(request, "status_code", String.valueOf(errorCode));
            loginUtil.addUserAuditKeysIfNotExist(request, "message", ex.getMessage());
            return false;
        }
    }
}
