package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The one canvas the MIDlet draws on. It shows one {@link Scene} at a time, hands it the keys as
 * {@link KeyMap} ids, and offers the scene's soft-key labels as commands outside full-screen mode.
 */
public final class GameScreen extends GameCanvas implements CommandListener {

    private static GameScreen instance;

    /**
     * the MIDlet's display, set by {@link BaseMidlet}
     */
    static Display display;

    /**
     * is full-screen mode on
     */
    public static boolean fullScreen;

    /**
     * is the backlight kept on
     */
    public static boolean keepLit;

    /**
     * scene shown now
     */
    public Scene current;

    /**
     * scene that was current when the application was paused
     */
    public Scene savedScene;

    private Command leftCommand, rightCommand;

    private GameScreen() {
        // false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
        super(false);
        setCommandListener(this);
    }

    public static GameScreen getInstance() {
        if (instance == null) instance = new GameScreen();
        return instance;
    }

    /**
     * shows a displayable of the platform, such as a form
     */
    public final void show(final Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * makes a scene current: the old one exits, the new one enters
     */
    final void setScene(final Scene scene) {
        final Scene old = current;
        // The old scene exits while still current. The new one enters only after it is current and
        // its commands are set, so setLabels from onEnter updates them.
        if (old != null) old.onExit();
        current = scene;
        updateCommands();
        // display is null until BaseMidlet's constructor has run.
        if (display != null && display.getCurrent() != this) display.setCurrent(this);
        scene.onEnter();
    }

    public final Graphics getGraphicsContext() {
        return getGraphics();
    }

    /**
     * @return a mutable copy of the screen
     */
    public final Image snapshot() {
        final Image copy = Image.createImage(getWidth(), getHeight());
        // GameCanvas.paint copies the off-screen buffer, so the snapshot is what was last drawn
        // there.
        paint(copy.getGraphics());
        return copy;
    }

    /**
     * @return 0 for small, 1 for medium and 2 for large screens
     */
    public final int getSizeClass() {
        final int size = Math.min(getWidth(), getHeight());
        // For example, 240x320 gives 2, 176x208 gives 1 and 128x160 gives 0.
        return (size >= 240) ? 2 : (size >= 176) ? 1 : 0;
    }

    public final boolean supportsAlpha() {
        // Two levels mean only opaque and fully transparent, which is not blending.
        return display != null && display.numAlphaLevels() > 2;
    }

    public final void setFullScreenMode(final boolean mode) {
        fullScreen = mode;
        super.setFullScreenMode(mode);
        updateCommands();
    }

    public final void setKeepLit(final boolean lit) {
        keepLit = lit;
        // Integer.MAX_VALUE milliseconds keeps the light on; 0 stops the flash.
        if (display != null) display.flashBacklight(lit ? Integer.MAX_VALUE : 0);
    }

    /**
     * offers the current scene's soft-key labels as commands, unless in full-screen mode, where
     * the soft keys reach the scene as keys
     */
    final void updateCommands() {
        // Both commands are removed and rebuilt every time, so changed labels replace the old ones
        // instead of adding to them.
        if (leftCommand != null) removeCommand(leftCommand);
        if (rightCommand != null) removeCommand(rightCommand);
        leftCommand = rightCommand = null;
        if (!fullScreen && current != null) {
            if (current.leftLabel != null) addCommand(leftCommand = new Command(current.leftLabel, Command.BACK, 1));
            if (current.rightLabel != null) addCommand(rightCommand = new Command(current.rightLabel, Command.SCREEN, 1));
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Commands are matched by identity, so one left from an earlier update maps to 0 and is
        // ignored.
        final int id = (command == leftCommand) ? KeyMap.KEY_SOFT1 : (command == rightCommand) ? KeyMap.KEY_SOFT2 : 0;
        if (id != 0 && current != null) {
            // A command counts as a whole key press: down, then up at once.
            current.onKeyDown(id);
            current.onKeyUp(id);
        }
    }

    /**
     * shows the off-screen buffer without waiting for the paint: key handlers lock the menu engine
     * while its thread flushes, so waiting for the event thread would deadlock
     */
    public final void flushGraphics() {
        repaint();
    }

    protected final void keyPressed(final int keyCode) {
        final int id = KeyMap.translateKey(this, keyCode);
        if (id != 0 && current != null) current.onKeyDown(id);
    }

    protected final void keyReleased(final int keyCode) {
        final int id = KeyMap.translateKey(this, keyCode);
        if (id != 0 && current != null) current.onKeyUp(id);
    }

    protected final void keyRepeated(final int keyCode) {
        final int id = KeyMap.translateKey(this, keyCode);
        if (id != 0 && current != null) current.onKeyRepeat(id);
    }

}
