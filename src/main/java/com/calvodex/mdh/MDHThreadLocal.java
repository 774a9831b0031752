/*
 * Keeps a per-thread map of extra values, created empty the first time each thread touches it. A
 * value stays until it is removed, so a pooled thread reused for another task still sees it.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/** Additional information kept per thread. */
public final class MDHThreadLocal {
    private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    private MDHThreadLocal() {
    }

    public static void setAdditionalInfo(String key, Object value) {
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static Object getAdditionalInfo(String key) {
        return ADDITIONAL_INFO.get().get(key);
    }

    public static void removeAdditionalInfo(String key) {
        ADDITIONAL_INFO.get().remove(key);
    }
}
