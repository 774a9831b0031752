/*
 * Tests the SAML response servlet with assertions built in the test against an in-memory H2
 * database. Setup seeds alice, bob and two users sharing one email, plus a Sales department; each
 * test first resets the login settings. post wraps a NameID of a given format and optional
 * attribute pairs into a samlp:Response, Base64-encodes it as the SAMLResponse form field, and
 * runs the servlet. post also checks the redirect: "/" when LoggedUserId was set, "/?error=saml"
 * otherwise. lastAudit reads the newest row of the current day's audit table, so audit checks must
 * directly follow the post they refer to.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ServletMocks;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SamlResponseTest {
    /**
     * NameID format URIs from the SAML standard; the servlet's lookup depends on which format the
     * assertion declares.
     */
    private static final String EMAIL = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
    private static final String UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    private static final String PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
    private static long alice;
    private static long bob;

    @BeforeAll
    static void database() throws Exception {
        // A unique in-memory database per run, kept open between connections.
        System.setProperty("db.url", "jdbc:h2:mem:saml" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        alice = user("alice", "-", "alice@example.com");
        bob = user("bob", "CORP", "bob@example.com");
        // twin1 and twin2 share an email, so an email lookup finds two accounts;
        // rejectedAssertionsGetTheirErrorCode expects code 62 for that.
        user("twin1", "-", "twin@example.com");
        user("twin2", "-", "twin@example.com");
        DataAccess.execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) SELECT 'Sales', SITEID FROM SiteDefinition WHERE ISDEFAULT");
    }

    @BeforeEach
    void defaultSettings() throws Exception {
        ServiceDeskUtil.setConfigValue("Login", "enabled_methods", "local,saml");
        ServiceDeskUtil.setConfigValue("Login", "dynamic_user_addition", "false");
        // Reset because secondLoginIsRefusedWhenConcurrentLoginIsOff turns it off.
        ServiceDeskUtil.setConfigValue("Login", "allow_concurrent_login", "true");
    }

    private static long user(String login, String domain, String email) throws Exception {
        // FINAL TABLE returns the generated USER_ID in the same statement.
        Object id = DataAccess.query("SELECT USER_ID FROM FINAL TABLE (INSERT INTO AaaUser (FIRST_NAME, EMAIL_ID) VALUES (?, ?))",
                login, email).get(0).get("USER_ID");
        DataAccess.execute("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?)", id, login, domain);
        return (Long) id;
    }

    /** Posts an assertion to the servlet as the IdP's form does; returns the session. */
    private static HttpSession post(String nameId, String format, String... attributes) throws Exception {
        // The format and nameId are put into the XML text exactly as given.
        StringBuilder xml = new StringBuilder("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Assertion><saml:Subject><saml:NameID Format=\""
                + format + "\">" + nameId + "</saml:NameID></saml:Subject><saml:AttributeStatement>");
        // Attributes must come in name and value pairs. An odd count makes attributes[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) {
            xml.append("<saml:Attribute Name=\"").append(attributes[i]).append("\"><saml:AttributeValue>")
                    .append(attributes[i + 1]).append("</saml:AttributeValue></saml:Attribute>");
        }
        xml.append("</saml:AttributeStatement></saml:Assertion></samlp:Response>");
        HttpSession session = ServletMocks.session();
        // Uses standard Base64, not the URL-safe variant, as a POSTed form field.
        HttpServletRequest request = ServletMocks.request(session, "SAMLResponse",
                Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
        when(request.getMethod()).thenReturn("POST");
        HttpServletResponse response = mock(HttpServletResponse.class);
        new SamlResponse().service(request, response);
        // Every post asserts the redirect, with the target chosen by whether the session ended up
        // logged in.
        verify(response).sendRedirect(session.getAttribute("LoggedUserId") != null ? "/" : "/?error=saml");
        return session;
    }

    private static Map<String, Object> lastAudit() throws Exception {
        // The audit table name depends on today's date. Sorting by AUDIT_ID descending with LIMIT
        // 1 picks the newest entry.
        return DataAccess.query("SELECT * FROM " + UserAuditUtil.getInstance().getAuditTableName(LocalDate.now())
                + " ORDER BY AUDIT_ID DESC LIMIT 1").get(0);
    }

    @Test
    void existingUserLogsInByEmailAndIsAudited() throws Exception {
        HttpSession session = post("alice@example.com", EMAIL);
        assertEquals(alice, session.getAttribute("LoggedUserId"));
        assertEquals("Authenticated", session.getAttribute("SDLoginStatus"));
        // The audit stores the status code as the string "200".
        assertEquals("200", lastAudit().get("STATUS_CODE"));
        assertEquals(alice, lastAudit().get("USER_ID"));
        assertEquals("SAML", lastAudit().get("MODE_OF_AUTHENTICATION"));
    }

    @Test
    void upnAndPersistentNameIdsFindTheirLogin() throws Exception {
        UserAdminUtil.addingObjectGUIDForUser(bob, null, null, null, "bob@corp.example", false);
        assertEquals(bob, post("bob@corp.example", UNSPECIFIED).getAttribute("LoggedUserId"));
        // The padded "  alice " still finds alice, so the PERSISTENT NameID is trimmed before the
        // login lookup.
        assertEquals(alice, post("  alice ", PERSISTENT).getAttribute("LoggedUserId"));
        // The trimmed domain attribute CORP selects bob's login.
        assertEquals(bob, post("bob", PERSISTENT, "domain", " CORP ").getAttribute("LoggedUserId"));
    }

    @Test
    void unknownUserIsAddedOnlyWithDynamicUserAddition() throws Exception {
        // Without dynamic addition, an unknown email gets code 52 and the audit message "No such
        // user account".
        HttpSession refused = post("carol@example.com", EMAIL, "login_name", "carol", "department", "Sales");
        assertEquals(52, refused.getAttribute("SAML_errorCode"));
        assertEquals("No such user account", lastAudit().get("MESSAGE"));

        ServiceDeskUtil.setConfigValue("Login", "dynamic_user_addition", "true");
        // Turns on import of the domain attribute so the new login takes CORP. It is switched back
        // off at the end of the test.
        DataAccess.execute("UPDATE SSOFieldMapping SET IS_IMPORT = TRUE WHERE SSO_TYPE = 'saml' AND FIELD_NAME = 'domain'");
        // " carol " is expected to be stored trimmed as carol.
        HttpSession added = post("carol@example.com", EMAIL, "login_name", " carol ", "domain", "CORP", "department", "Sales");
        Object userId = added.getAttribute("LoggedUserId");
        // The SDUser join also requires the new user to have an SDUser row.
        assertEquals(Map.of("EMAIL_ID", "carol@example.com", "NAME", "carol", "DOMAINNAME", "CORP", "DEPTNAME", "Sales"),
                DataAccess.query("SELECT U.EMAIL_ID, L.NAME, L.DOMAINNAME, D.DEPTNAME FROM AaaUser U JOIN AaaLogin L ON L.USER_ID = U.USER_ID"
                        + " JOIN UserDepartment UD ON UD.USERID = U.USER_ID JOIN DepartmentDefinition D ON D.DEPTID = UD.DEPTID"
                        + " JOIN SDUser S ON S.USERID = U.USER_ID WHERE U.USER_ID = ?", userId).get(0));
        DataAccess.execute("UPDATE SSOFieldMapping SET IS_IMPORT = FALSE WHERE SSO_TYPE = 'saml' AND FIELD_NAME = 'domain'");
    }

    @Test
    void rejectedAssertionsGetTheirErrorCode() throws Exception {
        // An X509SubjectName NameID is rejected with code 38 and no SsoError flag.
        HttpSession unsupported = post("alice@example.com", "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        assertEquals(38, unsupported.getAttribute("SAML_errorCode"));
        assertNull(unsupported.getAttribute("SsoError"));
        // A blank NameID gives code 39, which is audited as the string "39".
        assertEquals(39, post("   ", EMAIL).getAttribute("SAML_errorCode"));
        assertEquals("39", lastAudit().get("STATUS_CODE"));
        ServiceDeskUtil.setConfigValue("Login", "enabled_methods", "saml");
        // With saml as the only method, the ambiguous twin email gives code 62 and sets SsoError.
        HttpSession twins = post("twin@example.com", EMAIL);
        assertEquals(62, twins.getAttribute("SAML_errorCode"));
        assertEquals(true, twins.getAttribute("SsoError"));
    }

    @Test
    void secondLoginIsRefusedWhenConcurrentLoginIsOff() throws Exception {
        // dave is created here, so no earlier test has a session for him.
        long dave = user("dave", "-", "dave@example.com");
        ServiceDeskUtil.setConfigValue("Login", "allow_concurrent_login", "false");
        assertEquals(dave, post("dave@example.com", EMAIL).getAttribute("LoggedUserId"));
        // The first login's session still counts, so a second post for dave is refused with code
        // 100.
        assertEquals(100, post("dave@example.com", EMAIL).getAttribute("SAML_errorCode"));
        assertEquals("User Already Logged in", lastAudit().get("MESSAGE"));
    }
}
