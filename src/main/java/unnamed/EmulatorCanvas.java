package unnamed;

import java.io.IOException;

/**
 * Game files, IPS patches, state slots, key maps and option forms on top of the application base.
 */

public abstract class EmulatorCanvas extends MidiAppBase
{
	public static String loadingName, currentFile;
	public static int sampleCount;
	public static boolean followPan;
	public static boolean resumeGame, perGameSetup;
	public static boolean autoPatch;
	public static char pendingFlags;
	
	/**
	 * One row per rotation and one char per item. Bits 14-15 hold the item type, bits 10-13 a
	 * button action for type 2, and bits 0-9 a flag mask for types 1 and 3. For example, 0x8C00 is
	 * a type 2 button with action 3, which zooms in, and 0xC005 toggles flags 0x005.
	 */
	protected static char[][] keyMaps = new char[ 3 ][ Menu.keyCount ];
	/**
	 * The live flag mask of each item in the current row. It is ORed into the result of
	 * computeFlags.
	 */
	private static char[] itemMasks = new char[ Menu.keyCount ];

	private static CacheStore stateSlots;
	private static Canvas sizeCache;

	private static ChoiceGroup displaySettings;
	private static SliderList zoomSettings;
	private static ChoiceGroup panSettings;
	private static ChoiceGroup autoPanOption;
	private static SliderList manualPanSettings;
	private static ChoiceGroup rotationSettings;
	private static ChoiceGroup scalingSettings;
	private static SliderList colourSettings;
	private static ChoiceGroup pendingOption;
	private static ChoiceGroup pendingSummary;
	private static char[] workBuffer;
	private static int currentBank, currentIndex;
	
	public EmulatorCanvas( final int screenWidth, final int screenHeight ) 
	{
		// The super constructor may call onMidiReady before stateSlots is created, so overrides of
		// it must not use getStateSlots.
		super( screenWidth, screenHeight );

		stateSlots = new CacheStore();
		stateSlots.setShowFrames( true );
		
		running = false;
	}

	protected static final Canvas getViewport()
	{
		final int screenWidth = stateSlots.getWidth(), screenHeight = stateSlots.getHeight();
		
		int width, height;
		// fit the board's aspect ratio to the shorter side
		if ( screenWidth < screenHeight ) 
		{
			height = screenHeight;
			width = screenWidth;
			
			// Integer division truncates. For example, with a 4:3 board a 240x320 screen gives
			// 240x180.
			height = Menu.boardHeight * width / Menu.boardWidth;
		} else {
			height = screenHeight;
			width = screenWidth;
			
			width = Menu.boardWidth * height / Menu.boardHeight;
		}

		// The same canvas is reused until the computed size changes.
		if ( sizeCache == null || sizeCache.width != width || sizeCache.height != height ) 
		{
			sizeCache = null;
		
			sizeCache = new Canvas( width, height );
		}
		
		return sizeCache;
	}

	public final CacheStore getStateSlots()
	{
		return stateSlots;
	}

	/**
	 * Load a state slot.
	 */

	public final void loadSlot( final int index )
	{
		// Without a loaded file nothing happens. A null block from the store means nothing is
		// applied and no message is shown. Errors are swallowed, and the worker is always
		// restarted.
		if ( hasGame() ) 
		{
			threadTimer.stop( true );

			try {
				byte[] value;
				if ( ( value = stateSlots.readState( index ) ) != null ) 
				{
					applyState( value );
					
					applyChanges();

					pendingMessage = Strings.getLocalizedString( 175 );
				}
			} catch( Exception e ) {}

			threadTimer.restart();
		}
	}

	/**
	 * Store a state slot.
	 */

	public final void saveSlot( final int index )
	{
		if ( hasGame() ) 
		{
			threadTimer.stop( true );

			try {
				// A failed save shows the error message in place of the saved one.
				stateSlots.writeState( index, serializeState() );
				pendingMessage = Strings.getLocalizedString( 176 );
			} catch( Exception e ) {
				pendingMessage = Strings.getLocalizedString( 5 );
			}

			threadTimer.restart();
		}
	}

	/**
	 * Open a game file.
	 */

	public final void openGame( final String fileName, final int fileType, final DataReader in ) 
	{
		openGameFull( fileName, fileType, in, null, null );
	}
	
