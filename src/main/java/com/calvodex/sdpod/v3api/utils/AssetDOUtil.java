package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AssetDOUtil {
    private static final AssetDOUtil ASSET_DO_UTIL = new AssetDOUtil();

    public static AssetDOUtil getInstance() {
        return ASSET_DO_UTIL;
    }

    /** The id of an asset's state, from its record of whichever product type; null when it has none. */
    public Long getAssetStateID(Long assetId) {
        try {
            List<Map<String, Object>> rows = DataAccess.query("SELECT DATA FROM EntityRecord WHERE RECORD_ID = ?", assetId);
            JSONObject state = rows.isEmpty() ? null : new JSONObject((String) rows.get(0).get("DATA")).optJSONObject("state");
            return state == null || !state.has("id") ? null : state.getLong("id");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
