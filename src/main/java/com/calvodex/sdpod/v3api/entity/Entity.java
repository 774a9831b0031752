package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A v3 entity and its fields, from the data file entities.json: each entity has a plural_name,
 * its fields, and may name a parent whose fields it inherits.
 */
public class Entity {
    private static final Map<String, Entity> ENTITIES = new HashMap<>();

    static {
        try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
            JSONObject all = new JSONObject(new JSONTokener(in));
            all.keySet().forEach(name -> load(all, name));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final String name;
    private final String pluralName;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    private Entity(String name, String pluralName) {
        this.name = name;
        this.pluralName = pluralName;
    }

    private static Entity load(JSONObject all, String name) {
        if (!ENTITIES.containsKey(name)) {
            JSONObject definition = all.getJSONObject(name);
            Entity entity = new Entity(name, definition.getString("plural_name"));
            if (definition.has("parent")) {
                entity.fields.putAll(load(all, definition.getString("parent")).fields);
            }
            JSONObject fields = definition.getJSONObject("fields");
            fields.keySet().forEach(field -> entity.fields.put(field, new Field(field, fields.getJSONObject(field))));
            ENTITIES.put(name, entity);
        }
        return ENTITIES.get(name);
    }

    /** The entity of that name; null when there is none. */
    public static Entity getByName(String name) {
        return ENTITIES.get(name);
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    /** The field of that name; null when the entity has none. */
    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    public Collection<Field> getFields() {
        return fields.values();
    }
}
