/*
 * Polygon held as rings of x, y vertices, kept by reference; toWkt writes every ring as
 * POLYGON((...),(...)).
 */
package com.zenbetia.geometry;

public class Polygon extends Geometry {
    public double[][][] rings;

    public Polygon(double[][][] rings) {
        this.rings = rings;
    }

    public String toWkt() {
        return "POLYGON(" + toWktParts(rings) + ")";
    }

    public Envelope getEnvelope() {
        return getEnvelope(rings);
    }
}
