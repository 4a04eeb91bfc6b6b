/*
 * Wraps one JDBC connection as plain and parameterised SQL calls, a type lookup and explicit
 * transactions. Query results are copied into a DataTable by toDataTable, which also reads the
 * driver's type-info result set. Every SQLException becomes an EcityException carrying only its
 * message, so the original stack trace and SQL state are not passed on.
 */
package com.zenbetia.db;

import com.zenbetia.datasource.ConnectionProperty;
import com.zenbetia.datatable.DataColumn;
import com.zenbetia.datatable.DataRow;
import com.zenbetia.datatable.DataTable;
import com.zenbetia.define.structs.DB_TYPES;
import com.zenbetia.exception.EcityException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class ECityDb implements IECityDb {
    private Connection conn = null;

    public ECityDb(ConnectionProperty property) throws EcityException {
        try {
            conn = DriverManager.getConnection(property.getUrl(),
                    property.getUser(), property.getPassword());
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    public DataTable executeSql(String sql) throws EcityException {
        try {
            Statement stmt = conn.createStatement();
            try {
                return toDataTable(stmt.executeQuery(sql));
            } finally {
                // The statement is closed in finally, whether the query or the table copy succeeds
                // or throws.
                stmt.close();
            }
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    /**
     * Copies the column metadata (label, JDBC type code, type name) first, then each row as an
     * Object array in column order, reading every column with getObject. All rows are held in
     * memory, and the result set is closed before returning.
     */
    private DataTable toDataTable(ResultSet rs) throws SQLException {
        DataTable dt = new DataTable();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            dt.getColumns().add(new DataColumn(md.getColumnLabel(i),
                    md.getColumnType(i), md.getColumnTypeName(i)));
        }
        while (rs.next()) {
            Object[] values = new Object[md.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = rs.getObject(i + 1);
            }
            dt.getRows().add(new DataRow(dt.getColumns(), values));
        }
        rs.close();
        return dt;
    }

    public int executeSqlNoQuery(String sql) throws EcityException {
        try {
            Statement stmt = conn.createStatement();
            try {
                return stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    public int executePreparedSqlNoQuery(String sql, String[] types,
            Object[] values) throws EcityException {
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                // types runs parallel to values, and only its first values.length entries are
                // read. "int" binds through Number.intValue and "byte" binds a byte[]. Any other
                // tag binds with a String cast, so a non-String value there fails. Example: types
                // {"string","int"} with values {"a", 5L} binds "a" at index 1 and 5 at index 2.
                for (int i = 0; i < values.length; i++) {
                    if (types[i].equals("int")) {
                        stmt.setInt(i + 1, ((Number) values[i]).intValue());
                    } else if (types[i].equals("byte")) {
                        stmt.setBytes(i + 1, (byte[]) values[i]);
                    } else {
                        stmt.setString(i + 1, (String) values[i]);
                    }
                }
                return stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    public DB_TYPES getDbTypeByTypeName(String typeName) throws EcityException {
        DataTable dt;
        try {
            dt = toDataTable(conn.getMetaData().getTypeInfo());
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
        // Returns the first row whose TYPE_NAME matches ignoring case, or null when none does.
        // Precision is set only when CREATE_PARAMS is non-empty, and scale only when those params
        // mention scale. For example, params "precision,scale" fill both, while an empty value
        // leaves both at their defaults.
        for (int i = 0; i < dt.getRows().size(); i++) {
            DataRow row = dt.getRows().get(i);
            if (typeName.equalsIgnoreCase(row.getString("TYPE_NAME"))) {
                String params = row.getString("CREATE_PARAMS");
                DB_TYPES type = new DB_TYPES();
                type.name = row.getString("TYPE_NAME");
                if (params != null && params.length() > 0) {
                    type.presicion = row.getInt("PRECISION");
                    if (params.toLowerCase().contains("scale")) {
                        type.scale = row.getInt("MAXIMUM_SCALE");
                    }
                }
                return type;
            }
        }
        return null;
    }

    public void beginTransaction() throws EcityException {
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    public void commit() throws EcityException {
        try {
            conn.commit();
            // Autocommit is switched back on after commit and after rollback, so each transaction
            // ends in autocommit mode; if commit throws, autocommit stays off.
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    public void rollback() throws EcityException {
        try {
            conn.rollback();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }

    public void close() throws EcityException {
        try {
            conn.close();
        } catch (SQLException e) {
            throw new EcityException(e.getMessage());
        }
    }
}
