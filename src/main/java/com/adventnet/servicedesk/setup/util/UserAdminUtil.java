package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;

/** Directory identities of users. */
public class UserAdminUtil {

    /** Stores the user's object GUID and UPN (one row a user); logins by UPN look the UPN up. */
    public static void addingObjectGUIDForUser(Long userId, String objectGUID, String objectSID, String distinguishedName,
            String upn, boolean fromDirectory) throws Exception {
        DataAccess.execute("MERGE INTO UserObjectGUID KEY (USERID) VALUES (?, ?, ?)", userId, objectGUID, upn);
    }
}
