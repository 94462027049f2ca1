/*
 * Emulates a single-Z80 machine that draws two 32x32 maps of 8x8 four-plane tiles. loadNamedRom
 * sends ROM images, chosen by CRC-32, into program, interleaved graphics and sound arrays. The
 * first reset decodes graphics into one pen per byte and allocates the layer caches. CPU writes
 * through NewsBus to the foreground, background, palette and picture-select registers mark tiles
 * dirty. Each runFrame runs the CPU and raises an interrupt, then renderTiles redraws only dirty
 * tiles into 256x256 caches and composites foreground over background into the 256x224 output.
 * Call init before loading and reset, and load both graphics images before the first reset,
 * because decoding happens only then.
 */
package potato.driver.arcade;

import java.io.InputStream;
import java.util.Arrays;

import potato.cpu.z80.Z80Bus;
import potato.cpu.z80.Z80Cpu;
import potato.driver.MachineBus;
import potato.driver.PotatoDriver;

public class PotatoNews extends PotatoDriver {

	private byte[] romData;
	
	/**
	 * 64 KB Z80 address space; 0x0000-0x7fff holds the program, and NewsBus also uses
	 * 0xe000-0xffff as RAM here.
	 */
	private static char[] z80Roms = null;
	/**
	 * 512 KB of graphics, built from two 256 KB images that fill the even and odd bytes.
	 */
	private static char[] gfxRoms1 = null;
	private static char[] soundRoms1 = null;
	
	private Z80Bus z80Handler;
	private Z80Cpu z80;

	// Active-low input bits
	private static int input1 = 0xdf;
	/**
	 * Key presses change only input2; input1 keeps its start value.
	 */
	private static int input2 = 0xff;

	/**
	 * Bit offsets within one tile's 256-bit block: the four planes are adjacent bits, a pixel step
	 * moves 4 bits and a row step moves 32 bits.
	 */
	private int[] poffsets;
	private int[] xoffsets;
	private int[] yoffsets;
	
	/**
	 * Each layer RAM holds 1024 big-endian two-byte entries, one per cell of a 32x32 map.
	 */
	private char[] news_fgram;
	private char[] news_bgram;
	/**
	 * 0x200 bytes make 256 two-byte colour entries.
	 */
	private char[] paletteram;
	
	private int[] palette;
	/**
	 * Decoded tiles: 0x4000 tiles of 64 bytes, each byte holding one pen from 0 to 15.
	 */
	private char[] gfxdata;
	
	/**
	 * Whole foreground layer as packed colours, 256x256, where 0xffffffff marks a transparent
	 * pixel.
	 */
	private int[] fg_scrollbuf;
	/**
	 * One flag per map cell; set by RAM, palette and picture writes and cleared when renderTiles
	 * redraws the tile.
	 */
	private boolean[] fg_dirty;
	
	private int[] bg_scrollbuf;
	private boolean[] bg_dirty;
	
	/**
	 * Bank number substituted into background tile codes whose bits 9-11 are all set.
	 */
	private int bgpic;
	
	private boolean inited;
	
