package com.calvodex.servicedesk.utils;

/** User fields that a login's claims fill, by their name in the user API. */
public enum UserDefaultField {
    LOGIN_NAME("login_name"), DOMAIN("domain"), EMAIL("email_id"), DEPARTMENT("department"), SITE("site"), ACCOUNT("account");

    private final String fieldName;

    UserDefaultField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }

    public static boolean isDomainOrLoginName(String fieldName) {
        return DOMAIN.fieldName.equals(fieldName) || LOGIN_NAME.fieldName.equals(fieldName);
    }

    public static boolean isEmail(String fieldName) {
        return EMAIL.fieldName.equals(fieldName);
    }
}
