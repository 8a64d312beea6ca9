package com.lansavex.hop.gis.geometry.curve;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/**
 * A chain of circular arcs (controls 0-1-2, 2-3-4, ...). It keeps its control points for output,
 * while its JTS coordinates are the arcs linearized, so length, envelope and the like work.
 */
public class CircularString extends LineString {

    private static final long serialVersionUID = 1L;

    /**
     * The tolerance arcs are linearized at. CurveWktReader charges its curve-vertex budget at this
     * tolerance too, so the budget counts the vertices that are built.
     */
    static final double RADIAN_TOLERANCE = 0.001D;

    private final CoordinateSequence controls;

    public CircularString(CoordinateSequence controls, GeometryFactory factory) {
        super(linearize(controls, factory), factory);
        this.controls = controls;
    }

    public CoordinateSequence getControlPointSequence() {
        return controls;
    }

    public Coordinate[] getControlPoints() {
        return controls.toCoordinateArray();
    }

    private static CoordinateSequence linearize(CoordinateSequence controls, GeometryFactory factory) {
        Coordinate[] points = controls.toCoordinateArray();
        List<Coordinate> line = new ArrayList<>();
        for (int i = 0; i + 2 < points.length; i += 2) {
            Coordinate[] arc = new ArcSegment(points[i], points[i + 1], points[i + 2]).linearize(RADIAN_TOLERANCE);
            // Each arc after the first starts on the previous arc's last vertex; keep it once.
            for (int j = line.isEmpty() ? 0 : 1; j < arc.length; j++) {
                line.add(arc[j]);
            }
        }
        CoordinateSequence sequence = factory.getCoordinateSequenceFactory()
                .create(line.size(), controls.getDimension(), controls.getMeasures());
        int mIndex = controls.getDimension() - controls.getMeasures();
        for (int i = 0; i < line.size(); i++) {
            Coordinate point = line.get(i);
            sequence.setOrdinate(i, CoordinateSequence.X, point.getX());
            sequence.setOrdinate(i, CoordinateSequence.Y, point.getY());
            if (sequence.hasZ()) {
                sequence.setOrdinate(i, CoordinateSequence.Z, point.getZ());
            }
            if (sequence.hasM()) {
                sequence.setOrdinate(i, mIndex, point.getM());
            }
        }
        return sequence;
    }
}
