package com.adventnet.servicedesk.purchase.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.Map;

/** Purchase approvers (rows of PurchaseApprover, each with a cost limit, -1 for none) and purchase settings. */
public class POUtil {

    private static POUtil poUtil = null;

    public static synchronized POUtil getInstance() {
        if (poUtil == null) {
            poUtil = new POUtil();
        }
        return poUtil;
    }

    public static boolean isPOApprover(Long userId) throws Exception {
        return getApproverCostLimit(userId) != null;
    }

    /** The approver's cost limit, -1 for no limit; null when the user is no purchase approver. */
    public static Double getApproverCostLimit(Long userId) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT COST_LIMIT FROM PurchaseApprover WHERE USERID = ?", userId);
        return rows.isEmpty() ? null : (Double) rows.get(0).get("COST_LIMIT");
    }

    public boolean isPurchaseApprovalCommentMandatory() throws Exception {
        return Boolean.parseBoolean(ServiceDeskUtil.getConfigValue("Purchase", "approval_comments_mandatory"));
    }
}
