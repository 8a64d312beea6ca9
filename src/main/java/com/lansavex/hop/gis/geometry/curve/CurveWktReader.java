/*
 * Parses Well-Known Text, including the curve types CIRCULARSTRING, COMPOUNDCURVE, CURVEPOLYGON,
 * MULTICURVE and MULTISURFACE, into JTS geometries built with one GeometryFactory. read strips the
 * text, wraps it in a WktTokenCursor and a fresh ReadContext, and hands both to readGeometry.
 * readGeometry reads the type word and an optional Z/M/ZM marker, then either builds an EMPTY
 * geometry or dispatches to a body reader that consumes parentheses and coordinates through
 * readSequenceValues and readCoordinateValues. A declared layout flows downward as the "inherited"
 * argument, and a LayoutState binds sibling members to the first member's layout. The reader
 * enforces limits on nesting depth, component count, coordinate count and materialized curve
 * vertices, requires end of input after the geometry, and then validates the result through
 * GeometryLayoutSupport.
 */
package com.lansavex.hop.gis.geometry.curve;

import com.lansavex.hop.gis.geometry.codec.CoordinateLayout;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecException;
import com.lansavex.hop.gis.geometry.codec.GeometryLayoutSupport;
import com.lansavex.hop.gis.geometry.codec.GeometryReadLimits;
import com.lansavex.hop.gis.geometry.curve.WktTokenCursor.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Each read call gets its own cursor and ReadContext, so limit counters never carry over from one
 * call to the next; the two fields are the only state kept between calls.
 */
public final class CurveWktReader {

    /**
     * Builds every geometry and coordinate sequence this reader returns, either through its create
     * methods or as the factory handed to constructors.
     */
    private final GeometryFactory factory;

    /**
     * Read by the depth checks, by each ReadContext for its counters, and by the final
     * representability check in read.
     */
    private final GeometryReadLimits limits;

    public CurveWktReader() {
        this(new GeometryFactory(), GeometryReadLimits.defaults());
    }

    public CurveWktReader(GeometryFactory factory) {
        this(factory, GeometryReadLimits.defaults());
    }

    public CurveWktReader(GeometryFactory factory, GeometryReadLimits limits) {
        // A null factory or null limits falls back to a default, so neither field is ever null
        // after construction.
        this.factory = factory == null ? new GeometryFactory() : factory;
        this.limits = limits == null ? GeometryReadLimits.defaults() : limits;
    }

    /**
     * Null or blank input returns null instead of throwing. All other input must hold exactly one
     * geometry: parsing starts at depth 1 with no inherited layout, and the EOF check rejects
     * trailing tokens, so "POINT (1 2) X" fails after the point itself parses.
     */
    public Geometry read(String wkt) throws GeometryCodecException {
        if (wkt == null || wkt.isBlank()) {
            return null;
        }
        String text = wkt.strip();
        WktTokenCursor in = new WktTokenCursor(text);
        ReadContext context = new ReadContext(limits);
        Geometry geometry = readGeometry(in, context, 1, null);
        in.expect(Kind.EOF, "end of input");
        // Runs only after the whole text has parsed, so it sees the finished geometry tree rather
        // than partial members.
        GeometryLayoutSupport.validateRepresentable(geometry, limits);
        return geometry;
    }

