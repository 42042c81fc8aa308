package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.eltara.emulation.platform.nes.nescube.Emulator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What a user does with a loaded file in the running MIDlet: the NSF player, palettes, cheats,
 * save states, reset and the info screens. Files are opened as Emulator.replaceScreen opens the
 * browser's choice, with the game loop stopped as the menus stop it; frames then run one by one.
 */
public class SessionTest {

    private Emulator midlet;
    private NesCanvas nes;

    @Before
    public void startMidlet() throws Exception {
        MidletHost.install();
        MidletHost.freshScreen();
        midlet = MidletHost.create(Emulator.class);
        MidletHost.start(midlet);
        MidletHost.settle(midlet);
        nes = (NesCanvas) BaseGame.gameLoop;
        // The start's own events may start the loop again a little later; left running, it would
        // run the game on by itself while a test runs frames.
        Thread.sleep(300);
        nes.stop(); // as opening a menu does
    }

    @After
    public void endMidlet() throws Exception {
        MidletHost.destroy(midlet, true);
    }

    private void run(int frames) {
        while (frames-- > 0) nes.processFrame();
    }

    private static int ram(int address) {
        return MemoryMap.memory[address] & 0xff;
    }

    /** A key pressed on the game screen for a frame, then released for one. */
    private void press(int id) {
        MidiAppBase.renderer.onKeyDown(id);
        run(1);
        MidiAppBase.renderer.onKeyUp(id);
        run(1);
    }

