/*
 * Emulates a Z80-based arcade board. ROM images are matched by CRC32 and copied into shared static
 * arrays, and the first reset decodes three-bitplane 8x8 tiles into one value per pixel. Each
 * frame runs the CPU in four slices with an interrupt after each, then redraws the tile map. The
 * CPU reaches program memory, work RAM, video RAM and input ports through the inner BusHandler.
 * Calls must come in the order init, loadNamedRom for each file, reset, then runFrame, because
 * loading fills arrays that init allocates and reset decodes tiles from the loaded data.
 */
package potato.driver.arcade;

import java.io.InputStream;

import potato.cpu.z80.Z80Bus;
import potato.cpu.z80.Z80Cpu;
import potato.driver.MachineBus;
import potato.driver.PotatoDriver;

public class Potato4enraya extends PotatoDriver {

	// binary data
	private byte[] romData = null;

	// rom data as char
	private static char[] z80Roms = null;
	private static char[] gfxRoms1 = null;
	private static char[] colorRoms = null;

	// z80 cpu
	private Z80Bus z80Handler;
	private Z80Cpu z80;

	// input states
	private static int input1 = 0xFD;
	/**
	 * Only input2 and input3 are changed by the key handlers; input1 keeps its initial value and
	 * is returned for port 0.
	 */
	private static int input2 = 0xFF;
	private static int input3 = 0xFF;

	// graphics conversion
	private int[] poffsets = {1024 * 8 * 8, 1024 * 8 * 8 * 2, 0};
	/**
	 * These offsets count bits in gfxRoms1: 65536 and 131072 bits are the planes at bytes 8192 and
	 * 16384, and each tile row spans 8 bits.
	 */
	private int[] xoffsets = {0, 1, 2, 3, 4, 5, 6, 7};
	private int[] yoffsets = {0, 8, 16, 24, 32, 40, 48, 56};

	/**
	 * videoram keeps two chars per cell (low and high tile code), and dirty marks which of the
	 * 1024 cells must be redrawn.
	 */
	private char[] videoram = null;
	private int[] palette = null;
	private char[] gfxdata = null;
	private int[] scrollbuf = null;
	private boolean[] dirty = null;
	private boolean inited = false;

	@Override
	public final int getFrameRate() {
		return 60;
	}

	@Override
	public final int getScreenWidth() {
		return 256;
	}

	@Override
	public final int getScreenHeight() {
		return 224;
	}

	@Override
	public final int getVisibleX() {
		return 0;
	}

	@Override
	public final int getVisibleY() {
		return 0;
	}

	@Override
	public final int getVisibleWidth() {
		return 256;
	}

	@Override
	public final int getVisibleHeight() {
		return 224;
	}

	@Override
	public final int getAudioChannels() {
		return 1;
	}

	@Override
	public final int getDefaultSamplingRate() {
		return 22050;
	}

	@Override
	public final int getDefaultBitDepth() {
		return 16;
	}

	public final int getFlags() {
		return 0;
	}

	public final float getAspectRatio() {
		return 1.0f;
	}

	private static void printBanner() {
		System.out.println("4 En Raya");
		System.out.println("Copyright (c) 1990 IDSA");
	}

	// allocate memory for cpu and video buffers
	private final void allocateBuffers() {
		// z80Roms holds program ROM at 0x0000-0xbfff and work RAM at 0xc000-0xcfff; gfxRoms1 holds
		// three 8 KB bitplanes.
		Potato4enraya.z80Roms = new char[65536];
		Potato4enraya.gfxRoms1 = new char[24576];
		Potato4enraya.colorRoms = new char[32];
		videoram = new char[0x1000];
	}

	// init z80 cpu with its bus handler
	private final void initCpu() {
		z80Handler = new BusHandler();
		z80 = new Z80Cpu((MachineBus) z80Handler, z80Handler, false);
		addCpu(z80);
	}

	// decode gfx roms to build indexed pixmaps
	private final void buildGfxData() {
		// Only entries 0..7 are reached, because decoded pixels have three bits.
		palette = new int[512];
		gfxdata = new char[0x10000];

		int tileBase;

		for (int tile = 0; tile < 1024; ++tile) {

			// tileBase serves twice: as the tile's bit offset inside each plane and as its first
			// pixel index in gfxdata, since both are 64 per tile.
			tileBase = tile * 64;

			int plane, planeBit;
			for (plane = 0; plane < 3; plane++) {
				// Plane 0 supplies pixel bit 4, plane 1 bit 2, plane 2 bit 1.
				planeBit = (1 << (2 - plane));

				final int planeOffset = tileBase + poffsets[plane];

				for (int k1 = 0; k1 < 8; k1++) {
					final int rowOffset = planeOffset + yoffsets[k1];

					// Bits are read most significant first; for tile 1, plane 0, row 2, column 3
					// the bit is 64+65536+16+3 = 65619, so byte 8202 with mask 128>>3 = 16,
					// setting bit 4 of pixel 64+19 = 83.
					for (int k2 = 0; k2 < 8; k2++)
						if ((gfxRoms1[0 + (rowOffset + xoffsets[k2]) / 8] & (128 >> (rowOffset + xoffsets[k2]) % 8)) != 0)
							gfxdata[tileBase + (8 * k1 + k2)] |= planeBit;
				}
			}
		}
	}

