/*
 * Checks that CurveWkbWriter turns JTS geometries, including circular and compound curves, into
 * exact WKB bytes in both the EWKB and ISO SQL/MM dialects and in both byte orders. Plain OGC
 * types are compared with JTS's own WKBWriter and read back through WKBReader. Curve types and
 * SRID cases are compared with byte arrays built by the nested Wkb helper. Further tests pin which
 * SRID each encoding emits, which member SRIDs are accepted, and which options, layouts and
 * nesting depths are refused with which error code.
 */
package com.lansavex.hop.gis.geometry.curve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansavex.hop.gis.geometry.codec.CoordinateLayout;
import com.lansavex.hop.gis.geometry.codec.GeometryByteOrder;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecException;
import com.lansavex.hop.gis.geometry.codec.GeometryLayoutSupport;
import com.lansavex.hop.gis.geometry.codec.SridEncoding;
import com.lansavex.hop.gis.geometry.codec.WkbDialect;
import com.lansavex.hop.gis.geometry.codec.WkbWriteOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.Ordinate;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

class CurveWkbWriterTest {

    private static final ByteOrder BIG = ByteOrder.BIG_ENDIAN;

    private static final ByteOrder LITTLE = ByteOrder.LITTLE_ENDIAN;

    /**
     * Every geometry this reader returns carries SRID 4326 from its factory, which is the value
     * the tagged expectations below encode after the type code.
     */
    private final CurveWktReader reader = new CurveWktReader(new GeometryFactory(new PrecisionModel(), 4326));

    /**
     * This writer has no options. The assertions below show that its no-options write emits
     * little-endian EWKB with the SRID when one is known, and wraps codec errors in
     * IllegalArgumentException.
     */
    private final CurveWkbWriter writer = new CurveWkbWriter();

    @ParameterizedTest
    @ValueSource(strings = {
        "POINT ZM (1 2 3 4)",
        "POINT M EMPTY",
        "LINESTRING M (0 0 1, 1 1 2)",
        "POLYGON((0 0, 4 0, 4 3, 0 0), (1 1, 2 1, 2 2, 1 1))",
        "MULTIPOINT Z ((1 2 3), (4 5 6))",
        "MULTILINESTRING((0 0, 1 1), (2 2, 3 3))",
        "MULTIPOLYGON(((0 0, 1 0, 1 1, 0 0)))",
        "GEOMETRYCOLLECTION(POINT(1 2), LINESTRING(0 0, 1 1), GEOMETRYCOLLECTION(POINT(3 4)))",
    })
    void writesPlainTypesInBothDialectsAndOrders(String wkt) throws Exception {
        Geometry geometry = reader.read(wkt);
        // One layout for the whole tree feeds both the JTS output dimension and the ordinate set
        // below.
        CoordinateLayout layout = GeometryLayoutSupport.aggregateLayout(geometry);
        for (GeometryByteOrder order : GeometryByteOrder.values()) {
            // EWKB with its SRID only on the root matches JTS's own writer byte for byte.
            WKBWriter jts = new WKBWriter(layout.dimension(),
                    order == GeometryByteOrder.BIG_ENDIAN ? ByteOrderValues.BIG_ENDIAN : ByteOrderValues.LITTLE_ENDIAN, true);
            // X and Y are always written, and Z and M are added only when the layout has them, so
            // that for LINESTRING M JTS writes the third ordinate as M rather than Z.
            EnumSet<Ordinate> ordinates = EnumSet.of(Ordinate.X, Ordinate.Y);
            if (layout.hasZ()) {
                ordinates.add(Ordinate.Z);
            }
            if (layout.hasM()) {
                ordinates.add(Ordinate.M);
            }
            jts.setOutputOrdinates(ordinates);
            // Hex strings are compared rather than arrays, so a mismatch shows both encodings
            // readably in the failure message.
            assertEquals(WKBWriter.toHex(jts.write(geometry)),
                    WKBWriter.toHex(writer.write(geometry, WkbWriteOptions.ewkb(order))));

            // ISO differs only in its type codes, which JTS reads back to the same geometry.
            byte[] iso = writer.write(geometry, WkbWriteOptions.iso(order));
            Geometry back = new WKBReader().read(iso);
            // Empty inputs are only checked to come back empty; non-empty ones must match
            // coordinate for coordinate and keep their layout.
            if (geometry.isEmpty()) {
                assertTrue(back.isEmpty(), WKBWriter.toHex(iso));
            } else {
                assertTrue(geometry.equalsExact(back), WKBWriter.toHex(iso));
                // This confirms that the ISO type code carried Z and M through to JTS's reader.
                assertEquals(layout, GeometryLayoutSupport.aggregateLayout(back));
            }
        }
        // ISO adds 3000 to the base type for ZM, so POINT ZM is 1 + 3000 = 3001. It is written
        // after the big-endian mark byte 0 and followed by the four ordinates, with no SRID.
        assertArrayEquals(new Wkb(BIG).header(3001).doubles(1, 2, 3, 4).bytes(),
                writer.write(reader.read("POINT ZM (1 2 3 4)"), WkbWriteOptions.iso(GeometryByteOrder.BIG_ENDIAN)));
    }

