package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONObject;

public final class SDModuleUtil {
    private SDModuleUtil() {
    }

    /** The id of the product type (asset_module record) of that api name; null when there is none. */
    public static Long getEntityID(String apiName) throws Exception {
        JSONObject productType = SDPAPIUtil.findRecord("asset_module", "api_name", apiName);
        return productType == null ? null : productType.getLong("id");
    }
}
