/*
 * Tests the OAuth redirect handler end to end against an in-memory H2 database. One-time setup
 * seeds two users, a Sales department, one provider with an AUTHENTICATION feature, and field
 * mappings for the nick and dept claims. Before each test the login settings and the feature's
 * user property are reset. Each test then calls redirect, which sends the provider's callback
 * through the SecurityUtil filter into SDOAuthResponse. redirect keeps the mocked response in a
 * field and the written page in a shared writer, so the test can afterwards check headers,
 * redirects, the page text, session attributes and rows written to the database.
 */
package com.calvodex.servicedesk.authentication.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ServletMocks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SDOAuthResponseTest {
    /**
     * User ids generated during setup; tests compare the session's LoggedUserId with these.
     */
    private static long alice;
    private static long bob;
    /**
     * Replaced on every redirect call, so a verify call only sees the most recent redirect.
     */
    private HttpServletResponse response;
    /**
     * Every redirect within one test appends to this writer, so later checks use contains and
     * still see earlier output.
     */
    private final StringWriter page = new StringWriter();

    @BeforeAll
    static void database() throws Exception {
        // The nanoTime suffix gives each run its own in-memory database, and DB_CLOSE_DELAY=-1
        // keeps it open when connections close. It is set before the first DataAccess call below.
        System.setProperty("db.url", "jdbc:h2:mem:oauth" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        alice = user("alice", "-", "alice@example.com");
        bob = user("bob", "CORP", "bob@example.com");
        UserAdminUtil.addingObjectGUIDForUser(bob, null, null, null, "bob@corp.example", false);
        // Sales is put on the default site; the dynamic-addition test expects a new user to land
        // in it through the dept claim.
        DataAccess.execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) SELECT 'Sales', SITEID FROM SiteDefinition WHERE ISDEFAULT");
        DataAccess.execute("INSERT INTO OAuthProvider (PROVIDER_NAME) VALUES ('idp')");
        DataAccess.execute("INSERT INTO OAuthFeatureInfo (PROVIDER_ID, FEATURE_NAME) SELECT PROVIDER_ID, 'AUTHENTICATION' FROM OAuthProvider");
        // The cross join with the single provider row gives two mapping rows: login_name from the
        // nick claim and department from the dept claim, each with the last column TRUE.
        DataAccess.execute("INSERT INTO SSOFieldMapping SELECT 'oauth', PROVIDER_ID, F, C, TRUE FROM OAuthProvider,"
                + " (VALUES ('default_fields.login_name', 'nick'), ('default_fields.department', 'dept')) V (F, C)");
    }

    @BeforeEach
    void defaults() throws Exception {
        // Reset because unknownUserIsAddedOnlyWithDynamicUserAddition changes both values; without
        // the reset, results would depend on test order.
        ServiceDeskUtil.setConfigValue("Login", "enabled_methods", "local,oauth");
        ServiceDeskUtil.setConfigValue("Login", "dynamic_user_addition", "false");
        // Undoes the property changes made in mappedPropertiesFindTheirLogin.
        feature("email", "email");
    }

    private static long user(String login, String domain, String email) throws Exception {
        // FINAL TABLE returns the generated USER_ID of the inserted row in the same statement. The
        // id is then reused for the login row.
        Object id = DataAccess.query("SELECT USER_ID FROM FINAL TABLE (INSERT INTO AaaUser (FIRST_NAME, EMAIL_ID) VALUES (?, ?))",
                login, email).get(0).get("USER_ID");
        DataAccess.execute("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, ?)", id, login, domain);
        return (Long) id;
    }

    private static void feature(String userProperty, String mappedProperty) throws Exception {
        // Has no WHERE clause, so it changes every feature row; setup creates exactly one.
        DataAccess.execute("UPDATE OAuthFeatureInfo SET USER_PROPERTY = ?, MAPPED_PROPERTY = ?", userProperty, mappedProperty);
    }

    /** The provider's redirect back with the claims as code, through the request filter as the container runs it. */
    private HttpSession redirect(String claims, boolean providerTest) throws Exception {
        // The state value picks the mode: TEST_AUTHENTICATION for the provider test page, login
        // for a normal sign-in.
        List<String> all = new ArrayList<>(List.of("provider", "idp", "state", providerTest ? "TEST_AUTHENTICATION" : "login"));
        // With null claims the code parameter is left out, which produces the "Authorization code
        // is null." error.
        if (claims != null) {
            // Claims travel as URL-safe Base64 of the JSON text in the code parameter.
            all.addAll(List.of("code", Base64.getUrlEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8))));
        }
        HttpSession session = ServletMocks.session();
        HttpServletRequest request = ServletMocks.request(session, all.toArray(new String[0]));
        when(request.getMethod()).thenReturn("GET");
        response = mock(HttpServletResponse.class);
        // Autoflush makes written text visible in page as soon as service returns.
        when(response.getWriter()).thenReturn(new PrintWriter(page, true));
        // The servlet runs as the filter chain's target, so parameters pass the filter's checks
        // first.
        new SecurityUtil().doFilter(request, response, (req, res) -> new SDOAuthResponse().service(req, res));
        return session;
    }

    private Object login(String claims) throws Exception {
        return redirect(claims, false).getAttribute("LoggedUserId");
    }

    @Test
    void existingUserLogsInByEmail() throws Exception {
        HttpSession session = redirect("{\"email\": \"Alice@example.com\"}", false);
        assertEquals(alice, session.getAttribute("LoggedUserId"));
        assertEquals("true", session.getAttribute("oauth"));
        verify(response).setHeader("Location", "/");
    }

    @Test
    void providerTestPostsSuccessToOpener() throws Exception {
        redirect("{\"email\": \"nobody@example.com\"}", true);
        // In test mode, success is reported by a script that posts a message with status code 2000
        // to the opener window.
        assertTrue(page.toString().contains("window.opener.postMessage({\"data\":{\"response_status\":{\"status_code\":2000"));
        assertTrue(page.toString().contains(new SDResourceBundle((Long) null).getString("remote.success.alert")));
        assertTrue(page.toString().contains("\"type\":\"oauth_test_message\""));
        // A successful provider test records a tested_time entry in the feature's JSON_INFO.
        String info = (String) DataAccess.query("SELECT JSON_INFO FROM OAuthFeatureInfo").get(0).get("JSON_INFO");
        assertTrue(info.contains("tested_time"));
    }

    @Test
    void providerTestPostsErrors() throws Exception {
        redirect(null, true);
        assertTrue(page.toString().contains("\"message\":\"Authorization code is null.\""));
        // The claims have no email, the configured user property, so the test expects status 4510.
        redirect("{\"name\": \"Alice\"}", true);
        assertTrue(page.toString().contains("\"status_code\":4510,\"type\":\"failed\",\"message\":\"user property not found in the response\""));
        redirect("not json", true);
        // Claims that are not JSON give the localized auth.oauth.userprop message.
        assertTrue(page.toString().contains(new SDResourceBundle((Long) null).getString("auth.oauth.userprop")));
    }

    @Test
    void mappedPropertiesFindTheirLogin() throws Exception {
        feature("sam", "WindowsName");
        // The Java escapes give the JSON text CORP\\bob, which decodes to CORP\bob: domain CORP,
        // login bob. A bare alice matches with no domain, and a blank name after the backslash
        // finds nobody.
        assertEquals(bob, login("{\"sam\": \"CORP\\\\bob\"}"));
        assertEquals(alice, login("{\"sam\": \"alice\"}"));
        assertNull(login("{\"sam\": \"CORP\\\\ \"}"));
        feature("upn", "upn");
        assertEquals(bob, login("{\"upn\": \"bob@corp.example\"}"));
    }

    @Test
    void unknownUserIsAddedOnlyWithDynamicUserAddition() throws Exception {
        String carol = "{\"email\": \"carol@example.com\", \"nick\": \"carol\", \"dept\": \"Sales\"}";
        // With oauth as the only login method, the refused user is redirected to "/" with error
        // code 100 and SsoError set.
        ServiceDeskUtil.setConfigValue("Login", "enabled_methods", "oauth");
        HttpSession refused = redirect(carol, false);
        assertEquals(100, refused.getAttribute("OAUTH_errorCode"));
        assertEquals(true, refused.getAttribute("SsoError"));
        verify(response).sendRedirect("/");

        ServiceDeskUtil.setConfigValue("Login", "dynamic_user_addition", "true");
        // Snapshots the live threads so that worker threads started by the login can be awaited.
        // Each gets up to 2 seconds to finish before the database is read.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Object userId = login(carol);
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(worker)) {
                worker.join(2000);
                assertFalse(worker.isAlive(), worker.getName());
            }
        }
        // Map equality requires the joined row to hold exactly these four columns and values.
        assertEquals(Map.of("EMAIL_ID", "carol@example.com", "NAME", "carol", "DOMAINNAME", "-", "DEPTNAME", "Sales"),
                DataAccess.query("SELECT U.EMAIL_ID, L.NAME, L.DOMAINNAME, D.DEPTNAME FROM AaaUser U JOIN AaaLogin L ON L.USER_ID = U.USER_ID"
                        + " JOIN UserDepartment UD ON UD.USERID = U.USER_ID JOIN DepartmentDefinition D ON D.DEPTID = UD.DEPTID"
                        + " WHERE U.USER_ID = ?", userId).get(0));
        // A blank email is refused with code 100 even when dynamic addition is on, and no login
        // named blank is created.
        assertEquals(100, redirect("{\"email\": \"   \", \"nick\": \"blank\"}", false).getAttribute("OAUTH_errorCode"));
        assertTrue(DataAccess.query("SELECT 1 FROM AaaLogin WHERE NAME = 'blank'").isEmpty());
    }
}