    @Test
    void writesTheSridPerEncoding() throws GeometryCodecException {
        // A factory built without an SRID gives geometries SRID 0, which the writer treats as
        // unknown.
        GeometryFactory plain = new GeometryFactory();
        Geometry unknown = new CurveWktReader(plain).read("POINT(1 2)");
        Geometry known = reader.read("POINT(1 2)");
        byte[] bare = new Wkb(BIG).header(1).doubles(1, 2).bytes();
        // 0x20000001 is point type 1 with the EWKB SRID flag 0x20000000 set, so the 4-byte SRID
        // follows the header.
        byte[] tagged = new Wkb(BIG).header(0x20000001).ints(4326).doubles(1, 2).bytes();
        // These options write the SRID only when it is non-zero, in big-endian order, as the next
        // two assertions show: tagged for 4326, bare for 0.
        WkbWriteOptions ifKnown = WkbWriteOptions.standardFieldBinary();
        assertArrayEquals(tagged, writer.write(known, ifKnown));
        assertArrayEquals(bare, writer.write(unknown, ifKnown));
        // The plain ewkb(order) options write the SRID and its flag even when the SRID is 0.
        assertArrayEquals(new Wkb(BIG).header(0x20000001).ints(0).doubles(1, 2).bytes(),
                writer.write(unknown, WkbWriteOptions.ewkb(GeometryByteOrder.BIG_ENDIAN)));
        // OMIT drops both the flag and the SRID, so even a known SRID gives the bare encoding.
        assertArrayEquals(bare, writer.write(known, WkbWriteOptions.ewkb(GeometryByteOrder.BIG_ENDIAN, SridEncoding.OMIT)));
        // The no-options writers use EWKB with IF_KNOWN in their byte order.
        assertArrayEquals(tagged, new CurveWkbWriter(BIG).write(known));
        assertArrayEquals(new Wkb(LITTLE).header(0x20000001).ints(4326).doubles(1, 2).bytes(), writer.write(known));

        // Members may carry 0 or the root's SRID, nothing else.
        Geometry collection = reader.read("GEOMETRYCOLLECTION(POINT(1 2), MULTIPOINT(3 4))");
        // Zero on a member is accepted. The 64 bytes are root header 5 + SRID 4 + count 4 = 13,
        // the point 5 + 16 = 21, and the multipoint 5 + 4 + 21 = 30; members carry no SRID of
        // their own.
        collection.getGeometryN(0).setSRID(0);
        assertEquals(64, writer.write(collection).length);
        // A nested member with a different SRID is caught even two levels down.
        collection.getGeometryN(1).getGeometryN(0).setSRID(3857);
        // With explicit options the failure surfaces as the checked exception carrying its code.
        assertEquals(GeometryCodecErrorCode.GC_INVALID_SRID, assertThrows(GeometryCodecException.class,
                () -> writer.write(collection, ifKnown)).getErrorCode());
        // The no-options write throws IllegalArgumentException instead, keeping the codec
        // exception as its cause.
        IllegalArgumentException unchecked = assertThrows(IllegalArgumentException.class, () -> writer.write(collection));
        assertInstanceOf(GeometryCodecException.class, unchecked.getCause());
    }

