/*
 * Exercises PointCoordinateSupport, which turns a PointCoordinates value plus an SRID into a JTS
 * Point and reads a point back out. The tests pin down round trips in the layouts, the inputs for
 * which create returns null instead of a point, and the error code raised for each kind of bad
 * input. They also check how extract handles null, empty and non-point geometries.
 */
package com.lansavex.hop.gis.geometry.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

class PointCoordinateSupportTest {

    /**
     * A default JTS factory, so any SRID on a created point has to come from create itself.
     */
    private final GeometryFactory factory = new GeometryFactory();

    @Test
    void createsAndExtractsEachLayout() throws GeometryCodecException {
        PointCoordinates xyzm = new PointCoordinates(1.0, 2.0, 3.0, 4.0, CoordinateLayout.XYZM);
        Point point = PointCoordinateSupport.create(xyzm, 4326, factory);
        assertEquals(4326, point.getSRID());
        // In an XYZM sequence Z is ordinate 2 and M is ordinate 3.
        assertEquals(3.0, point.getCoordinateSequence().getZ(0));
        assertEquals(4.0, point.getCoordinateSequence().getM(0));
        assertEquals(xyzm, PointCoordinateSupport.extract(point));

        // M sits at index 2 in XYM; an absent Z or M comes back as null.
        PointCoordinates xym = new PointCoordinates(1.0, 2.0, null, 5.0, CoordinateLayout.XYM);
        Point measured = PointCoordinateSupport.create(xym, 0, factory);
        assertEquals(5.0, measured.getCoordinateSequence().getOrdinate(0, 2));
        assertEquals(xym, PointCoordinateSupport.extract(measured));
        // A NaN Z is accepted, unlike a NaN X, and is read back as a null Z, so NaN in that slot
        // means absent.
        PointCoordinates noZ = new PointCoordinates(1.0, 2.0, Double.NaN, null, CoordinateLayout.XYZ);
        assertEquals(new PointCoordinates(1.0, 2.0, null, null, CoordinateLayout.XYZ),
                PointCoordinateSupport.extract(PointCoordinateSupport.create(noZ, 0, factory)));
    }

    @Test
    void createReturnsNullForMissingCoordinatesAndRefusesBadOnes() throws GeometryCodecException {
        assertNull(PointCoordinateSupport.create(null, 0, factory));
        // With X and Y null, a NaN Z also counts as absent, so this is a missing point rather than
        // a partial one.
        assertNull(PointCoordinateSupport.create(
                new PointCoordinates(null, null, Double.NaN, null, CoordinateLayout.XYZ), 0, factory));
        // The SRID is checked before the null test.
        assertCreateFails(GeometryCodecErrorCode.GC_INVALID_SRID, null, -1);
        // An ordinate the layout lacks, such as a Z under XY or an M under XYZ, is reported as a
        // type mismatch rather than ignored.
        assertCreateFails(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                new PointCoordinates(1.0, 2.0, 3.0, null, CoordinateLayout.XY), 0);
        assertCreateFails(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                new PointCoordinates(1.0, 2.0, null, 3.0, CoordinateLayout.XYZ), 0);
        // Only one of X and Y set, or only Z set with X and Y null, counts as a partial
        // coordinate.
        assertCreateFails(GeometryCodecErrorCode.GC_PARTIAL_COORDINATE_NULL,
                new PointCoordinates(1.0, null, null, null, CoordinateLayout.XY), 0);
        assertCreateFails(GeometryCodecErrorCode.GC_PARTIAL_COORDINATE_NULL,
                new PointCoordinates(null, null, 1.0, null, CoordinateLayout.XYZ), 0);
        // A NaN in X and an infinity in M are both refused as non-finite.
        assertCreateFails(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                new PointCoordinates(Double.NaN, 2.0, null, null, CoordinateLayout.XY), 0);
        assertCreateFails(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                new PointCoordinates(1.0, 2.0, null, Double.POSITIVE_INFINITY, CoordinateLayout.XYM), 0);
        // A null factory is expected to fail with GC_TYPE_MISMATCH, not with a
        // NullPointerException.
        GeometryCodecException noFactory = assertThrows(GeometryCodecException.class, () ->
                PointCoordinateSupport.create(new PointCoordinates(1.0, 2.0, null, null, CoordinateLayout.XY), 0, null));
        assertEquals(GeometryCodecErrorCode.GC_TYPE_MISMATCH, noFactory.getErrorCode());
    }

    @Test
    void extractHandlesNullEmptyAndNonPoints() throws GeometryCodecException {
        assertEquals(new PointCoordinates(null, null, null, null, CoordinateLayout.XY),
                PointCoordinateSupport.extract(null));
        // An empty point still carries a sequence dimension, so its layout comes back as XYZ with
        // every ordinate null.
        Point emptyXyz = factory.createPoint(factory.getCoordinateSequenceFactory().create(0, 3, 0));
        assertEquals(new PointCoordinates(null, null, null, null, CoordinateLayout.XYZ),
                PointCoordinateSupport.extract(emptyXyz));
        assertEquals(GeometryCodecErrorCode.GC_NOT_A_POINT, assertThrows(GeometryCodecException.class, () ->
                PointCoordinateSupport.extract(factory.createLineString(new Coordinate[] {
                    new Coordinate(0, 0), new Coordinate(1, 1)}))).getErrorCode());
        // Extract checks finiteness as well, so a NaN X stored in a point is refused on the way
        // out too.
        assertEquals(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE, assertThrows(GeometryCodecException.class, () ->
                PointCoordinateSupport.extract(factory.createPoint(new Coordinate(Double.NaN, 1)))).getErrorCode());
    }

    /**
     * Only the error code is compared, not the message or the offset.
     */
    private void assertCreateFails(GeometryCodecErrorCode code, PointCoordinates coordinates, int srid) {
        GeometryCodecException error = assertThrows(GeometryCodecException.class,
                () -> PointCoordinateSupport.create(coordinates, srid, factory));
        assertEquals(code, error.getErrorCode());
    }
}
