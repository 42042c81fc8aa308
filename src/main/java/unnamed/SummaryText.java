package unnamed;

/**
 * The head of the key-map editor: a text panel that, on a key press, asks the host for the form
 * of that key (event 1100 with the key id) and slides to it as its child.
 */
public final class SummaryText extends ScrollText {

    public SummaryText(String title) {
        super(title);
    }

    /** Every key that reaches the panel opens its form; as with a Callback item, null closes. */
    protected final boolean handleKey(int key) {
        // The engine is idle while it hands out keys, so showPanel does not wait.
        display.showPanel((Widget)display.host.dispatch(1100, new Integer(key)));
        return false;
    }
}