	/**
	 * Open a game file.
	 */

	public final void openGameFull( final String fileName, final int fileType, final DataReader fileIn, final String ruleFileName, final DataReader ruleSet )
	{
		// close the previous session
		closeSession();

		// reset input controller
		if ( keyHandler != null ) 
		{
			// Key state from the previous session is dropped before the new files are read. If
			// reading fails, handleError throws out of this method, so running stays false.
			keyHandler.reset();
		}

		// read the files
		readGameFiles( fileName, fileType, fileIn, ruleFileName, ruleSet );

		// reset current menu state
		renderer.setMenuState( 0, false );
		
		// activate flag
		running = true;
	}

	/**
	 * Close the current session.
	 */

	public final void closeSession() 
	{
		try {
            if ( resumeGame )
            {
            	// Slot 0 is saved before the names are cleared, because saveSlot needs hasGame.
            	saveSlot( 0 );
            }

            onGameClosed();

            BaseGame.instance.saveSettings();
            
            currentFile = null;
            loadingName = null;
		} catch ( Exception e ) {
			handleError( e );
		}
	}
	
	/**
	 * Read specified file.
	 */

	private final void readGameFiles( final String fileName, final int fileType, final DataReader fileIn, final String ruleFileName, DataReader ruleSet ) 
	{
		try {
			// check for error occured
			if ( fileIn == null ) 
			{
				// A null stream is reported here. Closing it in the finally block then fails
				// silently.
				throw new Exception( Strings.getLocalizedString( 181 ) );
			}

			// read section
			readSection( fileType, fileIn );
			
			// hasGame needs both names, so loadingName is set only when readSection has set
			// currentFile.
			if ( currentFile != null )
			{
				loadingName = fileName;
			}
			
			BaseGame.instance.loadSettings();

			// look for rule set if exist and allowed
			if ( autoPatch && ruleSet != null )
			{
				// parsePatchFile sets the pending message itself once its entries are applied, and
				// closes the rule set.
				final DataReader rules = ruleSet;
				ruleSet = null;
				parsePatchFile( ruleFileName, rules );
			} else {
				pendingMessage = resetGame( 0 );
			}
			
			// The stored slot is applied after the rule set.
			if ( resumeGame ) 
			{
				// load initial
				loadSlot( 0 );
			}
		} catch ( OutOfMemoryError e ) {
			handleError( new Exception( Strings.getLocalizedString( 182 ) ) );
		} catch ( Exception e ) {
			handleError( e );
		} finally {
			try {
				fileIn.close();
			}
			catch ( Exception e ) {}
			// A rule set that was not applied is closed here.
			try {
				if ( ruleSet != null ) ruleSet.close();
			}
			catch ( Exception e ) {}
		}
	}

	/**
	 * Check if a game is loaded.
	 */

	public final boolean hasGame()
	{
		return currentFile != null && loadingName != null;
	}
	
	/**
	 * Import data from the given stream.
	 */

	public final void importPalette( final String fullName, final DataReader in )
	{
		try {
			// check for error occured
			if ( in == null ) 
			{
				throw new Exception( Strings.getLocalizedString( 181 ) );
			}

			loadPalette( in );
		} catch ( Exception e ) {
			handleError( e );
		} finally {
			try {
				in.close();
			}
			catch ( Exception e ) {}
		}
	}
	
	/**
	 * Process patch entries.
	 */

