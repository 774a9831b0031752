/* Stand-in for the OAuth framework's error: a message with a numeric error code. */
package com.zoho.authentication.oauth;

public class OAuthException extends Exception {
    private final int errorCode;

    public OAuthException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
