package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

import java.util.List;
import java.util.Map;

/** The customer accounts of the MSP edition (AccountDefinition rows). */
public class MSPAccountUtil {

    /** The account's name; null when there is no such account. */
    public String getAccountName(Long accountId) throws Exception {
        List<Map<String, Object>> rows = DataAccess.query("SELECT ACCOUNTNAME FROM AccountDefinition WHERE ACCOUNT_ID = ?", accountId);
        return rows.isEmpty() ? null : (String) rows.get(0).get("ACCOUNTNAME");
    }
}
