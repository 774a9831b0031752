/*
 * Writes rows through DataAccess. addRow builds a Row from alternating column names and values,
 * wraps it in a DataObject from constructDataObject, stores it through add and reads back the
 * generated key. CSVAssetUtil uses addRow to create a missing department.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ResourcesUtil {
    private static final ResourcesUtil RESOURCES_UTIL = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return RESOURCES_UTIL;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public int update(UpdateQuery updateQuery) throws Exception {
        return DataAccess.update(updateQuery);
    }

    /** Inserts a row of the columns and values given in turn; returns its generated key. */
    public Long addRow(String table, String keyColumn, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        // Arguments alternate name and value. For example, ("DEPTNAME", "HR", "SITEID", 3L) sets
        // two columns. An odd count makes i + 1 run past the end and throw
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = constructDataObject();
        dataObject.addRow(row);
        // The key is read from the first row of the table in the DataObject that add returns.
        return add(dataObject).getFirstRow(table).getLong(keyColumn);
    }
}
