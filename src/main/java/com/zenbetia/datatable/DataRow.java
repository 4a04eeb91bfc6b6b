/*
 * One row of a DataTable: values[i] belongs to columns.get(i), and the typed getters find a value
 * by column name, ignoring case, and then convert it.
 */
package com.zenbetia.datatable;

public class DataRow {
    private DataColumnCollection columns;
    private Object[] values;

    public DataRow(DataColumnCollection columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object getValue(String name) {
        for (int i = 0; i < columns.size(); i++) {
            // The first column whose name matches wins, so a duplicate name hides later columns;
            // an unknown name gives null.
            if (columns.get(i).getColumnName().equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        return null;
    }

    public String getString(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    /**
     * Looks the value up by position, not by name; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public int getInt(String name) {
        Object value = getValue(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A Number is truncated, so 3.9 gives 3; other values are parsed from trimmed text, so "
        // 42 " gives 42. Null gives 0, and non-integer text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    public double getDouble(String name) {
        Object value = getValue(name);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == null ? 0 : Double.parseDouble(value.toString().trim());
    }
}
