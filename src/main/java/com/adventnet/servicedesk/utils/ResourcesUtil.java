package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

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
}
