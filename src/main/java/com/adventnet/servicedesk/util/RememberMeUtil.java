package com.adventnet.servicedesk.util;

import com.adventnet.authentication.util.AuthUtil;

public class RememberMeUtil {

    /** The user of a login name in a domain ("" for none); null when there is no such login. */
    public Long getUserId(String loginName, String domain) throws Exception {
        return AuthUtil.getUserId(loginName, domain);
    }
}
