/*
 * Axis-aligned box that is itself a Geometry. toWkt writes a closed five-point polygon, so xmin 0,
 * ymin 0, xmax 2, ymax 1 gives POLYGON((0.0 0.0,2.0 0.0,2.0 1.0,0.0 1.0,0.0 0.0)), and getEnvelope
 * returns the same object.
 */
package com.zenbetia.geometry;

public class Envelope extends Geometry {
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public String toWkt() {
        return "POLYGON((" + xmin + " " + ymin + "," + xmax + " " + ymin + ","
                + xmax + " " + ymax + "," + xmin + " " + ymax + "," + xmin
                + " " + ymin + "))";
    }

    public Envelope getEnvelope() {
        return this;
    }
}
