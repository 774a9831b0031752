package com.adventnet.servicedesk.utils;

/** The parts of the MSP edition; they run only behind the MSP licence. */
public class MSPFactory {
    private static final MSPAccountUtil ACCOUNT_UTIL = new MSPAccountUtil();

    public static MSPAccountUtil getAccountUtil() {
        return ACCOUNT_UTIL;
    }
}
