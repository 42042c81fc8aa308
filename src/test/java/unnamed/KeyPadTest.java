package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys reach the pad as the running game sees them: the renderer records the key states and
 * EmulatorCanvas.computeFlags turns them into pad bits through the default key maps of Emulator.
 */
public class KeyPadTest {

    /** The overlay's font, as MidiAppBase gives it to the renderer. */
    private static BitmapFont font;

    @BeforeClass
    public static void headlessDevice() throws Exception {
        MidletHost.installResources(); // the localized messages the setters format
        font = new BitmapFont(BaseGame.getDataPak().openFile(Strings.getString(103)), 8);
    }

    /** Presses key id, runs one pad read and returns the pad bits. */
    private static int press(int key) {
        // computeFlags reads every recorded key state, so the bits returned include keys still
        // held from earlier presses (Up, then fire, gives 0x044).
        MidiAppBase.renderer.onKeyDown(key);
        return EmulatorCanvas.computeFlags();
    }

    private static int release(int key) {
        MidiAppBase.renderer.onKeyUp(key);
        return EmulatorCanvas.computeFlags();
    }

    @Test
    public void defaultKeyMapsDriveThePad() throws Exception {
        // The class is named by string and the field is private, so renaming either fails here at
        // run time, not at compile time.
        final Field field = Class.forName("org.eltara.emulation.platform.nes.nescube.Emulator")
            .getDeclaredField("defaultKeyMaps");
        field.setAccessible(true);
        // maps[r][0] is the preset-0 map for rotation r; only the first Menu.keyCount entries are
        // copied.
        final char[][][] maps = (char[][][]) field.get(null);
        // press and release go through MidiAppBase.renderer, so it must be set before any key is
        // recorded.
        MidiAppBase.renderer = new Menu(256, 240);
        // What Emulator.applyPreset(0) does.
        for (int r = 0; r < 3; r++) {
            System.arraycopy(maps[r][0], 0, EmulatorCanvas.getKeyMap(r), 0, Menu.keyCount);
        }
        // Pad bits: 0x004 A, 0x008 B, 0x010 Select, 0x020 Start, 0x040 Up, 0x080 Down,
        // 0x100 Left, 0x200 Right, 0x001 turbo A.
        Menu.setRotation(0, false);
        assertEquals(0x040, press(KeyMap.KEY_UP));
        // Fire is A: 0x040 Up | 0x004 A = 0x044.
        assertEquals(0x044, press(KeyMap.KEY_FIRE));
        assertEquals(0x004, release(KeyMap.KEY_UP));
        // Key 4 is B, added to the held A: 0x004 | 0x008 = 0x00C.
        assertEquals(0x00C, press(KeyMap.KEY_NUM4));
        assertEquals(0x008, release(KeyMap.KEY_FIRE));
        assertEquals(0x000, release(KeyMap.KEY_NUM4));
        assertEquals(0x020, press(KeyMap.KEY_POUND));
        assertEquals(0x000, release(KeyMap.KEY_POUND));
        // Turned screen: the arrows follow it, as the renderer's own key turning does.
        Menu.setRotation(1, false);
        // In rotation 1 the Up key gives Left (0x100), and Down then adds Right: 0x100 | 0x200 =
        // 0x300.
        assertEquals(0x100, press(KeyMap.KEY_UP));
        assertEquals(0x300, press(KeyMap.KEY_DOWN));
        assertEquals(0x100, release(KeyMap.KEY_DOWN));
        assertEquals(0x000, release(KeyMap.KEY_UP));
        assertEquals(0x004, press(KeyMap.KEY_NUM5));
        assertEquals(0x000, release(KeyMap.KEY_NUM5));
        Menu.setRotation(2, false);
        // In rotation 2 the Left key gives Up.
        assertEquals(0x040, press(KeyMap.KEY_LEFT));
        assertEquals(0x000, release(KeyMap.KEY_LEFT));
        // Turbo B held while a tilt turns the screen, where key 1 is a quick-save button.
        Menu.setRotation(0, false);
        assertEquals(0x002, press(KeyMap.KEY_NUM1));
        Menu.setRotation(2, false);
        // The release happens under rotation 2 but must still clear the bit set under rotation 0,
        // or turbo B would stay held.
        assertEquals(0x000, release(KeyMap.KEY_NUM1));
    }

