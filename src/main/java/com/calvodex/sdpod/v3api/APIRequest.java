package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

/** One v3 API call: the user who makes it, and values kept for this call only (transient values). */
public class APIRequest {
    public Long userId;
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(Long userId) {
        this.userId = userId;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }
}
