package com.calvodex.servicedesk.sdpapi;

/** An error of an API call, with the message to show. */
public class SDPAPIException extends Exception {
    public SDPAPIException(String message) {
        super(message);
    }
}
