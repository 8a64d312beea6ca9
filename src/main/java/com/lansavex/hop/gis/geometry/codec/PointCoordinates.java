package com.lansavex.hop.gis.geometry.codec;

import java.util.Objects;

/**
 * Point coordinate tuple with an explicit dimensional layout.
 */
public record PointCoordinates(Double x, Double y, Double z, Double m, CoordinateLayout layout) {

    /**
     * The layout is required; any ordinate may be null.
     */
    public PointCoordinates {
        Objects.requireNonNull(layout, "layout");
    }
}
