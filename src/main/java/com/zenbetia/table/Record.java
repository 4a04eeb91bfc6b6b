/*
 * Stores field values under lower-cased names, so getValue("NAME") finds what setValue("name", x)
 * stored. A missing field and a field set to null both read as null. A null name throws
 * NullPointerException from toLowerCase.
 */
package com.zenbetia.table;

import java.util.HashMap;
import java.util.Map;

public class Record {
    // 字段名不区分大小写
    private Map<String, Object> values = new HashMap<String, Object>();

    public Object getValue(String name) {
        return values.get(name.toLowerCase());
    }

    public String getStringValue(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    public void setValue(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }
}
