/*
 * Mutable bean for one attribute field: a column name, a numeric data type code and a default
 * value kept as text. Strings stay null and the int stays 0 until they are set.
 */
package com.zenbetia.define.structs;

public class AttField {
    private String colname;
    private int datatype;
    private String defval;

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public String getDefval() {
        return defval;
    }

    public void setDefval(String defval) {
        this.defval = defval;
    }
}
