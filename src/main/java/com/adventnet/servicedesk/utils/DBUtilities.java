/*
 * Reads one column value from a table under given criteria. It selects only that column, fetches
 * through DataAccess and takes the value from the first row of the result. One eagerly built
 * instance is shared through getInstance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;

public class DBUtilities {
    private static final DBUtilities DB_UTILITIES = new DBUtilities();

    public static DBUtilities getInstance() {
        return DB_UTILITIES;
    }

    /** The value of a column in the first row that the criteria picks; null when none. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName));
        query.setCriteria(criteria);
        // No sort order is set, so when the criteria pick several rows, the database decides which
        // row's value comes back.
        return DataAccess.get(query).getFirstValue(tableName, columnName);
    }
}
