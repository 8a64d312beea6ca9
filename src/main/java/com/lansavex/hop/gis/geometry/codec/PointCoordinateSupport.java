/*
 * Converts between nullable coordinate tuples and JTS points, checking values in both directions.
 * create rejects a negative SRID, returns null for a null or fully missing tuple, rejects Z or M
 * values the layout does not carry, requires X and Y together and finite, and fills a
 * one-coordinate sequence sized by the layout. A missing Z or M is stored as NaN. extract reverses
 * this: NaN Z or M comes back as null and infinities are rejected, so a tuple survives a round
 * trip through both methods.
 */
package com.lansavex.hop.gis.geometry.codec;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

/**
 * Validates and adapts point coordinates.
 */
public final class PointCoordinateSupport {

    /**
     * Static helpers only; no instances.
     */
    private PointCoordinateSupport() {
    }

    public static Point create(PointCoordinates coordinates, int srid, GeometryFactory factory)
            throws GeometryCodecException {
        // Checked before the null-coordinates return, so a negative SRID fails even when there is
        // nothing to build.
        if (srid < 0) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_SRID,
                    "SRID must not be negative: " + srid);
        }
        if (coordinates == null) {
            return null;
        }
        // Checked after the null return, so null coordinates with a null factory still yield null.
        if (factory == null) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                    "GeometryFactory must not be null");
        }

        CoordinateLayout layout = coordinates.layout();
        Double x = coordinates.x();
        Double y = coordinates.y();
        Double z = coordinates.z();
        Double m = coordinates.m();

        // A value the layout cannot hold is rejected even if it is NaN, and this runs before the
        // all-missing test.
        if (z != null && !layout.hasZ()) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                    "Z value supplied for layout " + layout);
        }
        if (m != null && !layout.hasM()) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                    "M value supplied for layout " + layout);
        }

        boolean xNull = x == null;
        boolean yNull = y == null;
        // Z counts as absent when the layout has no Z or the value is null or NaN; for example
        // layout XYZ with x and y null and z NaN is fully missing and returns null.
        boolean zNull = !layout.hasZ() || isMissing(z);
        boolean mNull = !layout.hasM() || isMissing(m);
        if (xNull && yNull && zNull && mNull) {
            return null;
        }
        // Reached when some ordinate is present; for example x = 1 with y null, or x and y null
        // with z = 5, both throw.
        if (xNull || yNull) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARTIAL_COORDINATE_NULL,
                    "X and Y must either both be present or both be NULL");
        }

        requireFinite(x, "X");
        requireFinite(y, "Y");
        // Z and M may be NaN (absent) but not infinite, while X and Y above reject NaN too.
        requireFinite(z, "Z", true);
        requireFinite(m, "M", true);
        CoordinateSequence sequence = factory.getCoordinateSequenceFactory()
                .create(1, layout.dimension(), layout.measures());
        sequence.setOrdinate(0, CoordinateSequence.X, x);
        sequence.setOrdinate(0, CoordinateSequence.Y, y);
        if (layout.hasZ()) {
            // Ordinate positions come from the layout, so M lands in the right slot whether or not
            // Z is present.
            sequence.setOrdinate(0, layout.zIndex(), z == null ? Double.NaN : z);
        }
        if (layout.hasM()) {
            sequence.setOrdinate(0, layout.mIndex(), m == null ? Double.NaN : m);
        }
        Point point = factory.createPoint(sequence);
        // Overrides whatever SRID the factory would have given the point.
        point.setSRID(srid);
        return point;
    }

    public static PointCoordinates extract(Geometry geometry) throws GeometryCodecException {
        if (geometry == null) {
            // Maps a missing geometry to an all-null XY tuple, which create turns back into null.
            return new PointCoordinates(null, null, null, null, CoordinateLayout.XY);
        }
        if (!(geometry instanceof Point point)) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_NOT_A_POINT,
                    "Coordinate extraction requires a Point, found " + geometry.getGeometryType());
        }

        CoordinateSequence sequence = point.getCoordinateSequence();
        // The layout is read before the empty check so an empty point keeps its dimensions.
        CoordinateLayout layout = GeometryLayoutSupport.layoutOf(sequence);
        if (sequence.size() == 0) {
            return new PointCoordinates(null, null, null, null, layout);
        }
        if (sequence.size() != 1) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                    "POINT must contain at most one coordinate");
        }

        double x = sequence.getX(0);
        double y = sequence.getY(0);
        // NaN X or Y is rejected here, matching create, which never writes NaN into X or Y.
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                    "Point X and Y ordinates must be finite");
        }

        Double z = null;
        if (layout.hasZ()) {
            double value = sequence.getZ(0);
            if (Double.isInfinite(value)) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                        "Point Z ordinate is infinite");
            }
            // NaN becomes null, undoing create's use of NaN for a missing Z.
            if (!Double.isNaN(value)) {
                z = value;
            }
        }
        Double m = null;
        if (layout.hasM()) {
            double value = sequence.getM(0);
            if (Double.isInfinite(value)) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                        "Point M ordinate is infinite");
            }
            if (!Double.isNaN(value)) {
                m = value;
            }
        }
        return new PointCoordinates(x, y, z, m, layout);
    }

    private static boolean isMissing(Double value) {
        return value == null || Double.isNaN(value);
    }

    private static void requireFinite(Double value, String role) throws GeometryCodecException {
        requireFinite(value, role, false);
    }

    /**
     * Null always passes; with allowNaN only infinities fail, otherwise NaN fails as well.
     */
    private static void requireFinite(Double value, String role, boolean allowNaN) throws GeometryCodecException {
        if (value == null) {
            return;
        }
        boolean invalid = allowNaN ? Double.isInfinite(value) : !Double.isFinite(value);
        if (invalid) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                    role + " ordinate must be finite");
        }
    }
}
