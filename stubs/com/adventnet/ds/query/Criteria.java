/*
 * Stand-in for the persistence framework's query criteria. Comparator 0 is equality, 2 is a like
 * match without wildcards; with caseSensitive false both ignore case. and() joins two criteria; a
 * null argument leaves the criteria as it is. A criteria renders itself as SQL with parameters, or
 * is matched against a row already fetched.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Objects;

public class Criteria {
    public static final int EQUAL = 0;
    public static final int LIKE = 2;

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right) {
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other);
    }

    public String toSql(List<Object> params) {
        if (left != null) {
            return "(" + left.toSql(params) + " AND " + right.toSql(params) + ")";
        }
        String name = column.getTableAlias() + "." + column.getColumnName();
        if (value == null) {
            return name + " IS NULL";
        }
        params.add(value);
        String operator = comparator == LIKE ? " LIKE " : " = ";
        return caseSensitive ? name + operator + "?" : "UPPER(" + name + ")" + operator + "UPPER(?)";
    }

    public boolean matches(Row row) {
        if (left != null) {
            return left.matches(row) && right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        if (actual == null || value == null) {
            return actual == value;
        }
        if (actual instanceof Number && value instanceof Number) {
            return ((Number) actual).longValue() == ((Number) value).longValue();
        }
        return caseSensitive ? Objects.equals(String.valueOf(actual), String.valueOf(value))
                : String.valueOf(actual).equalsIgnoreCase(String.valueOf(value));
    }
}
