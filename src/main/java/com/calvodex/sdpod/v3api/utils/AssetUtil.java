package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AssetUtil {
    private static final AssetUtil ASSET_UTIL = new AssetUtil();

    public static AssetUtil getInstance() {
        return ASSET_UTIL;
    }

    /** The unit a computer's memory field is kept in, as its metadata gives it. */
    public String getBaseUnitForMemoryField(String fieldName) {
        return Entity.getByName("asset_computer").getFieldByName(fieldName).toJSON().getString("base_unit");
    }
}