    @Test
    void refusesOptionsAndGeometriesItCannotWrite() throws GeometryCodecException {
        Geometry point = reader.read("POINT(1 2)");
        // ISO output carries no SRID, so pairing it with IF_KNOWN is refused as an argument error.
        // The second lambda covers both the constructor and the write, whichever of them rejects
        // it.
        WkbWriteOptions isoWithSrid = new WkbWriteOptions(WkbDialect.ISO_SQL_MM, GeometryByteOrder.BIG_ENDIAN, SridEncoding.IF_KNOWN);
        assertThrows(IllegalArgumentException.class, () -> writer.write(point, isoWithSrid));
        assertThrows(IllegalArgumentException.class, () -> new CurveWkbWriter(isoWithSrid).write(point));
        // Null options with a real geometry are reported as GC_TYPE_MISMATCH, while a null
        // geometry returns null even with null options.
        assertEquals(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                assertThrows(GeometryCodecException.class, () -> writer.write(point, null)).getErrorCode());
        assertNull(writer.write(null, null));

        GeometryFactory factory = point.getFactory();
        // An XY point beside an XYZ point leaves the collection without one layout for its header,
        // so the write is refused with GC_UNSUPPORTED_LAYOUT.
        Geometry mixed = factory.createGeometryCollection(new Geometry[] {
            reader.read("POINT(1 2)"), reader.read("POINT(1 2 3)")});
        assertEquals(GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT, assertThrows(GeometryCodecException.class,
                () -> writer.write(mixed, WkbWriteOptions.standardFieldBinary())).getErrorCode());
        // 64 levels of GEOMETRYCOLLECTION are written; a 65th is refused before a byte is written.
        Geometry nested = reader.read("MULTIPOINT(1 2)");
        for (int depth = 1; depth < 64; depth++) {
            nested = factory.createGeometryCollection(new Geometry[] {nested});
        }
        // The length is the root's 4-byte SRID, 9 bytes (header 5 + count 4) for each of the 63
        // collections, and 30 for the multipoint with its point: 4 + 567 + 30 = 601.
        assertEquals(4 + 63 * 9 + 30, writer.write(nested).length);
        // One more wrapper crosses the depth limit and fails with GC_LIMIT_EXCEEDED.
        Geometry tooDeep = factory.createGeometryCollection(new Geometry[] {nested});
        assertEquals(GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, assertThrows(GeometryCodecException.class,
                () -> writer.write(tooDeep, WkbWriteOptions.standardFieldBinary())).getErrorCode());
    }

    @Test
    void writesCircularStrings() throws GeometryCodecException {
        Geometry arc = reader.read("CIRCULARSTRING(0 0, 1 1, 2 0)");
        // ISO CIRCULARSTRING is type 8 with no SRID: the mark, the type, the point count 3, then
        // six ordinates.
        assertArrayEquals(new Wkb(LITTLE).header(8).ints(3).doubles(0, 0, 1, 1, 2, 0).bytes(),
                writer.write(arc, WkbWriteOptions.iso(GeometryByteOrder.LITTLE_ENDIAN)));
        // In EWKB the SRID sits between the type and the point count.
        assertArrayEquals(new Wkb(BIG).header(0x20000008).ints(4326, 3).doubles(0, 0, 1, 1, 2, 0).bytes(),
                writer.write(arc, WkbWriteOptions.ewkb(GeometryByteOrder.BIG_ENDIAN)));
        Geometry measured = reader.read("CIRCULARSTRING M (0 0 5, 1 1 6, 2 0 7)");
        // ISO marks M by adding 2000 to the type, giving 2008.
        assertArrayEquals(new Wkb(BIG).header(2008).ints(3).doubles(0, 0, 5, 1, 1, 6, 2, 0, 7).bytes(),
                writer.write(measured, WkbWriteOptions.iso(GeometryByteOrder.BIG_ENDIAN)));
        // EWKB marks M with the flag 0x40000000, so together with the SRID flag the type is
        // 0x60000008.
        assertArrayEquals(new Wkb(LITTLE).header(0x60000008).ints(4326, 3).doubles(0, 0, 5, 1, 1, 6, 2, 0, 7).bytes(),
                writer.write(measured, WkbWriteOptions.ewkb(GeometryByteOrder.LITTLE_ENDIAN)));
    }

    @Test
    void writesCompoundCurvesWithBareMemberHeaders() throws GeometryCodecException {
        Geometry curve = reader.read("COMPOUNDCURVE Z (CIRCULARSTRING(0 0 1, 1 1 1, 2 0 1), (2 0 1, 4 0 1))");
        // Each compound member is written with its own mark and type code (1008, 1002) after the
        // member count 2. Each carries the Z offset of 1000 but no SRID.
        assertArrayEquals(new Wkb(LITTLE).header(1009).ints(2)
                .header(1008).ints(3).doubles(0, 0, 1, 1, 1, 1, 2, 0, 1)
                .header(1002).ints(2).doubles(2, 0, 1, 4, 0, 1).bytes(),
                writer.write(curve, WkbWriteOptions.iso(GeometryByteOrder.LITTLE_ENDIAN)));
        // The EWKB root type 0xA0000009 is the Z flag 0x80000000 plus the SRID flag. The members
        // keep the Z flag (0x80000008 and 0x80000002) but get neither the SRID flag nor an SRID.
        assertArrayEquals(new Wkb(BIG).header(0xA0000009).ints(4326, 2)
                .header(0x80000008).ints(3).doubles(0, 0, 1, 1, 1, 1, 2, 0, 1)
                .header(0x80000002).ints(2).doubles(2, 0, 1, 4, 0, 1).bytes(),
                writer.write(curve, WkbWriteOptions.ewkb(GeometryByteOrder.BIG_ENDIAN)));
    }

