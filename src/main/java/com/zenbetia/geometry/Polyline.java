/*
 * Line made of one or more paths of x, y vertices, stored by reference.
 */
package com.zenbetia.geometry;

public class Polyline extends Geometry {
    public double[][][] paths;

    public Polyline(double[][][] paths) {
        this.paths = paths;
    }

    public String toWkt() {
        // toWktParts already adds the brackets, so one path gives LINESTRING(0.0 0.0,1.0 1.0);
        // more paths get an extra outer pair for MULTILINESTRING.
        if (paths.length == 1) {
            return "LINESTRING" + toWktParts(paths);
        }
        return "MULTILINESTRING(" + toWktParts(paths) + ")";
    }

    public Envelope getEnvelope() {
        return getEnvelope(paths);
    }
}