    /**
     * Reads one tagged geometry (type word, optional marker, then EMPTY or a body) and returns it
     * with the cursor positioned just past it. The top-level geometry and GEOMETRYCOLLECTION
     * members come through here. Members of the multi and curve types are read by the body readers
     * directly.
     */
    private Geometry readGeometry(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout inherited) throws GeometryCodecException {
        // Depth starts at 1, so with maxDepth 2 a top-level collection (depth 1) may hold a member
        // (depth 2), but a collection nested inside that member fails at depth 3.
        if (depth > limits.maxDepth()) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
                    "WKT nesting depth limit of " + limits.maxDepth() + " exceeded");
        }
        // Counted before the type word is checked, so each readGeometry call uses one component
        // slot even if it then fails.
        context.component();
        // Captured before expectWord advances, so the error offsets below point at the type word
        // itself.
        WktTokenCursor.Token typeToken = in.current();
        String typeWord = in.expectWord("Geometry type");
        GeometryType type = GeometryType.fromWord(typeWord);
        if (type == null) {
            // TIN, TRIANGLE and POLYHEDRALSURFACE get the unsupported-geometry code; any other
            // unknown word is reported as invalid WKT.
            if (GeometryType.isKnownUnsupported(typeWord)) {
                throw new GeometryCodecException(
                        GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
                        "Unsupported geometry type: " + typeWord,
                        typeToken.offset());
            }
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_INVALID_WKT,
                    "Unknown geometry type: " + typeWord,
                    typeToken.offset());
        }

        // A marker written on this geometry takes precedence; without one the layout comes from
        // the enclosing geometry and may still be null, which lets the coordinates decide.
        CoordinateLayout marker = readOptionalLayout(in);
        CoordinateLayout layout = marker != null ? marker : inherited;
        // Checked after the marker, so "POINT Z EMPTY" keeps the XYZ layout in its empty sequence.
        if (in.wordIs("EMPTY")) {
            in.advance();
            return empty(type, layout);
        }
        return switch (type) {
            case POINT -> readPointBody(in, context, layout);
            case LINESTRING -> readLineBody(in, context, layout);
            case POLYGON -> readPolygonBody(in, context, layout);
            case MULTIPOINT -> readMultiPointBody(in, context, layout);
            case MULTILINESTRING -> readMultiLineStringBody(in, context, layout);
            case MULTIPOLYGON -> readMultiPolygonBody(in, context, layout);
            case GEOMETRYCOLLECTION -> readCollectionBody(in, context, depth, layout);
            case CIRCULARSTRING -> readCircularStringBody(in, context, layout);
            case COMPOUNDCURVE -> readCompoundCurveBody(in, context, depth, layout);
            case CURVEPOLYGON -> readCurvePolygonBody(in, context, depth, layout);
            case MULTICURVE -> readMultiCurveBody(in, context, depth, layout);
            case MULTISURFACE -> readMultiSurfaceBody(in, context, depth, layout);
        };
    }

    /**
     * Consumes the next token only when it is Z, M or ZM, in any letter case, and returns null
     * otherwise. For example, in "POINT EMPTY" the word EMPTY is left for the caller to see.
     */
    private CoordinateLayout readOptionalLayout(WktTokenCursor in) throws GeometryCodecException {
        if (!in.is(Kind.WORD)) {
            return null;
        }
        String word = in.current().text();
        if (word.equalsIgnoreCase("Z")) {
            in.advance();
            return CoordinateLayout.XYZ;
        }
        if (word.equalsIgnoreCase("M")) {
            in.advance();
            return CoordinateLayout.XYM;
        }
        if (word.equalsIgnoreCase("ZM")) {
            in.advance();
            return CoordinateLayout.XYZM;
        }
        return null;
    }

    private Geometry empty(GeometryType type, CoordinateLayout layout) throws GeometryCodecException {
        // With no marker and nothing inherited, an empty geometry is XY. Point, LineString and
        // Polygon keep any layout through the dimension of their empty sequence, while the multi
        // and collection types have no coordinates to hold one, so "MULTIPOINT Z EMPTY" is
        // rejected.
        CoordinateLayout actual = layout == null ? CoordinateLayout.XY : layout;
        return switch (type) {
            case POINT -> new Point(emptySequence(actual), factory);
            case LINESTRING -> factory.createLineString(emptySequence(actual));
            case POLYGON -> createEmptyPolygon(actual);
            case MULTIPOINT -> {
                requireXyEmpty(actual, type);
                yield factory.createMultiPoint(new Point[0]);
            }
            case MULTILINESTRING -> {
                requireXyEmpty(actual, type);
                yield factory.createMultiLineString(new LineString[0]);
            }
            case MULTIPOLYGON -> {
                requireXyEmpty(actual, type);
                yield factory.createMultiPolygon(new Polygon[0]);
            }
            case GEOMETRYCOLLECTION -> {
                requireXyEmpty(actual, type);
                yield factory.createGeometryCollection(new Geometry[0]);
            }
            // These three curve types always fail when empty, whatever the layout.
            case CIRCULARSTRING, COMPOUNDCURVE, CURVEPOLYGON -> throw unsupportedEmptyCurve(type);
            case MULTICURVE -> {
                requireXyEmpty(actual, type);
                yield new MultiCurve(List.of(), factory);
            }
            case MULTISURFACE -> {
                requireXyEmpty(actual, type);
                yield new MultiSurface(List.of(), factory);
            }
        };
    }

    /**
     * Allows only XY for empty containers, because they have no sequence to record Z or M.
     */
    private void requireXyEmpty(CoordinateLayout layout, GeometryType type) throws GeometryCodecException {
        if (layout != CoordinateLayout.XY) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                    "Empty " + type + " cannot retain declared layout " + layout);
        }
    }

    private GeometryCodecException unsupportedEmptyCurve(GeometryType type) {
        return new GeometryCodecException(
                GeometryCodecErrorCode.GC_UNSUPPORTED_EMPTY_CURVE,
                "Empty " + type + " is not representable");
    }

    /**
     * Takes exactly one coordinate between the parentheses. "POINT ()" fails at the check below,
     * and "POINT (1 2, 3 4)" fails when the comma is found where ")" is expected.
     */
    private Point readPointBody(WktTokenCursor in, ReadContext context, CoordinateLayout expected)
            throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("POINT requires one coordinate", in);
        }
        Coord coordinate = readCoordinateValues(in, expected, context);
        in.expect(Kind.RPAREN, ")");
        return createPoint(coordinate);
    }

    /**
     * The opening parenthesis is consumed here and the closing one by readSequenceValues.
     * requireLineSize then rejects a single coordinate, because a non-empty line needs two.
     */
    private LineString readLineBody(WktTokenCursor in, ReadContext context, CoordinateLayout expected)
            throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        SequenceData sequence = readSequenceValues(in, expected, context);
        requireLineSize(sequence, "LINESTRING");
        return factory.createLineString(createSequence(sequence));
    }

    /**
     * The first ring is the shell. Its layout, taken from the built sequence, becomes the expected
     * layout for each hole, so after a three-ordinate shell every hole coordinate is read as XYZ,
     * and a hole written with two ordinates runs into a comma or ")" where Z was expected.
     */
    private Polygon readPolygonBody(WktTokenCursor in, ReadContext context, CoordinateLayout expected)
            throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("POLYGON requires at least one ring", in);
        }
        CoordinateSequence shell = readRingSequence(in, context, expected);
        CoordinateLayout ringLayout = layoutOf(shell);
        List<LinearRing> holes = new ArrayList<>();
        while (in.is(Kind.COMMA)) {
            in.advance();
            holes.add(createLinearRing(readRingSequence(in, context, ringLayout)));
        }
        in.expect(Kind.RPAREN, ")");
        return factory.createPolygon(createLinearRing(shell), holes.toArray(LinearRing[]::new));
    }

    /**
     * Reads one parenthesised ring and requires at least four coordinates with equal first and
     * last X and Y. Z and M are not compared. Because the whole sequence has already been
     * consumed, error offsets here point just past the ring's ")".
     */
    private CoordinateSequence readRingSequence(WktTokenCursor in, ReadContext context, CoordinateLayout expected)
            throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        SequenceData sequence = readSequenceValues(in, expected, context);
        if (sequence.values().size() < 4) {
            throw invalid("Linear ring requires at least four coordinates", in);
        }
        CoordinateSequence coordinates = createSequence(sequence);
        if (!isClosed(coordinates)) {
            throw invalid("Linear ring is not closed", in);
        }
        return coordinates;
    }

    /**
     * Consecutive arcs share their end and start controls, so 3 controls make one arc, 5 make two,
     * and so on; 4 controls would leave a dangling half-arc and are rejected. The arcs' linearized
     * size is charged to the budget before the curve is built.
     */
    private CircularString readCircularStringBody(
            WktTokenCursor in,
            ReadContext context,
            CoordinateLayout expected) throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        SequenceData sequence = readSequenceValues(in, expected, context);
        if (sequence.values().size() < 3 || sequence.values().size() % 2 == 0) {
            throw invalid("CIRCULARSTRING requires an odd number of at least three controls", in);
        }
        CoordinateSequence coordinates = createSequence(sequence);
        consumeCurveMaterialization(context, toCoordinates(coordinates));
        return new CircularString(coordinates, factory);
    }

    /**
     * Reads comma-separated curve members and requires each to start, in X and Y, where the
     * previous one ended. The first member's layout binds all later members through the
     * LayoutState.
     */
    private CompoundCurve readCompoundCurveBody(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout inherited) throws GeometryCodecException {
        // Compound curves nest without passing through readGeometry, so each checks its own depth.
        if (depth > limits.maxDepth()) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
                    "WKT nesting depth limit of " + limits.maxDepth() + " exceeded");
        }
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("COMPOUNDCURVE requires at least one component", in);
        }
        List<LineString> components = new ArrayList<>();
        LayoutState state = new LayoutState();
        Coordinate firstPoint = null;
        Coordinate previousEnd = null;
        while (true) {
            // The first member sees only the inherited layout; every later member is read with the
            // first member's layout as expected.
            LineString component = readCurveMember(in, context, depth, memberLayout(state, inherited));
            // An empty component has no ends, so it cannot connect to its neighbours.
            if (component.isEmpty()) {
                throw invalid("COMPOUNDCURVE component must not be empty", in);
            }
            Coordinate componentFirst = firstPoint(component);
            Coordinate componentLast = lastPoint(component);
            // For example, "(0 0, 1 1)" followed by "CIRCULARSTRING (1 1, 2 0, 3 1)" connects,
            // while a following member starting at "1 2" is rejected.
            if (previousEnd != null && !same2D(previousEnd, componentFirst)) {
                throw invalid("COMPOUNDCURVE components are not connected", in);
            }
            if (firstPoint == null) {
                firstPoint = componentFirst;
            }
            previousEnd = componentLast;
            components.add(component);
            // Recorded only after the connection check, so a disconnected member fails for that
            // reason before any layout conflict is reported.
            state.accept(GeometryLayoutSupport.primitiveLayout(component));
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        // Charges the raw point counts of all members, added to whatever arc charges
        // readCircularStringBody already made while the members were read.
        consumeCompoundMaterialization(context, components);
        return new CompoundCurve(components, factory);
    }

    /**
     * Reads comma-separated rings through readCurveRing; each must be closed, and the first ring's
     * layout binds the rest through the LayoutState.
     */
    private CurvePolygon readCurvePolygonBody(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout inherited) throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("CURVEPOLYGON requires at least one ring", in);
        }
        List<LineString> rings = new ArrayList<>();
        LayoutState state = new LayoutState();
        while (true) {
            LineString ring = readCurveRing(in, context, depth, memberLayout(state, inherited));
            // Taken before the closure check, but recorded in the state only after the ring has
            // passed it.
            CoordinateLayout ringLayout = GeometryLayoutSupport.primitiveLayout(ring);
            if (!isClosed(ring)) {
                throw invalid("CURVEPOLYGON ring is not closed", in);
            }
            state.accept(ringLayout);
            rings.add(ring);
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        // Charged once for all rings together, after every ring has been read and checked.
        consumeCurvePolygonMaterialization(context, rings);
        return new CurvePolygon(rings, factory);
    }

    /**
     * Reads one member of a compound curve or multicurve. A bare "(" is a plain line; otherwise a
     * type word comes first, then an optional marker. Only LINESTRING may be EMPTY. A nested
     * COMPOUNDCURVE is read one level deeper, so its own depth check counts this nesting.
     */
    private LineString readCurveMember(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout expected) throws GeometryCodecException {
        if (in.is(Kind.LPAREN)) {
            return readLineBody(in, context, expected);
        }
        if (!in.is(Kind.WORD)) {
            throw invalid("Curve member expected", in);
        }
        String word = in.current().text();
        // The word is consumed before it is checked, so an unknown word is reported at the token
        // after it.
        in.advance();
        CoordinateLayout marker = readOptionalLayout(in);
        CoordinateLayout actual = marker != null ? marker : expected;
        // A marker must agree with the layout already fixed by the parent or by earlier members.
        // For example, inside "MULTICURVE Z", a member written "CIRCULARSTRING M" fails here.
        if (marker != null && expected != null && marker != expected) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                    "Curve member layout " + marker + " conflicts with " + expected);
        }
        if (in.wordIs("EMPTY")) {
            in.advance();
            if (word.equalsIgnoreCase("LINESTRING")) {
                return factory.createLineString(emptySequence(
                        actual == null ? CoordinateLayout.XY : actual));
            }
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_EMPTY_CURVE,
                    "Empty " + word.toUpperCase(Locale.ROOT) + " is not representable");
        }
        if (word.equalsIgnoreCase("LINESTRING")) {
            return readLineBody(in, context, actual);
        }
        if (word.equalsIgnoreCase("CIRCULARSTRING")) {
            return readCircularStringBody(in, context, actual);
        }
        if (word.equalsIgnoreCase("COMPOUNDCURVE")) {
            return readCompoundCurveBody(in, context, depth + 1, actual);
        }
        throw invalid("Invalid curve member: " + word, in);
    }

    /**
     * Like readCurveMember, but each accepted ring is also required to be closed. The bare "("
     * form and LINESTRING become LinearRings, while circular and compound rings are returned as
     * read.
     */
    private LineString readCurveRing(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout expected) throws GeometryCodecException {
        if (in.is(Kind.LPAREN)) {
            in.advance();
            // Reads as readRingSequence does: the opening parenthesis is consumed here, and at
            // least four coordinates are needed before closure is tested.
            SequenceData sequence = readSequenceValues(in, expected, context);
            if (sequence.values().size() < 4) {
                throw invalid("CURVEPOLYGON ring requires at least four coordinates", in);
            }
            CoordinateSequence coordinates = createSequence(sequence);
            if (!isClosed(coordinates)) {
                throw invalid("CURVEPOLYGON ring is not closed", in);
            }
            return createLinearRing(coordinates);
        }
        if (!in.is(Kind.WORD)) {
            throw invalid("Curve ring expected", in);
        }
        String word = in.current().text();
        in.advance();
        CoordinateLayout marker = readOptionalLayout(in);
        CoordinateLayout actual = marker != null ? marker : expected;
        if (marker != null && expected != null && marker != expected) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                    "Curve member layout " + marker + " conflicts with " + expected);
        }
        // An empty LINESTRING ring is returned here without a closure check; the caller's isClosed
        // check rejects it.
        if (in.wordIs("EMPTY")) {
            in.advance();
            if (word.equalsIgnoreCase("LINESTRING")) {
                return factory.createLineString(emptySequence(
                        actual == null ? CoordinateLayout.XY : actual));
            }
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_EMPTY_CURVE,
                    "Empty " + word.toUpperCase(Locale.ROOT) + " is not representable");
        }
        // Closure is checked here before copying into a LinearRing. As in the bare "(" form above,
        // fewer than four coordinates count as open.
        if (word.equalsIgnoreCase("LINESTRING")) {
            LineString line = readLineBody(in, context, actual);
            if (!isClosed(line)) {
                throw invalid("CURVEPOLYGON ring is not closed", in);
            }
            // Copies the sequence so that the ring does not share coordinate storage with the
            // temporary line.
            return createLinearRingFromLine(line);
        }
        if (word.equalsIgnoreCase("CIRCULARSTRING")) {
            CircularString curve = readCircularStringBody(in, context, actual);
            if (!isClosed(curve)) {
                throw invalid("CURVEPOLYGON ring is not closed", in);
            }
            return curve;
        }
        if (word.equalsIgnoreCase("COMPOUNDCURVE")) {
            // A compound ring goes one level deeper, so readCompoundCurveBody's depth check counts
            // the ring as a nesting level.
            CompoundCurve curve = readCompoundCurveBody(in, context, depth + 1, actual);
            if (!isClosed(curve)) {
                throw invalid("CURVEPOLYGON ring is not closed", in);
            }
            return curve;
        }
        throw invalid("Invalid curve ring: " + word, in);
    }

    /**
     * Accepts four member forms: EMPTY, "POINT [marker] (x y)", "(x y)" and bare "x y". Whichever
     * member comes first fixes the layout for the rest, even an EMPTY member.
     */
    private MultiPoint readMultiPointBody(WktTokenCursor in, ReadContext context, CoordinateLayout inherited)
            throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("MULTIPOINT requires at least one member", in);
        }
        List<Point> points = new ArrayList<>();
        LayoutState state = new LayoutState();
        while (true) {
            Point point;
            if (in.wordIs("EMPTY")) {
                in.advance();
                // An EMPTY member first in the list fixes the layout to the inherited one or to
                // XY. For example, "MULTIPOINT (EMPTY, 1 2 3)" then reads "1 2" as XY and fails on
                // the stray "3".
                CoordinateLayout layout = state.layout != null ? state.layout : inherited;
                layout = layout == null ? CoordinateLayout.XY : layout;
                state.accept(layout);
                point = new Point(emptySequence(layout), factory);
            } else if (in.wordIs("POINT")) {
                in.advance();
                CoordinateLayout marker = readOptionalLayout(in);
                // A marked POINT must agree with the earlier members and with the inherited
                // layout; an unmarked one takes whichever of the two is set.
                CoordinateLayout expected = checkMarker(state, inherited, marker);
                in.expect(Kind.LPAREN, "(");
                Coord coordinate = readCoordinateValues(in, expected, context);
                in.expect(Kind.RPAREN, ")");
                state.accept(coordinate.layout());
                point = createPoint(coordinate);
            } else if (in.is(Kind.LPAREN)) {
                in.advance();
                Coord coordinate = readCoordinateValues(
                        in, state.layout != null ? state.layout : inherited, context);
                in.expect(Kind.RPAREN, ")");
                state.accept(coordinate.layout());
                point = createPoint(coordinate);
            } else {
                // Unparenthesised form such as "MULTIPOINT (1 2, 3 4)", read directly from the
                // coordinate stream.
                Coord coordinate = readCoordinateValues(
                        in, state.layout != null ? state.layout : inherited, context);
                state.accept(coordinate.layout());
                point = createPoint(coordinate);
            }
            points.add(point);
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        return factory.createMultiPoint(points.toArray(Point[]::new));
    }

    /**
     * Members are "LINESTRING [marker] (...)" or a bare "(...)". An EMPTY member and "LINESTRING
     * EMPTY" are both rejected, because neither starts with a parenthesised sequence.
     */
    private MultiLineString readMultiLineStringBody(
            WktTokenCursor in,
            ReadContext context,
            CoordinateLayout inherited) throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("MULTILINESTRING requires at least one member", in);
        }
        List<LineString> lines = new ArrayList<>();
        LayoutState state = new LayoutState();
        while (true) {
            CoordinateLayout expected = state.layout != null ? state.layout : inherited;
            LineString line;
            if (in.wordIs("LINESTRING")) {
                in.advance();
                CoordinateLayout marker = readOptionalLayout(in);
                line = readLineBody(in, context, checkMarker(state, inherited, marker));
            } else if (in.is(Kind.LPAREN)) {
                line = readLineBody(in, context, expected);
            } else {
                throw invalid("MULTILINESTRING member expected", in);
            }
            // The layout of the built line, not the expected one, is recorded, so an inferred
            // first member fixes the layout for the members after it.
            state.accept(GeometryLayoutSupport.primitiveLayout(line));
            lines.add(line);
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        return factory.createMultiLineString(lines.toArray(LineString[]::new));
    }

    /**
     * Members are EMPTY, "POLYGON [marker] (...)" or a bare "(...)". An EMPTY member takes the
     * current expected layout or XY, and that layout then binds the remaining members.
     */
    private MultiPolygon readMultiPolygonBody(WktTokenCursor in, ReadContext context, CoordinateLayout inherited)
            throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("MULTIPOLYGON requires at least one member", in);
        }
        List<Polygon> polygons = new ArrayList<>();
        LayoutState state = new LayoutState();
        while (true) {
            CoordinateLayout expected = state.layout != null ? state.layout : inherited;
            Polygon polygon;
            if (in.wordIs("EMPTY")) {
                in.advance();
                CoordinateLayout layout = expected == null ? CoordinateLayout.XY : expected;
                state.accept(layout);
                polygon = createEmptyPolygon(layout);
            } else if (in.wordIs("POLYGON")) {
                in.advance();
                CoordinateLayout marker = readOptionalLayout(in);
                polygon = readPolygonBody(in, context, checkMarker(state, inherited, marker));
            } else if (in.is(Kind.LPAREN)) {
                polygon = readPolygonBody(in, context, expected);
            } else {
                throw invalid("MULTIPOLYGON member expected", in);
            }
            state.accept(GeometryLayoutSupport.primitiveLayout(polygon));
            polygons.add(polygon);
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        return factory.createMultiPolygon(polygons.toArray(Polygon[]::new));
    }

    /**
     * Members are read at this same depth; only a nested COMPOUNDCURVE member adds a level. Empty
     * LINESTRING members are accepted here, unlike inside a compound curve.
     */
    private MultiCurve readMultiCurveBody(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout inherited) throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("MULTICURVE requires at least one member", in);
        }
        List<LineString> curves = new ArrayList<>();
        LayoutState state = new LayoutState();
        while (true) {
            LineString curve = readCurveMember(in, context, depth, memberLayout(state, inherited));
            state.accept(GeometryLayoutSupport.primitiveLayout(curve));
            curves.add(curve);
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        return new MultiCurve(curves, factory);
    }

    /**
     * Members are EMPTY, POLYGON, CURVEPOLYGON or a bare "(...)" polygon, all held as Polygons and
     * bound to one layout through the LayoutState.
     */
    private MultiSurface readMultiSurfaceBody(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout inherited) throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("MULTISURFACE requires at least one member", in);
        }
        List<Polygon> surfaces = new ArrayList<>();
        LayoutState state = new LayoutState();
        while (true) {
            CoordinateLayout expected = memberLayout(state, inherited);
            Polygon surface;
            if (in.wordIs("EMPTY")) {
                in.advance();
                CoordinateLayout layout = expected == null ? CoordinateLayout.XY : expected;
                state.accept(layout);
                surface = createEmptyPolygon(layout);
            } else if (in.wordIs("POLYGON")) {
                in.advance();
                CoordinateLayout marker = readOptionalLayout(in);
                surface = readPolygonBody(in, context, checkMarker(state, inherited, marker));
            } else if (in.wordIs("CURVEPOLYGON")) {
                in.advance();
                CoordinateLayout marker = readOptionalLayout(in);
                // The cursor moves past EMPTY before the error is raised.
                if (in.wordIs("EMPTY")) {
                    in.advance();
                    throw new GeometryCodecException(
                            GeometryCodecErrorCode.GC_UNSUPPORTED_EMPTY_CURVE,
                            "Empty CURVEPOLYGON is not representable");
                }
                // Passing depth+1 makes compound rings inside this curve polygon count one more
                // level of nesting.
                surface = readCurvePolygonBody(in, context, depth + 1, checkMarker(state, inherited, marker));
            } else if (in.is(Kind.LPAREN)) {
                surface = readPolygonBody(in, context, expected);
            } else {
                throw invalid("MULTISURFACE member expected", in);
            }
            state.accept(GeometryLayoutSupport.primitiveLayout(surface));
            surfaces.add(surface);
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        return new MultiSurface(surfaces, factory);
    }

    /**
     * Each member is a full tagged geometry read through readGeometry one level deeper, so members
     * count as components and can themselves be collections. No LayoutState is kept here: each
     * member receives the collection's inherited layout and may carry its own marker.
     */
    private GeometryCollection readCollectionBody(
            WktTokenCursor in,
            ReadContext context,
            int depth,
            CoordinateLayout inherited) throws GeometryCodecException {
        in.expect(Kind.LPAREN, "(");
        if (in.is(Kind.RPAREN)) {
            throw invalid("GEOMETRYCOLLECTION requires at least one member", in);
        }
        List<Geometry> geometries = new ArrayList<>();
        while (true) {
            geometries.add(readGeometry(in, context, depth + 1, inherited));
            if (!in.is(Kind.COMMA)) {
                break;
            }
            in.advance();
        }
        in.expect(Kind.RPAREN, ")");
        return factory.createGeometryCollection(geometries.toArray(Geometry[]::new));
    }

    /**
     * Counts one coordinate, then reads X and Y. With a known layout it reads exactly that
     * layout's Z and M. Without one, it infers the layout from what follows: "1 2" gives XY, "1 2
     * 3" or "1 2 NaN" gives XYZ, and "1 2 3 4" is rejected, so an unmarked third ordinate is
     * always Z, never M.
     */
    private Coord readCoordinateValues(WktTokenCursor in, CoordinateLayout expected, ReadContext context)
            throws GeometryCodecException {
        context.coordinate();
        double x = readOrdinate(in, OrdinateRole.X);
        double y = readOrdinate(in, OrdinateRole.Y);
        if (expected != null) {
            double z = expected.hasZ() ? readOrdinate(in, OrdinateRole.Z) : Double.NaN;
            double m = expected.hasM() ? readOrdinate(in, OrdinateRole.M) : Double.NaN;
            return new Coord(expected, x, y, z, m);
        }
        if (isNumberOrNan(in)) {
            double z = readOrdinate(in, OrdinateRole.Z);
            if (isNumberOrNan(in)) {
                throw invalid("Four unmarked ordinates require a ZM layout marker", in);
            }
            return new Coord(CoordinateLayout.XYZ, x, y, z, Double.NaN);
        }
        return new Coord(CoordinateLayout.XY, x, y, Double.NaN, Double.NaN);
    }

    /**
     * Expects the opening parenthesis to be consumed already and consumes the closing one. The
     * first coordinate fixes the layout for every later one, so in "(1 2, 3 4 5)" the second
     * coordinate is read as XY and the stray "5" fails at the ")" check.
     */
    private SequenceData readSequenceValues(
            WktTokenCursor in,
            CoordinateLayout expected,
            ReadContext context) throws GeometryCodecException {
        if (in.is(Kind.RPAREN)) {
            throw invalid("Coordinate sequence must not be empty", in);
        }
        List<Coord> values = new ArrayList<>();
        Coord first = readCoordinateValues(in, expected, context);
        CoordinateLayout layout = first.layout();
        values.add(first);
        while (in.is(Kind.COMMA)) {
            in.advance();
            Coord next = readCoordinateValues(in, layout, context);
            if (next.layout() != layout) {
                throw invalid("Inconsistent ordinate count in coordinate sequence", in);
            }
            values.add(next);
        }
        in.expect(Kind.RPAREN, ")");
        return new SequenceData(layout, values);
    }

    /**
     * Returns one ordinate and advances past it. NaN is allowed only for Z and M. Infinity or Inf
     * words give the non-finite code, any other token is invalid WKT, and the role name labels the
     * number read and each error message.
     */
    private double readOrdinate(WktTokenCursor in, OrdinateRole role) throws GeometryCodecException {
        WktTokenCursor.Token token = in.current();
        if (token.kind() == Kind.NAN) {
            if (role == OrdinateRole.X || role == OrdinateRole.Y) {
                throw new GeometryCodecException(
                        GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                        "NaN is only allowed for Z/M ordinates",
                        token.offset());
            }
            in.advance();
            return Double.NaN;
        }
        if (token.kind() == Kind.NUMBER) {
            return in.number(role.name());
        }
        if (token.kind() == Kind.WORD && (token.text().equalsIgnoreCase("Infinity")
                || token.text().equalsIgnoreCase("Inf"))) {
            in.advance();
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                    role.name() + " ordinate must be finite",
                    token.offset());
        }
        throw invalid(role.name() + " ordinate expected", in);
    }

    /**
     * Only inspects the current token and never advances the cursor.
     */
    private boolean isNumberOrNan(WktTokenCursor in) throws GeometryCodecException {
        return in.is(Kind.NUMBER) || in.is(Kind.NAN);
    }

    /**
     * Builds a sequence with the layout's dimension and measure count, filled row by row from the
     * parsed values.
     */
    private CoordinateSequence createSequence(SequenceData data) {
        CoordinateSequence sequence = factory.getCoordinateSequenceFactory()
                .create(data.values().size(), data.layout().dimension(), data.layout().measures());
        for (int i = 0; i < data.values().size(); i++) {
            Coord value = data.values().get(i);
            sequence.setOrdinate(i, CoordinateSequence.X, value.x());
            sequence.setOrdinate(i, CoordinateSequence.Y, value.y());
            // X and Y always come first. Z and M go to the indexes the layout names.
            if (data.layout().hasZ()) {
                sequence.setOrdinate(i, data.layout().zIndex(), value.z());
            }
            if (data.layout().hasM()) {
                sequence.setOrdinate(i, data.layout().mIndex(), value.m());
            }
        }
        return sequence;
    }

    /**
     * The same row layout as createSequence, for a single coordinate, wrapped in a Point by the
     * factory.
     */
    private Point createPoint(Coord coordinate) {
        CoordinateSequence sequence = factory.getCoordinateSequenceFactory()
                .create(1, coordinate.layout().dimension(), coordinate.layout().measures());
        sequence.setOrdinate(0, CoordinateSequence.X, coordinate.x());
        sequence.setOrdinate(0, CoordinateSequence.Y, coordinate.y());
        if (coordinate.layout().hasZ()) {
            sequence.setOrdinate(0, coordinate.layout().zIndex(), coordinate.z());
        }
        if (coordinate.layout().hasM()) {
            sequence.setOrdinate(0, coordinate.layout().mIndex(), coordinate.m());
        }
        return factory.createPoint(sequence);
    }

    /**
     * Keeps the layout's dimension and measures, so an empty Point, LineString or Polygon still
     * carries a declared Z or M.
     */
    private CoordinateSequence emptySequence(CoordinateLayout layout) {
        return factory.getCoordinateSequenceFactory()
                .create(0, layout.dimension(), layout.measures());
    }

    /**
     * An empty shell and no holes give an empty Polygon that keeps the layout.
     */
    private Polygon createEmptyPolygon(CoordinateLayout layout) {
        LinearRing ring = new LinearRing(emptySequence(layout), factory);
        return new Polygon(ring, null, factory);
    }

    private LinearRing createLinearRing(CoordinateSequence sequence) {
        return new LinearRing(sequence, factory);
    }

    private LinearRing createLinearRingFromLine(LineString line) {
        return new LinearRing(line.getCoordinateSequence().copy(), factory);
    }

    private CoordinateLayout layoutOf(CoordinateSequence sequence) throws GeometryCodecException {
        return GeometryLayoutSupport.layoutOf(sequence);
    }

    /**
     * No cursor is passed, so these errors carry offset -1 instead of a token position.
     */
    private void requireLineSize(SequenceData sequence, String role) throws GeometryCodecException {
        if (sequence.values().size() == 1) {
            throw invalid("Non-empty " + role + " requires at least two coordinates", null);
        }
        if (sequence.values().isEmpty()) {
            throw invalid("Coordinate sequence must not be empty", null);
        }
    }

    /**
     * Closed means at least four points whose first and last X and Y compare equal under
     * Double.compare. Z and M are ignored, so (0 0 1, 1 0 1, 1 1 1, 0 0 5) is closed, but a ring
     * from 0 0 back to -0.0 0 is open, because Double.compare separates 0.0 from -0.0.
     */
    private static boolean isClosed(CoordinateSequence sequence) {
        int last = sequence.size() - 1;
        return sequence.size() >= 4
                && same2D(sequence.getX(0), sequence.getY(0), sequence.getX(last), sequence.getY(last));
    }

    private static boolean isClosed(LineString line) {
        // Lines of fewer than four points count as open, as coordinate sequences do, so such a
        // ring is refused before any LinearRing is built from it. This is how an empty LINESTRING
        // ring ends up rejected by readCurvePolygonBody.
        if (line.getNumPoints() < 4) {
            return false;
        }
        Coordinate first = firstPoint(line);
        Coordinate last = lastPoint(line);
        return same2D(first, last);
    }

    /**
     * Circular strings answer from their control points and compound curves from their first
     * member, recursively, so the point used is always an endpoint as written in the text.
     */
    private static Coordinate firstPoint(LineString line) {
        if (line instanceof CircularString circularString) {
            return circularString.getControlPoints()[0];
        }
        if (line instanceof CompoundCurve compoundCurve) {
            return firstPoint(compoundCurve.getComponents().get(0));
        }
        return line.getCoordinateN(0);
    }

    /**
     * Mirrors firstPoint: the last control point, or the last member's last point, recursively.
     */
    private static Coordinate lastPoint(LineString line) {
        if (line instanceof CircularString circularString) {
            Coordinate[] controls = circularString.getControlPoints();
            return controls[controls.length - 1];
        }
        if (line instanceof CompoundCurve compoundCurve) {
            List<LineString> components = compoundCurve.getComponents();
            return lastPoint(components.get(components.size() - 1));
        }
        return line.getCoordinateN(line.getNumPoints() - 1);
    }

    private static boolean same2D(Coordinate first, Coordinate second) {
        return same2D(first.x, first.y, second.x, second.y);
    }

    private static boolean same2D(double x1, double y1, double x2, double y2) {
        return Double.compare(x1, x2) == 0 && Double.compare(y1, y2) == 0;
    }

    /**
     * Once any member has fixed the layout it wins; before that the parent's layout, possibly
     * null, applies.
     */
    private CoordinateLayout memberLayout(LayoutState state, CoordinateLayout inherited) {
        return state.layout != null ? state.layout : inherited;
    }

    /**
     * Resolves the layout for a member that may carry its own marker. The marker must equal both
     * the layout fixed by earlier members and the inherited one. For example, "MULTIPOLYGON Z
     * (POLYGON M (...))" fails on the inherited check.
     */
    private CoordinateLayout checkMarker(
            LayoutState state,
            CoordinateLayout inherited,
            CoordinateLayout marker) throws GeometryCodecException {
        if (marker == null) {
            return memberLayout(state, inherited);
        }
        if (state.layout != null && state.layout != marker) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                    "Inconsistent coordinate layouts in multi/collection member");
        }
        if (inherited != null && inherited != marker) {
            throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                    "Member layout " + marker + " conflicts with inherited layout " + inherited);
        }
        return marker;
    }

    // Charges the vertex count of the linearized arcs against the remaining materialization budget.
    private void consumeCurveMaterialization(ReadContext context, Coordinate[] controls)
            throws GeometryCodecException {
        // The unused budget, clamped at zero once the counter has passed the limit.
        long remaining = context.remainingCurveVertices();
        // Adjacent arcs share an endpoint, so the count starts at 1 for the first control and each
        // arc adds its count minus its own start. Two arcs of 10 coordinates each give 1 + 9 + 9 =
        // 19.
        long total = 1L;
        // Steps two controls at a time (0-1-2, then 2-3-4), which the odd control count from the
        // caller always lets reach the last control exactly.
        for (int i = 0; i + 2 < controls.length; i += 2) {
            // The budget left for this arc after the vertices already counted for earlier arcs; it
            // is also passed as the cap on the arc's count.
            long available = remaining - (total - 1L);
            if (available < 0L) {
                throw limitExceeded();
            }
            long count;
            try {
                count = new ArcSegment(controls[i], controls[i + 1], controls[i + 2])
                        .linearizedCoordinateCount(CircularString.RADIAN_TOLERANCE, available);
            } catch (IllegalArgumentException e) {
                // A rejection from ArcSegment is reported as an exhausted budget, not as invalid
                // WKT.
                throw limitExceeded();
            }
            if (count > available) {
                throw limitExceeded();
            }
            total += count - 1L;
        }
        // Adds the total to the running counter, which checks it against the overall limit once
        // more.
        context.curveVertices(total);
    }

    /**
     * Charges the exact coordinate counts of all members, summed with overflow detection.
     */
    private void consumeCompoundMaterialization(ReadContext context, List<LineString> components)
            throws GeometryCodecException {
        long total = 0L;
        for (LineString component : components) {
            total = addCount(total, exactCoordinateCount(component));
        }
        context.curveVertices(total);
    }

    private void consumeCurvePolygonMaterialization(ReadContext context, List<LineString> rings)
            throws GeometryCodecException {
        long total = 0L;
        for (LineString ring : rings) {
            total = addCount(total, exactCoordinateCount(ring));
        }
        context.curveVertices(total);
    }

    /**
     * Counts the points as written: control points for a circular string, the sum over members for
     * a compound curve, and the vertex count otherwise. Nothing is linearized here.
     */
    private long exactCoordinateCount(LineString line) throws GeometryCodecException {
        if (line instanceof CircularString circularString) {
            return circularString.getControlPointSequence().size();
        }
        if (line instanceof CompoundCurve compoundCurve) {
            long total = 0L;
            for (LineString component : compoundCurve.getComponents()) {
                total = addCount(total, exactCoordinateCount(component));
            }
            return total;
        }
        return line.getNumPoints();
    }

    /**
     * Overflow of the long sum is reported as an exceeded limit rather than wrapping to a small or
     * negative count.
     */
    private static long addCount(long left, long right) throws GeometryCodecException {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException e) {
            throw limitExceeded();
        }
    }

    private static GeometryCodecException limitExceeded() {
        return new GeometryCodecException(
                GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
                "Curve materialization budget exceeded");
    }

    /**
     * Gives ArcSegment an array of coordinates, one per index of the sequence.
     */
    private static Coordinate[] toCoordinates(CoordinateSequence sequence) {
        Coordinate[] coordinates = new Coordinate[sequence.size()];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = sequence.getCoordinate(i);
        }
        return coordinates;
    }

    /**
     * Only builds the exception, which callers then throw. The offset is that of the token the
     * cursor currently holds, or -1 when no cursor is given.
     */
    private GeometryCodecException invalid(String message, WktTokenCursor in) throws GeometryCodecException {
        int offset = in == null ? -1 : in.current().offset();
        return new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_WKT, message, offset);
    }

    /**
     * Constant names spell the accepted WKT type words, so fromWord can map a word straight to a
     * constant.
     */
    private enum GeometryType {
        POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON,
        GEOMETRYCOLLECTION, CIRCULARSTRING, COMPOUNDCURVE, CURVEPOLYGON,
        MULTICURVE, MULTISURFACE;

        private static GeometryType fromWord(String word) {
            try {
                // Locale.ROOT keeps the upper-casing from depending on the default locale, so
                // "point" and "Point" both match POINT.
                return GeometryType.valueOf(word.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Picks out three words that are reported with the unsupported-geometry code rather than
         * as unknown WKT.
         */
        private static boolean isKnownUnsupported(String word) {
            String upper = word.toUpperCase(Locale.ROOT);
            return upper.equals("TIN")
                    || upper.equals("TRIANGLE")
                    || upper.equals("POLYHEDRALSURFACE");
        }
    }

    /**
     * Names appear in error messages and serve as the label passed when a number is read.
     */
    private enum OrdinateRole {
        X, Y, Z, M
    }

    /**
     * Z and M hold NaN when the layout lacks them; the builders read them only when the layout
     * says they exist.
     */
    private record Coord(CoordinateLayout layout, double x, double y, double z, double m) {
    }

    /**
     * The layout shared by all values, as fixed by the first coordinate of the sequence.
     */
    private record SequenceData(CoordinateLayout layout, List<Coord> values) {
    }

    /**
     * Holds the layout of the first accepted member, null until then. Every later member must
     * match it exactly, or reading fails with the unsupported-layout code.
     */
    private static final class LayoutState {

        private CoordinateLayout layout;

        private void accept(CoordinateLayout next) throws GeometryCodecException {
            if (layout == null) {
                layout = next;
            } else if (layout != next) {
                throw new GeometryCodecException(
                        GeometryCodecErrorCode.GC_UNSUPPORTED_LAYOUT,
                        "Inconsistent coordinate layouts in multi/collection: "
                                + layout + " and " + next);
            }
        }
    }

    /**
     * Running totals for a single read call: components count readGeometry calls, coordinates
     * count each parsed tuple, and curveVertices count budget charged for curve materialization.
     */
    private static final class ReadContext {

        private final GeometryReadLimits limits;

        private long coordinates;

        private long components;

        private long curveVertices;

        private ReadContext(GeometryReadLimits limits) {
            this.limits = limits;
        }

        /**
         * Incremented before the check, so a limit of N allows exactly N components and fails on
         * the N+1th.
         */
        private void component() throws GeometryCodecException {
            components++;
            if (components > limits.maxComponents()) {
                throw new GeometryCodecException(
                        GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
                        "Geometry component limit of " + limits.maxComponents() + " exceeded");
            }
        }

        /**
         * The same increment-then-check pattern as component, applied to every parsed coordinate,
         * including those of points.
         */
        private void coordinate() throws GeometryCodecException {
            coordinates++;
            if (coordinates > limits.maxCoordinates()) {
                throw new GeometryCodecException(
                        GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
                        "Coordinate limit of " + limits.maxCoordinates() + " exceeded");
            }
        }

        /**
         * Never negative, so arc budgeting sees zero rather than a negative remainder.
         */
        private long remainingCurveVertices() {
            return Math.max(0L, limits.maxMaterializedCurveVertices() - curveVertices);
        }

        /**
         * Adds first and checks second, so a single charge that crosses the limit fails even when
         * the counter was below it before.
         */
        private void curveVertices(long count) throws GeometryCodecException {
            curveVertices += count;
            if (curveVertices > limits.maxMaterializedCurveVertices()) {
                throw limitExceeded();
            }
        }
    }
}
