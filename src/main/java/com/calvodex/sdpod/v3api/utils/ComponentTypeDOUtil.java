package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class ComponentTypeDOUtil {
    private static final ComponentTypeDOUtil COMPONENT_TYPE_DO_UTIL = new ComponentTypeDOUtil();

    public static ComponentTypeDOUtil getInstance() {
        return COMPONENT_TYPE_DO_UTIL;
    }

    /** The id of the product type of that display name; null when there is none. */
    public Long getComponentTypeID(String productTypeName) throws Exception {
        return SDPAPIUtil.findRecordId("asset_module", "display_name", productTypeName);
    }
}
