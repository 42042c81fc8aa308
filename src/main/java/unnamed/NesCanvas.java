/*
 * Runs a console emulator on top of EmulatorCanvas. renderFrame interprets CPU opcodes scanline by
 * scanline against a per-line cycle budget, draws background and sprite pixels into the renderer's
 * buffer, and sends bus accesses through readCpuBus and its own write switch to PPU registers, pad
 * latches, AudioEngine and MemoryMap. CPU and PPU registers live in static fields shared by every
 * method here. renderFrame copies the CPU registers into locals and writes them back only when the
 * thread timer stops. The reset, save-state and settings methods write fields in fixed orders that
 * their reader counterparts must repeat exactly. MemoryMap owns RAM, ROM bank offsets and the
 * pattern and name bank tables, so after any mapper write the program pointer is recomputed from
 * the bank table.
 */
package unnamed;

import java.io.IOException;

final public class NesCanvas extends EmulatorCanvas {

	/**
	 * When set, a sprite 0 hit also needs an opaque background pixel inside the sprite's 8 columns
	 * on that line. When clear, any non-empty sprite row counts as the hit line.
	 */
	public static boolean accurateSpriteHit;
	/**
	 * Makes setupScreen shrink the visible width from 256 to 240 while the pixel buffer stays 256
	 * wide.
	 */
	public static boolean clipLeftEdge;
	/**
	 * When fullAudio is false, AudioEngine.tick gets true only for frameIndex 0 and 1 of each
	 * skipped-frame group. swapPadButtons exchanges the A and B bits when the pad is latched.
	 * fastTurbo gates turbo on bit 2 of frameCounter instead of bit 3.
	 */
	public static boolean fullAudio, swapPadButtons, fastTurbo;
	/**
	 * interlace 2 alternates lines and frames, and any other non-zero value alternates frames
	 * only. idleSkip 0 disables idle-loop profiling, 1 selects the single-target mode and higher
	 * values the three-target mode.
	 */
	public static int interlace, idleSkip;
	/**
	 * Zero lets detectRegion guess the region; any other value is returned as is. Region 1 selects
	 * 262-line timing and every other value selects 312-line timing.
	 */
	public static int regionOverride;
	/**
	 * Makes renderFrame's per-group target time 0, so pacing waits for nothing.
	 */
	public static boolean fastForward;
	public static String romPath;

	/**
	 * Ticked once per emulated frame only if getIrqCount was positive when renderFrame started;
	 * saved last in serializeState.
	 */
	private static MapperExtension mapper = new MapperExtension();

	/**
	 * Counts every emulated frame, drawn or skipped. Bit 2 or bit 3 of it gates the turbo buttons,
	 * and it is saved so the turbo phase survives a state load.
	 */
	private static int frameCounter;
	/**
	 * Pad bits left after the two turbo flags are shifted out. 0x80/0x40 and 0x20/0x10 are the
	 * direction pairs that cancel when both are set and that followPan uses for panning; bits 0
	 * and 1 are A and B.
	 */
	static int padInput;
	private static int padStateB;
	/**
	 * Serial shift registers read through 0x4016 and 0x4017. They are stored one bit to the left
	 * because each read shifts before taking bit 0.
	 */
	private static int pad1Shift;
	private static int pad2Shift;
	/**
	 * Turbo flags taken from bits 0 and 1 of computeFlags before padInput is shifted down.
	 */
	private static boolean padTurboA;
	private static boolean padTurboB;

	/**
	 * CPU registers as they stand between renderFrame calls. renderFrame works on local copies, so
	 * these fields are current only after it returns, or after resetCpu or readCpuState.
	 */
	private static int regA;
	private static int regX;
	private static int regY;
	/**
	 * Packed status byte: bit 0 carry, bit 1 zero, bit 2 interrupt disable, bit 3 decimal, bit 6
	 * overflow, bit 7 negative. renderFrame splits it into separate locals.
	 */
	private static int regFlags;
	private static int stackPointer;
	/**
	 * Holds the CPU address, not the ram index. renderFrame adds bankOffsets[pc >> 13] to get the
	 * index into MemoryMap.memory.
	 */
	private static int programCounter;
	/**
	 * Leftover line budget. renderFrame stores it back but never reads it on entry.
	 */
	private static int cycleCounter;

	/**
	 * 256-entry tables giving (i + 1) & 255 and (i - 1) & 255, so 8-bit registers and the stack
	 * pointer wrap by lookup, e.g. decTable[0] is 255.
	 */
	private static int[] incTable;
	private static int[] decTable;

	/**
	 * Nine rows in the order renderFrame uses: the absolute jump, then the eight conditional
	 * branches. Each row holds up to three ram indices; a jump or taken branch landing on one of
	 * them ends the current line's execution.
	 */
	private static int[][] idleTargets = new int[9][3];
	/**
	 * Starts at -1 so the first onStart always clears the idle targets.
	 */
	private static int lastIdleSkip = -1;

	/**
	 * Each char is one tile row with both bit planes interleaved: bit k of plane 0 sits at bit 2k
	 * and bit k of plane 1 at bit 2k+1. A 1 KB bank is therefore 512 chars (64 tiles of 8 rows).
	 */
	static char[] patternMemory;
	/**
	 * Row 0 spreads a byte's bits to even positions and row 1 to odd positions, so a plane byte
	 * can be merged into a patternMemory char with one mask and one OR.
	 */
	static char[][] bitPlaneTable;
	/**
	 * Tile and attribute bytes stored as chars; MemoryMap.nameTableOffset selects a 1 KB window of
	 * it for each of the four nametable slots.
	 */
	static char[] nameMemory = new char[8192];
	/**
	 * 64 sprites of 4 bytes each: Y, tile, attributes, X.
	 */
	private static byte[] spriteRam = new byte[256];
	/**
	 * 32 entries. Entries 0, 4, ..., 28 always carry the backdrop with 0x40 set, which indexes the
	 * flagged upper half of the renderer palette.
	 */
	static byte[] paletteRam = new byte[32];
	private static int ppuControl; // $2000
	static int ppuMask; // $2001
	private static int ppuStatus; // $2002
	private static int oamAddress; // $2003
	/**
	 * Either 1 or 32, chosen by bit 2 of each 0x2000 write. It is added to vramAddress after every
	 * 0x2007 read or write.
	 */
	private static int vramIncrement;
	private static int ppuDataLatch; // last value seen on the PPU register bus
	private static int readBuffer; // $2007 read buffer

	// Loopy's v/t/x/w scroll registers
	private static int vramTemp; // t
	private static int vramAddress; // v
	private static int fineX; // x
	private static boolean writeToggle; // w

	/**
	 * Builds the lookup tables and loads the default palette. An IOException from the data pak
	 * goes to handleError instead of being thrown, so construction still completes.
	 */
	public NesCanvas() {
		// 256x240 is the full picture; setupScreen later sets the visible size.
		super(256, 240);
		// Spread each byte's bits to even positions for the interleaved pattern planes
		bitPlaneTable = new char[2][256];
		incTable = new int[256];
		decTable = new int[256];
		for (int i = 0; i < 256; i++) {
			// Each bit k moves to bit 2k, e.g. i = 0x81 gives 0x4001 in row 0 and 0x8002 in row 1.
			bitPlaneTable[0][i] = (char) (((i & 1) << 0) | ((i & 2) << 1)
					| ((i & 4) << 2) | ((i & 8) << 3) | ((i & 16) << 4)
					| ((i & 32) << 5) | ((i & 64) << 6) | ((i & 128) << 7));
			bitPlaneTable[1][i] = (char) (bitPlaneTable[0][i] << 1);
			incTable[i] = (i + 1) & 255;
			decTable[i] = (i - 1) & 255;
		}
		// The palette file name comes from string entry 108 and is read from the data pak by
		// importPalette.
		final String paletteName = Strings.getString(108);
		try {
			importPalette(null, BaseGame.getDataPak().openFile(paletteName));
		} catch (final IOException iox) {
			handleError(iox);
		}
	}

	/**
	 * A negative mapperNumber is the Nsf mode that readSection, resetGame and the release methods
	 * treat separately. Saving is refused there, and otherwise the base class decides.
	 */
	public final boolean canSave() {
		if (MemoryMap.mapperNumber < 0)
			return false;
		return super.canSave();
	}

	public final boolean canEdit() {
		if (MemoryMap.mapperNumber < 0)
			return false;
		return super.canEdit();
	}

	/**
	 * Resets PPU registers, audio, mapper and CPU in that order. resetCpu goes last because it
	 * reads the start address through prgRomTable[7]. The returned localized text reports either
	 * the Nsf bank count times 4, or the mapper number and a size.
	 */
	protected final String resetGame(final int adjust) {
		resetPpuRegisters();
		AudioEngine.reset();
		MemoryMap.resetMapper();
		resetCpu();
		if (MemoryMap.mapperNumber < 0)
			return Strings.formatLocalized(179, Integer
					.toString(MemoryMap.nsfBankCount << 2));
		// The size is prgBankCount8k * 8 + chrBankCount1k, e.g. 2 PRG banks and 8 CHR banks give
		// 24.
		return Strings.formatLocalized(178, new Object[] {
				String.valueOf(MemoryMap.mapperNumber),
				String.valueOf((MemoryMap.prgBankCount8k << 3) + MemoryMap.chrBankCount1k) });
	}

	/**
	 * The palette is read as 64 RGB triples. The upper 64 entries carry bit 24, which the sprite
	 * code uses to tell backdrop from opaque background.
	 */
	protected final void loadPalette(final DataReader palette) {
		// Colours packed from the RGB triples
		final int[] generatedCol = new int[128];
		// Each triple is packed as 0xRRGGBB, e.g. bytes 0x12, 0x34, 0x56 give 0x123456 at index i
		// and 0x1123456 at i + 64. Palette bytes with 0x40 set, which only the backdrop entries
		// carry, reach the flagged half.
		for (int i = 0; i < 64; i++) {
			final int r = 0xFF & palette.read(), g = 0xFF & palette.read(), b = 0xFF & palette
					.read();
			generatedCol[i + 0] = (r << 16) | (g << 8) | b;
			// Upper half carries an extra flag bit
			generatedCol[i + 64] = 0x1000000 | generatedCol[i + 0];
		}
		// The reader is closed here, so the caller must not read from it afterwards.
		palette.close();
		// renderFrame later fetches this array through renderer.getPalette and indexes it with
		// paletteRam bytes.
		renderer.setPalette(generatedCol);
	}

	protected final void onStart() {
		// With followPan set, both pan values are put back to 50 on every start.
		if (followPan) {
			Menu.setPanX(50, false);
			Menu.setPanY(50, false);
		}
		// Idle targets found under one idleSkip mode are dropped when the mode has changed since
		// the last start.
		if (idleSkip != lastIdleSkip) {
			lastIdleSkip = idleSkip;
			clearIdleTargets();
		}
	}

	protected final byte readRam(final int offset) {
		// The offset is masked to 11 bits, so 0x0801 reads the same byte as 0x0001. This matches
		// the 2 KB RAM mirroring in readCpuBus and the write switch.
		return MemoryMap.memory[offset & 2047];
	}

	protected final void writeRam(final int offset, final byte b) {
		MemoryMap.memory[offset & 2047] = b;
	}

	protected final void readSection(final int tag, final DataReader state)
			throws IOException {
		// Tag 1 loads a cartridge image and tag 2 an Nsf image; any other tag is silently ignored.
		switch (tag) {
		case 1:
			MemoryMap.loadCartridgeIntoMemory(state);
			break;
		case 2:
			MemoryMap.loadNsf(state);
			break;
		}
	}

