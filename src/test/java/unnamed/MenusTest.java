package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The panels as the MIDlet drives them: a menu through the Engine and its key ids, the file
 * browser over the record-store tree, and the colour table. Runs on MicroEmulator's headless
 * device with in-memory record stores.
 */
public class MenusTest {

    private static Engine engine;
    /** Events the engine and the browser post, as {Integer id, arg}. */
    private static final Vector events = new Vector();

    @BeforeClass
    public static void headlessDevice() throws Exception {
        MidletHost.installResources();
        EventQueue queue = new EventQueue(new Callback() {
            public Object invoke(int id, Object arg) {
                events.addElement(new Object[] {new Integer(id), arg});
                return null;
            }
        });
        queue.ticker.start();
        engine = new Engine(queue, new BitmapFont(BaseGame.getDataPak().openFile(Strings.getString(104)), 6));
    }

    /** Shows the panel once the engine has closed after the previous test. */
    private static void open(Widget panel) throws Exception {
        // A fixed wait, with no check that the engine has closed.
        Thread.sleep(100);
        engine.showPanel(panel);
        engine.show();
        MidletHost.waitIdle(engine);
    }

    /** Waits for the first event with the id and returns its argument. */
    private static Object event(int id) throws Exception {
        // Up to 300 polls of 10 ms, about 3 s, before failing.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) {
            for (int j = 0; j < events.size(); j++) {
                Object[] e = (Object[]) events.elementAt(j);
                if (((Integer) e[0]).intValue() == id) {
                    // Only the matching event is removed; events with other ids stay for later
                    // calls.
                    events.removeElementAt(j);
                    return e[1];
                }
            }
        }
        throw new AssertionError("no event " + id);
    }

    private static void press(int... keys) throws Exception {
        // Only key-down is sent; no key-up follows.
        for (int k : keys) engine.onKeyDown(k);
    }

    /** The main menu and Tools as Emulator.createMainScreen builds them; Tools entry 2 is key 65. */
    @Test
    public void menuKeysReachTheEntry() throws Exception {
        ChoiceGroup tools = Engine.createMenu(null, new String[] {"Info", "Edit", "Clear", "Main"},
            new boolean[] {true, true, true, true}, new Object[] {new ScrollText(null), null, new ScrollText(null, "x"), null});
        // An info screen as BaseGame.createInfoScreen makes it; its right label has the text of
        // the default one but is its own string, as a localized one is.
        ScrollText exit = new ScrollText(null, "Exit?");
        // new String gives equal but distinct objects, so the close must be recognised by the
        // text, not by reference.
        exit.setCommands(new String("Back"), new String(Widget.defaultRightLabel));
        ChoiceGroup main = Engine.createMenu("Menu", new String[] {"Files", "Save", "Load", "Reset", "Tools", "About"},
            new boolean[] {true, false, false, true, true, true}, new Object[] {null, null, null, null, tools, exit});
        open(main);
        // Four moves down from the first entry, then key 5 opens the submenu; it is shown on the
        // engine's thread, hence waitIdle.
        press(2, 2, 2, 2, 5);
        MidletHost.waitIdle(engine);
        assertSame(tools, engine.currentPanel);
        assertEquals("Tools", tools.getTitle());
        press(2, 5);
        // Choosing an entry posts 1001 with the menu as arg[0].
        Object[] arg = (Object[]) event(1001);
        assertSame(tools, arg[0]);
        assertEquals(65, tools.getStateKey());
        // The default left label goes back; the default right label closes.
        press(6);
        MidletHost.waitIdle(engine);
        assertSame(main, engine.currentPanel);
        // The cursor is still on Tools, so one move down and key 5 open the About screen.
        press(2, 5);
        MidletHost.waitIdle(engine);
        press(7);
        // The right soft key posts 1003 with the screen.
        assertSame(exit, event(1003));
        assertEquals(80, exit.getStateKey());
        // Closing posts 1004 and leaves the engine closed for the next test's open().
        engine.showPanel(null);
        assertSame(exit, event(1004));
    }

    /** A browser built before the localized labels still closes on its right soft key. */
    @Test
    public void browserOpensEachTypeAndClosesAfterLocaleChange() throws Exception {
        InputField browser = new InputField(null);
        // The index of an extension is the action type: "b.nes" is 1, and the null at 6 matches no
        // file. A ".gz" file is opened as a folder.
        browser.configure(new String[] {".thm", ".nes", ".nsf", ".pal", ".ips", ".cht", null, ".gz"},
            new String[] {"data/"}, false, null, new FileNode[] {
                new RecordStoreFileSystem(), new ResourceFileSystem(), new PakFileSystem(), new GzipFileNode()});
        // configure posts 1200 with the browser.
        assertSame(browser, event(1200));
        FileNode storage = browser.root.resolveNode("/Storage/");
        String[] files = {"a.thm", "b.nes", "c.nsf", "d.pal", "e.ips", "f.cht", "notes.txt"};
        for (int i = 0; i < files.length; i++) storage.openFileForWrite(files[i]).writeAllAndClose(files[i].getBytes());
        // Named in the second configure argument; the test expects it never listed.
        storage.ensureChild("data/");
        storage.openFileForWrite("h.gz").writeAllAndClose(StorageTest.gzip("rom".getBytes(), "g.nes"));

        // The default labels are replaced after the browser was built; the right soft key must
        // still close it.
        Widget.setDefaultCommands(new String("Zurueck"), new String("Fertig"));
        open(browser);
        assertEquals("/", browser.getFolder().getPath());
        select(browser, "Storage");
        // false: a folder is entered, not acted on, and the path becomes the text.
        assertFalse(browser.handleKey(5));
        assertEquals("/Storage/", browser.getText());
        // Files of unknown type and the data folder are not listed.
        for (int i = 0; i < 6; i++) {
            select(browser, files[i]);
            assertTrue(browser.handleKey(5));
            assertEquals(i, browser.getActionType());
            assertEquals(files[i], new String(browser.openCurrent().readAllBytes(64)));
        }
        assertNull(select(browser, "notes.txt"));
        synchronized (engine) { // the list is sorted anew here, not at the same time by a frame
            // With this, files of unknown type are listed as well.
            browser.setEnabled(true);
            browser.getCurrentName();
        }
        assertEquals("notes.txt", select(browser, "notes.txt"));
        // The data folder stays hidden even then.
        assertNull(select(browser, "data/"));
        select(browser, "h.gz");
        // The archive is entered and lists the inner name g.nes, which opens as type 1.
        assertFalse(browser.handleKey(5));
        select(browser, "g.nes");
        assertTrue(browser.handleKey(5));
        assertEquals(1, browser.getActionType());
        assertEquals("rom", new String(browser.openCurrent().readAllBytes(64)));
        select(browser, "..");
        assertFalse(browser.handleKey(5));
        assertEquals("/Storage/", browser.getText());
        press(7);
        assertSame(browser, event(1004));
    }

    /** Moves down until the name is selected; null if it is not listed. */
    private static String select(InputField browser, String name) {
        // At most 20 moves, so an absent name returns null instead of looping; a name more than 20
        // entries away also reads as absent.
        for (int i = 0; i < 20 && !browser.getCurrentName().equals(name); i++) browser.handleKey(2);
        return browser.getCurrentName().equals(name) ? name : null;
    }

    @Test
    public void colorTableThemeAndRoundTrip() throws Exception {
        ColorTable.load(new PropertyList(new ByteArrayInputStream("color.2=0x80112233\n".getBytes())), false);
        // The alpha byte is forced: 0x80112233 loads as 0xFF112233.
        assertEquals(0xFF112233, ColorTable.colors[2]);
        // A theme saved with CRLF line ends, a value continued on the next line.
        ColorTable.load(new PropertyList(new ByteArrayInputStream("color.2=0x8011\\\r\n  2233\r\n".getBytes())), false);
        // The continuation's leading spaces and the CR are dropped, giving 0x80112233 again.
        assertEquals(0xFF112233, ColorTable.colors[2]);
        try {
            // A bad digit propagates NumberFormatException out of load.
            ColorTable.load(new PropertyList(new ByteArrayInputStream("color.2=0x8011GG33".getBytes())), false);
            fail("a colour with a digit that is not hex");
        } catch (NumberFormatException expected) {
        }
        // Alpha 0x12, not 0xFF: the binary round trip must keep it unchanged.
        ColorTable.colors[80] = 0x12345678;
        int[] saved = (int[]) ColorTable.colors.clone();
        DataWriter w = new DataWriter();
        ColorTable.writeTo(w);
        w.close();
        // Resets the table first, so readFrom alone must restore the saved colours.
        ColorTable.load(null, true);
        ColorTable.readFrom(new DataReader(w.toByteArray()));
        assertArrayEquals(saved, ColorTable.colors);
    }

    /** A panel shown before it has items, a slider with one value, and rectangles off the canvas. */
    @Test
    public void emptyCarouselOneValueSliderAndOffCanvasFillsPaint() {
        new CarouselList("Slots").paint(new Canvas(64, 48));
        SliderList slider = new SliderList("Speed");
        // Minimum, maximum and value are all 5, so the slider's range is zero.
        slider.addSlider("Fixed", 5, 5, 5, 1);
        slider.setLabels(0, new String[] {"Low", "High"}, null);
        slider.onShow(); // the value label shows until the name scrolls
        slider.paint(new Canvas(64, 48));
        Canvas c = new Canvas(4, 4);
        // Zero height, then a rectangle wholly below the 4-pixel canvas, then one ending above row
        // 0: none may draw.
        c.fillRect(0, 0, 4, 0, 0xFF0000);
        c.fillRect(0, 5, 4, 2, 0xFF0000);
        c.fillRect(0, -3, 4, 2, 0xFF0000);
        assertArrayEquals(new int[16], c.pixels);
    }

    @Test
    public void scaleBilinearFillsLastRowAndColumn() {
        int[] dst = Canvas.scaleBilinear(new int[] {1, 2, 3, 4}, 2, 2, null, 4, 4);
        // The last pixel copies the source corner (4) with alpha 0xFF, not a blend past the edge.
        assertEquals(0xFF000004, dst[15]);
        // The top-right pixel copies source pixel 2.
        assertEquals(0xFF000002, dst[3]);
    }
}
