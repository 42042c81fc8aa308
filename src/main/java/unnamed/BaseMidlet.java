package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Turns the application manager's calls into the application's hooks: the first start runs
 * {@link #onStart}, a later one {@link #onResume}, a pause {@link #onPause} and the end
 * {@link #onDestroy}.
 */
public abstract class BaseMidlet extends MIDlet {

    /**
     * version numbers from MIDlet-Version
     */
    public static int majorVersion, minorVersion;

    private boolean started, destroyed;

    protected BaseMidlet() {
        // The display is fetched in the constructor so that GameScreen already has it when
        // startApp shows the first scene or setScene checks it.
        GameScreen.display = Display.getDisplay(this);
    }

    protected final void startApp() {
        final GameScreen screen = GameScreen.getInstance();
        // The application manager calls startApp again after every pause. Only the first call
        // reads the version and runs onStart.
        if (!started) {
            started = true;
            final String version = getAppProperty("MIDlet-Version");
            if (version != null) {
                // "2.5.1" gives major 2 and minor 5, and "3" gives major 3 with minor left at 0. A
                // non-numeric part throws NumberFormatException out of startApp.
                final int dot = version.indexOf('.');
                majorVersion = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
                if (dot >= 0) {
                    final int end = version.indexOf('.', dot + 1);
                    minorVersion = Integer.parseInt(version.substring(dot + 1, end < 0 ? version.length() : end));
                }
            }
            GameScreen.display.setCurrent(screen);
            onStart();
        } else if (isRunning()) {
            onResume();
        }
    }

    protected final void pauseApp() {
        final GameScreen screen = GameScreen.getInstance();
        // This is kept even when no scene is current, so savedScene may become null.
        screen.savedScene = screen.current;
        if (isRunning()) onPause();
    }

    /**
     * Ends the application; it may be called from the application's own threads, so it declares
     * no exception.
     */
    protected final void destroyApp(final boolean unconditional) {
        // A second call does nothing, whether it comes from the manager or from the application's
        // own Exit.
        if (destroyed) return;
        destroyed = true;
        // onDestroy runs only if setup got as far as showing a scene.
        if (isRunning()) onDestroy();
        notifyDestroyed();
    }

    /**
     * @return true once the application has shown its first scene, i.e. has passed the trial
     *         check and finished setting up
     */
    private boolean isRunning() {
        return GameScreen.getInstance().current != null;
    }

    /**
     * the first start
     */
    protected abstract void onStart();

    /**
     * resumes after a pause
     */
    protected void onResume() { }

    /**
     * pauses
     */
    protected void onPause() { }

    /**
     * releases everything before the end
     */
    protected void onDestroy() { }

    /**
     * receives sensor events
     * @param type event type
     * @param data1 event data
     * @param data2 event data
     */
    public void onEvent(final int type, final int data1, final int data2) { }

    /**
     * @return true if the platform offers the sensor API
     */
    public static boolean hasSensor() {
        return System.getProperty("microedition.sensor.version") != null;
    }

    /**
     * @return true if the platform offers M3G
     */
    public boolean supportsCube() {
        return System.getProperty("microedition.m3g.version") != null;
    }

    /**
     * @return a text that stays the same on this device
     */
    public String getDeviceInfo() {
        return String.valueOf(System.getProperty("microedition.platform"));
    }

}
