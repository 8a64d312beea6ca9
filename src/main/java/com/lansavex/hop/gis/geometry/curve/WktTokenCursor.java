/*
 * Splits WKT text into tokens, one token ahead of the parser. current scans the first token on
 * demand and caches it, and advance replaces it with the next one. The expect and number helpers
 * check the current token's kind, consume it and return its text or value. Errors carry the
 * character offset of the offending token.
 */
package com.lansavex.hop.gis.geometry.curve;

import com.lansavex.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.lansavex.hop.gis.geometry.codec.GeometryCodecException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Internal WKT scanner. */
final class WktTokenCursor {

    enum Kind { WORD, NUMBER, NAN, LPAREN, RPAREN, COMMA, EOF }

    record Token(Kind kind, String text, int offset) {}

    private static final Pattern NUMBER = Pattern.compile(
            "[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
    private final String text;
    /**
     * Index of the next unscanned character; current is null until the first call to current or
     * advance.
     */
    private int position;
    private Token current;

    WktTokenCursor(String text) {
        this.text = text;
    }

    Token current() throws GeometryCodecException {
        if (current == null) {
            current = scan();
        }
        return current;
    }

    Token advance() throws GeometryCodecException {
        current = scan();
        return current;
    }

    boolean is(Kind kind) throws GeometryCodecException {
        return current().kind() == kind;
    }

    boolean wordIs(String word) throws GeometryCodecException {
        Token token = current();
        return token.kind() == Kind.WORD && token.text().equalsIgnoreCase(word);
    }

    /**
     * Returns the consumed token's text as written, keeping its original case.
     */
    String expectWord(String role) throws GeometryCodecException {
        Token token = current();
        if (token.kind() != Kind.WORD) throw invalid(role + " expected", token.offset());
        advance();
        return token.text();
    }

    void expect(Kind kind, String role) throws GeometryCodecException {
        Token token = current();
        if (token.kind() != kind) throw invalid(role + " expected", token.offset());
        advance();
    }

    /**
     * NaN tokens have their own kind and are rejected here. The cursor moves past the token before
     * parsing, so on failure it already points after the bad number.
     */
    double number(String role) throws GeometryCodecException {
        Token token = current();
        if (token.kind() != Kind.NUMBER) throw invalid(role + " expected", token.offset());
        advance();
        try {
            double value = Double.parseDouble(token.text());
            // A literal such as 1e999 matches the pattern but parses to infinity, which is
            // rejected.
            if (!Double.isFinite(value)) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_NONFINITE_COORDINATE,
                        "Number is not finite", token.offset());
            }
            return value;
        } catch (NumberFormatException error) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_WKT,
                    "Invalid number", token.offset(), error);
        }
    }

    private Token scan() throws GeometryCodecException {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        if (position >= text.length()) {
            // Offset equals the text length, and further scans keep returning EOF.
            return new Token(Kind.EOF, "", position);
        }
        int start = position;
        char c = text.charAt(position);
        switch (c) {
            case '(' -> {
                position++;
                return token(Kind.LPAREN, start);
            }
            case ')' -> {
                position++;
                return token(Kind.RPAREN, start);
            }
            case ',' -> {
                position++;
                return token(Kind.COMMA, start);
            }
            default -> {
                // A lone sign or dot fails the pattern and raises Invalid number. With "1.5e" the
                // pattern takes "1.5", and "e" is then scanned as a word.
                if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
                    Matcher matcher = NUMBER.matcher(text);
                    // lookingAt anchors the match at the region start, which is the current
                    // position.
                    matcher.region(position, text.length());
                    if (!matcher.lookingAt()) throw invalid("Invalid number", start);
                    position = matcher.end();
                    return new Token(Kind.NUMBER, matcher.group(), start);
                }
                if (isWordStart(c)) {
                    position++;
                    // Words start with a letter and may go on with letters, digits or underscores,
                    // so "POINTZ" is one word while "POINT Z" is two.
                    while (position < text.length() && isWordPart(text.charAt(position))) {
                        position++;
                    }
                    String word = text.substring(start, position);
                    // Matched case-insensitively, so "nan" is also a NaN token.
                    Kind kind = word.equalsIgnoreCase("NaN") ? Kind.NAN : Kind.WORD;
                    return new Token(kind, word, start);
                }
                throw invalid("Unexpected character", start);
            }
        }
    }

    private Token token(Kind kind, int offset) {
        // Called after position has been bumped, so the text is the single punctuation character.
        return new Token(kind, text.substring(offset, position), offset);
    }

    private static boolean isWordStart(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean isWordPart(char c) {
        return isWordStart(c) || (c >= '0' && c <= '9') || c == '_';
    }

    private static GeometryCodecException invalid(String message, int offset) {
        return new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_WKT, message, offset);
    }
}
