/*
 * Checks that WKT parsing accepts input with or without spaces after the type keyword and commas,
 * that toWkt writes it back compactly with coordinates as doubles, and that a multipolygon's
 * envelope spans all of its parts.
 */
package com.zenbetia;

import static org.junit.Assert.assertEquals;

import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;

import org.junit.Test;

public class GeometryTest {
    @Test
    public void wktIsParsedWithOrWithoutSpace() {
        assertEquals("MULTILINESTRING((0.0 0.0,1.0 1.0),(2.0 2.0,3.0 5.0))",
                Geometry.fromWkt("MULTILINESTRING ((0 0, 1 1), (2 2, 3 5))").toWkt());
        assertEquals("POLYGON((0.0 0.0,4.0 0.0,0.0 4.0,0.0 0.0),(1.0 1.0,2.0 1.0,1.0 2.0,1.0 1.0))",
                Geometry.fromWkt("POLYGON((0 0,4 0,0 4,0 0),(1 1,2 1,1 2,1 1))").toWkt());
        // The envelope takes its minimums from the first polygon (0 0) and its maximums from the
        // second, whose vertices reach x 6 and y 7.
        Envelope env = Geometry.fromWkt("MULTIPOLYGON(((0 0,4 0,0 4,0 0)),((5 5,6 5,5 7,5 5)))").getEnvelope();
        assertEquals("0.0 0.0 6.0 7.0", env.xmin + " " + env.ymin + " " + env.xmax + " " + env.ymax);
    }
}
