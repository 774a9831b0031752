package com.calvodex.servicedesk.v3api.utils;

public final class SDModuleUtil {
    private SDModuleUtil() {
    }

    /** The id of the product type (asset_module record) of that api name; null when there is none. */
    public static Long getEntityID(String apiName) throws Exception {
        return SDPAPIUtil.findRecordId("asset_module", "api_name", apiName);
    }
}
