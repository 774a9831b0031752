/*
 * Holds, for each multi-valued asset sub form that import handles, the names of its importable
 * fields. The map is built once and getChildFieldsForImport returns it as is.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetApiUtil {
    private static final AssetApiUtil ASSET_API_UTIL = new AssetApiUtil();
    private static final HashMap<String, List> CHILD_FIELDS_FOR_IMPORT = new HashMap<>(Map.of(
            "processors", List.of("name", "speed"),
            "hard_disks", List.of("disk_model", "disk_serial_number", "disk_capacity"),
            "keyboards", List.of("type"),
            "mouse_devices", List.of("type"),
            "network_adapters", List.of("ip_address", "mac_address")));

    public static AssetApiUtil getInstance() {
        return ASSET_API_UTIL;
    }

    /** Per multi-valued sub form of an asset that the import takes, its importable fields. */
    public HashMap<String, List> getChildFieldsForImport() {
        // Callers get the shared map itself, so a change one caller makes is seen by every later
        // caller. The inner lists come from List.of and are unmodifiable.
        return CHILD_FIELDS_FOR_IMPORT;
    }
}
