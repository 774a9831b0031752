/*
 * Stand-in for the SAML framework's assertion consumer servlet (the identity provider is a sign-in
 * service and is not rebuilt). A POST carries the base64 SAMLResponse; it is read with the JDK's XML
 * parser, without a signature check: the NameID, its Format and the Attribute values. The account
 * comes from getAccountDetails, then validateUserAccount decides; the browser goes to / on success
 * and to /?error=saml otherwise.
 */
package com.adventnet.authentication.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class SamlResponseServelt extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean valid = false;
        try {
            request.getSession(true);
            Auth auth = parse(request.getParameter("SAMLResponse"));
            Properties props = getAccountDetails(request, auth);
            valid = validateUserAccount(props.getProperty("userName"), props.getProperty("domain"), request, auth);
            if (valid) {
                request.getSession().setAttribute("saml", "true");
            }
        } catch (Exception e) {
            log("SAML response not processed", e);
        }
        response.sendRedirect(valid ? "/" : "/?error=saml");
    }

    /** userName is the NameID, domain the value of the "domain" attribute when there is one. */
    protected Properties getAccountDetails(HttpServletRequest request, Auth auth) {
        Properties props = new Properties();
        if (auth.getNameId() != null) {
            props.setProperty("userName", auth.getNameId());
        }
        List<String> domain = auth.getAttributes().get("domain");
        if (domain != null && !domain.isEmpty()) {
            props.setProperty("domain", domain.get(0));
        }
        return props;
    }

    protected abstract boolean validateUserAccount(String loginName, String domain, HttpServletRequest request, Auth auth) throws Exception;

    private static Auth parse(String samlResponse) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse)));
        Element nameId = (Element) document.getElementsByTagNameNS("*", "NameID").item(0);
        Map<String, List<String>> attributes = new HashMap<>();
        NodeList nodes = document.getElementsByTagNameNS("*", "Attribute");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element attribute = (Element) nodes.item(i);
            NodeList values = attribute.getElementsByTagNameNS("*", "AttributeValue");
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < values.getLength(); j++) {
                texts.add(values.item(j).getTextContent());
            }
            attributes.put(attribute.getAttribute("Name"), texts);
        }
        return nameId == null ? new Auth(null, null, attributes)
                : new Auth(nameId.getTextContent(), nameId.hasAttribute("Format") ? nameId.getAttribute("Format") : null, attributes);
    }
}
