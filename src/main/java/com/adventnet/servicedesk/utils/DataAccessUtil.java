/*
 * Singleton wrapper over the static DataAccess API that builds empty DataObjects and runs select
 * queries. AssetUtil reaches the database through it.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DataAccessUtil {
    private static final DataAccessUtil DATA_ACCESS_UTIL = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return DATA_ACCESS_UTIL;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    /**
     * Hands the query straight to DataAccess.get and returns its result unchanged.
     */
    public DataObject get(SelectQueryImpl query) throws Exception {
        return DataAccess.get(query);
    }
}
