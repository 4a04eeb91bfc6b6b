/*
 * Selection criteria for IFeatureClass queries: a where text, an optional geometry with a spatial
 * relation code, and a distance. spatialRel starts at 1, distance at 0, and where and geometry at
 * null. setSpatialRel stores any int without checking it.
 */
package com.zenbetia.feature;

import com.zenbetia.geometry.Geometry;

public class QueryFilter {
    private String where;
    private Geometry geometry;
    // 1 相交(默认), 2 包含, 3 穿越, 4 重叠, 5 接触, 6 在内
    private int spatialRel = 1;
    private double distance;

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public int getSpatialRel() {
        return spatialRel;
    }

    public void setSpatialRel(int spatialRel) {
        this.spatialRel = spatialRel;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
