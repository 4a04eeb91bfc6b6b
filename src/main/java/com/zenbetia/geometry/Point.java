/*
 * A single x, y position. Its envelope is the zero-size box at that point, built by wrapping the
 * point as a one-vertex part.
 */
package com.zenbetia.geometry;

public class Point extends Geometry {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public String toWkt() {
        return "POINT(" + x + " " + y + ")";
    }

    public Envelope getEnvelope() {
        return getEnvelope(new double[][][] { { { x, y } } });
    }
}
