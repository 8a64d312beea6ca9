package com.lansavex.hop.gis.geometry.codec;

/**
 * Bounds on what one read may build, so hostile input cannot exhaust memory or the stack. Depth
 * counts GEOMETRYCOLLECTION and compound-curve nesting with the top at 1; curve vertices count the
 * points that arcs are linearized into.
 */
public record GeometryReadLimits(
        int maxDepth,
        long maxComponents,
        long maxCoordinates,
        long maxMaterializedCurveVertices) {

    public static GeometryReadLimits defaults() {
        return new GeometryReadLimits(64, 1_000_000L, 10_000_000L, 1_000_000L);
    }
}
