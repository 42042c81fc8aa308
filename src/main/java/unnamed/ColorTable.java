package unnamed;

/**
 * The colours of the panels, as 0xAARRGGBB. Roles by index: 1 backdrop, 2 panel fill, 3 frame
 * border, 4-7 title bar and 8 title text, 9/10/11 text normal/disabled/selected, 12-15 selection
 * box, 16-19 key button and 20 its label, 21-24 soft-key bar, 25/26 its text normal/pressed,
 * 27-30 scroll track, 31-34 scroll handle, 35-38 check marker and 39/40/41 its colour, 42-45
 * slider fill, 46/47/48 slider text, 54 carousel title, 55 empty thumbnail, 56 carousel frame,
 * 57-60 value label and 61/62 its text, 63-67 tags of file types -1 to -5, 68 on tags of the
 * registered file types. A colour of exactly 0 is not drawn.
 */
public final class ColorTable {

    /** The current colours. */
    public static int[] colors = new int[81];

    /**
     * This must hold exactly 81 entries, one for each index of colors including 0. With fewer
     * entries, load throws.
     */
    private static final int[] defaults = {
        0,
        // 1 backdrop, 2 panel fill, 3 frame border
        0x80000000, 0xF0283040, 0xFF8090A0,
        // 4-7 title bar, 8 title text
        0xFF3C5A96, 0xFF2C4678, 0xFF6A8AC8, 0xFF1A2A50, 0xFFFFFFFF,
        // 9-11 text
        0xFFD0D8E0, 0xFF707880, 0xFFFFFF80,
        // 12-15 selection box
        0xFF4A6AA8, 0xFF3A5A90, 0xFF8AA8E0, 0xFF203860,
        // 16-19 key button, 20 label
        0xFF505860, 0xFF404850, 0xFF8890A0, 0xFF202830, 0xFFFFFFFF,
        // 21-24 soft-key bar, 25/26 text
        0xFF303840, 0xFF202830, 0xFF606878, 0xFF101418, 0xFFFFFFFF, 0xFFFFFF80,
        // 27-30 scroll track, 31-34 scroll handle
        0xFF202830, 0xFF202830, 0xFF101418, 0xFF505860,
        0xFF8090A0, 0xFF607080, 0xFFC0C8D0, 0xFF404850,
        // 35-38 check marker, 39-41 marker colour
        0xFF505860, 0xFF404850, 0xFF8890A0, 0xFF202830, 0xFFD0D8E0, 0xFF707880, 0xFFFFFF80,
        // 42-45 slider fill, 46-48 slider text
        0xFF3C8A50, 0xFF2C6A3C, 0xFF6AC880, 0xFF1A4A28, 0xFFD0D8E0, 0xFF707880, 0xFFFFFF80,
        // 49-53 unused
        0, 0, 0, 0, 0,
        // 54 carousel title, 55 empty thumbnail, 56 carousel frame
        0xFFFFFFFF, 0xFF000000, 0xFF8090A0,
        // 57-60 value label, 61/62 text
        0xFF505860, 0xFF404850, 0xFF8890A0, 0xFF202830, 0xFFD0D8E0, 0xFF707880,
        // 63-67 file types -1 to -5
        0xFF909090, 0xFFFFFFFF, 0xFFFFD060, 0xFFFFD060, 0xFF80C0FF,
        // 68-80 registered file types 0 to 12
        0xFFFF80FF, 0xFF80FF80, 0xFF80FFFF, 0xFFFFA060, 0xFFFF8080, 0xFFFFFF80, 0xFFFFFFFF,
        0xFFC0C0C0, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
    };

    private ColorTable() {
    }

    /**
     * Sets the defaults, then the colours a theme gives as "color.<index>=0xAARRGGBB". Without
     * alpha, every colour that is not fully transparent is made opaque.
     *
     * @param p the theme, or null for the defaults
     * @param alpha whether the screen blends translucent colours
     */
    public static final void load(PropertyList p, boolean alpha) {
        String value;
        for (int i = 0; i < colors.length; i++) {
            colors[i] = defaults[i];
            // The assignment inside the condition looks the key up only once. A missing key keeps
            // the default.
            if (p != null && (value = p.getFormatted("color." + i, null, null)) != null) {
                colors[i] = PropertyList.parseHex(value);
            }
            // A colour with alpha 0 is left as it is, so it stays undrawn. Without alpha support,
            // 0x80000000 becomes 0xFF000000.
            if (!alpha && (colors[i] >>> 24) != 0) {
                colors[i] |= 0xFF000000;
            }
        }
    }

    /** Writes the table; readFrom reads it back. */
    public static final void writeTo(DataWriter w) {
        // This writes exactly 81 little-endian ints with no count. Changing the table's size makes
        // earlier saved tables unreadable.
        for (int i = 0; i < colors.length; i++) {
            w.writeIntLE(colors[i]);
        }
    }

    /** Reads the table written by writeTo. */
    public static final void readFrom(DataReader r) {
        // This reads as many ints as colors holds, which must match what writeTo wrote.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = r.readIntLE();
        }
    }
}