	/**
	 * Offsets count the 16-byte header and the 512-byte trainer if present. Data below
	 * prgBankCount8k * 8 KB goes to memory starting at 67584. Data above that, or the part that
	 * crosses it, goes through MemoryMap.loadPatternData in 8 KB banks.
	 */
	protected final void applyEntry(int offset, final byte[] data) {
		// Header bytes are stripped first, so a file offset of 0x10 (0x210 with a trainer) becomes
		// 0.
		offset -= MemoryMap.trainer != null ? 0x210 : 0x10;
		int bankTop = MemoryMap.prgBankCount8k << 13;
		// Example without a trainer and prgBankCount8k 2: bankTop is 16384. A 16-byte entry at
		// file offset 0x4008 becomes offset 16376 and crosses bankTop. Its first 8 bytes go to
		// memory at 67584 + 16376, and the other 8 go to pattern bank 0 at position 0.
		if (offset < bankTop) {
			if (offset + data.length <= bankTop) {
				System.arraycopy(data, 0, MemoryMap.memory, 67584 + offset,
						data.length);
			} else {
				final int limit = bankTop - offset;
				System.arraycopy(data, 0, MemoryMap.memory, 67584 + offset,
						limit);
				MemoryMap.loadPatternData(0, 0, data, limit, data.length
						- limit);
			}
		} else {
			// Past the PRG area, the remaining offset picks an 8 KB pattern bank and a position in
			// it, e.g. 9000 gives bank 1, position 808.
			offset -= bankTop;
			MemoryMap.loadPatternData(offset / 8192, offset % 8192, data, 0,
					data.length);
		}
	}

	/**
	 * Releases Nsf or cartridge memory with false, and rethrows an IOException unchecked through
	 * rethrow.
	 */
	protected final void onGameClosed() {
		try {
			if (MemoryMap.mapperNumber < 0)
				MemoryMap.releaseNsf(false);
			else
				MemoryMap.releaseMemory(false);
		} catch (final IOException iox) {
			throw rethrow(iox);
		}
	}

	/**
	 * Same release with true, but every exception is swallowed so super.onStop always runs.
	 */
	public final void onStop() {
		try {
			if (MemoryMap.mapperNumber < 0)
				MemoryMap.releaseNsf(true);
			else
				MemoryMap.releaseMemory(true);
		} catch (final Exception x) {}
		super.onStop();
	}

	static final void setFileHash(final int offset, final int size) {
		// currentFile becomes the hash of memory[offset, offset + size).
		currentFile = hashBytes(MemoryMap.memory, offset, size);
	}

	/**
	 * applyState must read the sections in exactly this order. Any field added here must be
	 * added there in the same place.
	 */
	protected final byte[] serializeState() {
		final DataWriter saveState = new DataWriter();
		MemoryMap.saveMemoryState(saveState);
		writeCpuState(saveState);
		writePpuRegisters(saveState);
		AudioEngine.writeState(saveState);
		MemoryMap.saveRegisterState(saveState);
		writePadState(saveState);
		mapper.saveState(saveState);
		// The writer is closed before toByteArray so all buffered sections are included.
		saveState.close();
		return saveState.toByteArray();
	}

	/**
	 * Restores the sections in the order serializeState wrote them. The CPU fields it sets are
	 * picked up by the next renderFrame call.
	 */
	protected final void applyState(final byte[] saveState) throws IOException {
		final DataReader state = new DataReader(saveState);
		MemoryMap.loadMemoryState(state);
		readCpuState(state);
		readPpuRegisters(state);
		AudioEngine.readState(state);
		MemoryMap.loadRegisterState(state);
		readPadState(state);
		mapper.loadState(state);
		state.close();
	}

	private final void writePadState(final DataWriter state) {
		// Only frameCounter and the two shift registers are stored. padInput and the turbo flags
		// are rebuilt from live input when the renderer reports a change.
		state.writeIntLE(frameCounter);
		state.writeIntLE(pad1Shift);
		state.writeIntLE(pad2Shift);
	}

	private final void readPadState(final DataReader state) {
		frameCounter = state.readIntLE();
		pad1Shift = state.readIntLE();
		pad2Shift = state.readIntLE();
	}

	private final void resetCpu() {
		// Idle targets are ram indices tied to the old program, so they are cleared on every CPU
		// reset.
		clearIdleTargets();
		if (MemoryMap.mapperNumber < 0)
			programCounter = 0x4705;
		else {
			// Reads the two bytes at 65532 and 65533 of the top window, e.g. 0x00 and 0x80 give
			// 0x8000. The char cast drops the sign bits the high byte brings in through << 8.
			programCounter = (char) ((MemoryMap.memory[65532 + MemoryMap.prgRomTable[7]] & 0xFF)
					| (MemoryMap.memory[65533 + MemoryMap.prgRomTable[7]] << 8));
		}
		// Only bit 2 (interrupt disable) is set. The stack pointer starts at 0xFF, and
		// cycleCounter is reset while A, X and Y keep their old values.
		regFlags = 0x04;
		stackPointer = 0xFF;
		cycleCounter = 0;
	}

	private static final void clearIdleTargets() {
		// Every slot of every row becomes 0, so afterwards a branch is only treated as idle if
		// pcPtr is 0.
		for (int i = 0; i < idleTargets.length; i++)
			idleTargets[i][2] = idleTargets[i][1] = idleTargets[i][0] = 0;
	}

	private final void writeCpuState(final DataWriter state) {
		// Writes 9 rows of 3 ints, then A, X, Y, SP and flags as bytes, then the PC as a short.
		// readCpuState must read them in this order.
		int i = 0;
		while (i < idleTargets.length) {
			state.writeIntLE(idleTargets[i][0]);
			state.writeIntLE(idleTargets[i][1]);
			state.writeIntLE(idleTargets[i][2]);
			i++;
		}
		state.writeByte(regA);
		state.writeByte(regX);
		state.writeByte(regY);
		state.writeByte(stackPointer);
		state.writeByte(regFlags);
		state.writeShort(programCounter);
	}

	private final void readCpuState(final DataReader state) throws IOException {
		int i = 0;
		while (i < idleTargets.length) {
			idleTargets[i][0] = state.readIntLE();
			idleTargets[i][1] = state.readIntLE();
			idleTargets[i][2] = state.readIntLE();
			i++;
		}
		regA = state.readUnsignedByte();
		regX = state.readUnsignedByte();
		regY = state.readUnsignedByte();
		stackPointer = state.readUnsignedByte();
		regFlags = state.readUnsignedByte();
		// readCharBE brings the PC back unsigned, in the range 0 to 65535.
		programCounter = state.readCharBE();
	}

	private final void resetPpuRegisters() {
		// One loop bounded by 4096 clears several arrays, each guarded by its own length check.
		for (int i = 0; i < 4096; ++i) {
			// Entry i becomes i * 512, the char offset of 1 KB bank i in patternMemory, so the
			// banks start out laid end to end.
			if (i < MemoryMap.chrRamTable.length)
				MemoryMap.chrRamTable[i] = (i << 9);
			if (i < spriteRam.length)
				spriteRam[i] = 0;
			if (i < paletteRam.length)
				paletteRam[i] = 0;
			nameMemory[i] = 0;
		}
		oamAddress = 0;
		ppuStatus = 0;
		ppuMask = 0;
		ppuControl = 0;
		readBuffer = 0;
		ppuDataLatch = 0;
		fineX = 0;
		vramAddress = 0;
		vramTemp = 0;
		writeToggle = false;
		// A value of 1 matches 0x2000 with bit 2 clear, which ppuControl now is.
		vramIncrement = 1;
	}

	private final void writePpuRegisters(final DataWriter state) {
		// The order here is the exact order readPpuRegisters uses. Single bytes come first, then v
		// and t as shorts, then the arrays.
		state.writeByte(ppuControl);
		state.writeByte(ppuMask);
		state.writeByte(ppuStatus);
		state.writeByte(oamAddress);
		state.writeBoolean(writeToggle);
		state.writeByte(vramIncrement);
		state.writeByte(ppuDataLatch);
		state.writeByte(readBuffer);
		state.writeByte(fineX);
		state.writeShort(vramAddress);
		state.writeShort(vramTemp);
		state.write(spriteRam);
		state.write(paletteRam);
		for (int i = 0; i < MemoryMap.nameTableOffset.length; i++)
			state.writeIntLE(MemoryMap.nameTableOffset[i]);
		// Name bytes are held as chars but written one byte each, and read back with
		// readUnsignedByte.
		for (int i = 0; i < nameMemory.length; i++)
			state.writeByte(nameMemory[i]);
		for (int i = 0; i < MemoryMap.chrRamTable.length; i++)
			state.writeIntLE(MemoryMap.chrRamTable[i]);
		// Pattern memory is saved only when chrBankCount1k is 0, and readPpuRegisters uses the same
		// test. The two must stay in step.
		if (MemoryMap.chrBankCount1k == 0) {
			// Each pattern char carries both planes, so it is saved as a 16-bit short.
			for (int i = 0; i < patternMemory.length; i++)
				state.writeShort(patternMemory[i]);
		}
	}

	private final void readPpuRegisters(final DataReader state) throws IOException {
		// patternMemory and the bank tables must already exist with the lengths they had when the
		// state was written, since the loops read by current length.
		ppuControl = state.readUnsignedByte();
		ppuMask = state.readUnsignedByte();
		ppuStatus = state.readUnsignedByte();
		oamAddress = state.readUnsignedByte();
		writeToggle = state.readBoolean();
		vramIncrement = state.readUnsignedByte();
		ppuDataLatch = state.readUnsignedByte();
		readBuffer = state.readUnsignedByte();
		fineX = state.readUnsignedByte();
		vramAddress = state.readCharBE();
		vramTemp = state.readCharBE();
		state.read(spriteRam);
		state.read(paletteRam);
		for (int i = 0; i < MemoryMap.nameTableOffset.length; i++)
			MemoryMap.nameTableOffset[i] = state.readIntLE();
		for (int i = 0; i < nameMemory.length; i++)
			nameMemory[i] = (char) state.readUnsignedByte();
		for (int i = 0; i < MemoryMap.chrRamTable.length; i++)
			MemoryMap.chrRamTable[i] = state.readIntLE();
		if (MemoryMap.chrBankCount1k == 0) {
			for (int i = 0; i < patternMemory.length; i++)
				patternMemory[i] = state.readCharBE();
		}
	}

	/**
	 * Loads the audio data named by string entry 109 and hands its bytes to AudioEngine.init. An
	 * IOException goes to handleError.
	 */
	protected final void onMidiReady() {
		try {
			final String soundName = Strings.getString(109);
			final DataReader midiLoad = BaseGame.getDataPak().openFile(soundName);
			AudioEngine.init(midiControl, midiLoad.readAllBytes(4096), 10);
		} catch (final IOException iox) {
			handleError(iox);
		}
	}

	protected final void onMidiBegin() {
		AudioEngine.applyPrograms();
	}

	protected final void onMidiEnd() {
		AudioEngine.silenceAll();
	}

	private static final void setupScreen() {
		// Region 1 shows 256x224 and clipLeftEdge takes 16 more columns off the width. The buffer
		// stays 256x240, so renderFrame's line and column maps still cover the full picture.
		int screenWidth = 256, screenHeight = 240;
		if (detectRegion() == 1)
			screenHeight -= 16;
		if (clipLeftEdge)
			screenWidth -= 16;
		renderer.setSize(screenWidth, screenHeight);
		renderer.setBufferSize(256, 240);
	}

	/**
	 * Returns 1 or 2. Without a mapper, bit 0 of tvSystem chooses 2. Otherwise "(E)" in the product
	 * name chooses 2. A non-zero override wins.
	 */
	private static final int detectRegion() {
		if (regionOverride == 0) {
			// Autodetect PAL/NTSC
			if (MemoryMap.mapperNumber < 0) {
				if ((MemoryMap.tvSystem & 1) != 0)
					return 2;
				return 1;
			}
			// loadingName is the name of the image being loaded; only the exact text "(E)"
			// switches to region 2.
			if (loadingName.indexOf("(E)") >= 0)
				return 2;
			return 1;
		}
		return regionOverride;
	}

	protected final void processFrame() {
		renderFrame();
	}

