package com.adventnet.servicedesk.admin.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;

public class CSVAssetUtil {
    private static final CSVAssetUtil CSV_ASSET_UTIL = new CSVAssetUtil();

    public static CSVAssetUtil getInstance() {
        return CSV_ASSET_UTIL;
    }

    /** The id of the department of that name in the site of that name, added there when missing. */
    public Long getDeptIdForImport(String deptName, String siteName) throws Exception {
        Long deptId = DepartmentDOUtil.getInstance().getDepartmentID(deptName, siteName);
        if (deptId == null) {
            Row row = new Row("DepartmentDefinition");
            row.set("DEPTNAME", deptName);
            row.set("SITEID", ServiceDeskUtil.getInstance().getSiteId(siteName));
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            dataObject.addRow(row);
            deptId = (Long) ResourcesUtil.getInstance().add(dataObject).getFirstValue("DepartmentDefinition", "DEPTID");
        }
        return deptId;
    }
}
