/*
 * Database access contract shared by the workspace, feature, metadata and logging code: queries,
 * updates, parameterised updates, type lookup, transactions and closing.
 */
package com.zenbetia.db;

import com.zenbetia.datatable.DataTable;
import com.zenbetia.define.structs.DB_TYPES;
import com.zenbetia.exception.EcityException;

public interface IECityDb {
    DataTable executeSql(String sql) throws EcityException;

    int executeSqlNoQuery(String sql) throws EcityException;

    // types: "string", "int", "byte"
    int executePreparedSqlNoQuery(String sql, String[] types, Object[] values)
            throws EcityException;

    /**
     * ECityDb returns null when the driver lists no type with this name.
     */
    DB_TYPES getDbTypeByTypeName(String typeName) throws EcityException;

    void beginTransaction() throws EcityException;

    void commit() throws EcityException;

    void rollback() throws EcityException;

    void close() throws EcityException;
}
