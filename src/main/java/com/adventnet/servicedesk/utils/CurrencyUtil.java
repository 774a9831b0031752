package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class CurrencyUtil {

    /** The id of the currency record marked is_base_currency; null when none is. */
    public Long getBaseCurrencyID() throws Exception {
        return SDPAPIUtil.findRecordId("currency", "is_base_currency", true);
    }
}
