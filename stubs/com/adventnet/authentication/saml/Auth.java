/* Stand-in for the SAML framework's parsed assertion: the NameID, its format and the attribute values. */
package com.adventnet.authentication.saml;

import java.util.List;
import java.util.Map;

public class Auth {
    private final String nameId;
    private final String nameIdFormat;
    private final Map<String, List<String>> attributes;

    public Auth(String nameId, String nameIdFormat, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.attributes = attributes;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }
}
