/*
 * Mutable record of one table's geometry column: table, schema, column name, dimension, SRID and
 * type code.
 */
package com.zenbetia.define.map;

public class GEOMETRY_COLUMNS {
    public String f_table_name;
    public String f_table_schema;
    public String f_geometry_column;
    public int coord_dimension;
    public int srid;
    public int type;
}