	public final void parsePatchFile( final String fullName, final DataReader in )
	{
		if ( hasGame() ) 
		{
			try {
				// check for error occured
				if ( in == null ) 
				{
					throw new Exception( Strings.getLocalizedString( 181 ) );
				}

				// determine format by signature
				final byte[] header = new byte[ 5 ];
				// The format is the 5-byte signature "PATCH", then entries until the id "EOF".
				// Each entry has a 3-byte big-endian id and a 2-byte big-endian length.
				in.read( header );
				if ( !new String( header ).equals( "PATCH" ) ) 
				{
					throw new Exception( Strings.getLocalizedString( 183 ) );
				}

				final byte[] id = new byte[ 3 ], data = new byte[ 2 ];

				int key; 
				byte[] value;
				
				// read all entries from current file; a file that ends before "EOF" is a bad one
				while ( true ) 
				{
					// read entry id
					if ( in.read( id ) < id.length ) throw new Exception( Strings.getLocalizedString( 183 ) );

					if ( !new String( id ).equals( "EOF" ) ) 
					{
						// determine key
						key = ( id[ 2 ] & 0xFF) | ( ( id[ 1 ] & 0xFF) << 8 ) | ( ( id[ 0 ] & 0xFF) << 16 );
						
						// determine block length and allocate space
						if ( in.read( data ) < data.length ) throw new Exception( Strings.getLocalizedString( 183 ) );
						value = new byte[ ( data[ 1 ] & 0xFF ) | ( ( data[ 0 ] & 0xFF) << 8 ) ];

						if ( value.length > 0 )
						{
							// read block into buffer
							if ( in.read( value ) < value.length ) throw new Exception( Strings.getLocalizedString( 183 ) );
						} else {
							// a zero length is followed by a count and one byte repeated that often
							if ( in.read( data ) < data.length ) throw new Exception( Strings.getLocalizedString( 183 ) );
							// For example, the bytes 00 00, 01 00, FF yield 256 bytes of 0xFF.
							value = new byte[ ( data[ 1 ] & 0xFF) | ( ( data[ 0 ] & 0xFF ) << 8 ) ];
							final byte element = in.readByte();
							for ( int i = 0; i < value.length; i++ ) 
							{
								value[ i ] = element;
							}
						}

						// apply entry to current state
						try {
							applyEntry( key, value );
						}
						catch ( IndexOutOfBoundsException e ) {
							// An entry that does not fit the current state is reported with the
							// same message as a missing file.
							throw new Exception( Strings.getLocalizedString( 181 ) );
						}
					} else { 
						break; 
					}
				}

				pendingMessage = resetGame( 0 );
			} catch ( OutOfMemoryError e ) {
				handleError( new Exception( Strings.getLocalizedString( 182 ) ) );
			} catch ( Exception e ) {
				handleError( e );
			} finally {
				try {
					in.close();
				} catch ( Exception e ) {}
			}
		}
	}
	
	protected void readSection( final int index, final DataReader in ) throws IOException
	{
		throw new RuntimeException();
	}

	protected void onGameClosed()
	{
	}

	protected byte[] serializeState()
	{
		throw new RuntimeException();
	}
	
	protected void applyState( final byte[] bytes ) throws IOException
	{
		throw new RuntimeException();
	}

	/**
	 * Apply individual entries.
	 */

	protected void applyEntry( final int id, final byte[] value )
	{
		throw new RuntimeException();
	}

	/**
	 * Forget the current files.
	 */

	public void onStop() 
	{
		// Called by handleError, so after any reported error hasGame is false.
		currentFile = null;
		loadingName = null;
	}
	
	/**
	 * Serialize object.
	 */

	public void saveState( final boolean saveTemp, final DataWriter out )
	{
		// The base fields come first, and restoreState reads them in the same order. Temporary
		// records hold clipTopEdge, perGameSetup and resumeGame. Full records hold frameSkip,
		// speedDivisor, soundEnabled and autoPatch.
		super.saveState( saveTemp, out );

		if ( saveTemp ) 
		{
			out.writeBoolean( perGameSetup );

			out.writeBoolean( resumeGame );
		} else {
			out.writeBoolean( autoPatch );
		}
	}

	/**
	 * Deserialize object.
	 */

	public void restoreState( final boolean isTemp, final DataReader in ) 
	{
		super.restoreState( isTemp, in );

		if ( isTemp ) 
		{
			perGameSetup = in.readBoolean();

			resumeGame = in.readBoolean();
		} else {
			autoPatch = in.readBoolean();
		}
	}

	/**
	 * Check if states can be loaded or saved.
	 */

	public boolean canSave()
	{
		return hasGame();
	}
	
	/**
	 * Check if patch data can be edited.
	 */

	public boolean canEdit()
	{
		return hasGame();
	}
	
	/**
	 * Key map of one rotation.
	 */

	public static final char[] getKeyMap( final int index )
	{
		// Returns the row itself, so writes to it change keyMaps.
		return keyMaps[ index ];
	}