	// driver initialization
	@Override
	public final void init() {
		printBanner();
		allocateBuffers();
		initCpu();
	}

	// read rom into buffer and compute its crc
	@Override
	public final void loadRom(InputStream in, int len) {
		try {
			romData = new byte[len];
			system.crc.reset();
			// a single read may return less, so read until the array is full
			in.readNBytes(romData, 0, len);
			system.crc.update(romData);
			crc32 = system.crc.getValue();
		} catch (final Exception ex) {
			System.err.println(" FAILED");
			// a failed read matches no ROM
			crc32 = 0;
		}
	}

	// copy data from rom buffer into internal arrays at right offsets
	@Override
	public final void loadNamedRom(String name, InputStream in, int len) {
		System.out.print("Loading rom " + name + " (" + len + " bytes)...");
		loadRom(in, len);

		int k = 0;

		// crc32 is cast to int so the cases can list signed values; program ROMs land at 0x0000
		// and 0x8000, graphics ROMs at plane offsets 0, 8192 and 16384, and unmatched files are
		// skipped.
		switch ((int) crc32) {
			case -820194991:
				for (int i = 0; i < 32768; i++) {
					// Adding 256 and masking maps the signed byte to 0..255, so -1 becomes 255.
					z80Roms[k++] = (char) ((romData[i] + 256) & 0xff);
				}
				System.out.println(" OK");
				return;
			case -101966873:
				k = 32768;
				for (int i = 0; i < 16384; i++) {
					z80Roms[k++] = (char) ((romData[i] + 256) & 0xff);
				}
				System.out.println(" OK");
				return;
			case 722089875:
				k = 8192;
				for (int i = 0; i < 8192; i++) {
					gfxRoms1[k++] = (char) ((romData[i] + 256) & 0xff);
				}
				System.out.println(" OK");
				return;
			case -158070730:
				k = 16384;
				for (int i = 0; i < 8192; i++) {
					gfxRoms1[k++] = (char) ((romData[i] + 256) & 0xff);
				}
				System.out.println(" OK");
				return;
			case -591584430:
				for (int i = 0; i < 32; i++) {
					colorRoms[k++] = (char) ((romData[i] + 256) & 0xff);
				}
				System.out.println(" OK");
				return;
			case -2013715118:
				for (int i = 0; i < 8192; i++) {
					gfxRoms1[k++] = (char) ((romData[i] + 256) & 0xff);
				}
				System.out.println(" OK");
				return;
			default:
				System.out.println(" IGNORED");
		}
	}

	private final void buildPalette() {
		int b, r, g;
		for (int k = 0; k < 512; k++) {
			// Bit 0 selects full red, bit 1 green, bit 2 blue; index 5 gives 0xFF00FF.
			r = (k & 1) * 255;
			g = ((k >> 1) & 1) * 255;
			b = ((k >> 2) & 1) * 255;

			palette[k] = (r << 16) | (g << 8) | (b);
		}
	}

	@Override
	public final void reset() {
		// Tile decoding reads gfxRoms1, so it is deferred to the first reset after all ROM files
		// are loaded.
		if (!inited) {
			buildGfxData();
			allocateScrollBuffers();
			inited = true;
		}
		buildPalette();
		z80.reset();
	}

	private final void writeVideoRam(int offset, int data) {
		// The 4 KB window is four banks of the same 1024 cells; bits 10-11 become the high code
		// byte, so writing 0x25 at offset 0x805 sets cell 5 to code 0x225.
		videoram[(offset & 0x3ff) * 2] = (char) data;
		videoram[((offset & 0x3ff) * 2) + 1] = (char) ((offset & 0xc00) >> 10);
		dirty[(offset & 0x3ff)] = true;

	}

	private final void allocateScrollBuffers() {
		scrollbuf = new int[0x10000];
		dirty = new boolean[1024];
	}

