/*
 * Stores and reads the approval levels of a module record and their approvals in the ApprovalLevel
 * and Approval tables. addApprovalLevel, addApproval and actOnApproval each start with
 * getModuleValidator. That call fails for an unknown module or a missing record, and it puts the
 * module and id on the request. These methods then check the level and approval as needed, call
 * the module's validator hooks, write rows, and read the result back through getApprovalLevels and
 * getApprovalsAPI. One lazily created instance holds a per-user count map that callers can drop
 * entries from.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.purchase.validator.PurchaseApprovalValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiLevelApprovalUtil {

    private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;
    /** Pending approvals count per user. */
    private final Map<Long, Integer> pendingApprovalsCountCache = new ConcurrentHashMap<>();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    /**
     * Removing a user with no entry does nothing; a null id throws, since ConcurrentHashMap takes
     * no null keys.
     */
    public void dropPendingApprovalsCountCacheForUser(Long userId) {
        pendingApprovalsCountCache.remove(userId);
    }

    /** The validators of the modules that have approvals, by module name. */
    private static final Map<String, MLAModuleValidator> VALIDATORS = Map.of("purchase_order", PurchaseApprovalValidator.getInstance());

    /** A filter of getApprovalLevels: levels whose field is (condition "=") or is not the value. */
    public JSONObject getSearchCriteria(String field, Object value, String condition) {
        // For example, ("deleted", false, "=") gives
        // {"field":"deleted","value":false,"condition":"="}, which is the filter getLiveLevel
        // uses.
        return new JSONObject().put("field", field).put("value", value).put("condition", condition);
    }

    /**
     * The levels of a record, flagged deleted ones too unless the search criteria leave them out; only
     * the level levelId when it is given, each with its approvals when withApprovals. Every level fits
     * one page, so listInfo is not read.
     */
    public JSONArray getApprovalLevels(String module, Long moduleId, Long levelId, JSONObject searchCriteria, JSONObject listInfo,
            APIRequest apiRequest, Boolean withApprovals) throws Exception {
        JSONArray levels = new JSONArray();
        // Rows come back in LEVEL_ID order, and the result keeps that order.
        for (Map<String, Object> row : DataAccess.query("SELECT * FROM ApprovalLevel WHERE MODULE = ? AND MODULE_ID = ? ORDER BY LEVEL_ID", module, moduleId)) {
            JSONObject level = new JSONObject().put("id", row.get("LEVEL_ID")).put("deleted", row.get("DELETED"))
                    .put("rule", new JSONObject().put("type", row.get("RULE_TYPE")).put("value", row.get("RULE_VALUE")));
            // A level is kept when "value equals the level's field" matches "condition is =", so
            // any other condition means not equal. For example, with deleted=false and "=", a
            // level with deleted false gives true==true and is kept, while deleted true gives
            // false==true and is dropped. A field the level lacks reads as null, so it is dropped
            // under "=" and kept otherwise.
            if ((levelId == null || levelId.equals(level.getLong("id"))) && (searchCriteria == null
                    || searchCriteria.get("value").equals(level.opt(searchCriteria.getString("field"))) == "=".equals(searchCriteria.getString("condition")))) {
                // A null withApprovals counts as false; when it is true, each kept level costs one
                // more query.
                levels.put(Boolean.TRUE.equals(withApprovals) ? level.put("approvals", getApprovalsAPI(moduleId, module, apiRequest, level.getLong("id"))) : level);
            }
        }
        return levels;
    }

    /** The approvals of a level of the record. */
    public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception {
        JSONArray approvals = new JSONArray();
        // The join keeps only approvals whose level belongs to this module record, so a level id
        // of another record yields an empty array.
        for (Map<String, Object> row : DataAccess.query("SELECT A.* FROM Approval A JOIN ApprovalLevel L ON L.LEVEL_ID = A.LEVEL_ID"
                + " WHERE L.MODULE = ? AND L.MODULE_ID = ? AND A.LEVEL_ID = ? ORDER BY A.APPROVAL_ID", module, moduleId, levelId)) {
            // putOpt leaves comments out when the column is null.
            approvals.put(new JSONObject().put("id", row.get("APPROVAL_ID")).put("approver", new JSONObject().put("id", row.get("APPROVER_ID")))
                    .put("status", row.get("STATUS")).putOpt("comments", row.get("COMMENTS")));
        }
        return approvals;
    }

    /** Adds a level with its approvals, each checked as it is added; when one is refused, the level goes. */
    public JSONObject addApprovalLevel(String module, Long moduleId, JSONObject input, APIRequest apiRequest) throws Exception {
        // Resolving the validator first means an unknown module or a missing record fails before
        // anything is stored.
        MLAModuleValidator validator = getModuleValidator(module, moduleId, apiRequest);
        EntityBeanObject level = new EntityBeanObject(input);
        // Every input key becomes a diff with a null old value, as for a new bean.
        validator.validateApprovalLevel(getFieldDiff(level), level, apiRequest);
        JSONObject rule = level.getJSONObject("rule");
        // The level row is written before its approvals, which need its id.
        Long levelId = ResourcesUtil.getInstance().addRow("ApprovalLevel", "LEVEL_ID", "MODULE", module, "MODULE_ID", moduleId,
                "RULE_TYPE", rule.getString("type"), "RULE_VALUE", rule.getString("value"));
        try {
            JSONArray approvals = level.optJSONArray("approvals", new JSONArray());
            for (int i = 0; i < approvals.length(); i++) {
                storeApproval(validator, levelId, approvals.getJSONObject(i), apiRequest);
            }
        } catch (Exception e) {
            // On any failure, the approvals already stored are deleted before their level, so no
            // partial level remains; the original exception is then rethrown.
            DataAccess.execute("DELETE FROM Approval WHERE LEVEL_ID = ?", levelId);
            DataAccess.execute("DELETE FROM ApprovalLevel WHERE LEVEL_ID = ?", levelId);
            throw e;
        }
        // The levelId filter leaves just the new level, so index 0 is it, returned with its
        // approvals.
        return getApprovalLevels(module, moduleId, levelId, null, null, apiRequest, true).getJSONObject(0);
    }

    public JSONObject addApproval(String module, Long moduleId, Long levelId, JSONObject input, APIRequest apiRequest) throws Exception {
        MLAModuleValidator validator = getModuleValidator(module, moduleId, apiRequest);
        // The result is unused; the call throws unless the level exists on this record and is not
        // flagged deleted.
        getLiveLevel(module, moduleId, levelId, apiRequest);
        // Stores the checked approval, then reads it back by its new id.
        return getApproval(module, moduleId, levelId, storeApproval(validator, levelId, input, apiRequest), apiRequest);
    }

    /** Approves or rejects (operation "approve" or "reject") an approval of a live level as the user of the request. */
    public JSONObject actOnApproval(String module, Long moduleId, Long levelId, Long approvalId, String operation, JSONObject input,
            APIRequest apiRequest) throws Exception {
        MLAModuleValidator validator = getModuleValidator(module, moduleId, apiRequest);
        // The steps run in order: the live level, then the approval on that level, then the
        // validator's check of the acting user.
        JSONObject level = getLiveLevel(module, moduleId, levelId, apiRequest);
        getApproval(module, moduleId, levelId, approvalId, apiRequest);
        validator.validateApprovalActions(apiRequest, level);
        // A missing comment reads as "", and trimming makes whitespace-only comments count as
        // empty.
        String comments = input.optString("comments").trim();
        if (comments.isEmpty() && !validator.allowEmptyComments(operation)) {
            throw new SDPAPIException("sdp.mla.comments.mandatory", 4201, "comments");
        }
        // The trimmed length is compared with the module's limit, and the trimmed text is what
        // gets stored.
        if (comments.length() > validator.getMaximumCommentsLength()) {
            throw new SDPAPIException("sdp.mla.comments.maxlength", 4201, "comments");
        }
        // Any operation other than "approve" is stored as "rejected".
        DataAccess.execute("UPDATE Approval SET STATUS = ?, COMMENTS = ? WHERE APPROVAL_ID = ?",
                "approve".equals(operation) ? "approved" : "rejected", comments, approvalId);
        return getApproval(module, moduleId, levelId, approvalId, apiRequest);
    }

    /** The module's validator, after the record is found and named on the request. */
    private MLAModuleValidator getModuleValidator(String module, Long moduleId, APIRequest apiRequest) throws Exception {
        // The map check runs first, so an unknown module never reaches the record lookup.
        if (!VALIDATORS.containsKey(module) || SDPAPIUtil.getEntityBeanObject(module, moduleId) == null) {
            throw new SDPAPIException("sdp.api.notfound", 4201, "id");
        }
        // The hooks receive apiRequest, so these values tell them which record is being worked on.
        apiRequest.setTransientValue("approval_module", module);
        apiRequest.setTransientValue("approval_module_id", moduleId);
        return VALIDATORS.get(module);
    }

    private JSONObject getLiveLevel(String module, Long moduleId, Long levelId, APIRequest apiRequest) throws Exception {
        // Keeps only levels not flagged deleted; an empty result means the level is missing,
        // belongs to another record, or is deleted.
        JSONArray levels = getApprovalLevels(module, moduleId, levelId, getSearchCriteria("deleted", false, "="), null, apiRequest, false);
        if (levels.isEmpty()) {
            throw new SDPAPIException("sdp.api.notfound", 4201, "approval_level");
        }
        return levels.getJSONObject(0);
    }

    private JSONObject getApproval(String module, Long moduleId, Long levelId, Long approvalId, APIRequest apiRequest) throws Exception {
        // A linear scan of this level's approvals, so an approval of another level is reported as
        // not found.
        for (Object approval : getApprovalsAPI(moduleId, module, apiRequest, levelId)) {
            if (approvalId.equals(((JSONObject) approval).getLong("id"))) {
                return (JSONObject) approval;
            }
        }
        throw new SDPAPIException("sdp.api.notfound", 4201, "approval");
    }

    private Long storeApproval(MLAModuleValidator validator, Long levelId, JSONObject input, APIRequest apiRequest) throws Exception {
        EntityBeanObject approval = new EntityBeanObject(input);
        validator.validateApproval(getFieldDiff(approval), approval, apiRequest);
        // The approver id is read only after validation; input without approver.id throws a
        // JSONException.
        return ResourcesUtil.getInstance().addRow("Approval", "APPROVAL_ID", "LEVEL_ID", levelId, "APPROVER_ID", approval.getJSONObject("approver").getLong("id"));
    }

    private Map<String, FieldDiff> getFieldDiff(JSONObject bean) {
        Map<String, FieldDiff> diff = new HashMap<>();
        // Every top-level key, including nested objects, becomes a diff with a null old value.
        bean.keySet().forEach(key -> diff.put(key, new FieldDiff(null, bean.get(key))));
        return diff;
    }
}
