/* Stand-in for the authentication framework's user lookup: the user of a login name in a domain. */
package com.adventnet.authentication.util;

public class AuthUtil {

    /** The USER_ID of the login; null when there is no such login. */
    public static Long getUserId(String loginName, String domain) throws Exception {
        Object userId = AuthDBUtil.getAccountDO(loginName, "System", domain).getFirstValue("AaaLogin", "USER_ID");
        return userId == null ? null : ((Number) userId).longValue();
    }
}
