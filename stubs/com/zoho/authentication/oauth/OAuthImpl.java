/*
 * Stand-in for the calls to an OAuth provider (a sign-in service, not rebuilt), one for every
 * provider: the access token is the authorization code itself, and the user's details are that
 * token read as base64url JSON of the user's claims.
 */
package com.zoho.authentication.oauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class OAuthImpl {

    public OAuthImpl(long pid) {
    }

    public JSONObject getToken(String code, OAuthFeature feature) {
        return new JSONObject().put("access_token", code);
    }

    public JSONObject getUserDetails(String token, OAuthFeature feature) throws OAuthException {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new OAuthException("Expected value about user not received", 4);
        }
    }
}
