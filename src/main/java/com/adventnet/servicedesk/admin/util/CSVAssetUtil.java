package com.adventnet.servicedesk.admin.util;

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
            deptId = ResourcesUtil.getInstance().addRow("DepartmentDefinition", "DEPTID", "DEPTNAME", deptName,
                    "SITEID", ServiceDeskUtil.getInstance().getSiteId(siteName));
        }
        return deptId;
    }
}
