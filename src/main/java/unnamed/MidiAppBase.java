package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;

/**
 * Base of the application: owns the renderer, the worker thread and the MIDI device.
 */

public abstract class MidiAppBase implements Runnable
{
	protected static Menu renderer;
	
	protected boolean running;
	protected String pendingMessage; 

	/** Frames run between drawn ones, and the speed in percent (the frame wait is divided by it, so it must never be 0). */
	public static int frameSkip, speedDivisor = 100;
	public static boolean clipTopEdge, soundEnabled;

	protected static WorkerThread threadTimer;
	protected static KeyInput keyHandler;
	protected static MIDIControl midiControl;

	protected static MidiAppBase instance;

	/**
	 * Constructor
	 */

    protected MidiAppBase( final int screenWidth, final int screenHeight ) 
	{
		// Set first, because static code such as computeFlags reaches the running object through
		// this field. A newer instance replaces it.
		instance = this;
		
		renderer = new Menu( screenWidth, screenHeight );
		renderer.setRenderer( BaseGame.menuFont );
		
		threadTimer = new WorkerThread( this, 1 );

		// If opening the MIDI device fails in any way, the control stays null and onMidiReady is
		// never called.
		initMidi();

		if ( isMidiReady() ) 
		{
			onMidiReady();
		}
    }
    
	/**
	 * Get current renderer.
	 */

	public final Menu getRenderer()
	{
		return renderer;
	}

	/**
	 * Restart the game and get the message to show.
	 */

	protected String resetGame( final int index )
	{
		return pendingMessage;
	}
	
	/**
	 * Reset the game.
	 */

	public final void reset( final int index )
	{
		// The worker is stopped before the pending name changes and is always restarted
		// afterwards. Outside a session the name is left as it was.
		threadTimer.stop( true );

		if ( running ) 
		{
			pendingMessage = resetGame( index );
		}

		threadTimer.restart();
	}

	/**
	 * Start loop.
	 */

	public final void tick() 
	{
		try {
			// The worker starts only when idle, so repeated calls do nothing. The session hooks
			// run before the start, so the first frame sees the applied changes.
			if ( !threadTimer.isRunning() ) 
			{
				if ( running ) 
				{
					onStart();

					applyChanges();
				}

				threadTimer.start();
			}
		} catch ( Exception e ) {
			handleError( e );
		}
	}

	/**
	 * Make the renderer the current scene, so in-game keys reach it, and start the loop.
	 */

	public final void start()
	{
		renderer.show();

		tick();
	}

	/**
	 * Stop the loop, so the restarts in reset, loadSlot and saveSlot stay stopped.
	 */

	public final void stop()
	{
		stopLoop();
	}

	/**
	 * Called before the loop is started while running.
	 */

	protected void onStart()
	{
	}

	/**
	 * Stop loop.
	 */

	public final void stopLoop() 
	{
		try {
			if ( threadTimer.isRunning() ) 
			{
				threadTimer.stopAndRelease( true );
			}
		} catch ( Exception e ) {
			handleError( e );
		}
	}
	
	protected void onStop()
	{
	}

	/**
	 * Run in loop.
	 */

	public final void run() 
	{
		try {
			System.gc();
	
			renderer.show();
	
			if ( running ) 
			{
				try {
					// Begin and end use the same test, so the finally block pairs each onMidiBegin
					// with onMidiEnd, even when the frame fails.
					if ( soundEnabled && isMidiReady() ) 
					{
						onMidiBegin();
					}
		
					if ( pendingMessage != null ) 
					{
						renderer.showMessage( pendingMessage );
						pendingMessage = null;
					}
					
					processFrame();
                    
                } catch ( Exception e ) {
					// Frame errors are replaced by a localized message. handleError then throws,
					// and the outer catch passes that exception to the eventQueue.
					handleError( new Exception( Strings.getLocalizedString( 184 ) ) );
                } catch ( OutOfMemoryError e ) {
					e.printStackTrace();
					
					handleError( new Exception( Strings.getLocalizedString( 182 ) ) );
                } finally {
					if ( soundEnabled && isMidiReady() ) 
					{
						onMidiEnd();
					}
				}
			} else {
				final GameScreen gameScreen = GameScreen.getInstance();

				final int screenWidth = gameScreen.getWidth(), screenHeight = gameScreen.getHeight();
				final Graphics graphics = gameScreen.getGraphicsContext();
				// When the overlay draws, the background is redrawn about every 40 ms until the
				// worker stops. onPostRender then runs once.
				if ( BaseGame.instance.drawOverlay( graphics, screenWidth, screenHeight ) ) 
				{
					while ( threadTimer.isRunning() ) 
					{
						BaseGame.instance.drawBackground( graphics, screenWidth, screenHeight );
						gameScreen.flushGraphics();

						threadTimer.sleepRemaining( 40L );
					}
	
					BaseGame.instance.onPostRender();
				}
			}
		} catch ( Exception e ) {
			threadTimer.detachCurrent();
			BaseGame.eventQueue.enqueue( -1, e, null );
		} finally {
			renderer.releaseBuffers();
		}
	}

