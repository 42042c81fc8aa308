package unnamed;

/**
 * Slots are used to add items to a Widget. Each Slot holds a label, an enabled
 * flag, attached data and an extra object (such as a Callback or another
 * Widget), and can also store an integer and a boolean flag for general
 * purposes.
 */

public final class Slot {
    /**
     * All constructors set enabled to true. Each sets at most one of data, checked or intValue,
     * and the others keep their defaults.
     */
    public boolean enabled;
    public String label;
    public boolean checked;
    public Object data;
    public Object extra;
    public int intValue;

    /**
     * Creates a new enabled slot with the specified label.
     */
    private Slot(String label) {
        this.label = label;
        this.enabled = true;
    }

    /**
     * Creates a new slot with the specified label and data.
     */
    public Slot(String label, Object attached) {
        this(label);
        // SliderList stores an Object[] of state and labels here, and CarouselList a Canvas.
        this.data = attached;
    }

    /**
     * Creates a new slot with the specified text and boolean state.
     */
    public Slot(String label, boolean checked) {
        this(label);
        this.checked = checked;
    }

    /**
     * Creates a new slot with the specified string and numeric value.
     */
    public Slot(String label, int intValue) {
        this(label);
        this.intValue = intValue;
    }
}
