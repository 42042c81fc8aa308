package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.eltara.emulation.platform.nes.nescube.Emulator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MIDlet as the application manager runs it: the trial check, pause and resume, and Exit.
 */
public class FrameTest {

    /** The MIDlet started last, ended after each test so its threads stop. */
    private static Emulator last;

    @After
    public void endMidlet() throws Exception {
        // A test that already ended its MIDlet is skipped here.
        if (last != null && !MidletHost.isDestroyed(last)) MidletHost.destroy(last, true);
    }

    @Before
    public void freshDevice() throws Exception {
        MidletHost.install();
        MidletHost.freshScreen();
    }

    private static Emulator run() throws Exception {
        final Emulator midlet = last = MidletHost.create(Emulator.class);
        MidletHost.start(midlet);
        MidletHost.settle(midlet);
        return midlet;
    }

    /** Rewrites the trial file with the first-run or the current time moved by a flipped bit. */
    private static void shiftTrialTimes(int index, long bit) throws Exception {
        final Field field = TrialScreen.class.getDeclaredField("timestamps");
        // The field is private and static, so access is opened and it is read with a null
        // receiver.
        field.setAccessible(true);
        ((long[]) field.get(null))[index] ^= bit;
        final Method save = TrialScreen.class.getDeclaredMethod("saveTimestamps");
        save.setAccessible(true);
        save.invoke(BaseGame.instance);
    }

    private static void key(int id) throws InterruptedException {
        GameScreen.getInstance().current.onKeyDown(id);
        GameScreen.getInstance().current.onKeyUp(id);
        // The pause gives the queued action time to run and the scene time to change before the
        // next key.
        Thread.sleep(1200);
    }

    @Test
    public void trialRunsTenDaysFromTheFirstRun() throws Exception {
        Emulator midlet = run();
        // The renderer being current means the trial check passed.
        assertSame(MidiAppBase.renderer, GameScreen.getInstance().current);
        assertSame(GameScreen.getInstance(), Display.getDisplay(midlet).getCurrent());
        // The splash: its backdrop colour, with the title drawn in white above the middle.
        Thread.sleep(300);
        MidletHost.settle(midlet);
        final Image splash = MidletHost.screen();
        final int[] row = new int[splash.getWidth()];
        splash.getRGB(row, 0, row.length, 0, 0, row.length, 1);
        // This is the top-left pixel, with alpha masked off.
        assertEquals(0x003030, row[0] & 0xFFFFFF);
        boolean title = false;
        // The title is looked for only in the upper half of the screen.
        for (int y = 0; y < splash.getHeight() / 2; y++) {
            splash.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) title |= (row[x] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(title);
        MidletHost.destroy(midlet, true);

        // A second run within the period passes too.
        MidletHost.freshScreen();
        midlet = run();
        assertSame(MidiAppBase.renderer, GameScreen.getInstance().current);

        // Bit 40 of today's time is set: flipping it puts the first run about 35 years back.
        assertTrue((System.currentTimeMillis() & (1L << 40)) != 0);
        // Clearing a set bit only subtracts, so 2^40 ms, about 34.8 years, puts the first run far
        // outside ten days.
        shiftTrialTimes(1, 1L << 40);
        MidletHost.destroy(midlet, true);
        MidletHost.freshScreen();
        midlet = run();
        // A Form in place of the canvas is the trial form.
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Form);
    }

