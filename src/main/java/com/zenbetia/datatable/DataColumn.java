/*
 * Describes one column of a DataTable by its name, a numeric type code and a type name, all fixed
 * at construction. DataRow matches its values to these columns by position.
 */
package com.zenbetia.datatable;

public class DataColumn {
    private String columnName;
    private int dataType;
    private String dataTypeName;

    public DataColumn(String columnName, int dataType, String dataTypeName) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.dataTypeName = dataTypeName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getDataType() {
        return dataType;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }
}
