package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;

public class DepartmentDOUtil {
    private static final DepartmentDOUtil DEPARTMENT_DO_UTIL = new DepartmentDOUtil();

    public static DepartmentDOUtil getInstance() {
        return DEPARTMENT_DO_UTIL;
    }

    /** The id of the department of that name in the site of that name, ignoring case; null when none. */
    public Long getDepartmentID(String deptName, String siteName) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT D.DEPTID FROM DepartmentDefinition D JOIN SiteDefinition S"
                + " ON D.SITEID = S.SITEID WHERE UPPER(D.DEPTNAME) = UPPER(?) AND UPPER(S.SITENAME) = UPPER(?)", deptName, siteName);
        return rows.isEmpty() ? null : (Long) rows.get(0).get("DEPTID");
    }
}
