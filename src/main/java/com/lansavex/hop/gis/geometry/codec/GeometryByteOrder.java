package com.lansavex.hop.gis.geometry.codec;

import java.nio.ByteOrder;

/** Byte order of binary output. */
public enum GeometryByteOrder {
    BIG_ENDIAN(ByteOrder.BIG_ENDIAN),
    LITTLE_ENDIAN(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder byteOrder;

    GeometryByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    public ByteOrder toByteOrder() {
        return byteOrder;
    }

    /**
     * Any order other than big-endian maps to LITTLE_ENDIAN, the writers' default.
     */
    public static GeometryByteOrder fromByteOrder(ByteOrder order) {
        return order == ByteOrder.BIG_ENDIAN ? BIG_ENDIAN : LITTLE_ENDIAN;
    }
}
