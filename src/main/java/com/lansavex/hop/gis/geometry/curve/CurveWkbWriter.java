/*
 * Serializes JTS geometries and the curve types (circular string, compound curve, curve polygon,
 * multi-curve, multi-surface) into WKB bytes, in either the EWKB or the ISO SQL/MM dialect. The
 * public write methods check the options, confirm the layout can be represented and resolve one
 * SRID for the whole tree before any bytes are produced. writeGeometry then emits each header: a
 * byte-order marker, a type code and an optional SRID. writePayload emits counts and coordinates
 * and recurses for children with root set to false, so only the outermost header can carry an
 * SRID. Per-call settings travel in a WriteContext record, and the writer's own fields are final.
 */
package com.lansavex.hop.gis.geometry.curve;

import com.lansavex.hop.gis.geometry.codec.CoordinateLayout;
import com.lansavex.hop.gis.geometry.codec.GeometryByteOrder;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecException;
import com.lansavex.hop.gis.geometry.codec.GeometryLayoutSupport;
import com.lansavex.hop.gis.geometry.codec.GeometrySridSupport;
import com.lansavex.hop.gis.geometry.codec.SridEncoding;
import com.lansavex.hop.gis.geometry.codec.WkbDialect;
import com.lansavex.hop.gis.geometry.codec.WkbWriteOptions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class CurveWkbWriter {

    /**
     * Stays null when a byte-order constructor is used; write(Geometry) then builds default
     * options on each call.
     */
    private final WkbWriteOptions options;

    /**
     * Consulted by write(Geometry) only when options is null.
     */
    private final ByteOrder legacyByteOrder;

    public CurveWkbWriter() {
        this(ByteOrder.LITTLE_ENDIAN);
    }

    public CurveWkbWriter(final ByteOrder byteOrder) {
        options = null;
        // A null byte order falls back to little endian, the same default as the no-argument
        // constructor.
        legacyByteOrder = byteOrder == null ? ByteOrder.LITTLE_ENDIAN : byteOrder;
    }

    public CurveWkbWriter(final WkbWriteOptions options) {
        this.options = options;
        // Null options also default to little endian here, and write(Geometry) will then
        // synthesize EWKB options from this order.
        legacyByteOrder = options == null
                ? ByteOrder.LITTLE_ENDIAN
                : options.byteOrder().toByteOrder();
    }

    /**
     * Unchecked entry point: codec failures are rethrown as IllegalArgumentException with the same
     * message and cause. A null geometry yields null through writeChecked.
     */
    public byte[] write(final Geometry geometry) {
        try {
            // The defaults embed the SRID only when it is positive, because IF_KNOWN maps to srid
            // > 0 in writeGeometry.
            final var effective = options != null ? options : new WkbWriteOptions(
                    WkbDialect.EWKB,
                    GeometryByteOrder.fromByteOrder(legacyByteOrder),
                    SridEncoding.IF_KNOWN
            );
            return writeChecked(geometry, effective);
        } catch (final GeometryCodecException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public byte[] write(final Geometry geometry, final WkbWriteOptions requested) throws GeometryCodecException {
        // The null geometry is handled before the options, so a null geometry with null options
        // returns null rather than throwing.
        if (geometry == null) {
            return null;
        }
        return writeChecked(geometry, requested);
    }

    private byte[] writeChecked(final Geometry geometry, final WkbWriteOptions requested) throws GeometryCodecException {
        if (geometry == null) {
            return null;
        }
        if (requested == null) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH, "WKB write options must not be null");
        }
        // Every check runs before the stream is created, so a failure never returns partially
        // written bytes.
        requested.validate();
        GeometryLayoutSupport.validateRepresentable(geometry);
        // One SRID is taken for the whole tree; children never write their own.
        final var srid = GeometrySridSupport.resolveConsistentSrid(geometry);
        final var out = new ByteArrayOutputStream();
        final var context = new WriteContext(requested, requested.byteOrder().toByteOrder(), requested.dialect(), srid);
        writeGeometry(out, geometry, context, true);
        return out.toByteArray();
    }

    private void writeGeometry(final ByteArrayOutputStream out, final Geometry geometry, final WriteContext context, final boolean root)
            throws GeometryCodecException {
        // Collections get an aggregate layout and primitives their own, and that layout drives
        // both the type code and the number of doubles per coordinate.
        final var layout = headerLayout(geometry);
        final var baseType = baseType(geometry);
        // The SRID goes only into the root header and only in EWKB; ISO output never contains one,
        // whatever sridEncoding says.
        final var writeSrid = root
                && context.dialect == WkbDialect.EWKB
                && switch (context.options.sridEncoding()) {
                    case OMIT -> false;
                    case IF_KNOWN -> context.srid > 0;
                    case ALWAYS -> true;
                };
        // ISO encodes dimensionality by adding an offset to the base code, while EWKB sets high
        // flag bits. For example, an EWKB point with no layout flags and an SRID becomes 1 |
        // 0x20000000 = 0x20000001.
        final var type = context.dialect == WkbDialect.ISO_SQL_MM
                ? baseType + layout.isoOffset()
                : baseType | layout.ewkbFlags();
        // EWKB flag announcing an embedded SRID
        final var wkbType = writeSrid ? type | 0x20000000 : type;

        // Each nested geometry repeats the byte-order byte and type code, because writeGeometry is
        // called again for every child.
        writeByteOrder(out, context.byteOrder);
        writeInt(out, wkbType, context.byteOrder);
        if (writeSrid) {
            writeInt(out, context.srid, context.byteOrder);
        }
        writePayload(out, geometry, layout, context);
    }

    private void writePayload(final ByteArrayOutputStream out, final Geometry geometry, final CoordinateLayout layout, final WriteContext context)
            throws GeometryCodecException {
        // Curve types are tested before the JTS types, and the same order is used in baseType, so
        // the payload shape matches the type code already written.
        if (geometry instanceof CircularString circularString) {
            // A circular string is written like a line string: a point count, then the control
            // points as bare coordinates.
            writeSequence(out, circularString.getControlPointSequence(), layout, context);
        } else if (geometry instanceof CompoundCurve compoundCurve) {
            // Components, rings, curves and surfaces of curve types are written as full WKB
            // geometries with their own headers, unlike Polygon rings.
            final var components = compoundCurve.getComponents();
            writeInt(out, components.size(), context.byteOrder);
            for (final var component : components) {
                writeGeometry(out, component, context, false);
            }
        } else if (geometry instanceof CurvePolygon curvePolygon) {
            final var rings = curvePolygon.getCurveRings();
            writeInt(out, rings.size(), context.byteOrder);
            for (final var ring : rings) {
                writeGeometry(out, ring, context, false);
            }
        } else if (geometry instanceof MultiCurve multiCurve) {
            final var curves = multiCurve.getCurves();
            writeInt(out, curves.size(), context.byteOrder);
            for (final var curve : curves) {
                writeGeometry(out, curve, context, false);
            }
        } else if (geometry instanceof MultiSurface multiSurface) {
            final var surfaces = multiSurface.getSurfaces();
            writeInt(out, surfaces.size(), context.byteOrder);
            for (final var surface : surfaces) {
                writeGeometry(out, surface, context, false);
            }
        } else if (geometry instanceof Point point) {
            // A point payload has no count, only its coordinate values.
            writePoint(out, point, layout, context);
        } else if (geometry instanceof LinearRing linearRing) {
            writeSequence(out, linearRing.getCoordinateSequence(), layout, context);
        } else if (geometry instanceof LineString lineString) {
            writeSequence(out, lineString.getCoordinateSequence(), layout, context);
        } else if (geometry instanceof Polygon polygon) {
            writePolygon(out, polygon, layout, context);
        } else if (geometry instanceof MultiPoint multiPoint) {
            writeInt(out, multiPoint.getNumGeometries(), context.byteOrder);
            for (var i = 0; i < multiPoint.getNumGeometries(); i++) {
                writeGeometry(out, multiPoint.getGeometryN(i), context, false);
            }
        } else if (geometry instanceof MultiLineString multiLineString) {
            writeInt(out, multiLineString.getNumGeometries(), context.byteOrder);
            for (var i = 0; i < multiLineString.getNumGeometries(); i++) {
                writeGeometry(out, multiLineString.getGeometryN(i), context, false);
            }
        } else if (geometry instanceof MultiPolygon multiPolygon) {
            writeInt(out, multiPolygon.getNumGeometries(), context.byteOrder);
            for (var i = 0; i < multiPolygon.getNumGeometries(); i++) {
                writeGeometry(out, multiPolygon.getGeometryN(i), context, false);
            }
        } else if (geometry instanceof GeometryCollection geometryCollection) {
            writeInt(out, geometryCollection.getNumGeometries(), context.byteOrder);
            for (var i = 0; i < geometryCollection.getNumGeometries(); i++) {
                writeGeometry(out, geometryCollection.getGeometryN(i), context, false);
            }
        } else {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
                    "Unsupported geometry class: " + geometry.getClass().getName()
            );
        }
    }

    private void writePoint(final ByteArrayOutputStream out, final Point point, final CoordinateLayout layout, final WriteContext context)
            throws GeometryCodecException {
        final var sequence = point.getCoordinateSequence();
        // An empty point is encoded as NaN in every ordinate; for an XYZ layout that is three
        // NaNs, 24 bytes.
        if (sequence.size() == 0) {
            for (var i = 0; i < layout.dimension(); i++) {
                writeDouble(out, Double.NaN, context.byteOrder);
            }
            return;
        }
        // Sequences of two or more coordinates are rejected, since a point payload cannot express
        // a count.
        if (sequence.size() != 1) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH, "POINT must contain at most one coordinate");
        }
        writeCoordinate(out, sequence, 0, layout, context);
    }

    private void writePolygon(final ByteArrayOutputStream out, final Polygon polygon, final CoordinateLayout layout, final WriteContext context)
            throws GeometryCodecException {
        // An empty polygon writes only a ring count of 0.
        if (polygon.isEmpty()) {
            writeInt(out, 0, context.byteOrder);
            return;
        }
        // The count includes the exterior ring, so two holes give 3. Polygon rings are bare
        // sequences without headers.
        writeInt(out, polygon.getNumInteriorRing() + 1, context.byteOrder);
        writeSequence(out, polygon.getExteriorRing().getCoordinateSequence(), layout, context);
        for (var i = 0; i < polygon.getNumInteriorRing(); i++) {
            writeSequence(out, polygon.getInteriorRingN(i).getCoordinateSequence(), layout, context);
        }
    }

    private void writeSequence(final ByteArrayOutputStream out, final CoordinateSequence sequence, final CoordinateLayout layout, final WriteContext context)
            throws GeometryCodecException {
        writeInt(out, sequence.size(), context.byteOrder);
        for (var i = 0; i < sequence.size(); i++) {
            writeCoordinate(out, sequence, i, layout, context);
        }
    }

    /**
     * Ordinates are always X, Y, then Z and M as the layout demands, so the layout, not the
     * sequence's own dimension, fixes the coordinate width.
     */
    private void writeCoordinate(final ByteArrayOutputStream out, final CoordinateSequence sequence, final int index, final CoordinateLayout layout, final WriteContext context) {
        writeDouble(out, sequence.getX(index), context.byteOrder);
        writeDouble(out, sequence.getY(index), context.byteOrder);
        if (layout.hasZ()) {
            writeDouble(out, sequence.getZ(index), context.byteOrder);
        }
        if (layout.hasM()) {
            writeDouble(out, sequence.getM(index), context.byteOrder);
        }
    }

    private CoordinateLayout headerLayout(final Geometry geometry) throws GeometryCodecException {
        // JTS multi-geometries extend GeometryCollection, so all collection kinds take the
        // aggregate path.
        if (geometry instanceof GeometryCollection) {
            return GeometryLayoutSupport.aggregateLayout(geometry);
        }
        return GeometryLayoutSupport.primitiveLayout(geometry);
    }

    // Base WKB type codes (OGC / SQL-MM numbering)
    private int baseType(final Geometry geometry) throws GeometryCodecException {
        // Type codes 8 to 12 are the SQL/MM curve numbers; the JTS codes 1 to 7 follow.
        if (geometry instanceof CircularString) {
            return 8;
        }
        if (geometry instanceof CompoundCurve) {
            return 9;
        }
        if (geometry instanceof CurvePolygon) {
            return 10;
        }
        if (geometry instanceof MultiCurve) {
            return 11;
        }
        if (geometry instanceof MultiSurface) {
            return 12;
        }
        if (geometry instanceof Point) {
            return 1;
        }
        // LinearRing extends LineString in JTS, and both encode as code 2.
        if (geometry instanceof LinearRing || geometry instanceof LineString) {
            return 2;
        }
        if (geometry instanceof Polygon) {
            return 3;
        }
        if (geometry instanceof MultiPoint) {
            return 4;
        }
        if (geometry instanceof MultiLineString) {
            return 5;
        }
        if (geometry instanceof MultiPolygon) {
            return 6;
        }
        // MultiPoint, MultiLineString and MultiPolygon are GeometryCollection subclasses, so their
        // tests must come first or they would all be tagged 7.
        if (geometry instanceof GeometryCollection) {
            return 7;
        }
        throw new GeometryCodecException(
                GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
                "Unsupported geometry class: " + geometry.getClass().getName()
        );
    }

    private void writeByteOrder(final ByteArrayOutputStream out, final ByteOrder byteOrder) {
        // Any order other than little endian writes the big-endian marker 0x00.
        out.write(byteOrder == ByteOrder.LITTLE_ENDIAN ? 0x01 : 0x00);
    }

    private void writeInt(final ByteArrayOutputStream out, final int value, final ByteOrder byteOrder) {
        // For example, 0x20000001 is written as 20 00 00 01 in big endian and as 01 00 00 20
        // otherwise.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            out.write((value >>> 24) & 0xff);
            out.write((value >>> 16) & 0xff);
            out.write((value >>> 8) & 0xff);
            out.write(value & 0xff);
        } else {
            out.write(value & 0xff);
            out.write((value >>> 8) & 0xff);
            out.write((value >>> 16) & 0xff);
            out.write((value >>> 24) & 0xff);
        }
    }

    private void writeDouble(final ByteArrayOutputStream out, final double value, final ByteOrder byteOrder) {
        // doubleToLongBits collapses every NaN to the canonical 0x7ff8000000000000, so empty
        // points always produce identical bytes: 7F F8 00 ... in big endian and ... F8 7F in
        // little endian.
        final var bits = Double.doubleToLongBits(value);
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            for (var shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((bits >>> shift) & 0xff));
            }
        } else {
            for (var shift = 0; shift <= 56; shift += 8) {
                out.write((int) ((bits >>> shift) & 0xff));
            }
        }
    }

    /**
     * Immutable per-call state, so a single writer instance keeps no data between calls.
     */
    private record WriteContext(
            WkbWriteOptions options,
            ByteOrder byteOrder,
            WkbDialect dialect,
            int srid
    ) {
    }
}