	/**
	 * Apply decoded data.
	 */

	protected final void applyChanges() 
	{
		int i = Menu.keyCount;
		// Only toggle items (type 3) of the current rotation keep their mask. All other masks
		// start cleared.
		final char[] row = keyMaps[ Menu.getRotation() ];
		
		while ( --i >= 0 ) 
		{
			if ( ( row[ i ] >> 14 ) != 3 ) 
			{
				itemMasks[ i ] = 0;
			}
		}
		
		renderer.clearItemStates();
	}

	/**
	 * Handle item states and return the combined flags.
	 */

	protected static final int computeFlags() 
	{
		int key;

		int i = Menu.keyCount;
		final char[] row = keyMaps[ Menu.getRotation() ];

		while ( --i >= 0 ) 
		{
			// State 1 acts by type: buttons run their action, type 1 sets its mask to its flags,
			// and type 3 toggles them. State 2 clears a type 1 mask. State 3 zooms a type 2 zoom
			// button by five.
			switch ( renderer.keyStates[ i ] ) 
			{
				// pressed
				case 1:
					switch ( row[ i ] >> 14 ) 
					{
						// button
						case 2:
							switch ( ( row[ i ] >> 10 ) & 0xF ) 
							{
								// next menu state
								case 0:
									renderer.setMenuState( renderer.getMenuState( ) + 1, true );
									break;

								// quick save
								case 1:
									if ( ( ( EmulatorCanvas )instance ).canSave() ) 
									{
										BaseGame.eventQueue.enqueueIfIdle( 2110, null, null );
									}
									break;

								// quick load
								case 2:
									if ( ( ( EmulatorCanvas )instance ).canSave() ) 
									{
										BaseGame.eventQueue.enqueueIfIdle( 2111, null, null );
									}
									break;

							case 3:
								Menu.setZoom( Menu.getZoom() + 1, true );
								break;
							case 4:
								Menu.setZoom( Menu.getZoom() - 1, true );
								break;

							// toggle scale mode
							case 5:
								Menu.setScaleMode( Menu.getScaleMode() == 1 ? 0 : 1, true );
								break;

								// options
								case 6:
									if ( ( ( EmulatorCanvas )instance ).canEdit() ) 
									{
										instance.openMenu();
									}
									break;
							}
							break;

						// set anew
						case 1:
							// Falls through on purpose: clearing and then XOR sets the mask to
							// exactly the item's flags.
							itemMasks[ i ] = 0;
						// toggle
						case 3:
							// Only the low ten bits are used. For example, row 0xC005 toggles
							// flags 0x005.
							itemMasks[ i ] ^= ( row[ i ] & 0x03FF );
							break;
					}
					break;

				case 2:
					// Any mask but a toggle's is cleared, also one set under another rotation's row.
					if ( ( row[ i ] >> 14 ) != 3 ) 
					{
						itemMasks[ i ] = 0;
					}
					break;

				case 3:
					if ( ( row[ i ] >> 14 ) == 2 ) 
					{
						switch ( ( row[ i ] >> 10 ) & 0xF ) 
						{
							// zoom by larger steps
							case 3:
								Menu.setZoom( Menu.getZoom() + 5, true );
								break;
							case 4:
								Menu.setZoom( Menu.getZoom() - 5, true );
								break;
						}
					}
					break;
			}

			// Each state is consumed once per call.
			renderer.keyStates[ i ] = 0;
		}

		// The result is the pending flags ORed with every item mask.
		key = pendingFlags;
		
		i = itemMasks.length;

		while ( --i >= 0 ) 
		{
			key |= itemMasks[ i ];
		}

		return key;
	}
	
	public static final Widget buildSettingsForm()
	{
		return ( Widget )Engine.createMenu(
			null, 
			new String[] 
			{
				Strings.getLocalizedString( 26 ), 
				Strings.getLocalizedString( 27 ), 
				Strings.getLocalizedString( 28 ), 
				Strings.getLocalizedString( 29 ), 
				Strings.getLocalizedString( 30 ), 
				Strings.getLocalizedString( 31 ), 
			}, 
			null, 
			new Object[]
			{
				buildDisplayOptions(), 
				buildZoomOptions(), 
				buildPanOptions(),
				buildRotationOptions(), 
				buildScalingOptions(), 
				buildColourOptions()
			} 
		);
	}
	
