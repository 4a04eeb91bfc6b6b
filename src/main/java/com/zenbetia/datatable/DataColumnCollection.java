/*
 * Ordered list of DataColumns in which a column's position is the index of its value in each
 * DataRow's value array.
 */
package com.zenbetia.datatable;

import java.util.ArrayList;

public class DataColumnCollection extends ArrayList<DataColumn> {
    private static final long serialVersionUID = 1L;

    // 列名不区分大小写
    public boolean contains(String name) {
        for (int i = 0; i < size(); i++) {
            // A null name never matches, because equalsIgnoreCase returns false for null.
            if (get(i).getColumnName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
