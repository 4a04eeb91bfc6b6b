/*
 * Base class of Point, Polyline, Polygon and Envelope. Each subclass writes itself as WKT and
 * reports its bounding Envelope, and fromWkt parses WKT back into a Point, Polyline or Polygon.
 * The shared static helpers work on coordinate arrays indexed [part][vertex][0 for x, 1 for y].
 */
package com.zenbetia.geometry;

import com.zenbetia.define.map.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Geometry {
    public SpatialReference spatialReference;

    public abstract String toWkt();

    public abstract Envelope getEnvelope();

    // 解析WKT: POINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON
    public static Geometry fromWkt(String wkt) {
        // The type is the text before the first '(', upper-cased, so "MultiPolygon ((" becomes
        // MULTIPOLYGON. Text without '(' makes substring throw StringIndexOutOfBoundsException.
        String type = wkt.substring(0, wkt.indexOf('(')).trim().toUpperCase();
        // 最内层括号即一串坐标
        List<double[][]> parts = new ArrayList<double[][]>();
        // Each innermost bracketed group becomes one part, whatever its nesting, so
        // MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5))) gives two parts, both flattened
        // into one Polygon's rings. Only the first two numbers of each vertex are read.
        Matcher m = Pattern.compile("\\(([^()]*)\\)").matcher(wkt);
        while (m.find()) {
            String[] coords = m.group(1).trim().split("\\s*,\\s*");
            double[][] part = new double[coords.length][];
            for (int i = 0; i < coords.length; i++) {
                String[] xy = coords[i].trim().split("\\s+");
                part[i] = new double[] { Double.parseDouble(xy[0]),
                        Double.parseDouble(xy[1]) };
            }
            parts.add(part);
        }
        double[][][] paths = parts.toArray(new double[0][][]);
        // POINT uses only the first vertex of the first part. The test is exact, so MULTIPOINT
        // reaches the exception.
        if (type.equals("POINT")) {
            return new Point(paths[0][0][0], paths[0][0][1]);
        } else if (type.endsWith("LINESTRING")) {
            return new Polyline(paths);
        } else if (type.endsWith("POLYGON")) {
            return new Polygon(paths);
        }
        throw new IllegalArgumentException("unsupported wkt: " + wkt);
    }

    protected static String toWktParts(double[][][] parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Example: [[[0,0],[1,1]],[[2,2],[3,3]]] gives (0.0 0.0,1.0 1.0),(2.0 2.0,3.0 3.0).
            sb.append(i > 0 ? ",(" : "(");
            for (int j = 0; j < parts[i].length; j++) {
                sb.append(j > 0 ? "," : "").append(parts[i][j][0]).append(" ")
                        .append(parts[i][j][1]);
            }
            sb.append(")");
        }
        return sb.toString();
    }

    protected static Envelope getEnvelope(double[][][] parts) {
        Envelope env = new Envelope();
        // Starting from the opposite extremes lets the first vertex set all four bounds. With no
        // vertices the box stays inverted, with xmin at MAX_VALUE and above xmax.
        env.xmin = env.ymin = Double.MAX_VALUE;
        env.xmax = env.ymax = -Double.MAX_VALUE;
        for (int i = 0; i < parts.length; i++) {
            for (int j = 0; j < parts[i].length; j++) {
                env.xmin = Math.min(env.xmin, parts[i][j][0]);
                env.ymin = Math.min(env.ymin, parts[i][j][1]);
                env.xmax = Math.max(env.xmax, parts[i][j][0]);
                env.ymax = Math.max(env.ymax, parts[i][j][1]);
            }
        }
        return env;
    }
}
