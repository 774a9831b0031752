/*
 * Lists, per asset product type, the fields the import screen offers, in screen order. The public
 * map is filled once in the static block and keyed by the type's API name. A type's full list is
 * its parents' lists followed by its own.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AssetConstants {
    /** Per product type, its own fields in the order of the import screen; its parents' lists come first. */
    public static final HashMap<String, ArrayList<String>> ASSET_IMPORT_FIELDS_HASHMAP = new HashMap<>();

    static {
        // Each list is copied into an ArrayList so entries can be appended later, which a List.of
        // list would refuse.
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_asset", new ArrayList<>(List.of("name", "product", "module", "asset_tag",
                "serial_number", "barcode", "state", "user", "user_login_name", "user_domain", "department", "site",
                "space", "used_by_asset", "vendor")));
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_computer", new ArrayList<>(List.of("service_tag", "domain", "operating_system",
                "physical_memory", "virtual_memory", "processor_name", "speed", "hdd_model", "hdd_serialno", "disk_capacity",
                "keyboard_type", "mouse_type", "ip_address", "mac_address")));
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_workstation", new ArrayList<>(List.of("bios_version")));
        ASSET_IMPORT_FIELDS_HASHMAP.put("asset_mobile_device", new ArrayList<>(List.of("imei", "platform")));
    }

    private AssetConstants() {
    }
}
