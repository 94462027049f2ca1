/*
 * Emulates a single-Z80 arcade board with two 8x8 tile layers. ROM images are matched by CRC32 and
 * copied into code, tile and color arrays. The first reset decodes the tiles and allocates the
 * layer buffers, and every reset rebuilds the palette and resets the CPU. Each runFrame runs the
 * CPU, raises an interrupt when enabled, then renders. The inner bus class routes CPU memory and
 * port traffic into the tile RAMs, dirty flags, scroll, control and input state that renderFrame
 * reads. init must come before loading, and reset must come before the first runFrame, since the
 * CPU, tile data and buffers are created in that order.
 */
package potato.driver.arcade;

import java.io.InputStream;

import potato.cpu.z80.Z80Bus;
import potato.cpu.z80.Z80Cpu;
import potato.driver.MachineBus;
import potato.driver.PotatoDriver;

public class PotatoBankp extends PotatoDriver
{
    /* Misc memory */
    private byte romData[] = null;

    /* Memory regions */
    private static char z80Roms[] = null;
    /**
     * The static arrays are shared by all instances, and allocateMemory replaces them. gfxRoms1
     * holds 0x400 foreground tiles of 16 bytes each with two planes. gfxRoms2 holds three
     * 0x4000-byte planes for 0x800 background tiles of 8 bytes each.
     */
    private static char gfxRoms1[] = null;
    private static char gfxRoms2[] = null;
    /**
     * 0x220 bytes: 32 palette bytes at 0, 256 foreground color bytes at 32 and 256 background
     * color bytes at 288.
     */
    private static char colorRoms[] = null;

    /* CPU emulation */
    private Z80Bus z80Handler;
    private Z80Cpu z80;
    /**
     * Set by bit 4 of the control port; when false runFrame skips the interrupt.
     */
    private boolean enableint = true;

    /* Inputs */
    private static int input1 = 0;
    private static int input2 = 0;
    private static int input3 = 0;
    /**
     * Input bits are active high: keyPressed sets them and keyReleased clears them. input4 is only
     * read through port 4, and no key changes it, so it stays 0xc0.
     */
    private static int input4 = 0xc0;

    /* Gfx decoding */
    private int[] poffsets1 =
        {
            0, 4
        };
    /**
     * Bit numbers count from the most significant bit of a tile's first byte, so offset 3 tests
     * mask 0x10 of that byte. Pixels 0-3 come from the byte 8 further on, and pixels 4-7 come from
     * the first byte. poffsets1 shifts by 4 bits, so plane 0 reads the high nibble and plane 1
     * reads the low nibble.
     */
    private int[] xoffsets1 =
        { 8*8+3,  8*8+2,  8*8+1,  8*8+0,  3,  2,  1,  0 };
    /**
     * Each row advances one byte. A tile's stride is 8*8*2 bits (16 bytes), set in decodeGraphics.
     */
    private int[] yoffsets1 =
        { 0*8,1*8,2*8,3*8,4*8,5*8,6*8,7*8 };

    /**
     * The planes are 1024*8*8*2 bits (0x4000 bytes) apart, which matches the three 8K-pair regions
     * filled into gfxRoms2.
     */
    private int poffsets2[] =
        { 0*8,1024*8*8*2,1024*8*8*2*2 };
    /**
     * Offset 7 is the least significant bit, so pixel 0 comes from mask 0x01 and pixel 7 from mask
     * 0x80.
     */
    private int xoffsets2[] =
        { 7,6,5,4,3,2,1,0 };
    private int yoffsets2[] =
        { 0*8,1*8,2*8,3*8,4*8,5*8,6*8,7*8 };

    /* Video memory */
    private char videoram[] = null;
    /**
     * Each RAM holds 0x400 bytes, one per cell of a 32x32 tile map. A cell index is also the index
     * into the matching dirty array.
     */
    private char colorram[] = null;
    private char bankp_videoram2[] = null;
    private char bankp_colorram2[] = null;

