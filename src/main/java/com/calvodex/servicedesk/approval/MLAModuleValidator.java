/*
 * The approval rules of one module. The checks every module shares are here; a module's own rules
 * fill in the hooks. MultiLevelApprovalUtil finds a module's validator by the module's name and
 * calls it before it stores a level, an approval or an approver's action.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

public abstract class MLAModuleValidator {

    /** A level needs a rule with a type and a value. */
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        FieldDiff rule = diff.get("rule");
        if (rule == null || !(rule.newValue() instanceof JSONObject value) || !value.has("type") || !value.has("value")) {
            throw new SDPAPIException("sdp.mla.rule.mandatory", 4201, "rule");
        }
    }

    /** Checks an approval (its approver) about to be added to a level. */
    public abstract void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    /** Checks that the user of the request may approve or reject on the level. */
    public abstract void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception;

    /** Whether the operation ("approve" or "reject") may go without comments. */
    public abstract boolean allowEmptyComments(String operation) throws Exception;

    public abstract Long getMaximumCommentsLength();

    public abstract void setMaximumCommentsLength(Long value);
}
