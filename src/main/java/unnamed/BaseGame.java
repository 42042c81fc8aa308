package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseGame extends TrialScreen implements Callback {
    /**
     * build version
     */
    private static int buildVersion;
    
    /**
     * mode part of the state key
     */
    private static int mode;
    
    /**
     * application name
     */
    public static String appName;
    
    /**
     * game edition
     */
    public static String edition;

    /**
     * reference to the application
     */
    protected static BaseGame instance;
    
    /**
     * game loop
     */
    protected static MidiAppBase gameLoop;
    
    /**
     * event queue 
     */
    static EventQueue eventQueue;
    
    /**
     * screen engine
     */
    protected static Engine screenManager;
    
    /**
     * menu font
     */
    protected static BitmapFont menuFont;
    
    /**
     * settings object
     */
    protected static InputField settings;
    
    /**
     * current screen
     */
    protected Widget currentScreen;
    
    /**
     * screen created by createMainScreen
     */
    protected Widget pendingScreen;
    
    /**
     * is tilt mode active
     */
    protected static boolean tiltEnabled;
    
    /**
     * is flip mode active
     */
    protected static boolean flipEnabled;
    
    /**
     * index of the current locale
     */
    protected int localeIndex;
    
    /**
     * cache object for getResourceStore()
     */
    private static FileNode resourceStore;
    
    /**
     * create application object
     */
    public BaseGame() {
        // The instance is set first so that static helpers can reach the application during the
        // rest of construction.
        instance = this;
        
        // init global data
        RecordStoreFileSystem.setKey(new ByteDecoder(getDeviceInfo().getBytes()).decode());
        try {
            // All later lookups by index rely on this table, so a failure to load it aborts
            // construction.
            Strings.loadStrings(new DataReader("/defines"));
        } catch (final Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
        // Entry 113 must hold a decimal integer, because it becomes the build part of the state
        // key.
        buildVersion = Integer.parseInt(Strings.getString(113));
        appName = Strings.getString(114);
        mode = 0;
        edition = "demo";
        localeIndex = -1;
        
        // verify the content of a resource file
        try {
            final DataReader r = new DataReader(Strings.getString(96));
            // The digest of the whole resource file, read in chunks of 4096 bytes, must equal entry
            // 117; any mismatch or read error aborts construction.
            if (!ByteDecoder.toText(new ByteDecoder(r.readAllBytes(4096)).decode()).equals(Strings.getString(117))) throw new Exception();
        } catch (final Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * initializes the application. Calls installDataPak if the resource store
     * lacks the expected entry.
     */
    protected final void onTrialValid() {
        final GameScreen screen = GameScreen.getInstance();
        
        // draw loading text
        final Graphics g = screen.getGraphicsContext();
        // The loading text is drawn and flushed at once, before the slower setup steps below.
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(Strings.getString(118), 10, screen.getHeight()-10, Graphics.BOTTOM|Graphics.LEFT);
        screen.flushGraphics();
        if (hasSensor()) TiltSensor.start(this);
        // Setup continues after installDataPak returns.
        if (!getResourceStore().hasChild(Strings.getString(102))) {
            installDataPak();
        }
        
        // init global objects
        // The queue must exist before the engine, which receives it.
        eventQueue = new EventQueue(this);
        eventQueue.ticker.start();
        screenManager = new Engine(eventQueue, getMenuFont());
        settings = new InputField(null);
        onReady();
        // Localized strings are loaded after onReady and before loadSettings, matching the order those
        // hooks describe.
        loadLocale();
        loadSettings();
        
        // start game
        gameLoop.start();
    }
    
    /**
     * unregisters the sensor, stops a running game loop and calls onLeave
     */
    protected final void onPause() {
        // stop the game loop
        if (hasSensor()) TiltSensor.stop();
        // The game loop is only stopped if the saved state was RUNNING.
        if (GameScreen.getInstance().savedScene == MidiAppBase.renderer) gameLoop.stop();

        onLeave();
        
        eventQueue.stop();
    }
    
    /**
     * registers the sensor, restarts the event queue ticker and starts
     * the game loop if it is the current state
     */
    protected final void onResume() {
        if (hasSensor()) TiltSensor.start(this);
        
        // restart the event queue ticker
        eventQueue.ticker.restart();
        
        // resume the game loop
        if (GameScreen.getInstance().current == MidiAppBase.renderer) gameLoop.start();
    }
    
    /**
     * onDestroy stops all threads and frees all references to objects.
     */
    protected final void onDestroy() {
        // Teardown runs in reverse order of setup: input, game loop, subclass resources, queue,
        // then shared references.
        if (hasSensor()) TiltSensor.stop();
        // stop the game loop
        gameLoop.stop();
        // drop all resources
        onUnload();
        
        // stop the event queue
        eventQueue.stop();
        
        // free default resources
        saveSettings();
        Strings.clearStrings();
        currentScreen = null;
        pendingScreen = null;
        resourceStore = null;
        settings = null;
        screenManager = null;
        menuFont = null;
        eventQueue = null;
        instance = null;
        // All references are dropped before the collector is asked to run, so the memory can be
        // reclaimed.
        System.gc();
    }
    
    /**
     * check for input events
     * @param type event type (0, 2 and 3 select the orientation in flip mode)
     * @param data1 not used
     * @param data2 not used
     */
    public final void onEvent(final int type, final int data1, final int data2) {
        int currentFlags;
        // Both copies start from the stored flags, and the result is written back only if it
        // changed.
        final int oldFlags = currentFlags = Menu.instance.getFlagsMask();
        
        // check flip input
        final int flags1;
        // Flag bit 4 is cleared while flip mode is on and set while it is off.
        if (flipEnabled) {
            // Event types 0, 2 and 3 select orientations 0, 1 and 2; any other type keeps the
            // current orientation.
            final int orientation =
                (type == 0) ? 0 :
                (type == 2) ? 1 :
                (type == 3) ? 2 :
                Menu.getRotation();
            if (orientation != Menu.getRotation()) Menu.setRotation(orientation, false);
            flags1 = currentFlags &~4;
        } else {
            flags1 = currentFlags |4;
        }
        
        // check sensor input
        final int flags2;
        if (tiltEnabled) {
            final int maxTilt = 30;
            final int hTilt, vTilt;
            // The axes are mapped to the orientation: 1 negates both, 2 uses them as they are, and
            // any other value swaps X and Y.
            switch (Menu.getRotation()) {
                case 1: {
                    hTilt = -TiltSensor.tiltX;
                    vTilt = -TiltSensor.tiltY;
                    break;
                }
                case 2: {
                    hTilt = TiltSensor.tiltX;
                    vTilt = TiltSensor.tiltY;
                    break;
                }
                default: {
                    hTilt = TiltSensor.tiltY;
                    vTilt = TiltSensor.tiltX;
                    break;
                }
            }
            // The tilt is clamped to ±30 and mapped to 0..100 with 50 at the centre; for example,
            // a tilt of 15 gives 50 + 15*50/30 = 75.
            final int centerTiltX = 50 + ((hTilt > maxTilt) ? maxTilt : (hTilt < -maxTilt) ? -maxTilt : hTilt) * 50 / maxTilt;
            final int centerTiltY = 50 + ((vTilt > maxTilt) ? maxTilt : (vTilt < -maxTilt) ? -maxTilt : vTilt) * 50 / maxTilt;
            if (centerTiltX != Menu.getPanX()) Menu.setPanX(centerTiltX, false);
            if (centerTiltY != Menu.getPanY()) Menu.setPanY(centerTiltY, false);
            // Flag bit 2 is cleared while tilt mode is on and set while it is off.
            flags2 = flags1 &~2;
        } else {
            flags2 = flags1 |2;
        }
        
        // set new flags after all events are redirected
        if (flags2 != oldFlags) Menu.instance.setFlagsMask(flags2);
    }
    
    /**
     * invoke
     * @param method method id
     * @param param (if any)
     * @return result (if any)
     */
    public Object invoke(final int method, final Object param) {
        switch (method) {
            // display exception message
            case -2:
            // The alert shows the exception message, or the class name when there is no message.
            case -1: {
                final Throwable ex = (Throwable) param;
                if (ex.getMessage() != null) {
                    screenManager.showMessage(Strings.getLocalizedString(5), ex.getMessage());
                } else {
                    screenManager.showMessage(Strings.getLocalizedString(5), ex.getClass().getName());
                }
                screenManager.show();
                break;
            }
            case 1000: {
                final Widget screen = (Widget) ((Object[]) param)[0];
                // Method 1000 expects a two-element array holding the screen and an Integer.
                final int mode = ((Integer) ((Object[]) param)[1]).intValue();
                return pushScreen(screen, mode);
            }
            case 1001: {
                final Widget screen = (Widget) ((Object[]) param)[0];
                // The Integer is passed as it is and unboxed by the call; a null here throws.
                final Integer mode = (Integer) ((Object[]) param)[1];
                replaceScreen(screen, mode);
                break;
            }
            case 1002: {
                showScreen((Widget) param);
                break;
            }
            case 1003: {
                hideScreen((Widget) param);
                break;
            }
            case 1004: {
                closeScreen((Widget) param);
                break;
            }
            case 1100: {
                return createScreen(((Integer)param).intValue());
            }
            case 2001: {
                gameLoop.stop();
                screenManager.showPanel(currentScreen = createCurrentScreen());
                screenManager.show();
                // The queue is cleared after the new screen is set, dropping any events queued for
                // the old screen.
                eventQueue.clear();
                break;
            }
            case 2002: {
                gameLoop.stop();
                screenManager.showPanel(pendingScreen = createMainScreen());
                screenManager.show();
                eventQueue.clear();
                break;
            }
            case 2100: {
                gameLoop.stop();
                MidiAppBase.renderer.show();
                break;
            }
        }
        return null;
    }
    
    /**
     * get a screen object for the specific node id
     * @param number node id
     * @return screen
     */
    protected abstract Widget createScreen(int number);
    
    /**
     * create the main screen
     * @return a screen
     */
    protected abstract Widget createMainScreen();
    
    /**
     * create the screen that becomes the current screen
     * @return a screen
     */
    protected abstract Widget createCurrentScreen();
    
    /**
     * installDataPak is called if the resource store lacks the expected entry.
     * The default implementation does nothing.
     */
    protected void installDataPak() { }
    
    /**
     * onReady is called during initialization, before the localized strings
     * are loaded. The default implementation does nothing.
     */
    protected void onReady() { }
    
    /**
     * loadSettings is called after the localized strings were loaded, before
     * the game loop is started.
     */
    protected abstract void loadSettings();
    
    /**
     * called from onPause after the game loop has been stopped.
     * The default implementation does nothing.
     */
    protected void onLeave() { }
    
    /**
     * onUnload is called from onDestroy before saveSettings.
     * The default implementation does nothing.
     */
    protected void onUnload() { }
    
    /**
     * saveSettings is called from onDestroy before the references are cleared.
     */
    protected abstract void saveSettings();
    
    /**
     * get resource store from persistent medium
     * @return root of data tree
     */
    public static final FileNode getResourceStore() {
        if (resourceStore == null) try {
            // The store is built once and cached, then narrowed to the path in entry 98 and its
            // child from entry 99, which is created if absent.
            resourceStore = FileNode.createRoot(false, Strings.getString(95), new FileNode[] {
                new RecordStoreFileSystem(), new PakFileSystem()
            });
            resourceStore = resourceStore.resolveNode(Strings.getString(98));
            resourceStore.ensureChild(Strings.getString(99));
            resourceStore = resourceStore.getChild(Strings.getString(99));
        } catch (final IOException ex) {
            throw BaseGame.<RuntimeException>rethrow(ex);
        }
        return resourceStore;
    }
    
    /**
     * get a sub folder of the resource store
     * @return folder
     */
    public static final FileNode getDataPak() {
        try {
            return getResourceStore().getChild(Strings.getString(102));
        } catch (final IOException ex) {
            throw BaseGame.<RuntimeException>rethrow(ex);
        }
    }
    
    /**
     * fetch bytes from persistent medium.
     * @param path path of the file
     * @return null on failure
     */
    public final static byte[] fetchBytes(final String path) {
        try {
            final DataReader reader = getResourceStore().openFile(path);
            // Files are read in chunks of up to 4096 bytes. Only an IOException becomes null;
            // other exceptions still propagate.
            return reader.readAllBytes(4096);
        } catch (final IOException ex) {
            return null;
        }
    }

    /**
     * download contents from an internet URL.
     * If showProgress is true and the connection tells about the size,
     * it will be read in blocks showing its progress, otherwise byte by byte.
     * @param url resource id
     * @param showProgress if the download should show its progress
     * @return downloaded bytes; errors are thrown
     */
    public static final byte[] downloadBytes(final String url, final boolean showProgress) {
        try {
            HttpConnection c = null;
            InputStream in = null;
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                c = (HttpConnection) Connector.open(url);
                final int code = c.getResponseCode();
                if (code != HttpConnection.HTTP_OK) throw new IOException(Strings.getLocalizedString(185));
                in = c.openInputStream();
                // A length of -1 (unknown) or 0 sends the download down the byte-by-byte path.
                int bytesRemaining = (int) c.getLength();
                if (bytesRemaining > 0 && showProgress) {
                    final int totalBytes = bytesRemaining;
                    // The block is about 1% of the total, capped at 4096 and at least 1 byte; for
                    // 50000 bytes it is 500.
                    final byte[] blockBuffer = new byte[Math.max(1, Math.min(totalBytes / 100, 4096))];
                    int bytesRead, transferStart=0;
                    while (bytesRemaining > 0) {
                        // A read never asks for more than the bytes remaining, so the buffer holds
                        // no more than the declared length.
                        bytesRead = in.read(blockBuffer, 0, Math.min(blockBuffer.length, bytesRemaining));
                        // A stream that ends before the declared length is treated as a failure.
                        if (bytesRead < 0) throw new IOException(Strings.getLocalizedString(185));
                        buffer.write(blockBuffer, 0, bytesRead);
                        // The progress reported is the share done before this block, so it lags
                        // one block behind until finish.
                        screenManager.setProgress(100, (int) (100L * transferStart / totalBytes));
                        Thread.yield();
                        transferStart += bytesRead;
                        bytesRemaining -= bytesRead;
                    }
                    screenManager.currentPanel.hideProgress();
                } else {
                    // download byte-by-byte
                    int value;
                    while ((value = in.read()) >= 0) buffer.write(value);
                }
            } finally {
                // Each close is wrapped on its own so that one failure does not skip the others.
                try { buffer.close(); } catch (final IOException ex) { }
                try { if (in != null) in.close(); } catch (final IOException ex) { }
                try { if (c != null) c.close(); } catch (final IOException ex) { }
            }
            return buffer.toByteArray();
        } catch (final Throwable ex) {
            // Any throwable, checked or not, leaves the method as it is, without a wrapper.
            throw BaseGame.<RuntimeException>rethrow(ex);
        }
    }
    
    /**
     * rethrows any throwable without declaring it
     * @param thrown the throwable
     * @return never returns
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to a type variable is unchecked, so a checked exception passes through without
        // being declared; the return type only lets callers write "throw".
        throw (T) thrown;
    }
    
    /**
     * get menu font
     * @return font
     */
    private BitmapFont getMenuFont() {
        if (menuFont == null) try {
            // load the font for the screen size class
            final int size = GameScreen.getInstance().getSizeClass();
            if (size == 2) {
                final String menuPath = Strings.getString(103);
                menuFont = new BitmapFont(getDataPak().openFile(menuPath), 8);
            } else if (size == 1) {
                final String menuPath = Strings.getString(104);
                menuFont = new BitmapFont(getDataPak().openFile(menuPath), 6);
            } else {
                final String menuPath = Strings.getString(105);
                menuFont = new BitmapFont(getDataPak().openFile(menuPath), 4);
            }
        } catch (final IOException ex) {
            throw BaseGame.<RuntimeException>rethrow(ex);
        }
        return menuFont;
    }
    
    /**
     * load the default localized strings and switch to the system locale if it is available
     */
    private void loadLocale() {
        // load translation
        try {
            // The default locale file is named by entry 116 followed by the suffix in entry 84.
            final String localePath = Strings.getString(116)+Strings.getString(84);
            Strings.loadLocalized(getDataPak().openFile(localePath));
            // localeIndex is set to the default locale's index, so setLocale below only reloads when the
            // system locale differs.
            localeIndex = Strings.findLocaleIndex(Strings.getString(116));
            onLocaleChanged();
            final int localeId = Strings.findLocaleIndex(Strings.getSystemLocale());
            if (localeId != -1) setLocale(localeId);
        } catch (final Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * load the localized strings of a locale
     * @param localeIndex index of the locale
     */
    protected final void setLocale(final int localeIndex) {
        try {
            // Choosing the locale already loaded does nothing.
            if (localeIndex != this.localeIndex) {
                // Locale codes come from the currently loaded table, so the index must be valid
                // there; otherwise the code is null and the path starts with "null".
                final String localePath = Strings.getLocaleCode(localeIndex)+Strings.getString(84);
                Strings.loadLocalized(getDataPak().openFile(localePath));
                // The index is only updated after a successful load, so a failure keeps the old
                // one.
                this.localeIndex = localeIndex;
                onLocaleChanged();
            }
        } catch (final Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * check if the tilt sensor is available and active
     * @return true if active
     */
    protected final static boolean isTiltActive() {
        return (hasSensor() && TiltSensor.isRunning()) ? true : false;
    }
    
    /**
     * builds a screen that displays runtime information.
     * @return screen
     */
    protected final Widget buildInfoScreen() {
        final ScrollText text = new ScrollText(null, 0);
        // Memory is sampled before the collector runs, so the figures include garbage not yet
        // collected.
        final long totalMemory = Runtime.getRuntime().totalMemory();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        text.setText(Strings.getString(144), System.getProperty("microedition.platform")+" ("+System.getProperty("microedition.configuration")+'/'+System.getProperty("microedition.profiles")+')');
      // Entries 147 onward are the size class names, one per class.
      text.setText(Strings.getString(145), Strings.formatString(146, Strings.getString(147+GameScreen.getInstance().getSizeClass()))+'\n'+Strings.formatString(150, describeBoolean(GameScreen.getInstance().supportsAlpha())));
      final FileSystemRoot deviceInfo = settings.getFolder().getRoot();
      text.setText(Strings.getString(151), Strings.formatString(153, describeBoolean(deviceInfo.useFileConnection)));
      text.setText(Strings.getString(152), Strings.formatString(153, describeBoolean(MidiAppBase.isMidiReady())));
      text.setText(Strings.getString(154), Strings.formatString(155, describeBoolean(isTiltActive())));
        System.gc();
      // Sizes are rounded to KB, so 1536 bytes shows as 2. The third line is the percentage in
      // use.
      text.setText(Strings.getString(156), Strings.formatString(157, String.valueOf((totalMemory+512)/1024))+"\n"+Strings.formatString(158, String.valueOf((totalMemory-freeMemory+512)/1024))+"\n"+Strings.formatString(159, String.valueOf(100*(totalMemory-freeMemory)/totalMemory)));
        return text;
    }
    
    /**
     * convert boolean to string
     * @param b input
     * @return string
     */
    protected final String describeBoolean(final boolean b) {
        return Strings.getString(b ? 123 : 124);
    }
    
    /**
     * creates a scrolltext screen
     * @param name name of the screen
     * @return screen
     */
    protected final Widget createInfoScreen(final String name) {
        final ScrollText screen = new ScrollText(null, name);
        screen.setCommands(Strings.getLocalizedString(12), Strings.getLocalizedString(11));
        return screen;
    }
    
    /**
     * getStateKey
     * @return state key for game data
     */
    public final static int getStateKey() {
        // Each field takes 4 bits above the mode; only the low 4 bits of mode, minor and major
        // stay separate from each other.
        return
        (buildVersion << 12) |
        (majorVersion << 8) |
        (minorVersion << 4) |
        mode;
    }
    
    /**
     * check if key matches state key
     * @param key any key
     * @param sub check build version
     * @param major check mayor version
     * @param minor check minor version
     * @param mode check mode
     * @return true if key is ok
     */
    public final static boolean matchesStateKey(final int key, final boolean sub, final boolean major, final boolean minor, final boolean mode) {
        final int cur = getStateKey();
        // Each flag compares only its own 4-bit field; all higher build bits are ignored.
        if (mode && ((cur &0xf) != (key &0xf))) return false;
        if (minor && ((cur &0xf0) != (key &0xf0))) return false;
        if (major && ((cur &0xf00) != (key &0xf00))) return false;
        if (sub && ((cur &0xf000) != (key &0xf000))) return false;
        return true;
    }
    
    /**
     * saveState
     * @param full whether the full state is written
     * @param w writer
     */
    protected final void saveState(final boolean full, final DataWriter w) {
        if (full) {
            ColorTable.writeTo(w);
            try {
                // An empty string stands for a missing text, and loadState treats empty as none.
                w.writeUTF(settings.getText());
            } catch (final IllegalStateException ex) {
                w.writeUTF("");
            }
            w.writeBoolean(settings.isEnabled());
            // The locale index is written as a single value; loadState reads it back and passes it
            // to setLocale.
            w.write(localeIndex);
        } else {
            w.writeBoolean(tiltEnabled);
            w.writeBoolean(flipEnabled);
        }
        // The sub state goes before the main state, and loadState must keep the same order.
        gameLoop.getRenderer().save(full, w);
        gameLoop.saveState(full, w);
    }
    
    /**
     * loadState
     * @param full whether the full state is read
     * @param r reader
     */
    protected final void loadState(final boolean full, final DataReader r) {
        if (full) {
            // Reads must mirror the writes in saveState field by field, or all later fields go out
            // of step.
            ColorTable.readFrom(r);
            final String name = r.readUTF();
            if (name.length() > 0) settings.setPendingPath(name);
            settings.setEnabled(r.readBoolean());
            // The locale is applied at once, reloading its strings if it differs from the current
            // one.
            setLocale(r.read());
        } else {
            tiltEnabled = r.readBoolean();
            flipEnabled = r.readBoolean();
        }
        gameLoop.getRenderer().load(full, r);
        gameLoop.restoreState(full, r);
    }
    
    /**
     * onLocaleChanged is called after localized strings have been loaded.
     * The default implementation does nothing.
     */
    protected void onLocaleChanged() { }
    
    /**
     * draw all objects above the framebuffer
     * @param g graphics
     * @param width width of the area
     * @param height height of the area
     * @return true in the default implementation
     */
    protected boolean drawOverlay(final Graphics g, final int width, final int height) {
        return true;
    }
    
    /**
     * draw background
     * @param g graphics
     * @param width width of the area
     * @param height height of the area
     */
    protected void drawBackground(final Graphics g, final int width, final int height) {
        g.setColor(0x000000);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
    }
    
    /**
     * onPostRender. The default implementation does nothing.
     */
    protected void onPostRender() { }
    
    /**
     * pushScreen
     * @param screen screen
     * @param number screen parameter
     * @return screen
     */
    protected abstract Widget pushScreen(final Widget screen, final int number);
    
    /**
     * replaceScreen
     * @param screen screen
     * @param number screen parameter
     */
    protected abstract void replaceScreen(final Widget screen, final int number);
    
    /**
     * showScreen
     * @param screen screen
     */
    protected abstract void showScreen(final Widget screen);
    
    /**
     * hideScreen
     * @param screen screen
     */
    protected abstract void hideScreen(final Widget screen);
    
    /**
     * closeScreen
     * @param screen screen
     */
    protected abstract void closeScreen(final Widget screen);
}
