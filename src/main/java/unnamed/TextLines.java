package unnamed;

/**
 * Word-wrapping text layout: wraps a string to a fixed pixel
 * width and exposes line boundaries for rendering.
 *
 * <p>Construction measures the entire text once and caches the
 * break positions; calling {@link #getLine} for each line
 * afterwards is cheaper than re-wrapping the string per line.</p>
 *
 * @see BitmapFont#substringWidth
 */
public final class TextLines {

    /** Maximum number of lines scanned during layout. */
    private static final int MAX_LINES = 256;

    /** Measurement font (glyph widths used during wrapping). */
    private BitmapFont measurer;
    /** Maximum pixel width; lines wrap at this boundary. */
    private int maxWidth;
    /** Original source text; never null. */
    private String text;
    /**
     * Index into {@code text} of each line's end boundary.
     * Line {@code n} spans {@code text[lineBreaks[n-1] }
     * {@code .. lineBreaks[n]}.
     */
    public int[] lineBreaks;
    /** Current scan position in text. */
    private int scanPos;

    /**
     * Creates a layout with a maximum width of 0xFFFF pixels.
     * Equivalent to:
     * {@code new TextLines(font, string, 0xFFFF)}.
     * @param font font for glyph-width measurement
     * @param string the text to wrap; may not be null
     */
    public TextLines(BitmapFont font, String string) {
        // With 0xFFFF as width, lines break only at control characters, unless a line exceeds
        // 65535 px.
        this(font, string, 0xFFFF);
    }

    /**
     * Creates and immediately wraps the given text.
     * @param font font for glyph-width measurement
     * @param string text to wrap; may not be null
     * @param width maximum line width in pixels;
     *        must be at least font.charWidth
     */
    private TextLines(BitmapFont font, String string, int width) {
        if (font == null || string == null) {
            throw new NullPointerException();
        }
        // Width below one character width is rejected here and in setMaxWidth.
        if (width < font.charWidth) {
            throw new IllegalArgumentException();
        }
        maxWidth = width;
        text = string;
        measurer = font;
        computeBreaks();
    }

    /**
     * Returns the text content of the given line.
     * @param line zero-based line number
     * @return the trimmed line string
     * @throws IndexOutOfBoundsException
     *         if line is outside [0, lineBreaks.length)
     */
    public final String getLine(int line) {
        if (line < 0 || line >= lineBreaks.length) {
            throw new IndexOutOfBoundsException();
        }
        if (line == 0) {
            // Each line includes the delimiter that ended it, which trim removes when it is a
            // space or control character.
            return text.substring(0, lineBreaks[0]).trim();
        }
        return text.substring(lineBreaks[line - 1], lineBreaks[line]).trim();
    }

    /**
     * Changes the maximum line width and re-wraps if it changed.
     * @param width new maximum width in pixels
     * @throws IllegalArgumentException
     *         if width is less than the font's charWidth
     */
    public final void setMaxWidth(int width) {
        if (width < measurer.charWidth) {
            throw new IllegalArgumentException();
        }
        if (maxWidth != width) {
            maxWidth = width;
            computeBreaks();
        }
    }

    /** Runs the word-wrap algorithm over the entire text. */
    private void computeBreaks() {
        int[] temp = new int[MAX_LINES];
        int lineCount = 0;
        int bp;
        scanPos = 0;
        // At most 256 lines are kept; text after the 256th break gets no line.
        while (lineCount < MAX_LINES && (bp = findBreak()) >= 0) {
            temp[lineCount++] = bp;
        }
        // Empty text gives zero lines, so getLine then always throws.
        lineBreaks = new int[lineCount];
        System.arraycopy(temp, 0, lineBreaks, 0, lineCount);
    }

    /**
     * Finds the next line-break position in the text.
     * <p>Algorithm:
     * <ol>
     *   <li>Accumulates word characters from the end of the
     *       previous word.</li>
     *   <li>Measures the width from the line start. If the
     *       first word of the line is already too wide,
     *       force-breaks mid-word.</li>
     *   <li>If the text fits, the word and the delimiter after
     *       it are accepted.</li>
     *   <li>Stops when the text no longer fits, at the end of
     *       the text, or at a control character.</li>
     *   <li>Returns the break position.</li>
     * </ol>
     *
     * @return the break position, or -1 at end of text
     */
    private int findBreak() {
        int textLen = text.length();
        if (scanPos >= textLen) {
            return -1;
        }
        int lineStart = scanPos;
        int breakPos = scanPos;
        while (true) {
            if (breakPos < textLen && isWordChar(text.charAt(breakPos))) {
                breakPos++;
                continue;
            }
            int w = measurer.substringWidth(text, lineStart, breakPos);
            // Only when the first word of the line is too wide: break positions are backed off one
            // character at a time until the prefix fits.
            if (scanPos == lineStart && w > maxWidth) {
                while (measurer.substringWidth(text, lineStart, --breakPos) > maxWidth) {
                    // intentionally empty
                }
                // The break is inside the word, and the next line starts there with no delimiter
                // consumed.
                return scanPos = breakPos;
            }
            // Advancing past the delimiter puts it at the end of this line, including a newline
            // that ends it.
            if (w <= maxWidth) {
                // include the delimiter after the word
                scanPos = breakPos + 1;
            }
            // A control character such as a newline ends the line even when more text would fit.
            if (w > maxWidth || breakPos >= textLen || text.charAt(breakPos) < 0x20) {
                break;
            }
            breakPos++;
        }
        // After the last word scanPos can be textLen + 1; returning textLen keeps substring in
        // range.
        if (scanPos < textLen) {
            return scanPos;
        }
        return textLen;
    }

    /**
     * Tests whether a character is considered part of a word
     * (not a word delimiter). Word delimiters are:
     * space and control characters, hyphen, slash, comma, period.
     * @param c the character to test
     * @return true if it is a word character
     */
    private boolean isWordChar(char c) {
        return c > 0x20 && c != '-' && c != '/' && c != ',' && c != '.';
    }
}
