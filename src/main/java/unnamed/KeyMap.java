package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Maps raw MIDP key codes and game actions to normalized key ids,
 * with extra codes for Sony Ericsson and Siemens devices, using
 * {@link Canvas#getGameAction} for the standard directions.
 *
 * <p>Translated keys are the constants {@code KEY_*} (1..30).
 * 0 means unmapped. Use {@link #translateKey} for hardware
 * input and {@link #isDirectional} to distinguish D-pad keys
 * from the others.</p>
 */
public final class KeyMap {

    // platform ids
    private static final int PLATFORM_STANDARD = 0;
    private static final int PLATFORM_SONY_ERICSSON = 1;
    private static final int PLATFORM_SIEMENS = 2;

    // normalized key ids
    public static final int KEY_NUM0 = 21, KEY_NUM1 = 22, KEY_NUM2 = 23,
            KEY_NUM3 = 24, KEY_NUM4 = 25, KEY_NUM5 = 26,
            KEY_NUM6 = 27, KEY_NUM7 = 28, KEY_NUM8 = 29,
            KEY_NUM9 = 30, KEY_STAR = 20, KEY_POUND = 19,
            KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 3,
            KEY_RIGHT = 4, KEY_FIRE = 5, KEY_SOFT1 = 6,
            KEY_SOFT2 = 7, KEY_CLEAR = 8, KEY_BACK = 9,
            KEY_SEND = 10, KEY_END = 11,
            KEY_GAME_A = 12, KEY_GAME_B = 13,
            KEY_VOLUME_MORE = 14, KEY_VOLUME_LESS = 15,
            KEY_WEB = 16, KEY_PLAY = 17, KEY_CAMERA = 18;

    private static final String[] keyNames = {
        null, "D-Pad UP", "D-Pad DOWN", "D-Pad LEFT", "D-Pad RIGHT",
        "D-Pad PRESS", "Left soft key", "Right soft key", "Clear key",
        "Back key", "Begin call", "End call", "Gaming key A",
        "Gaming key B", "Volume+", "Volume-", "Browser key",
        "Play key", "Camera key", "Key [#]", "Key [*]", "Key [0]",
        "Key [1]", "Key [2]", "Key [3]", "Key [4]", "Key [5]",
        "Key [6]", "Key [7]", "Key [8]", "Key [9]"
    };

    private static int platform = PLATFORM_STANDARD;

    /**
     * One byte per code in [-128, 127], at index keyCode + 128. A stored 0 means "not computed
     * yet", so codes that map to 0 are resolved again on every call. Ids 1..30 fit in a byte
     * unchanged.
     */
    private static byte[] keyCodeCache = new byte[256];

    static {
        String platformName;
        // With no platform property, or with Sony Ericsson matched, the Siemens class probe never
        // runs.
        if ((platformName = System.getProperty("microedition.platform")) != null) {
            if (platformName.toLowerCase().indexOf("sonyericsson") >= 0) {
                platform = PLATFORM_SONY_ERICSSON;
            } else {
                try {
                    // Siemens devices are detected by a vendor class
                    Class.forName("com.siemens.mp.util.TimeZone");
                    // Reached only when the vendor class loads; otherwise the platform stays
                    // standard.
                    platform = PLATFORM_SIEMENS;
                } catch (ClassNotFoundException e) {
                }
            }
        }
    }

    private KeyMap() {
    }

    /** Returns the number of defined normalized key ids. */
    public static int keyCount() {
        // Slot 0 of keyNames stands for "unmapped", so this returns 30, not 31.
        return keyNames.length - 1;
    }

    /**
     * Maps a raw key code (from
     * {@link Canvas#keyPressed} / {@link Canvas#keyReleased})
     * to a normalized key id, or 0 if unmapped.
     * Caches results for codes in [-128, 127] in a 256-byte
     * array for speed.
     * @param c the canvas, used for
     * {@link Canvas#getGameAction}
     * @param keyCode the raw key code
     * @return a normalized key id, or 0
     * @see #keyName
     */
    public static int translateKey(Canvas c, int keyCode) {
        // Codes outside the byte range skip the cache and are mapped every time.
        if (keyCode < -128 || keyCode > 127) {
            return mapKey(c, keyCode);
        }
        // For example, keyCode -7 uses index 121 and keyCode 127 uses index 255.
        int index = keyCode + 128;
        if (keyCodeCache[index] == 0) {
            keyCodeCache[index] = (byte) mapKey(c, keyCode);
        }
        return keyCodeCache[index];
    }

    /**
     * Tests whether {@code key} is a directional key
     * (UP/DOWN/LEFT/RIGHT/FIRE).
     * @param key a normalized key id
     * @return {@code true} if directional
     */
    public static boolean isDirectional(int key) {
        // Relies on KEY_UP..KEY_FIRE being exactly 1..5; renumbering them changes this test.
        return key > 0 && key <= 5;
    }

    /**
     * Returns a human-readable label for a normalized key id.
     * @param key a normalized key id
     * @return the label, or {@code null} if out of range
     */
    public static String keyName(int key) {
        // Key 0 (unmapped) returns the null in slot 0.
        return (key < 0 || key >= keyNames.length) ? null : keyNames[key];
    }

    /**
     * Resolves a raw key code to a normalized key id.
     * Checks in this order:
     *   1. digit, star and pound keys
     *   2. Canvas.getGameAction for the standard directions and fire
     *   3. Platform-specific codes (Sony Ericsson, Siemens)
     *   4. Common soft key, clear, call and camera codes
     * @param c the canvas, for game-action resolution
     * @param keyCode the raw key code
     * @return a normalized key id, or 0 if unmapped
     */
    private static int mapKey(Canvas c, int keyCode) {
        // Checked before game actions, so digit keys keep their own ids even on devices that also
        // report a game action for them.
        switch (keyCode) {
            case '#':
                return KEY_POUND;

            case '*':
                return KEY_STAR;

            case '0':
                return KEY_NUM0;

            case '1':
                return KEY_NUM1;

            case '2':
                return KEY_NUM2;

            case '3':
                return KEY_NUM3;

            case '4':
                return KEY_NUM4;

            case '5':
                return KEY_NUM5;

            case '6':
                return KEY_NUM6;

            case '7':
                return KEY_NUM7;

            case '8':
                return KEY_NUM8;

            case '9':
                return KEY_NUM9;

        }

        // Tier 1: standard MIDP game actions
        int g;
        // MIDP getGameAction throws IllegalArgumentException for invalid key codes; that is
        // treated as "no game action".
        try {
            g = c.getGameAction(keyCode);
        } catch (Exception e) {
            g = 0;
        }
        switch (g) {

            case Canvas.RIGHT:
                return KEY_RIGHT;

            case Canvas.LEFT:
                return KEY_LEFT;

            case Canvas.DOWN:
                return KEY_DOWN;

            case Canvas.UP:
                return KEY_UP;

            case Canvas.FIRE:
                // Excluded codes continue to the later tiers. On the standard platform -1 and -6
                // become SOFT1, -4 and -7 become SOFT2, and -10 becomes SEND.
                // these codes are not taken as fire even when
                // the device reports them as the FIRE action
                if (keyCode != -1 && keyCode != -4
                        && keyCode != -6 && keyCode != -7
                        && keyCode != -10) {
                    return KEY_FIRE;
                }
                break;

        }
        // Tier 2: Platform-specific
        switch (platform) {

            // Runs before the common table, so -10, -11 and -20 map here instead of to SEND or
            // CAMERA. -13 and -14 stay unmapped on the standard platform.
            case PLATFORM_SONY_ERICSSON:
                switch (keyCode) {

                    case -11:
                        return KEY_BACK;

                    case -13:
                        return KEY_GAME_A;

                    case -14:
                        return KEY_GAME_B;

                    case -10:
                    case -20:
                        return KEY_WEB;

                    case -23:
                        return KEY_PLAY;

                    case -36:
                        return KEY_VOLUME_MORE;

                    case -37:
                        return KEY_VOLUME_LESS;

                }
                break;

            // -26 means FIRE here; on other platforms the common table maps it to CAMERA.
            case PLATFORM_SIEMENS:
                switch (keyCode) {

                    case -26:
                        return KEY_FIRE;

                    case -13:
                        return KEY_VOLUME_MORE;

                    case -14:
                        return KEY_VOLUME_LESS;

                }

        }
        // Tier 3: Common keys
        switch (keyCode) {

            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
            case 106:
            case 113:
            case 0xe002:
                return KEY_SOFT2;

            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
            case 105:
            case 112:
            case 0xe001:
                return KEY_SOFT1;

            case -200:
            case -11:
            case -10:
                return KEY_SEND;

            case -204:
            case -8:
            case -12:
            case -16:
                return KEY_CLEAR;

            case -24:
            case -25:
            case -26:
            case -20:
                return KEY_CAMERA;

        }
        // A 0 result is not kept by the cache, so the lookup repeats for this code.
        return 0;
    }
}
