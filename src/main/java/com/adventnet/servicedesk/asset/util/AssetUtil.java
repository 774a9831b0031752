/*
 * Finds users by first name for the asset side. It builds one select over AaaUser, joined through
 * UserDepartment and DepartmentDefinition to SiteDefinition, and runs it through the shared
 * DataAccessUtil instance. The single instance is made eagerly, handed out by getInstance and
 * holds no state.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AssetUtil {
    private static final AssetUtil ASSET_UTIL = new AssetUtil();

    public static AssetUtil getInstance() {
        return ASSET_UTIL;
    }

    /**
     * The AaaUser rows of the users of that name, ignoring case, narrowed to the department and the
     * site (of the department) when these are given.
     */
    public DataObject getRequesterId(String userName, String deptName, String siteName, String caller) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addJoin(new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, 1));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
        query.addJoin(new Join("DepartmentDefinition", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, 1));
        // The name filter is always applied. A null deptName or siteName drops only that filter,
        // so passing both null matches the name across every department and site.
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, Criteria.EQUAL, false);
        if (deptName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, Criteria.EQUAL, false));
        }
        if (siteName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SiteDefinition", "SITENAME"), siteName, Criteria.EQUAL, false));
        }
        query.setCriteria(criteria);
        // Several users may share a first name, so the DataObject can hold more than one row. Only
        // the USER_ID and FIRST_NAME columns are selected.
        return DataAccessUtil.getInstance().get(query);
    }
}
