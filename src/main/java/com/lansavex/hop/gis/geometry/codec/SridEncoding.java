package com.lansavex.hop.gis.geometry.codec;

/** SRID policy for writers. */
public enum SridEncoding {
    /**
     * OMIT is the only value that ISO WKB accepts.
     */
    OMIT,
    IF_KNOWN,
    ALWAYS
}
