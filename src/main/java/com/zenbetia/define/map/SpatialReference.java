/*
 * Carries only the numeric wkid; each Geometry keeps one in a public field.
 */
package com.zenbetia.define.map;

public class SpatialReference {
    public int wkid;
}
