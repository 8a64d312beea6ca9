package com.lansavex.hop.gis.geometry.codec;

/**
 * The ordinates a coordinate carries. The indexes follow a JTS sequence made by
 * {@code create(size, dimension(), measures())}: X and Y first, then Z, then M, so M sits at 2 in
 * XYM and at 3 in XYZM.
 */
public enum CoordinateLayout {
    XY(2, 0, 0, 0),
    XYZ(3, 0, 1000, 0x80000000),
    XYM(3, 1, 2000, 0x40000000),
    XYZM(4, 1, 3000, 0xC0000000);

    private final int dimension;

    private final int measures;

    private final int isoOffset;

    private final int ewkbFlags;

    CoordinateLayout(int dimension, int measures, int isoOffset, int ewkbFlags) {
        this.dimension = dimension;
        this.measures = measures;
        this.isoOffset = isoOffset;
        this.ewkbFlags = ewkbFlags;
    }

    public int dimension() {
        return dimension;
    }

    public int measures() {
        return measures;
    }

    public boolean hasZ() {
        return dimension - measures > 2;
    }

    public boolean hasM() {
        return measures > 0;
    }

    /**
     * Only meaningful where hasZ is true.
     */
    public int zIndex() {
        return 2;
    }

    /**
     * Only meaningful where hasM is true: the M ordinate follows every spatial one.
     */
    public int mIndex() {
        return dimension - measures;
    }

    /**
     * ISO/SQL-MM WKB adds this to the base type code, so an XYZ point is 1001.
     */
    public int isoOffset() {
        return isoOffset;
    }

    /**
     * EWKB ORs these bits into the base type code: 0x80000000 for Z, 0x40000000 for M.
     */
    public int ewkbFlags() {
        return ewkbFlags;
    }
}
