package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The emulation core on a headless MicroEmulator device: NesCanvas built as the MIDlet builds it
 * (palette from the PAK), small iNES images loaded and reset the way a session opens
 * them, then run frame by frame.
 */
public class NesCoreTest {

    private static NesCanvas nes;
    /** The MIDI device stand-in writes each call it gets here. */
    private static File midiLog;

    @BeforeClass
    public static void device() throws Exception {
        midiLog = File.createTempFile("midi", ".log");
        midiLog.deleteOnExit();
        // Set before installResources and NesCanvas so the MIDI stub finds the log path when the
        // device opens.
        System.setProperty("stubs.midi.log", midiLog.getPath());
        MidletHost.installResources();
        // The save-state thumbnail is sized by the menu engine.
        new Engine(null, new BitmapFont(BaseGame.getDataPak().openFile(Strings.getString(103)), 8));
        nes = new NesCanvas();
    }

    /**
     * An iNES image without CHR ROM: banks16 banks of 16 KB, each starting with its number; the
     * code sits at $C000 of the last bank, NMI at $C000 + nmi, and all vectors point there.
     */
    static byte[] rom(int mapper, int banks16, boolean trainer, int nmi, int[] code) {
        // A 16-byte header, plus 512 bytes when a trainer is present.
        int start = 16 + (trainer ? 512 : 0);
        byte[] image = new byte[start + banks16 * 0x4000];
        // Byte 6 holds the mapper's low nibble and the trainer bit (4), byte 7 its high nibble:
        // mapper 19 (0x13) gives 0x30 and 0x10. Byte 5, the CHR bank count, is 0.
        byte[] header = {'N', 'E', 'S', 0x1a, (byte) banks16, 0,
            (byte) (mapper << 4 | (trainer ? 4 : 0)), (byte) (mapper & 0xf0)};
        System.arraycopy(header, 0, image, 0, header.length);
        // SHOW_BANK reads $8000 into $30, so ram(0x30) is the number of the bank mapped there.
        for (int b = 0; b < banks16; b++) image[start + b * 0x4000] = (byte) b;
        int last = start + (banks16 - 1) * 0x4000;
        for (int i = 0; i < code.length; i++) image[last + i] = (byte) code[i];
        // Little-endian NMI, reset and IRQ vectors at offset $3FFA of the last bank, i.e. $FFFA;
        // nmi must be below 0x100.
        int[] vectors = {nmi, 0xC0, 0x00, 0xC0, nmi, 0xC0};
        for (int i = 0; i < 6; i++) image[last + 0x3ffa + i] = (byte) vectors[i];
        return image;
    }

    /** What a session does on open: release the old file, readSection(1), the name, reset. */
    private static void open(byte[] image) throws Exception {
        nes.onGameClosed();
        nes.readSection(1, new DataReader(image));
        EmulatorCanvas.loadingName = "test.nes";
        nes.resetGame(0);
    }

    private static void run(int frames) {
        while (frames-- > 0) nes.processFrame();
    }

    private static int ram(int address) {
        // Masked because Java bytes are signed.
        return MemoryMap.memory[address] & 0xff;
    }

    @Test
    public void romRunsWithWrappedZeroPagePointersFlagsNmiAndBackdrop() throws Exception {
        // The NMI handler follows the JMP: 0x3A + 3 = 0x3D.
        open(rom(0, 1, false, 0x3d, new int[] {
            0x78, 0xA2, 0xFF, 0x9A,             // SEI; LDX #$FF; TXS
            0xA9, 0x00, 0x85, 0xFF,             // pointer at $FF/$00 = $0300
            0xA9, 0x03, 0x85, 0x00,
            0xA0, 0x05, 0xA9, 0x42, 0x91, 0xFF, // LDY #5; LDA #$42; STA ($FF),Y -> $0305
            0xA2, 0xFF, 0xA9, 0x99, 0x81, 0x00, // LDX #$FF; LDA #$99; STA ($00,X) -> $0300
            0xA9, 0x00, 0xB1, 0xFF, 0x85, 0x10, // LDA #0; LDA ($FF),Y; STA $10
            0xA9, 0x42, 0xD1, 0xFF,             // LDA #$42; CMP ($FF),Y
            0x08, 0x68, 0x85, 0x11,             // PHP; PLA; STA $11
            0xA9, 0x3F, 0x8D, 0x06, 0x20,       // PPU address $3F00
            0xA9, 0x00, 0x8D, 0x06, 0x20,
            0xA9, 0x16, 0x8D, 0x07, 0x20,       // backdrop colour $16
            0xA9, 0x80, 0x8D, 0x00, 0x20,       // NMI on
            0x4C, 0x3A, 0xC0,                   // JMP *
            0xE6, 0x20, 0x40}));                // NMI: INC $20; RTI
        run(5);
        assertEquals(0x42, ram(0x305));
        // Both indirect modes take the pointer's high byte from $00, wrapping within the zero
        // page; ($00,X) with X = $FF also wraps to $FF.
        assertEquals(0x99, ram(0x300));
        assertEquals(0x42, ram(0x10));
        assertEquals("Z and C after an equal CMP, N clear", 0x03, ram(0x11) & 0x83);
        // NMI is enabled during the first frame, so 5 frames give 4 or 5 NMIs.
        assertTrue("one NMI per frame", ram(0x20) >= 4 && ram(0x20) <= 5);
        // The renderer has the PAK palette's entry $16, and the idle screen shows the backdrop.
        byte[] rgb = BaseGame.getDataPak().openFile(Strings.getString(108)).readAllBytes(4096);
        // Three bytes per palette entry: entry $16 starts at 0x16 * 3 = 0x42.
        int expected = (rgb[0x42] & 0xff) << 16 | (rgb[0x43] & 0xff) << 8 | rgb[0x44] & 0xff;
        assertEquals(expected, nes.getRenderer().getPalette(true)[0x16]);
        int[] pixels = nes.getRenderer().activePixels;
        // Pixel (100, 100), row-major over boardWidth; the mask drops the alpha byte.
        assertEquals(expected, pixels[100 * Menu.boardWidth + 100] & 0xffffff);
    }