	/**
	 * Process frame.
	 */

	protected abstract void processFrame();
	
	/**
	 * Load the palette.
	 */

	protected void loadPalette( final DataReader in )
	{
		throw new RuntimeException();
	}

	/**
	 * Read CPU RAM.
	 */

	protected byte readRam( final int index ) 
	{
		throw new RuntimeException();
	}


	protected void writeRam( final int index, final byte value ) 
	{
		throw new RuntimeException();
	}

	/**
	 * Update modified.
	 */

	protected abstract void applyChanges();

	/**
	 * Key event.
	 */

	public final void handleKey( final int keyCode, final int inputType ) 
	{
		if ( keyHandler == null ) 
		{
			keyHandler = new KeyInput();
		}
		
		keyHandler.onKey( keyCode, inputType );
	}

	/**
	 * Initialize MIDI devices.
	 */

	private final void initMidi() 
	{
		Player player = null;
		try {
			player = Manager.createPlayer( "device://midi" );
			player.prefetch();
			
			midiControl = ( MIDIControl )player.getControl( "javax.microedition.media.control.MIDIControl" );
		} catch ( Exception e ) {
			midiControl = null;
		}
		// A player that gave no MIDI control is released.
		if ( midiControl == null && player != null ) player.close();
	}

	/**
	 * Check if MIDI is ready.
	 */

	public static final boolean isMidiReady()
	{
		return midiControl != null;
	}
	
	/**
	 * MIDI ready.
	 */

	protected void onMidiReady() 
	{
	}
	
	/**
	 * Open menu.
	 */
	
	public final void openMenu()
	{
		BaseGame.eventQueue.enqueue( 2100, null, null );
	}
	
	/**
	 * Called before a frame is processed while MIDI is in use.
	 */

	protected void onMidiBegin() 
	{
	}

	/**
	 * Called after a frame is processed while MIDI is in use.
	 */

	protected void onMidiEnd() 
	{
	}
	
	/**
	 * Save state.
	 */

	protected void saveState( final boolean saveTemp, final DataWriter out )
	{
		// The field order must match restoreState. The temporary record holds only the flag.
		if ( saveTemp ) 
		{
			out.writeBoolean( clipTopEdge );
		} else {
			out.write( frameSkip );
			out.write( speedDivisor );
			out.writeBoolean( soundEnabled );
		}
	}

	/**
	 * Restore state.
	 */
	
	protected void restoreState( final boolean isTemp, final DataReader in) 
	{
		if ( isTemp ) 
		{
			clipTopEdge = in.readBoolean();
		} else {
			frameSkip = in.read();
			speedDivisor = in.read();
			soundEnabled = in.readBoolean();
		}
	}

	/**
	 * Hash data.
	 */

	protected static final String hashBytes( final byte[] buf, final int startPos, final int totalBytes )
	{
		final int seed = 0xA55AA55A;
		
		int key = seed;
		
		for ( int i = 0; i < totalBytes; i++ ) 
		{
			// Each byte is mixed in, then the key is shifted left one nibble at a time until its
			// top nibble is set, at most eight times, so a zero key stays zero. With no bytes the
			// result is the seed in hex, "a55aa55a".
			key ^= ( buf[ startPos + i ] & 0xFF);
			key ^= ~( key << 3 );
			
			for ( int j = 8; ( key & 0xF0000000 ) == 0 && j > 0; j-- ) 
			{
				key <<= 4;
			}
		}
		
		return Integer.toHexString( key );
	}
	
	/**
	 * Handle error.
	 */
	
	public final void handleError( final Exception e )
	{
		onStop();

		running = false;

		// Never returns. The session is stopped first, and only the message of e is rethrown.
		throw new RuntimeException( e.getMessage() );
	}
}
