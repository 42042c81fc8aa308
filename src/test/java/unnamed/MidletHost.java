package unnamed;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs MIDlets of the test's own class loader on MicroEmulator's windowless device, as
 * org.microemu.app.Headless does, with in-memory record stores kept till the next install().
 */
final class MidletHost {

    private static final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        // Resources come from the test class path.
        public InputStream getResourceAsStream(String name) { return MidletHost.class.getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
    };
    /** The MIDlets that called notifyDestroyed since install(). */
    private static final Vector destroyed = new Vector();
    /** Each MIDlet's MIDletAccess (ME drops the MIDlet's context on notifyDestroyed). */
    private static final Map accesses = new WeakHashMap();

    /** install(appProperties) with the properties of nescube.jad in the working directory. */
    static void install() throws Exception {
        Properties jad = new Properties();
        FileInputStream in = new FileInputStream("nescube.jad");
        jad.load(in);
        in.close();
        install(jad);
    }

    /**
     * install(), then the real /defines and English tables, with the PAK copied into the fresh
     * resource store as Emulator.installDataPak does, for code run without its MIDlet.
     */
    static void installResources() throws Exception {
        install();
        // The string table must be loaded before getString(102) names the PAK.
        Strings.loadStrings(new DataReader("/defines"));
        final String pak = Strings.getString(102);
        BaseGame.getResourceStore().openFileForWrite(pak).writeAllAndClose(new DataReader("/" + pak).readAllBytes(4096));
        // The localized table is read from the PAK, so the copy above must come first.
        Strings.loadLocalized(BaseGame.getDataPak().openFile(Strings.getString(116) + Strings.getString(84)));
    }

    /**
     * Fresh, empty record stores (BaseGame's tree cached on the old ones dropped);
     * MIDlet.getAppProperty answers from appProperties.
     */
    static void install(final Map appProperties) throws Exception {
        // Set before the device is created so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The device is created once per JVM; later installs reuse it.
        if (!(DeviceFactory.getDevice() instanceof J2SEDevice)) {
            DeviceImpl device = DeviceImpl.create(context, MidletHost.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
            DeviceFactory.setDevice(device);
        }
        MIDletSystemProperties.setDevice(DeviceFactory.getDevice()); // microedition.* System properties
        MIDletSystemProperties.setProperty("microedition.locale", "en");
        destroyed.clear();
        // Drops the MIDlets and contexts of the previous install.
        MIDletBridge.clear();
        final Field store = BaseGame.class.getDeclaredField("resourceStore");
        store.setAccessible(true);
        // Cleared so BaseGame builds its tree on the record-store manager created next.
        store.set(null, null);
        // A new manager per install, so every install starts with empty stores.
        final MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
            MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
            new InvocationHandler() {
                // Any other method returns null; for a method with a primitive return type the
                // proxy then throws NullPointerException.
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("getRecordStoreManager")) {
                        return recordStores;
                    } else if (name.equals("getAppProperty")) {
                        return appProperties.get(args[0]);
                    } else if (name.equals("checkPermission")) {
                        // 1 is MIDP's "allowed" answer.
                        return new Integer(1);
                    } else if (name.equals("platformRequest")) {
                        return Boolean.FALSE;
                    } else if (name.equals("notifyDestroyed") && args[0] != null) {
                        MIDletAccess access = ((MIDletContext) args[0]).getMIDletAccess();
                        destroyed.addElement(access.midlet);
                        if (access.getDisplayAccess() != null) {
                            access.getDisplayAccess().clean(); // stops the Display's threads
                        }
                    }
                    return null;
                }
            }));
    }

    /** Constructs the MIDlet in a context of its own; it becomes the current MIDlet. */
    static <T extends MIDlet> T create(Class<T> midletClass) throws Exception {
        // Set before newInstance so the MIDlet is constructed in this context.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        T midlet = midletClass.newInstance();
        MIDletBridge.setCurrentMIDlet(midlet);
        // Kept now, while the MIDlet still has its context.
        accesses.put(midlet, MIDletBridge.getMIDletAccess(midlet));
        return midlet;
    }

    /** A new screen, as for a MIDlet in a fresh class loader (onDestroy drops the cached store). */
    static void freshScreen() throws Exception {
        final Field screen = GameScreen.class.getDeclaredField("instance");
        screen.setAccessible(true);
        screen.set(null, null);
    }

    static void start(MIDlet midlet) throws Exception {
        ((MIDletAccess) accesses.get(midlet)).startApp();
    }

    static void pause(MIDlet midlet) {
        ((MIDletAccess) accesses.get(midlet)).pauseApp();
    }

    /** destroyApp (skipped once notifyDestroyed was called), then stops the MIDlet's Display. */
    static void destroy(MIDlet midlet, boolean unconditional) throws Exception {
        ((MIDletAccess) accesses.get(midlet)).destroyApp(unconditional);
    }

    static boolean isDestroyed(MIDlet midlet) {
        return destroyed.contains(midlet);
    }

    /** Waits till the Display's thread ran what was put so far (setCurrent shows on it, as repaints). */
    static void settle(MIDlet midlet) throws InterruptedException {
        for (int pass = 0; pass < 2; pass++) { // a second pass for the events the first one put
            final CountDownLatch done = new CountDownLatch(1);
            // callSerially runs the Runnable after the events queued before it.
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            // Returns after 5 s even if the Runnable has not run.
            done.await(5, TimeUnit.SECONDS);
        }
    }

    /** Waits till the engine is the screen's scene (a menu key only posts its opening) and its panel has slid in and takes keys. */
    static void waitIdle(Engine engine) throws Exception {
        // Up to 3 s; not reaching it here is caught by the state check below.
        for (int i = 0; i < 300 && engine.screen.current != engine; i++) Thread.sleep(10);
        final Field state = Engine.class.getDeclaredField("state");
        state.setAccessible(true);
        // State 2 is the one this helper treats as idle.
        for (int i = 0; i < 300 && state.getInt(engine) != 2; i++) Thread.sleep(10);
        if (state.getInt(engine) != 2) throw new AssertionError("the engine is not idle");
    }

    /** The screen as last painted (a GameCanvas after flushGraphics). */
    static Image screen() {
        return (Image) context.getDisplayComponent().getDisplayImage();
    }
}
