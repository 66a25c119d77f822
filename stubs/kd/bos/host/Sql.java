/*
 * Part of the stand-in host: the one in-memory H2 database behind DB, SingleORM and DataSet. It
 * starts from the project's schema.sql. The connection never commits, so savepoints can put it back
 * for transactions and failed operations. Unquoted names keep their case and match ignoring it.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Sql {
    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try (InputStream in = Sql.class.getResourceAsStream("/schema.sql")) {
                connection = DriverManager.getConnection(
                        "jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                try (Statement st = connection.createStatement()) {
                    for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!ddl.isBlank()) {
                            st.execute(ddl);
                        }
                    }
                }
                connection.setAutoCommit(false);
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("The SQL stand-in can't start", e);
            }
        }
        return connection;
    }

    /** Drops the database; the next use starts a new one from schema.sql. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
    }

    public static Savepoint savepoint() {
        try {
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void rollback(Savepoint savepoint) {
        try {
            connection().rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a query with its parameters; each row maps column labels to values, in column order. */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The column labels of a query. */
    public static List<String> columns(String sql, List<Object> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            List<String> labels = new ArrayList<>();
            ResultSetMetaData md = ps.getMetaData();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                labels.add(md.getColumnLabel(c));
            }
            return labels;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs one statement once per parameter row. */
    public static void update(String sql, List<Object[]> paramRows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramRows) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