    /* Palette/gfx memory */
    private int[] palette = null;
    /**
     * One char per pixel, at tile*64 + 8*y + x. gfxdata1 pens range from 0 to 3 and gfxdata2 pens
     * from 0 to 7.
     */
    private char gfxdata1[] = null;
    private char gfxdata2[] = null;

    /* Video buffers */
    private int[] bg_scrollbuf = null;
    /**
     * The scroll buffers hold RGB for a 256x256 layer. A prio entry is true where the pixel's
     * color-table entry is 0, and composition treats those pixels as see-through.
     */
    private boolean[] bg_priobuf = null;
    private int[] bg_colortable = null;
    private boolean[] bg_dirty = null;
    private int[] fg_scrollbuf = null;
    private boolean[] fg_priobuf = null;
    private int[] fg_colortable = null;
    private boolean[] fg_dirty = null;

    /* Draw variables */
    private int priority = 0;
    /**
     * scrollx is applied only to the foreground layer when composing. priority selects one of four
     * composition modes.
     */
    private int scrollx = 0;

    /* Initilized ? */
    private boolean inited = false;

    /* General */
    @Override
    public final int getFrameRate()
    {
        return 60;
    }

    @Override
    public final int getVisibleHeight()
    {
        // The visible and screen sizes match the 224x224 window that renderFrame copies out of the
        // 256x256 layers.
        return 224;
    }

    @Override
    public final int getVisibleWidth()
    {
        return 224;
    }

    @Override
    public final int getVisibleX()
    {
        return 0;
    }

    @Override
    public final int getVisibleY()
    {
        return 0;
    }

    @Override
    public final int getScreenWidth()
    {
        return 224;
    }

    @Override
    public final int getScreenHeight()
    {
        return 224;
    }

    @Override
    public final int getAudioChannels()
    {
        return 1;
    }

    @Override
    public final int getDefaultSamplingRate()
    {
        return 22050;
    }

    @Override
    public final int getDefaultBitDepth()
    {
        return 16;
    }

    public final int getDriverFlags()
    {
        return 0;
    }

    public final float getAspectRatio()
    {
        return 1.0f;
    }

    /* Init the driver */
    private static void printCredits()
    {
        System.out.println("Bank Panic");
        System.out.println("Copyright (c) 1984 [Sanritsu] Sega");
    }

    private final void allocateMemory()
    {
        // The 64K array spans the whole CPU address space. Its 0xe000-0xefff part also serves as
        // writable RAM through the bus.
        z80Roms = new char[0x10000];
        gfxRoms1 = new char[0x4000];
        gfxRoms2 = new char[0xc000];
        colorRoms = new char[0x220];
        videoram = new char[0x400];
        colorram = new char[0x400];
        bankp_videoram2 = new char[0x400];
        bankp_colorram2 = new char[0x400];
    }

    /* Create the CPU core */
    private final void initCpu()
    {
        z80Handler = new BankpBus();
        // One bus object is passed for both the memory and the port roles.
        z80 = new Z80Cpu((MachineBus) z80Handler, z80Handler, false);
        addCpu(z80);
    }

