/*
 * Immutable settings for binary output, combining dialect, byte order and SRID policy. The
 * constructor rejects nulls, and the factories give common pairings. The constructor does not
 * check that the dialect and SRID policy fit together, so writers need validate for that.
 */
package com.lansavex.hop.gis.geometry.codec;

import java.util.Objects;

/** Explicit binary writing options. */
public record WkbWriteOptions(
        WkbDialect dialect,
        GeometryByteOrder byteOrder,
        SridEncoding sridEncoding) {

    public WkbWriteOptions {
        Objects.requireNonNull(dialect, "dialect");
        Objects.requireNonNull(byteOrder, "byteOrder");
        Objects.requireNonNull(sridEncoding, "sridEncoding");
    }

    /** Big-endian EWKB profile that writes the SRID only when it is known. */
    public static WkbWriteOptions standardFieldBinary() {
        return new WkbWriteOptions(WkbDialect.EWKB, GeometryByteOrder.BIG_ENDIAN, SridEncoding.IF_KNOWN);
    }

    public static WkbWriteOptions iso(GeometryByteOrder order) {
        return new WkbWriteOptions(WkbDialect.ISO_SQL_MM, order, SridEncoding.OMIT);
    }

    public static WkbWriteOptions ewkb(GeometryByteOrder order) {
        return new WkbWriteOptions(WkbDialect.EWKB, order, SridEncoding.ALWAYS);
    }

    /**
     * Any SRID policy is allowed with EWKB.
     */
    public static WkbWriteOptions ewkb(GeometryByteOrder order, SridEncoding sridEncoding) {
        return new WkbWriteOptions(WkbDialect.EWKB, order, sridEncoding);
    }

    public void validate() {
        // For example new WkbWriteOptions(ISO_SQL_MM, order, ALWAYS) constructs fine but fails
        // here; iso() always passes because it uses OMIT.
        if (dialect == WkbDialect.ISO_SQL_MM && sridEncoding != SridEncoding.OMIT) {
            throw new IllegalArgumentException("ISO/SQL-MM WKB cannot include an SRID");
        }
    }
}