    /** The sections of an info screen, one "heading: body" line each. */
    private static String text(Object screen) throws Exception {
        final Field field = ScrollText.class.getDeclaredField("sections");
        field.setAccessible(true);
        final Vector sections = (Vector) field.get(screen);
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < sections.size(); i += 2) {
            text.append(sections.elementAt(i)).append(": ").append(sections.elementAt(i + 1)).append('\n');
        }
        return text.toString();
    }

    /** Main menu > Tools > Info > Game, as the right soft key builds it. */
    private static String gameInfo() throws Exception {
        final Widget tools = (Widget) BaseGame.instance.createMainScreen().getItemValue(4);
        return text(((Widget) ((Widget) tools.getItemValue(0)).getItemValue(0)));
    }

    @Test
    public void nsfShowsItsTagsAndArrowsChangeTheSongWrappingAtBothEnds() throws Exception {
        final byte[] nsf = new byte[0x80 + 1];
        System.arraycopy("NESM\u001a\u0001\u0003\u0001".getBytes("ISO-8859-1"), 0, nsf, 0, 8);
        nsf[0x9] = nsf[0xb] = nsf[0xd] = (byte) 0x80; // load, init and play at $8000: RTS
        System.arraycopy("Tune".getBytes(), 0, nsf, 0x0e, 4);
        System.arraycopy("Someone".getBytes(), 0, nsf, 0x2e, 7);
        System.arraycopy("2026 Us".getBytes(), 0, nsf, 0x4e, 7);
        nsf[0x80] = 0x60;
        nes.openGame("tune.nsf", 2, new DataReader(nsf));
        final String info = gameInfo();
        assertTrue(info, info.contains("Title: Tune\nArtist: Someone\nCopyright: 2026 Us\nSongs: 3\n"));
        assertFalse("no states for music", nes.canSave());
        run(1);
        assertEquals("1 of 3", song());
        press(KeyMap.KEY_LEFT);
        assertEquals("3 of 3", song());
        press(KeyMap.KEY_RIGHT);
        assertEquals("1 of 3", song());
        press(KeyMap.KEY_RIGHT);
        assertEquals("2 of 3", song());
    }

    /** A bank-switched NSF of three 4 KB banks: a write to $5FF9 puts the named bank at $9000. */
    @Test
    public void nsfBankWriteLoadsThatBank() throws Exception {
        final byte[] nsf = new byte[0x80 + 0x3000];
        System.arraycopy("NESM\u001a\u0001\u0001\u0001".getBytes("ISO-8859-1"), 0, nsf, 0, 8);
        nsf[0x9] = nsf[0xb] = nsf[0xd] = (byte) 0x80; // load and init at $8000, play at $8006
        nsf[0xc] = 0x06;
        nsf[0x71] = 2; // banks 0, 2, 1 at $8000, $9000, $A000
        nsf[0x72] = 1;
        // Init: LDA #1; STA $5FF9; RTS. Play: RTS.
        System.arraycopy(new byte[] {(byte) 0xA9, 0x01, (byte) 0x8D, (byte) 0xF9, 0x5F, 0x60, 0x60}, 0, nsf, 0x80, 7);
        nsf[0x80 + 0x1000] = 0x11; // the first bytes of banks 1 and 2
        nsf[0x80 + 0x2000] = 0x22;
        nes.openGame("banks.nsf", 2, new DataReader(nsf));
        run(1);
        assertEquals(0x11, NesCanvas.readCpuBus(0x9000));
    }

    @Test
    public void romInfoShowsTheHeader() throws Exception {
        // MMC1, 32 KB PRG, 8 KB CHR and a battery.
        final byte[] prg = NesCoreTest.rom(1, 2, false, 0, new int[] {0x4C, 0x00, 0xC0});
        final byte[] image = new byte[prg.length + 0x2000];
        System.arraycopy(prg, 0, image, 0, prg.length);
        image[5] = 1;
        image[6] |= 2;
        NesCanvas.romPath = "/Storage/";
        nes.openGame("game.nes", 1, new DataReader(image));
        assertEquals("ROM: game.nes\nMapper: #1 (" + MemoryMap.getMapperName(1) + ")\n"
            + "Mirroring: horizontal\nPRG ROM: 32 KB\nCHR ROM: 8 KB\nBattery: yes\nTrainer: no\n"
            + "Path: /Storage/\n", gameInfo());
    }

    @Test
    public void ipsBesideTheRomIsAppliedWithAutoPatchOnAndClosedEitherWay() throws Exception {
        final byte[] game = NesCoreTest.rom(0, 1, false, 0, new int[] {0x4C, 0x00, 0xC0});
        final byte[] ips = {'P', 'A', 'T', 'C', 'H', 0, 0, 0x60, 0, 1, 0x42, 'E', 'O', 'F'};
        final boolean[] closed = new boolean[1];
        for (int on = 0; on < 2; on++) {
            EmulatorCanvas.autoPatch = on == 1; // Options > Auto IPS patch
            closed[0] = false;
            // As Emulator.replaceScreen opens a ROM with the .ips of its name beside it.
            nes.openGameFull("game.nes", 1, new DataReader(game), "game.ips", new DataReader(new ByteArrayInputStream(ips) {
                public void close() {
                    closed[0] = true;
                }
            }));
            assertTrue(closed[0]);
            assertEquals(on == 1 ? 0x42 : 0, MemoryMap.memory[0x10800 + 0x50]);
        }
        EmulatorCanvas.autoPatch = false;
    }

    @Test(timeout = 20000)
    public void ipsCutOffBeforeItsEndIsABadFile() throws Exception {
        final byte[] game = NesCoreTest.rom(0, 1, false, 0, new int[] {0x4C, 0x00, 0xC0});
        EmulatorCanvas.autoPatch = true;
        try {
            nes.openGameFull("game.nes", 1, new DataReader(game), "game.ips",
                new DataReader(new byte[] {'P', 'A', 'T', 'C', 'H', 0, 0, 0x60, 0, 1, 0x42}));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Bad file format", e.getMessage());
        } finally {
            EmulatorCanvas.autoPatch = false;
        }
    }

    /** Held turbo A reaches the game as A pressed and released in turns, faster with Fast turbo. */
    @Test
    public void turboAKeepsFourFramesAPhaseWithFastTurboAndEightWithout() throws Exception {
        final int[] code = {
            0xA9, 0x80, 0x8D, 0x00, 0x20, 0x4C, 0x05, 0xC0,             // NMI on; JMP *
            0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, // NMI at $C008: strobe
            0xAD, 0x16, 0x40, 0x29, 0x01,                               // LDA $4016; AND #1
            0xA6, 0x20, 0x9D, 0x00, 0x03, 0xE6, 0x20, 0x40};            // A to $0300 + count
        for (int fast = 0; fast < 2; fast++) {
            NesCanvas.fastTurbo = fast == 1; // Options > Keys > Pad options > Fast turbo
            nes.openGame("turbo.nes", 1, new DataReader(NesCoreTest.rom(0, 1, false, 0x08, code)));
            MidiAppBase.renderer.onKeyDown(KeyMap.KEY_NUM2); // turbo A, held
            while (ram(0x20) < 40) run(1);
            MidiAppBase.renderer.onKeyUp(KeyMap.KEY_NUM2);
            int longest = 0;
            for (int i = 1, length = 1; i < 40; i++) {
                length = ram(0x300 + i) == ram(0x2FF + i) ? length + 1 : 1;
                longest = Math.max(longest, length);
            }
            assertEquals(fast == 1 ? 4 : 8, longest);
        }
        NesCanvas.fastTurbo = false;
    }

    @Test
    public void importedPaletteColoursTheBackdrop() throws Exception {
        nes.openGame("game.nes", 1, new DataReader(NesCoreTest.rom(0, 1, false, 0, new int[] {0x4C, 0x00, 0xC0})));
        final byte[] pal = new byte[192];
        pal[0] = 0x12;
        pal[1] = 0x34;
        pal[2] = 0x56;
        nes.importPalette("blue.pal", new DataReader(pal));
        run(1);
        assertEquals("backdrop colour 0", 0x123456, nes.getRenderer().activePixels[100 * Menu.boardWidth + 100] & 0xffffff);
    }

    @Test
    public void cheatCodesTakeEffectAtResetAndHonourTheirCompareValue() throws Exception {
        final int[] code = new int[0x54];
        System.arraycopy(new int[] {
            0xAD, 0x50, 0xC0, 0x85, 0x30,       // LDA $C050; STA $30
            0xAD, 0x52, 0xC0, 0x85, 0x32,       // LDA $C052; STA $32
            0xAD, 0x53, 0xC0, 0x85, 0x33,       // LDA $C053; STA $33
            0x4C, 0x0F, 0xC0}, 0, code, 0, 18); // JMP *
        code[0x50] = 0x11;
        code[0x52] = 0x22;
        code[0x53] = 0x33;
        nes.openGame("game.nes", 1, new DataReader(NesCoreTest.rom(0, 1, false, 0, code)));
        run(1);
        assertEquals(0x11, ram(0x30));
        // As Emulator.closeScreen sets the codes chosen from a .cht list.
        nes.addCheatCode("ZGIGAA");   // $C050 = $42
        nes.addCheatCode("LGSGZAZZ"); // $C052 = $43 where it holds $22
        nes.addCheatCode("GGSGLEOP"); // $C053 = $44 where it holds $99
        nes.reset(0); // Reset: a one-bank game sets its banks up
        run(1);
        assertEquals(0x42, ram(0x30));
        assertEquals(0x43, ram(0x32));
        assertEquals(0x33, ram(0x33));
    }

    @Test
    public void resetFromTheMainMenuRestartsAtTheResetVector() throws Exception {
        nes.openGame("game.nes", 1, new DataReader(NesCoreTest.rom(0, 1, false, 0, new int[] {
            0xA9, 0x77, 0x85, 0x41, 0x4C, 0x04, 0xC0}))); // LDA #$77; STA $41; JMP *
        run(1);
        assertEquals(0x77, ram(0x41));
        MemoryMap.memory[0x41] = 0;
        run(1);
        assertEquals(0, ram(0x41));
        MidiAppBase.renderer.onKeyDown(KeyMap.KEY_SOFT2); // the main menu
        MidletHost.waitIdle(BaseGame.screenManager);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_NUM4); // Reset; the game runs on when it closes
        for (int i = 0; i < 50 && ram(0x41) != 0x77; i++) Thread.sleep(100);
        assertEquals(0x77, ram(0x41));
    }

    /** Turns NMI on and waits; each NMI counts in $20 and shows the count's colour as backdrop. */
    private static final int[] COUNTER = {
        0xA9, 0x80, 0x8D, 0x00, 0x20, 0x4C, 0x05, 0xC0,
        0xE6, 0x20,                                                 // NMI at $C008: INC $20
        0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, // PPU address $3F00
        0xA5, 0x20, 0x29, 0x3F, 0x8D, 0x07, 0x20, 0x40};

    @Test
    public void stateSlotBringsBackRamAndPictureOfItsOwnGame() throws Exception {
        final byte[] game = NesCoreTest.rom(0, 1, false, 0x08, COUNTER);
        nes.openGame("count.nes", 1, new DataReader(game));
        run(3);
        nes.saveSlot(2);
        run(1);
        final int count = ram(0x20);
        final int[] picture = (int[]) nes.getRenderer().activePixels.clone();
        run(5);
        assertNotEquals(count, ram(0x20));
        nes.loadSlot(2);
        run(1);
        assertEquals(count, ram(0x20));
        assertArrayEquals(picture, nes.getRenderer().activePixels);
        // Another game has slots of its own.
        final byte[] other = (byte[]) game.clone();
        other[0x3000] = 1;
        nes.openGame("other.nes", 1, new DataReader(other));
        assertNull(nes.getStateSlots().readState(2));
        nes.openGame("count.nes", 1, new DataReader(game));
        assertNotNull(nes.getStateSlots().readState(2));
    }

    /** Mapper 187 keeps its 2 KB CHR registers 256 banks up; a state slot brings them back whole. */
    @Test
    public void stateSlotKeepsMapperRegistersAbove255() throws Exception {
        nes.openGame("m187.nes", 1, new DataReader(NesCoreTest.rom(187, 2, false, 0x0D, new int[] {
            0xA9, 0x00, 0x8D, 0x00, 0x80,   // command 0: the first 2 KB CHR register
            0xA9, 0x10, 0x8D, 0x01, 0x80,   // bank $10, kept as $110
            0x4C, 0x0A, 0xC0, 0x40})));     // JMP *; NMI: RTI
        run(1);
        final Field field = MemoryMap.class.getDeclaredField("registers");
        field.setAccessible(true);
        final int[] registers = (int[]) field.get(null);
        assertEquals(0x110, registers[0]);
        nes.saveSlot(2);
        registers[0] = 0;
        nes.loadSlot(2);
        assertEquals(0x110, registers[0]);
    }

    @Test
    public void quickKeysUseSlotOneAndTheSlotListShowsItsDateAndClearsIt() throws Exception {
        nes.openGame("count.nes", 1, new DataReader(NesCoreTest.rom(0, 1, false, 0x08, COUNTER)));
        nes.tick(); // the game runs, as when a menu closes
        for (int i = 0, start = ram(0x20); i < 50 && ram(0x20) == start; i++) Thread.sleep(100); // its loop is up
        hold(KeyMap.KEY_NUM3); // quick save
        for (int i = 0; i < 50 && nes.getStateSlots().readState(1) == null; i++) Thread.sleep(100);
        MemoryMap.memory[0x50] = 0x55; // the game moves on
        hold(KeyMap.KEY_NUM9); // quick load
        for (int i = 0; i < 50 && ram(0x50) != 0; i++) Thread.sleep(100);
        assertEquals(0, ram(0x50));

        MidiAppBase.renderer.onKeyDown(KeyMap.KEY_SOFT2); // the main menu
        MidletHost.waitIdle(BaseGame.screenManager);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_NUM2); // Save state: the slot list
        MidletHost.waitIdle(BaseGame.screenManager);
        final Widget slots = BaseGame.screenManager.currentPanel;
        assertSame(nes.getStateSlots(), slots);
        assertEquals("Empty", slots.getItem(0).label);
        assertTrue(slots.getItem(1).label, slots.getItem(1).label.matches("[A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d:\\d\\d"));
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_RIGHT);
        for (int i = 0; i < 100 && slots.selectedIndex != 1; i++) Thread.sleep(10); // it scrolls to slot 1
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_CLEAR);
        assertEquals("Empty", slots.getItem(1).label);
        assertNull(nes.getStateSlots().readState(1));
    }

    @Test
    public void gameViewClosesTheMenusSoTheNextMainMenuSavesToSlotOne() throws Exception {
        nes.openGame("count.nes", 1, new DataReader(NesCoreTest.rom(0, 1, false, 0x08, COUNTER)));
        nes.tick(); // the game runs
        MidiAppBase.renderer.onKeyDown(KeyMap.KEY_SOFT2); // the main menu
        MidletHost.waitIdle(BaseGame.screenManager);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_NUM5); // Tools
        MidletHost.waitIdle(BaseGame.screenManager);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_NUM4); // Game view
        final GameScreen screen = BaseGame.screenManager.screen;
        for (int i = 0; i < 300 && screen.current != MidiAppBase.renderer; i++) Thread.sleep(10);
        assertSame(MidiAppBase.renderer, screen.current);
        assertFalse(MidiAppBase.threadTimer.isRunning());

        MidiAppBase.renderer.onKeyDown(KeyMap.KEY_SOFT2); // a main menu of its own, with no Back
        MidletHost.waitIdle(BaseGame.screenManager);
        assertNull(BaseGame.screenManager.currentPanel.parent);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_NUM2); // Save state: the slot list
        MidletHost.waitIdle(BaseGame.screenManager);
        final Widget slots = BaseGame.screenManager.currentPanel;
        assertSame(nes.getStateSlots(), slots);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_RIGHT);
        for (int i = 0; i < 100 && slots.selectedIndex != 1; i++) Thread.sleep(10);
        BaseGame.screenManager.onKeyDown(KeyMap.KEY_FIRE); // slot 1
        for (int i = 0; i < 50 && nes.getStateSlots().readState(1) == null; i++) Thread.sleep(100);
        assertNotNull(nes.getStateSlots().readState(1));
    }

    /** A key held on the running game's screen long enough for its loop to read it. */
    private static void hold(int id) throws InterruptedException {
        MidiAppBase.renderer.onKeyDown(id);
        Thread.sleep(300);
        MidiAppBase.renderer.onKeyUp(id);
    }

    /** The player's song line, row 18 from column 1. */
    private static String song() {
        return new String(NesCanvas.nameMemory, 0x241, 6);
    }
}
