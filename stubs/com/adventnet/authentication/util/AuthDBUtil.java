/*
 * Stand-in for the authentication framework's account lookup. Accounts are the AaaLogin rows (with
 * their AaaUser); the only service is the product's own ("System"), so the service is not stored.
 * A login without a domain is stored with DOMAINNAME '-'; null or "" ask for that one.
 */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthDBUtil {

    /** The AaaLogin and AaaUser rows of the login name in the domain, names matched ignoring case. */
    public static DataObject getAccountDO(String loginName, String service, String domain) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain == null || domain.isEmpty() ? "-" : domain, Criteria.EQUAL, false)));
        return DataAccess.get(query);
    }
}