	private static Widget buildDisplayOptions()
	{
		return displaySettings = ( ChoiceGroup )Engine.createCheckList( 
			null, 
			new String[] 
			{
				Strings.getLocalizedString( 32 ), 
				Strings.getLocalizedString( 33 ), 
				Strings.getLocalizedString( 34 ), 
				Strings.getLocalizedString( 35 ), 
			},
			null, 
			new boolean[] 
			{
				Menu.isStretched(),
				GameScreen.getInstance().keepLit,
				GameScreen.fullScreen == false,
				Menu.isEnabled()
			} 
		);
	}

	private static Widget buildZoomOptions()
	{
		return zoomSettings = ( SliderList )Engine.createTable( 
			null, 
			new String[] 
			{
				Strings.getLocalizedString( 27 )
			},
			null, 
			new int[] 
			{
				Menu.getZoom(), Menu.getMinZoom(), Menu.getMaxZoom(), 5
			} 
		);
	}
	
	private static Widget buildPanOptions()
	{
		// Choice 0 holds the channel list and choice 1 the volume table. applySettings reads the
		// volume values only when choice 1 is selected.
		return panSettings = ( ChoiceGroup )Engine.createChoiceList(
			null, 
			new String[] 
			{
				Strings.getLocalizedString( 36 ), 
				Strings.getLocalizedString( 37 )
			},
			null,
			followPan ? 0 : ( BaseGame.isTiltActive() && BaseGame.tiltEnabled ) ? 0 : 1, 
			new Object[] 
			{
				buildAutoPanOptions(), 
				buildManualPanOptions()
			}
		);
	}
	
	private static Widget buildAutoPanOptions()
	{
		return autoPanOption = ( ChoiceGroup )Engine.createChoiceList(
			Strings.getLocalizedString( 45 ), 
			new String[] 
			{
				Strings.getLocalizedString( 46 ), 
				Strings.getLocalizedString( 47 )
			}, 
			new boolean[] 
			{
				BaseGame.isTiltActive(), true
			}, 
			followPan ? 1 : ( BaseGame.isTiltActive() ) ? 0 : 1, 
			null 
		);
	}
	
	private static Widget buildRotationOptions()
	{
		// Choice 0 enables flipping and is available only when isTiltActive is true. Choice n+1
		// selects rotation n.
		return rotationSettings = ( ChoiceGroup )Engine.createChoiceList( 
			null, 
			new String[] 
			{
				Strings.getLocalizedString( 38 ), 
				Strings.getLocalizedString( 39 ), 
				Strings.getLocalizedString( 40 ), 
				Strings.getLocalizedString( 41 ) 
			},
			new boolean[] 
			{
				BaseGame.isTiltActive(), true, true, true 
			}, 
			BaseGame.isTiltActive() && BaseGame.flipEnabled ? 0 : 1 + ( Menu.getRotation() ), 
			null 
		);
	}
	
	private static Widget buildManualPanOptions()
	{
		return manualPanSettings = ( SliderList )Engine.createTable( 
			Strings.getLocalizedString( 48 ), 
			new String[] 
			{
			 	Strings.getLocalizedString( 49 ), 
			 	Strings.getLocalizedString( 50 )
			}, 
			null, 
			new int[] 
			{
			 	Menu.getPanX(), 0, 100, 5,
			 	Menu.getPanY(), 0, 100, 5
			} 
		);
	}
	
	private static Widget buildScalingOptions()
	{
		// This list is kept in scalingSettings and read back as the scale mode.
		return scalingSettings = ( ChoiceGroup )Engine.createChoiceList(
			null, 
			Strings.getLocalizedRange( 42, 44 ), 
			null, 
			Menu.getScaleMode(), 
			null 
		);
	}
	
	private static Widget buildColourOptions()
	{
		// This table is kept in colourSettings, and its three values go to Menu.setParams.
		return colourSettings = ( SliderList )Engine.createTable(
			null, 
			Strings.getLocalizedRange( 51, 53 ), 
			null, 
			new int[] 
			{
			 	Menu.getParam( 0 ), 50, 150, 1,
			 	Menu.getParam( 1 ), 50, 150, 1,
			 	Menu.getParam( 2 ), 50, 150, 1
			} 
		);
	}
	
