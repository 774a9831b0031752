package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Product types are asset_module records: api_name, display_name, name, and parent {"api_name"}. */
public class ProductTypeEntityUtil {
    private static final ProductTypeEntityUtil PRODUCT_TYPE_ENTITY_UTIL = new ProductTypeEntityUtil();

    public static ProductTypeEntityUtil getInstance() {
        return PRODUCT_TYPE_ENTITY_UTIL;
    }

    /** The api names of a product type's parents, nearest first. */
    public List<String> getParentApiNames(String apiName) throws Exception {
        List<String> parents = new ArrayList<>();
        JSONObject productType = SDPAPIUtil.findRecord("asset_module", "api_name", apiName);
        while (productType != null && productType.has("parent")) {
            parents.add(productType.getJSONObject("parent").getString("api_name"));
            productType = SDPAPIUtil.findRecord("asset_module", "api_name", parents.get(parents.size() - 1));
        }
        return parents;
    }
}