	private final void renderScreen() {
		for (int row = 0; row < 32; row++) {
			for (int col = 0; col < 32; col++) {
				final int tile_index = (32 * row) + col;
				// dirty is allocated on the first reset, so a video write before then would
				// throw.
				if (dirty[tile_index]) {
					dirty[tile_index] = false;

					// The code indexes 64-pixel tiles in gfxdata, so it must stay below 1024.
					final int code = videoram[tile_index * 2] + (videoram[(tile_index * 2) + 1] << 8);

					for (int y = 0; y < 8; y++) {
						for (int x = 0; x < 8; x++) {
							final char c = gfxdata[(code * 64) + (8 * y + x)];
							scrollbuf[256 * ((row * 8) + y) + ((col * 8) + x)] = palette[c];
						}
					}
				}
			}
		}

		int k = 0;
		// Rows 16..239 of the 256-row buffer give the 224 visible lines, skipping the top 16.
		for (int y = 16; y <= 239; y++) {
			for (int x = 0; x <= 255; x++) {
				pixels[k++] = scrollbuf[256 * y + x];
			}
		}
	}

	@Override
	public final void runFrame(int scanline, boolean render) {
		// Four slices of 16666 cycles give 66664 cycles per frame, about 4 million per second at
		// 60 frames.
		z80.execute(16666);
		z80.interrupt(0);
		z80.execute(16666);
		z80.interrupt(0);
		z80.execute(16666);
		z80.interrupt(0);
		z80.execute(16666);
		z80.interrupt(0);
		renderScreen();
	}

	@Override
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
			case P1_BUTTON_2:
				// Pressed keys clear a bit and released keys set it, so these bits are active low
				// as the game reads them.
				input2 |= 0x40;
				break;

			case P1_RIGHT:
				input2 |= 0x20;
				break;

			case P1_BUTTON_1:
				input2 |= 0x04;
				break;

			case P1_LEFT:
				input2 |= 0x02;
				break;

			case P1_START:
				input3 |= 0x40;
				break;
			case P1_COIN:
				input3 |= 0x02;
				break;
		}
	}

	@Override
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case P1_BUTTON_2:
				input2 &= ~0x40;
				break;

			case P1_RIGHT:
				input2 &= ~0x20;
				break;

			case P1_BUTTON_1:
				input2 &= ~0x04;
				break;

			case P1_LEFT:
				input2 &= ~0x02;
				break;

			case P1_START:
				input3 &= ~0x40;
				break;

			case P1_COIN:
				input3 &= ~0x02;
				break;
		}
	}

	/**
	 * Implements z80 bus handler and i/o ports.
	 */
	public final class BusHandler implements Z80Bus, MachineBus {

		// read byte from memory
		@Override
		public final int read(int address) {
			// Reads in 0xc000..0xcfff return what write stored there, since z80Roms also
			// serves as work RAM.
			if (address >= 0 && address <= 0xbfff) {
				return z80Roms[address];
			} else if (address >= 0xc000 && address <= 0xcfff) {
				return z80Roms[address];
			} else if (address >= 0xd000 && address <= 0xffff) {
				// Video RAM is not read back through this handler, so reads from 0xd000 up return
				// 0.
				return 0;
			} else {
				System.err.println("OUPS READ8 AT " + Integer.toHexString(address));
				return 0;
			}
		}

		// write byte to memory
		@Override
		public final void write(int address, int data) {
			if (address >= 0 && address <= 0xbfff) {
				// rom area, writes are ignored
			} else if (address >= 0xc000 && address <= 0xcfff) {
				z80Roms[address] = (char) data;
			} else if (address >= 0xd000 && address <= 0xdfff) {
				// Offsets 0..0xfff go to writeVideoRam, which marks the cell dirty for the next
				// renderScreen.
				writeVideoRam(address - 0xd000, data);
			} else {
				// Writes at 0xe000 and above, or outside 0..0xffff, reach this branch.
				System.err.println("OUPS WRITE8 " + Integer.toHexString(data) + " AT " + Integer.toHexString(address));
			}

		}

		// read i/o port
		@Override
		public final int readPort(int port) {
			// Only the low byte of the port selects the input, so ports 0x0100 and 0x0000 read the
			// same value.
			final int p2 = port & 0xff;

			if (p2 == 0x00) {
				return input1;
			} else if (p2 == 0x01) {
				return input2;
			} else if (p2 == 0x02) {
				return input3;
			} else {
				System.err.println("OUPS IN PORT " + Integer.toHexString(p2));
				return 0xFF;
			}
		}

		// write i/o port
		@Override
		public final void writePort(int port, int data) {
			final int p2 = port & 0xff;

			if (p2 == 0x23) {
				// ignored
			} else if (p2 == 0x33) {
				// ignored
			} else {
				System.err.println("OUPS OUT " + Integer.toHexString(data) + " PORT " + Integer.toHexString(p2));
			}
		}

	};

}
