package com.lansavex.hop.gis.geometry.curve;

import java.util.List;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * A polygon whose rings may be circular strings or compound curves. The first ring is the shell,
 * the others holes. It keeps the rings as given for output, while its JTS rings are linear rings
 * of their coordinates, so area and the like work on the approximation.
 */
public class CurvePolygon extends Polygon {

    private static final long serialVersionUID = 1L;

    private final List<LineString> curveRings;

    public CurvePolygon(List<LineString> rings, GeometryFactory factory) {
        super(linearRing(rings.get(0), factory),
                rings.subList(1, rings.size()).stream()
                        .map(ring -> linearRing(ring, factory))
                        .toArray(LinearRing[]::new),
                factory);
        this.curveRings = List.copyOf(rings);
    }

    public List<LineString> getCurveRings() {
        return curveRings;
    }

    /**
     * A LinearRing is used as it is; any other ring's coordinates are copied, so the polygon does
     * not share a sequence with the curve.
     */
    private static LinearRing linearRing(LineString ring, GeometryFactory factory) {
        if (ring instanceof LinearRing linearRing) {
            return linearRing;
        }
        return new LinearRing(ring.getCoordinateSequence().copy(), factory);
    }
}
