package com.lansavex.hop.gis.geometry.codec;

/** Binary well-known-binary dialect. */
public enum WkbDialect {
    /**
     * Only EWKB may carry an SRID; see WkbWriteOptions.validate.
     */
    ISO_SQL_MM,
    EWKB
}