    /* Graphics */
    private final void decodeGraphics()
    {
        // The palette and the color tables are allocated here, so updatePalette may run only after
        // decodeGraphics.
        palette = new int[32];
        fg_colortable = new int[128];
        bg_colortable = new int[128];

        // Foreground character decoding
        gfxdata1 = new char[0x400*8*8];

        // Converts planar bits into one pen per pixel by ORing a mask for each plane. Plane 0
        // gives mask 2 and plane 1 gives mask 1. For tile 1, row 0, pixel 0, plane 0, the bit
        // offset is 128+67=195, which is byte 24, mask 0x10. The arrays are freshly allocated, so
        // the ORs start from zero.
        for (int gfxtile=0; gfxtile<0x400; gfxtile++)
        {
            int gfxoffs_base = (gfxtile * (8*8*2));

            for (int gfxbit=0; gfxbit<2; gfxbit++)
            {
                int gfxbit_mask = (1 << (2 - gfxbit - 1));
                int srcoffs_base = gfxoffs_base + poffsets1[gfxbit];

                for (int y=0; y<8; y++)
                {
                    int srcoffs = srcoffs_base + yoffsets1[y];

                    for (int x=0; x<8; x++)
                    {
                        int dstoffs = srcoffs + xoffsets1[x];

                        if ((((gfxRoms1[0 + (dstoffs / 8)]) << (dstoffs % 8)) & (1 << 7)) != 0)
                            gfxdata1[((gfxtile * 8*8) + (8*y + x))] |=
                                gfxbit_mask;
                    }
                }
            }
        }

        // Background tile decoding
        gfxdata2 = new char[0x800*8*8];

        // Same scheme with three planes: plane 0 gives mask 4, plane 1 mask 2 and plane 2 mask 1.
        // Each tile is 8 bytes per plane.
        for (int gfxtile=0; gfxtile<0x800; gfxtile++)
        {
            int gfxoffs_base = (gfxtile * (8*8));

            for (int gfxbit=0; gfxbit<3; gfxbit++)
            {
                int gfxbit_mask = (1 << (3 - gfxbit - 1));
                int srcoffs_base = gfxoffs_base + poffsets2[gfxbit];

                for (int y=0; y<8; y++)
                {
                    int srcoffs = srcoffs_base + yoffsets2[y];

                    for (int x=0; x<8; x++)
                    {
                        int dstoffs = srcoffs + xoffsets2[x];

                        if ((((gfxRoms2[0 + (dstoffs / 8)]) << (dstoffs % 8)) & (1 << 7)) != 0)
                            gfxdata2[((gfxtile * 8*8) + (8*y + x))] |=
                                gfxbit_mask;
                    }
                }
            }
        }
    }

    /* Mandatory methods */
    @Override
    public final void init()
    {
        // No ROM has been loaded yet, so tile decoding and buffer allocation wait until reset.
        printCredits();
        allocateMemory();
        initCpu();
    }

    @Override
    public final void loadRom(final InputStream inputStream, final int size)
    {
        try
        {
            // A new buffer is made for each ROM. If the stream ends early, the unread tail stays
            // zero and is still included in the CRC.
            romData = new byte[size];

            system.crc.reset();
            // Read until the buffer is full, a single read may return less
            int offset = 0;
            while (offset < size)
            {
                int count = inputStream.read(romData, offset, size - offset);
                if (count < 0)
                    break;
                offset += count;
            }
            system.crc.update(romData);

            crc32 = system.crc.getValue();
        }
        catch (final Exception ex)
        {
            // crc32 is 0 here, which no case in loadNamedRom matches, so the caller then also
            // prints IGNORED and copies nothing.
            System.err.println(" FAILED");
            // A failed read matches no ROM.
            crc32 = 0;
            return;
        }
    }