	public static final void applySettings()
	{
		// Needs the forms built by buildSettingsForm. After clearSettings these fields are null.
		Menu.setStretched( displaySettings.isItemSelected( 0 ), false );
		GameScreen.getInstance().setKeepLit( displaySettings.isItemSelected( 1 ) );
		// Stored inverted: a checked box means not full screen.
		GameScreen.getInstance().setFullScreenMode( displaySettings.isItemSelected( 2 ) == false );
		Menu.setEnabled( displaySettings.isItemSelected( 3 ) );

		Menu.setZoom( zoomSettings.getValue( 0 ), false );

		if ( panSettings.getSelectedIndex() == 0 )
		{
			BaseGame.tiltEnabled = ( autoPanOption.getSelectedIndex() == 0 );
			followPan = !BaseGame.tiltEnabled;
		} else {
			BaseGame.tiltEnabled = false;
			followPan = false;
			
			Menu.setPanX( manualPanSettings.getValue( 0 ), false );
			Menu.setPanY( manualPanSettings.getValue( 1 ), false );
		}

		if ( rotationSettings.getSelectedIndex() == 0 )
		{
			BaseGame.flipEnabled = true;
		} else {
			BaseGame.flipEnabled = false;
			// For example, index 2 selects rotation 1.
			Menu.setRotation( ( rotationSettings.getSelectedIndex() - 1 ), false );
		}
		
		Menu.setScaleMode( scalingSettings.getSelectedIndex(), false );
		Menu.setParams( colourSettings.getValue( 0 ), colourSettings.getValue( 1 ), colourSettings.getValue( 2 ) );
	}
	
	public static final void clearSettings()
	{
		displaySettings = null;
		zoomSettings = null;

		panSettings = null;
		autoPanOption = null;
		manualPanSettings = null;

		rotationSettings = null;
		scalingSettings = null;
		colourSettings = null;
	}
	
	public static final Widget buildSummaryForm()
	{
		// Edits go to a copy of the current rotation's row. keyMaps changes only in
		// applyKeyMapChanges or restoreKeyMap, and both use the bank saved here.
		currentBank = Menu.getRotation();
		
		workBuffer = new char[ Menu.keyCount ];
		System.arraycopy( keyMaps[ currentBank ], 0, workBuffer, 0, Menu.keyCount );

		final ScrollText form = new SummaryText( null );
		form.setText( null, Strings.getLocalizedString( 59 ) );
		return form;
	}

	/**
	 * Build the form editing one item of the working copy.
	 */

	public static final Widget buildOptionForm( final String[] values, final int[] flags, final int index )
	{
		// The previous item form is stored first, because currentIndex is about to change.
		flushOption( flags );
		
		// The index is 1-based, matching KeyMap.keyName( i + 1 ).
		currentIndex = index - 1;
		final char key = workBuffer[ currentIndex ];
		
		final ChoiceGroup buffer = ( ChoiceGroup )Engine.createChoiceList( 
			null, 
			Strings.getLocalizedRange( 74, 80 ), 
			null, 
			( key >> 10 ) & 0xF, 
			null 
		);
		
		// Sub-forms are indexed by type: 0 has none, 1 and 3 edit flags, and 2 picks an action.
		return pendingOption = ( ChoiceGroup )Engine.createChoiceList( 
			null, 
			Strings.getLocalizedRange( 60, 63 ), 
			null, 
			( key >> 14 ), 
			new Object[] 
			{
				null,
				buildOptionItem( values, flags, key ),
				buffer,
				buildOptionItem( values, flags, key )
			} 
		);
	}

	/**
	 * Build the form editing the pending flags.
	 */

	public static final Widget buildSetupForm( final String[] names, final int[] flags )
	{
		return pendingSummary = ( ( ChoiceGroup )buildOptionItem( names, flags, pendingFlags ) );
	}
	
	/**
	 * Build a text sheet listing the working copy.
	 */

