package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

public class PurchaseOrderAPIUtil {

    /** The purchase settings (category Purchase) that purchase orders default to. */
    public static JSONObject getPurchaseDefaultValue() throws Exception {
        return new JSONObject().put("can_owner_approve_po",
                Boolean.parseBoolean(ServiceDeskUtil.getConfigValue("Purchase", "can_owner_approve_po")));
    }
}
