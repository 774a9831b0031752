/* Stand-in for the persistence framework's metadata lookup: a table's definition, or null when no such table exists. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;

public final class MetaDataUtil {
    private MetaDataUtil() {
    }

    public static TableDefinition getTableDefinitionByName(String tableName) throws Exception {
        return DataAccess.tableExists(tableName) ? new TableDefinition(tableName) : null;
    }
}
