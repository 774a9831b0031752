/* Stand-in for the persistence framework's select query: columns, joins and criteria on a base table. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>(List.of(baseTable.getTableName()));
        joins.forEach(join -> names.add(join.getReferencedTable()));
        return names;
    }

    /** Renders the query; values of the criteria go into params. No column selected means all. */
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (selectColumns.isEmpty()) {
            sql.append(String.join(".*, ", getTableNames())).append(".*");
        }
        for (int i = 0; i < selectColumns.size(); i++) {
            Column column = selectColumns.get(i);
            sql.append(i > 0 ? ", " : "").append(column.getTableAlias()).append('.').append(column.getColumnName());
        }
        sql.append(" FROM ").append(baseTable.getTableName());
        joins.forEach(join -> sql.append(join.toSql()));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        return sql.toString();
    }
}
