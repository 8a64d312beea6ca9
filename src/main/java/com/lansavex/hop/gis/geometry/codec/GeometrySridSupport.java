package com.lansavex.hop.gis.geometry.codec;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;

/**
 * Resolves the one SRID that a geometry is written with.
 */
public final class GeometrySridSupport {

    private GeometrySridSupport() {
    }

    /**
     * Returns the geometry's own SRID. A collection member at any depth may carry 0 (unknown) or
     * that same SRID; any other value raises GC_INVALID_SRID, because binary output holds only one
     * SRID and silently dropping a member's would move it.
     */
    public static int resolveConsistentSrid(Geometry geometry) throws GeometryCodecException {
        int srid = geometry.getSRID();
        requireMembers(geometry, srid);
        return srid;
    }

    private static void requireMembers(Geometry geometry, int srid) throws GeometryCodecException {
        if (!(geometry instanceof GeometryCollection)) {
            return;
        }
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry member = geometry.getGeometryN(i);
            if (member.getSRID() != 0 && member.getSRID() != srid) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_SRID,
                        "Member SRID " + member.getSRID() + " conflicts with SRID " + srid);
            }
            requireMembers(member, srid);
        }
    }
}
