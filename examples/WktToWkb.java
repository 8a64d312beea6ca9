/*
 * Command-line demo that parses each argument as WKT, curve types included. For each one it prints
 * the resulting JTS class, the point count, and the length and area to six decimals, then the
 * geometry as little-endian ISO WKB in upper-case hex. A codec failure prints its error code and
 * offset, then the loop moves on to the next argument.
 */
import com.lansavex.hop.gis.geometry.codec.GeometryByteOrder;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecException;
import com.lansavex.hop.gis.geometry.codec.WkbWriteOptions;
import com.lansavex.hop.gis.geometry.curve.CurveWkbWriter;
import com.lansavex.hop.gis.geometry.curve.CurveWktReader;

import java.util.HexFormat;
import java.util.Locale;

import org.locationtech.jts.geom.Geometry;

/**
 * Reads each argument as WKT and prints what it became and its ISO WKB in hex.
 */
public class WktToWkb {

    public static void main(String[] args) {
        CurveWktReader reader = new CurveWktReader();
        // ISO type codes add the layout's offset to the base code, so an XYZ point is written as
        // 1001 rather than with EWKB flag bits.
        CurveWkbWriter writer = new CurveWkbWriter(WkbWriteOptions.iso(GeometryByteOrder.LITTLE_ENDIAN));
        for (String wkt : args) {
            try {
                Geometry geometry = reader.read(wkt);
                if (geometry == null) {
                    System.out.println("no geometry: the argument is blank");
                    continue;
                }
                // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
                System.out.printf(Locale.ROOT, "%s: %d points, length %.6f, area %.6f%n  %s%n",
                        geometry.getClass().getSimpleName(), geometry.getNumPoints(),
                        geometry.getLength(), geometry.getArea(),
                        HexFormat.of().withUpperCase().formatHex(writer.write(geometry)));
            } catch (GeometryCodecException e) {
                System.out.printf(Locale.ROOT, "%s at offset %d: %s%n",
                        e.getErrorCode(), e.getOffset(), e.getMessage());
            }
        }
    }
}
