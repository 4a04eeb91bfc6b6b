/*
 * Mutable record of a database type's name, precision and scale.
 */
package com.zenbetia.define.structs;

public class DB_TYPES {
    public String name;
    public int presicion;
    public int scale;
}