    /** The core draws into the active tables; smooth scaling reads the whole unturned board. */
    @Test
    public void drawTablesFitEveryRotationAndScaleMode() {
        final Menu menu = MidiAppBase.renderer = new Menu(256, 240);
        for (int mode = 0; mode < 2; mode++) {
            for (int r = 0; r < 3; r++) {
                Menu.setScaleMode(mode, false);
                Menu.setRotation(r, false);
                menu.refreshIfDirty();
                assertNotNull(menu.activeVFlags);
                // For every rotation, only scale mode 1 draws into a table the full 256x240 size
                // of the board.
                assertEquals(mode == 1, menu.activePixels.length == 256 * 240);
            }
        }
    }

    /** Fit mode falls back to zoom when it would not enlarge; the zoom it takes stays in range. */
    @Test
    public void fitModeFallbackKeepsTheZoomInRange() {
        // A board narrower and taller than the view, as a 240x320 screen turned to a 256x240 one.
        final Menu menu = MidiAppBase.renderer = new Menu(128, 400);
        Menu.setScaleMode(2, false);
        menu.refreshIfDirty();
        // Mode 2 has fallen back to mode 0.
        assertEquals(0, Menu.getScaleMode());
        assertTrue(Menu.getZoom() + " of " + Menu.getMaxZoom(), Menu.getZoom() <= Menu.getMaxZoom());
        // Menu's settings are static, so each test resets them to keep them out of later tests.
        Menu.reset();
    }

    /** The colour keys of the overlay before any palette is set. */
    @Test
    public void colourKeysWorkWithoutAPalette() throws Exception {
        final Menu menu = MidiAppBase.renderer = new Menu(256, 240);
        menu.setRenderer(font);
        menu.setPalette(null);
        Menu.setEnabled(true);
        menu.setMenuState(4, false);
        assertEquals(4, menu.getMenuState());
        menu.onKeyDown(KeyMap.KEY_RIGHT); // one parameter up by one
        // The three parameters add up to 300 before the key, so one step up gives 301.
        assertEquals(301, Menu.getParam(0) + Menu.getParam(1) + Menu.getParam(2));
        menu.setMenuState(0, false);
        Menu.setEnabled(false);
        Menu.reset();
    }

    /** The screen widens after the start, as a phone turned to landscape: the overlay still draws. */
    @Test
    public void overlayDrawsAfterTheViewWidens() throws Exception {
        final Menu menu = MidiAppBase.renderer = new Menu(256, 240);
        final Field width = Menu.class.getDeclaredField("viewWidth");
        width.setAccessible(true);
        // Set before setRenderer so the overlay is laid out for a 100-wide view, then widened to
        // 256 below.
        width.setInt(null, 100); // the width when the renderer got its font
        menu.setRenderer(font);
        Menu.setEnabled(true);
        menu.setBufferSize(256, 240);
        menu.refreshIfDirty();
        // No assertion: the test passes if painting throws nothing.
        menu.paintFrame(60, 0xFFFFFF);
        Menu.setEnabled(false);
        Menu.reset();
    }

    /** A saved game is loaded without a MIDI device: the sound state must restore, not throw. */
    @Test
    public void soundStateRestoresWithoutMidi() {
        // A non-zero value, so the saved state differs from the cleared one written next.
        AudioEngine.writeRegister(0x4002, 0x55);
        final DataWriter out = new DataWriter();
        AudioEngine.writeState(out);
        final byte[] saved = out.toByteArray();
        AudioEngine.writeRegister(0x4002, 0);
        AudioEngine.readState(new DataReader(saved));
        final DataWriter again = new DataWriter();
        AudioEngine.writeState(again);
        // The bytes written after readState must equal those saved, so readState restored the
        // register.
        assertArrayEquals(saved, again.toByteArray());
    }
}
