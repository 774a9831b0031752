package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** A field of a v3 entity, as entities.json defines it. */
public class Field {
    private final String name;
    private final JSONObject definition;

    Field(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
    }

    public String getName() {
        return name;
    }

    public FieldType getFieldType() {
        return FieldType.valueOf(definition.getString("type").toUpperCase());
    }

    /** The entity a lookup field refers to; null for other fields. */
    public Entity getLookupEntity() {
        return Entity.getByName(definition.optString("lookup"));
    }

    /** A copy of the definition: display_name, type, and mandatory, lookup, multiple, fields, base_unit where set. */
    public JSONObject toJSON() {
        return new JSONObject(definition.toMap());
    }
}
