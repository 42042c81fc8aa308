package unnamed;

/**
 * Receives the events of an {@link EventQueue}.
 */
public interface Callback {

    /**
     * @param id event id
     * @param arg event argument, or null
     * @return a result for {@link EventQueue#dispatch}, or null
     */
    Object invoke(int id, Object arg);

}
