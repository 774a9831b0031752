package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class CurrencyUtil {

    /** The id of the currency record marked is_base_currency; null when none is. */
    public Long getBaseCurrencyID() throws Exception {
        JSONObject currency = SDPAPIUtil.findRecord("currency", "is_base_currency", true);
        return currency == null ? null : currency.getLong("id");
    }
}
