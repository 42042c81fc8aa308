package unnamed;

import java.util.Vector;

/**
 * A text panel made of sections, each a heading and a body, wrapped to the panel's width. Keys 1
 * and 2 scroll it by one line. It has no items, so its selected index stays 0.
 */
public class ScrollText extends Widget {

    /** Headings and bodies, two entries per section; a heading may be null. */
    private final Vector sections = new Vector();
    /** The anchor the lines are drawn at: 0 left, 1 centre, 2 right, as in BitmapFont. */
    private final int position;
    /** The wrapped lines, rebuilt when the text or the width changes. */
    private String[] lines;
    /** Which lines are headings. */
    private boolean[] headings;
    private int layoutWidth, topLine, visibleLines;

    /** Creates an empty text panel with the specified title. */
    public ScrollText(String title) {
        this(title, 0);
    }

    /** Creates an empty text panel whose lines are drawn at the specified anchor. */
    public ScrollText(String title, int position) {
        super(title);
        this.position = position;
    }

    /** Creates a text panel holding one section without heading. */
    public ScrollText(String title, String text) {
        this(title, 0);
        setText(null, text);
    }

    /** Appends a section. The body may hold line breaks. */
    public final void setText(String heading, String body) {
        sections.addElement(heading);
        sections.addElement(body);
        // Setting lines to null forces a new layout at the next paint. topLine is kept.
        lines = null;
    }

    /** Wraps every section to the specified width. */
    private void layout(int width) {
        final Vector text = new Vector(), marks = new Vector();
        for (int i = 0; i < sections.size(); i++) {
            final String s = (String)sections.elementAt(i);
            // A null heading adds no line.
            if (s == null) continue;
            final TextLines wrapped = new TextLines(font, s);
            wrapped.setMaxWidth(width);
            for (int j = 0; j < wrapped.lineBreaks.length; j++) {
                text.addElement(wrapped.getLine(j));
                // Even entries are headings.
                marks.addElement((i & 1) == 0 ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        lines = new String[text.size()];
        headings = new boolean[text.size()];
        text.copyInto(lines);
        for (int i = 0; i < headings.length; i++) headings[i] = marks.elementAt(i) == Boolean.TRUE;
        layoutWidth = width;
    }

    protected void paint(Canvas c) {
        // Like the lists, redraws only every 8th frame; a key resets tick to 0.
        if (tick % 8 != 0) return;
        c.fill(ColorTable.colors[2]);
        // The 6 px scrollbar and a 2 px margin are left out, so a 176 px canvas wraps at 168.
        final int lineHeight = font.charHeight + 2, width = c.width - 6 - 2;
        if (lines == null || layoutWidth != width) layout(width);
        visibleLines = c.height / lineHeight;
        // This is the number of possible top lines. With 20 lines and 8 visible there are 13, so
        // topLine runs from 0 to 12, and the bar shows only when not everything fits.
        final int positions = lines.length - visibleLines + 1;
        if (positions > 1) drawScrollbar(c, c.width - 6, 0, c.height, positions, topLine);
        // The x position is the anchor: 0 at left, half the width at centre, the full width at
        // right.
        final int x = (position == 1) ? (width >> 1) : (position == 2) ? width : 0;
        for (int i = 0, n = topLine; i < visibleLines && n < lines.length; i++, n++) {
            font.fgColor = ColorTable.colors[headings[n] ? 11 : 9];
            font.drawStringRegion(c, x + 1, i * lineHeight + 1, position, 0, 0, width + 1, c.height, lines[n]);
        }
    }

    /** Scrolls on keys 1 and 2; never confirms the panel. */
    protected boolean handleKey(int key) {
        if (key == 1 && topLine > 0) topLine--;
        // visibleLines comes from the last paint and is 0 before the first one. Scrolling stops
        // once the last line is at the bottom.
        if (key == 2 && lines != null && topLine + visibleLines < lines.length) topLine++;
        return false;
    }
}
