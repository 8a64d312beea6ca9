package com.lansavex.hop.gis.geometry.curve;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Coordinates;

/**
 * A circular arc given by three control points: it starts at the first, passes through the second
 * and ends at the third.
 */
public final class ArcSegment implements CurveSegment {

    private static final double FULL_TURN = 2.0D * Math.PI;

    private final Coordinate start;

    private final Coordinate mid;

    private final Coordinate end;

    private final double centerX;

    private final double centerY;

    private final double radius;

    private final double startAngle;

    /**
     * Signed: positive runs counter-clockwise. Zero marks collinear controls, which have no circle.
     */
    private final double sweep;

    public ArcSegment(Coordinate start, Coordinate mid, Coordinate end) {
        this.start = start;
        this.mid = mid;
        this.end = end;
        double bx = mid.x - start.x;
        double by = mid.y - start.y;
        double cx = end.x - start.x;
        double cy = end.y - start.y;
        boolean closed = cx == 0.0D && cy == 0.0D;
        double cross = bx * cy - by * cx;
        if (closed && (bx != 0.0D || by != 0.0D)) {
            // Start and end coincide: the full circle whose diameter runs from start to mid.
            centerX = start.x + bx / 2.0D;
            centerY = start.y + by / 2.0D;
            sweep = FULL_TURN;
        } else if (closed || cross == 0.0D) {
            centerX = Double.NaN;
            centerY = Double.NaN;
            sweep = 0.0D;
        } else {
            // Circumcentre relative to start, from the perpendicular bisectors of the two chords.
            double b2 = bx * bx + by * by;
            double c2 = cx * cx + cy * cy;
            double d = 2.0D * cross;
            centerX = start.x + (cy * b2 - by * c2) / d;
            centerY = start.y + (bx * c2 - cx * b2) / d;
            double endAngle = Math.atan2(end.y - centerY, end.x - centerX);
            double turn = endAngle - Math.atan2(start.y - centerY, start.x - centerX);
            // A counter-clockwise triangle start-mid-end means the arc runs counter-clockwise.
            if (cross > 0.0D) {
                sweep = turn <= 0.0D ? turn + FULL_TURN : turn;
            } else {
                sweep = turn >= 0.0D ? turn - FULL_TURN : turn;
            }
        }
        radius = Math.hypot(start.x - centerX, start.y - centerY);
        startAngle = Math.atan2(start.y - centerY, start.x - centerX);
    }

    @Override
    public Coordinate getStartPoint() {
        return start;
    }

    @Override
    public Coordinate getEndPoint() {
        return end;
    }

    /**
     * Points on the circle from start through mid to end, evenly spaced by angle, with
     * ceil(|sweep| / radianTolerance) segments. The ends are copies of start and end, so arcs that
     * share a control meet exactly. Z and M run linearly by swept angle from start to end.
     * Collinear controls have no circle and are returned as they are.
     */
    @Override
    public Coordinate[] linearize(double radianTolerance) {
        long segments = segmentCount(radianTolerance);
        if (sweep == 0.0D) {
            return new Coordinate[] {start.copy(), mid.copy(), end.copy()};
        }
        int count = (int) segments + 1;
        boolean hasZ = Coordinates.hasZ(start);
        boolean hasM = Coordinates.measures(start) > 0;
        Coordinate[] points = new Coordinate[count];
        points[0] = start.copy();
        for (int i = 1; i < count - 1; i++) {
            double fraction = (double) i / segments;
            double angle = startAngle + sweep * fraction;
            // copy keeps the controls' coordinate class, which decides whether Z and M exist.
            Coordinate point = start.copy();
            point.setX(centerX + radius * Math.cos(angle));
            point.setY(centerY + radius * Math.sin(angle));
            if (hasZ) {
                point.setZ(start.getZ() + (end.getZ() - start.getZ()) * fraction);
            }
            if (hasM) {
                point.setM(start.getM() + (end.getM() - start.getM()) * fraction);
            }
            points[i] = point;
        }
        points[count - 1] = end.copy();
        return points;
    }

    /**
     * The number of points linearize returns, worked out without making them. A count past limit
     * is returned as limit + 1 (or Long.MAX_VALUE), so a tiny tolerance cannot overflow.
     *
     * @throws IllegalArgumentException if the tolerance is not a positive finite number
     */
    public long linearizedCoordinateCount(double radianTolerance, long limit) {
        double count = segmentCount(radianTolerance) + 1.0D;
        if (count <= limit) {
            return (long) count;
        }
        return limit == Long.MAX_VALUE ? limit : limit + 1L;
    }

    private long segmentCount(double radianTolerance) {
        if (!(radianTolerance > 0.0D) || Double.isInfinite(radianTolerance)) {
            throw new IllegalArgumentException("Radian tolerance must be a positive finite number: " + radianTolerance);
        }
        // Collinear controls make two segments, the controls themselves.
        return sweep == 0.0D ? 2L : (long) Math.ceil(Math.abs(sweep) / radianTolerance);
    }
}
