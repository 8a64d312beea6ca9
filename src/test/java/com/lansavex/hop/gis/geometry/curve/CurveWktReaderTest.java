/*
 * Checks that CurveWktReader parses OGC WKT and the curve types (CIRCULARSTRING, COMPOUNDCURVE,
 * CURVEPOLYGON, MULTICURVE, MULTISURFACE) into JTS geometries with the right class, layout, point
 * count, length and area. Arcs are linearized into vertices while their control points are kept.
 * Bad input fails with a GeometryCodecException, and assertFails checks both its error code and
 * its character offset. Further tests show the reader using the caller's GeometryFactory and
 * counting depth, components, coordinates and linearized arc vertices against limits built by
 * limited.
 */
package com.lansavex.hop.gis.geometry.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansavex.hop.gis.geometry.codec.CoordinateLayout;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecException;
import com.lansavex.hop.gis.geometry.codec.GeometryLayoutSupport;
import com.lansavex.hop.gis.geometry.codec.GeometryReadLimits;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.impl.PackedCoordinateSequence;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;

class CurveWktReaderTest {

    /**
     * This reader is built with no arguments; the limits tests use readers from limited instead.
     */
    private final CurveWktReader reader = new CurveWktReader();

    /**
     * Each row is WKT, expected JTS class simple name, aggregate layout, and total points.
     * Keywords are matched case-insensitively, and an unmarked three-ordinate line string reads as
     * XYZ. MULTIPOINT accepts bare, parenthesised, POINT-tagged and EMPTY members, the EMPTY one
     * adding no point, for three in all.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "POINT ZM (1 2 3 4)                                      | Point              | XYZM | 1",
        "point z empty                                           | Point              | XYZ  | 0",
        "LINESTRING M (0 0 1, 1 1 2)                             | LineString         | XYM  | 2",
        "LINESTRING (0 0 5, 1 1 6)                               | LineString         | XYZ  | 2",
        "POLYGON((0 0, 4 0, 4 3, 0 0), (1 1, 2 1, 2 2, 1 1))     | Polygon            | XY   | 8",
        "POLYGON M EMPTY                                         | Polygon            | XYM  | 0",
        "MULTIPOINT(1 2, (3 4), POINT(5 6), EMPTY)               | MultiPoint         | XY   | 3",
        "MULTILINESTRING Z ((0 0 0, 1 1 1), LINESTRING(2 2 2, 3 3 3)) | MultiLineString | XYZ | 4",
        "MULTIPOLYGON(((0 0, 1 0, 1 1, 0 0)), EMPTY)             | MultiPolygon       | XY   | 4",
        "MULTIPOLYGON EMPTY                                      | MultiPolygon       | XY   | 0",
        "GEOMETRYCOLLECTION ZM (POINT(1 2 3 4), LINESTRING(0 0 0 0, 1 1 1 1)) | GeometryCollection | XYZM | 3",
    })
    void readsOgcTypesWithMarkersAndEmpty(String wkt, String type, CoordinateLayout layout, int points)
            throws GeometryCodecException {
        Geometry geometry = reader.read(wkt);
        assertEquals(type, geometry.getClass().getSimpleName());
        assertEquals(layout, GeometryLayoutSupport.aggregateLayout(geometry));
        assertEquals(points, geometry.getNumPoints());
    }

    @Test
    void readsOrdinatesIntoTheirPlaces() throws GeometryCodecException {
        Geometry point = reader.read("POINT ZM (1 2 3 4)");
        // JTS Coordinate equality compares only X and Y, so M is asserted on its own; getM returns
        // 4.0 only if the fourth ordinate landed in the M slot.
        assertEquals(new Coordinate(1, 2, 3), point.getCoordinate());
        assertEquals(4.0, point.getCoordinate().getM());
        // The outer triangle's area 6 minus the hole's 0.5 gives 5.5, which shows the second ring
        // is read as a hole.
        assertEquals(5.5, reader.read("POLYGON((0 0, 4 0, 4 3, 0 0), (1 1, 2 1, 2 2, 1 1))").getArea());
        // Whitespace-only input yields null rather than an error.
        assertNull(reader.read("  "));
    }

    /**
     * Offsets are zero-based character positions, and -1 marks errors reported without one. In
     * POINT(1 x) the x is at 8, and POINT(1 2 3 4) fails at 12, where a fourth ordinate starts
     * with no ZM marker. An overflowing 1e400 counts as non-finite. -Infinity is refused as
     * invalid WKT, while Infinity is non-finite. Layout conflicts report no offset.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "POINT(1 x)                                | GC_INVALID_WKT             | 8",
        "POINT(1 2) x                              | GC_INVALID_WKT             | 11",
        "FOO(1 2)                                  | GC_INVALID_WKT             | 0",
        "POINT(1 2 3 4)                            | GC_INVALID_WKT             | 12",
        "LINESTRING(0 0, 1 1 1)                    | GC_INVALID_WKT             | 20",
        "LINESTRING(0 0)                           | GC_INVALID_WKT             | -1",
        "POLYGON((0 0, 1 0, 1 1, 0 1))             | GC_INVALID_WKT             | 28",
        "POINT(1 #)                                | GC_INVALID_WKT             | 8",
        "GEOMETRYCOLLECTION(TIN EMPTY)             | GC_UNSUPPORTED_GEOMETRY    | 19",
        "POINT(NaN 1)                              | GC_NONFINITE_COORDINATE    | 6",
        "POINT(1 1e400)                            | GC_NONFINITE_COORDINATE    | 8",
        "POINT(1 -Infinity)                        | GC_INVALID_WKT             | 8",
        "POINT(1 Infinity)                         | GC_NONFINITE_COORDINATE    | 8",
        "MULTIPOINT Z EMPTY                        | GC_UNSUPPORTED_LAYOUT      | -1",
        "MULTIPOINT(1 2, POINT Z (1 2 3))          | GC_UNSUPPORTED_LAYOUT      | -1",
        "GEOMETRYCOLLECTION(POINT(1 2), POINT(1 2 3)) | GC_UNSUPPORTED_LAYOUT   | -1",
    })
    void refusesBadWktWithCodeAndOffset(String wkt, GeometryCodecErrorCode code, int offset) {
        assertFails(reader, wkt, code, offset);
    }

    @Test
    void readsUnderTheCallersFactoryAndLimits() throws GeometryCodecException {
        // SRID 4326 plus a packed coordinate sequence factory let the test see both reach a curve
        // member.
        GeometryFactory packed = new GeometryFactory(new PrecisionModel(), 4326,
                PackedCoordinateSequenceFactory.DOUBLE_FACTORY);
        Geometry curve = new CurveWktReader(packed).read("MULTICURVE(CIRCULARSTRING(0 0, 1 1, 2 0))");
        assertEquals(4326, curve.getSRID());
        assertInstanceOf(PackedCoordinateSequence.class, ((CircularString) curve.getGeometryN(0)).getCoordinateSequence());

        // The arguments are depth, components, coordinates and curve vertices. A depth of 1
        // refuses a collection holding a point, a component budget of 3 refuses this three-point
        // collection, and a coordinate budget of 3 refuses four vertices.
        assertFails(limited(1, 100, 100, 100), "GEOMETRYCOLLECTION(POINT(1 2))", GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, -1);
        assertFails(limited(64, 3, 100, 100), "GEOMETRYCOLLECTION(POINT(1 2), POINT(1 2), POINT(1 2))",
                GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, -1);
        assertFails(limited(64, 100, 3, 100), "LINESTRING(0 0, 1 1, 2 2, 3 3)", GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, -1);
        // A semicircle at 0.001 radians is 3142 segments: a budget of N allows exactly N vertices.
        assertEquals(3143, limited(64, 100, 100, 3143).read("CIRCULARSTRING(0 0, 1 1, 2 0)").getNumPoints());
        assertFails(limited(64, 100, 100, 3142), "CIRCULARSTRING(0 0, 1 1, 2 0)", GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, -1);
        // Arcs charge their linearized count; a compound curve also charges its components' stored points.
        assertFails(limited(64, 100, 100, 3147), "COMPOUNDCURVE(CIRCULARSTRING(0 0, 1 1, 2 0), (2 0, 3 0))",
                GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, -1);
        // Compound curves nested in compound curves count against the depth limit too.
        assertFails(limited(2, 100, 100, 100), "COMPOUNDCURVE(COMPOUNDCURVE(COMPOUNDCURVE((0 0, 1 1))))",
                GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, -1);
        // 3148 is the smallest budget that passes: 3143 arc vertices plus the 3 stored arc points
        // plus the 2 line points. The result has 3144 points because the line adds only (3 0),
        // sharing (2 0) with the arc.
        assertEquals(3144, limited(64, 100, 100, 3148)
                .read("COMPOUNDCURVE(CIRCULARSTRING(0 0, 1 1, 2 0), (2 0, 3 0))").getNumPoints());
    }

    /**
     * Rows give WKT, class, layout, length and area. A radius-1 semicircle adds π and a full
     * circle 2π with area π. For example, MULTICURVE is the 3-4-5 segment 5 plus π, 8.14159265,
     * and MULTISURFACE adds 2π to the triangle's 2 + √2 for 9.69739887, with area π + 0.5. An
     * unmarked member after LINESTRING M reads as XYM.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "CIRCULARSTRING(0 0, 1 1, 2 0)                                   | CircularString | XY   | 3.14159265 | 0",
        "CIRCULARSTRING M (0 0 1, 1 1 2, 2 0 3)                          | CircularString | XYM  | 3.14159265 | 0",
        "COMPOUNDCURVE(CIRCULARSTRING(0 0, 1 1, 2 0), (2 0, 4 0))        | CompoundCurve  | XY   | 5.14159265 | 0",
        "COMPOUNDCURVE Z (CIRCULARSTRING Z (0 0 1, 1 1 1, 2 0 1), LINESTRING(2 0 1, 4 0 1)) | CompoundCurve | XYZ | 5.14159265 | 0",
        "CURVEPOLYGON(CIRCULARSTRING(0 0, 2 0, 0 0))                     | CurvePolygon   | XY   | 6.28318531 | 3.14159265",
        "CURVEPOLYGON Z (COMPOUNDCURVE(CIRCULARSTRING(0 0 0, 1 1 0, 2 0 0), (2 0 0, 0 0 0))) | CurvePolygon | XYZ | 5.14159265 | 1.57079633",
        "MULTICURVE((0 0, 3 4), CIRCULARSTRING(0 0, 1 1, 2 0))           | MultiCurve     | XY   | 8.14159265 | 0",
        "MULTICURVE M (CIRCULARSTRING(0 0 0, 1 1 0, 2 0 0))              | MultiCurve     | XYM  | 3.14159265 | 0",
        "MULTICURVE(LINESTRING M (0 0 1, 1 1 2), (1 1 2, 2 2 3))         | MultiCurve     | XYM  | 2.82842712 | 0",
        "MULTISURFACE(CURVEPOLYGON(CIRCULARSTRING(0 0, 2 0, 0 0)), ((5 5, 6 5, 6 6, 5 5))) | MultiSurface | XY | 9.69739887 | 3.64159265",
        "MULTISURFACE Z (CURVEPOLYGON(CIRCULARSTRING(0 0 0, 2 0 0, 0 0 0))) | MultiSurface | XYZ  | 6.28318531 | 3.14159265",
        "MULTISURFACE(POLYGON M ((0 0 1, 1 0 1, 1 1 1, 0 0 1)), ((0 0 1, 1 0 1, 1 1 1, 0 0 1))) | MultiSurface | XYM | 6.82842712 | 1",
    })
    void readsCurveTypesIntoApproximations(String wkt, String type, CoordinateLayout layout, double length, double area)
            throws GeometryCodecException {
        Geometry geometry = reader.read(wkt);
        assertEquals(type, geometry.getClass().getSimpleName());
        assertEquals(layout, GeometryLayoutSupport.aggregateLayout(geometry));
        // The 1e-5 tolerance absorbs the linearization error and the table's eight-decimal
        // rounding.
        assertEquals(length, geometry.getLength(), 1e-5);
        assertEquals(area, geometry.getArea(), 1e-5);
    }

    @Test
    void linearizesArcsThroughTheirControls() throws GeometryCodecException {
        CircularString arc = (CircularString) reader.read("CIRCULARSTRING ZM (0 0 0 10, 1 1 7 20, 2 0 4 30)");
        // The three control points are kept, while the geometry itself holds the 3143 linearized
        // vertices.
        assertEquals(3, arc.getControlPoints().length);
        assertEquals(3143, arc.getNumPoints());
        // Halfway by angle lies the top of the circle, with Z and M halfway from start to end.
        Coordinate top = arc.getCoordinateN(1571);
        assertEquals(1.0, top.x, 1e-9);
        assertEquals(1.0, top.y, 1e-9);
        assertEquals(2.0, top.getZ(), 1e-9);
        assertEquals(20.0, top.getM(), 1e-9);
        // The last vertex, index 3142, is the end control; the comparison is on X and Y only.
        assertEquals(new Coordinate(2, 0, 4), arc.getCoordinateN(3142));
        // A clockwise arc bulges the other way, and collinear controls stay as they are.
        assertEquals(-1.0, reader.read("CIRCULARSTRING(0 0, 1 -1, 2 0)").getEnvelopeInternal().getMinY(), 1e-9);
        // Collinear controls produce no arc, so only the three stored points remain.
        assertEquals(3, reader.read("CIRCULARSTRING(0 0, 1 0, 3 0)").getNumPoints());
        // Two arcs share their joining vertex once.
        assertEquals(2 * 3142 + 1, reader.read("CIRCULARSTRING(0 0, 1 1, 2 0, 3 -1, 4 0)").getNumPoints());
    }

    /**
     * Each row is WKT, code and offset. Circular strings of two or four points are refused, while
     * three and five are read elsewhere. Compound members must join end to start and be non-empty
     * curves. Curve polygon rings must close and have enough distinct points. Empty curve types
     * fail without an offset. A tagged member of another layout gives GC_UNSUPPORTED_LAYOUT, but
     * an unmarked third ordinate after an XY member is invalid WKT at 42, where it starts.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "CIRCULARSTRING(0 0, 1 1)                              | GC_INVALID_WKT             | 24",
        "CIRCULARSTRING(0 0, 1 1, 2 0, 3 1)                    | GC_INVALID_WKT             | 34",
        "COMPOUNDCURVE((0 0, 1 0), (2 0, 3 0))                 | GC_INVALID_WKT             | 36",
        "COMPOUNDCURVE()                                       | GC_INVALID_WKT             | 14",
        "COMPOUNDCURVE(POINT(1 1))                             | GC_INVALID_WKT             | 19",
        "COMPOUNDCURVE((0 0, 1 1), LINESTRING EMPTY)           | GC_INVALID_WKT             | 42",
        "CURVEPOLYGON(CIRCULARSTRING(0 0, 1 1, 2 0))           | GC_INVALID_WKT             | 42",
        "CURVEPOLYGON((0 0, 1 0, 0 0))                         | GC_INVALID_WKT             | 28",
        "CURVEPOLYGON(LINESTRING EMPTY)                        | GC_INVALID_WKT             | 29",
        "CURVEPOLYGON(LINESTRING(0 0, 0 0))                    | GC_INVALID_WKT             | 33",
        "CURVEPOLYGON(COMPOUNDCURVE((0 0, 0 0)))               | GC_INVALID_WKT             | 38",
        "CIRCULARSTRING EMPTY                                  | GC_UNSUPPORTED_EMPTY_CURVE | -1",
        "COMPOUNDCURVE Z EMPTY                                 | GC_UNSUPPORTED_EMPTY_CURVE | -1",
        "CURVEPOLYGON EMPTY                                    | GC_UNSUPPORTED_EMPTY_CURVE | -1",
        "MULTICURVE(CIRCULARSTRING EMPTY)                      | GC_UNSUPPORTED_EMPTY_CURVE | -1",
        "MULTISURFACE(CURVEPOLYGON EMPTY)                      | GC_UNSUPPORTED_EMPTY_CURVE | -1",
        "MULTICURVE Z EMPTY                                    | GC_UNSUPPORTED_LAYOUT      | -1",
        "COMPOUNDCURVE((0 0, 1 0), CIRCULARSTRING Z (1 0 0, 2 1 0, 3 0 0)) | GC_UNSUPPORTED_LAYOUT | -1",
        "MULTISURFACE(((0 0, 1 0, 1 1, 0 0)), POLYGON Z ((0 0 0, 1 0 0, 1 1 0, 0 0 0))) | GC_UNSUPPORTED_LAYOUT | -1",
        "MULTICURVE((0 0, 1 0), CIRCULARSTRING(0 0 0, 1 1 0, 2 0 0)) | GC_INVALID_WKT         | 42",
    })
    void enforcesCurveRules(String wkt, GeometryCodecErrorCode code, int offset) {
        assertFails(reader, wkt, code, offset);
    }

    @Test
    void keepsCurveMembersForOutput() throws GeometryCodecException {
        // The circular ring through (0 0), (4 0) and back has diameter 4, so its area is 4π. The
        // hole triangle takes away 0.5, giving 4π - 0.5 within the linearization tolerance.
        CurvePolygon polygon = (CurvePolygon) reader.read(
                "CURVEPOLYGON(CIRCULARSTRING(0 0, 4 0, 0 0), (1 -0.5, 2 -0.5, 2 0.5, 1 -0.5))");
        assertInstanceOf(CircularString.class, polygon.getCurveRings().get(0));
        assertEquals(1, polygon.getNumInteriorRing());
        assertEquals(4 * Math.PI - 0.5, polygon.getArea(), 1e-4);
        // An EMPTY member is kept as an empty surface, and the triangle alone gives area 0.5.
        MultiSurface surfaces = (MultiSurface) reader.read("MULTISURFACE(EMPTY, CURVEPOLYGON((0 0, 1 0, 1 1, 0 0)))");
        assertTrue(surfaces.getSurfaces().get(0).isEmpty());
        assertEquals(0.5, surfaces.getArea());
    }

    /**
     * Builds a reader on a default factory with the limits in this order: nesting depth,
     * components, coordinates and linearized curve vertices.
     */
    private static CurveWktReader limited(int depth, long components, long coordinates, long curveVertices) {
        return new CurveWktReader(new GeometryFactory(),
                new GeometryReadLimits(depth, components, coordinates, curveVertices));
    }

    private static void assertFails(CurveWktReader reader, String wkt, GeometryCodecErrorCode code, int offset) {
        // The reader's message is passed to each assertion, so a wrong code or offset prints its
        // text; errors without a position report offset -1.
        GeometryCodecException error = assertThrows(GeometryCodecException.class, () -> reader.read(wkt));
        assertEquals(code, error.getErrorCode(), error.getMessage());
        assertEquals(offset, error.getOffset(), error.getMessage());
    }
}
