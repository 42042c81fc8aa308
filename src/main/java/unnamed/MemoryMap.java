/*
 * Emulates the bank-switching hardware of each supported mapper number, plus a built-in player for
 * NSF music files, over flat arrays that stand for the CPU and PPU address spaces. A loader fills
 * memory, patternMemory and the header-derived statics. resetMapper then sets the default banks,
 * mirroring and per-mapper state. After that, stores reach writeMapperRegister (0x4000-0x5FFF),
 * writeMapperCpu (0x6000-0x7FFF) and writeMapperExt (0x8000 and up), which rewrite prgRomTable,
 * chrRamTable and nameTableOffset. clockIrq runs once per scanline for each mapper's interrupt
 * counter. The save and load pairs serialise RAM, the slot table and registers in a fixed order.
 * All state is static, so only one image is active at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.eltara.emulation.platform.nes.nescube.Emulator;

public final class MemoryMap {
    /**
     * Header byte 6 bit 3. When it is set, resetMapper ignores verticalMirroring and maps four
     * separate pages, and mapper 4 drops its 0xA000 mirroring writes.
     */
    public static boolean fourScreenMode;
    public static boolean verticalMirroring;
    /**
     * Header byte 6 bit 1. When true, the 64 KB battery region is restored on load and saved by
     * releaseMemory, and initMapperState starts with PRG RAM enabled.
     */
    public static boolean hasBattery;
    /**
     * The 16-byte header's mapper number, or -1 once loadNsf has loaded a music file. Every
     * dispatching switch below keys on it.
     */
    public static int mapperNumber;
    /**
     * Count of 8 KB PRG ROM banks, twice the header's 16 KB count. A header byte of 8 (128 KB)
     * gives 16, so prgBankCount8k - 1 = 15 is the last bank.
     */
    public static int prgBankCount8k;
    /**
     * Count of 1 KB CHR ROM banks. Zero means the cartridge has CHR RAM, and then the setChrRom*
     * helpers do nothing while the setChrRam* helpers act.
     */
    public static int chrBankCount1k;
    /**
     * Serial-load state for mapper 1: the address of the previous write, how many of the five bits
     * have arrived, and the bits gathered so far.
     */
    private static int mmc1LastAddress;
    private static int mmc1ShiftCount;
    private static int mmc1ShiftValue;
    /**
     * Two rows of eight CHR bank values. Mapper 5 keeps its 0x5120-0x5127 writes in row 0 and its
     * 0x5128-0x512B writes in row 1. Mappers 90/209/211 keep the low byte of each bank number in
     * row 0 and the high byte in row 1.
     */
    private static int[][] chrBanks = new int[2][8];
    /**
     * Mapper 5 write protect. Both flags must be true, from 0x5102 low bits = 2 and 0x5103 low
     * bits = 1, before its PRG RAM accepts stores.
     */
    private static boolean ramWriteEnable1;
    private static boolean ramWriteEnable2;
    /**
     * Mapper 5 PRG mode, CHR mode and ExRAM mode, each 0-3, from 0x5100, 0x5101 and 0x5104.
     */
    private static int prgMode;
    private static int chrMode;
    private static int exRamMode;
    /**
     * Mappers 90/209/211 return this at 0x5803 and let any value be written there.
     */
    private static int scratchRegister;
    /**
     * Mappers 90/209/211 return this for every other address they answer. Each reset after the
     * first advances it by 0x40 within bits 6-7.
     */
    private static int dipSwitch;
    /**
     * initMapperState sets this true for exactly the mapper numbers that clockIrq handles,
     * including the NSF player, and false for all others.
     */
    static boolean usesScanlineClock;
    private static boolean irqEnabled;
    /**
     * Enable-after-acknowledge bit of mappers 21/23. It is copied into irqEnabled when their
     * counter fires or the IRQ is acknowledged.
     */
    private static boolean irqEnableOnAck;
    /**
     * Counter whose width, step and direction depend on the mapper; clockIrq and the register
     * writes give each one its meaning.
     */
    private static int irqCounter;
    /**
     * Value the counter is reloaded from. Mapper 5 instead compares the counter against it.
     */
    private static int irqReloadValue;
    /**
     * Mapper 5 keeps its pending flag (0x80) and in-frame flag (0x40) here. Mappers 90/209/211
     * keep their counting direction here, 1 for up and 2 for down, from 0xC001 bits 6-7.
     */
    private static int irqStatus;
    /**
     * Mapper 5 counts the calls since the last rendered visible line here. Reaching 3 ends its
     * frame state.
     */
    private static int idleScanlines;
    /**
     * Register index chosen by the last command write, for mappers that select a target first and
     * then write data to it.
     */
    private static int currentRegister;
    /**
     * chrSwapMode moves the two 2 KB CHR windows from 0x0000 to 0x1000. prgSwapMode swaps the
     * roles of the 0x8000 and 0xC000 slots. Mapper 32 reuses prgSwapMode for its own slot choice.
     */
    private static boolean chrSwapMode;
    private static boolean prgSwapMode;
    /**
     * Twelve general-purpose registers whose meaning depends on the mapper. Mapper 4 keeps 1 KB
     * CHR bank numbers in 0, 2 and 4-7 and PRG banks in 10 and 11. Mapper 5 uses 4-6 as ROM
     * markers. Mappers 90/209/211 use 0-3 for PRG, 4-7 for name tables and 8-11 for modes.
     */
    private static int[] registers = new int[12];
    /**
     * Gates readMapped and writeMapped. initMapperState sets it back to hasBattery on every reset.
     * A trainer, mappers 5, 19 and 69, the NSF player and mapper 4's 0xA001 register turn it on.
     */
    private static boolean prgRamEnabled;
    /**
     * Operands of an 8×8 multiplier. The 16-bit product is read back at 0x5205/0x5206 on mapper 5,
     * or at 0x5800/0x5801 on mappers 90/209/211.
     */
    private static int multiplier1;
    private static int multiplier2;
    /**
     * All CPU-visible memory in one array: 0x0000-0x07FF is CPU RAM, 0x0800-0x107FF is 64 KB of
     * battery RAM in eight 8 KB banks, and PRG ROM follows from 0x10800. For NSF files the array
     * instead holds RAM up to 0xC7FF and the song's 4 KB banks from 0xC800.
     */
    public static byte[] memory;
    /**
     * 512 bytes present only when header byte 6 bit 2 is set. resetMapper copies it to memory
     * 0x1800, which is CPU 0x7000 while battery bank 0 sits at 0x6000.
     */
    public static byte[] trainer;
    /**
     * For each 8 KB CPU slot (address >> 13), an offset such that memory[prgRomTable[slot] +
     * address] is the byte at that address. The slot's base address is already subtracted: ROM
     * bank 2 in slot 4 stores 0x10800 + 0x4000 - 0x8000, so address 0x8123 reads memory 0x14923.
     */
    public static int[] prgRomTable = new int[8];
    /**
     * Start of each 1 KB PPU slot in NesCanvas.patternMemory, counted in chars. A char holds one row of
     * both bit planes, so a 1 KB bank is 512 chars and bank n starts at n << 9.
     */
    public static int[] chrRamTable = new int[8];
    /**
     * Entries 0-3 are the nameMemory offsets of the four name tables. Entries 4-7 record, per name
     * table, which CHR bank plus one convertNameTableToRam last copied, with 0 meaning none.
     */
    public static int[] nameTableOffset = new int[8];
    /**
     * Bank count minus one, used as a wrap mask. With a power-of-two count it reduces a bank
     * number modulo the count, so with 16 banks bank 18 becomes 2.
     */
    private static int prgBankCount8kMask;
    private static int chrBankCount1kMask;
    /**
     * Queued byte patches, each an int array of {address, value, prerequisite}. flushPendingWrites
     * applies them after PRG ROM switches.
     */
    private static Vector pendingWrites = new Vector();
    /**
     * True from a cartridge load until the end of the next resetMapper. Mappers 90/209/211 use it
     * to tell the first reset from later ones.
     */
    private static boolean justLoaded;
    /**
     * NSF header values: song count, 1-based starting song, and the load, init and play addresses
     * of the music code.
     */
    public static int songCount;
    private static int initialSong;
    private static int loadAddress;
    private static int initAddress;
    private static int playAddress;
    /**
     * Text fields of at most 32 bytes from NSF header offsets 0x0E, 0x2E and 0x4E, shown on the
     * player screen.
     */
    public static String NSF_SONGNAME_STRING;
    public static String NSF_ARTISTNAME_STRING;
    public static String NSF_COPYRIGHT_STRING;
    /**
     * Eight bank numbers from NSF header bytes 0x70-0x77. When any of them is nonzero, startSong
     * loads them into 0x8000-0xFFFF instead of laying the file out from loadAddress.
     */
    private static int[] initialBanks;
    /**
     * Bit 0 of NSF header byte 0x7A. startSong writes it into the driver page at CPU 0x4710.
     */
    static int tvSystem;
    private static int soundChips;
    private static boolean hasInitialBanks;
    /**
     * Number of 4 KB song banks stored from memory 0xC800, rounded up.
     */
    static int nsfBankCount;
    /**
     * 1-based index of the song that startSong plays.
     */
    private static int currentSong;
    /**
     * padInput bits 0xC8 from the previous NSF frame, used to act only on newly set bits. The
     * starting value 0xFF means the screen has not been drawn yet.
     */
    private static int lastJoypad;

    MemoryMap() {}

    private static void clearIntArray(int[] ints, int value) {
        for (int i = 0; i < ints.length; i++)
            ints[i] = value;
    }

    /**
     * Writes value to len consecutive CPU addresses, sending each through the handler a CPU store
     * would reach. 0x0000-0x1FFF goes to mirrored RAM, 0x2000-0x3FFF is ignored, and higher
     * addresses go to the mapper write handlers, so any mapper registers in the range react as
     * well.
     */
    private static void fillMemory(int startAddress, int len, int value) {
        for (int x = 0; x < len; x++) {
            switch (startAddress >> 13) {
                case 0:
                    // & 0x7FF folds the 8 KB area onto 2 KB of RAM, so 0x1805 lands on 0x005.
                    memory[startAddress & 0x07ff] = (byte) value;
                    break;
                case 1:
                    break;
                case 2:
                    writeMapperRegister(startAddress, value);
                    break;
                case 3:
                    writeMapperCpu(startAddress, value);
                    break;
                default:
                    writeMapperExt(startAddress, value);
                    break;
            }
            startAddress++;
        }
    }

    /**
     * Reads a header, an optional trainer, PRG ROM and then CHR ROM, and throws IOException when
     * the signature is wrong or getMapperName does not know the mapper. On success it sets the
     * header flags and bank counts, allocates memory and patternMemory, restores battery RAM if a
     * save exists, clears the pending writes and sets justLoaded. prgRomTable is left untouched;
     * resetMapper is what maps the banks.
     */
    static final void loadCartridgeIntoMemory(DataReader in)
            throws IOException {
        byte[] header = new byte[0x10];
        in.read(header);
        byte h6 = header[6];
        if (!(header[0x0] == 'N' && header[0x1] == 'E' && header[0x2] == 'S' && header[0x3] == 0x1a)) {
            throw new IOException(Strings.getLocalizedString(183));
        } else {
            // The low nibble comes from byte 6 bits 4-7 and the high nibble from byte 7 bits 4-7,
            // so header[6] = 0x41 and header[7] = 0x40 give 0x44 = 68.
            mapperNumber = ((h6 >> 4) & 0xf) | (header[7] & 0xf0);
            // If any of header bytes 8-15 is nonzero, the byte-7 nibble is dropped; in the example
            // above, mapper 68 becomes 4.
            for (int i = 8; i <= 15; i++) {
                if (header[i] != 0) {
                    mapperNumber &= 0xf;
                }
            }
            if (getMapperName(mapperNumber) == null) {
                throw new IOException(
                        Strings.formatLocalized(186,
                                String.valueOf(mapperNumber)));
            }
            // The trainer follows the header directly and comes before PRG ROM, so it has to be
            // read first.
            if ((h6 & 0x04) != 0) {
                trainer = new byte[0x200];
                in.read(trainer);
            }
            // & 0xff reads the counts as unsigned, so a byte of 0x80 means 128 banks, not -128.
            int prgBankCount16k = header[4] & 0xff;
            int chrBankCount8k = header[5] & 0xff;
            int prgBankSizeInBytes = prgBankCount16k << 14;
            int chrBankSizeInBytes = chrBankCount8k << 13;
            // Header byte 4 = 8 (128 KB) gives 0x20000 >> 13 = 16 banks with mask 15. Byte 5 = 16
            // (128 KB of CHR) gives 128 one-KB banks with mask 127. With no CHR ROM the count is
            // 0.
            prgBankCount8kMask = (prgBankCount8k = (prgBankSizeInBytes >> 13))
                    - 1;
            chrBankCount1kMask = (chrBankCount1k = (chrBankSizeInBytes >> 10))
                    - 1;
            // 0x10800 bytes of CPU RAM and battery RAM come before the ROM image; see the memory
            // field.
            memory = new byte[0x10800 + prgBankSizeInBytes];
            in.read(memory, 0x10800, prgBankSizeInBytes);
            // Without CHR ROM this allocates 0x4000 chars, which at 512 chars per 1 KB is 32 KB of
            // CHR RAM. That matches the 0x1F bank mask used by setChrRamBankRaw.
            if (chrBankSizeInBytes == 0) {
                NesCanvas.patternMemory = new char[0x4000];
            } else {
                // Each char holds one row of both bit planes, that is two CHR bytes, so the char
                // count is half the byte count.
                NesCanvas.patternMemory = new char[chrBankSizeInBytes >> 1];
                byte[] chrBank = new byte[0x2000];
                // Each 8 KB bank becomes pattern table number bank, starting at char offset bank
                // << 12.
                for (int bank = 0; bank < chrBankCount8k; bank++) {
                    in.read(chrBank);
                    loadPatternData(bank, 0, chrBank, 0, chrBank.length);
                }
            }
            in.close();
            // Header byte 6 bit 0 marks vertical mirroring; bits 1 and 3 are the battery and
            // four-screen flags.
            fourScreenMode = (h6 & 0x08) != 0;
            verticalMirroring = (h6 & 0x01) != 0;
            hasBattery = (h6 & 0x02) != 0;
            NesCanvas.setFileHash(0x10800, prgBankSizeInBytes);
            byte[] sramData;
            // Battery RAM is restored only when the cartridge has a battery and a save exists
            // under the file name plus string 92. The decompressed data must be at least 0x10000
            // bytes long, or arraycopy throws.
            if (hasBattery && (sramData = BaseGame.fetchBytes(NesCanvas.currentFile
                    + Strings.getString(92))) != null) {
                System.arraycopy(LzCodec.decompress(sramData), 0, memory, 0x800, 0x10000);
            }
            // Any patches queued before this load are discarded.
            pendingWrites.removeAllElements();
            justLoaded = true;
        }
    }

    /**
     * Unless discard is true, a battery-backed file has its 0x10000 bytes of battery RAM saved
     * under the same key that loadCartridgeIntoMemory reads. The memory arrays and the battery
     * flag are dropped in either case, so a later release saves nothing.
     */
    static final void releaseMemory(boolean discard) throws IOException {
        if (!discard) {
            if (hasBattery) {
                DataWriter sramWriter = BaseGame
                        .getResourceStore()
                        .openFileForWrite(
                                NesCanvas.currentFile +
                                        Strings.getString(92));
                byte[] sramData = new byte[0x10000];
                // Only the battery region, memory 0x800-0x107FF, is saved; CPU RAM and ROM are
                // not.
                System.arraycopy(memory, 0x800, sramData, 0, 0x10000);
                sramWriter.writeAllAndClose(LzCodec.compress(sramData));
            }
        }
        NesCanvas.patternMemory = null;
        memory = null;
        trainer = null;
        hasBattery = false;
    }

    // Both bit planes of a tile row are interleaved into one char per pixel row.
    static final void loadPatternData(int patternTableNum, int offset,
            byte[] data, int dataOffset, int length) {
        char[] t = NesCanvas.patternMemory;
        char[][] lut = NesCanvas.bitPlaneTable;
        for (int x = 0; x < length; x++) {
            // pos is the byte's position within its pattern table. Tile t occupies bytes 16t to
            // 16t+15, with plane 0 in the first eight bytes and plane 1 in the last eight.
            int pos = offset + x;
            // Both planes of a row land in one char. For tile 3 row 5, pos 0x35 and pos 0x3D both
            // give (pos >> 1) & 0xFFF8 = 0x18, plus 5 = 0x1D. Each patternTableNum adds 0x1000
            // chars, which is 8 KB.
            int index = (patternTableNum << 12)
                    + ((pos >> 1) & 0xfff8 | (pos & 7));
            // A plane-1 byte keeps the char's 0x5555 bits and fills the rest from
            // bitPlaneTable[1]. A plane-0 byte keeps 0xAAAA and fills from bitPlaneTable[0]. So
            // loading one plane leaves the other intact, in either order.
            if ((pos & 8) != 0)
                t[index] = (char) ((t[index] & 0x5555) | (lut[1][data[dataOffset + x] & 0xff]));
            else
                t[index] = (char) ((t[index] & 0xaaaa) | (lut[0][data[dataOffset + x] & 0xff]));
        }
    }

    /**
     * Also serves as the list of supported mappers: loadCartridgeIntoMemory rejects any number for
     * which this returns null. Several numbers share a name.
     */
    public static final String getMapperName(int id) {
        switch (id) {
            case 0:
                return "NROM";
            case 1:
                return "MMC1";
            case 2:
                return "UNROM";
            case 3:
                return "CNROM";
            case 4:
                return "MMC3";
            case 5:
                return "MMC5";
            case 6:
                return "FFE F4xxx";
            case 7:
                return "AOROM";
            case 11:
                return "Color Dreams";
            case 15:
                return "X-in-1";
            case 19:
                return "Namcot 106";
            case 21:
                return "Konami VRC4A/VRC4C";
            case 23:
                return "Konami VRC2B/VRC4E";
            case 32:
                return "Irem G-101";
            case 33:
                return "Taito TC0190/TC0350";
            case 34:
                return "Nina-1";
            case 58:
                return "X-in-1";
            case 64:
                return "Tengen RAMBO-1";
            case 66:
                return "GNROM";
            case 68:
                return "Sunsoft4";
            case 69:
                return "Sunsoft5 FME-7";
            case 71:
                return "Camerica";
            case 75:
                return "Jaleco SS8805/Konami VRC1";
            case 79:
                return "AVE Nina-3";
            case 80:
                return "Taito X-005";
            case 87:
                return "Jaleco/Konami 16K VROM";
            case 88:
                return "Namco 118";
            case 90:
                return "Pirate MMC5-style";
            case 91:
                return "HK-SF3";
            case 113:
                return "Sachen/Hacker/Nina";
            case 118:
                return "MMC3 with different NTs";
            case 184:
                return "Sunsoft";
            case 187:
                return "Unknown";
            case 200:
                return "1200-in-1";
            case 201:
                return "21-in-1";
            case 209:
                return "Unknown";
            case 211:
                return "Unknown";
            case 212:
                return "Unknown";
            case 213:
                return "Unknown";
            case 225:
                return "X-in-1";
            case 229:
                return "31-in-1";
            case 231:
                return "20-in-1";
            case 232:
                return "4-in-1 Quattro Camerica";
            case 243:
                return "Sachen Poker";
            default:
                return null;
        }
    }

    // The value is written once the byte at address equals preReqVal (at once when preReqVal is negative).
    static final void addPendingWrite(int address, int value,
            int preReqVal) {
        // Nothing is written here. The entry waits until the next PRG ROM switch calls
        // flushPendingWrites.
        pendingWrites.addElement(new int[] { address, value, preReqVal });
    }

    /**
     * Maps four 8 KB ROM banks into slots 4-7 (0x8000-0xFFFF). Each bank number is masked first,
     * and the slot base is subtracted so that an access needs only one addition. The method ends
     * by flushing pending writes against the new mapping.
     */
    private static final void setPrgBanks(int bank0, int bank1, int bank2,
            int bank3) {
        int m = prgBankCount8kMask;
        prgRomTable[4] = 0x10800 + (bank0 & m) * 0x2000 - 0x8000;
        prgRomTable[5] = 0x10800 + (bank1 & m) * 0x2000 - 0xa000;
        prgRomTable[6] = 0x10800 + (bank2 & m) * 0x2000 - 0xc000;
        prgRomTable[7] = 0x10800 + (bank3 & m) * 0x2000 - 0xe000;
        flushPendingWrites();
    }

    // Maps an 8 KB bank of the battery RAM into the given CPU slot.
    private static final void setPrgRamBank(int index, int value) {
        // Eight 8 KB banks cover the 64 KB at memory 0x800. Index 3 with value 2 gives 0x800 +
        // 0x4000 - 0x6000, so CPU 0x6000 reads memory 0x4800. Indexes 0 and 1 are not handled, and
        // RAM switches do not flush pending writes.
        int m = 0x7;
        switch (index) {
            case 2:
                prgRomTable[2] = 0x800 + (value & m) * 0x2000 - 0x4000;
                break;
            case 3:
                prgRomTable[3] = 0x800 + (value & m) * 0x2000 - 0x6000;
                break;
            case 4:
                prgRomTable[4] = 0x800 + (value & m) * 0x2000 - 0x8000;
                break;
            case 5:
                prgRomTable[5] = 0x800 + (value & m) * 0x2000 - 0xa000;
                break;
            case 6:
                prgRomTable[6] = 0x800 + (value & m) * 0x2000 - 0xc000;
                break;
            case 7:
                prgRomTable[7] = 0x800 + (value & m) * 0x2000 - 0xe000;
                break;
        }
    }

    /**
     * Puts battery bank 0, memory 0x800-0x27FF, into slot 3 (0x6000-0x7FFF).
     */
    private static final void mapSramToBank3() {
        prgRomTable[3] = 0x800 - 0x6000;
    }

    /**
     * Single-slot ROM switches. Like setPrgBanks, each one masks the bank number and then flushes
     * pending writes. Slot 3 puts ROM at 0x6000 for the mappers that allow it.
     */
    private static final void setPrgRomBank3(int prgBankNumber) {
        prgRomTable[3] = 0x10800 + (prgBankNumber & prgBankCount8kMask) * 0x2000 - 0x6000;
        flushPendingWrites();
    }

    private static final void setPrgRomBank4(int prgBankNumber) {
        prgRomTable[4] = 0x10800 + (prgBankNumber & prgBankCount8kMask) * 0x2000 - 0x8000;
        flushPendingWrites();
    }

    private static final void setPrgRomBank5(int prgBankNumber) {
        prgRomTable[5] = 0x10800 + (prgBankNumber & prgBankCount8kMask) * 0x2000 - 0xa000;
        flushPendingWrites();
    }

    private static final void setPrgRomBank6(int prgBankNumber) {
        prgRomTable[6] = 0x10800 + (prgBankNumber & prgBankCount8kMask) * 0x2000 - 0xc000;
        flushPendingWrites();
    }

    private static final void setPrgRomBank7(int prgBankNumber) {
        prgRomTable[7] = 0x10800 + (prgBankNumber & prgBankCount8kMask) * 0x2000 - 0xe000;
        flushPendingWrites();
    }

    /**
     * Maps a 16 KB bank as two 8 KB halves: 16 KB bank 3 becomes 8 KB banks 6 and 7 in slots 4 and
     * 5.
     */
    private static final void setPrgRomBanks45(int prgBankNumber) {
        setPrgRomBank4(prgBankNumber <<= 1);
        setPrgRomBank5(++prgBankNumber);
    }

    /**
     * Same for slots 6 and 7: 16 KB bank 3 becomes 8 KB banks 6 and 7 at 0xC000.
     */
    private static final void setPrgRomBanks67(int prgBankNumber) {
        setPrgRomBank6(prgBankNumber <<= 1);
        setPrgRomBank7(++prgBankNumber);
    }

    /**
     * 32 KB bank n fills slots 4-7 with banks 4n to 4n+3, so n = 2 gives 8, 9, 10 and 11. This
     * relies on Java evaluating arguments from left to right.
     */
    private static final void setPrgRomBanks4567(int prgBankNumber) {
        setPrgBanks(prgBankNumber <<= 2, ++prgBankNumber,
                ++prgBankNumber, ++prgBankNumber);
    }

    /**
     * Walks the queue from the end, so removing an entry does not skip the next one. A negative
     * prerequisite writes at once. Otherwise the entry applies only when the mapped byte already
     * equals the prerequisite, and it stays queued for a later switch if not. The address goes
     * through prgRomTable, so the byte changed is in whichever bank is mapped at that moment.
     */
    private static final void flushPendingWrites() {
        for (int x = pendingWrites.size(); --x >= 0;) {
            int address = ((int[]) pendingWrites.elementAt(x))[0];
            int value = ((int[]) pendingWrites.elementAt(x))[1];
            int preReqValue;
            if ((preReqValue = ((int[]) pendingWrites.elementAt(x))[2]) >= 0) {
                if (memory[prgRomTable[address >> 13] + address] != (byte) preReqValue)
                    continue;
            }
            memory[prgRomTable[address >> 13] + address] = (byte) value;
            pendingWrites.removeElementAt(x);
        }
    }

    /**
     * Points each 1 KB PPU slot at a CHR ROM bank; bank n starts at char n << 9. On CHR RAM
     * cartridges it does nothing, so ROM bank writes leave a CHR RAM layout alone.
     */
    private static final void setChrBanks(int bank0, int bank1, int bank2,
            int bank3, int bank4, int bank5, int bank6, int bank7) {
        if (chrBankCount1k > 0) {
            int m = chrBankCount1kMask;
            chrRamTable[0] = (bank0 & m) << 9;
            chrRamTable[1] = (bank1 & m) << 9;
            chrRamTable[2] = (bank2 & m) << 9;
            chrRamTable[3] = (bank3 & m) << 9;
            chrRamTable[4] = (bank4 & m) << 9;
            chrRamTable[5] = (bank5 & m) << 9;
            chrRamTable[6] = (bank6 & m) << 9;
            chrRamTable[7] = (bank7 & m) << 9;
        }
    }

    /**
     * Single-slot forms of setChrBanks, with the same mask and the same no-op on CHR RAM.
     */
    private static final void setChrRomBank0(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[0] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank1(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[1] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank2(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[2] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank3(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[3] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank4(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[4] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank5(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[5] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank6(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[6] = (bank1k & chrBankCount1kMask) << 9;
    }

    private static final void setChrRomBank7(int bank1k) {
        if (chrBankCount1k > 0)
            chrRamTable[7] = (bank1k & chrBankCount1kMask) << 9;
    }

    /**
     * 4 KB bank n covers 1 KB banks 4n to 4n+3 in slots 0-3, so n = 5 gives 20-23.
     */
    private static final void setChrRomBanks0123(int bankNum) {
        if (chrBankCount1k > 0) {
            int m = chrBankCount1kMask;
            chrRamTable[0] = ((bankNum <<= 2) & m) << 9;
            chrRamTable[1] = (++bankNum & m) << 9;
            chrRamTable[2] = (++bankNum & m) << 9;
            chrRamTable[3] = (++bankNum & m) << 9;
        }
    }

    /**
     * Same for slots 4-7, the 0x1000 half of pattern space.
     */
    private static final void setChrRomBanks4567(int bankNum) {
        if (chrBankCount1k > 0) {
            int m = chrBankCount1kMask;
            chrRamTable[4] = ((bankNum <<= 2) & m) << 9;
            chrRamTable[5] = (++bankNum & m) << 9;
            chrRamTable[6] = (++bankNum & m) << 9;
            chrRamTable[7] = (++bankNum & m) << 9;
        }
    }

    /**
     * 8 KB bank n fills all eight slots with 8n to 8n+7. With 32 banks (mask 31), n = 5 gives
     * 40-47, which wrap to 8-15.
     */
    private static final void setChrRomBanks8k(int bank8k) {
        if (chrBankCount1k > 0) {
            int m = chrBankCount1kMask;
            chrRamTable[0] = ((bank8k <<= 3) & m) << 9;
            chrRamTable[1] = (++bank8k & m) << 9;
            chrRamTable[2] = (++bank8k & m) << 9;
            chrRamTable[3] = (++bank8k & m) << 9;
            chrRamTable[4] = (++bank8k & m) << 9;
            chrRamTable[5] = (++bank8k & m) << 9;
            chrRamTable[6] = (++bank8k & m) << 9;
            chrRamTable[7] = (++bank8k & m) << 9;
        }
    }

    /**
     * CHR RAM counterpart that acts only when there is no CHR ROM. The 0x1F mask keeps the bank
     * inside the 32 KB of patternMemory allocated for CHR RAM.
     */
    private static final void setChrRamBankRaw(int index, int bankNum) {
        if (chrBankCount1k == 0) {
            int m = 0x1f;
            chrRamTable[index] = (bankNum & m) << 9;
        }
    }

    /**
     * 8 KB bank n on CHR RAM gives 1 KB banks 8n to 8n+7, masked to 32, so n = 1 gives 8-15 and n
     * = 4 wraps to 0-7.
     */
    private static final void setChrRamBanks8kRaw(int bank8k) {
        if (chrBankCount1k == 0) {
            int m = 0x1f;
            chrRamTable[0] = ((bank8k <<= 3) & m) << 9;
            chrRamTable[1] = (++bank8k & m) << 9;
            chrRamTable[2] = (++bank8k & m) << 9;
            chrRamTable[3] = (++bank8k & m) << 9;
            chrRamTable[4] = (++bank8k & m) << 9;
            chrRamTable[5] = (++bank8k & m) << 9;
            chrRamTable[6] = (++bank8k & m) << 9;
            chrRamTable[7] = (++bank8k & m) << 9;
        }
    }

    /**
     * Offsets into nameMemory: 0 is the first 1 KB name-table page and 0x400 the second. Vertical
     * mirroring pairs name tables 0/2 and 1/3.
     */
    private static final void setVerticalMirroring() {
        nameTableOffset[2] = nameTableOffset[0] = 0;
        nameTableOffset[3] = nameTableOffset[1] = 0x400;
    }

    /**
     * Horizontal mirroring puts tables 0 and 1 on the first page and tables 2 and 3 on the second.
     */
    private static final void setHorizontalMirroring() {
        nameTableOffset[1] = nameTableOffset[0] = 0;
        nameTableOffset[3] = nameTableOffset[2] = 0x400;
    }

    /**
     * All four tables share page 0; setOneScreenMirror1 below uses page 1 (0x400).
     */
    private static final void setOneScreenMirror() {
        nameTableOffset[3] = nameTableOffset[2] = nameTableOffset[1] = nameTableOffset[0] = 0;
    }

    private static final void setOneScreenMirror1() {
        nameTableOffset[3] = nameTableOffset[2] = nameTableOffset[1] = nameTableOffset[0] = 0x400;
    }

    /**
     * Four separate pages at nameMemory 0x000-0xFFF.
     */
    private static final void setFourScreenMirroring() {
        nameTableOffset[0] = 0;
        nameTableOffset[1] = 0x400;
        nameTableOffset[2] = 0x800;
        nameTableOffset[3] = 0xc00;
    }

    /**
     * n1 is a 1 KB page number, so 1 gives offset 0x400. Mapper 5 also uses 2 and 3, which select
     * nameMemory 0x800 (ExRAM) and 0xC00 (fill data).
     */
    private static final void setNameTableMirroring(int n0, int n1) {
        nameTableOffset[n0] = n1 << 10;
    }

    // Copies a 1 KB CHR bank into video RAM so it can serve as a name table;
    // slots 4-7 remember which bank (plus one) is already converted.
    private static final void convertNameTableToRam(int index,
            int bankNum) {
        // Converted tables live at nameMemory 0x1000 + index * 0x400, one page per name table, above
        // the four normal pages.
        int base = 0x1000 | (index << 10);
        // Entry index + 4 caches the bank copied last, plus one, so the starting 0 never matches
        // bank 0 and a first call always copies. Returning to the cached bank only re-points the
        // offset.
        if (nameTableOffset[index + 4] != bankNum + 1) {
            char[] map = NesCanvas.patternMemory;
            char[] ptr = NesCanvas.nameMemory;
            for (int i = 0; i < 0x400; i++) {
                // Same byte-to-char mapping as loadPatternData, inside a 1 KB bank of 512 chars:
                // byte i lands in char (i >> 1 & 0x1F8) | (i & 7).
                int idx = (bankNum << 9) + (i >> 1 & 0x1f8 | i & 7);
                int t = map[idx];
                // loadPatternData keeps plane-1 writes out of the 0x5555 bits, so plane 1 lives in
                // the odd bit positions. Shifting right by one moves those bits onto the even
                // positions.
                if ((i & 8) != 0)
                    t >>= 1;
                // Packs bits 0, 2, 4 and so on up to 14 of t into bits 0-7, with bit 2k going to
                // bit k.
                ptr[base + i] = (char) (t & 0x1 | (t & 0x4) >> 1
                        | (t & 0x10) >> 2 | (t & 0x40) >> 3 | (t & 0x100) >> 4
                        | (t & 0x400) >> 5 | (t & 0x1000) >> 6 | (t & 0x4000) >> 7);
            }
            nameTableOffset[index + 4] = bankNum + 1;
        }
        // Set even when the copy was skipped, so the table always ends up pointing at this index's
        // page.
        nameTableOffset[index] = base;
    }

    /**
     * Plain CPU store through the slot table, used by mappers with no special handling for the
     * address. It is dropped while PRG RAM is disabled.
     */
    private static final void writeMapped(int address, int value) {
        if (prgRamEnabled)
            memory[prgRomTable[address >> 13] + address] = (byte) value;
    }

    /**
     * With PRG RAM disabled, a read returns the high byte of the address, so 0x6123 reads 0x61.
     */
    private static final int readMapped(int address) {
        if (prgRamEnabled)
            return memory[prgRomTable[address >> 13] + address] & 0xff;
        else
            return address >> 8;
    }

    /**
     * Sets the power-on layout: CHR banks 0-7, the header's mirroring, then the mapper's own
     * defaults, which may override both. The trainer copy comes after initMapperState because that
     * method sets prgRamEnabled back to hasBattery. Clearing justLoaded at the end sends later
     * resets of mappers 90/209/211 down their DIP-switch rotation branch.
     */
    static final void resetMapper() {
        if (chrBankCount1k == 0)
            setChrRamBanks8kRaw(0);
        else
            setChrRomBanks8k(0);
        if (fourScreenMode) {
            setFourScreenMirroring();
        } else {
            if (verticalMirroring)
                setVerticalMirroring();
            else
                setHorizontalMirroring();
        }
        initMapperState();
        if (trainer != null) {
            prgRamEnabled = true;
            System.arraycopy(trainer, 0, memory, 0x1800, trainer.length);
        }
        justLoaded = false;
    }

    /**
     * Clears the IRQ fields, the general registers, the swap flags and the command index, enables
     * PRG RAM only on battery cartridges, and puts battery bank 0 at 0x6000. It then applies the
     * defaults for the current mapper. Mapper numbers with no case keep these common defaults and
     * whatever resetMapper set.
     */
    private static void initMapperState() {
        usesScanlineClock = false;
        irqEnabled = false;
        irqEnableOnAck = false;
        irqCounter = 0;
        irqReloadValue = 0;
        irqStatus = 0;
        // Without a battery, 0x6000-0x7FFF starts out returning the address high byte and ignoring
        // stores until some mapper enables RAM.
        prgRamEnabled = hasBattery;
        mapSramToBank3();
        clearIntArray(registers, 0);
        chrSwapMode = false;
        prgSwapMode = false;
        currentRegister = 0;
        switch (mapperNumber) {
            case -1:
                // NSF
                usesScanlineClock = true;
                prgRamEnabled = true;
                initNsfPlayer();
                return;
            case 0:
                // NROM
                switch (prgBankCount8k) {
                    case 1:
                        setPrgBanks(0, 0, 0, 0);
                        return;
                    case 2:
                        setPrgBanks(0, 1, 0, 1);
                        return;
                    default:
                        setPrgBanks(0, 1, 2, 3);
                        return;
                }
            case 1:
                // MMC1
                registers[0] = 0x0c;
                registers[1] = registers[2] = registers[3] = 0x00;
                mmc1ShiftValue = mmc1ShiftCount = 0;
                // Below 64 banks (512 KB) the last 16 KB is fixed at 0xC000. Larger images start
                // with the last 16 KB of the first 256 KB: 16 KB bank 15, which is 8 KB banks 30
                // and 31.
                if (prgBankCount8k < 64) {
                    setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                    return;
                }
                setPrgRomBanks45(0);
                setPrgRomBanks67(0x0f);
                return;
            case 2:
            case 32:
            case 34:
            case 71:
            case 80:
            case 88:
            case 184:
                // UNROM and clones
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 3:
                // CNROM
                switch (prgBankCount8k) {
                    case 2:
                        setPrgBanks(0, 1, 0, 1);
                        return;
                    case 4:
                        setPrgBanks(0, 1, 2, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
            case 118:
                // MMC3
                usesScanlineClock = true;
                // Registers 0 and 2 hold the first bank of the two 2 KB windows (banks 0-1 and
                // 2-3), and registers 4-7 hold single banks, so CHR starts as banks 0-7 in order.
                // PRG registers 10 and 11 start at banks 0 and 1.
                registers[0] = 0x00;
                registers[2] = 0x02;
                registers[4] = 0x04;
                registers[5] = 0x05;
                registers[6] = 0x06;
                registers[7] = 0x07;
                updateMmc3ChrBanks();
                registers[10] = 0x00;
                registers[11] = 0x01;
                updateMmc3PrgBanks();
                return;
            case 5:
                // MMC5
                prgRamEnabled = true;
                usesScanlineClock = true;
                // Starts with battery bank 0 at 0x6000 and the last 8 KB ROM bank in all four
                // upper slots. Registers 4-6 = 8 mark slots 4-6 as ROM, so stores there are
                // refused.
                registers[3] = 0;
                setPrgRamBank(3, 0);
                setPrgBanks(prgBankCount8k - 1, prgBankCount8k - 1,
                        prgBankCount8k - 1, prgBankCount8k - 1);
                setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
                // Row 0 starts as banks 0-7. Row 1 repeats 4-7 in both halves, as a 0x5128-0x512B
                // write would set entries i and i + 4 together.
                for (int i = 0; i < 8; i++) {
                    chrBanks[0][i] = i;
                    chrBanks[1][i] = (i & 3) + 4;
                }
                registers[6] = registers[5] = registers[4] = 8;
                prgMode = 3;
                chrMode = 3;
                exRamMode = 0;
                ramWriteEnable1 = true;
                ramWriteEnable2 = true;
                multiplier2 = 0;
                multiplier1 = 0;
                return;
            case 6:
                // FFE F4xxx
                usesScanlineClock = true;
                // Banks 14 and 15 at 0xC000, still passed through the bank-count mask.
                setPrgBanks(0, 1, 14, 15);
                return;
            case 7:
                // AOROM
                setPrgRomBanks4567(0);
                setOneScreenMirror();
                return;
            case 11:
                // Color Dreams
                setPrgRomBanks4567(0);
                setVerticalMirroring();
                return;
            case 15:
            case 66:
            case 79:
            case 87:
            case 113:
            case 213:
            case 225:
            case 229:
            case 231:
                setPrgRomBanks4567(0);
                return;
            case 19:
                // Namcot 106
                prgRamEnabled = true;
                usesScanlineClock = true;
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                // The last 8 KB of CHR: with 256 one-KB banks, that is 8 KB bank 31.
                setChrRomBanks8k((chrBankCount1k >> 3) - 1);
                return;
            case 21:
            case 23:
                // VRC2/VRC4
                usesScanlineClock = true;
                // Registers 0-7 hold the 1 KB bank of each slot and start as 0-7. Each later write
                // replaces one nibble of one of them.
                for (int i = 0; i < 8; i++)
                    registers[i] = i;
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 33:
                // Taito TC0190/TC0350
                usesScanlineClock = true;
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 58:
            case 200:
            case 201:
            case 212:
                setPrgBanks(0, 1, 0, 1);
                return;
            case 64:
                // RAMBO-1
                usesScanlineClock = true;
                setPrgBanks(prgBankCount8k - 1, prgBankCount8k - 1,
                        prgBankCount8k - 1, prgBankCount8k - 1);
                return;
            case 68:
                // Sunsoft4
                initMapper68();
                break;
            case 69:
                // Sunsoft5 FME-7
                prgRamEnabled = true;
                usesScanlineClock = true;
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 75:
                // Jaleco SS8805/Konami VRC1
                registers[1] = 1;
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 90:
            case 209:
            case 211:
                // MMC5-style
                usesScanlineClock = true;
                // On the first reset after a load: the DIP switch is 0xC0 for mapper 211 and 0
                // otherwise, the scratch register and multiplier operands are 0xFF, the PRG
                // registers point at the last four banks, and CHR banks are 0-7. Later resets keep
                // the CHR and scratch state but add 0x40 within bits 6-7, so 0xC0 becomes 0x00.
                if (justLoaded) {
                    dipSwitch = mapperNumber == 211 ? 0xc0 : 0;
                    scratchRegister = 0xff;
                    multiplier2 = 0xff;
                    multiplier1 = 0xff;
                    for (int i = 0; i < 4; i++) {
                        registers[i] = prgBankCount8k - 4 + i;
                        chrBanks[0][i] = i;
                        chrBanks[1][i] = 0;
                        chrBanks[0][i + 4] = i + 4;
                        chrBanks[1][i + 4] = 0;
                    }
                } else {
                    dipSwitch = (dipSwitch + 64) & 0xc0;
                    for (int i = 0; i < 4; i++)
                        registers[i] = prgBankCount8k - 4 + i;
                }
                updateMapper90PrgBanks();
                updateMapper90ChrBanks();
                return;
            case 91:
                // HK-SF3
                usesScanlineClock = true;
                // The last 16 KB is mapped into both halves.
                setPrgBanks(prgBankCount8k - 2, prgBankCount8k - 1,
                        prgBankCount8k - 2, prgBankCount8k - 1);
                setChrBanks(0, 0, 0, 0, 0, 0, 0, 0);
                return;
            case 187:
                usesScanlineClock = true;
                initMapper187();
                return;
            case 232:
                // Quattro Camerica
                registers[0] = 0x0c;
                registers[1] = 0;
                setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 243:
                // Sachen Poker
                setPrgRomBanks4567(0);
                setVerticalMirroring();
                return;
            default:
                break;
        }
    }

    /**
     * Register 11 always sits at 0xA000 and the last bank at 0xE000. prgSwapMode trades register
     * 10 and the second-to-last bank between 0x8000 and 0xC000.
     */
    private static final void updateMmc3PrgBanks() {
        if (prgSwapMode) {
            setPrgBanks(prgBankCount8k - 2, registers[11],
                    registers[10], prgBankCount8k - 1);
            return;
        }
        setPrgBanks(registers[10], registers[11],
                prgBankCount8k - 2, prgBankCount8k - 1);
    }

    /**
     * With CHR ROM, all eight 1 KB slots are set in one setChrBanks call, and each 2 KB window
     * takes registers[0] or [2] plus the next bank. chrSwapMode moves the 2 KB windows to slots
     * 4-7 and the single banks to 0-3. CHR RAM gets the same layout one slot at a time through
     * setChrRamBankRaw.
     */
    private static final void updateMmc3ChrBanks() {
        if (chrBankCount1k != 0) {
            if (chrSwapMode) {
                setChrBanks(registers[4], registers[5], registers[6],
                        registers[7], registers[0], registers[0] + 1, registers[2], registers[2] + 1);
                return;
            }
            setChrBanks(registers[0], registers[0] + 1, registers[2],
                    registers[2] + 1, registers[4], registers[5], registers[6], registers[7]);
            return;
        }
        if (chrSwapMode) {
            setChrRamBankRaw(0, registers[4]);
            setChrRamBankRaw(1, registers[5]);
            setChrRamBankRaw(2, registers[6]);
            setChrRamBankRaw(3, registers[7]);
            setChrRamBankRaw(4, registers[0]);
            setChrRamBankRaw(5, registers[0] + 1);
            setChrRamBankRaw(6, registers[2]);
            setChrRamBankRaw(7, registers[2] + 1);
            return;
        }
        setChrRamBankRaw(0, registers[0]);
        setChrRamBankRaw(1, registers[0] + 1);
        setChrRamBankRaw(2, registers[2]);
        setChrRamBankRaw(3, registers[2] + 1);
        setChrRamBankRaw(4, registers[4]);
        setChrRamBankRaw(5, registers[5]);
        setChrRamBankRaw(6, registers[6]);
        setChrRamBankRaw(7, registers[7]);
    }

    // A register value of 8 marks a slot mapped to ROM, which blocks RAM writes there.
    private static final void writeMmc5PrgBank(int reg, int value) {
        // Bit 7 set selects ROM; clear selects battery RAM.
        if ((value & 0x80) != 0) {
            // The key joins the register number 4-7 with prgMode. 0x5115 (register 5) in mode 1
            // gives 5 << 2 | 1 = 21, a 16 KB ROM window at 0x8000. 0x5117 in mode 0 gives 28, a 32
            // KB window. Register 4 in modes 0-2, register 5 in mode 0 and register 6 in modes 0-1
            // change nothing.
            switch (reg << 2 | prgMode) {
                case 19:
                    setPrgRomBank4(value & 0x7f);
                    registers[4] = 8;
                    return;
                case 21:
                case 22:
                    setPrgRomBank4(value & 0x7e);
                    setPrgRomBank5((value & 0x7e) + 1);
                    registers[5] = registers[4] = 8;
                    return;
                case 23:
                    setPrgRomBank5(value & 0x7f);
                    registers[5] = 8;
                    return;
                case 26:
                case 27:
                    setPrgRomBank6(value & 0x7f);
                    registers[6] = 8;
                    return;
                case 28:
                    setPrgRomBank4(value & 0x7c);
                    setPrgRomBank5((value & 0x7c) + 1);
                    setPrgRomBank6((value & 0x7c) + 2);
                    setPrgRomBank7((value & 0x7c) + 3);
                    registers[6] = registers[5] = registers[4] = 8;
                    return;
                case 29:
                    setPrgRomBank6(value & 0x7e);
                    setPrgRomBank7((value & 0x7e) + 1);
                    registers[6] = 8;
                    return;
                case 30:
                case 31:
                    // Slot 7 is never marked with 8, because writeMapperExt only stores into
                    // mapper 5 slots below 0xE000.
                    setPrgRomBank7(value & 0x7f);
                    return;
                default:
                    return;
            }
        }
        // A RAM selection stores its 3-bit bank in registers, which is never 8, so the slot
        // accepts stores again. In modes 1-2, register 5 maps a 16 KB RAM pair: value 3 gives
        // banks 2 and 3.
        switch (reg << 2 | prgMode) {
            case 19:
            case 23:
            case 26:
            case 27:
                setPrgRamBank(reg, registers[reg] = value & 7);
                return;
            case 21:
            case 22:
                setPrgRamBank(4, registers[4] = value & 6);
                setPrgRamBank(5, registers[5] = (value & 6) + 1);
                return;
            default:
                return;
        }
    }

    /**
     * Applies one row of chrBanks according to chrMode. Mode 0 uses entry 7 as an 8 KB bank, mode
     * 1 uses entries 3 and 7 as 4 KB banks, mode 2 uses entries 1, 3, 5 and 7 as 2 KB banks, and
     * mode 3 uses all eight as 1 KB banks. In mode 2, entry 1 = 5 maps 1 KB banks 10 and 11 to
     * slots 0-1.
     */
    static final void updateMmc5ChrBanks(int set) {
        int[] banks = chrBanks[set];
        if (chrMode == 0) {
            setChrRomBanks8k(banks[7]);
            return;
        }
        if (chrMode == 1) {
            setChrRomBanks0123(banks[3]);
            setChrRomBanks4567(banks[7]);
            return;
        }
        if (chrMode == 2) {
            int x = banks[1] << 1;
            int x1 = banks[3] << 1;
            int x2 = banks[5] << 1;
            int x3 = banks[7] << 1;
            setChrBanks(x, x + 1, x1, x1 + 1, x2, x2 + 1, x3, x3 + 1);
            return;
        }
        setChrBanks(banks[0], banks[1], banks[2], banks[3], banks[4],
                banks[5], banks[6], banks[7]);
    }

    // In extended attribute mode the ExRAM byte of a tile selects its CHR bank and palette.
    static final int fetchMmc5Attribute(int ntOffset, int attribute) {
        if (exRamMode == 1) {
            char exByte;
            // The ExRAM byte at the tile's position (ntOffset & 0x3FF) gives a 4 KB bank in bits
            // 0-5 and palette bits in 6-7. 0x85 maps 1 KB banks 20-23 into both halves and returns
            // attribute 0x80 >> 4 = 8.
            int x = ((exByte = NesCanvas.nameMemory[0x800 + (ntOffset & 0x3ff)]) & 0x3f) << 2;
            attribute = (exByte & 0xc0) >> 4;
            setChrBanks(x, x + 1, x + 2, x + 3, x, x + 1, x + 2, x + 3);
        } else {
            // In the other modes, row 1 of chrBanks is applied and the attribute passes through
            // unchanged.
            updateMmc5ChrBanks(1);
        }
        return attribute;
    }

    private static void updateMapper90NameTables() {
        // The condition groups as (register 10 bit 5 and mapper 209) or mapper 211. So mapper 211
        // always takes name tables from CHR, mapper 209 does on request, and mapper 90 always uses
        // register 11's mirroring.
        if ((registers[10] & 0x20) != 0 && mapperNumber == 209 || mapperNumber == 211) {
            // Register 10 bit 6 makes every table a copy of a CHR bank. Otherwise a table uses
            // internal page n & 1 when bit 7 of its register matches bit 7 of register 11, and a
            // CHR copy when they differ.
            if ((registers[10] & 0x40) != 0) {
                convertNameTableToRam(0, registers[4]);
                convertNameTableToRam(1, registers[5]);
                convertNameTableToRam(2, registers[6]);
                convertNameTableToRam(3, registers[7]);
                return;
            }
            for (int x = 0; x < 4; x++) {
                int n = registers[x + 4];
                if ((registers[11] & 0x80) == (n & 0x80)) {
                    setNameTableMirroring(x, n & 1);
                } else {
                    convertNameTableToRam(x, n);
                }
            }
            return;
        }
        // Low two bits of the 0xD001 value: 0 vertical, 1 horizontal, 2 and 3 one-screen on page 0
        // or page 1.
        switch (registers[11] & 3) {
            case 0:
                setVerticalMirroring();
                return;
            case 1:
                setHorizontalMirroring();
                return;
            case 2:
                setOneScreenMirror();
                return;
            case 3:
                setOneScreenMirror1();
                return;
            default:
                return;
        }
    }

    /**
     * Register 8 is the PRG mode from 0xD000 bits 0-1. Mode 0 maps the last 32 KB. Mode 1 takes
     * registers[1] as a 16 KB bank at 0x8000 with the last 16 KB fixed, so value 3 maps 8 KB banks
     * 6 and 7. Mode 2 maps 8 KB registers 0-2 with the last bank fixed, unless 0xD000 bit 2 frees
     * slot 7 too. Mode 3 maps registers 0-3 in reverse slot order.
     */
    private static void updateMapper90PrgBanks() {
        switch (registers[8]) {
            case 0:
                setPrgBanks(prgBankCount8k - 4, prgBankCount8k - 3,
                        prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            case 1: {
                int bank = registers[1] << 1;
                setPrgBanks(bank, bank + 1, prgBankCount8k - 2, prgBankCount8k - 1);
                return;
            }
            case 2:
                if ((registers[10] & 4) != 0) {
                    setPrgBanks(registers[0], registers[1], registers[2], registers[3]);
                    return;
                }
                // 0xD000 bit 7 also puts ROM bank registers[3] at 0x6000.
                if ((registers[10] & 0x80) != 0) {
                    setPrgRomBank3(registers[3]);
                }
                setPrgBanks(registers[0], registers[1], registers[2], prgBankCount8k - 1);
                return;
            default:
                setPrgBanks(registers[3], registers[2], registers[1], registers[0]);
                return;
        }
    }

    private static void updateMapper90ChrBanks() {
        // Each bank number is 16 bits: row 0 holds the low byte (0x9000-0x9007) and row 1 the high
        // byte (0xA000-0xA007), so 0x10 and 1 make 0x110. Register 9 (0xD000 bits 3-4) picks 8, 4,
        // 2 or 1 KB units, using entry 0; entries 0 and 4; entries 0, 2, 4 and 6; or all eight.
        int[] banks = new int[8];
        for (int i = 0; i < 8; i++) {
            banks[i] = chrBanks[0][i] | chrBanks[1][i] << 8;
        }
        switch (registers[9]) {
            case 0:
                setChrRomBanks8k(banks[0]);
                return;
            case 1:
                setChrRomBanks0123(banks[0]);
                setChrRomBanks4567(banks[4]);
                return;
            case 2: {
                int x = banks[0] << 1;
                int x1 = banks[2] << 1;
                int x2 = banks[4] << 1;
                int x3 = banks[6] << 1;
                setChrBanks(x, x + 1, x1, x1 + 1, x2, x2 + 1, x3, x3 + 1);
                return;
            }
            default:
                setChrBanks(banks[0], banks[1], banks[2], banks[3], banks[4],
                        banks[5], banks[6], banks[7]);
                return;
        }
    }

    /**
     * Called per scanline with the row number; returns true when the mapper raises an IRQ.
     * Counters that test rendering && row < 240 advance only on rows below 240 where rendering is
     * true.
     */
    static final boolean clockIrq(int row, boolean rendering) {
        switch (mapperNumber) {
            case -1:
                // NSF
                if (row == 241)
                    updateNsfScreen();
                return false;
            case 4:
            case 118:
                // Post-decrement: the test sees the old value, so a counter of 2 fires on the
                // third rendered line (2, 1, then 0) and reloads.
                if (irqEnabled && row < 240 && rendering && irqCounter-- == 0) {
                    irqCounter = irqReloadValue;
                    return true;
                }
                return false;
            case 5:
                // Each rendered visible line sets the in-frame flag, counts, and clears the idle
                // count. Because idleScanlines is incremented right after, it reaches 3 only on
                // the second call in a row without rendering, and then the counter and status
                // reset.
                if (rendering && row < 240) {
                    irqStatus |= 0x40;
                    irqCounter++;
                    idleScanlines = 0;
                }
                // Once set, the pending flag stays on, and the IRQ keeps being signalled while
                // enabled, until a read of 0x5204 in readMapperRegister clears bit 7.
                if (irqCounter == irqReloadValue) {
                    irqStatus |= 0x80;
                }
                if (++idleScanlines == 3) {
                    irqCounter = 0;
                    irqStatus = 0;
                }
                if (irqEnabled && (irqStatus & 0x80) != 0) {
                    return true;
                }
                return false;
            case 6:
                // Adds 133 per line and fires at 65535. From a counter of 0 that takes 493 lines,
                // since 133 × 493 = 65569.
                if (irqEnabled && (irqCounter += 133) >= 65535) {
                    irqCounter = 0;
                    return true;
                }
                return false;
            case 19:
                // Adds 113 per line. On reaching 0x7FFF it disables itself and holds there until
                // the CPU writes 0x5800 again.
                if (irqEnabled && (irqCounter += 113) >= 0x7fff) {
                    irqEnabled = false;
                    irqCounter = 0x7fff;
                    return true;
                }
                return false;
            case 21:
            case 23:
                // Counts up on every call, rendering or not. A counter reloaded to 0xFD fires on
                // the third call (FD to FE, FE to FF, then FF fires). Firing reloads the counter
                // and sets irqEnabled from the enable-after-acknowledge bit.
                if (irqEnabled) {
                    if (irqCounter == 0xff) {
                        irqCounter = irqReloadValue;
                        irqEnabled = irqEnableOnAck;
                        return true;
                    }
                    irqCounter++;
                }
                return false;
            case 33:
                // Counts rendered lines up to 0xFF, then fires once, clears the counter and
                // disables itself.
                if (irqEnabled && row < 240 && rendering) {
                    if (irqCounter == 0xff) {
                        irqCounter = 0;
                        irqEnabled = false;
                        return true;
                    }
                    irqCounter++;
                }
                return false;
            case 64:
                // Pre-decrement: a counter of 2 fires on the second line (to 1, then to 0), then
                // reloads.
                if (irqEnabled && row < 240 && rendering && --irqCounter == 0) {
                    irqCounter = irqReloadValue;
                    return true;
                }
                return false;
            case 69:
                if (irqEnabled) {
                    // Subtracts 0x71 per line. At or below 0x71 it sets 0 and fires, and it keeps
                    // returning true on later lines until irqEnabled is cleared.
                    if (irqCounter <= 0x71) {
                        irqCounter = 0;
                        return true;
                    }
                    irqCounter -= 0x71;
                }
                return false;
            case 90:
            case 209:
            case 211:
                // The direction comes from irqStatus (0xC001 bits 6-7): 1 counts up and fires on
                // the wrap to 0, 2 counts down and fires on the wrap to 0xFF. Any other value does
                // not count. The & 0xFF keeps the counter at 8 bits.
                if (row < 240 && rendering) {
                    if (irqStatus == 1) {
                        irqCounter = (irqCounter + 1) & 0xff;
                        if (irqEnabled && irqCounter == 0)
                            return true;
                        return false;
                    }
                    if (irqStatus == 2) {
                        irqCounter = (irqCounter - 1) & 0xff;
                        if (irqEnabled && irqCounter == 0xff)
                            return true;
                        return false;
                    }
                }
                return false;
            case 91:
                // Counts rendered lines while enabled and signals on every rendered line from the
                // eighth onward, until 0x7002 clears the counter.
                if (row < 240 && rendering) {
                    if (irqEnabled) {
                        irqCounter++;
                    }
                    if (irqCounter >= 8) {
                        return true;
                    }
                }
                return false;
            case 187:
                return clockMapper187Irq(row, rendering);
            default:
                return false;
        }
    }

    /**
     * Answers CPU reads of mapper registers; any address a mapper does not answer returns address
     * >> 8.
     */
    static final int readMapperRegister(int address) {
        switch (mapperNumber) {
            case 5:
                if (address == 0x5204) {
                    // A read of 0x5204 returns the status and then clears the pending bit 0x80,
                    // which acknowledges the IRQ.
                    int status = irqStatus;
                    irqStatus &= 0x7f;
                    return status;
                }
                if (address == 0x5205) {
                    // The product is split across two ports: 0x12 × 0x34 = 0x3A8 reads as 0xA8
                    // here and 0x03 at 0x5206.
                    return multiplier1 * multiplier2 & 0xff;
                }
                if (address == 0x5206) {
                    return multiplier1 * multiplier2 >> 8 & 0xff;
                }
                // ExRAM can be read only in modes 2 and 3.
                if (address >= 0x5c00 && address <= 0x5fff && exRamMode >= 2) {
                    return NesCanvas.nameMemory[0x800 + (address & 0x3ff)];
                }
                break;
            case 19:
                switch (address & 0xf800) {
                    case 0x4800: {
                        // When bit 7 of register 2 is set, the 7-bit internal address advances
                        // after each access and wraps from 0x7F to 0; register 2 = 0xFF becomes
                        // 0x80. The chip's 128 bytes of RAM are the last ones of battery bank 7,
                        // which this mapper does not map.
                        int value = memory[0x10780 + (registers[2] & 0x7f)] & 0xff;
                        if ((registers[2] & 0x80) != 0)
                            registers[2] = (registers[2] & 0x80)
                                    | ((registers[2] + 1) & 0x7f);
                        return value;
                    }
                    case 0x5000:
                        // The 15-bit counter reads back as its low byte at 0x5000 and its high
                        // seven bits at 0x5800.
                        return irqCounter & 0xff;
                    case 0x5800:
                        return (irqCounter >> 8) & 0x7f;
                    default:
                        return address >> 8;
                }
            case 90:
            case 209:
            case 211:
                switch (address) {
                    case 0x5800:
                        return multiplier1 * multiplier2 & 0xff;
                    case 0x5801:
                        return ((multiplier1 * multiplier2) >> 8) & 0xff;
                    case 0x5803:
                        return scratchRegister;
                    default:
                        // Any other address these mappers answer returns the DIP switch bits.
                        return dipSwitch;
                }
            case 187:
                // readMapper187 ignores the address and answers from the last value written to the
                // mapper.
                return readMapper187(address);
            case 225:
                // Addresses from 0x5800 return one of four 4-bit registers, chosen by the low two
                // address bits.
                if (address >= 0x5800)
                    return registers[address & 3];
                break;
            default:
                break;
        }
        return address >> 8;
    }

    /**
     * Every mapper number reaches the default branch, so all reads go through readMapped.
     */
    static final int readMemory(int address) {
        switch (mapperNumber) {
            default:
                return readMapped(address);
        }
    }

    /**
     * Dispatches stores to the register area below 0x6000 by mapper number; mappers without a case
     * ignore them.
     */
    static final void writeMapperRegister(int address,
            int value) {
        switch (mapperNumber) {
            case -1:
                // NSF bank switching
                if (address >= 0x5ff8 && address <= 0x5fff) {
                    // 0x5FF8-0x5FFF each load a 4 KB song bank into 0x8000 + n * 0x1000; for
                    // example 0x5FFA fills 0xA000-0xAFFF. Banks past the end are skipped.
                    loadNsfBank(0x8000 + ((address - 0x5ff8) << 12), value);
                    return;
                }
                // Other NSF stores land in the RAM bank mapped into the slot, which for
                // 0x4000-0x5FFF is bank 5, as initNsfPlayer set it.
                memory[prgRomTable[address >> 13] + address] = (byte) value;
                return;
            case 5:
                switch (address) {
                    case 0x5100:
                        prgMode = value & 3;
                        return;
                    case 0x5101:
                        chrMode = value & 3;
                        return;
                    case 0x5102:
                        // Each protect register must hold its exact value, 0x5102 = 2 and 0x5103 =
                        // 1.
                        ramWriteEnable1 = (value & 3) == 0x2;
                        return;
                    case 0x5103:
                        ramWriteEnable2 = (value & 3) == 0x1;
                        return;
                    case 0x5104:
                        exRamMode = value & 3;
                        return;
                    case 0x5105:
                        // Two bits per name table; values 0-3 select nameMemory 0x000, 0x400, 0x800
                        // (ExRAM) and 0xC00 (fill data).
                        setNameTableMirroring(0, value & 3);
                        setNameTableMirroring(1, (value >> 2) & 3);
                        setNameTableMirroring(2, (value >> 4) & 3);
                        setNameTableMirroring(3, (value >> 6) & 3);
                        return;
                    case 0x5106:
                        // Fill-mode tile: the first 0x3C0 entries of page 0xC00 all take the tile
                        // number.
                        for (int i = 0; i < 0x3c0; i++)
                            NesCanvas.nameMemory[i + 0xc00] = (char) value;
                        return;
                    case 0x5107:
                        // Copies the 2-bit palette into all four attribute fields: 2 becomes 0x0A
                        // and then 0xAA, which then fills the last 0x40 entries of the page.
                        value = value & 3;
                        value |= (value << 2);
                        value |= (value << 4);
                        for (int i = 0x3c0; i < 0x400; i++)
                            NesCanvas.nameMemory[i + 0xc00] = (char) value;
                        return;
                    case 0x5113:
                        // Puts a battery RAM bank at 0x6000. The stored value is 0-7, never the
                        // ROM marker 8, so stores there depend only on the protect flags.
                        setPrgRamBank(3, registers[3] = value & 7);
                        return;
                    case 0x5114:
                    case 0x5115:
                    case 0x5116:
                    case 0x5117:
                        // address & 7 gives the register number 4-7.
                        writeMmc5PrgBank(address & 7, value);
                        return;
                    case 0x5120:
                    case 0x5121:
                    case 0x5122:
                    case 0x5123:
                    case 0x5124:
                    case 0x5125:
                    case 0x5126:
                    case 0x5127:
                        // A write to 0x5120-0x5127 replaces one bank in row 0 and reapplies the
                        // banks through chrMode.
                        chrBanks[0][address & 7] = value;
                        updateMmc5ChrBanks(0);
                        return;
                    case 0x5128:
                    case 0x5129:
                    case 0x512a:
                    case 0x512b:
                        // Each of 0x5128-0x512B sets entries n and n + 4 of row 1, so both halves
                        // of pattern space get the same four banks.
                        chrBanks[1][address & 3] = chrBanks[1][(address & 3) + 4] = value;
                        updateMmc5ChrBanks(1);
                        return;
                    case 0x5130:
                    case 0x5200:
                    case 0x5201:
                    case 0x5202:
                        return;
                    case 0x5203:
                        irqReloadValue = value;
                        return;
                    case 0x5204:
                        irqEnabled = (value & 0x80) != 0;
                        return;
                    case 0x5205:
                        multiplier1 = value;
                        return;
                    case 0x5206:
                        multiplier2 = value;
                        return;
                    default:
                        // ExRAM stores: mode 2 always stores. Modes 0 and 1 store only while the
                        // in-frame flag 0x40 is set, and store 0 otherwise. Mode 3 ignores them.
                        if ((address < 0x5000 || address > 0x5015) && address >= 0x5c00 && address <= 0x5fff) {
                            if (exRamMode == 0x2) {
                                NesCanvas.nameMemory[0x800 + (address & 0x3ff)] = (char) value;
                                return;
                            }
                            if (exRamMode != 0x3) {
                                if ((irqStatus & 0x40) != 0) {
                                    NesCanvas.nameMemory[0x800 + (address & 0x3ff)] = (char) value;
                                    return;
                                }
                                NesCanvas.nameMemory[0x800 + (address & 0x3ff)] = 0;
                            }
                        }
                        return;
                }
            case 6:
                switch (address) {
                    // 0x42FE bit 4 picks the one-screen page, and 0x42FF bit 4 picks horizontal or
                    // vertical. 0x4502 and 0x4503 load the counter's low and high bytes, and the
                    // 0x4503 write also enables it.
                    case 0x42FE:
                        if ((value & 0x10) != 0)
                            setOneScreenMirror1();
                        else
                            setOneScreenMirror();
                        return;
                    case 0x42FF:
                        if ((value & 0x10) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                        return;
                    case 0x4501:
                        irqEnabled = false;
                        return;
                    case 0x4502:
                        irqCounter = (irqCounter & 0xff00) | value;
                        return;
                    case 0x4503:
                        irqCounter = (irqCounter & 0xff) | (value << 8);
                        irqEnabled = true;
                        return;
                    default:
                        return;
                }
            case 19:
                switch (address & 0xf800) {
                    case 0x4800:
                        // Data port: the internal address is the low seven bits of register 2,
                        // with the same optional post-increment as the read path.
                        memory[0x10780 + (registers[2] & 0x7f)] = (byte) value;
                        if ((registers[2] & 0x80) != 0)
                            registers[2] = (registers[2] & 0x80)
                                    | ((registers[2] + 1) & 0x7f);
                        return;
                    case 0x5000:
                        irqCounter = (irqCounter & 0xff00) | value;
                        return;
                    case 0x5800:
                        // Sets the high seven bits of the 15-bit counter; bit 7 of the same write
                        // enables it.
                        irqCounter = (irqCounter & 0xff) | ((value & 0x7f) << 8);
                        irqEnabled = (value & 0x80) != 0;
                        return;
                    default:
                        return;
                }
            case 79:
                // Only addresses with bit 8 set, such as 0x4100, are registers. Value 0x0D maps 32
                // KB bank 1 and 8 KB CHR bank 5.
                if ((address & 0x100) != 0) {
                    setPrgRomBanks4567((value & 8) >> 3);
                    setChrRomBanks8k(value & 7);
                }
                return;
            case 90:
            case 209:
            case 211:
                switch (address) {
                    case 0x5800:
                        multiplier1 = value;
                        return;
                    case 0x5801:
                        multiplier2 = value;
                        return;
                    case 0x5803:
                        scratchRegister = value;
                        return;
                    default:
                        return;
                }
            case 113:
                switch (address) {
                    case 0x4100:
                    case 0x4111:
                    case 0x4120:
                    case 0x4194:
                    case 0x4195:
                    case 0x4900:
                        // value >> 3 is the 32 KB PRG bank, and bit 6 joins bits 0-2 as CHR bit 3.
                        // Value 0x4A gives PRG bank 9 (before masking) and CHR bank 8 | 2 = 10.
                        setPrgRomBanks4567(value >> 3);
                        setChrRomBanks8k(value >> 3 & 8 | value & 7);
                        return;
                    default:
                        return;
                }
            case 187:
                writeMapper187Low(address, value);
                return;
            case 225:
                // Stores four bits into one of four registers, which readMapperRegister returns at
                // the same addresses.
                if (address >= 0x5800)
                    registers[address & 3] = value & 0xf;
                return;
            case 243:
                // 0x4100 picks a register index and 0x4101 writes that register. Every data write
                // then reapplies PRG, CHR and mirroring from all the registers.
                if (address == 0x4100) {
                    currentRegister = value & 7;
                    return;
                }
                if (address == 0x4101) {
                    switch (currentRegister) {
                        case 2:
                            registers[2] = value & 1;
                            break;
                        case 4:
                            registers[4] = value & 1;
                            break;
                        case 5:
                            registers[5] = value & 7;
                            break;
                        case 6:
                            registers[6] = value & 3;
                            break;
                        case 7:
                            registers[7] = value & 7;
                            break;
                        default:
                            break;
                    }
                    setPrgRomBanks4567(registers[5]);
                    // CHR bank = register 2 as bit 3, register 4 as bit 2 and register 6 as bits
                    // 0-1, so 1, 0 and 3 give bank 11.
                    setChrRomBanks8k((registers[2] << 3) | (registers[4] << 2)
                            | registers[6]);
                    // Register 7 bits 1-2: 0 vertical; 1 horizontal; 2 page 1 everywhere except
                    // table 0 on page 0; 3 all tables on page 0.
                    switch (registers[7] >> 1) {
                        case 0:
                            setVerticalMirroring();
                            return;
                        case 1:
                            setHorizontalMirroring();
                            return;
                        case 2:
                            setOneScreenMirror1();
                            setNameTableMirroring(0, 0);
                            return;
                        case 3:
                            setOneScreenMirror();
                            break;
                        default:
                            break;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles stores to 0x6000-0x7FFF, the slot fillMemory routes here. Mappers with registers in
     * this range consume the write. The rest fall through to writeMapped, which stores into PRG
     * RAM when it is enabled.
     */
    static final void writeMapperCpu(int address, int value) {
        switch (mapperNumber) {
            case 5:
                // registers[address >> 13] here is registers[3], a RAM bank 0-7 and never 8, so
                // the two protect flags decide whether the store goes through.
                if (ramWriteEnable1 && ramWriteEnable2 && registers[address >> 13] != 8) {
                    break;
                }
                return;
            case 34:
                switch (address) {
                    // The three registers at the top of the range consume their writes, which do
                    // not reach RAM; other addresses do not reach RAM either.
                    case 0x7ffd:
                        setPrgRomBanks4567(value);
                        return;
                    case 0x7ffe: {
                        int bank = value << 2;
                        setChrRomBank0(bank);
                        setChrRomBank1(bank + 1);
                        setChrRomBank2(bank + 2);
                        setChrRomBank3(bank + 3);
                        return;
                    }
                    case 0x7fff: {
                        int bank = value << 2;
                        setChrRomBank4(bank);
                        setChrRomBank5(bank + 1);
                        setChrRomBank6(bank + 2);
                        setChrRomBank7(bank + 3);
                        return;
                    }
                    default:
                        return;
                }
            case 71:
                // Every store in this range switches the 16 KB bank at 0x8000, and nothing is
                // written to RAM.
                setPrgRomBanks45(value);
                return;
            case 80: // Taito X-005
                switch (address) {
                    case 0x7ef0:
                        setChrRomBank0(value & 0x7e);
                        setChrRomBank1((value & 0x7e) + 1);
                        // Only with exactly 256 one-KB CHR banks does bit 7 of each 2 KB write
                        // pick the name-table page for the two tables it governs.
                        if (chrBankCount1k == 256) {
                            int nameTable = value >> 7;
                            setNameTableMirroring(0, nameTable);
                            setNameTableMirroring(1, nameTable);
                        }
                        return;
                    case 0x7ef1:
                        setChrRomBank2(value & 0x7e);
                        setChrRomBank3((value & 0x7e) + 1);
                        if (chrBankCount1k == 256) {
                            int nameTable = value >> 7;
                            setNameTableMirroring(2, nameTable);
                            setNameTableMirroring(3, nameTable);
                        }
                        return;
                    case 0x7ef2:
                        setChrRomBank4(value);
                        return;
                    case 0x7ef3:
                        setChrRomBank5(value);
                        return;
                    case 0x7ef4:
                        setChrRomBank6(value);
                        return;
                    case 0x7ef5:
                        setChrRomBank7(value);
                        return;
                    case 0x7ef6:
                        if ((value & 0x01) != 0)
                            setVerticalMirroring();
                        else
                            setHorizontalMirroring();
                        return;
                    case 0x7efa:
                    case 0x7efb:
                        setPrgRomBank4(value);
                        return;
                    case 0x7efc:
                    case 0x7efd:
                        setPrgRomBank5(value);
                        return;
                    case 0x7efe:
                    case 0x7eff:
                        setPrgRomBank6(value);
                        return;
                    default:
                        return;
                }
            case 87:
                if (address == 0x6000) {
                    // Bit 1 picks the 8 KB CHR bank, so value 2 gives bank 1.
                    setChrRomBanks8k((value & 2) >> 1);
                }
                return;
            case 91: {
                int bank = value << 1;
                // 0x6000-0x6003 pick 2 KB CHR windows and 0x7000-0x7003 handle PRG and the IRQ.
                // The & 0xF003 mask makes these registers repeat through each 4 KB area.
                switch (address & 0xf003) {
                    case 0x6000:
                        setChrRomBank0(bank);
                        setChrRomBank1(++bank);
                        return;
                    case 0x6001:
                        setChrRomBank2(bank);
                        setChrRomBank3(++bank);
                        return;
                    case 0x6002:
                        setChrRomBank4(bank);
                        setChrRomBank5(++bank);
                        return;
                    case 0x6003:
                        setChrRomBank6(bank);
                        setChrRomBank7(++bank);
                        return;
                    case 0x7000:
                        setPrgRomBank4(value);
                        return;
                    case 0x7001:
                        setPrgRomBank5(value);
                        return;
                    case 0x7002:
                        irqEnabled = false;
                        irqCounter = 0;
                        return;
                    case 0x7003:
                        irqEnabled = true;
                        return;
                    default:
                        return;
                }
            }
            case 184: {
                // Bits 0-2 and bits 4-6 are two 4 KB banks, turned into 1 KB numbers by × 4. Value
                // 0x21 maps 1 KB banks 4-7 and 8-11.
                int high = (value & 0x70) >> 2;
                int low = (value & 0x7) << 2;
                setChrBanks(low, low + 1, low + 2, low + 3, high, high + 1, high + 2, high + 3);
                return;
            }
            case 232:
                // Mapper 232's outer-bank register also answers in this range, and the store does
                // not reach RAM.
                writeMapperExt(address, value);
                return;
            default:
                break;
        }
        writeMapped(address, value);
    }

    /**
     * Dispatches stores at 0x8000 and above by mapper number. Several boards decode the address
     * instead of the data; their cases start with value = address.
     */
    static final void writeMapperExt(int address, int value) {
        switch (mapperNumber) {
            case 1: {
                // MMC1 serial shift register
                if (prgBankCount8k < 64) {
                    // For images under 512 KB, a store to a different register area (address bits
                    // 13-14) discards a half-loaded value.
                    if ((address & 0x6000) != (mmc1LastAddress & 0x6000)) {
                        mmc1ShiftValue = mmc1ShiftCount = 0;
                    }
                    mmc1LastAddress = address;
                }
                // Bit 7 resets the shift register and turns on control bits 2-3 (16 KB mode with
                // 0xC000 fixed), without reapplying any banks.
                if ((value & 0x80) != 0) {
                    mmc1ShiftValue = mmc1ShiftCount = 0;
                    registers[0] |= 0x0c;
                    return;
                }
                // Bits arrive lowest first, so data bits 1, 0, 1, 1, 0 over five stores give
                // 0b01101 = 13.
                if ((value & 1) != 0)
                    mmc1ShiftValue |= 1 << mmc1ShiftCount;
                if (++mmc1ShiftCount < 5)
                    return;
                // The address of the fifth store picks the register: 0x8000 is control, 0xA000 and
                // 0xC000 are the two CHR registers, and 0xE000 is PRG.
                int register = (address & 0x7fff) >> 13;
                registers[register] = mmc1ShiftValue;
                mmc1ShiftValue = mmc1ShiftCount = 0;
                if (prgBankCount8k < 64) {
                    switch (register) {
                        case 0:
                            // Control bits 0-1: 0 and 1 are one-screen pages 0 and 1, 2 is
                            // vertical, 3 is horizontal.
                            if ((registers[0] & 2) != 0) {
                                if ((registers[0] & 1) != 0)
                                    setHorizontalMirroring();
                                else
                                    setVerticalMirroring();
                            } else if ((registers[0] & 1) != 0)
                                setOneScreenMirror1();
                            else
                                setOneScreenMirror();
                            return;
                        case 1:
                        case 2:
                            if (chrBankCount1k > 0) {
                                // Control bit 4 selects two 4 KB banks from registers 1 and 2.
                                // Otherwise registers[1] >> 1 is an 8 KB bank and register 2 is
                                // ignored.
                                if ((registers[0] & 0x10) != 0) {
                                    setChrRomBanks0123(registers[1]);
                                    setChrRomBanks4567(registers[2]);
                                } else
                                    setChrRomBanks8k(registers[1] >> 1);
                            }
                            return;
                        case 3:
                            // With control bit 3 clear, PRG is a 32 KB bank from registers[3] >>
                            // 1. With it set, bit 2 chooses between switching 0x8000 with the last
                            // 16 KB fixed at 0xC000, or switching 0xC000 with 16 KB bank 0 fixed
                            // at 0x8000.
                            if ((registers[0] & 0x08) == 0)
                                setPrgRomBanks4567(registers[3] >> 1);
                            else if ((registers[0] & 0x04) != 0) {
                                setPrgRomBanks45(registers[3]);
                                setPrgRomBanks67((prgBankCount8k >> 1) - 1);
                            } else {
                                setPrgRomBanks67(registers[3]);
                                setPrgRomBanks45(0);
                            }
                            return;
                        default:
                            return;
                    }
                }
                // For 512 KB or more, bit 4 of CHR register 1 picks which 256 KB half the PRG
                // banks come from. Every completed value then reapplies CHR and PRG, and also
                // mirroring when the control register was written.
                int offset = 0;
                if (prgBankCount8k >= 64) {
                    offset = registers[1] & 0x10;
                }
                if (register == 0) {
                    if ((registers[0] & 2) != 0) {
                        // Vertical or horizontal mirroring
                        if ((registers[0] & 1) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                    } else { // One screen mirroring
                        if ((registers[0] & 1) != 0)
                            setOneScreenMirror1();
                        else
                            setOneScreenMirror();
                    }
                }
                if (chrBankCount1k > 0) {
                    if ((registers[0] & 0x10) != 0) {
                        setChrRomBanks0123(registers[1]);
                    } else {
                        setChrRomBanks8k(registers[1] >> 1);
                    }
                }
                if (chrBankCount1k > 0
                        && (registers[0] & 0x10) != 0) {
                    setChrRomBanks4567(registers[2]);
                }
                if ((registers[0] & 8) == 0) {
                    setPrgRomBanks4567((registers[3] & offset + 15) >> 1);
                    return;
                }
                if ((registers[0] & 4) != 0) {
                    // offset + 15 is the last 16 KB bank of the selected half, so offset 16 fixes
                    // bank 31.
                    setPrgRomBanks45(offset + (registers[3] & 0xf));
                    if (prgBankCount8k >= 64)
                        setPrgRomBanks67(offset + 16 - 1);
                } else {
                    setPrgRomBanks67(offset + (registers[3] & 0xf));
                    if (prgBankCount8k >= 64)
                        setPrgRomBanks45(offset);
                }
                return;
            }
            case 2:
                // The written value is the 16 KB bank at 0x8000.
                setPrgRomBanks45(value);
                return;
            case 3:
                setChrRomBanks8k(value);
                return;
            case 4:
                // & 0xE001 keeps the 8 KB region and bit 0, so each register pair repeats through
                // its region: 0x8000/0x8001, 0xA000/0xA001, 0xC000/0xC001 and 0xE000/0xE001.
                switch (address & 0xe001) {
                    case 0x8000:
                        // Bits 7 and 6 flip the CHR and PRG layouts, and bits 0-2 choose which
                        // bank register the next 0x8001 write fills. Both layouts are reapplied at
                        // once.
                        chrSwapMode = (value & 0x80) != 0;
                        prgSwapMode = (value & 0x40) != 0;
                        currentRegister = value & 0x7;
                        updateMmc3ChrBanks();
                        updateMmc3PrgBanks();
                        return;
                    case 0x8001:
                        switch (currentRegister) {
                            case 0x00:
                                // The 2 KB registers drop bit 0, so each window starts on an even
                                // 1 KB bank.
                                registers[0] = value & 0xfe;
                                updateMmc3ChrBanks();
                                return;
                            case 0x01:
                                registers[2] = value & 0xfe;
                                updateMmc3ChrBanks();
                                return;
                            case 0x02:
                                registers[4] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x03:
                                registers[5] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x04:
                                registers[6] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x05:
                                registers[7] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x06:
                                registers[10] = value;
                                updateMmc3PrgBanks();
                                return;
                            case 0x07:
                                registers[11] = value;
                                updateMmc3PrgBanks();
                                return;
                            default:
                                return;
                        }
                    case 0xa000:
                        if (!fourScreenMode) {
                            if ((value & 0x01) != 0) {
                                setHorizontalMirroring();
                                return;
                            }
                            setVerticalMirroring();
                        }
                        return;
                    case 0xa001:
                        // With bit 7 clear, 0x6000-0x7FFF reads return the address high byte and
                        // stores are dropped.
                        prgRamEnabled = (value & 0x80) != 0;
                        return;
                    case 0xc000:
                        // Loads the counter directly; after it fires, clockIrq reloads it from
                        // irqReloadValue.
                        irqCounter = value;
                        return;
                    case 0xc001:
                        irqReloadValue = value;
                        return;
                    case 0xe000:
                        irqEnabled = false;
                        return;
                    case 0xe001:
                        irqEnabled = true;
                        return;
                    default:
                        return;
                }
            case 5:
                // Mapper 5 RAM mapped into 0x8000-0xDFFF accepts stores only when both protect
                // flags are set and the slot is not marked as ROM (8).
                if (ramWriteEnable1 && ramWriteEnable2
                        && address >= 0x8000 && address < 0xe000
                        && registers[address >> 13] != 8) {
                    memory[prgRomTable[address >> 13] + address] = (byte) value;
                }
                return;
            case 6:
                // Bits 0-1 are the 8 KB CHR RAM bank and bits 2-5 the 16 KB PRG bank, so 0x0E
                // gives CHR 2 and PRG 3.
                setChrRamBanks8kRaw(value & 3);
                setPrgRomBanks45((value & 0x3c) >> 2);
                return;
            case 7:
                // Bits 0-2 pick the 32 KB PRG bank and bit 4 the one-screen page.
                setPrgRomBanks4567(value & 7);
                if ((value & 0x10) != 0)
                    setOneScreenMirror1();
                else
                    setOneScreenMirror();
                return;
            case 11:
                // The low nibble is the 32 KB PRG bank and the high nibble the 8 KB CHR bank.
                setPrgRomBanks4567(value & 0xf);
                setChrRomBanks8k((value & 0xf0) >> 4);
                return;
            case 15: {
                // bank is the first 8 KB bank of the 16 KB bank in bits 0-5. In the 32 KB (0x8000)
                // and 16 KB (0x8001, 0x8003) modes, bit 7 swaps the 8 KB halves. In 8 KB mode
                // (0x8002) bit 7 picks the odd half, so 0x83 maps bank 7 into all four slots.
                int bank = (value & 0x3f) << 1;
                switch (address) {
                    case 0x8000:
                        if ((value & 0x80) != 0)
                            setPrgBanks(bank + 1, bank, bank + 3, bank + 2);
                        else
                            setPrgBanks(bank, bank + 1, bank + 2, bank + 3);
                        if ((value & 0x40) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                        return;
                    case 0x8001:
                        if ((value & 0x80) != 0) {
                            setPrgRomBank6(bank + 1);
                            setPrgRomBank7(bank);
                        } else {
                            setPrgRomBank6(bank);
                            setPrgRomBank7(bank + 1);
                        }
                        return;
                    case 0x8002:
                        if ((value & 0x80) != 0)
                            bank++;
                        setPrgBanks(bank, bank, bank, bank);
                        return;
                    case 0x8003:
                        if ((value & 0x80) != 0) {
                            setPrgRomBank6(bank + 1);
                            setPrgRomBank7(bank);
                        } else {
                            setPrgRomBank6(bank);
                            setPrgRomBank7(bank + 1);
                        }
                        if ((value & 0x40) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                        return;
                    default:
                        return;
                }
            }
            case 19:
                switch (address & 0xf800) {
                    case 0x8000:
                        // Values from 0xE0 pick CHR RAM bank value & 0x1F when registers[0]
                        // (0xE800 bit 6) is 0. setChrRamBankRaw acts only on cartridges without
                        // CHR ROM, and setChrRomBank0 only on those with it.
                        if (value >= 0xe0 && registers[0] == 0)
                            setChrRamBankRaw(0, value & 0x1f);
                        else
                            setChrRomBank0(value);
                        return;
                    case 0x8800:
                        if (value >= 0xe0 && registers[0] == 0)
                            setChrRamBankRaw(1, value & 0x1f);
                        else
                            setChrRomBank1(value);
                        return;
                    case 0x9000:
                        if (value >= 0xe0 && registers[0] == 0)
                            setChrRamBankRaw(2, value & 0x1f);
                        else
                            setChrRomBank2(value);
                        return;
                    case 0x9800:
                        if (value >= 0xe0 && registers[0] == 0)
                            setChrRamBankRaw(3, value & 0x1f);
                        else
                            setChrRomBank3(value);
                        return;
                    case 0xa000:
                        if (value >= 0xe0 && registers[1] == 0)
                            setChrRamBankRaw(4, value & 0x1f);
                        else
                            setChrRomBank4(value);
                        return;
                    case 0xa800:
                        if (value >= 0xe0 && registers[1] == 0)
                            setChrRamBankRaw(5, value & 0x1f);
                        else
                            setChrRomBank5(value);
                        return;
                    case 0xb000:
                        if (value >= 0xe0 && registers[1] == 0)
                            setChrRamBankRaw(6, value & 0x1f);
                        else
                            setChrRomBank6(value);
                        return;
                    case 0xb800:
                        if (value >= 0xe0 && registers[1] == 0)
                            setChrRamBankRaw(7, value & 0x1f);
                        else
                            setChrRomBank7(value);
                        return;
                    case 0xc000:
                        // Name tables: values from 0xE0 pick internal page value & 1, and lower
                        // values copy that CHR bank into a converted page.
                        if (value >= 0xe0)
                            setNameTableMirroring(0, value & 1);
                        else
                            convertNameTableToRam(0, value);
                        return;
                    case 0xc800:
                        if (value >= 0xe0)
                            setNameTableMirroring(1, value & 1);
                        else
                            convertNameTableToRam(1, value);
                        return;
                    case 0xd000:
                        if (value >= 0xe0)
                            setNameTableMirroring(2, value & 1);
                        else
                            convertNameTableToRam(2, value);
                        return;
                    case 0xd800:
                        if (value >= 0xe0)
                            setNameTableMirroring(3, value & 1);
                        else
                            convertNameTableToRam(3, value);
                        return;
                    case 0xe000:
                        setPrgRomBank4(value & 0x3f);
                        return;
                    case 0xe800:
                        setPrgRomBank5(value & 0x3f);
                        // Bits 6 and 7 control the CHR RAM choice for the 0x0000 and 0x1000
                        // pattern halves.
                        registers[0] = value & 0x40;
                        registers[1] = value & 0x80;
                        return;
                    case 0xf000:
                        setPrgRomBank6(value & 0x3f);
                        return;
                    case 0xf800:
                        // Register 2 is the internal RAM address used by the 0x4800 data port,
                        // with auto-increment in bit 7.
                        registers[2] = value;
                        return;
                    default:
                        return;
                }
            case 21:
                // & 0xF0CF keeps address bits 0-3 and 6-7 of the low byte, so one register answers
                // at several addresses; bank 1's low nibble takes 0xB001, 0xB004 and 0xB080.
                switch (address & 0xf0cf) {
                    case 0x8000:
                        // Register 8 bit 1 makes 0x8000 switch slot 6 instead of slot 4.
                        if ((registers[8] & 2) != 0)
                            setPrgRomBank6(value);
                        else
                            setPrgRomBank4(value);
                        return;
                    case 0x9000:
                        // Low two bits: vertical, horizontal, one-screen page 0, one-screen page
                        // 1.
                        switch (value & 3) {
                            case 0:
                                setVerticalMirroring();
                                return;
                            case 1:
                                setHorizontalMirroring();
                                return;
                            case 2:
                                setOneScreenMirror();
                                return;
                            case 3:
                                setOneScreenMirror1();
                                return;
                            default:
                                registers[8] = value;
                                return;
                        }
                    case 0x9002:
                    case 0x9080:
                        // 0x9002 and 0x9080 leave the switch and store the value in register 8
                        // below.
                        break;
                    case 0xa000:
                        setPrgRomBank5(value);
                        return;
                    case 0xb000:
                        // Each CHR register is built from two nibble writes: 0x5 to 0xB000, then
                        // 0x3 to 0xB002, makes register 0 equal 0x35, which is 1 KB bank 53 in
                        // slot 0.
                        setChrRomBank0(registers[0] = registers[0] & 0xf0 | value & 0xf);
                        return;
                    case 0xb001:
                    case 0xb004:
                    case 0xb080:
                        setChrRomBank1(registers[1] = registers[1] & 0xf0 | value & 0xf);
                        return;
                    case 0xb002:
                    case 0xb040:
                        setChrRomBank0(registers[0] = registers[0] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xb003:
                    case 0xb006:
                    case 0xb0c0:
                        setChrRomBank1(registers[1] = registers[1] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xc000:
                        setChrRomBank2(registers[2] = registers[2] & 0xf0 | value & 0xf);
                        return;
                    case 0xc001:
                    case 0xc004:
                    case 0xc080:
                        setChrRomBank3(registers[3] = registers[3] & 0xf0 | value & 0xf);
                        return;
                    case 0xc002:
                    case 0xc040:
                        setChrRomBank2(registers[2] = registers[2] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xc003:
                    case 0xc006:
                    case 0xc0c0:
                        setChrRomBank3(registers[3] = registers[3] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xd000:
                        setChrRomBank4(registers[4] = registers[4] & 0xf0 | value & 0xf);
                        return;
                    case 0xd001:
                    case 0xd004:
                    case 0xd080:
                        setChrRomBank5(registers[5] = registers[5] & 0xf0 | value & 0xf);
                        return;
                    case 0xd002:
                    case 0xd040:
                        setChrRomBank4(registers[4] = registers[4] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xd003:
                    case 0xd006:
                    case 0xd0c0:
                        setChrRomBank5(registers[5] = registers[5] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xe000:
                        setChrRomBank6(registers[6] = registers[6] & 0xf0 | value & 0xf);
                        return;
                    case 0xe001:
                    case 0xe004:
                    case 0xe080:
                        setChrRomBank7(registers[7] = registers[7] & 0xf0 | value & 0xf);
                        return;
                    case 0xe002:
                    case 0xe040:
                        setChrRomBank6(registers[6] = registers[6] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xe003:
                    case 0xe006:
                    case 0xe0c0:
                        setChrRomBank7(registers[7] = registers[7] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xf000:
                        // The reload value is put together from two nibble writes in the same way.
                        irqReloadValue = (irqReloadValue & 0xf0) | (value & 0xf);
                        return;
                    case 0xf002:
                    case 0xf040:
                        irqReloadValue = (irqReloadValue & 0xf) | ((value & 0xf) << 4);
                        return;
                    case 0xf003:
                    case 0xf0c0:
                        // Acknowledging restores irqEnabled from the enable-after-acknowledge bit.
                        irqEnabled = irqEnableOnAck;
                        return;
                    case 0xf004:
                    case 0xf080:
                        // Bit 1 enables counting and bit 0 sets the enable-after-acknowledge bit.
                        // Enabling also loads the counter from the reload value.
                        irqEnabled = (value & 2) != 0;
                        irqEnableOnAck = (value & 1) != 0;
                        if (irqEnabled)
                            irqCounter = irqReloadValue;
                        return;
                    default:
                        return;
                }
                registers[8] = value;
                return;
            case 23:
                // Same nibble scheme as mapper 21 on other address lines. Under the & 0xF0CF mask,
                // 0xB001 and 0xB004 set bank 0's high nibble, and 0xB002 and 0xB008 set bank 1's
                // low nibble.
                switch (address & 0xf0cf) {
                    case 0x8000:
                    case 0x8004:
                    case 0x8008:
                    case 0x800c:
                        // Any nonzero register 8 moves this bank to slot 6. It is set by bit 1 of
                        // a 0x9008 write, or by writing 0xFF to 0x9000.
                        if (registers[8] != 0)
                            setPrgRomBank6(value);
                        else
                            setPrgRomBank4(value);
                        return;
                    case 0x9000:
                        if (value != 0xff) {
                            switch (value & 3) {
                                case 0:
                                    setVerticalMirroring();
                                    return;
                                case 1:
                                    setHorizontalMirroring();
                                    return;
                                case 2:
                                    setOneScreenMirror();
                                    return;
                                case 3:
                                    setOneScreenMirror1();
                                    return;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 0x9008:
                        break;
                    case 0xa000:
                    case 0xa004:
                    case 0xa008:
                    case 0xa00c:
                        setPrgRomBank5(value);
                        return;
                    case 0xb000:
                        setChrRomBank0(registers[0] = registers[0] & 0xf0 | value & 0xf);
                        return;
                    case 0xb001:
                    case 0xb004:
                        setChrRomBank0(registers[0] = registers[0] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xb002:
                    case 0xb008:
                        setChrRomBank1(registers[1] = registers[1] & 0xf0 | value & 0xf);
                        return;
                    case 0xb003:
                    case 0xb00c:
                        setChrRomBank1(registers[1] = registers[1] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xc000:
                        setChrRomBank2(registers[2] = registers[2] & 0xf0 | value & 0xf);
                        return;
                    case 0xc001:
                    case 0xc004:
                        setChrRomBank2(registers[2] = registers[2] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xc002:
                    case 0xc008:
                        setChrRomBank3(registers[3] = registers[3] & 0xf0 | value & 0xf);
                        return;
                    case 0xc003:
                    case 0xc00c:
                        setChrRomBank3(registers[3] = registers[3] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xd000:
                        setChrRomBank4(registers[4] = registers[4] & 0xf0 | value & 0xf);
                        return;
                    case 0xd001:
                    case 0xd004:
                        setChrRomBank4(registers[4] = registers[4] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xd002:
                    case 0xd008:
                        setChrRomBank5(registers[5] = registers[5] & 0xf0 | value & 0xf);
                        return;
                    case 0xd003:
                    case 0xd00c:
                        setChrRomBank5(registers[5] = registers[5] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xe000:
                        setChrRomBank6(registers[6] = registers[6] & 0xf0 | value & 0xf);
                        return;
                    case 0xe001:
                    case 0xe004:
                        setChrRomBank6(registers[6] = registers[6] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xe002:
                    case 0xe008:
                        setChrRomBank7(registers[7] = registers[7] & 0xf0 | value & 0xf);
                        return;
                    case 0xe003:
                    case 0xe00c:
                        setChrRomBank7(registers[7] = registers[7] & 0xf | (value & 0xf) << 4);
                        return;
                    case 0xf000:
                        irqReloadValue = (irqReloadValue & 0xf0) | (value & 0xf);
                        return;
                    case 0xf004:
                        irqReloadValue = (irqReloadValue & 0x0f) | ((value & 0xf) << 4);
                        return;
                    case 0xf008:
                        irqEnabled = (value & 2) != 0;
                        irqEnableOnAck = (value & 1) != 0;
                        if (irqEnabled)
                            irqCounter = irqReloadValue;
                        return;
                    case 0xf00c:
                        irqEnabled = irqEnableOnAck;
                        return;
                    default:
                        return;
                }
                registers[8] = value & 2;
                return;
            case 32: // Irem G-101
                switch (address & 0xf000) {
                    case 0x8000:
                        // prgSwapMode, set by bit 1 of 0x9000, sends this bank to 0xC000 instead
                        // of 0x8000.
                        if (prgSwapMode)
                            setPrgRomBank6(value);
                        else
                            setPrgRomBank4(value);
                        return;
                    case 0x9000:
                        if ((value & 1) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                        prgSwapMode = (value & 2) != 0;
                        return;
                    case 0xa000:
                        setPrgRomBank5(value);
                        return;
                    default:
                        // 0xB000-0xB007 are eight 1 KB CHR registers, chosen by the low three
                        // address bits.
                        switch (address & 0xf007) {
                            case 0xb000:
                                setChrRomBank0(value);
                                return;
                            case 0xb001:
                                setChrRomBank1(value);
                                return;
                            case 0xb002:
                                setChrRomBank2(value);
                                return;
                            case 0xb003:
                                setChrRomBank3(value);
                                return;
                            case 0xb004:
                                setChrRomBank4(value);
                                return;
                            case 0xb005:
                                setChrRomBank5(value);
                                return;
                            case 0xb006:
                                setChrRomBank6(value);
                                return;
                            case 0xb007:
                                setChrRomBank7(value);
                                return;
                            default:
                                return;
                        }
                }
            case 33: // Taito TC0190/TC0350
                switch (address) {
                    case 0x8000:
                        // PRG banks come from bits 0-4. 0x8002 and 0x8003 take 2 KB CHR windows
                        // (value × 2 and its successor), and 0xA000-0xA003 take 1 KB banks.
                        setPrgRomBank4(value & 0x1f);
                        return;
                    case 0x8001:
                        setPrgRomBank5(value & 0x1f);
                        return;
                    case 0x8002: {
                        int bank = value << 1;
                        setChrRomBank0(bank);
                        setChrRomBank1(++bank);
                        return;
                    }
                    case 0x8003: {
                        int bank = value << 1;
                        setChrRomBank2(bank);
                        setChrRomBank3(++bank);
                        return;
                    }
                    case 0xa000:
                        setChrRomBank4(value);
                        return;
                    case 0xa001:
                        setChrRomBank5(value);
                        return;
                    case 0xa002:
                        setChrRomBank6(value);
                        return;
                    case 0xa003:
                        setChrRomBank7(value);
                        return;
                    case 0xc000:
                        irqCounter = value;
                        return;
                    case 0xc001:
                    case 0xc002:
                    case 0xe001:
                    case 0xe002:
                        // Any nonzero value enables the counter; clockIrq disables it again once
                        // it fires.
                        irqEnabled = value != 0;
                        return;
                    case 0xe000:
                        if ((value & 0x40) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                        return;
                    default:
                        return;
                }
            case 34: // Nina-1
                setPrgRomBanks4567(value);
                return;
            case 58:
                // Decoded from the address: bits 3-5 give the CHR bank, bit 6 selects 16 KB mode
                // (bank in bits 0-2, in both halves) or else a 32 KB bank in bits 1-2, and bit 7
                // sets mirroring. 0x80C9 gives CHR 1, 16 KB bank 1 twice, and horizontal.
                setChrRomBanks8k((address & 0x38) >> 3);
                if ((address & 0x40) != 0) {
                    setPrgRomBanks45(address & 7);
                    setPrgRomBanks67(address & 7);
                } else {
                    setPrgRomBanks4567((address & 6) >> 1);
                }
                if ((address & 0x80) != 0)
                    setHorizontalMirroring();
                else
                    setVerticalMirroring();
                return;
            case 64: // Rambo-1
                switch (address & 0xf003) {
                    case 0x8000:
                        chrSwapMode = (value & 0x80) != 0;
                        prgSwapMode = (value & 0x40) != 0;
                        // The low four bits pick the target of 0x8001: values 0-5 are CHR, 6, 7
                        // and 15 are PRG, and 8 and 9 are extra 1 KB CHR banks.
                        currentRegister = value & 0xf;
                        return;
                    case 0x8001:
                        switch (currentRegister) {
                            case 0:
                                // In 2 KB mode the window and the following bank are mapped
                                // without clearing bit 0; chrSwapMode moves them to slots 4-5.
                                if (chrSwapMode) {
                                    setChrRomBank4(value);
                                    setChrRomBank5(++value);
                                } else {
                                    setChrRomBank0(value);
                                    setChrRomBank1(++value);
                                }
                                return;
                            case 1:
                                if (chrSwapMode) {
                                    setChrRomBank6(value);
                                    setChrRomBank7(++value);
                                } else {
                                    setChrRomBank2(value);
                                    setChrRomBank3(++value);
                                }
                                return;
                            case 2:
                                if (chrSwapMode)
                                    setChrRomBank0(value);
                                else
                                    setChrRomBank4(value);
                                return;
                            case 3:
                                if (chrSwapMode)
                                    setChrRomBank1(value);
                                else
                                    setChrRomBank5(value);
                                return;
                            case 4:
                                if (chrSwapMode)
                                    setChrRomBank2(value);
                                else
                                    setChrRomBank6(value);
                                return;
                            case 5:
                                if (chrSwapMode)
                                    setChrRomBank3(value);
                                else
                                    setChrRomBank7(value);
                                return;
                            case 6:
                                if (prgSwapMode)
                                    setPrgRomBank5(value);
                                else
                                    setPrgRomBank4(value);
                                return;
                            case 7:
                                if (prgSwapMode)
                                    setPrgRomBank6(value);
                                else
                                    setPrgRomBank5(value);
                                return;
                            case 8:
                                // Registers 8 and 9 overwrite slots 1 and 3 whatever chrSwapMode
                                // is.
                                setChrRomBank1(value);
                                return;
                            case 9:
                                setChrRomBank3(value);
                                return;
                            case 0xf:
                                if (prgSwapMode)
                                    setPrgRomBank4(value);
                                else
                                    setPrgRomBank6(value);
                                return;
                            default:
                                return;
                        }
                    case 0xa000:
                        if ((value & 1) == 0)
                            setVerticalMirroring();
                        else
                            setHorizontalMirroring();
                        return;
                    case 0xc000:
                        // 0xC000 loads both the reload value and the counter. 0xC001 and the
                        // enable and disable writes restart the count from the reload value.
                        irqReloadValue = irqCounter = value;
                        return;
                    case 0xc001:
                        irqCounter = irqReloadValue;
                        return;
                    case 0xe000:
                        irqEnabled = false;
                        irqCounter = irqReloadValue;
                        return;
                    case 0xe001:
                        irqEnabled = true;
                        irqCounter = irqReloadValue;
                        return;
                    default:
                        return;
                }
            case 66:
                // Bits 4-5 pick the 32 KB PRG bank and bits 0-1 the 8 KB CHR bank.
                setPrgRomBanks4567((value & 0x30) >> 4);
                setChrRomBanks8k(value & 0x3);
                return;
            case 68:
                writeMapper68(address, value);
                return;
            case 69:
                // Sunsoft5 FME-7
                switch (address & 0xe000) {
                    case 0x8000:
                        // A store to 0x8000-0x9FFF selects a command; a store to 0xA000-0xBFFF
                        // supplies that command's parameter.
                        currentRegister = value;
                        return;
                    case 0xa000:
                        switch (currentRegister & 0xf) {
                            case 0x00:
                                setChrRomBank0(value);
                                return;
                            case 0x01:
                                setChrRomBank1(value);
                                return;
                            case 0x02:
                                setChrRomBank2(value);
                                return;
                            case 0x03:
                                setChrRomBank3(value);
                                return;
                            case 0x04:
                                setChrRomBank4(value);
                                return;
                            case 0x05:
                                setChrRomBank5(value);
                                return;
                            case 0x06:
                                setChrRomBank6(value);
                                return;
                            case 0x07:
                                setChrRomBank7(value);
                                return;
                            case 0x08:
                                // Command 8 bits 6-7: 0 or 0x80 put ROM bank value (after masking)
                                // at 0x6000, 0xC0 puts battery bank 0 there, and 0x40 changes
                                // nothing.
                                switch (value & 0xc0) {
                                    case 0:
                                    case 0x80:
                                        setPrgRomBank3(value);
                                        return;
                                    case 0xc0:
                                        mapSramToBank3();
                                        return;
                                    default:
                                        return;
                                }
                            case 0x09:
                                setPrgRomBank4(value);
                                return;
                            case 0x0a:
                                setPrgRomBank5(value);
                                return;
                            case 0x0b:
                                setPrgRomBank6(value);
                                return;
                            case 0x0c:
                                switch (value &= 3) {
                                    case 0x00:
                                        setVerticalMirroring();
                                        return;
                                    case 0x01:
                                        setHorizontalMirroring();
                                        return;
                                    case 0x02:
                                        setOneScreenMirror();
                                        return;
                                    case 0x03:
                                        setOneScreenMirror1();
                                        return;
                                    default:
                                        irqEnabled = value != 0;
                                        return;
                                }
                            case 0x0d:
                                // Command 0x0D leaves the switch, and any nonzero value then
                                // enables the counter.
                                break;
                            case 0x0e:
                                // Commands 0x0E and 0x0F write the counter's low and high bytes.
                                irqCounter = (irqCounter & 0xff00) | value;
                                return;
                            case 0x0f:
                                irqCounter = (irqCounter & 0x00ff) | (value << 8);
                                return;
                            default:
                                return;
                        }
                        irqEnabled = value != 0;
                        return;
                    case 0xc000:
                    case 0xe000:
                        return;
                    default:
                        return;
                }
            case 71:
                switch (address & 0xf000) {
                    // 0x9000 bit 4 picks the one-screen page, and 0xC000-0xFFFF pick the 16 KB
                    // bank at 0x8000.
                    case 0x9000:
                        if ((value & 0x10) != 0)
                            setOneScreenMirror1();
                        else
                            setOneScreenMirror();
                        return;
                    case 0xc000:
                    case 0xd000:
                    case 0xe000:
                    case 0xf000:
                        setPrgRomBanks45(value);
                        return;
                    default:
                        return;
                }
            case 75:
                // VRC1
                switch (address & 0xf000) {
                    case 0x8000:
                        setPrgRomBank4(value);
                        return;
                    case 0x9000:
                        // Bit 0 sets mirroring. Bits 1 and 2 become bit 4 of the two 4 KB CHR
                        // registers, whose low nibbles come from 0xE000 and 0xF000. 0x02 here,
                        // then 0x03 at 0xE000, gives 4 KB bank 0x13, which is 1 KB banks 76-79.
                        if ((value & 1) != 0)
                            setHorizontalMirroring();
                        else
                            setVerticalMirroring();
                        registers[0] = (registers[0] & 0xf) | ((value & 2) << 3);
                        registers[1] = (registers[1] & 0xf) | ((value & 4) << 2);
                        setChrRomBanks0123(registers[0]);
                        setChrRomBanks4567(registers[1]);
                        return;
                    case 0xa000:
                        setPrgRomBank5(value);
                        return;
                    case 0xc000:
                        setPrgRomBank6(value);
                        return;
                    case 0xe000:
                        registers[0] = (registers[0] & 0x10)
                                | (value & 0xf);
                        setChrRomBanks0123(registers[0]);
                        return;
                    case 0xf000:
                        registers[1] = (registers[1] & 0x10)
                                | (value & 0xf);
                        setChrRomBanks4567(registers[1]);
                        return;
                    default:
                        return;
                }
            case 88: // Namco 118
                switch (address) {
                    case 0x8000:
                        currentRegister = value;
                        return;
                    case 0x8001:
                        // Registers 0 and 1 are 2 KB windows with bit 0 cleared, 2-5 are 1 KB
                        // banks offset by 64, and 6 and 7 are PRG banks at 0x8000 and 0xA000.
                        switch (currentRegister & 7) {
                            case 0x00:
                                setChrRomBank0(value & 0xfe);
                                setChrRomBank1((value & 0xfe) + 1);
                                return;
                            case 0x01:
                                setChrRomBank2(value & 0xfe);
                                setChrRomBank3((value & 0xfe) + 1);
                                return;
                            case 0x02:
                                // +64 puts these banks in the second 64 KB of CHR.
                                setChrRomBank4(value + 64);
                                return;
                            case 0x03:
                                setChrRomBank5(value + 64);
                                return;
                            case 0x04:
                                setChrRomBank6(value + 64);
                                return;
                            case 0x05:
                                setChrRomBank7(value + 64);
                                return;
                            case 0x06:
                                setPrgRomBank4(value);
                                return;
                            case 0x07:
                                setPrgRomBank5(value);
                                return;
                            default:
                                return;
                        }
                    case 0xc000:
                        if (value != 0)
                            setOneScreenMirror1();
                        else
                            setOneScreenMirror();
                        return;
                    default:
                        return;
                }
            case 90:
            case 209:
            case 211:
                switch (address & 0xf007) {
                    case 0x8000:
                    case 0x8001:
                    case 0x8002:
                    case 0x8003:
                        // 0x8000-0x8003 set PRG registers 0-3 and reapply the PRG layout.
                        registers[0 + (address & 3)] = value;
                        updateMapper90PrgBanks();
                        return;
                    case 0x9000:
                    case 0x9001:
                    case 0x9002:
                    case 0x9003:
                    case 0x9004:
                    case 0x9005:
                    case 0x9006:
                    case 0x9007:
                        chrBanks[0][address & 7] = value;
                        updateMapper90ChrBanks();
                        return;
                    case 0xa000:
                    case 0xa001:
                    case 0xa002:
                    case 0xa003:
                    case 0xa004:
                    case 0xa005:
                    case 0xa006:
                    case 0xa007:
                        chrBanks[1][address & 7] = value;
                        updateMapper90ChrBanks();
                        return;
                    case 0xb000:
                    case 0xb001:
                    case 0xb002:
                    case 0xb003:
                        // Name-table registers 4-7 are 16 bits wide: 0xB000-0xB003 write the low
                        // byte and 0xB004-0xB007 the high byte.
                        registers[4 + (address & 3)] &= 0xff00;
                        registers[4 + (address & 3)] |= value;
                        updateMapper90NameTables();
                        return;
                    case 0xb004:
                    case 0xb005:
                    case 0xb006:
                    case 0xb007:
                        registers[4 + (address & 3)] &= 0xff;
                        registers[4 + (address & 3)] |= value << 8;
                        updateMapper90NameTables();
                        return;
                    case 0xc000:
                        irqEnabled = (value & 1) != 0;
                        return;
                    case 0xc001:
                        // Bits 6-7 set the counting direction that clockIrq reads.
                        irqStatus = value >> 6;
                        return;
                    case 0xc002:
                        irqEnabled = false;
                        return;
                    case 0xc003:
                        irqEnabled = true;
                        return;
                    case 0xc005:
                        // The counter is loaded as value XOR reload value, so with reload 0x0F a
                        // write of 0xF0 gives 0xFF.
                        irqCounter = value ^ irqReloadValue;
                        return;
                    case 0xc006:
                        irqReloadValue = value;
                        return;
                    case 0xd000:
                        // 0xD000 carries the PRG mode (bits 0-1) and CHR mode (bits 3-4), and the
                        // full value in register 10 holds the flags the PRG and name-table updates
                        // test. All three layouts are reapplied.
                        registers[8] = value & 3;
                        registers[9] = (value & 0x18) >> 3;
                        registers[10] = value;
                        updateMapper90PrgBanks();
                        updateMapper90ChrBanks();
                        updateMapper90NameTables();
                        return;
                    case 0xd001:
                        registers[11] = value;
                        updateMapper90NameTables();
                        return;
                    default:
                        return;
                }
            case 113:
                switch (address) {
                    // Same register as the 0x4100 group in writeMapperRegister.
                    case 0x8008:
                    case 0x8009:
                        setPrgRomBanks4567(value >> 3);
                        setChrRomBanks8k(value >> 3 & 8 | value & 7);
                        return;
                    case 0x8e66:
                    case 0x8e67:
                        // Nonzero low bits pick CHR bank 0; zero picks bank 1.
                        setChrRomBanks8k((value & 7) != 0 ? 0 : 1);
                        return;
                    case 0xe00a:
                        setOneScreenMirror();
                        return;
                    default:
                        return;
                }
            case 118:
                switch (address & 0xe001) {
                    case 0x8000:
                        chrSwapMode = (value & 0x80) != 0;
                        prgSwapMode = (value & 0x40) != 0;
                        currentRegister = value & 0x7;
                        updateMmc3ChrBanks();
                        updateMmc3PrgBanks();
                        return;
                    case 0x8001:
                        // This mapper takes mirroring from its CHR writes: for registers 0-5, bit
                        // 7 set picks page 0 and clear picks page 1, applied before the bank
                        // update.
                        if (currentRegister < 6) {
                            if ((value & 0x80) != 0)
                                setOneScreenMirror();
                            else
                                setOneScreenMirror1();
                        }
                        switch (currentRegister) {
                            case 0x00:
                                registers[0] = value & 0xfe;
                                updateMmc3ChrBanks();
                                return;
                            case 0x01:
                                registers[2] = value & 0xfe;
                                updateMmc3ChrBanks();
                                return;
                            case 0x02:
                                registers[4] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x03:
                                registers[5] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x04:
                                registers[6] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x05:
                                registers[7] = value;
                                updateMmc3ChrBanks();
                                return;
                            case 0x06:
                                registers[10] = value;
                                updateMmc3PrgBanks();
                                return;
                            case 0x07:
                                registers[11] = value;
                                updateMmc3PrgBanks();
                                return;
                            default:
                                return;
                        }
                    case 0xc000:
                        irqCounter = value;
                        return;
                    case 0xc001:
                        irqReloadValue = value;
                        return;
                    case 0xe000:
                        irqEnabled = false;
                        return;
                    case 0xe001:
                        irqEnabled = true;
                        return;
                    default:
                        return;
                }
            case 187:
                writeMapper187(address, value);
                return;
            case 200:
                // From here on the boards latch the address: the data value is replaced by it.
                value = address;
                // Bits 0-2 pick both the 16 KB bank, mapped into both halves, and the 8 KB CHR
                // bank; bit 3 sets mirroring. 0x800B gives bank 3 and horizontal.
                setPrgRomBanks45(value & 7);
                setPrgRomBanks67(value & 7);
                setChrRomBanks8k(value & 0x7);
                if ((value & 8) != 0)
                    setHorizontalMirroring();
                else
                    setVerticalMirroring();
                return;
            case 201:
                value = address;
                // With bit 3 set, PRG is a 32 KB bank from bits 0-1 and CHR comes from bits 0-2,
                // so 0x800D maps PRG 1 and CHR 5. With it clear, both go to bank 0.
                if ((value & 8) != 0) {
                    setPrgRomBanks4567(value & 3);
                    setChrRomBanks8k(value & 7);
                    return;
                }
                setPrgRomBanks4567(0);
                setChrRomBanks8k(0);
                return;
            case 212:
                value = address;
                // Bit 14 is set only for 0xC000-0xFFFF, which select 32 KB mode; 0x8000-0xBFFF
                // select 16 KB mode.
                if ((value & 0x4000) != 0) {
                    setPrgRomBanks4567((value & 0x6) >> 1);
                } else {
                    setPrgRomBanks45(value & 7);
                    setPrgRomBanks67(value & 7);
                }
                setChrRomBanks8k(value & 7);
                if ((value & 8) != 0)
                    setHorizontalMirroring();
                else
                    setVerticalMirroring();
                return;
            case 213:
                value = address;
                // PRG comes from address bits 1-2 and CHR from bits 3-5.
                setPrgRomBanks4567((value >> 1) & 3);
                setChrRomBanks8k((value >> 3) & 7);
                return;
            case 225: {
                value = address;
                if ((value & 0x2000) != 0) {
                    setHorizontalMirroring();
                } else {
                    setVerticalMirroring();
                }
                // Bit 14 moves both PRG and CHR to the upper half; b = 32 adds 64 CHR banks. Bits
                // 7-11 give a 32 KB index, and `+ b << 1` groups as (index + b) << 1, its 16 KB
                // equivalent. 0x9083 gives vertical, CHR 3, index 1, and with bit 12 set and bit 6
                // clear, 16 KB bank 2 in both halves.
                int b = (value & 0x4000) != 0 ? 32 : 0;
                setChrRomBanks8k((value & 0x3f) + (b << 1));
                if ((value & 0x1000) != 0) {
                    if ((value & 0x40) != 0) {
                        setPrgRomBanks45((((value >> 7) & 0x1f) + b << 1) + 1);
                        setPrgRomBanks67((((value >> 7) & 0x1f) + b << 1) + 1);
                        return;
                    }
                    setPrgRomBanks45(((value >> 7) & 0x1f) + b << 1);
                    setPrgRomBanks67(((value >> 7) & 0x1f) + b << 1);
                    return;
                }
                setPrgRomBanks4567(((value >> 7) & 0x1f) + b);
                return;
            }
            case 229:
                value = address;
                // If address bits 1-4 are nonzero, a 16 KB bank from bits 0-4 goes into both
                // halves; if they are all zero, 32 KB bank 0. The whole address is passed as the
                // CHR bank and masked there.
                if ((value & 0x1e) != 0) {
                    setPrgRomBanks45(value & 0x1f);
                    setPrgRomBanks67(value & 0x1f);
                } else {
                    setPrgRomBanks4567(0);
                }
                setChrRomBanks8k(value);
                if ((value & 0x20) != 0)
                    setHorizontalMirroring();
                else
                    setVerticalMirroring();
                return;
            case 231:
                value = address;
                // Bit 5 picks 32 KB mode (bank in bits 1-4) or 16 KB mode (bits 1-4 as an even
                // bank) in both halves; bit 7 sets mirroring.
                if ((value & 0x20) != 0) {
                    setPrgRomBanks4567((value >> 1) & 0xf);
                } else {
                    setPrgRomBanks45(value & 0x1e);
                    setPrgRomBanks67(value & 0x1e);
                }
                if ((value & 0x80) != 0)
                    setHorizontalMirroring();
                else
                    setVerticalMirroring();
                return;
            case 232: { // Quattro Camerica
                // Addresses up to 0x9FFF set the outer bank from value bits 3-4, moved down to
                // bits 2-3; higher addresses set the inner bank in bits 0-1. Outer 4 with inner 1
                // maps 16 KB bank 5 at 0x8000 and bank 7 at 0xC000.
                if (address <= 0x9fff)
                    registers[0] = (value & 0x18) >> 1;
                else
                    registers[1] = value & 3;
                int bank = (registers[0] | registers[1]) << 1;
                int lastBank = (registers[0] | 3) << 1;
                setPrgBanks(bank, bank + 1, lastBank, lastBank + 1);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Writes 0x2800 bytes of RAM, then the eight slot offsets as little-endian ints, in the order
     * loadMemoryState reads them. The offsets are indexes into memory, so they only fit the same
     * image.
     */
    static final void saveMemoryState(DataWriter out) {
        // CPU RAM and the first battery RAM bank
        out.write(memory, 0, 0x2800);
        for (int x = 0; x < prgRomTable.length; x++)
            out.writeIntLE(prgRomTable[x]);
    }

    static final void loadMemoryState(DataReader in) {
        in.read(memory, 0, 0x2800);
        for (int x = 0; x < prgRomTable.length; x++)
            prgRomTable[x] = in.readIntLE();
    }

    /**
     * The field order here and in loadRegisterState must match exactly; a new field has to go into
     * both at the same position. Single-byte fields use write/read, and wider ones use
     * writeIntLE/readIntLE.
     */
    static final void saveRegisterState(DataWriter out) {
        out.writeIntLE(mmc1LastAddress);
        out.write(mmc1ShiftCount);
        out.write(mmc1ShiftValue);
        // CHR and general registers are whole ints: some mappers keep values above 255 there.
        for (int x = 0; x < chrBanks.length; x++)
            for (int y = 0; y < chrBanks[x].length; y++)
                out.writeIntLE(chrBanks[x][y]);
        out.writeBoolean(ramWriteEnable1);
        out.writeBoolean(ramWriteEnable2);
        out.write(prgMode);
        out.write(chrMode);
        out.write(exRamMode);
        out.write(scratchRegister);
        out.write(dipSwitch);
        out.writeBoolean(irqEnabled);
        out.writeBoolean(irqEnableOnAck);
        out.writeIntLE(irqCounter);
        out.writeIntLE(irqReloadValue);
        out.write(irqStatus);
        out.write(idleScanlines);
        out.write(currentRegister);
        out.writeBoolean(chrSwapMode);
        out.writeBoolean(prgSwapMode);
        for (int x = 0; x < registers.length; x++)
            out.writeIntLE(registers[x]);
        out.writeBoolean(prgRamEnabled);
        out.write(multiplier1);
        out.write(multiplier2);
    }

    static final void loadRegisterState(DataReader in)
            throws IOException {
        mmc1LastAddress = in.readIntLE();
        mmc1ShiftCount = in.read();
        mmc1ShiftValue = in.read();
        for (int x = 0; x < chrBanks.length; x++)
            for (int y = 0; y < chrBanks[x].length; y++)
                chrBanks[x][y] = in.readIntLE();
        ramWriteEnable1 = in.readBoolean();
        ramWriteEnable2 = in.readBoolean();
        prgMode = in.read();
        chrMode = in.read();
        exRamMode = in.read();
        scratchRegister = in.read();
        dipSwitch = in.read();
        irqEnabled = in.readBoolean();
        irqEnableOnAck = in.readBoolean();
        irqCounter = in.readIntLE();
        irqReloadValue = in.readIntLE();
        irqStatus = in.read();
        idleScanlines = in.read();
        currentRegister = in.readUnsignedByte();
        chrSwapMode = in.readBoolean();
        prgSwapMode = in.readBoolean();
        for (int x = 0; x < registers.length; x++)
            registers[x] = in.readIntLE();
        prgRamEnabled = in.readBoolean();
        multiplier1 = in.read();
        multiplier2 = in.read();
    }

    /**
     * Parses the 128-byte NSF header and builds memory as zeroed RAM up to 0xC800, followed by the
     * song data at its offset within a 4 KB bank and padded to whole banks. It then sets
     * mapperNumber to -1 so every dispatcher takes the NSF path, allocates CHR RAM and loads the
     * player font.
     */
    static final void loadNsf(DataReader in) throws IOException {
        byte[] buffer = new byte[128];
        in.read(buffer);
        if (buffer[0x0] != 'N' || buffer[0x1] != 'E' || buffer[0x2] != 'S' || buffer[0x3] != 'M' || buffer[0x4] != 0x1a) {
            throw new IOException(Strings.getLocalizedString(183));
        } else {
            songCount = buffer[0x6];
            initialSong = buffer[0x7];
            loadAddress = buffer[0x8] & 0xff
                    | (buffer[0x9] & 0xff) << 8;
            initAddress = buffer[0xa] & 0xff
                    | (buffer[0xb] & 0xff) << 8;
            playAddress = buffer[0xc] & 0xff
                    | (buffer[0xd] & 0xff) << 8;
            NSF_SONGNAME_STRING = readNullTerminated(buffer, 0xe);
            NSF_ARTISTNAME_STRING = readNullTerminated(buffer, 0x2e);
            NSF_COPYRIGHT_STRING = readNullTerminated(buffer, 0x4e);
            tvSystem = buffer[0x7a] & 1;
            soundChips = buffer[0x7b];
            initialBanks = new int[8];
            hasInitialBanks = false;
            // Any nonzero entry turns on bank-switched loading in startSong.
            for (int i = 0; i < 8; i++) {
                if ((initialBanks[i] = buffer[0x70 + i]) != 0) {
                    hasInitialBanks = true;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] blits = new byte[4096];
            // The leading zeros cover RAM up to 0xC800 plus the load address's offset within its 4
            // KB bank, so data loaded at 0x8100 starts at memory 0xC900.
            for (int i = 0; i < 0xc800 + (loadAddress & 0x0fff); i++) {
                out.write(0);
            }
            int read;
            while ((read = in.read(blits, 0, blits.length)) > 0) {
                out.write(blits, 0, read);
            }
            in.close();
            // pad the song data to whole 4 KB banks
            int dataLength = out.size() - 0xc800;
            // Rounds up: loaded at 0x8100 with 0x2000 bytes of data, dataLength is 0x2100, which
            // gives 3 banks and 0xF00 bytes of padding.
            nsfBankCount = (dataLength >> 12) + ((dataLength & 0x0fff) != 0 ? 1 : 0);
            for (int x = (nsfBankCount << 12) - dataLength; x > 0; x--) {
                out.write(0);
            }
            out.close();
            memory = out.toByteArray();
            NesCanvas.setFileHash(0xc800, nsfBankCount << 12);
            mapperNumber = -1;
            // 32 KB of CHR RAM for the player screen's font.
            NesCanvas.patternMemory = new char[0x4000];
            installNsfPlayer();
        }
    }

    static final void releaseNsf(boolean saveGame) {
        NesCanvas.patternMemory = null;
        memory = null;
    }

    /**
     * Reads up to the first zero byte, at most the 32 bytes of the field. Bytes of 0x80 and above
     * are sign-extended into chars 0xFF80-0xFFFF rather than ending the string.
     */
    private static String readNullTerminated(byte[] data, int offset) {
        StringBuffer name = new StringBuffer();
        char c;
        final int end = offset + 32;
        while (offset < end && (c = (char) data[offset]) > 0) {
            name.append(c);
            offset++;
        }
        return name.toString();
    }

    // Loads the font into the pattern table; each glyph row serves as both bit planes.
    private static final void installNsfPlayer() throws IOException {
        String fontName = Strings.getString(103);
        byte[] bitmap = new BitmapFont(BaseGame.getDataPak()
                .openFile(fontName), 8).glyphs;
        // Each 8-byte glyph becomes a 16-byte tile with the same bytes in both planes: glyph bytes
        // x to x+7 go to tile bytes 2x to 2x+7 and 2x+8 to 2x+15.
        byte[] deinterlacedBitmap = new byte[bitmap.length << 1];
        for (int x = 0; x < bitmap.length; x += 8) {
            for (int y = 0; y < 8; y++) {
                int pos = (x << 1) + y;
                byte b = bitmap[x + y];
                deinterlacedBitmap[pos + 8] = b;
                deinterlacedBitmap[pos] = b;
            }
        }
        // Loaded into pattern table 0 from offset 0, so glyph n becomes tile n.
        loadPatternData(0, 0, deinterlacedBitmap, 0, deinterlacedBitmap.length);
    }

    /**
     * Builds the player: one-screen page 0 with its attribute bytes cleared, two palette entries,
     * and RAM banks in every slot from 0x4000. The driver is written into bank 5 at CPU 0x4700,
     * and then the starting song begins.
     */
    private static void initNsfPlayer() {
        setOneScreenMirror();
        for (int i = 0x3C0; i < 0x400; i++)
            NesCanvas.nameMemory[i] = 0;
        NesCanvas.paletteRam[0] = 0x3f;
        NesCanvas.paletteRam[3] = 0x30;
        NesCanvas.ppuMask = 0x0e;
        lastJoypad = 0xff;
        // NSF memory holds RAM only up to 0xC7FF, which is six 8 KB banks: 0x4000 gets bank 5
        // (memory 0xA800), 0x6000 bank 0, and 0x8000-0xFFFF banks 1-4.
        setPrgRamBank(2, 5);
        setPrgRamBank(3, 0);
        setPrgRamBank(4, 1);
        setPrgRamBank(5, 2);
        setPrgRamBank(6, 3);
        setPrgRamBank(7, 4);
        // The init and play addresses are split into low and high bytes to fill their places in
        // the driver.
        int initLow = 0xff & initAddress;
        int initHigh = 0xff & initAddress >> 8;
        int playLow = 0xff & playAddress;
        int playHigh = 0xff & playAddress >> 8;
        // 6502 driver at 0x4700 that jumps to the init and play routines
        byte[] page0 = new byte[] { (byte) 0xA9, 0x05, (byte) 0x8D, 0x06, 0x47,
                0x4C, 0x05, 0x47, (byte) 0xA2, (byte) 0xFF, (byte) 0x9A, (byte) 0xA0, 0x00,
                (byte) 0xA9, 0x00, (byte) 0xA2, 0x00, 0x20,
                (byte) initLow, (byte) initHigh, 0x4C, 0x00, 0x47, 0x20,
                (byte) playLow, (byte) playHigh, 0x4C, 0x00, 0x47 };
        // Written through the slot table, so the driver lands in bank 5 from memory 0xAF00.
        for (int x = 0; x < page0.length; x++) {
            int address = x + 0x4700;
            memory[prgRomTable[address >> 13] + address] = page0[x];
        }
        currentSong = initialSong;
        startSong();
    }

    /**
     * Memory 0xAF0E, 0xAF10 and 0xAF06 are CPU 0x470E, 0x4710 and 0x4706 inside the driver page.
     * They receive the 0-based song number, the TV system bit and 0x08. RAM at 0x0000-0x07FF and
     * 0x6000-0x7FFF is then cleared, the audio engine is reset, and the song banks are reloaded.
     */
    private static final void startSong() {
        memory[0xAF0E] = (byte) (currentSong - 1);
        memory[0xAF10] = (byte) tvSystem;
        memory[0xAF06] = 0x08;
        // fillMemory routes 0x6000-0x7FFF through writeMapperCpu to writeMapped, which stores
        // because prgRamEnabled is true for NSF.
        fillMemory(0x0000, 0x800, 0);
        fillMemory(0x6000, 0x2000, 0);
        AudioEngine.reset();
        // With header banks, each 4 KB slot from 0x8000 gets its listed bank. Otherwise banks 0-7
        // are laid out from loadAddress rounded down to 4 KB. loadNsfBank skips bank numbers past
        // the end.
        for (int i = 0; i < 8; i++) {
            if (hasInitialBanks)
                loadNsfBank(0x8000 + (i << 12), initialBanks[i]);
            else
                loadNsfBank((loadAddress & 0xf000) + (i << 12), i);
        }
    }

    /**
     * Acts only when the watched pad bits change, and only on bits that went from clear to set.
     * 0x80 moves to the next song (songCount wraps to 1), 0x40 moves back (1 wraps to songCount),
     * and 0x08 restarts the song. lastJoypad starts at 0xFF, which masked input never equals, so
     * the first call always draws the screen without changing the song.
     */
    private static final void updateNsfScreen() {
        if ((NesCanvas.padInput & 0xc8) != lastJoypad) {
            boolean isDrawText = lastJoypad == 0xff;
            if ((lastJoypad & 0x80) == 0 && (NesCanvas.padInput & 0x80) != 0) {
                isDrawText = true;
                if (++currentSong > songCount) {
                    currentSong = 1;
                }
                startSong();
            } else if ((lastJoypad & 0x40) == 0 && (NesCanvas.padInput & 0x40) != 0) {
                isDrawText = true;
                if (--currentSong <= 0) {
                    currentSong = songCount;
                }
                startSong();
            } else if ((lastJoypad & 0x08) == 0 && (NesCanvas.padInput & 0x08) != 0) {
                isDrawText = true;
                startSong();
            }
            lastJoypad = NesCanvas.padInput & 0xc8;
            // redraw the screen only when the song changes
            if (isDrawText) {
                // Fills the 32×30 tile area of page 0 with the ' ' glyph before drawing.
                for (int i = 0; i < 0x3C0; i++)
                    NesCanvas.nameMemory[i] = ' ';
                drawText(0x4, 0x2, Strings.getString(160));
                drawText(0x1, 0x5, Strings.getString(161));
                drawText(0x1, 0x6, NSF_SONGNAME_STRING);
                drawText(0x1, 0x9, Strings.getString(162));
                drawText(0x1, 0xa, NSF_ARTISTNAME_STRING);
                drawText(0x1, 0xd, Strings.getString(163));
                drawText(0x1, 0xe, NSF_COPYRIGHT_STRING);
                drawText(0x1, 0x11, Strings.getString(164));
                drawText(
                        0x1,
                        0x12,
                        Strings.formatString(165, new Object[] {
                            Integer.toString(currentSong),
                            Integer.toString(songCount)
                        })
                );
                drawText(0x2, 0x15, Strings.getString(166));
                drawText(0x2, 0x16, Strings.getString(167));
                drawText(0x2, 0x17, Strings.getString(168));
                drawText(0x8, 0x1b, Emulator.appName + " v" + Emulator.majorVersion + "."
                        + Emulator.minorVersion + " "
                        + Emulator.edition);
            }
        }
        // restore the driver byte if the play routine overwrote it
        if (memory[prgRomTable[2] + 0x4706] != 0x08) {
            memory[prgRomTable[2] + 0x4706] = 0x17;
        }
    }

    /**
     * Writes characters straight into page 0 as tile numbers at row × 32 + col, clipped at the
     * right edge, so col 8 allows 24 characters.
     */
    private static final void drawText(int col, int row, String text) {
        final int start = (row << 5) + col;
        int x = Math.min(text.length(), 32 - col);
        for (int i = 0; i < x; i++) {
            NesCanvas.nameMemory[start + i] = text.charAt(i);
        }
    }

    /**
     * Copies a 4 KB song bank from its store at 0xC800 + bank × 0x1000 into the RAM mapped at the
     * target address. A bank number past the last one leaves the target unchanged.
     */
    private static final void loadNsfBank(int address, int bank) {
        if (bank < nsfBankCount) {
            System.arraycopy(memory, 0xc800 + (bank << 12),
                    memory, prgRomTable[address >> 13] + address, 0x1000);
        }
    }

    /**
     * Maps the last 32 KB at power-on.
     */
    private static void initMapper187() {
        setPrgBanks(prgBankCount8k - 4, prgBankCount8k - 3,
                prgBankCount8k - 2, prgBankCount8k - 1);
    }

    /**
     * Answers from the low two bits of registers[3], the last value written anywhere to this
     * mapper; the address is not used.
     */
    private static int readMapper187(int address) {
        switch (registers[3] & 3) {
            case 0:
                return 0x83;
            case 1:
                return 0x83;
            case 2:
                return 0x42;
            case 3:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Stores below 0x8000 record the value in registers[3]. 0x5000 also controls PRG: with bit 7
     * set it overrides the register banks, bit 5 choosing 32 KB from bits 1-4 or a 16 KB bank from
     * bits 0-4 at 0xA000-0xDFFF. With bit 7 clear, registers 10 and 11 return with the last 16 KB
     * fixed.
     */
    private static void writeMapper187Low(int address, int value) {
        registers[3] = value;
        if (address == 0x5000) {
            registers[1] = value;
            if ((value & 0x80) != 0) {
                if ((value & 0x20) != 0) {
                    setPrgRomBank4((value & 0x1e) << 1);
                    setPrgRomBank5(((value & 0x1e) << 1) + 1);
                    setPrgRomBank6(((value & 0x1e) << 1) + 2);
                    setPrgRomBank7(((value & 0x1e) << 1) + 3);
                    return;
                }
                setPrgRomBank5((value & 0x1f) << 1);
                setPrgRomBank6(((value & 0x1f) << 1) + 1);
                return;
            }
            setPrgBanks(registers[10], registers[11], prgBankCount8k - 2, prgBankCount8k - 1);
        }
    }

    private static void writeMapper187(int address, int value) {
        registers[3] = value;
        switch (address) {
            case 0x8000:
            case 0x8003:
                chrSwapMode = true;
                currentRegister = value;
                updateMmc3ChrBanks();
                // registers[8] records whether the command came through 0x8003. A 0x8003 command
                // with the high nibble clear also puts the second-to-last bank at 0xC000.
                if ((registers[8] = address == 0x8003 ? 1 : 0) != 0 && (value & 0xf0) == 0) {
                    setPrgRomBank6(prgBankCount8k - 2);
                }
                return;
            case 0x8001:
                // In 0x8003 mode only commands 42 and 40 act: 42 maps bank 15 at 0xA000, and 40
                // maps bank 23 at 0xC000.
                if (registers[8] != 0) {
                    if (currentRegister == 42) {
                        setPrgRomBank5(15);
                    }
                    if (currentRegister == 40) {
                        setPrgRomBank6(23);
                        return;
                    }
                } else {
                    switch (currentRegister & 7) {
                        case 0:
                            // The 2 KB registers add 256, so they pick 1 KB banks from 256 upward,
                            // always with bit 0 clear.
                            registers[0] = (value & 0xfe) + 256;
                            updateMmc3ChrBanks();
                            return;
                        case 1:
                            registers[2] = (value & 0xfe) + 256;
                            updateMmc3ChrBanks();
                            return;
                        case 2:
                            registers[4] = value;
                            updateMmc3ChrBanks();
                            return;
                        case 3:
                            registers[5] = value;
                            updateMmc3ChrBanks();
                            return;
                        case 4:
                            registers[6] = value;
                            updateMmc3ChrBanks();
                            return;
                        case 5:
                            registers[7] = value;
                            updateMmc3ChrBanks();
                            return;
                        case 6:
                            // PRG registers are ignored while 0x5000 bits 7 and 5 are both set,
                            // which is the 32 KB override.
                            if ((registers[1] & 0xa0) != 0xa0) {
                                registers[10] = value;
                                setPrgRomBank4(value);
                            }
                            return;
                        case 7:
                            if ((registers[1] & 0xa0) != 0xa0) {
                                registers[11] = value;
                                setPrgRomBank5(value);
                            }
                            return;
                        default:
                            break;
                    }
                }
                return;
            case 0xa000:
                if ((value & 1) != 0) {
                    setHorizontalMirroring();
                    return;
                }
                setVerticalMirroring();
                return;
            case 0xa001:
                return;
            case 0xc000:
                irqCounter = value;
                return;
            case 0xc001:
                irqReloadValue = value;
                return;
            case 0xe000:
            case 0xe002:
                irqEnabled = false;
                return;
            case 0xe001:
            case 0xe003:
                irqEnabled = true;
                return;
            default:
                return;
        }
    }

    /**
     * Counts like mapper 4 in clockIrq: post-decrement, fire at an old value of 0, then reload.
     */
    private static boolean clockMapper187Irq(int row, boolean rendering) {
        if (irqEnabled && row < 240 && rendering && irqCounter-- == 0) {
            irqCounter = irqReloadValue;
            return true;
        }
        return false;
    }

    private static void initMapper68() {
        setPrgBanks(0, 1, prgBankCount8k - 2, prgBankCount8k - 1);
    }

    // Sunsoft4: with bit 4 of 0xE000 set, CHR ROM banks are used as name tables.
    private static void writeMapper68(int address, int value) {
        // 0x8000-0xB000 pick 2 KB CHR windows: value × 2 and the following bank.
        int bank = value << 1;
        switch (address & 0xf000) {
            case 0x8000:
                setChrRomBank0(bank);
                setChrRomBank1(bank + 1);
                return;
            case 0x9000:
                setChrRomBank2(bank);
                setChrRomBank3(bank + 1);
                return;
            case 0xa000:
                setChrRomBank4(bank);
                setChrRomBank5(bank + 1);
                return;
            case 0xb000:
                setChrRomBank6(bank);
                setChrRomBank7(bank + 1);
                return;
            case 0xc000:
                // 0xC000 and 0xD000 hold the two name-table ROM banks. 0xE000 bit 4 switches ROM
                // name tables on and bits 0-1 pick the arrangement. All three fall through to
                // reapply the name tables.
                registers[2] = value;
                break;
            case 0xd000:
                registers[3] = value;
                break;
            case 0xe000:
                registers[0] = value & 0x10;
                registers[1] = value & 3;
                break;
            case 0xf000:
                setPrgRomBanks45(value);
                return;
            default:
                break;
        }
        if (registers[0] != 0) {
            // +128 picks from 1 KB bank 128 upward, beyond the first 128 KB of CHR.
            int nameTable0 = registers[2] + 128;
            int nameTable1 = registers[3] + 128;
            // Arrangement 0 pairs tables 0/2 and 1/3 like vertical mirroring, 1 pairs 0/1 and 2/3
            // like horizontal, and 2 and 3 use one bank for all four tables.
            switch (registers[1]) {
                case 0:
                    convertNameTableToRam(0, nameTable0);
                    convertNameTableToRam(1, nameTable1);
                    convertNameTableToRam(2, nameTable0);
                    convertNameTableToRam(3, nameTable1);
                    return;
                case 1:
                    convertNameTableToRam(0, nameTable0);
                    convertNameTableToRam(1, nameTable0);
                    convertNameTableToRam(2, nameTable1);
                    convertNameTableToRam(3, nameTable1);
                    return;
                case 2:
                    convertNameTableToRam(0, nameTable0);
                    convertNameTableToRam(1, nameTable0);
                    convertNameTableToRam(2, nameTable0);
                    convertNameTableToRam(3, nameTable0);
                    return;
                case 3:
                    convertNameTableToRam(0, nameTable1);
                    convertNameTableToRam(1, nameTable1);
                    convertNameTableToRam(2, nameTable1);
                    convertNameTableToRam(3, nameTable1);
                    return;
                default:
                    return;
            }
        }
        // Without ROM name tables, the same two bits select ordinary mirroring.
        switch (registers[1]) {
            case 0:
                setVerticalMirroring();
                return;
            case 1:
                setHorizontalMirroring();
                return;
            case 2:
                setOneScreenMirror();
                return;
            case 3:
                setOneScreenMirror1();
                return;
            default:
                return;
        }
    }
}
