package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** The product's texts, from ApplicationResources.properties; an unknown key reads as itself. */
public class SDResourceBundle {
    private final ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

    public SDResourceBundle(HttpServletRequest request) {
    }

    public SDResourceBundle(Long userId) {
    }

    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
