/* Stand-in for the persistence framework's update query: new column values for the rows a criteria picks. */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String toSql(List<Object> params);
}