	public PotatoNews() {
		
		this.romData = null;
		
		this.poffsets = new int[] { 0, 1, 2, 3 };
		this.xoffsets = new int[] { 0, 4, 8, 12, 16, 20, 24, 28 };
		this.yoffsets = new int[] { 0, 32, 64, 96, 128, 160, 192, 224 };
		
		this.news_fgram = null;
		this.news_bgram = null;
		this.paletteram = null;
		
		this.palette = null;
		this.gfxdata = null;
		
		this.fg_scrollbuf = null;
		this.fg_dirty = null;
		
		this.bg_scrollbuf = null;
		this.bg_dirty = null;
		
		this.bgpic = 0;
		
		this.inited = false;
		
	}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getFrameRate()
	 */
	@Override
	public final int getFrameRate() {
		return 60;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getScreenWidth()
	 */
	@Override
	public final int getScreenWidth() {
		return 256;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getScreenHeight()
	 */
	@Override
	public final int getScreenHeight() {
		return 224;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getVisibleX()
	 */
	@Override
	public final int getVisibleX() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getVisibleY()
	 */
	@Override
	public final int getVisibleY() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getVisibleWidth()
	 */
	@Override
	public final int getVisibleWidth() {
		return 256;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getVisibleHeight()
	 */
	@Override
	public final int getVisibleHeight() {
		return 224;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getAudioChannels()
	 */
	@Override
	public final int getAudioChannels() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getDefaultSamplingRate()
	 */
	@Override
	public final int getDefaultSamplingRate() {
		return 22050;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getDefaultBitDepth()
	 */
	@Override
	public final int getDefaultBitDepth() {
		return 16;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getRotation()
	 */
	public final int getRotation() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#getPixelAspect()
	 */
	public final float getPixelAspect() {
		return 1.0f;
	}

	private static void printBanner() {
		
		// Copyright string
		System.out.println("News");
		System.out.println("Copyright (c) 1993 Kestrel / Orbit");
		
	}
	
	private final void allocateMemory() {

		// Allocate ROM memory
		PotatoNews.z80Roms = new char[0x10000];
		PotatoNews.gfxRoms1 = new char[0x80000];
		PotatoNews.soundRoms1 = new char[0x40000];
		
		// Used by driver
		this.news_fgram = new char[0x800];
		this.news_bgram = new char[0x800];
		this.paletteram = new char[0x200];
		
	}

	private final void initZ80() {

		this.z80Handler = new NewsBus();
		this.z80 = new Z80Cpu((MachineBus)this.z80Handler, this.z80Handler, false);
		this.addCpu(this.z80);
		
	}
	
	/**
	 * For tile i, plane p and pixel (x, y), the bit address is 256*i + p + 32*y + 4*x, read most
	 * significant bit first from byte address/8. Example: tile 0, plane 0, pixel (1, 0) gives bit
	 * 4, so byte 0 and mask 0x80 >> 4 = 0x08. Plane 0 sets planeBit 8, so it supplies the high bit
	 * of the pen. The freshly allocated gfxdata starts at zero, so OR-ing builds each pen.
	 */
	private final void buildGfxData() {
		
		this.palette = new int[256];
		this.gfxdata = new char[0x100000];
		
		for (int i = 0; i < 0x4000; ++i) {
			for (int p = 0; p < 4; ++p) {
				
				final int planeBit = 1 << (3 - p);
				final int planeOffset = 0x100*i + this.poffsets[p];
				
				for (int y = 0; y < 8; ++y) {
					for (int x = 0; x < 8; ++x) {
						
						final int pixelOffset = (planeOffset + this.yoffsets[y]) + this.xoffsets[x];
						
						if ((gfxRoms1[0 + pixelOffset / 8] & (0x80 >> pixelOffset % 8)) != 0)
							this.gfxdata[64*i + 8*y + x] |= planeBit;
						
					}
				}
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#init()
	 */
	@Override
	public final void init() {
		
		PotatoNews.printBanner();
		this.allocateMemory();
		this.initZ80();
		
	}

	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#loadRom(java.io.InputStream, int)
	 */
	@Override
	public final void loadRom(InputStream in, int romSize) {
		
		try {
			
			this.romData = new byte[romSize];
			
			system.crc.reset();
			// a single read may return less, so read until the array is full
			in.readNBytes(this.romData, 0, romSize);
			system.crc.update(this.romData);
			
			this.crc32 = system.crc.getValue();
			
		} catch (Exception e) {
			System.err.println(" FAILED");
			// a failed read matches no ROM
			this.crc32 = 0;
		}

	}

	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#loadNamedRom(java.lang.String, java.io.InputStream, int)
	 */
	@Override
	public final void loadNamedRom(String romName, InputStream in, int romSize) {
		
		System.out.print("Loading rom " + romName + " (" + romSize + " bytes)...");
		
		this.loadRom(in, romSize);
		
		
		// The cast keeps the low 32 bits of the checksum so it can be compared with int case
		// constants.
		switch ((int)this.crc32) {
		
		case 0xa4b1c175:
			
			// Odd bytes of the graphics ROM
			for (int i = 0, j = 1; i < 0x40000; ++i, j += 2) {
				PotatoNews.gfxRoms1[j] = (char)((0x100 + this.romData[i]) & 0xff);
			}
			
			System.out.println(" OK");
			break;
		
		case 0xaa005dfb:
	
			// The program image fills 0x0000-0x7fff, so it needs at least 0x8000 bytes.
			for (int i = 0, j = 0; i < 0x8000; ++i) {
				PotatoNews.z80Roms[j++] = (char)((0x100 + this.romData[i]) & 0xff);
			}
			
			System.out.println(" OK");
			break;
			
		case 0xb5af58d8:
			
			// Even bytes of the graphics ROM
			for (int i = 0, j = 0; i < 0x40000; ++i, j += 2) {
				PotatoNews.gfxRoms1[j] = (char)((0x100 + this.romData[i]) & 0xff);
			}
			
			System.out.println(" OK");
			break;
			
		// The sound image is copied whole into soundRoms1 and needs at least 0x40000 bytes.
		case 0x41f5935a:
			
			for (int i = 0, j = 0; i < 0x40000; ++i) {
				PotatoNews.soundRoms1[j++] = (char)((0x100 + this.romData[i]) & 0xff);
			}
			
			System.out.println(" OK");
			break;

		default:
			System.out.println(" IGNORED");
			break;
		}
		
	}

	/**
	 * Index bit 0 gives full red, bit 1 full green and bit 2 full blue; e.g. i = 5 gives 0xff00ff,
	 * and index 8 repeats index 0. This runs on every reset, so it replaces colours written
	 * earlier through palette RAM until the CPU writes them again.
	 */
	private final void buildPalette() {
		
		for (int i = 0; i < 256; ++i) {
		
			final int r = ((((i >> 0) & 1) * 255) << 16) & 0xff0000;
			final int g = ((((i >> 1) & 1) * 255) <<  8) & 0x00ff00;
			final int b = ((((i >> 2) & 1) * 255) <<  0) & 0x0000ff;
			
			this.palette[i] = (r | g | b);
			
		}
		
	}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#reset()
	 */
	@Override
	public final void reset() {
		
		// Decoding reads gfxRoms1, so the graphics images must be loaded before the first reset;
		// the scroll buffers are also created here, and RAM writes mark them dirty.
		if (!this.inited) {
			this.buildGfxData();
			this.allocateScrollBuffers();
			
			this.inited = true;
		}
		
		this.buildPalette();
		
		this.z80.reset();
		
	}

	private final void writeFgRam(int offset, int data) {
		
		this.news_fgram[offset] = (char)data;
		// Each map entry has two bytes, so offset / 2 is the cell index; e.g. offset 0x41 marks
		// cell 32, which is row 1, column 0.
		this.fg_dirty[offset / 2] = true;
		
	}
	
	private final void writeBgRam(int offset, int data) {
		
		this.news_bgram[offset] = (char)data;
		this.bg_dirty[offset / 2] = true;
		
	}
	
	/**
	 * The background is marked fully dirty only when the bank actually changes, which avoids
	 * redrawing it on repeated writes of the same value.
	 */
	private final void setBgPic(int data) {
		
		if (this.bgpic != data) {
			
			this.bgpic = data;
			
			// Full dirty
			for (int i = 0; i < (32 * 32); ++i) {
				this.bg_dirty[i] = true;
			}
		}
		
	}
	
	private final void writePaletteRam(int offset, int data) {
		
		this.paletteram[offset] = (char)data;
		
		// The even byte is the high half of the word and the odd byte the low half. Writing either
		// byte rebuilds the entry using the other byte's current value.
		final int word = (this.paletteram[0 + (offset | 1)] | (this.paletteram[0 + (offset & ~1)] << 8));
		
		final int r = (word >> 8) & 0xf;
		final int g = (word >> 4) & 0xf;
		final int b = (word >> 0) & 0xf;
		
		// Each 4-bit channel is doubled into 8 bits; e.g. word 0x0f80 gives r = 0xf, g = 8 and b =
		// 0, so the entry becomes 0xff8800 at index offset / 2.
		this.palette[offset / 2] = ((r << 4 | r) << 16) | ((g << 4 | g) << 8) | (b << 4 | b);
		
		// Cached tiles hold their colours, so all of them are redrawn.
		Arrays.fill(this.fg_dirty, true);
		Arrays.fill(this.bg_dirty, true);
	}
	
	private final void allocateScrollBuffers() {

		// 256x256 pixels hold all 32x32 cells of 8x8 pixels.
		this.fg_scrollbuf = new int[256 * 256];
		this.fg_dirty = new boolean[32 * 32];
		
		this.bg_scrollbuf = new int[256 * 256];
		this.bg_dirty = new boolean[32 * 32];
	}
	
	private final void renderTiles() {

		for (int ty = 0; ty < 32; ++ty) {
			for (int tx = 0; tx < 32; ++tx) {
				
				final int tileOffset = 32*ty + tx;
				
				// Any tile marked as dirty ?
				if (this.bg_dirty[tileOffset]) {
					
					this.bg_dirty[tileOffset] = false;
					
					final int thisOffset = tileOffset * 2;
					
					// Get tile code and calculate palette offset
					final int w = (this.news_bgram[0 + thisOffset] << 8) | this.news_bgram[0 + thisOffset + 1];
					final int tilePalOffset = (w & 0xf000) >> 12;
					int tileCode = w & 0xfff;
					
					// Example: code 0xe05 with bgpic 3 becomes (0x005) | (3 << 9) = 0x605.
					if ((tileCode & 0xe00) == 0xe00)
						tileCode = (tileCode & 0x1ff) | (this.bgpic << 9);
					
					final int palOffset = tilePalOffset << 4;
					
					for (int y = 0; y < 8; ++y) {
						for (int x = 0; x < 8; ++ x) {
							
							// A tile's pens start at 64 * tileCode, and palOffset + pen stays
							// within 0-255 because both are 4-bit values.
							final char pen = this.gfxdata[64*tileCode + 8*y + x];
							
							// No transparency here
							this.bg_scrollbuf[256 * (ty*8 + y) + (tx * 8 + x)] = this.palette[palOffset + pen];
							
						}
					}
					
				}
				
				if (this.fg_dirty[tileOffset]) {
					
					this.fg_dirty[tileOffset] = false;
					
					final int thisOffset = tileOffset * 2;
					
					// Get tile code and calculate palette offset
					final int w = (this.news_fgram[0 + thisOffset] << 8) | this.news_fgram[0 + thisOffset + 1];
					final int tilePalOffset = (w & 0xf000) >> 12;
					final int tileCode = w & 0xfff;
					
					final int palOffset = tilePalOffset << 4;
					
					for (int y = 0; y < 8; ++y) {
						for (int x = 0; x < 8; ++x) {
							
							final char pen = this.gfxdata[64*tileCode + 8*y + x];
							
							// Transparent
							if (pen == 0) {
								// The palette entries set here have a zero top byte, so they never
								// equal the transparency marker.
								this.fg_scrollbuf[256 * (ty*8 + y) + (tx * 8 + x)] = 0xffffffff;
							} else {
								this.fg_scrollbuf[256 * (ty*8 + y) + (tx * 8 + x)] = this.palette[palOffset + pen];
							}
							
						}
					}
				}
					
			}
		}
		
		int pindex = 0;
		int pdp = 0;
		
		// Only cache rows 16-239 are copied, giving 224 lines. pdp advances without a reset, so
		// cache row y lands on output line y - 16; no scroll offset is applied.
		for (int y = 16; y <= 239; ++y) {
		
			
			for (int x = 0; x <= 255; ++x, ++pdp) {
				
				int index = 256 * y + x;
				
				final int fg_pixel = this.fg_scrollbuf[index];
				
				if (fg_pixel == 0xffffffff) {
					this.pixels[pdp] = this.bg_scrollbuf[index];
				} else {
					this.pixels[pdp] = fg_pixel;
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#runFrame(int, boolean)
	 */
	@Override
	public final void runFrame(int scanline, boolean render) {
		
		// Each frame runs 133333 cycles, then one interrupt, then a redraw whatever the render
		// flag says.
		this.z80.execute(133333);
		
		this.z80.interrupt(0);
		
		this.renderTiles();
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#keyPressed(int)
	 */
	@Override
	public final void keyPressed(int keyCode) {
		
		// A press clears the key's bit and keyReleased sets it again. Coin is bit 0, start 1, up
		// 2, down 3, left 4, right 5, button 1 is bit 6 and button 2 is bit 7.
		switch (keyCode) {
		
		case P1_BUTTON_1:
			PotatoNews.input2 &= ~64;
			break;
			
		case P1_BUTTON_2:
			PotatoNews.input2 &= ~128;
			break;
			
		case P1_LEFT:
			PotatoNews.input2 &= ~16;
			break;
			
		case P1_RIGHT:
			PotatoNews.input2 &= ~32;
			break;
			
		case P1_DOWN:
			PotatoNews.input2 &= ~8;
			break;
			
		case P1_UP:
			PotatoNews.input2 &= ~4;
			break;
			
		case P1_START:
			PotatoNews.input2 &= ~2;
			break;
			
		case P1_COIN:
			PotatoNews.input2 &= ~1;
			break;
			
		default:
			break;
		}
		
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#keyReleased(int)
	 */
	@Override
	public final void keyReleased(int keyCode) {

		switch (keyCode) {
		
		case P1_BUTTON_1:
			PotatoNews.input2 |= 64;
			break;
			
		case P1_BUTTON_2:
			PotatoNews.input2 |= 128;
			break;

		case P1_LEFT:
			PotatoNews.input2 |= 16;
			break;
			
		case P1_RIGHT:
			PotatoNews.input2 |= 32;
			break;
			
		case P1_DOWN:
			PotatoNews.input2 |= 8;
			break;
			
		case P1_UP:
			PotatoNews.input2 |= 4;
			break;
			
		case P1_START:
			PotatoNews.input2 |= 2;
			break;
			
		case P1_COIN:
			PotatoNews.input2 |= 1;
			break;
			
		default:
			break;
		}
		
	}

	/**
	 * News bus
	 *
	 */
	public final class NewsBus implements Z80Bus, MachineBus {

		@Override
		public final int read(int offset) {
			
			if (offset >= 0 && offset <= 0x7fff) {
				return PotatoNews.z80Roms[offset];
			}
			
			if (offset >= 0x8000 && offset <= 0x87ff) {
				return PotatoNews.this.news_fgram[offset - 0x8000];
			}
			
			if (offset >= 0x8800 && offset <= 0x8fff) {
				return PotatoNews.this.news_bgram[offset - 0x8800];
			}
			
			// The three input addresses return input1, input2 and, for 0xc002, a constant 0.
			if (offset == 0xc000) {
				return PotatoNews.input1;
			}
			
			if (offset == 0xc001) {
				return PotatoNews.input2;
			}
			
			if (offset == 0xc002) {
				return 0x00;
			}
			
			// 0xe000-0xffff acts as RAM held inside z80Roms, since write stores to the same
			// range.
			if (offset >= 0xe000 && offset <= 0xffff) {
				return PotatoNews.z80Roms[offset];
			}
			
			System.err.println("OUPS READ8 AT " + Integer.toHexString(offset));
			
			return 0x0;
		}

		@Override
		public final void write(int offset, int data) {
			
			if (offset >= 0 && offset <= 0x7fff) {
				return;
			}
			
			if (offset >= 0x8000 && offset <= 0x87ff) {
				PotatoNews.this.writeFgRam(offset - 0x8000, data);
				return;
			}
			
			if (offset >= 0x8800 && offset <= 0x8fff) {
				PotatoNews.this.writeBgRam(offset - 0x8800, data);
				return;
			}
			
			// Palette RAM is write-only here; a read from 0x9000-0x91ff is logged and returns 0.
			if (offset >= 0x9000 && offset <= 0x91ff) {
				PotatoNews.this.writePaletteRam(offset - 0x9000, data);
				return;
			}
			
			// Writes to 0xc002 are ignored, and writes to 0xc003 select the background bank.
			if (offset == 0xc002) {
				return;
			}
			
			if (offset == 0xc003) {
				PotatoNews.this.setBgPic(data);
				return;
			}
			
			if (offset >= 0xe000 && offset <= 0xffff) {
				PotatoNews.z80Roms[offset] = (char)data;
				return;
			}
			
			System.err.println("OUPS WRITE8 " + Integer.toHexString(data) + " AT " + Integer.toHexString(offset));
			
		}

		@Override
		public final int readPort(int port) {
			
			// No I/O port is mapped, so each IN is logged and returns 0xff.
			System.err.println("OUPS IN PORT " + Integer.toHexString(port & 0xff));
			
			return 0xff;
		}

		@Override
		public final void writePort(int port, int data) {
		
			System.err.println("OUPS OUT " + Integer.toHexString(data) + " PORT " + Integer.toHexString(port & 0xff));

		}
		
	}
	
}
