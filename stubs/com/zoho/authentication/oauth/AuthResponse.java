/*
 * Stand-in for the OAuth framework's handler of a provider's redirect back (providers are sign-in
 * services, not rebuilt). The redirect URI registered with a provider carries provider=NAME, which
 * GET keeps as the session's providerName. handleResponse: the provider's AUTHENTICATION feature,
 * code -> token -> user details -> the value of the feature's user property -> authenticate; an
 * unknown user is added when validateNewUser allows it. The session then gets oauth, j_username
 * and domainName of the user's login, and the browser is sent to /. Failures go to the caller.
 */
package com.zoho.authentication.oauth;

import com.adventnet.persistence.DataAccess;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public abstract class AuthResponse extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if (req.getParameter("provider") != null) {
            req.getSession().setAttribute("providerName", req.getParameter("provider"));
        }
        try {
            handleResponse(req, res);
        } catch (OAuthException e) {
            throw new ServletException(e);
        }
    }

    public void handleResponse(HttpServletRequest req, HttpServletResponse res) throws IOException, OAuthException {
        OAuthFeature feature = OAuthUtil.getFeatureFromCache((Long) OAuthUtil.getSessionVariables(req).get("fid"));
        String code = req.getParameter("code");
        if (code == null || code.isEmpty()) {
            throw new OAuthException("Authorization code is null.", 6);
        }
        OAuthImpl oauthImpl = new OAuthImpl(feature.getPid());
        JSONObject details = oauthImpl.getUserDetails(oauthImpl.getToken(code, feature).getString("access_token"), feature);
        if (!details.has(feature.getUserProperty())) {
            throw new OAuthException("user property not found in the response", 4510);
        }
        String value = String.valueOf(details.get(feature.getUserProperty()));
        long userId;
        if (authenticate(value)) {
            userId = getUserID(value);
        } else if (validateNewUser(details, feature.getMappedProperty())) {
            userId = addUserDO(details, feature);
        } else {
            throw new OAuthException("No user", 60);
        }
        Map<String, Object> login;
        try {
            login = DataAccess.query("SELECT NAME, DOMAINNAME FROM AaaLogin WHERE USER_ID = ?", userId).get(0);
        } catch (SQLException e) {
            throw new OAuthException(e.getMessage(), 100);
        }
        HttpSession session = req.getSession();
        session.setAttribute("j_username", login.get("NAME"));
        session.setAttribute("domainName", login.get("DOMAINNAME"));
        session.setAttribute("oauth", "true");
        // Not committed here: the redirect leaves when the servlet returns, after the caller's session marks.
        res.setStatus(HttpServletResponse.SC_FOUND);
        res.setHeader("Location", "/");
    }

    protected abstract boolean authenticate(String token) throws OAuthException;

    protected abstract long getUserID(String token) throws OAuthException;

    protected abstract boolean validateNewUser(JSONObject details, String mappedProperty);

    protected abstract long addUserDO(JSONObject userInputJson, OAuthFeature feature) throws OAuthException;
}
