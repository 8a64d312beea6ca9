/*
 * Holds the SRID policy for text output: wkt omits it, ewkt always writes it, and legacy writes it
 * only when known.
 */
package com.lansavex.hop.gis.geometry.codec;

import java.util.Objects;

/** WKT/EWKT output options. */
public record WktWriteOptions(SridEncoding sridEncoding) {
    public WktWriteOptions {
        Objects.requireNonNull(sridEncoding, "sridEncoding");
    }

    public static WktWriteOptions wkt() {
        return new WktWriteOptions(SridEncoding.OMIT);
    }

    public static WktWriteOptions ewkt() {
        return new WktWriteOptions(SridEncoding.ALWAYS);
    }

    public static WktWriteOptions legacy() {
        return new WktWriteOptions(SridEncoding.IF_KNOWN);
    }
}
