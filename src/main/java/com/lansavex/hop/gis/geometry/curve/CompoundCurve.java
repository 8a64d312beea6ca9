package com.lansavex.hop.gis.geometry.curve;

import java.util.List;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequences;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/**
 * Connected lines and circular strings written as one curve. Its JTS coordinates are its
 * components' coordinates joined, each junction vertex once.
 */
public class CompoundCurve extends LineString {

    private static final long serialVersionUID = 1L;

    private final List<LineString> components;

    public CompoundCurve(List<LineString> components, GeometryFactory factory) {
        super(join(components, factory), factory);
        this.components = List.copyOf(components);
    }

    public List<LineString> getComponents() {
        return components;
    }

    /**
     * The joined sequence takes the first component's dimension and measures; the components are
     * expected to share them (GeometryLayoutSupport refuses a mix).
     */
    private static CoordinateSequence join(List<LineString> components, GeometryFactory factory) {
        int size = 0;
        for (LineString component : components) {
            size += component.getNumPoints() - (size == 0 ? 0 : Math.min(1, component.getNumPoints()));
        }
        CoordinateSequence first = components.isEmpty()
                ? factory.getCoordinateSequenceFactory().create(0, 2, 0)
                : components.get(0).getCoordinateSequence();
        CoordinateSequence joined = factory.getCoordinateSequenceFactory()
                .create(size, first.getDimension(), first.getMeasures());
        int position = 0;
        for (LineString component : components) {
            CoordinateSequence sequence = component.getCoordinateSequence();
            int skip = position == 0 ? 0 : Math.min(1, sequence.size());
            CoordinateSequences.copy(sequence, skip, joined, position, sequence.size() - skip);
            position += sequence.size() - skip;
        }
        return joined;
    }
}
