/*
 * Holds a static helper that treats null and empty collections alike as not valid.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Collection;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static boolean isValidCollection(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
