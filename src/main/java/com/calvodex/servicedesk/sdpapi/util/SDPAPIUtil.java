package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;

public class SDPAPIUtil {

    /** The AaaLogin and AaaUser rows of the login name in the domain. */
    public static DataObject getAccountDO(String loginName, String service, String domain) throws Exception {
        return AuthDBUtil.getAccountDO(loginName, service, domain);
    }
}
