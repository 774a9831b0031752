package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A record of a v3 entity as the request gives it, with its fields as JSON. */
public class EntityBeanObject extends JSONObject {

    public EntityBeanObject(JSONObject fields) {
        super(fields.toMap());
    }
}
