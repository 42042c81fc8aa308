package unnamed;

/**
 * Passes raw key events to the renderer as normalized key ids.
 */

final class KeyInput
{
	/**
	 * Key event. The input type uses the item states of the renderer: 1 pressed, 2 released and
	 * 3 repeated. Unmapped keys are dropped.
	 */

	final void onKey( final int keyCode, final int inputType )
	{
		// This uses the same translation as GameScreen, so the renderer sees the same key ids.
		final int key = KeyMap.translateKey( GameScreen.getInstance(), keyCode );

		if ( key != 0 ) 
		{
			// Input types other than 1, 2 and 3 are ignored.
			switch ( inputType ) 
			{
				case 1:
					MidiAppBase.renderer.onKeyDown( key );
					break;

				case 2:
					MidiAppBase.renderer.onKeyUp( key );
					break;

				case 3:
					MidiAppBase.renderer.onKeyRepeat( key );
					break;
			}
		}
	}

	/**
	 * Drop the key states.
	 */

	final void reset()
	{
		MidiAppBase.renderer.clearItemStates();
	}
}
