/* Stand-in for the SAML framework's error: a message with a numeric error code. */
package com.adventnet.authentication.saml;

public class SamlException extends Exception {
    private final int errorCode;

    public SamlException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
