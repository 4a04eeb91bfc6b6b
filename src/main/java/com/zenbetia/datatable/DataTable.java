/*
 * Pairs a column list with a row list, both created empty and returned as the live objects, so
 * callers fill them in place.
 */
package com.zenbetia.datatable;

import java.util.ArrayList;
import java.util.List;

public class DataTable {
    private DataColumnCollection columns = new DataColumnCollection();
    private List<DataRow> rows = new ArrayList<DataRow>();

    public DataColumnCollection getColumns() {
        return columns;
    }

    public List<DataRow> getRows() {
        return rows;
    }
}
