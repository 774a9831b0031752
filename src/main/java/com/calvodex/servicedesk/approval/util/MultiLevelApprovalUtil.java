package com.calvodex.servicedesk.approval.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiLevelApprovalUtil {

    private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;
    /** Pending approvals count per user. */
    private final Map<Long, Integer> pendingApprovalsCountCache = new ConcurrentHashMap<>();

    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    public void dropPendingApprovalsCountCacheForUser(Long userId) {
        pendingApprovalsCountCache.remove(userId);
    }
}
