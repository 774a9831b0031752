/*
 * Reads one asset state record through SDPAPIUtil and answers whether it allows an owner, through
 * a single shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class AssetStateDOUtil {
    private static final AssetStateDOUtil ASSET_STATE_DO_UTIL = new AssetStateDOUtil();

    public static AssetStateDOUtil getInstance() {
        return ASSET_STATE_DO_UTIL;
    }

    /** Whether an asset in that state may have an owner; false for no state. */
    public Boolean getIsOwnershipAllowed(Long stateId) {
        try {
            // A null id yields a null state without any lookup.
            JSONObject state = stateId == null ? null : SDPAPIUtil.getEntityBeanObject("asset_state", stateId);
            // A missing record or a missing flag both give false, since optBoolean defaults to
            // false.
            return state != null && state.optBoolean("is_ownership_allowed");
        } catch (Exception e) {
            // Lookup failures are wrapped unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
