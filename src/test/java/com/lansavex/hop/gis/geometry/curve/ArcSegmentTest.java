/*
 * Checks that linearizedCoordinateCount agrees with the length of what linearize builds for a
 * semicircle, a full circle and collinear controls. It also checks that huge counts are reported
 * just past the limit and that bad tolerances are refused.
 */
package com.lansavex.hop.gis.geometry.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

class ArcSegmentTest {

    @Test
    void countsWhatLinearizeMakesWithoutOverflow() {
        ArcSegment[] arcs = {
            new ArcSegment(new Coordinate(0, 0), new Coordinate(1, 1), new Coordinate(2, 0)),
            new ArcSegment(new Coordinate(0, 0), new Coordinate(2, 0), new Coordinate(0, 0)),
            new ArcSegment(new Coordinate(0, 0), new Coordinate(1, 0), new Coordinate(5, 0)),
        };
        for (ArcSegment arc : arcs) {
            assertEquals(arc.linearize(0.01).length, arc.linearizedCoordinateCount(0.01, Long.MAX_VALUE));
        }
        // Start and end coincide, so this is the full circle of radius 1: ceil(2π / 0.01) = 629
        // segments, which gives 630 points.
        assertEquals(630, arcs[1].linearize(0.01).length);
        // A count past the limit is reported as just past it, even when it would not fit a long.
        assertEquals(11, arcs[0].linearizedCoordinateCount(1e-300, 10));
        // The segment count saturates at Long.MAX_VALUE when cast from ceil, and adding one as a
        // double still compares equal to the limit, so Long.MAX_VALUE is returned.
        assertEquals(Long.MAX_VALUE, arcs[0].linearizedCoordinateCount(1e-300, Long.MAX_VALUE));
        for (double tolerance : new double[] {0, -1, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class, () -> arcs[0].linearizedCoordinateCount(tolerance, 10));
        }
    }
}
