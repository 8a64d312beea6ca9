package com.lansavex.hop.gis.geometry.codec;

/**
 * A codec failure with its error code and, for text input, the offset of the offending token.
 * The offset is -1 where the failure has no position in the input.
 */
public class GeometryCodecException extends Exception {

    private static final long serialVersionUID = 1L;

    private final GeometryCodecErrorCode errorCode;

    private final int offset;

    public GeometryCodecException(GeometryCodecErrorCode errorCode, String message) {
        this(errorCode, message, -1);
    }

    public GeometryCodecException(GeometryCodecErrorCode errorCode, String message, int offset) {
        this(errorCode, message, offset, null);
    }

    public GeometryCodecException(GeometryCodecErrorCode errorCode, String message, int offset, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.offset = offset;
    }

    public GeometryCodecErrorCode getErrorCode() {
        return errorCode;
    }

    public int getOffset() {
        return offset;
    }
}