    @Test
    void writesCurvePolygonsWithBareRingHeaders() throws GeometryCodecException {
        Geometry polygon = reader.read("CURVEPOLYGON(CIRCULARSTRING(0 0, 4 0, 0 0), (1 0, 2 0, 2 1, 1 0))");
        // Curve polygon type 10 writes each ring as a full geometry with a mark and a type after
        // the ring count 2: 8 for the circular ring and 2 for the linear one.
        assertArrayEquals(new Wkb(BIG).header(10).ints(2)
                .header(8).ints(3).doubles(0, 0, 4, 0, 0, 0)
                .header(2).ints(4).doubles(1, 0, 2, 0, 2, 1, 1, 0).bytes(),
                writer.write(polygon, WkbWriteOptions.iso(GeometryByteOrder.BIG_ENDIAN)));
        // Ring headers stay bare in EWKB too: types 8 and 2 have no SRID flag, though the root has
        // one.
        assertArrayEquals(new Wkb(LITTLE).header(0x2000000A).ints(4326, 2)
                .header(8).ints(3).doubles(0, 0, 4, 0, 0, 0)
                .header(2).ints(4).doubles(1, 0, 2, 0, 2, 1, 1, 0).bytes(),
                writer.write(polygon, WkbWriteOptions.ewkb(GeometryByteOrder.LITTLE_ENDIAN)));
    }

    @Test
    void writesMultiCurvesAndMultiSurfaces() throws GeometryCodecException {
        Geometry curves = reader.read("MULTICURVE((0 0, 1 1), CIRCULARSTRING(0 0, 1 1, 2 0))");
        // MULTICURVE is type 11, and each of its members, a line string and a circular string,
        // gets a full header.
        assertArrayEquals(new Wkb(LITTLE).header(11).ints(2)
                .header(2).ints(2).doubles(0, 0, 1, 1)
                .header(8).ints(3).doubles(0, 0, 1, 1, 2, 0).bytes(),
                writer.write(curves, WkbWriteOptions.iso(GeometryByteOrder.LITTLE_ENDIAN)));
        assertArrayEquals(new Wkb(BIG).header(0x2000000B).ints(4326, 2)
                .header(2).ints(2).doubles(0, 0, 1, 1)
                .header(8).ints(3).doubles(0, 0, 1, 1, 2, 0).bytes(),
                writer.write(curves, WkbWriteOptions.ewkb(GeometryByteOrder.BIG_ENDIAN)));

        Geometry surfaces = reader.read("MULTISURFACE(CURVEPOLYGON(CIRCULARSTRING(0 0, 2 0, 0 0)), ((5 5, 6 5, 6 6, 5 5)))");
        // MULTISURFACE is type 12. Its curve polygon member is type 10 with a headed ring, while
        // the plain polygon member is type 3 whose ring is only a count: ints(1, 4) means one ring
        // of four points.
        assertArrayEquals(new Wkb(BIG).header(12).ints(2)
                .header(10).ints(1).header(8).ints(3).doubles(0, 0, 2, 0, 0, 0)
                .header(3).ints(1, 4).doubles(5, 5, 6, 5, 6, 6, 5, 5).bytes(),
                writer.write(surfaces, WkbWriteOptions.iso(GeometryByteOrder.BIG_ENDIAN)));
        assertArrayEquals(new Wkb(LITTLE).header(0x2000000C).ints(4326, 2)
                .header(10).ints(1).header(8).ints(3).doubles(0, 0, 2, 0, 0, 0)
                .header(3).ints(1, 4).doubles(5, 5, 6, 5, 6, 6, 5, 5).bytes(),
                writer.write(surfaces, WkbWriteOptions.ewkb(GeometryByteOrder.LITTLE_ENDIAN)));
    }

    /** Builds expected WKB: a byte-order mark and type code per header, then counts and ordinates. */
    private static final class Wkb {

        /**
         * The buffer holds a fixed 1024 bytes; a longer expectation would make a put throw
         * BufferOverflowException.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(1024);

        private Wkb(ByteOrder order) {
            // The order set here governs every int and double written, and header picks its mark
            // byte from it.
            buffer.order(order);
        }

        private Wkb header(int type) {
            // The WKB byte-order mark is 1 for little-endian and 0 for big-endian, followed by the
            // 4-byte type code in that order.
            buffer.put((byte) (buffer.order() == LITTLE ? 1 : 0)).putInt(type);
            return this;
        }

        private Wkb ints(int... values) {
            Arrays.stream(values).forEach(buffer::putInt);
            return this;
        }

        private Wkb doubles(double... values) {
            Arrays.stream(values).forEach(buffer::putDouble);
            return this;
        }

        private byte[] bytes() {
            // Only the bytes up to the write position are copied, so the unused tail of the buffer
            // is not compared.
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }
}
