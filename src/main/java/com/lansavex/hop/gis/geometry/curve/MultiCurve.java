package com.lansavex.hop.gis.geometry.curve;

import java.util.List;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;

/**
 * A collection of lines, circular strings and compound curves. Its JTS members are the curves
 * themselves, so their linear approximations serve length and the like.
 */
public class MultiCurve extends MultiLineString {

    private static final long serialVersionUID = 1L;

    private final List<LineString> curves;

    public MultiCurve(List<LineString> curves, GeometryFactory factory) {
        super(curves.toArray(LineString[]::new), factory);
        this.curves = List.copyOf(curves);
    }

    public List<LineString> getCurves() {
        return curves;
    }
}
