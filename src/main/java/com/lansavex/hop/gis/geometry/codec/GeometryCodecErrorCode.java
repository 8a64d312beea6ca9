package com.lansavex.hop.gis.geometry.codec;

/**
 * The reason a codec call failed. Every GeometryCodecException carries one, so callers can branch
 * on the code instead of parsing messages.
 */
public enum GeometryCodecErrorCode {
    GC_INVALID_WKT,
    GC_INVALID_SRID,
    GC_TYPE_MISMATCH,
    GC_NOT_A_POINT,
    GC_PARTIAL_COORDINATE_NULL,
    GC_NONFINITE_COORDINATE,
    GC_UNSUPPORTED_GEOMETRY,
    GC_UNSUPPORTED_LAYOUT,
    GC_UNSUPPORTED_EMPTY_CURVE,
    GC_LIMIT_EXCEEDED
}
