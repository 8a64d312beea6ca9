package com.lansavex.hop.gis.geometry.codec;

import com.lansavex.hop.gis.geometry.curve.CompoundCurve;
import com.lansavex.hop.gis.geometry.curve.CurvePolygon;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Works out the coordinate layout that a geometry's binary header announces. A header holds one
 * layout for everything below it, so any mix of layouts within one header is refused.
 */
public final class GeometryLayoutSupport {

    private GeometryLayoutSupport() {
    }

    /**
     * Maps a sequence's dimension and measures to a layout; any pair outside the four layouts
     * raises GC_UNSUPPORTED_LAYOUT.
     */
    public static CoordinateLayout layoutOf(CoordinateSequence sequence) throws GeometryCodecException {
        for (CoordinateLayout layout : CoordinateLayout.values()) {
            if (layout.dimension() == sequence.getDimension() && layout.measures() == sequence.getMeasures()) {
                return layout;
            }
        }
        throw new GeometryCodecException(GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                "Unsupported coordinate dimension " + sequence.getDimension()
                        + " with " + sequence.getMeasures() + " measures");
    }

    /**
     * The layout of a point, a line or a polygon. A compound curve takes the one layout its
     * components share, and a polygon the one its rings share, curve rings included.
     */
    public static CoordinateLayout primitiveLayout(Geometry geometry) throws GeometryCodecException {
        if (geometry instanceof Point point) {
            return layoutOf(point.getCoordinateSequence());
        }
        if (geometry instanceof CompoundCurve compoundCurve) {
            return sharedLayout(compoundCurve.getComponents());
        }
        if (geometry instanceof LineString line) {
            return layoutOf(line.getCoordinateSequence());
        }
        if (geometry instanceof CurvePolygon curvePolygon) {
            return sharedLayout(curvePolygon.getCurveRings());
        }
        if (geometry instanceof Polygon polygon) {
            List<Geometry> rings = new ArrayList<>();
            rings.add(polygon.getExteriorRing());
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                rings.add(polygon.getInteriorRingN(i));
            }
            return sharedLayout(rings);
        }
        throw new GeometryCodecException(GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
                "No primitive layout for " + geometry.getGeometryType());
    }

    /**
     * A collection, multi types included, takes the one layout that all its members share, found
     * recursively, and XY when it is empty. Anything else takes its primitive layout.
     */
    public static CoordinateLayout aggregateLayout(Geometry geometry) throws GeometryCodecException {
        if (geometry instanceof GeometryCollection) {
            return sharedLayout(members(geometry));
        }
        return primitiveLayout(geometry);
    }

    public static void validateRepresentable(Geometry geometry) throws GeometryCodecException {
        validateRepresentable(geometry, GeometryReadLimits.defaults());
    }

    /**
     * Throws unless every level of the tree can be written under one header layout, and unless no
     * GEOMETRYCOLLECTION nesting goes deeper than maxDepth. Depth is counted as CurveWktReader
     * counts collections: the top is 1, and only the members of a plain geometry collection, not
     * those of a multi type, are one deeper.
     */
    public static void validateRepresentable(Geometry geometry, GeometryReadLimits limits)
            throws GeometryCodecException {
        validate(geometry, 1, limits);
    }

    private static void validate(Geometry geometry, int depth, GeometryReadLimits limits)
            throws GeometryCodecException {
        if (depth > limits.maxDepth()) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
                    "Geometry nesting depth limit of " + limits.maxDepth() + " exceeded");
        }
        if (!(geometry instanceof GeometryCollection)) {
            primitiveLayout(geometry);
            return;
        }
        aggregateLayout(geometry);
        // Multi types extend GeometryCollection, so only the exact class nests one level deeper.
        int memberDepth = geometry.getClass() == GeometryCollection.class ? depth + 1 : depth;
        for (Geometry member : members(geometry)) {
            validate(member, memberDepth, limits);
        }
    }

    private static List<Geometry> members(Geometry collection) {
        List<Geometry> members = new ArrayList<>();
        for (int i = 0; i < collection.getNumGeometries(); i++) {
            members.add(collection.getGeometryN(i));
        }
        return members;
    }

    private static CoordinateLayout sharedLayout(List<? extends Geometry> members) throws GeometryCodecException {
        CoordinateLayout shared = null;
        for (Geometry member : members) {
            CoordinateLayout layout = aggregateLayout(member);
            if (shared != null && shared != layout) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                        "Mixed coordinate layouts " + shared + " and " + layout + " under one header");
            }
            shared = layout;
        }
        return shared == null ? CoordinateLayout.XY : shared;
    }
}
