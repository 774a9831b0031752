/* Stand-in for the persistence framework's row: column values of one table, by column name. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Row && tableName.equals(((Row) other).tableName) && values.equals(((Row) other).values);
    }

    @Override
    public int hashCode() {
        return tableName.hashCode() * 31 + values.hashCode();
    }
}