    @Override
    public final void loadNamedRom(final String romName, final InputStream inputStream,
                                   final int size)
    {
        int index;
        System.out.print("Loading rom " + romName + " (" + size + " bytes)...");
        loadRom(inputStream, size);

        // Casting crc32 to int makes CRCs above 0x7fffffff show up as negative labels. Each case
        // copies a fixed count from romData, so the image must be at least that long. Each byte is
        // mapped to 0-255 by adding 256 and masking; for example, -1 becomes 255.
        switch ((int) crc32)
        {
        // The six 8K gfxRoms2 cases land at 0, 8192, 16384, 24576, 32768 and 40960, which together
        // fill the 0xc000 array.
        case -1249203974:
            index = 16384;
            for (int i=0; i<8192; i++)
                gfxRoms2[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case -993753205:
            index = 0;
            for (int i=0; i<8192; i++)
                gfxRoms2[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case 446922702:
            index = 24576;
            for (int i=0; i<8192; i++)
                gfxRoms2[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case 1067661281:
            index = 40960;
            for (int i=0; i<8192; i++)
                gfxRoms2[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case 99854439:
            index = 32768;
            for (int i=0; i<8192; i++)
                gfxRoms2[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case -1585355359:
            index = 8192;
            for (int i=0; i<8192; i++)
                gfxRoms2[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        // The two 8K gfxRoms1 cases, at 8192 and 0, fill the 0x4000 array.
        case -904672495:
            index = 8192;
            for (int i=0; i<8192; i++)
                gfxRoms1[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case -1359787373:
            index = 0;
            for (int i=0; i<8192; i++)
                gfxRoms1[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        // The code images fill 0-0x3fff, 0x4000-0x7fff, 0x8000-0xbfff and 0xc000-0xdfff, which is
        // exactly the range the bus treats as read-only.
        case -1203741384:
            index = 32768;
            for (int i=0; i<16384; i++)
                z80Roms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case -761588328:
            index = 16384;
            for (int i=0; i<16384; i++)
                z80Roms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case -913653248:
            index = 49152;
            for (int i=0; i<8192; i++)
                z80Roms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        case 71652024:
            index = 0;
            for (int i=0; i<16384; i++)
                z80Roms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff);

            System.out.println(" OK");
            break;
        // The three color images land at 0, 32 and 288, matching the offsets updatePalette reads.
        case -344930898:
            index = 0;
            for (int i=0; i<32; i++)
                colorRoms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff); // Palette

            System.out.println(" OK");
            break;
        case 181182465:
            index = 32;
            for (int i=0; i<256; i++)
                colorRoms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff); // Foreground colors

            System.out.println(" OK");
            break;
        case -449073189:
            index = 288;
            for (int i=0; i<256; i++)
                colorRoms[index++] =
                    (char) ((((int) romData[i]) + 256) & 0xff); // Background colors

            System.out.println(" OK");
            break;
        default:
            System.out.println(" IGNORED");
            return;
        }
    }

    /* Palette */
    private final void updatePalette()
    {
        // Bits 0-2 give red and bits 3-5 give green, weighted 0x21, 0x47 and 0x97, so that all
        // three bits set reach 0xff. Bits 6-7 give blue, weighted 0x47 and 0x97, so blue peaks at
        // 0xde. For example, byte 0xff gives 0xffffde.
        for (int colors=0,i=0; i<32; i++)
        {
            int r = 0x21 * ((colorRoms[colors] >> 0) & 0x1)
                + 0x47 * ((colorRoms[colors] >> 1) & 0x1)
                + 0x97 * ((colorRoms[colors] >> 2) & 0x1);
            int g = 0x21 * ((colorRoms[colors] >> 3) & 0x1)
                + 0x47 * ((colorRoms[colors] >> 4) & 0x1)
                + 0x97 * ((colorRoms[colors] >> 5) & 0x1);
            int b = 0x47 * ((colorRoms[colors] >> 6) & 0x1)
                + 0x97 * ((colorRoms[colors] >> 7) & 0x1);

            palette[i] = ((r << 16) | (g << 8) | b);

            colors++;
        }
        // Only the low nibble of the first 128 bytes in each table is kept. Table values therefore
        // range from 0 to 15 and reach only the first 16 palette entries.
        for (int colors=32,i=0; i<128; i++)
        {
            fg_colortable[i] = colorRoms[colors++] & 0xf;
        }
        for (int colors=288,i=0; i<128; i++)
        {
            bg_colortable[i] = colorRoms[colors++] & 0xf;
        }
    }

    /* Update a frame */
    @Override
    public final void reset()
    {
        // Tile decoding and layer buffers are created on the first reset, after all ROMs are
        // loaded; decoding earlier would read empty ROM arrays.
        if (!inited)
        {
            decodeGraphics();
            allocateBuffers();

            inited = true;
        }

        // The palette is rebuilt at every reset from colorRoms.
        updatePalette();

        // The CPU is reset here, and execution happens in runFrame.
        z80.reset();
    }

    /* Handlers */
    private final void setScrollX(final int value)
    {
        // Values are stored whole, and composition uses them modulo 256.
        scrollx = value;
    }

    private final void writeVideoRam(final int address, final int value)
    {
        // A write with an unchanged value leaves the tile clean. Video and color writes share one
        // dirty flag per cell. fg_dirty exists only after the first reset.
        if (videoram[address] != value)
        {
            videoram[address] = (char) value;
            fg_dirty[address] = true;
        }
    }

    private final void writeColorRam(final int address, final int value)
    {
        if (colorram[address] != value)
        {
            colorram[address] = (char) value;
            fg_dirty[address] = true;
        }
    }

    private final void writeBgVideoRam(final int address, final int value)
    {
        // Same rule for the background layer, using bg_dirty.
        if (bankp_videoram2[address] != value)
        {
            bankp_videoram2[address] = (char) value;
            bg_dirty[address] = true;
        }
    }

    private final void writeBgColorRam(final int address, final int value)
    {
        if (bankp_colorram2[address] != value)
        {
            bankp_colorram2[address] = (char) value;
            bg_dirty[address] = true;
        }
    }

    private final void setControl(final int value)
    {
        // Bits 0-1 select the priority mode, bit 4 enables the frame interrupt, and other bits are
        // ignored. For example, 0x12 gives priority 2 with the interrupt on.
        priority = value & 0x3;
        enableint = ((value & 0x10) >> 4) != 0;
    }

    /* Graphics memory */
    private final void allocateBuffers()
    {
        // Each 256x256 buffer is 32x32 tiles of 8x8 pixels. New dirty arrays are all false, so a
        // cell that is never written keeps zero pixels.
        bg_scrollbuf = new int[0x100*0x100];
        bg_priobuf = new boolean[0x100*0x100];
        bg_dirty = new boolean[0x400];
        fg_scrollbuf = new int[0x100*0x100];
        fg_priobuf = new boolean[0x100*0x100];
        fg_dirty = new boolean[0x400];
    }

    /* Frame generation */
    private final void renderFrame()
    {
        // Pass one redraws only dirty cells into the layer buffers. Cell i = 32*row + column
        // writes pixels from (column*8, row*8) onward, with a 256-pixel stride.
        for (int sy8=0; sy8<32; sy8++)
        {
            for (int sx8=0; sx8<32; sx8++)
            {
                int i = 32 * sy8 + sx8;

                if (bg_dirty[i])
                {
                    bg_dirty[i] = false;

                    int offset = i;
                    // The background code adds color bits 0-2 as the high part, giving 0 to 2047
                    // to match 0x800 tiles. Bits 4-7 pick one of 16 color groups of 8 entries, and
                    // bit 3 flips horizontally. For example, video 0x10 with color 0x35 gives code
                    // 1296, color 3, base 24 and no flip.
                    int code = (int) bankp_videoram2[offset] + 256 * (bankp_colorram2[offset] & 0x07);
                    int color = (int) bankp_colorram2[offset] >> 4;
                    int flipx = (bankp_colorram2[offset] & 0x08) != 0 ? 1 : 0;
                    int colorbase = (color << 3);

                    if (flipx != 0)
                    {
                        for (int y=0; y<8; y++)
                        {
                            for (int x=0; x<8; x++)
                            {
                                int ptColor = bg_colortable[colorbase + (gfxdata2[(code * (8*8)) + (8*y + x)])];
                                // Under flip, source pixel x goes to column 7-x within the tile.
                                bg_scrollbuf[(256 * ((sy8*8) + y)) + ((sx8*8) + (7 - x))] = palette[ptColor];
                                bg_priobuf[(256 * ((sy8*8) + y)) + ((sx8*8) + (7 - x))] = (ptColor == 0);
                            }
                        }
                    }
                    else
                    {
                        for (int y=0; y<8; y++)
                        {
                            for (int x=0; x<8; x++)
                            {
                                int ptColor = bg_colortable[colorbase + (gfxdata2[(code*(8*8)) + (8*y + x)])];
                                bg_scrollbuf[(256 * ((sy8*8) + y)) + ((sx8*8) + x)] = palette[ptColor];
                                bg_priobuf[(256 * ((sy8*8) + y)) + ((sx8*8) + x)] = (ptColor == 0);
                            }
                        }
                    }
                }

                if (fg_dirty[i])
                {
                    fg_dirty[i] = false;

                    int offset = i;
                    // The foreground code adds color bits 0-1 as the high part, giving 0 to 1023.
                    // Bits 3-7 pick one of 32 groups of 4 entries, and bit 2 flips. For example,
                    // color 0x2d gives high part 1, flip on, color 5 and base 20.
                    int code = (int) videoram[offset] + 256 * ((colorram[offset] & 0x03) >> 0);
                    int attr = (int) colorram[offset];
                    int color = attr >> 3;
                    int flipx = (colorram[offset] & 0x04) != 0 ? 1 : 0;
                    int colorbase = (color << 2);

                    if (flipx != 0)
                    {
                        for (int y=0; y<8; y++)
                        {
                            for (int x=0; x<8; x++)
                            {
                                int ptColor = fg_colortable[colorbase + (gfxdata1[(code*(8*8)) + (8*y + x)])];
                                fg_scrollbuf[(256 * ((sy8*8) + y)) + ((sx8*8) + (7 - x))] = palette[ptColor];
                                fg_priobuf[(256 * ((sy8*8) + y)) + ((sx8*8) + (7 - x))] = (ptColor == 0);
                            }
                        }
                    }
                    else
                    {
                        for (int y=0; y<8; y++)
                        {
                            for (int x=0; x<8; x++)
                            {
                                int ptColor = fg_colortable[colorbase + (gfxdata1[(code*(8*8)) + (8*y + x)])];
                                fg_scrollbuf[(256 * ((sy8*8) + y)) + ((sx8*8) + x)] = palette[ptColor];
                                fg_priobuf[(256 * ((sy8*8) + y)) + ((sx8*8) + x)] = (ptColor == 0);
                            }
                        }
                    }
                }
            }
        }

        // Pass two copies rows 16-239 and columns 24-247, writing 224*224 = 50176 pixels in row
        // order, so pixels must hold at least that many.
        int index = 0;
        int i = 0, j = 0, k = 0;

        // Mode 0 shows the background only, and mode 3 shows the foreground only. Mode 1 puts the
        // foreground over the background except where the foreground is see-through. Mode 2 puts
        // the background over the foreground except where the background is see-through.
        switch (priority)
        {
        case 0:
            for (i=16; i<=(16+0xdf); i++)
            {
                for (j=24; j<=(24+0xdf); j++)
                {
                    k = bg_scrollbuf[(256 * i + j)];
                    pixels[index++] = k;
                }
            }
            break;
        case 1:
            for (i=16; i<=(16+0xdf); i++)
            {
                for (j=24; j<=(24+0xdf); j++)
                {
                    // This reduces to 256*i + (j+scrollx)%256, so the foreground wraps within the
                    // same row; with scrollx 250 and j 24, the read column is 18. The background
                    // index is never scrolled.
                    k = (256 * i + j) - j + ((j + scrollx) % 256);
                    pixels[index++] =
                        (fg_priobuf[k]) ? (bg_scrollbuf[(256 * i + j)]) :
                        (fg_scrollbuf[k]);
                }
            }
            break;
        case 2:
            for (i=16; i<=(16+0xdf); i++)
            {
                for (j=24; j<=(24+0xdf); j++)
                {
                    k = (256 * i + j) - j + ((j + scrollx) % 256);
                    pixels[index++] =
                        (bg_priobuf[(256 * i + j)]) ? (fg_scrollbuf[k]) :
                        (bg_scrollbuf[(256 * i + j)]);
                }
            }
            break;
        case 3:
            for (i=16; i<=(16+0xdf); i++)
            {
                for (j=24; j<=(24+0xdf); j++)
                {
                    k = fg_scrollbuf[(256 * i + j) - j + ((j + scrollx) % 256)];
                    pixels[index++] = k;
                }
            }
            break;
        }
    }

    /* Key handlers */
    @Override
    public final void keyPressed(final int key)
    {
        // The input fields are static, so all instances share key state.
        switch (key)
        {
        case P1_RIGHT:
            input1 |= 0x2;
            break;
        case P1_LEFT:
            input1 |= 0x8;
            break;
        case P1_BUTTON_1:
            input1 |= 0x10;
            break;
        case P1_COIN:
            input1 |= 0x20;
            break;
        case P1_START:
            input2 |= 0x20;
            break;
        case P1_BUTTON_2:
            input1 |= 0x80;
            break;
        case P1_BUTTON_3:
            input3 |= 0x1;
            break;
        }
    }

    @Override
    public final void keyReleased(final int key)
    {
        switch (key)
        {
        case P1_RIGHT:
            input1 &= ~(0x2);
            break;
        case P1_LEFT:
            input1 &= ~(0x8);
            break;
        case P1_BUTTON_1:
            input1 &= ~(0x10);
            break;
        case P1_COIN:
            input1 &= ~(0x20);
            break;
        case P1_START:
            input2 &= ~(0x20);
            break;
        case P1_BUTTON_2:
            input1 &= ~(0x80);
            break;
        case P1_BUTTON_3:
            input3 &= ~(0x1);
            break;
        }
    }

    /* VBL */
    @Override
    public final void runFrame(final int scanline, final boolean render)
    {
        // The CPU runs its full budget before the interrupt, and rendering happens last, so each
        // frame shows every tile write made during that run.
        z80.execute(0xfbc4);
        if (enableint)
            z80.interrupt(0);
        renderFrame();
    }

    /* CPU Bus */
    public final class BankpBus implements Z80Bus, MachineBus
    {
        public final int read(final int address)
        {
            // The first two ranges together read 0-0xefff straight from z80Roms. With the later
            // ranges, this covers every address from 0 to 0xffff, so the error line is reached
            // only for addresses outside 16 bits.
            if ((address >= 0x0000) && (address <= 0xdfff))
                return (int) z80Roms[address];
            if ((address >= 0xe000) && (address <= 0xefff))
                return (int) z80Roms[address];
            if ((address >= 0xf000) && (address <= 0xf3ff))
                return videoram[(address - 0xf000)];
            if ((address >= 0xf400) && (address <= 0xf7ff))
                return colorram[(address - 0xf400)];
            if ((address >= 0xf800) && (address <= 0xfbff))
                return bankp_videoram2[(address - 0xf800)];
            if ((address >= 0xfc00) && (address <= 0xffff))
                return bankp_colorram2[(address - 0xfc00)];

            System.err.println("OUPS READ8 AT " + Integer.toHexString(address));
            return 0;
        }

        public final void write(final int address, final int value)
        {
            if ((address >= 0x0000) && (address <= 0xdfff))
                return; /* ROM, writes ignored */
            // Only this block of z80Roms accepts writes, and those bytes then read back through
            // read.
            if ((address >= 0xe000) && (address <= 0xefff))
            {
                z80Roms[address] = (char) value;
                return;
            }
            if ((address >= 0xf000) && (address <= 0xf3ff))
            {
                writeVideoRam((address - 0xf000), value);
                return;
            }
            if ((address >= 0xf400) && (address <= 0xf7ff))
            {
                writeColorRam((address - 0xf400), value);
                return;
            }
            if ((address >= 0xf800) && (address <= 0xfbff))
            {
                writeBgVideoRam((address - 0xf800), value);
                return;
            }
            if ((address >= 0xfc00) && (address <= 0xffff))
            {
                writeBgColorRam((address - 0xfc00), value);
                return;
            }

            System.err.println("OUPS WRITE8 " + Integer.toHexString(value) + " AT "
                               + Integer.toHexString(address));
        }

        public final int readPort(final int port)
        {
            // Only the low 8 bits of the port are decoded. Ports 3 and 5-255 read as 0xff.
            switch ((port & 0xff))
            {
            case 0:
                return input1;
            case 1:
                return input2;
            case 2:
                return input3;
            case 4:
                return input4;
            }

            return 0xff;
        }

        public final void writePort(final int port, final int value)
        {
            // Writes to any port other than 5 and 7 are ignored.
            switch ((port & 0xff))
            {
            case 5:
                setScrollX(value);
                break;
            case 7:
                setControl(value);
                break;
            }
        }
    }
}
