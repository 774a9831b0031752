/*
 * Checks purchase-order approvals by filling in the hooks of MLAModuleValidator. When a level is
 * saved, the parent checks run first, then the rule must be a "condition" of "and" or "or" with at
 * least one approval. When an approver is added, they must be a purchase approver whose cost limit
 * covers the order's base total, must not be the order owner unless purchase settings allow it,
 * and must not already appear on any non-deleted level. A user acting on an approval passes the
 * same approver and cost-limit checks. The maximum comment length is one static value shared by
 * every caller.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalValidator extends MLAModuleValidator {

    private static PurchaseApprovalValidator purchaseApprovalValidator = null;
    /**
     * Static, so setMaximumCommentsLength changes the limit for every caller of getInstance; it
     * starts at 3500.
     */
    private static Long maxCommLen = 3500L;

    protected PurchaseApprovalValidator() {
    }

    public static PurchaseApprovalValidator getInstance() {
        if (purchaseApprovalValidator == null) {
            purchaseApprovalValidator = new PurchaseApprovalValidator();
        }
        return purchaseApprovalValidator;
    }

    @Override
    public Long getMaximumCommentsLength() {
        return maxCommLen;
    }

    @Override
    public void setMaximumCommentsLength(Long value) {
        maxCommLen = value;
    }

    @Override
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The parent's checks run first, so its errors come before the purchase-specific ones.
        super.validateApprovalLevel(diff, currentBean, apiRequest);
        String ruleType = currentBean.getJSONObject("rule").getString("type");
        String ruleValue = currentBean.getJSONObject("rule").getString("value");
        JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
        if (!"condition".equals(ruleType)) {
            throw new SDPAPIException("sdp.mla.po.incorrect.rule.type", 4201, "approval");
        }
        // The match is case-sensitive, so "AND" or "Or" is rejected.
        if (!("and".equals(ruleValue) || "or".equals(ruleValue))) {
            throw new SDPAPIException("sdp.mla.po.incorrect.rule.value", 4201, "approval");
        }
        // optJSONArray returns null when the key is absent, so a missing approvals list and an
        // empty one both fail here.
        if (approvalsArrayInput == null || approvalsArrayInput.length() == 0) {
            throw new SDPAPIException("sdp.mla.po.noapproval.error", 4201, "approval");
        }
    }

    @Override
    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The module name and id must already be stored as transient values on the request.
        String module = apiRequest.getTransientValue("approval_module").toString();
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
        // The deleted=false criterion limits the duplicate check below to levels that still exist.
        JSONArray levelJSON = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module, moduleId, null, searchCriteria, null, apiRequest, null);
        Long approverToAdd = currentBean.getJSONObject("approver").getLong("id");
        if (!(POUtil.isPOApprover(approverToAdd))) {
            throw new SDPAPIException("sdp.mla.po.notapprover.error", 4201, "approval_level");
        }
        Double costLimit = POUtil.getApproverCostLimit(approverToAdd);
        JSONObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", moduleId);
        Long ownerId = poBean.optJSONObject("owner", new JSONObject()).optLong("id");
        JSONObject purchaseDefaultConfig = PurchaseOrderAPIUtil.getPurchaseDefaultValue();
        Boolean canOwnerApprove = purchaseDefaultConfig.optBoolean("can_owner_approve_po");
        // For example, with can_owner_approve_po false, an owner with id 5 who is added as
        // approver 5 is rejected; when the setting is true, the owner is allowed.
        if (!canOwnerApprove && ownerId.equals(approverToAdd)) {
            throw new SDPAPIException("sdp.mla.po.owner.approver.error", 4201, "approval_level");
        }
        Double totalcost = poBean.optDouble("base_total_price");
        // a cost limit of -1 means the approver has no limit
        if (costLimit != -1.0 && totalcost > costLimit) {
            throw new SDPAPIException("sdp.purchase.approver.approvelimit.err.message", 4201, "approval_level");
        }
        // Each level's approvals are fetched by level id, so an approver already on any level, not
        // only the one being edited, is rejected as a duplicate.
        if (levelJSON.length() != 0) {
            for (int i = 0; i < levelJSON.length(); i++) {
                Long levelId = levelJSON.getJSONObject(i).getLong("id");
                JSONArray approvals = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(moduleId, module, apiRequest, levelId);
                for (int j = 0; j < approvals.length(); j++) {
                    Long approverId = approvals.getJSONObject(j).getJSONObject("approver").getLong("id");
                    if (approverToAdd.equals(approverId)) {
                        throw new SDPAPIException("sdp.mla.po.approver.exists.error", 4201, "approval_level");
                    }
                }
            }
        }
    }

    @Override
    public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
        // These are the same approver and cost-limit checks as in validateApproval, but they apply
        // to the requesting user, not to a nominated approver.
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        if (!POUtil.isPOApprover(apiRequest.userId)) {
            throw new SDPAPIException("sdp.purchase.approve.errmsg", 4201, "approval_level");
        }
        Double costLimit = POUtil.getApproverCostLimit(apiRequest.userId);
        JSONObject poBean = SDPAPIUtil.getEntityBeanObject("purchase_order", moduleId);
        Double totalcost = poBean.optDouble("base_total_price");
        if (costLimit != -1.0 && totalcost > costLimit) {
            throw new SDPAPIException("sdp.purchase.approver.approvelimit.err.message", 4201, "approval_level");
        }
    }

    @Override
    public boolean allowEmptyComments(String operation) throws Exception {
        // Any operation other than "approve" returns false, so it always needs a comment.
        Boolean allowEmptyComments = false;
        if ("approve".equals(operation)) {
            // For approval, empty comments are allowed unless the purchase settings make approval
            // comments mandatory.
            boolean mandateApprovalComments = POUtil.getInstance().isPurchaseApprovalCommentMandatory();
            allowEmptyComments = !mandateApprovalComments;
        }
        return allowEmptyComments;
    }
}
