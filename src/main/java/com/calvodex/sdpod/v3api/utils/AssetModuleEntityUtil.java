/*
 * Decides whether an asset entity is the computer product type or one under it. It checks the
 * entity's own name first and then the parent API names that ProductTypeEntityUtil reports for it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AssetModuleEntityUtil {
    private static final AssetModuleEntityUtil ASSET_MODULE_ENTITY_UTIL = new AssetModuleEntityUtil();

    public static AssetModuleEntityUtil getInstance() {
        return ASSET_MODULE_ENTITY_UTIL;
    }

    /** Whether the entity is the computer product type or one under it. */
    public boolean isComputerHierarchy(Entity entity) {
        try {
            return "asset_computer".equals(entity.getName())
                    || ProductTypeEntityUtil.getInstance().getParentApiNames(entity.getName()).contains("asset_computer");
        } catch (Exception e) {
            // Any failure, including a NullPointerException from a null entity, surfaces as
            // IllegalStateException rather than a false answer.
            throw new IllegalStateException(e);
        }
    }
}
