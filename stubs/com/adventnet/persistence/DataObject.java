/* Stand-in for the persistence framework's data object: rows grouped by table. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    public List<Row> getRows(String tableName) {
        return tables.getOrDefault(tableName, new ArrayList<>());
    }

    public List<String> getTableNames() {
        return new ArrayList<>(tables.keySet());
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        return getRows(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = getRows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public int size(String tableName) {
        return getRows(tableName).size();
    }

    public boolean containsTable(String tableName) {
        return size(tableName) > 0;
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }
}
