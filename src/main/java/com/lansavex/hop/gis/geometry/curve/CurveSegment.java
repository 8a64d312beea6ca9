package com.lansavex.hop.gis.geometry.curve;

import org.locationtech.jts.geom.Coordinate;

/**
 * A curved segment of a compound curve.
 */
public interface CurveSegment {

    Coordinate getStartPoint();

    Coordinate getEndPoint();

    /**
     * Returns coordinates approximating the segment; each implementation interprets the tolerance.
     */
    Coordinate[] linearize(double radianTolerance);
}
