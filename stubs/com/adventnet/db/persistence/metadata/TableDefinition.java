/* Stand-in for the persistence framework's table metadata: the definition of an existing table. */
package com.adventnet.db.persistence.metadata;

public class TableDefinition {
    private final String tableName;

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