    /**
     * LDA $8000; STA $30; then JMP to itself at $C07F.
     */
    private static final int[] SHOW_BANK = {0xAD, 0x00, 0x80, 0x85, 0x30, 0x4C, 0x7F, 0xC0}; // at $C07A

    private static int[] bankCode(int[] select) {
        // NOPs carry the bank-select code, which must fit in 0x7A bytes, on to SHOW_BANK.
        int[] code = new int[0x90];
        for (int i = 0; i < code.length; i++) code[i] = 0xEA; // NOP
        System.arraycopy(select, 0, code, 0, select.length);
        System.arraycopy(SHOW_BANK, 0, code, 0x7A, SHOW_BANK.length);
        return code;
    }

    @Test
    public void uxromWriteSelectsThePrgBankAt8000() throws Exception {
        // LDA #2; STA $C08F (a ROM byte holding 2, as the board's bus needs)
        int[] code = bankCode(new int[] {0xA9, 0x02, 0x8D, 0x8F, 0xC0});
        code[0x8F] = 0x02;
        open(rom(2, 4, false, 0x7F, code));
        run(1);
        assertEquals(2, ram(0x30));
    }

    @Test
    public void mmc1SerialWritesSelectThePrgBankAt8000() throws Exception {
        open(rom(1, 4, false, 0x7F, bankCode(new int[] {
            0xA9, 0x80, 0x8D, 0x00, 0x80,       // reset the shift register
            0xA9, 0x02, 0x8D, 0x00, 0xE0,       // five writes of bank 2, low bit first
            0x4A, 0x8D, 0x00, 0xE0, 0x4A, 0x8D, 0x00, 0xE0,
            0x8D, 0x00, 0xE0, 0x8D, 0x00, 0xE0})));
        // A after each LSR is 2, 1, 0, 0, 0, so the low-first bits 0,1,0,0,0 give bank 2.
        run(1);
        assertEquals(2, ram(0x30));
    }

    @Test
    public void namco163SoundRamIsNotTheZeroPage() throws Exception {
        open(rom(19, 2, false, 0x7F, bankCode(new int[] {
            0xA9, 0x11, 0x85, 0x10,             // $10 = $11
            0xA9, 0x90, 0x8D, 0x00, 0xF8,       // sound RAM address $10, counting up
            0xA9, 0x66, 0x8D, 0x00, 0x48,       // sound RAM $10 = $66
            0xA9, 0x10, 0x8D, 0x00, 0xF8,
            0xAD, 0x00, 0x48, 0x85, 0x11})));   // $11 = sound RAM $10
        run(1);
        // $10 keeps $11 after sound RAM $10 was written.
        assertEquals(0x11, ram(0x10));
        assertEquals(0x66, ram(0x11));
    }

    @Test
    public void fileOpensAfterAFailedOneThatFollowedABatteryGame() throws Exception {
        byte[] battery = rom(0, 1, false, 0x7F, bankCode(new int[0]));
        // Bit 1 of byte 6 is the iNES battery flag.
        battery[6] |= 2;
        open(battery);
        try {
            // 16 zero bytes lack the iNES magic, so open must throw.
            open(new byte[16]);
            fail();
        } catch (java.io.IOException e) {
            nes.onStop(); // as handleError does
        }
        open(rom(0, 1, false, 0x7F, bankCode(new int[0])));
        assertNotNull(MemoryMap.memory);
    }

    @Test
    public void ipsRecordsCountTheTrainer() throws Exception {
        open(rom(0, 1, true, 0x7F, bankCode(new int[0])));
        // The IPS offset counts the header and trainer: 16 + 512 + 5 is PRG byte 5.
        nes.applyEntry(16 + 512 + 5, new byte[] {0x55});
        assertEquals(0x55, ram(0x10800 + 5));
    }

    @Test
    public void apuWritesReachTheMidiDeviceAsNotesAndSamples() throws Exception {
        // The device opens when NesCanvas is built, using the log property set in device().
        assertTrue("the MIDI device opened", nes.isMidiReady());
        // Sound on, pulse 1 and the sample channel on, as Options > Sound sets them.
        MidiAppBase.soundEnabled = true;
        // Static flags; soundEnabled is restored below, these two are not.
        AudioEngine.enableCh1 = AudioEngine.enableCh5 = true;
        try {
            // The JMP sits at 5 * 5 = 0x19, so the RTI for NMI is at 0x19 + 3 = 0x1C.
            open(rom(0, 1, false, 0x1C, new int[] {
                0xA9, 0x9C, 0x8D, 0x00, 0x40,   // pulse 1: duty 1/2, constant volume 12
                0xA9, 0xAB, 0x8D, 0x02, 0x40,   // period $1AB: middle C
                0xA9, 0x09, 0x8D, 0x03, 0x40,   // period high bit, a long length
                0xA9, 0x04, 0x8D, 0x13, 0x40,   // a 65-byte sample from $C000
                0xA9, 0x11, 0x8D, 0x15, 0x40,   // pulse 1 and samples on
                0x4C, 0x19, 0xC0, 0x40}));      // JMP *; NMI: RTI
            run(2);
        } finally {
            MidiAppBase.soundEnabled = false;
        }
        String log = new String(Files.readAllBytes(midiLog.toPath()));
        assertTrue(log, log.contains("shortMidiEvent 0x96 60 "));
        assertTrue(log, log.contains("wav start"));
    }
}
