/*
 * Stand-in for the persistence framework's data access: runs queries over JDBC on the database that
 * the system property db.url names (an in-memory H2 database by default). schema.sql runs once when
 * the first connection to a database opens.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataAccess {
    private static final Set<String> INITIALISED = new HashSet<>();

    private DataAccess() {
    }

    public static Connection getConnection() throws SQLException {
        String url = System.getProperty("db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url);
        synchronized (INITIALISED) {
            if (INITIALISED.add(url)) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                }
            }
        }
        return connection;
    }

    /** A row per table per result row; rows a left join missed, and repeated rows, are left out. */
    public static DataObject get(SelectQueryImpl query) throws SQLException {
        Map<String, String> names = new LinkedHashMap<>();
        query.getTableNames().forEach(name -> names.put(name.toUpperCase(), name));
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        DataObject dataObject = new DataObject();
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                Set<String> filled = new HashSet<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String table = names.getOrDefault(metaData.getTableName(i).toUpperCase(), metaData.getTableName(i));
                    Object value = resultSet.getObject(i);
                    rows.computeIfAbsent(table, Row::new).set(metaData.getColumnName(i), value);
                    if (value != null) {
                        filled.add(table);
                    }
                }
                for (Row row : rows.values()) {
                    if (filled.contains(row.getTableName()) && !dataObject.getRows(row.getTableName()).contains(row)) {
                        dataObject.addRow(row);
                    }
                }
            }
        }
        return dataObject;
    }

    /** Inserts every row; generated keys are read back into the rows. */
    public static DataObject add(DataObject dataObject) throws SQLException {
        try (Connection connection = getConnection()) {
            for (String table : dataObject.getTableNames()) {
                for (Row row : dataObject.getRows(table)) {
                    String sql = "INSERT INTO " + table + " (" + String.join(", ", row.getValues().keySet()) + ") VALUES ("
                            + "?, ".repeat(row.getValues().size()).replaceAll(", $", "") + ")";
                    try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        bind(statement, new ArrayList<>(row.getValues().values()));
                        statement.executeUpdate();
                        try (ResultSet keys = statement.getGeneratedKeys()) {
                            for (int i = 1; keys.next() && i <= keys.getMetaData().getColumnCount(); i++) {
                                row.getValues().putIfAbsent(keys.getMetaData().getColumnName(i), keys.getObject(i));
                            }
                        }
                    }
                }
            }
        }
        return dataObject;
    }

    public static int update(UpdateQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        return execute(query.toSql(params), params.toArray());
    }

    /** Runs a statement (DDL, insert, update or delete) with its parameters. */
    public static int execute(String sql, Object... params) throws SQLException {
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, Arrays.asList(params))) {
            return statement.executeUpdate();
        }
    }

    /** Runs a select with its parameters; each row maps column labels to values. */
    public static List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, sql, Arrays.asList(params));
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static boolean tableExists(String tableName) throws SQLException {
        return !query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", tableName).isEmpty();
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }
}