	public static final Widget buildSummary( final String[] names, final int[] flags )
	{
		int key;
		
		String value;
		
		final ScrollText sheet = new ScrollText( null, 0 );
		sheet.setText( Strings.getLocalizedString( 29 ), 
			Strings.getLocalizedString( 39 + ( Menu.getRotation() ) ) 
		);

		final String[] ids = Strings.getLocalizedRange( 74, 80 );

		for ( int i = 0; i < Menu.keyCount; i++ ) 
		{
			switch ( ( key = workBuffer[ i ] ) >> 14 ) 
			{
				case 1:
				case 3:
					if ( ( key & 0x3FF ) != 0 ) 
					{
						value = "";
						
						for ( int j = 0; j < flags.length; j++ ) 
						{
							if ( ( key & flags[ j ] ) != 0 ) 
							{
								value += names[ j ] + " + ";
							}
						}

						// Drops the trailing " + " separator.
						value = value.substring( 0, value.length() - 3 );
						sheet.setText( KeyMap.keyName( i + 1 ), value );
					}
					break;

				case 2:
					sheet.setText( KeyMap.keyName( i + 1 ), ids[ key >> 10 & 0xF ] );
					break;
			}
		}

		if ( ( ( key = pendingFlags ) & 0x3FF ) != 0 ) 
		{
			value = "";
			
			for ( int j = 0; j < flags.length; j++ ) 
			{
				if ( ( key & flags[ j ] ) != 0 ) 
				{
					value += names[ j ] + " + ";
				}
			}

			value = value.substring( 0, value.length() - 3 );
			sheet.setText( Strings.getLocalizedString( 55 ), value );
		}

		return sheet;
	}

	/**
	 * Store the open item form into the working copy.
	 */

	private static void flushOption( final int[] flags )
	{
		int key, type;
		
		if ( pendingOption != null ) 
		{
			key = 0;
			
			switch ( type = pendingOption.getSelectedIndex() ) 
			{
				case 1:
					key |= packOptions( ( ChoiceGroup )pendingOption.getItemValue( 1 ), flags );
					break;

				case 2:
					key |= ( ( ChoiceGroup )pendingOption.getItemValue( 2 ) ).getSelectedIndex() << 10;
					break;
					
				case 3:
					key |= packOptions( ( ChoiceGroup )pendingOption.getItemValue( 3 ), flags );
					break;
					
			}

			// Type 0 stores 0. Flags above 0x3FF would land in the action or type bits. For
			// example, type 2 with action 4 gives 0x9000.
			workBuffer[ currentIndex ] = ( char )( key | type << 14 );
			
			// Cleared so that a second flush does not write again.
			pendingOption = null;
		}
	}
	
	private static Widget buildOptionItem( final String[] names, final int[] flags, final int key )
	{
		final ChoiceGroup value = new ChoiceGroup( null, 1 );

		value.appendItems( names );
		
		for ( int i = 0; i < flags.length; i++ ) 
		{
			value.setItemSelected( i, ( key & flags[ i ] ) != 0 );
		}
		
		return value;
	}

	/**
	 * Pack selected values into a char.
	 */

	private static char packOptions( final ChoiceGroup items, final int[] flags )
	{
		char vector = 0;
		
		// collect the flags of the selected choices
		for ( int i = 0; i < flags.length; i++ ) 
		{
			if ( items.isItemSelected( i ) )
			{
				vector |= flags[ i ];
			}
		}

		return vector;
	}
	
	/**
	 * Copy a stored layout into the current bank.
	 */

	public static final void restoreKeyMap( final char[][][] patches, final int index )
	{
		// Copies straight into keyMaps, not into workBuffer, using the bank saved by
		// buildSummaryForm.
		System.arraycopy( patches[ currentBank ][ index ], 0, keyMaps[ currentBank ], 0, Menu.keyCount );
	}
	
	/**
	 * Commit the working copy and the pending flags.
	 */

	public static final void applyKeyMapChanges( final int[] flags )
	{	
		// The open item form is stored first so its edit is committed too. pendingSummary must
		// come from buildSetupForm.
		flushOption( flags );
		
		System.arraycopy( workBuffer, 0, keyMaps[ currentBank ], 0, Menu.keyCount );
		
		pendingFlags = packOptions( pendingSummary, flags );
	}

	public static final void clearBuffers()
	{	
		pendingOption = null;
		pendingSummary = null;
		workBuffer = null;
	}
}
