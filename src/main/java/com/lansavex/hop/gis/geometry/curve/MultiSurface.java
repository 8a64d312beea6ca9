package com.lansavex.hop.gis.geometry.curve;

import java.util.List;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

/**
 * A collection of polygons and curve polygons. Its JTS members are the surfaces themselves, so
 * their linear approximations serve area and the like.
 */
public class MultiSurface extends MultiPolygon {

    private static final long serialVersionUID = 1L;

    private final List<Polygon> surfaces;

    public MultiSurface(List<Polygon> surfaces, GeometryFactory factory) {
        super(surfaces.toArray(Polygon[]::new), factory);
        this.surfaces = List.copyOf(surfaces);
    }

    public List<Polygon> getSurfaces() {
        return surfaces;
    }
}