    @Test
    public void clockSetBackShowsTheTrialForm() throws Exception {
        Emulator midlet = run();
        // The last run is stored about 35 years ahead, so today reads as a clock set back.
        shiftTrialTimes(0, 1L << 50);
        MidletHost.destroy(midlet, true);
        MidletHost.freshScreen();
        midlet = run();
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Form);
        // With no scene current, isRunning is false, so ending this MIDlet skips onDestroy.
        assertNull(GameScreen.getInstance().current);
    }

    @Test
    public void pauseStopsAndResumeRestartsTheLoopAndTheQueue() throws Exception {
        final Emulator midlet = run();
        assertTrue(BaseGame.eventQueue.ticker.isRunning());
        MidletHost.pause(midlet);
        assertFalse(BaseGame.eventQueue.ticker.isRunning());
        assertFalse(MidiAppBase.threadTimer.isRunning());
        // A second startApp is the resume path, which must restart both threads.
        MidletHost.start(midlet);
        assertTrue(BaseGame.eventQueue.ticker.isRunning());
        assertTrue(MidiAppBase.threadTimer.isRunning());
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        final Emulator midlet = run();
        key(KeyMap.KEY_SOFT2);  // the main menu
        key(KeyMap.KEY_NUM6);   // its sixth entry, Exit
        key(KeyMap.KEY_SOFT2);  // confirmed
        // Exit ends the MIDlet from another thread, so this polls for up to 5 s.
        for (int i = 0; i < 50 && !MidletHost.isDestroyed(midlet); i++) Thread.sleep(100);
        assertTrue(MidletHost.isDestroyed(midlet));
    }

    @Test
    public void optionsAreKeptAcrossExitAndStart() throws Exception {
        Emulator midlet = run();
        // As the options menu sets them: zoom, rotation, key 1 as Start, Sound on.
        Menu.setRotation(1, false);
        Menu.setZoom(Menu.getMinZoom(), false);
        final int zoom = Menu.getZoom();
        // The key map is indexed by key id minus 1.
        EmulatorCanvas.getKeyMap(1)[KeyMap.KEY_NUM1 - 1] = 0x4020;
        MidiAppBase.soundEnabled = true;
        try {
            // false is a conditional destroy, the way the application's own Exit calls it.
            MidletHost.destroy(midlet, false); // as Exit ends it
            MidletHost.freshScreen();
            run();
            assertEquals(1, Menu.getRotation());
            assertEquals(zoom, Menu.getZoom());
            assertEquals(0x4020, EmulatorCanvas.getKeyMap(1)[KeyMap.KEY_NUM1 - 1]);
            assertTrue(MidiAppBase.soundEnabled);
        } finally {
            // The static field is reset, so other tests start with sound off.
            MidiAppBase.soundEnabled = false;
        }
    }

    @Test
    public void accelerometerReadingPansTheGameView() throws Exception {
        // The platform has the sensor API; the stand-in accelerometer reads this, about 0.4 g on Y.
        System.setProperty("microedition.sensor.version", "1.0");
        System.setProperty("stubs.accelerometer", "0,400,900");
        try {
            final Emulator midlet = run();
            BaseGame.tiltEnabled = true; // as Options > Display > Panning > Tilt sets it
            // The reading is polled for up to 3 s, since the pan follows the sensor's own thread.
            for (int i = 0; i < 30 && Menu.getPanX() != 100; i++) Thread.sleep(100);
            // Upright, the Y axis pans across: 35 past the dead zone is past the full tilt of 30.
            assertEquals(100, Menu.getPanX());
            assertEquals(50, Menu.getPanY());
            MidletHost.destroy(midlet, true);
            // Ending the MIDlet must stop the sensor, too.
            assertFalse(TiltSensor.isRunning());
        } finally {
            BaseGame.tiltEnabled = false;
            // The properties are cleared, so hasSensor is false for the other tests.
            System.clearProperty("microedition.sensor.version");
            System.clearProperty("stubs.accelerometer");
        }
    }

    /** From step 1 on, moves the reading on at each accelerometer event and keeps the third's flags. */
    public static class SwingWatcher extends BaseMidlet {
        /**
         * These fields are volatile, because the test thread sets step and the sensor's thread
         * reads and updates it.
         */
        volatile int step, flags;

        protected void onStart() {
        }

        public void onEvent(int type, int data1, int data2) {
            // Y drops by 0.3 g, then comes half of the way back.
            if (step == 1) System.setProperty("stubs.accelerometer", "0,-350,0");
            if (step == 2) System.setProperty("stubs.accelerometer", "0,-200,0");
            // flags keeps the first argument of the event that follows the second reading.
            if (step == 3) flags = data1;
            // step stops at 4, so later events change nothing.
            if (step > 0 && step < 4) step++;
        }
    }

    @Test
    public void swingTowardNegativeYIsADownSwing() throws Exception {
        final SwingWatcher watcher = MidletHost.create(SwingWatcher.class);
        try {
            TiltSensor.start(watcher);
            Thread.sleep(1000); // the reading at rest, 0,0,0, is taken as the baseline
            watcher.step = 1;
            for (int i = 0; i < 50 && watcher.step < 4; i++) Thread.sleep(100);
        } finally {
            TiltSensor.stop();
            System.clearProperty("stubs.accelerometer");
        }
        // Only the top four bits of the flags are compared.
        assertEquals("swing down, not up", 0x4000, watcher.flags & 0xf000);
    }
}