	/**
	 * Runs frame groups until threadTimer stops. Each group emulates skip + 1 frames but draws
	 * only the last, then paints, paces and updates speedPercent. Once the timer is no longer
	 * running, one final group runs with skip 0 and a forced redraw. It then applies the renderer
	 * to the viewport, stores the CPU locals back into the static fields and returns. Any
	 * Throwable, including an unknown opcode, leaves through rethrow.
	 */
	private static final void renderFrame() {
		try {
			// CPU registers kept in locals while running
			int acc = regA;
			int xReg = regX;
			int yReg = regY;
			int sp = stackPointer;
			int flags = regFlags;
			// carry is kept as 0 or 1. The other flags keep their bit in place, e.g. overflow is 0
			// or 0x40, so they can be ORed straight into a status byte.
			int carry = flags & 1;
			// Zero flag is set when (zeroTest & 0xFF) == 0
			int zeroTest = 2 - (flags & 2);
			int interrupt = flags & 4;
			int decimal = flags & 8;
			int overflow = flags & 0x40;
			int negative = flags & 0x80;
			int pc = programCounter;
			int cycles = cycleCounter;
			int scratchLow = 0;
			int scratchHigh = 0;
			int[] inc = incTable;
			int[] dec = decTable;
			int[] bankOffsets = MemoryMap.prgRomTable;
			byte[] ram = MemoryMap.memory;
			int pcBase;
			// pcPtr is the ram index of the next byte to execute and pcBase the bank offset used
			// to build it. pcPtr - pcBase recovers the CPU address whenever it must be pushed or
			// rebased.
			int pcPtr = pc + (pcBase = bankOffsets[pc >> 13]);
			// Set to 1 while branch targets are being sampled for idle-loop detection.
			int profiling = 0;
			int[][] history = idleTargets;
			int slotCount = history.length;
			// Branch targets seen while profiling for idle loops
			int[][] hitAddresses = new int[slotCount][256];
			int[][] hitCounts = new int[slotCount][256];
			// These alias the rows of idleTargets, so targets the profiler writes into history are
			// seen by the very next matching branch.
			int[] jmpSkip = history[0];
			int[] bplSkip = history[1];
			int[] bmiSkip = history[2];
			int[] bvcSkip = history[3];
			int[] bvsSkip = history[4];
			int[] bccSkip = history[5];
			int[] bcsSkip = history[6];
			int[] bneSkip = history[7];
			int[] beqSkip = history[8];
			// Frames left until the next profiler step. Starting at 1 means the first frame
			// already decides whether to start sampling.
			int sampleCountdown = 1;
			// Rolling average of the pacing ratio. The profiler only starts in mode 1 while it is
			// below 25.
			int speedPercent = 0;

			// PPU state kept in locals
			char[] patterns = patternMemory;
			char[] names = nameMemory;
			int[] patternBanks = MemoryMap.chrRamTable;
			int[] nameBanks = MemoryMap.nameTableOffset;
			byte[] sprites = spriteRam;
			byte[] palette = paletteRam;
			char[][] planes = bitPlaneTable;
			int[] colours = renderer.getPalette(false);
			// Decoded once here from ppuControl and ppuMask. The 0x2000 and 0x2001 write cases
			// refresh them mid-frame.
			int spriteHeight = (ppuControl & 0x20) != 0 ? 16 : 8;
			int bgPatternBase = (ppuControl & 0x10) != 0 ? 4 : 0;
			int spritePatternBase = (ppuControl & 8) != 0 ? 4 : 0;
			int showBgLeft = (ppuMask & 2) != 0 ? 1 : 0;
			int showSpritesLeft = (ppuMask & 4) != 0 ? 1 : 0;
			int spritesOn = (ppuMask & 0x10) != 0 ? 1 : 0;
			int bgOn = (ppuMask & 8) != 0 ? 1 : 0;
			// When both layers are off, v is not reloaded or advanced per line.
			boolean renderingOn = bgOn != 0 || spritesOn != 0;
			int unsetLine = -1;
			// Starts at -1 so the first followPan check always sees a change.
			int lastScroll = -1;
			// Maps taken from the renderer. lineVisible[line] says whether a line is shown,
			// lineDrawn[px] whether a column is, and lineStart plus lineOffset give the index of a
			// pixel in target.
			boolean[] lineVisible = null;
			boolean[] lineDrawn = null;
			int[] lineStart = null;
			int[] lineOffset = null;
			int[] target = null;
			// interlace 2 redraws only every other line; any non-zero interlace also alternates
			// whole frames. Both work by toggling forceRedraw.
			int alternateLines = interlace == 2 ? 1 : 0;
			int alternateFrames = interlace != 0 ? 1 : 0;
			int forceRedraw = 1;
			// Holds v << 3 | fineX per line from the last drawn frame. A value of -1 forces that
			// line to be repainted.
			int[] lineScroll = new int[240];
			// Per line: count, then four ints per sprite
			int[][] lineSprites = new int[240][129];
			// Starts at 1 so the first drawn frame builds the per-line sprite lists.
			int spritesDirty = 1;
			int skip = frameSkip;
			int lastLine;
			int cyclesPerLine;
			int frameMillis;
			long frameUnits;
			if (detectRegion() == 1) {
				lastLine = 261;
				cyclesPerLine = 1137;
				frameMillis = 17;
				frameUnits = 1022L;
			} else {
				lastLine = 311;
				cyclesPerLine = 1065;
				frameMillis = 19;
				frameUnits = 1014L;
			}
			// Region 1 gives 262 * 1137 * 1022 / 170 = 1790868; the other gives 312 * 1065 * 1014
			// / 190 = 1773325.
			AudioEngine.clockRate = (int) ((lastLine + 1) * cyclesPerLine
					* frameUnits / (frameMillis * 10));
			// Example for region 1 with skip 1 and speedDivisor 100: 17 * 100 * 2 / 100 = 34.
			int targetTime = fastForward ? 0 : frameMillis * 100 * (skip + 1)
					/ speedDivisor;
			long frameTime = frameUnits * (skip + 1);
			int mapperTicks = mapper.getIrqCount() > 0 ? 1 : 0;
			// Whether audio is mixed is decided once per call, so enabling sound takes effect on
			// the next renderFrame.
			int mixAudio = isMidiReady() && soundEnabled ? 1 : 0;
			int finished = 0;
			setupScreen();

			while (true) {
				if (threadTimer.isRunning()) {
					// Line maps and the target buffer are refetched only when the renderer reports
					// them dirty.
					if (renderer.refreshIfDirty()) {
						lineVisible = renderer.activeVFlags;
						lineDrawn = renderer.activeHFlags;
						lineStart = renderer.activeVMap;
						lineOffset = renderer.activeHMap;
						target = renderer.activePixels;
					}
				} else {
					// Stop requested: the renderer's maps are released and refetched, and one last
					// frame is drawn with every line repainted and the palette fetched with
					// getPalette(true).
					finished = 1;
					renderer.releaseMaps();
					lineVisible = renderer.activeVFlags;
					lineDrawn = renderer.activeHFlags;
					lineStart = renderer.activeVMap;
					lineOffset = renderer.activeHMap;
					target = renderer.activePixels;
					alternateLines = 0;
					forceRedraw = 1;
					colours = renderer.getPalette(true);
					skip = 0;
				}
				// frameIndex counts down from skip to 0, and only the pass with frameIndex 0 draws
				// pixels.
				int frameIndex = skip;
				while (frameIndex >= 0) {
					if (renderer.changed) {
						// Input is re-read only when renderer.changed is set. The low two bits of
						// computeFlags are the turbo A and B requests, and the rest shift down
						// into padInput.
						padTurboA = ((padInput = computeFlags()) & 1) != 0;
						padTurboB = (padInput & 2) != 0;
						padInput >>= 2;
					}
					if (mapperTicks != 0) {
						mapper.tick();
					}
					if (mixAudio != 0) {
						// Example with fullAudio off and skip 3: frameIndex runs 3, 2, 1, 0 and
						// the flag is true only for 1 and 0.
						AudioEngine.tick(fullAudio || frameIndex >> 1 == 0);
					}
					if (renderingOn) {
						vramAddress = vramTemp;
					}

					// Find the line of the sprite 0 hit
					int sprite0Line = -1;
					// The hit line is found once per frame from spriteRam as it is at frame start.
					// The accurate check uses the previous frame's lineScroll.
					int sprite0Tile = sprites[1] & 0xff;
					// In 8x16 mode, tile bit 0 picks pattern banks 0 or 4 and the even tile number
					// gives the top half. Example: tile 0x43 gives bank 5 and row base 16.
					int sprite0Pattern = spriteHeight == 8
							? patternBanks[spritePatternBase + (sprite0Tile >> 6)] + ((sprite0Tile & 0x3f) << 3)
							: patternBanks[((sprite0Tile & 1) << 2) + (sprite0Tile >> 6)] + ((sprite0Tile & 0x3e) << 3);
					// Sprites appear one line below their stored Y.
					int sprite0Top = (sprites[0] & 0xff) + 1;
					int sprite0X = sprites[3] & 0xff;
					int sprite0Rows = sprite0Top + spriteHeight <= 240 ? spriteHeight : 240 - sprite0Top;
					findHit: for (int row = 0; row < sprite0Rows; row++) {
						// A non-zero pattern row means the sprite has at least one opaque pixel on
						// that line. Vertical flip (attribute bit 7) reads rows bottom-up.
						if (patterns[sprite0Pattern + ((sprites[2] & 0x80) == 0 ? row : spriteHeight - row - 1)] != '\0') {
							int hitLine = sprite0Top + row;
							if (accurateSpriteHit) {
								// Rebuilds the background walk for that line from lineScroll:
								// column starts at minus fine X, and scroll is v.
								int column = -(lineScroll[hitLine] & 7);
								int scroll = lineScroll[hitLine] >> 3;
								int fineY = scroll >> 12 & 7;
								int nameBase = nameBanks[scroll >> 10 & 3];
								overlap: while (true) {
									char tile = names[nameBase + (scroll & 0x3ff)];
									int bits = patterns[patternBanks[bgPatternBase + (tile >> 6)] + ((tile & 0x3f) << 3) + fineY];
									int first = column < 0 ? 0 : column;
									// Pattern bit pairs run from the rightmost pixel in the low
									// bits, so pixels are visited right to left, as in the
									// background renderer.
									for (int px = column + 7; px >= first; px--) {
										if (px >= sprite0X && px <= sprite0X + 7 && (px > 7 || showBgLeft != 0)
												&& (bits & 3) != 0) {
											break overlap;
										}
										bits >>= 2;
									}
									column += 8;
									// No opaque background pixel under the sprite on this row, so
									// the next sprite row is tried.
									if (column >= 256) {
										continue findHit;
									}
									scroll++;
									// The test reduces to the low 5 bits being 0: coarse X
									// wrapped, so 32 is subtracted and the horizontal nametable
									// bit flips.
									if ((scroll & 1) == 0 && (scroll & 3) == 0 && (scroll & 0x1f) == 0) {
										scroll -= 32;
										scroll ^= 0x400;
										nameBase = nameBanks[scroll >> 10 & 3];
									}
								}
							}
							sprite0Line = hitLine;
							break;
						}
					}

					for (int line = 0; line <= lastLine; line++) {
						if (line == 240) {
							ppuStatus |= 0x80;
						} else if (line == lastLine) {
							ppuStatus &= 0x3f;
						}
						// NMI
						if (line == 241 && (ppuControl & 0x80) != 0) {
							// The NMI costs 70 units. It pushes the return address high byte
							// first, then a status byte with bit 5 set and bit 4 clear, and jumps
							// to the vector stored at 65530 and 65531 of the top window.
							cycles -= 70;
							int ret = pcPtr - pcBase;
							ram[sp + 256] = (byte) (ret >> 8);
							int sp1 = dec[sp];
							ram[sp1 + 256] = (byte) ret;
							int sp2 = dec[sp1];
							ram[sp2 + 256] = (byte) (carry | ((zeroTest & 0xff) == 0 ? 2 : 0) | interrupt | decimal
									| overflow | negative & 0x80 | 0x20);
							sp = dec[sp2];
							char vector;
							pcPtr = (vector = (char) (ram[bankOffsets[7] + 65530] & 0xff | ram[bankOffsets[7] + 65531] << 8))
									+ (pcBase = bankOffsets[vector >> 13]);
							// Setting the interrupt flag blocks the scanline IRQ below until the
							// program clears it.
							interrupt = 4;
						}
						// The budget is added rather than assigned, so an overrun such as sprite
						// DMA shortens the next line's budget by the same amount.
						cycles += cyclesPerLine;
						// A continue inside the switch goes straight to the while test. Cases that
						// break have set addr and value for the write switch below, and break
						// execute ends the line at once.
						execute: do {
							char addr;
							int value;
							// Opcodes are read as signed bytes, so values 0x80 to 0xFF appear as
							// negative cases, e.g. -127 is 0x81.
							switch (ram[pcPtr++]) {
							// Pointer at zero-page operand + X, with both the base and the
							// high-byte fetch wrapping in page 0. The store of acc goes through
							// the write switch.
							case -127: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								addr = (char) (lo | ram[zp] << 8);
								value = acc;
								break;
							}
							// Zero-page stores write ram directly and skip the write switch, since
							// addresses below 0x100 are always plain RAM.
							case -124:
								cycles -= 30;
								ram[ram[pcPtr++] & 0xff] = (byte) yReg;
								continue;
							case -123:
								cycles -= 30;
								ram[ram[pcPtr++] & 0xff] = (byte) acc;
								continue;
							case -122:
								cycles -= 30;
								ram[ram[pcPtr++] & 0xff] = (byte) xReg;
								continue;
							// The decrement wraps through the table, so 0 becomes 255, and that
							// result sets both zero and negative.
							case -120: {
								cycles -= 20;
								int v = dec[yReg];
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -118:
								cycles -= 20;
								acc = xReg;
								zeroTest = xReg;
								negative = xReg;
								continue;
							// Absolute stores only compute addr and value here; the region switch
							// after the opcode switch performs the write.
							case -116:
								cycles -= 40;
								addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8);
								value = yReg;
								break;
							case -115:
								cycles -= 40;
								addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8);
								value = acc;
								break;
							case -114:
								cycles -= 40;
								addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8);
								value = xReg;
								break;
							// Branch if carry clear. A taken branch adds the signed offset plus 1
							// to step past the operand. If it lands on one of this row's three
							// idle targets, the rest of the line's budget is dropped. A branch not
							// taken only skips the operand byte.
							case -112:
								if (carry == 0) {
									if ((pcPtr += ram[pcPtr] + 1) != bccSkip[0] && pcPtr != bccSkip[1] && pcPtr != bccSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											// The slot is an 8-bit hash of the target. The first
											// target to land in a slot claims it, and later
											// targets that collide there are not counted.
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[5][slot] == 0) {
												hitAddresses[5][slot] = pcPtr;
											}
											if (hitAddresses[5][slot] == pcPtr) {
												hitCounts[5][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							// Pointer at zero-page operand, then Y is added to the 16-bit address;
							// the char cast wraps it at 0xFFFF.
							case -111: {
								cycles -= 60;
								int zp = ram[pcPtr++] & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								addr = (char) ((lo | ram[zp] << 8) + yReg);
								value = acc;
								break;
							}
							case -108:
								cycles -= 40;
								ram[ram[pcPtr++] + xReg & 0xff] = (byte) yReg;
								continue;
							case -107:
								cycles -= 40;
								ram[ram[pcPtr++] + xReg & 0xff] = (byte) acc;
								continue;
							case -106:
								cycles -= 40;
								ram[ram[pcPtr++] + yReg & 0xff] = (byte) xReg;
								continue;
							case -104:
								cycles -= 20;
								acc = yReg;
								zeroTest = yReg;
								negative = yReg;
								continue;
							case -103:
								cycles -= 50;
								addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg);
								value = acc;
								break;
							// Copies X into the stack pointer without touching any flag.
							case -102:
								cycles -= 20;
								sp = xReg;
								continue;
							case -99:
								cycles -= 50;
								addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg);
								value = acc;
								break;
							case -96: {
								cycles -= 20;
								int v = ram[pcPtr++] & 0xff;
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -95: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = readCpuBus((char) (lo | ram[zp] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -94: {
								cycles -= 20;
								int v = ram[pcPtr++] & 0xff;
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -92: {
								cycles -= 30;
								int v = ram[ram[pcPtr++] & 0xff] & 0xff;
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -91: {
								cycles -= 30;
								int v = ram[ram[pcPtr++] & 0xff] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -90: {
								cycles -= 30;
								int v = ram[ram[pcPtr++] & 0xff] & 0xff;
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -88:
								cycles -= 20;
								yReg = acc;
								zeroTest = acc;
								negative = acc;
								continue;
							case -87: {
								cycles -= 20;
								int v = ram[pcPtr++] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -86:
								cycles -= 20;
								xReg = acc;
								zeroTest = acc;
								negative = acc;
								continue;
							case -84: {
								cycles -= 40;
								int v = readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -83: {
								cycles -= 40;
								int v = readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -82: {
								cycles -= 40;
								int v = readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -80:
								if (carry != 0) {
									if ((pcPtr += ram[pcPtr] + 1) != bcsSkip[0] && pcPtr != bcsSkip[1] && pcPtr != bcsSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[6][slot] == 0) {
												hitAddresses[6][slot] = pcPtr;
											}
											if (hitAddresses[6][slot] == pcPtr) {
												hitCounts[6][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case -79: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = readCpuBus((char) ((lo | ram[zp] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -76: {
								cycles -= 40;
								int v = ram[ram[pcPtr++] + xReg & 0xff] & 0xff;
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -75: {
								cycles -= 40;
								int v = ram[ram[pcPtr++] + xReg & 0xff] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -74: {
								cycles -= 40;
								int v = ram[ram[pcPtr++] + yReg & 0xff] & 0xff;
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -72:
								cycles -= 20;
								overflow = 0;
								continue;
							case -71: {
								cycles -= 40;
								int v = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -70:
								cycles -= 20;
								xReg = sp;
								zeroTest = sp;
								negative = sp;
								continue;
							case -68: {
								cycles -= 40;
								int v = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -67: {
								cycles -= 40;
								int v = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -66: {
								cycles -= 40;
								int v = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							// Compares keep the unmasked difference. Example: Y 0x10 against 0x20
							// gives -16, which reads as non-zero, with bit 7 set and carry 0.
							case -64: {
								cycles -= 20;
								int diff = yReg - (ram[pcPtr++] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -63: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								// The pointer's high byte comes from (zp + 1) & 0xff, so a pointer
								// at 0xFF takes its high byte from 0x00.
								int diff = acc - readCpuBus((char) (ram[zp] & 0xff | ram[zp + 1 & 0xff] << 8));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -60: {
								cycles -= 30;
								int diff = yReg - (ram[ram[pcPtr++] & 0xff] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -59: {
								cycles -= 30;
								int diff = acc - (ram[ram[pcPtr++] & 0xff] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							// Byte arithmetic wraps the value, e.g. 0x00 - 1 stores 0xFF, and the
							// sign-extended byte still tests as non-zero and negative.
							case -58: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								byte b = (byte) (ram[zp] - 1);
								ram[zp] = b;
								zeroTest = b;
								negative = b;
								continue;
							}
							case -56: {
								cycles -= 20;
								int v = inc[yReg];
								yReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -55: {
								cycles -= 20;
								int diff = acc - (ram[pcPtr++] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -54: {
								cycles -= 20;
								int v = dec[xReg];
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -52: {
								cycles -= 40;
								int diff = yReg - readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -51: {
								cycles -= 40;
								int diff = acc - readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							// Read-modify-write on an absolute address. The new value is written
							// through the write switch, so PPU and mapper side effects happen.
							case -50: {
								cycles -= 60;
								addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8);
								int v = dec[readCpuBus(addr)];
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							// Branch if the zero flag is clear. The taken cost is charged before
							// the idle and countdown checks.
							case -48:
								if ((zeroTest & 0xff) != 0) {
									byte offset = ram[pcPtr++];
									pcPtr += offset;
									cycles -= 30;
									// Short countdown loops are skipped in one go
									if (offset == -3) {
										switch (ram[pcPtr]) {
										case -120: {
											// Collapses a loop made of a one-byte decrement
											// followed by this branch, at 50 units per pass.
											// Example: Y 5 with 900 units left takes 5 passes and
											// leaves 660 after the 10-unit refund. Y 200 with 900
											// units takes 18 passes and stops at Y 182 with 0
											// left.
											int loops = cycles / 50;
											if (yReg < loops) {
												loops = yReg;
											}
											yReg -= loops;
											cycles -= loops * 50;
											if (yReg == 0) {
												zeroTest = yReg;
												negative = yReg;
												cycles += 10;
												// Subtracting the offset -3 moves pcPtr 3 bytes
												// forward, just past this branch's operand.
												pcPtr -= offset;
											}
											continue;
										}
										case -54: {
											int loops = cycles / 50;
											if (xReg < loops) {
												loops = xReg;
											}
											xReg -= loops;
											cycles -= loops * 50;
											if (xReg == 0) {
												zeroTest = xReg;
												negative = xReg;
												cycles += 10;
												pcPtr -= offset;
											}
											continue;
										}
										default:
											break;
										}
									}
									if (pcPtr != bneSkip[0] && pcPtr != bneSkip[1] && pcPtr != bneSkip[2]) {
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[7][slot] == 0) {
												hitAddresses[7][slot] = pcPtr;
											}
											if (hitAddresses[7][slot] == pcPtr) {
												hitCounts[7][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case -47: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int diff = acc - readCpuBus((char) ((ram[zp] & 0xff | ram[zp + 1 & 0xff] << 8) + yReg));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -43: {
								cycles -= 40;
								int diff = acc - (ram[ram[pcPtr++] + xReg & 0xff] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -42: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								byte b = (byte) (ram[zp] - 1);
								ram[zp] = b;
								zeroTest = b;
								negative = b;
								continue;
							}
							case -40:
								cycles -= 20;
								decimal = 0;
								continue;
							case -39: {
								cycles -= 40;
								int diff = acc - readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -35: {
								cycles -= 40;
								int diff = acc - readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -34: {
								cycles -= 70;
								addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg);
								int v = dec[readCpuBus(addr)];
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case -32: {
								cycles -= 20;
								int diff = xReg - (ram[pcPtr++] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -31: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int operand = readCpuBus((char) (ram[zp] & 0xff | ram[zp + 1 & 0xff] << 8));
								int diff;
								// The borrow is 1 - carry. Example: acc 0x10, operand 0x20, carry
								// 1 gives diff -16, so carry becomes 0 and acc 0xF0.
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								// Overflow is set when the operands differ in sign and the
								// result's sign differs from acc. Bit 7 of that test shifts down
								// to 0x40.
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -28: {
								cycles -= 30;
								int diff = xReg - (ram[ram[pcPtr++] & 0xff] & 0xff);
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -27: {
								cycles -= 30;
								int operand = ram[ram[pcPtr++] & 0xff] & 0xff;
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -26: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								byte b = (byte) (ram[zp] + 1);
								ram[zp] = b;
								zeroTest = b;
								negative = b;
								continue;
							}
							case -24: {
								cycles -= 20;
								int v = inc[xReg];
								xReg = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -23: {
								cycles -= 20;
								int operand = ram[pcPtr++] & 0xff;
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							// Opcode 0xEA does nothing but spend 20 units.
							case -22:
								cycles -= 20;
								continue;
							case -20: {
								cycles -= 40;
								int diff = xReg - readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								zeroTest = diff;
								negative = diff;
								carry = diff >= 0 ? 1 : 0;
								continue;
							}
							case -19: {
								cycles -= 40;
								int operand = readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -18: {
								cycles -= 60;
								addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8);
								int v = inc[readCpuBus(addr)];
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case -16:
								if ((zeroTest & 0xff) == 0) {
									if ((pcPtr += ram[pcPtr] + 1) != beqSkip[0] && pcPtr != beqSkip[1] && pcPtr != beqSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[8][slot] == 0) {
												hitAddresses[8][slot] = pcPtr;
											}
											if (hitAddresses[8][slot] == pcPtr) {
												hitCounts[8][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case -15: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int operand = readCpuBus((char) ((ram[zp] & 0xff | ram[zp + 1 & 0xff] << 8) + yReg));
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -11: {
								cycles -= 40;
								int operand = ram[ram[pcPtr++] + xReg & 0xff] & 0xff;
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -10: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								byte b = (byte) (ram[zp] + 1);
								ram[zp] = b;
								zeroTest = b;
								negative = b;
								continue;
							}
							case -8:
								cycles -= 20;
								decimal = 8;
								continue;
							case -7: {
								cycles -= 40;
								int operand = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -3: {
								cycles -= 40;
								int operand = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								int diff;
								carry = (diff = acc - operand - (1 - carry)) >= 0 ? 1 : 0;
								overflow = ((acc ^ operand) & (acc ^ diff)) >> 1 & 0x40;
								int v = diff & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case -2: {
								cycles -= 70;
								addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg);
								int v = inc[readCpuBus(addr)];
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 0: {
								cycles -= 70;
								// The return address is one past the byte after the opcode, so
								// execution resumes two bytes after it. The pushed status has bits
								// 4 and 5 set, and the vector at 65534 is used.
								int ret = pcPtr - pcBase + 1;
								ram[sp + 256] = (byte) (ret >> 8);
								int sp1 = dec[sp];
								ram[sp1 + 256] = (byte) ret;
								int sp2 = dec[sp1];
								ram[sp2 + 256] = (byte) (carry | ((zeroTest & 0xff) == 0 ? 2 : 0) | interrupt | decimal | overflow
										| negative & 0x80 | 0x30);
								sp = dec[sp2];
								char vector;
								pcPtr = (vector = (char) (ram[bankOffsets[7] + 65534] & 0xff | ram[bankOffsets[7] + 65535] << 8))
										+ (pcBase = bankOffsets[vector >> 13]);
								interrupt = 4;
								continue;
							}
							case 1: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = acc | readCpuBus((char) (lo | ram[zp] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 5: {
								cycles -= 30;
								int v = acc | ram[ram[pcPtr++] & 0xff] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 6: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int old;
								// Carry takes the old bit 7. v may reach 0x100, but only its low
								// byte is stored and tested, e.g. 0x80 gives carry 1 and a zero
								// result.
								carry = (old = ram[zp] & 0xff) >> 7;
								int v = old << 1;
								zeroTest = v;
								negative = v;
								ram[zp] = (byte) v;
								continue;
							}
							case 8:
								cycles -= 30;
								// Pushed status always has bits 4 and 5 set.
								ram[sp + 256] = (byte) (carry | ((zeroTest & 0xff) == 0 ? 2 : 0) | interrupt | decimal | overflow
										| negative & 0x80 | 0x30);
								sp = dec[sp];
								continue;
							case 9: {
								cycles -= 20;
								int v = acc | ram[pcPtr++] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 10: {
								cycles -= 20;
								carry = acc >> 7;
								int v = acc << 1 & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 13: {
								cycles -= 40;
								int v = acc | readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 14: {
								cycles -= 60;
								int operand;
								carry = (operand = readCpuBus(addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8))) >> 7;
								int v = operand << 1 & 0xff;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 16:
								if ((negative & 0x80) == 0) {
									if ((pcPtr += ram[pcPtr] + 1) != bplSkip[0] && pcPtr != bplSkip[1] && pcPtr != bplSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[1][slot] == 0) {
												hitAddresses[1][slot] = pcPtr;
											}
											if (hitAddresses[1][slot] == pcPtr) {
												hitCounts[1][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case 17: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = acc | readCpuBus((char) ((lo | ram[zp] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 21: {
								cycles -= 40;
								int v = acc | ram[ram[pcPtr++] + xReg & 0xff] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 22: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int old;
								carry = (old = ram[zp] & 0xff) >> 7;
								int v = old << 1;
								zeroTest = v;
								negative = v;
								ram[zp] = (byte) v;
								continue;
							}
							case 24:
								cycles -= 20;
								carry = 0;
								continue;
							case 25: {
								cycles -= 40;
								int v = acc | readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 29: {
								cycles -= 40;
								int v = acc | readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 30: {
								cycles -= 70;
								int operand;
								carry = (operand = readCpuBus(addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg))) >> 7;
								int v = operand << 1 & 0xff;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 32: {
								cycles -= 60;
								// The pushed address is that of the call's last operand byte, and
								// the return case adds 1. Example: a call at 0x8000 pushes 0x8002
								// and returns to 0x8003.
								int ret = pcPtr - pcBase + 1;
								ram[sp + 256] = (byte) (ret >> 8);
								int sp1 = dec[sp];
								ram[sp1 + 256] = (byte) ret;
								sp = dec[sp1];
								int lo = ram[pcPtr] & 0xff;
								pcPtr++;
								char vector;
								pcPtr = (vector = (char) (lo | ram[pcPtr] << 8)) + (pcBase = bankOffsets[vector >> 13]);
								continue;
							}
							case 33: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = acc & readCpuBus((char) (lo | ram[zp] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 36: {
								cycles -= 30;
								int operand;
								// Zero comes from acc & operand, while negative and overflow copy
								// bits 7 and 6 of the operand itself.
								zeroTest = acc & (operand = ram[ram[pcPtr++] & 0xff] & 0xff);
								negative = operand;
								overflow = operand & 0x40;
								continue;
							}
							case 37: {
								cycles -= 30;
								int v = acc & ram[ram[pcPtr++] & 0xff];
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 38: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int rotated;
								// The old carry enters bit 0 and bit 8 of the shifted value
								// becomes the new carry.
								carry = (rotated = (ram[zp] & 0xff) << 1 | carry) >> 8;
								zeroTest = rotated;
								negative = rotated;
								ram[zp] = (byte) rotated;
								continue;
							}
							case 40: {
								cycles -= 40;
								// The pulled byte is decoded the same way renderFrame decodes
								// regFlags on entry.
								sp = inc[sp];
								byte b;
								carry = (b = ram[sp + 256]) & 1;
								zeroTest = 2 - (b & 2);
								interrupt = b & 4;
								decimal = b & 8;
								overflow = b & 0x40;
								negative = b & 0x80;
								continue;
							}
							case 41: {
								cycles -= 20;
								int v = acc & ram[pcPtr++];
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 42: {
								cycles -= 20;
								int rotated;
								carry = (rotated = acc << 1 | carry) >> 8;
								int v = rotated & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 44: {
								cycles -= 40;
								int operand;
								zeroTest = acc & (operand = readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8)));
								negative = operand;
								overflow = operand & 0x40;
								continue;
							}
							case 45: {
								cycles -= 40;
								int v = acc & readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 46: {
								cycles -= 60;
								int rotated;
								carry = (rotated = readCpuBus(addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8)) << 1 | carry) >> 8;
								int v = rotated & 0xff;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 48:
								if ((negative & 0x80) != 0) {
									if ((pcPtr += ram[pcPtr] + 1) != bmiSkip[0] && pcPtr != bmiSkip[1] && pcPtr != bmiSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[2][slot] == 0) {
												hitAddresses[2][slot] = pcPtr;
											}
											if (hitAddresses[2][slot] == pcPtr) {
												hitCounts[2][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case 49: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = acc & readCpuBus((char) ((lo | ram[zp] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 53: {
								cycles -= 40;
								int v = acc & ram[ram[pcPtr++] + xReg & 0xff];
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 54: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int rotated;
								carry = (rotated = (ram[zp] & 0xff) << 1 | carry) >> 8;
								zeroTest = rotated;
								negative = rotated;
								ram[zp] = (byte) rotated;
								continue;
							}
							case 56:
								cycles -= 20;
								carry = 1;
								continue;
							case 57: {
								cycles -= 40;
								int v = acc & readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 61: {
								cycles -= 40;
								int v = acc & readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 62: {
								cycles -= 70;
								int rotated;
								carry = (rotated = readCpuBus(addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg))
										<< 1 | carry) >> 8;
								int v = rotated & 0xff;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 64: {
								cycles -= 60;
								// Pops status, then the low and high address bytes. Unlike the
								// subroutine return, no 1 is added.
								int sp1 = inc[sp];
								byte b;
								carry = (b = ram[sp1 + 256]) & 1;
								zeroTest = 2 - (b & 2);
								interrupt = b & 4;
								decimal = b & 8;
								overflow = b & 0x40;
								negative = b & 0x80;
								int sp2 = inc[sp1];
								int lo = ram[sp2 + 256] & 0xff;
								sp = inc[sp2];
								int dest;
								pcPtr = (dest = lo | (ram[sp + 256] & 0xff) << 8) + (pcBase = bankOffsets[dest >> 13]);
								continue;
							}
							case 65: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = acc ^ readCpuBus((char) (lo | ram[zp] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 69: {
								cycles -= 30;
								int v = acc ^ ram[ram[pcPtr++] & 0xff] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 70: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int old;
								carry = (old = ram[zp] & 0xff) & 1;
								int v = old >> 1;
								zeroTest = v;
								negative = v;
								ram[zp] = (byte) v;
								continue;
							}
							case 72:
								cycles -= 30;
								ram[sp + 256] = (byte) acc;
								sp = dec[sp];
								continue;
							case 73: {
								cycles -= 20;
								int v = acc ^ ram[pcPtr++] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 74: {
								cycles -= 20;
								carry = acc & 1;
								int v = acc >> 1;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 76: {
								// A jump back onto its own opcode, or onto an idle target, counts
								// as idling and ends the line's execution.
								int opcodeAt = pcPtr - 1;
								int lo = ram[pcPtr] & 0xff;
								pcPtr++;
								char vector;
								if ((pcPtr = (vector = (char) (lo | ram[pcPtr] << 8)) + (pcBase = bankOffsets[vector >> 13])) != opcodeAt
										&& pcPtr != jmpSkip[0] && pcPtr != jmpSkip[1] && pcPtr != jmpSkip[2]) {
									cycles -= 30;
									if (profiling != 0) {
										int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
										if (hitAddresses[0][slot] == 0) {
											hitAddresses[0][slot] = pcPtr;
										}
										if (hitAddresses[0][slot] == pcPtr) {
											hitCounts[0][slot]++;
										}
									}
									continue;
								}
								cycles = 0;
								break execute;
							}
							case 77: {
								cycles -= 40;
								int v = acc ^ readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 78: {
								cycles -= 60;
								int operand;
								carry = (operand = readCpuBus(addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8))) & 1;
								int v = operand >> 1;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 80:
								if (overflow == 0) {
									if ((pcPtr += ram[pcPtr] + 1) != bvcSkip[0] && pcPtr != bvcSkip[1] && pcPtr != bvcSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[3][slot] == 0) {
												hitAddresses[3][slot] = pcPtr;
											}
											if (hitAddresses[3][slot] == pcPtr) {
												hitCounts[3][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case 81: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int v = acc ^ readCpuBus((char) ((lo | ram[zp] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 85: {
								cycles -= 40;
								int v = acc ^ ram[ram[pcPtr++] + xReg & 0xff] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 86: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int old;
								carry = (old = ram[zp] & 0xff) & 1;
								int v = old >> 1;
								zeroTest = v;
								negative = v;
								ram[zp] = (byte) v;
								continue;
							}
							case 88:
								cycles -= 20;
								interrupt = 0;
								continue;
							case 89: {
								cycles -= 40;
								int v = acc ^ readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 93: {
								cycles -= 40;
								int v = acc ^ readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 94: {
								cycles -= 70;
								int operand;
								carry = (operand = readCpuBus(addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg))) & 1;
								int v = operand >> 1;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 96: {
								cycles -= 60;
								int sp1 = inc[sp];
								int lo = ram[sp1 + 256] & 0xff;
								sp = inc[sp1];
								int dest = lo | (ram[sp + 256] & 0xff) << 8;
								// The pushed address points at the call's last operand byte, hence
								// the +1.
								dest++;
								pcPtr = dest + (pcBase = bankOffsets[dest >> 13]);
								continue;
							}
							case 97: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int operand = readCpuBus((char) (lo | ram[zp] << 8));
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 101: {
								cycles -= 30;
								int operand = ram[ram[pcPtr++] & 0xff] & 0xff;
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 102: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								// The old carry moves into bit 7 while bit 0 becomes the new
								// carry.
								int high = carry << 7;
								int old;
								carry = (old = ram[zp] & 0xff) & 1;
								int v = old >> 1 | high;
								zeroTest = v;
								negative = v;
								ram[zp] = (byte) v;
								continue;
							}
							case 104: {
								cycles -= 40;
								sp = inc[sp];
								int v = ram[sp + 256] & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 105: {
								cycles -= 20;
								int operand = ram[pcPtr++] & 0xff;
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 106: {
								cycles -= 20;
								int old = carry;
								carry = acc & 1;
								int v = acc >> 1 | old << 7;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 108: {
								cycles -= 50;
								char pointer;
								int dest;
								// Indirect jump wraps within the page
								if (((pointer = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8)) & 0xff) == 255) {
									// Example: pointer 0x02FF takes its low byte from 0x02FF and
									// its high byte from 0x0200.
									dest = readCpuBus(pointer) | readCpuBus(pointer & 0xff00) << 8;
								} else {
									dest = readCpuBus(pointer) | readCpuBus(pointer + 1) << 8;
								}
								pcPtr = dest + (pcBase = bankOffsets[dest >> 13]);
								continue;
							}
							case 109: {
								cycles -= 40;
								int operand = readCpuBus((char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8));
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 110: {
								cycles -= 60;
								addr = (char) (ram[pcPtr++] & 0xff | ram[pcPtr++] << 8);
								int high = carry << 7;
								int operand;
								carry = (operand = readCpuBus(addr)) & 1;
								int v = operand >> 1 | high;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							case 112:
								if (overflow != 0) {
									if ((pcPtr += ram[pcPtr] + 1) != bvsSkip[0] && pcPtr != bvsSkip[1] && pcPtr != bvsSkip[2]) {
										cycles -= 30;
										if (profiling != 0) {
											int slot = (pcPtr >> 8 ^ pcPtr) & 0xff;
											if (hitAddresses[4][slot] == 0) {
												hitAddresses[4][slot] = pcPtr;
											}
											if (hitAddresses[4][slot] == pcPtr) {
												hitCounts[4][slot]++;
											}
										}
										continue;
									}
									cycles = 0;
									break execute;
								}
								pcPtr++;
								cycles -= 20;
								continue;
							case 113: {
								cycles -= 50;
								int zp = ram[pcPtr++] & 0xff;
								int lo = ram[zp] & 0xff;
								zp = zp + 1 & 0xff;
								int operand = readCpuBus((char) ((lo | ram[zp] << 8) + yReg));
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 117: {
								cycles -= 40;
								int operand = ram[ram[pcPtr++] + xReg & 0xff] & 0xff;
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 118: {
								cycles -= 60;
								int zp = ram[pcPtr++] + xReg & 0xff;
								int high = carry << 7;
								int old;
								carry = (old = ram[zp] & 0xff) & 1;
								int v = old >> 1 | high;
								zeroTest = v;
								negative = v;
								ram[zp] = (byte) v;
								continue;
							}
							case 120:
								cycles -= 20;
								interrupt = 4;
								continue;
							case 121: {
								cycles -= 40;
								int operand = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + yReg));
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 125: {
								cycles -= 40;
								int operand = readCpuBus((char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg));
								int sum;
								carry = (sum = acc + operand + carry) >> 8;
								overflow = (~(acc ^ operand) & (acc ^ sum)) >> 1 & 0x40;
								int v = sum & 0xff;
								acc = v;
								zeroTest = v;
								negative = v;
								continue;
							}
							case 126: {
								cycles -= 70;
								addr = (char) ((ram[pcPtr++] & 0xff | ram[pcPtr++] << 8) + xReg);
								int high = carry << 7;
								int operand;
								carry = (operand = readCpuBus(addr)) & 1;
								int v = operand >> 1 | high;
								zeroTest = v;
								negative = v;
								value = v;
								break;
							}
							default:
								// Any opcode without a case ends renderFrame through the catch and
								// rethrow.
								throw new Exception();
							}

							// Memory write
							switch (addr >> 13) {
							// addr >> 13 picks the region: 0 is RAM mirrored by & 0x7ff, 1 the PPU
							// registers, 2 is 0x4000 to 0x5FFF, 3 is 0x6000 to 0x7FFF, and 4 to 7
							// go to MemoryMap.writeMapperExt.
							case 0:
								ram[addr & 0x7ff] = (byte) value;
								break;
							case 1:
								// Every PPU register write refreshes the latch that 0x2002 and the
								// unhandled reads return.
								ppuDataLatch = value;
								switch (addr & 7) {
								case 0: {
									ppuControl = value;
									// Bit 2 sets the 0x2007 step, bits 3 and 4 pick pattern bank
									// groups 0 or 4, and bit 5 the sprite height. A height change
									// rebuilds the sprite lists.
									vramIncrement = (value & 4) != 0 ? 32 : 1;
									spritePatternBase = (value & 8) != 0 ? 4 : 0;
									bgPatternBase = (value & 0x10) != 0 ? 4 : 0;
									int height;
									if (spriteHeight != (height = (value & 0x20) != 0 ? 16 : 8)) {
										spriteHeight = height;
										spritesDirty = 1;
									}
									// Bits 0 and 1 of the value become the nametable select bits
									// 10 and 11 of t.
									vramTemp = (vramTemp &= 0xf3ff) | (value & 3) << 10;
									continue;
								}
								case 1:
									ppuMask = value;
									showBgLeft = (value & 2) != 0 ? 1 : 0;
									showSpritesLeft = (value & 4) != 0 ? 1 : 0;
									bgOn = (value & 8) != 0 ? 1 : 0;
									spritesOn = (value & 0x10) != 0 ? 1 : 0;
									renderingOn = bgOn != 0 || spritesOn != 0;
									continue;
								case 3:
									oamAddress = value;
									continue;
								case 4:
									// OAM writes advance and wrap the address at 0xFF, and mark
									// the line lists dirty.
									sprites[oamAddress++] = (byte) value;
									oamAddress &= 0xff;
									spritesDirty = 1;
									continue;
								case 5:
									// The first write sets fineX and coarse X in t, e.g. 0x7B
									// gives fineX 3 and coarse X 15.
									if (writeToggle = !writeToggle) {
										fineX = value & 7;
										vramTemp = (vramTemp &= 0xffe0) | value >> 3;
										continue;
									}
									// The second write sets coarse Y in bits 5 to 9 and fine Y in
									// bits 12 to 14. Example: 0x7B gives coarse Y 15 (0x1E0) and
									// fine Y 3 (0x3000).
									vramTemp = (vramTemp = (vramTemp &= 0x8c1f) | (value & 0xf8) << 2) | (value & 7) << 12;
									continue;
								case 6:
									if (writeToggle = !writeToggle) {
										// The first write replaces bits 8 to 13 of t and clears
										// bit 14.
										vramTemp = (vramTemp &= 0xff) | (value & 0x3f) << 8;
										continue;
									}
									// The second write fills the low byte and copies t to v, e.g.
									// 0x21 then 0x08 gives v = 0x2108.
									vramAddress = vramTemp = (vramTemp &= 0xff00) | value;
									continue;
								case 7: {
									// The address is taken before v advances, so the next write
									// goes to the following cell.
									int ppuAddr = vramAddress & 0x3fff;
									vramAddress += vramIncrement;
									if (ppuAddr >= 16128) {
										int colour = value & 0x3f;
										int entry;
										// Entries whose low two bits are 0 are never stored
										// directly; they only receive the mirrored backdrop.
										if (((entry = ppuAddr & 0x1f) & 3) != 0) {
											palette[entry] = (byte) colour;
										}
										// Writes to entry 0x00 or 0x10 copy the colour with 0x40
										// set into all 8 backdrop slots. That flag marks
										// transparent background pixels for the sprite code.
										if ((entry & 0xf) == 0) {
											int backdrop = colour | 0x40;
											for (int mirror = 0; mirror < 32; mirror += 4) {
												palette[mirror] = (byte) backdrop;
											}
										}
										continue;
									}
									if (ppuAddr >= 8192) {
										// Addresses 0x2000 to 0x3EFF map through the 1 KB
										// nametable slot given by bits 10 and 11.
										names[nameBanks[ppuAddr >> 10 & 3] + (ppuAddr & 0x3ff)] = (char) value;
										continue;
									}
									// Pattern writes are stored only when chrBankCount1k is 0; the same
									// test decides whether pattern memory is saved with the state.
									if (MemoryMap.chrBankCount1k == 0) {
										// Cell is the bank base plus tile * 8 + row. Example:
										// 0x0123 is bank 0, tile 0x12, row 3, giving cell 147, and
										// bit 3 clear makes it a plane 0 write.
										int cell = patternBanks[ppuAddr >> 10 & 7] + (ppuAddr >> 1 & 0x1f8 | ppuAddr & 7);
										if ((ppuAddr & 8) != 0) {
											// A plane 1 write keeps the even (plane 0) bits and
											// ORs in the odd bits, and the next case does the
											// reverse.
											patterns[cell] = (char) (patterns[cell] & 0x5555 | planes[1][value]);
											continue;
										}
										patterns[cell] = (char) (patterns[cell] & 0xaaaa | planes[0][value]);
									}
									continue;
								}
								default:
									continue;
								}
							case 2: {
								if (addr <= '\u4017') {
									switch (addr) {
									case '\u4014': {
										// Sprite DMA
										int source;
										// The page is value << 8, e.g. 0x02 copies from RAM 0x200.
										// Pages in 0x2000 to 0x5FFF are ignored, and pages from
										// 0x6000 up are read through bankOffsets.
										switch ((source = value << 8) >> 13) {
										case 0:
											source &= 0x7ff;
											break;
										case 1:
										case 2:
											continue;
										case 3:
										case 4:
										case 5:
										case 6:
										case 7:
											source += bankOffsets[source >> 13];
											break;
										default:
											break;
										}
										System.arraycopy(ram, source, sprites, 0, 256);
										spritesDirty = 1;
										// The copy costs 5140 units, more than four lines of
										// budget, so the following lines start short.
										cycles -= 5140;
										continue;
									}
									case '\u4016':
										// Only a write with bit 0 clear latches the pads.
										if ((value & 1) == 0) {
											int pad = padInput;
											int second = padStateB;
											// Opposite directions cancel out
											if ((pad & 0xc0) == 192) {
												pad &= ~0xc0;
											}
											// The cancelled directions and the turbo result are
											// applied to A and B only when latching, not when
											// padInput is read.
											if ((pad & 0x30) == 48) {
												pad &= ~0x30;
											}
											boolean buttonA = (pad & 1) != 0;
											boolean buttonB = (pad & 2) != 0;
											// Turbo buttons are ORed in only on frames where the
											// chosen bit of frameCounter is set.
											// fastTurbo uses bit 2, a faster toggle than bit 3.
											if ((frameCounter & (fastTurbo ? 4 : 8)) != 0) {
												// Example without fastTurbo: the turbo bits are
												// added on frames where frameCounter & 8 is set, so
												// they turn on and off every 8 frames.
												buttonA |= padTurboA;
												buttonB |= padTurboB;
											}
											// Bits 2 to 7 pass through; A and B are then placed in
											// bits 0 and 1, or swapped when swapPadButtons is set.
											int latched = pad & ~3;
											if (swapPadButtons) {
												if (buttonA) {
													latched |= 2;
												}
												if (buttonB) {
													latched |= 1;
												}
											} else {
												if (buttonA) {
													latched |= 1;
												}
												if (buttonB) {
													latched |= 2;
												}
											}
											// Example: latched 0x01 stores 2, and the first 0x4016
											// read then returns 1 | 0x40.
											pad1Shift = latched << 1;
											pad2Shift = second << 1;
										}
										continue;
									case '\u4017':
										continue;
									default:
										// Every other address from 0x4000 to 0x4015 goes to the
										// audio registers.
										AudioEngine.writeRegister(addr, value);
										continue;
									}
								}
								// A mapper write may change bankOffsets, so pcPtr is rebuilt from
								// the CPU address and the new bank offset. Without this, execution
								// would keep reading the old bank.
								int resume = pcPtr - pcBase;
								MemoryMap.writeMapperRegister(addr, value);
								pcPtr = resume + (pcBase = bankOffsets[resume >> 13]);
								break;
							}
							case 3: {
								int resume = pcPtr - pcBase;
								MemoryMap.writeMapperCpu(addr, value);
								pcPtr = resume + (pcBase = bankOffsets[resume >> 13]);
								break;
							}
							default: {
								int resume = pcPtr - pcBase;
								MemoryMap.writeMapperExt(addr, value);
								pcPtr = resume + (pcBase = bankOffsets[resume >> 13]);
								break;
							}
							}
						} while (cycles > 0);

						// Mapper IRQ
						if (MemoryMap.usesScanlineClock && MemoryMap.clockIrq(line, renderingOn) && interrupt == 0) {
							// The interrupt's cost comes out of the line's budget, as for NMI and BRK.
							cycles -= 70;
							// Uses the same push sequence and 0x20 status as the NMI, but the
							// vector at 65534. clockIrq is still called while interrupts are
							// disabled, since that test comes after it.
							int ret = pcPtr - pcBase;
							ram[sp + 256] = (byte) (ret >> 8);
							int sp1 = dec[sp];
							ram[sp1 + 256] = (byte) ret;
							int sp2 = dec[sp1];
							ram[sp2 + 256] = (byte) (carry | ((zeroTest & 0xff) == 0 ? 2 : 0) | interrupt | decimal
									| overflow | negative & 0x80 | 0x20);
							sp = dec[sp2];
							char vector;
							pcPtr = (vector = (char) (ram[bankOffsets[7] + 65534] & 0xff | ram[bankOffsets[7] + 65535] << 8))
									+ (pcBase = bankOffsets[vector >> 13]);
							interrupt = 4;
						}

						if (line < 240) {
							if (renderingOn) {
								// Copies coarse X and the horizontal nametable bit from t to v for
								// the next line.
								vramAddress = vramAddress & 0xfbe0 | vramTemp & 0x41f;
							}
							// Skipped frames emulate timing and scroll but touch neither the
							// sprite lists nor the pixels.
							if (frameIndex == 0) {
								if (spritesDirty != 0) {
									// Rebuild the per-line sprite lists
									int row = 240;
									while (--row >= 0) {
										// Lines that held sprites get lineScroll -1 so their
										// background is repainted and old sprite pixels disappear.
										if (lineSprites[row][0] > 0) {
											lineSprites[row][0] = 0;
											lineScroll[row] = -1;
										}
									}
									for (int sprite = 0; sprite < 256; sprite += 4) {
										int top;
										int y = (top = (sprites[sprite] & 0xff) + 1) + spriteHeight;
										while (y-- > top) {
											int[] entries;
											// At most 32 sprites per line are kept. Lower sprite
											// numbers are listed first, and later ones are dropped
											// once a line is full.
											if (y >= 0 && y < 240 && (entries = lineSprites[y])[0] < 32) {
												int slot = 1 + (entries[0] << 2);
												if ((sprites[sprite + 2] & 0x80) != 0) {
													// Each entry stores the pattern row to use, already
													// flipped vertically, then the tile, attributes and
													// X.
													entries[slot++] = spriteHeight - 1 - (y - top);
												} else {
													entries[slot++] = y - top;
												}
												entries[slot++] = sprites[sprite + 1] & 0xff;
												entries[slot++] = sprites[sprite + 2] & 0xff;
												entries[slot] = sprites[sprite + 3] & 0xff;
												entries[0]++;
											}
										}
									}
									spritesDirty = 0;
								}
								if (lineVisible[line]) {
									int start = lineStart[line];
									int[] entries = lineSprites[line];
									background: {
										// A line is repainted when redraw is forced, its scroll
										// differs from the last drawn frame, or it has sprites.
										// Otherwise the previous pixels are left in target.
										if (forceRedraw != 0 || lineScroll[line] != (vramAddress << 3 | fineX) || entries[0] > 0) {
											if (bgOn != 0) {
												int scroll = vramAddress;
												int column = -fineX;
												int fineY = scroll >> 12 & 7;
												int nameBase = nameBanks[scroll >> 10 & 3];
												// The shift picks the 2-bit quadrant from coarse X
												// bit 1 and coarse Y bit 1. Example: attribute byte
												// 0xE4 at coarse X 2, coarse Y 0 gives shift 2 and
												// attribute 4.
												int shift = scroll & 2 | scroll >> 4 & 4;
												int attributes;
												int attribute = (attributes = names[nameBase | 0x3c0 | scroll >> 4 & 0x38 | scroll >> 2 & 7] << 2)
														>> shift & 0xc;
												while (true) {
													// For mapper 5, MemoryMap supplies the attribute per
													// tile instead of the nametable byte.
													if (MemoryMap.mapperNumber == 5) {
														attribute = MemoryMap.fetchMmc5Attribute(scroll, attribute);
													}
													char tile = names[nameBase + (scroll & 0x3ff)];
													int bits = patterns[patternBanks[bgPatternBase + (tile >> 6)] + ((tile & 0x3f) << 3) + fineY];
													int first = column < 0 ? 0 : column;
													// These four values mean all 8 pixels share the same
													// 2-bit value, so one colour is looked up once.
													switch (bits) {
													case 0:
													case 21845:
													case 43690:
													case 65535: {
														// Whole tile row in one colour
														int colour = colours[palette[attribute | bits & 3]];
														for (int px = column + 7; px >= first; px--) {
															if (px < 256 && lineDrawn[px]) {
																// With showBgLeft clear, the leftmost 8 columns show
																// the backdrop colour.
																target[start + lineOffset[px]] = px < 8 && showBgLeft == 0
																		? colours[palette[0]] : colour;
															}
														}
														break;
													}
													default:
														for (int px = column + 7; px >= first; px--) {
															if (px < 256 && lineDrawn[px]) {
																target[start + lineOffset[px]] = colours[palette[px < 8
																		&& showBgLeft == 0 ? 0 : attribute | bits & 3]];
															}
															bits >>= 2;
														}
														break;
													}
													column += 8;
													// With a non-zero fineX, 33 tiles are visited, and
													// the partial first and last tiles are clipped by
													// first and px < 256.
													if (column >= 256) {
														break background;
													}
													scroll++;
													// Moving right by one tile: at a multiple of 4 a new
													// attribute byte loads and shift drops by 2 back to
													// the left quadrant. At 2 mod 4, shift rises by 2 to
													// the right quadrant.
													if ((scroll & 1) == 0) {
														if ((scroll & 3) == 0) {
															if ((scroll & 0x1f) == 0) {
																scroll -= 32;
																scroll ^= 0x400;
																nameBase = nameBanks[scroll >> 10 & 3];
															}
															attributes = names[nameBase | 0x3c0 | scroll >> 4 & 0x38 | scroll >> 2 & 7]
																	<< 2;
															shift -= 2;
														} else {
															shift += 2;
														}
														attribute = attributes >> shift & 0xc;
													}
												}
											}
											// Reached only when bgOn is 0, because the tile loop
											// above leaves only through break background.
											int backdrop = colours[palette[0]];
											for (int px = 255; px >= 0; px--) {
												if (lineDrawn[px]) {
													target[start + lineOffset[px]] = backdrop;
												}
											}
										}
									}
									if (spritesOn != 0 && entries[0] > 0) {
										if (MemoryMap.mapperNumber == 5) {
											// Mapper 5 switches to its sprite pattern banks before
											// sprites are drawn.
											MemoryMap.updateMmc5ChrBanks(0);
										}
										int index = 1;
										int count = entries[0];
										while (--count >= 0) {
											int spriteRow = entries[index++];
											int tileIndex = entries[index++];
											int attr = entries[index++];
											int spriteX = entries[index++];
											// Attribute bit 5 clear means the sprite is in front
											// of the background. The low two bits choose one of
											// the sprite palettes starting at 0x10.
											int front = (attr & 0x20) == 0 ? 1 : 0;
											int paletteBase = (attr & 3) << 2 | 0x10;
											// The row is ORed in, which relies on the bank base
											// and tile offset having zero low bits (3 bits for 8x8
											// rows, 4 for 8x16).
											int bits = patterns[(spriteHeight == 8
													? patternBanks[spritePatternBase + (tileIndex >> 6)] + ((tileIndex & 0x3f) << 3)
													: patternBanks[((tileIndex & 1) << 2) + (tileIndex >> 6)] + ((tileIndex & 0x3e) << 3))
													| spriteRow];
											if ((attr & 0x40) != 0) {
												// Mirrored horizontally
												int pixel = 0;
												while (pixel < 8) {
													if ((spriteX > 7 || showSpritesLeft != 0) && spriteX < 256 && lineDrawn[spriteX]) {
														int dest = start + lineOffset[spriteX];
														int layer;
														int colourIndex;
														// Bit 25 marks a pixel already taken by a sprite, so
														// earlier list entries win. Behind the background, a
														// sprite over an opaque pixel (layer 0) only sets
														// the mark; over a backdrop pixel (bit 24) it is
														// drawn.
														if (((layer = target[dest] >> 24) & 2) == 0 && (colourIndex = bits & 3) != 0) {
															if (front == 0 && layer == 0) {
																target[dest] |= 0x2000000;
															} else {
																target[dest] = colours[palette[colourIndex | paletteBase]] | 0x2000000;
															}
														}
													}
													pixel++;
													bits >>= 2;
													spriteX++;
												}
												continue;
											}
											// The low bit pair is the rightmost pixel, so an
											// unmirrored sprite is drawn from spriteX + 7
											// leftward, while the mirrored branch draws rightward.
											spriteX += 7;
											int pixel = 0;
											while (pixel < 8) {
												if ((spriteX > 7 || showSpritesLeft != 0) && spriteX < 256 && lineDrawn[spriteX]) {
													int dest = start + lineOffset[spriteX];
													int layer;
													int colourIndex;
													if (((layer = target[dest] >> 24) & 2) == 0 && (colourIndex = bits & 3) != 0) {
														if (front == 0 && layer == 0) {
															target[dest] |= 0x2000000;
														} else {
															target[dest] = colours[palette[colourIndex | paletteBase]] | 0x2000000;
														}
													}
												}
												pixel++;
												bits >>= 2;
												spriteX--;
											}
										}
									}
								}
								// Recorded after drawing. This line's value is what the next
								// frame's redraw test and the accurate sprite 0 check compare
								// against.
								lineScroll[line] = vramAddress << 3 | fineX;
								// With interlace 2 the flag alternates per drawn line. Lines where
								// it is 0 fall back to the scroll and sprite test.
								forceRedraw ^= alternateLines;
							}
							if (spritesOn != 0 && line == sprite0Line) {
								// Status bit 6 is set at the computed line, but only while sprites
								// are enabled.
								ppuStatus |= 0x40;
							}
							if (renderingOn) {
								// Advance the vertical scroll
								if ((vramAddress & 0x7000) == 28672) {
									// When fine Y wraps, it is cleared. Coarse Y 29 then resets to
									// 0 and flips the vertical nametable bit, and 31 resets
									// without flipping. Otherwise coarse Y and fine Y advance by 1
									// each.
									if (((vramAddress &= 0x8fff) & 0x3e0) == 928) {
										vramAddress = (vramAddress ^= 0x800) & 0xfc1f;
									} else if ((vramAddress & 0x3e0) == 992) {
										vramAddress &= 0xfc1f;
									} else {
										vramAddress += 32;
									}
								} else {
									vramAddress += 4096;
								}
							}
						}
					}

					// Idle loop detection
					if (idleSkip != 0 && --sampleCountdown == 0) {
						// Mode 1 starts sampling only while speedPercent is below 25, and it drops
						// the old targets first. Other modes always sample after clearing only the
						// counters. Either way the next step comes after 30 frames.
						if (profiling == 0) {
							if (idleSkip == 1) {
								if (speedPercent < 25) {
									for (int slot = 0; slot < slotCount; slot++) {
										for (int entry = 0; entry < 256; entry++) {
											hitAddresses[slot][entry] = hitCounts[slot][entry] = 0;
										}
									}
									clearIdleTargets();
									profiling = 1;
								}
								sampleCountdown = 30;
							} else {
								for (int slot = 0; slot < slotCount; slot++) {
									for (int entry = 0; entry < 256; entry++) {
										hitAddresses[slot][entry] = hitCounts[slot][entry] = 0;
									}
								}
								profiling = 1;
								sampleCountdown = 30;
							}
						} else {
							// Each total starts at 1, so the share division below never divides by
							// zero.
							int[] totals = new int[slotCount];
							int busiest = 0;
							for (int slot = 0; slot < slotCount; slot++) {
								totals[slot]++;
								for (int entry = 0; entry < 256; entry++) {
									totals[slot] += hitCounts[slot][entry];
								}
								if (totals[slot] > totals[busiest]) {
									busiest = slot;
								}
							}
							int top = 0;
							for (int entry = 0; entry < 256; entry++) {
								if (hitCounts[busiest][entry] > hitCounts[busiest][top]) {
									top = entry;
								}
							}
							// Example: 600 hits on the top target out of a total of 1001 gives 59.
							// Mode 1 accepts more than 50, while the other modes need more than
							// 90.
							int share = hitCounts[busiest][top] * 100 / totals[busiest];
							if (idleSkip == 1) {
								if (share > 50) {
									history[busiest][0] = hitAddresses[busiest][top];
								}
								sampleCountdown = 30;
							} else {
								// The other modes keep the three most recent targets per row and
								// wait 150 frames before sampling again.
								if (share > 90) {
									history[busiest][2] = history[busiest][1];
									history[busiest][1] = history[busiest][0];
									history[busiest][0] = hitAddresses[busiest][top];
								}
								sampleCountdown = 150;
							}
							profiling = 0;
						}
					}
					frameIndex--;
					// Incremented for skipped frames too, so turbo timing follows emulated frames
					// rather than drawn ones.
					frameCounter++;
				}
				// With any non-zero interlace, whole frame groups alternate between forced and
				// conditional redraw.
				forceRedraw ^= alternateFrames;
				if (finished != 0) {
					renderer.applyTo(getViewport());
					// Store CPU state
					int status = carry | ((zeroTest & 0xff) == 0 ? 2 : 0) | interrupt | decimal | overflow | negative & 0x80;
					// pcPtr - pcBase turns the ram index back into a CPU address before it is
					// stored.
					int savedPc = pcPtr - pcBase;
					cycleCounter = cycles;
					programCounter = savedPc;
					regA = acc;
					regX = xReg;
					regY = yReg;
					stackPointer = sp;
					regFlags = status;
					return;
				}
				// The second argument is -16711936 for averages from 50 to 60, -256 from 25 to 49,
				// and -65536 otherwise.
				renderer.paintFrame(speedPercent, speedPercent >= 25 && speedPercent <= 60
						? speedPercent >= 50 ? -16711936 : -256 : -65536);
				// A rounded mean of the old value and the new ratio, e.g. 40 and 60 give (40 + 60
				// + 1) >> 1 = 50.
				speedPercent = speedPercent + (int) (frameTime / threadTimer.sleepRemaining(targetTime)) + 1 >> 1;
				// While followPan is set, a scroll change lets the direction bits of the pad adjust
				// panX and panY in steps of 10.
				if (followPan && lastScroll != (vramTemp << 3 | fineX)) {
					// Panning only reacts to scroll changes. Horizontal and vertical are each
					// adjusted by at most one step of 10.
					lastScroll = vramTemp << 3 | fineX;
					if ((padInput & 0x80) != 0) {
						Menu.setPanX(Menu.getPanX() + 10, false);
					} else if ((padInput & 0x40) != 0) {
						Menu.setPanX(Menu.getPanX() - 10, false);
					}
					if ((padInput & 0x20) != 0) {
						Menu.setPanY(Menu.getPanY() + 10, false);
						// After the downward step the vertical check is done, so continue skips
						// the opposite direction.
						continue;
					}
					if ((padInput & 0x10) != 0) {
						Menu.setPanY(Menu.getPanY() - 10, false);
					}
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Serves every CPU read that renderFrame does not take straight from ram. PPU status, 0x2007
	 * and the pad ports change state when read, so each emulated access must call this once.
	 */
	static final int readCpuBus(int address) {
		switch (address >> 13) {
		case 0:
			return MemoryMap.memory[address & 0x7ff] & 0xFF;
		case 1:
			switch (address & 0x7) {
			case 2: {
				// Reset write toggle
				writeToggle = false;
				// Reading status clears bit 7 and the write toggle. Example: status 0xC0 with
				// latch 0x1F returns 0xDF and leaves status 0x40.
				int status = ppuStatus;
				ppuStatus &= 0x7F;
				return ppuDataLatch = status & 0xE0 | ppuDataLatch & 0x1F;
			}
			case 4:
				// OAM data reads do not advance oamAddress.
				return spriteRam[oamAddress] & 0xFF;
			case 7: {
				// Return the buffered value
				ppuDataLatch = readBuffer;
				// A read returns the byte buffered by the previous read, then refills the buffer
				// from the current address and advances v.
				int current = vramAddress & 0x3FFF;
				vramAddress += vramIncrement;
				if (current >= 0x3F00) {
					// No buffering here
					return paletteRam[current & 0x1F];
				}
				// Palette reads return the palette entry directly, while the buffer still receives
				// the old buffered value as the latch.
				if (current >= 0x2000) {
					readBuffer = nameMemory[MemoryMap.nameTableOffset[current >> 10 & 3]
							+ (current & 0x03FF)];
				} else {
					int pos = patternMemory[MemoryMap.chrRamTable[current >> 10 & 7]
							+ (current >> 1 & 504 | current & 7)];
					// Bit 3 of the address selects plane 1, whose bits sit one position higher.
					if ((current & 8) != 0)
						pos >>= 1;
					// Gathers the even bits back into a byte, e.g. 0x4001 gives 0x81.
					readBuffer = (pos & 1) | ((pos & 4) >> 1)
							| ((pos & 16) >> 2) | ((pos & 64) >> 3)
							| ((pos & 256) >> 4) | ((pos & 1024) >> 5)
							| ((pos & 4096) >> 6)
							| ((pos & 16384) >> 7);
				}
				return ppuDataLatch;
			}
			default:
				return ppuDataLatch;
			}
		case 2:
			switch (address) {
			case 0x4015:
				return AudioEngine.getStatus();
			case 0x4016:
				// Each read shifts first and returns bit 0 with 0x40 ORed in from the address.
				// Once the 8 pad bits are gone, reads return 0x40.
				return (pad1Shift >>= 1) & 1 | address >> 8;
			case 0x4017:
				return (pad2Shift >>= 1) & 1 | address >> 8;
			default:
				return MemoryMap.readMapperRegister(address);
			}
		case 3:
			return MemoryMap.readMemory(address);
		default:
			// ROM reads add the window's bank offset to the full address, the same scheme pcPtr
			// uses.
			return MemoryMap.memory[MemoryMap.prgRomTable[address >> 13] + address] & 0xFF;
		}
	}

	/**
	 * Decodes a 6- or 8-letter code into an address from 0x8000 to 0xFFFF and one or two byte
	 * values, and queues them with MemoryMap.addPendingWrite. A letter outside the 16-letter
	 * alphabet throws IllegalArgumentException.
	 */
	public final void addCheatCode(String cheatCode) {
		// To NES representation
		int[] chars = new int[cheatCode.length()];
		for (int i = 0; i < cheatCode.length(); i++) {
			// Each letter becomes its index 0 to 15 in the alphabet string.
			final int x = "APZLGITYEOXUKSVN".indexOf(cheatCode.charAt(i));
			if (x < 0)
				throw new IllegalArgumentException();
			chars[i] = x;
		}
		// The assembled bits reach at most 0x7FFF, so the offset stays in 0x8000 to 0xFFFF.
		// Example: six letters of index 0 give 0x8000 with a first value of 0.
		final int offset = 0x8000 + (((chars[3] & 7) << 12)
				| ((chars[5] & 7) << 8) | ((chars[4] & 8) << 8)
				| ((chars[2] & 7) << 4) | ((chars[1] & 8) << 4)
				| (chars[4] & 7) | (chars[3] & 8));
		int checksum1, checksum2;
		// A 6-letter code uses letter 5 in the first value and sets the second to -1. An 8-letter
		// code uses letter 7 there and builds the second value from letters 5 to 7.
		if (chars.length == 6) {
			checksum1 = ((chars[1] & 7) << 4) | ((chars[0] & 8) << 4)
					| (chars[0] & 7) | (chars[5] & 8);
			checksum2 = -1;
		} else {
			checksum1 = ((chars[1] & 7) << 4) | ((chars[0] & 8) << 4)
					| (chars[0] & 7) | (chars[7] & 8);
			checksum2 = ((chars[7] & 7) << 4) | ((chars[6] & 8) << 4)
					| (chars[6] & 7) | (chars[5] & 8);
		}
		MemoryMap.addPendingWrite(offset, checksum1, checksum2);
		pendingMessage = Strings.getLocalizedString(180);
	}

	/**
	 * Settings follow the base state only when nvram is false. restoreState reads them in this
	 * exact order, so a new setting must be added in both places.
	 */
	public final void saveState(final boolean nvram, final DataWriter state) {
		super.saveState(nvram, state);
		if (!nvram) {
			state.writeBoolean(followPan);
			// keyMaps is written as 3 rows of Menu.keyCount shorts and read back unsigned with
			// readCharBE.
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < Menu.keyCount; j++)
					state.writeShort(keyMaps[i][j]);
			state.writeShort(pendingFlags);
			state.writeBoolean(swapPadButtons);
			state.writeBoolean(fastTurbo);
			state.writeBoolean(accurateSpriteHit);
			state.writeBoolean(clipLeftEdge);
			// interlace, idleSkip and regionOverride are written with write and restored with
			// read, so each must fit what that pair carries.
			state.write(interlace);
			state.write(idleSkip);
			state.write(regionOverride);
			state.writeBoolean(fullAudio);
			AudioEngine.saveState(state);
		}
	}

	public final void restoreState(final boolean nvram, final DataReader state) {
		super.restoreState(nvram, state);
		if (!nvram) {
			followPan = state.readBoolean();
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < Menu.keyCount; j++)
					keyMaps[i][j] = state.readCharBE();
			pendingFlags = state.readCharBE();
			swapPadButtons = state.readBoolean();
			fastTurbo = state.readBoolean();
			accurateSpriteHit = state.readBoolean();
			clipLeftEdge = state.readBoolean();
			interlace = state.read();
			idleSkip = state.read();
			regionOverride = state.read();
			fullAudio = state.readBoolean();
			AudioEngine.loadState(state);
		}
	}

	/**
	 * Throws its argument unchanged, checked or not. The cast to T is unchecked, so no
	 * ClassCastException occurs and callers need no throws clause. The RuntimeException return
	 * type only lets callers write throw rethrow(x); the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
