package unnamed;

/**
 * A layer drawn on the {@link GameScreen}: the screen shows one scene at a time and hands it the
 * keys.
 */
public abstract class Scene {

    /**
     * the screen the scene draws on
     */
    protected final GameScreen screen = GameScreen.getInstance();

    /**
     * soft-key labels, null for none
     */
    String leftLabel, rightLabel;

    /**
     * makes this the screen's current scene
     */
    public void show() {
        // The previous scene's onExit and this scene's onEnter both run during this call.
        screen.setScene(this);
    }

    public int getWidth() {
        return screen.getWidth();
    }

    public int getHeight() {
        return screen.getHeight();
    }

    /**
     * called when the scene becomes current
     */
    protected void onEnter() { }

    /**
     * called when another scene becomes current
     */
    protected void onExit() { }

    protected void onKeyDown(final int keyId) { }

    protected void onKeyUp(final int keyId) { }

    protected void onKeyRepeat(final int keyId) { }

    /**
     * sets the soft-key labels; outside full-screen mode the screen offers them as commands
     * @param left left label, or null
     * @param right right label, or null
     */
    public void setLabels(final String left, final String right) {
        leftLabel = left;
        rightLabel = right;
        // Only the current scene's commands are refreshed. Another scene's labels take effect when
        // it is next shown.
        if (screen.current == this) screen.updateCommands();
    }

}
