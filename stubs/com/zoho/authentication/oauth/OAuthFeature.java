/* Stand-in for the OAuth framework's feature of a provider: which claim names the user, and as what. */
package com.zoho.authentication.oauth;

public class OAuthFeature {
    private final long pid;
    private final String userProperty;
    private final String mappedProperty;

    public OAuthFeature(long pid, String userProperty, String mappedProperty) {
        this.pid = pid;
        this.userProperty = userProperty;
        this.mappedProperty = mappedProperty;
    }

    public long getPid() {
        return pid;
    }

    /** The claim of the user details that identifies the user. */
    public String getUserProperty() {
        return userProperty;
    }

    /** What that claim's value is matched to: email, upn or WindowsName ([DOMAIN\]login). */
    public String getMappedProperty() {
        return mappedProperty;
    }
}
