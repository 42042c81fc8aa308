/*
 * Turns writes to APU sound registers into MIDI events and a sampled WAV, with all state held in
 * static fields shared by every method. writeRegister decodes each register into per-channel
 * fields, and tick advances length counters, envelopes, sweeps and the triangle decay. When asked,
 * tick then sends note and volume changes on MIDI channels 6 to 9. The delta-modulated channel is
 * rendered by buildWave into a WAV and played through a small pool of Players, cached by a key
 * built from its registers. init must run before anything that touches midiControl or the player
 * pool.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

public final class AudioEngine
{
	/**
	 * buildWave writes this 44-byte header first and then overwrites the channel count, rates,
	 * block align, bit depth and both sizes, so the zero and 16-bit fields here are placeholders.
	 */
	private static final byte HDR_TEMPLATE[] = {
		// RIFF header
		0x52, 0x49, 0x46, 0x46, // FOURCC "RIFF"
		0x00, 0x00, 0x00, 0x00, // file size
		0x57, 0x41, 0x56, 0x45, // FOURCC "WAVE"
		// 'fmt ' chunk
		0x66, 0x6d, 0x74, 0x20, // FOURCC "fmt "
		0x10, 0x00, 0x00, 0x00, // chunk size (16)
		0x01, 0x00,             // format (1: PCM)
		0x01, 0x00,             // channels (1: mono)
		0x00, 0x00, 0x00, 0x00, // sample rate
		0x00, 0x00, 0x00, 0x00, // byte rate
		0x01, 0x00,             // block align
		0x10, 0x00,             // bits per sample
		// 'data' chunk
		0x64, 0x61, 0x74, 0x61, // FOURCC "data"
		0x00, 0x00, 0x00, 0x00, // chunk size
	};

	/**
	 * buildWave divides this by the output sample rate to get its step, and selectPlayer drops
	 * every cached player when it changes.
	 */
	protected static int clockRate = 0;

	// channel register state
	private static int envStepA, envStepB, envStepD;
	private static int envLevelA, envLevelB, envLevelD;
	private static int envCountA, envCountB, envCountD;
	private static int sweepRateA, sweepRateB;
	private static int sweepCountA, sweepCountB;
	private static int sweepShiftA, sweepShiftB;
	private static int pitchA, pitchB, pitchC, pitchD;
	private static int lengthA, lengthB, lengthC, lengthD;
	private static int sampleRateIndex;
	private static int decayStartC, decayC;
	private static int wavReadPos;
	private static int wavLength;
	private static int stateFlags;

	// rendered output state
	private static int volumeA, lastVolumeA, volumeB, lastVolumeB;
	private static int volumeD, lastVolumeD;
	private static int noteA, lastNoteA, noteB, lastNoteB;
	private static int noteC, lastNoteC, noisePeriod, lastNoisePeriod;

	// init parameters
	private static byte noteMap[];
	private static MIDIControl midiControl;

	// volume ramp (0-127 MIDI scale)
	private static final byte volumeTable[] = 
	{
	   7, 15, 23, 31, 39, 47, 55, 63,
	  71, 79, 87, 95,103,111,119,127
	};

	// note length counter values
	private static final byte lengthTable[] = 
	{
	   5,127, 10,  1, 19,  2, 40,  3, 80,  4, 30,  5,  7,  6, 13,  7,
	   6,  8, 12,  9, 24, 10, 48, 11, 96, 12, 36, 13,  8, 14, 16, 15
	};

	// highest pitch allowed per sweep shift
	private static final int sweepLimits[] = 
	{
	 1023, 1365, 1638, 1820, 1927, 1985, 2016, 2032
	};

	// noise periods
	private static final int noisePeriods[] = 
	{
	    4,  8, 16, 32, 64, 96,128,160,
	  202,254,380,508,762,1016,2034,2047
	};

	// sample playback periods
	private static final int sampleRateDivs[] = 
	{
	 3424,3040,2720,2560,2288,2032,1808,1712,
	 1520,1280,1136,1024, 848, 672, 576, 432
	};

	// user configuration
	public static boolean enableCh1, enableCh2, enableCh3;
	public static boolean enableCh4, enableCh5;
	public static int program6, program7, program8, program9;
	public static boolean highSampleRate;

	private static boolean noteOnA, noteOnB, noteOnC, noteOnD, noteOnE;
	private static boolean envLoopA, envLoopB, envLoopC, envLoopD;
	private static boolean envHoldA, envHoldB, envHoldD;
	private static boolean sweepA, sweepB;
	private static boolean sweepDirA, sweepDirB;
	private static boolean retriggerC;

	private static int activePlayerIndex;

	/**
	 * noteMap is indexed directly by channel pitch values, and poolSize sets how many sample
	 * players can be cached at once.
	 */
	static final void init(MIDIControl target, byte lookup[], int poolSize)
	{
		midiControl = target;
		noteMap = lookup;
		playerPool = new Player[poolSize];
		playerLastUsed = new long[poolSize];
		playerKeys = new int[poolSize];
	}

	/**
	 * Re-sends programs and channel volumes. Channel 8 gets a fixed 95 because the triangle has no
	 * volume envelope. refresh then re-applies the status flags without starting or stopping the
	 * sample player.
	 */
	static final void applyPrograms()
	{
		midiControl.setProgram(6, -1, program6);
		midiControl.setProgram(7, -1, program7);
		midiControl.setProgram(8, -1, program8);
		midiControl.setChannelVolume(6, volumeTable[lastVolumeA]);
		midiControl.setChannelVolume(7, volumeTable[lastVolumeB]);
		midiControl.setChannelVolume(8, 95);
		midiControl.setChannelVolume(9, volumeTable[lastVolumeD]);
		refresh();
	}

	static final void silenceAll()
	{
		// CC#120: all sound off
		for (int ch = 0; ch < 16; ++ch) midiControl.shortMidiEvent(0xb0 | ch, 120, 0);
		stopPlayer();
	}

	// trigger a software reset
	static final void reset()
	{
		// Writing zero to 0x4003, 0x4007 and 0x400f loads the length counters with lengthTable[0]
		// = 5, not 0. Writing zero to 0x4012 and 0x4013 leaves the sample at 0xc000 with a length
		// of 1 byte.
		for (int i = 0; i <= 20; ++i) writeRegister(0x4000 + i, 0);

		// Enable the four tone channels
		writeRegister(0x4015, 15);

		// Drop the cached sample players
		if (midiControl != null) closeAll();
	}

	// Write an APU register
	static final void writeRegister(int address, int data)
	{
		// Addresses with no case, such as 0x4009, 0x400d, 0x4011 and 0x4014, are ignored.
		switch (address)
		{
			// Sq0/Sq1
			case 0x4000:
			case 0x4004:
				if (address == 0x4000)
				{
					// Bits 0-3 are the envelope period or constant volume, bit 4 selects constant
					// volume, and bit 5 loops the envelope and also stops tick from counting the
					// length down.
					envStepA = data & 15;
					envHoldA = (data & 16) != 0;
					envLoopA = (data & 32) != 0;
				}
				else
				{
					envStepB = data & 15;
					envHoldB = (data & 16) != 0;
					envLoopB = (data & 32) != 0;
				}
				return;
			// Sq0/Sq1 sweep
			case 0x4001:
			case 0x4005:
				if (address == 0x4001)
				{
					// Bit 7 enables the sweep, bits 4-6 are its rate, bit 3 sweeps downward, and
					// bits 0-2 are the shift.
					sweepA = (data & 128) != 0;
					sweepDirA = (data & 8) != 0;
					sweepRateA = (data & 112) >> 4;
					sweepShiftA = data & 7;
				}
				else
				{
					sweepB = (data & 128) != 0;
					sweepDirB = (data & 8) != 0;
					sweepRateB = (data & 112) >> 4;
					sweepShiftB = data & 7;
				}
				return;
			// Sq0/Sq1 pitch lo
			case 0x4002:
			case 0x4006:
				if (address == 0x4002)
				{
					// Pitch is 11 bits: this keeps the top three and replaces the low eight.
					pitchA = pitchA & 0x700 | data;
				}
				else
				{
					pitchB = pitchB & 0x700 | data;
				}
				return;
			// Sq0/Sq1 pitch hi
			case 0x4003:
			case 0x4007:
				if (address == 0x4003)
				{
					// Restarts the envelope at full level and loads the length from the top five
					// bits, e.g. data 0x08 gives index 1 and a length of 127.
					envLevelA = 15;
					lengthA = lengthTable[data >> 3];
					pitchA = (data & 7) << 8 | pitchA & 255;
				}
				else
				{
					envLevelB = 15;
					lengthB = lengthTable[data >> 3];
					pitchB = (data & 7) << 8 | pitchB & 255;
				}
				return;
			// Tri linear
			case 0x4008:
				// Bits 0-6 are the decay reload value and bit 7 is the control flag; retriggerC
				// makes the next tick reload decayC.
				decayStartC = data & 127;
				envLoopC = (data & 128) != 0;
				return;
			// Tri pitch lo
			case 0x400a:
				pitchC = pitchC & 0x700 | data;
				return;
			// TRI pitch hi
			case 0x400b:
				lengthC = lengthTable[data >> 3];
				pitchC = (data & 7) << 8 | pitchC & 255;
				retriggerC = true;
				return;
			// Noise
			case 0x400c:
				envStepD = data & 15;
				envHoldD = (data & 16) != 0;
				envLoopD = (data & 32) != 0;
				return;
			// Noise lo
			case 0x400e:
				// Index into noisePeriods, 0 to 15.
				pitchD = data & 15;
				return;
			// Noise hi
			case 0x400f:
				envLevelD = 15;
				lengthD = lengthTable[data >> 3];
				return;
			// DMC freq
			case 0x4010:
				sampleRateIndex = data & 15;
				return;
			// DMC start
			case 0x4012:
				// Start address is 0xc000 plus 64 bytes per unit, e.g. data 0x10 gives 0xc400.
				wavReadPos = (data << 6) | 0xc000;
				return;
			// DMC length
			case 0x4013:
				// Length is 16 bytes per unit plus one, so data 0 still plays 1 byte.
				wavLength = (data << 4) + 1;
				return;
			// Status
			case 0x4015:
				stateFlags = data;

				// Each status bit only takes effect if the user has enabled that channel; the
				// length counters are left as they are.
				noteOnA = enableCh1 && (stateFlags & 1) != 0;
				noteOnB = enableCh2 && (stateFlags & 2) != 0;
				noteOnC = enableCh3 && (stateFlags & 4) != 0;
				noteOnD = enableCh4 && (stateFlags & 8) != 0;
				noteOnE = enableCh5 && (stateFlags & 16) != 0;
				
				// The sample player is touched only when a MIDI device is attached and sound is on.
				// refresh relies on this check to re-apply the flags silently.
				if(midiControl != null && NesCanvas.soundEnabled)
				{
					if (noteOnE)
					{
						startPlayer();
					}
					else stopPlayer();
				}
				return;
		}
	}

	/**
	 * Sets one bit for each channel whose length counter is still nonzero, plus bit 4 while the
	 * sample player is running.
	 */
	static final int getStatus()
	{
		int status = 0;
		if (lengthA > 0) status = 1;
		if (lengthB > 0) status |= 2;
		if (lengthC > 0) status |= 4;
		if (lengthD > 0) status |= 8;
		if (midiControl != null && isPlaying()) status |= 16;
		return status;
	}

	// APU tick; sends the changes as MIDI events when sendEvents is set
	static final void tick(boolean sendEvents)
	{
		// lengthA is the length counter. It counts down once per tick unless the loop flag holds it.
		if (noteOnA && lengthA > 0)
		{
			if (!envLoopA) --lengthA;

			// The envelope counter drops by 4 each tick and is refilled with envStep. Each time it
			// goes below zero the level drops by one, then wraps to 15 when looping or stays at 0.
			if ((envCountA -= 4) < 0)
			{
				envCountA += envStepA;
				if (--envLevelA < 0) envLevelA = envLoopA ? 15 : 0;
			}

			volumeA = envHoldA ? envStepA : envLevelA;

			// Pitches below 8, or above the limit for the current shift (1023 at shift 0), are
			// muted even when the sweep is off.
			if (pitchA < 8 || pitchA > sweepLimits[sweepShiftA])
			{
				volumeA = 0;
				noteA = 0;
			}
			else
			{
				if (sweepA && sweepShiftA != 0)
				{
					if ((sweepCountA -= 2) < 0)
					{
						sweepCountA += sweepRateA;
						// Adding ~x subtracts x+1, so channel A sweeps down one step further than
						// channel B. At pitch 400 with shift 2, A goes to 299 and B to 300.
						if (sweepDirA) pitchA += ~(pitchA >> sweepShiftA);
						else pitchA += pitchA >> sweepShiftA;
					}
				}

				noteA = pitchA;
			}
		}
		else
		{
			volumeA = 0;
			noteA = 0;
		}
		
		if (noteOnB && lengthB > 0)
		{
			if (!envLoopB) --lengthB;

			if ((envCountB -= 4) < 0)
			{
				envCountB += envStepB;
				if (--envLevelB < 0) envLevelB = envLoopB ? 15 : 0;
			}

			volumeB = envHoldB ? envStepB : envLevelB;

			if(pitchB < 8 || pitchB > sweepLimits[sweepShiftB])
			{
				volumeB = 0;
				noteB = 0;
			}
			else
			{
				if (sweepB && sweepShiftB != 0)
				{
					if ((sweepCountB -= 2) < 0)
					{
						sweepCountB += sweepRateB;
						if (sweepDirB) pitchB -= pitchB >> sweepShiftB;
						else pitchB += pitchB >> sweepShiftB;
					}
				}

				noteB = pitchB;
			}
		}
		else
		{
			volumeB = 0;
			noteB = 0;
		}

		if (noteOnC && lengthC > 0)
		{
			// While the control bit is set, retriggerC is never cleared, so decayC is reloaded
			// every tick and the note holds.
			if (retriggerC) decayC = decayStartC;
			else
				if (decayC > 0) decayC -= 4;

			if (!envLoopC)
			{
				--lengthC;
				retriggerC = false;
			}

			// The triangle sounds only while decayC is positive and its pitch is at least 8.
			noteC = (decayC > 0 && pitchC >= 8) ? pitchC : 0;
		}
		else
		{
			noteC = 0;
		}

		if (noteOnD && lengthD > 0)
		{
			if (!envLoopD) --lengthD;

			if ((envCountD -= 4) < 0)
			{
				envCountD += envStepD;
				if (--envLevelD < 0) envLevelD = envLoopD ? 15 : 0;
			}

			volumeD = envHoldD ? envStepD : envLevelD;
			noisePeriod = noisePeriods[pitchD];
		}
		else
		{
			volumeD = 0;
			noisePeriod = 0;
		}

		// Events are sent only for values that changed since the last send. The old note is turned
		// off before the new one is turned on, on channels 6, 7 and 8.
		if (sendEvents)
		{
			if (noteA != lastNoteA)
			{
				midiControl.shortMidiEvent(0x86, noteMap[lastNoteA], 0);
				if(noteA != 0) midiControl.shortMidiEvent(0x96, noteMap[noteA], 127);
				lastNoteA = noteA;
			}

			if (volumeA != lastVolumeA)
			{
				// Controller 7 carries volume through volumeTable, so level 0 still sends 7 and
				// level 15 sends 127.
				midiControl.shortMidiEvent(0xb6, 7, volumeTable[volumeA]);
				lastVolumeA = volumeA;
			}

			if (noteB != lastNoteB)
			{
				midiControl.shortMidiEvent(0x87, noteMap[lastNoteB], 0);
				if(noteB != 0) midiControl.shortMidiEvent(0x97, noteMap[noteB], 127);
				lastNoteB = noteB;
			}

			if (volumeB != lastVolumeB)
			{
				midiControl.shortMidiEvent(0xb7, 7, volumeTable[volumeB]);
				lastVolumeB = volumeB;
			}

			if (noteC != lastNoteC)
			{
				// The triangle is played 24 semitones below the mapped note.
				midiControl.shortMidiEvent(0x88, noteMap[lastNoteC] - 24, 0);
				if(noteC != 0) midiControl.shortMidiEvent(0x98, noteMap[noteC] - 24, 127);
				lastNoteC = noteC;
			}

			// noise plays as a percussion note on the drum channel
			if(noisePeriod != lastNoisePeriod)
			{
				// Only whether noisePeriod changed matters here. Any new noise period retriggers the
				// same program9 drum note.
				midiControl.shortMidiEvent(0x89, program9, 0);
				if(noisePeriod != 0) midiControl.shortMidiEvent(0x99, program9, 127);
				lastNoisePeriod = noisePeriod;
			}

			if (volumeD != lastVolumeD)
			{
				midiControl.shortMidiEvent(0xb9, 7, volumeTable[volumeD]);
				lastVolumeD = volumeD;
			}
		}
	}

	private static final void refresh()
	{
		// Turns sound off for the duration, so re-applying the flags cannot start or stop the
		// sample player.
		boolean wasEnabled = NesCanvas.soundEnabled;
		NesCanvas.soundEnabled = false;
		writeRegister(0x4015, stateFlags);
		NesCanvas.soundEnabled = wasEnabled;
	}

	// Render the delta modulated sample from memory as an 8-bit WAV
	private static final byte[] buildWave() throws IOException
	{
		// Works in 10-bit fixed point. At sampleRateIndex 0, frequency = (3424 >> 3) << 10 =
		// 438272 per delta bit. Each time totalTime reaches step, one output sample is written.
		int sampleRate = highSampleRate ? 16000 : 8000;
		int frequency = sampleRateDivs[sampleRateIndex] >> 3 << 10;

		final int step = (clockRate << 10) / sampleRate;

		final ByteArrayOutputStream wave = new ByteArrayOutputStream();
		wave.write(HDR_TEMPLATE);

		int sampleAddress = wavReadPos;
		int bytesLeft = wavLength;

		// The level stays within 0 to 63, starting from 32; each bit moves it by one, and it is
		// written scaled by 4 as an unsigned 8-bit sample (0 to 252).
		int value = 32;
		int totalTime = 0;
		int dividerCtr = 0;
		int op = 0;

		while (true)
		{
			totalTime += frequency;
			// dividerCtr starts at 0, so the first pass loads a byte at once. The loop ends when a
			// fresh byte is needed and none is left, which renders exactly wavLength times 8 bits.
			if (--dividerCtr <= 0)
			{
				dividerCtr = 8;
				if (bytesLeft <= 0) break;

				op = NesCanvas.readCpuBus(sampleAddress++);
				// Sample reads wrap from 0xffff back to 0x8000.
				if (sampleAddress > 0xffff) sampleAddress = 0x8000;
				--bytesLeft;
			}

			if ((op & 1) == 0)
			{
				if (value > 0) --value;
			}
			else if (value < 63) ++value;

			op >>= 1;

			while (totalTime >= step)
			{
				totalTime -= step;
				wave.write(value << 2);
			}
		}

		wave.close();

		byte wavData[] = wave.toByteArray();

		setHeaderInt(wavData, 22, 1, 2); // 1 channel
		setHeaderInt(wavData, 24, sampleRate, 4);
		setHeaderInt(wavData, 28, sampleRate * 1 * 1, 4);
		setHeaderInt(wavData, 32, 1, 2); // 1 byte per sample
		setHeaderInt(wavData, 34, 8, 2); // 8 bits per sample

		// The RIFF size leaves out the 8 bytes of the chunk's id and size.
		setHeaderInt(wavData, 4, wavData.length - 8, 4);
		// The data chunk size is everything after the 44-byte header.
		setHeaderInt(wavData, 40, wavData.length - HDR_TEMPLATE.length, 4);

		return wavData;
	}
	
	/**
	 * Stores value little-endian in size bytes starting at offset.
	 */
	private static final void setHeaderInt(byte data[], int offset, int value, int size)
	{
		for (int i = 0, shift = 0; i < size; ++i, shift += 8)
			data[offset + i] = (byte) (value >> shift);
	}

	/*SOUND SAMPLE PLAYERS*/
	private static Player playerPool[];
	private static long playerLastUsed[];
	private static int playerKeys[];

	private static boolean lastHighRate;
	private static int lastClockRate;

	/**
	 * Returns the slot holding a player for this key, or -1; slots with no player never match.
	 */
	private static final int findPlayer(int key)
	{
		for (int i = 0; i < playerKeys.length; ++i)
			if (playerKeys[i] == key && playerPool[i] != null) return i;
		return -1;
	}

	/**
	 * Picks the slot with the smallest last-use time; slots cleared by closeAll have 0 and so are
	 * reused first, and ties go to the lowest index.
	 */
	private static final int oldestPlayer()
	{
		int index = 0;
		for (int i = 1; i < playerLastUsed.length; ++i)
			if (playerLastUsed[i] < playerLastUsed[index]) index = i;
		return index;
	}

	private static final void selectPlayer() throws IOException, MediaException
	{
		// Rendered waves depend on the output rate and clockRate, so a change to either makes
		// every cached player stale.
		if (highSampleRate != lastHighRate || clockRate != lastClockRate)
		{
			lastHighRate = highSampleRate;
			lastClockRate = clockRate;
			closeAll();
		}

		// Packs the raw register values back into one key: start byte in bits 0-7, length byte in
		// bits 8-15, rate index above. Start 0x10, length 0x02 and rate 3 give 0x030210.
		int key = ((wavReadPos >> 6) & 0xff) | (((wavLength - 1) >> 4) & 0xff) << 8 | (sampleRateIndex << 16);
		if(key != playerKeys[activePlayerIndex] || playerPool[activePlayerIndex] == null)
		{
			stopPlayer();
			int i;

			if ((i = findPlayer(key)) < 0)
			{
				// On a cache miss, the least recently used slot's player is closed and replaced.
				i = oldestPlayer();

				if (playerPool[i] != null) playerPool[i].close();

				playerKeys[i] = key;
				playerPool[i] = createPlayer();
				playerLastUsed[i] = System.currentTimeMillis();
			}

			activePlayerIndex = i;
		}
	}

	private static final Player createPlayer() throws IOException, MediaException
	{
		// The player is realized and prefetched before it is cached, so a later start only needs
		// start.
		final byte wavData[] = buildWave();
		final ByteArrayInputStream wave = new ByteArrayInputStream(wavData);
		final Player player = Manager.createPlayer(wave, "audio/x-wav");

		player.realize();
		player.prefetch();

		final VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
		if (volume != null) volume.setLevel(75);

		return player;
	}

	/**
	 * Rewinds only when the player is not already running, so re-enabling a playing sample does
	 * not restart it. Any failure is rethrown unchecked, carrying only its message.
	 */
	private static final void startPlayer()
	{
		try
		{
			selectPlayer();
			if (!isPlaying())
			{
				playerPool[activePlayerIndex].setMediaTime(0);
				playerPool[activePlayerIndex].start();
				playerLastUsed[activePlayerIndex] = System.currentTimeMillis();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	private static final void stopPlayer()
	{
		try
		{
			if (isPlaying()) playerPool[activePlayerIndex].stop();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Checks only the active slot, and needs the pool created by init.
	 */
	private static final boolean isPlaying()
	{
		if(playerPool[activePlayerIndex] != null)
			return playerPool[activePlayerIndex].getState() == Player.STARTED;
		return false;
	}

	/**
	 * Clearing the keys and times makes every slot look empty and oldest to the lookup methods.
	 */
	private static final void closeAll()
	{
		for (int i = 0; i < playerPool.length; ++i)
		{
			if (playerPool[i] != null) playerPool[i].close();
			playerPool[i] = null;
			playerKeys[i] = 0;
			playerLastUsed[i] = 0;
		}
	}

	//Sound save
	static final void saveState(final DataWriter out)
	{
		out.writeBoolean(enableCh1);
		out.writeBoolean(enableCh2);
		out.writeBoolean(enableCh3);
		out.writeBoolean(enableCh4);
		out.writeBoolean(enableCh5);
		out.write(program6);
		out.write(program7);
		out.write(program8);
		out.write(program9);
		out.writeBoolean(highSampleRate);
	}

	static final void loadState(final DataReader in)
	{
		enableCh1 = in.readBoolean();
		enableCh2 = in.readBoolean();
		enableCh3 = in.readBoolean();
		enableCh4 = in.readBoolean();
		enableCh5 = in.readBoolean();
		program6 = in.read();
		program7 = in.read();
		program8 = in.read();
		program9 = in.read();
		highSampleRate = in.readBoolean();
	}
	
	//Running Sound save
	static final void writeState(final DataWriter out)
	{
		out.write(envStepA);
		out.writeBoolean(envHoldA);
		out.writeBoolean(envLoopA);
		out.writeBoolean(sweepA);
		out.writeBoolean(sweepDirA);
		out.write(sweepRateA);
		out.write(sweepShiftA);
		out.writeShort(pitchA);
		out.write(envLevelA);
		out.write(lengthA);
		out.write(envStepB);
		out.writeBoolean(envHoldB);
		out.writeBoolean(envLoopB);
		out.writeBoolean(sweepB);
		out.writeBoolean(sweepDirB);
		out.write(sweepRateB);
		out.write(sweepShiftB);
		out.writeShort(pitchB);
		out.write(envLevelB);
		out.write(lengthB);
		out.write(decayStartC);
		out.writeBoolean(envLoopC);
		out.writeShort(pitchC);
		out.write(lengthC);
		out.writeBoolean(retriggerC);
		out.write(envStepD);
		out.writeBoolean(envHoldD);
		out.writeBoolean(envLoopD);
		out.write(pitchD);
		out.write(envLevelD);
		out.write(lengthD);
		out.write(sampleRateIndex);
		out.writeShort(wavReadPos);
		out.writeShort(wavLength);
		out.write(stateFlags);
	}

	static final void readState(final DataReader in)
	{
		envStepA = in.read();
		envHoldA = in.readBoolean();
		envLoopA = in.readBoolean();
		sweepA = in.readBoolean();
		sweepDirA = in.readBoolean();
		sweepRateA = in.read();
		sweepShiftA = in.read();
		pitchA = in.readCharBE();
		envLevelA = in.read();
		lengthA = in.read();
		envStepB = in.read();
		envHoldB = in.readBoolean();
		envLoopB = in.readBoolean();
		sweepB = in.readBoolean();
		sweepDirB = in.readBoolean();
		sweepRateB = in.read();
		sweepShiftB = in.read();
		pitchB = in.readCharBE();
		envLevelB = in.read();
		lengthB = in.read();
		decayStartC = in.read();
		envLoopC = in.readBoolean();
		pitchC = in.readCharBE();
		lengthC = in.read();
		retriggerC = in.readBoolean();
		envStepD = in.read();
		envHoldD = in.readBoolean();
		envLoopD = in.readBoolean();
		pitchD = in.read();
		envLevelD = in.read();
		lengthD = in.read();
		sampleRateIndex = in.read();
		wavReadPos = in.readCharBE();
		wavLength = in.readCharBE();
		stateFlags = in.read();
		
		// Cached waves may not match the restored sample registers, so they are dropped. The flags
		// are then re-applied without starting playback. Without a MIDI device there is no pool.
		if (midiControl != null) closeAll();
		refresh();
	}

	AudioEngine()
	{
	}
}
