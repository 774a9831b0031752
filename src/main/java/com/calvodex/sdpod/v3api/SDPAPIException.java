package com.calvodex.sdpod.v3api;

/** A v3 API error: a status code with a message, or with a bundle key and the field it concerns. */
public class SDPAPIException extends Exception {
    private final int statusCode;
    private String messageKey;
    private String field;

    public SDPAPIException(String messageKey, int statusCode, String field) {
        super(messageKey);
        this.messageKey = messageKey;
        this.statusCode = statusCode;
        this.field = field;
    }

    public SDPAPIException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public SDPAPIException(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getField() {
        return field;
    }
}
