package unnamed;

/**
 * Per-frame add-on of the cartridge, saved with the state after the pad state. NesCanvas ticks it
 * once per frame while it reports a count above zero. Nothing feeds it, so the count stays zero
 * and its saved section is empty.
 */
final class MapperExtension {

	final int getIrqCount() {
		return 0;
	}

	final void tick() {
	}

	/**
	 * This writes nothing, so loadState must read nothing to keep the later sections aligned.
	 */
	final void saveState(final DataWriter state) {
	}

	final void loadState(final DataReader state) {
	}
}
