/*
 * Emulates a single-Z80 machine whose display is a 1-bit-per-pixel bitmap. loadNamedRom accepts a
 * ROM image only when its CRC-32 matches a known value, then copies it into the static Z80 address
 * space. The inner MinivadrBus maps CPU memory accesses onto that ROM, the video RAM and one input
 * byte. Each video RAM write is drawn at once as eight framebuffer pixels through a two-colour
 * palette, so runFrame only runs the CPU and raises an interrupt. Call init first, since it
 * allocates the arrays that loading fills and creates the CPU that reset uses; reset then
 * allocates the palette that video writes read.
 */
package potato.driver.arcade;

import java.io.InputStream;

import potato.cpu.z80.Z80Bus;
import potato.cpu.z80.Z80Cpu;
import potato.driver.MachineBus;
import potato.driver.PotatoDriver;

public class PotatoMinivadr extends PotatoDriver {

	private byte[] romData;
	/**
	 * Whole 16-bit Z80 address space, static so all instances share it; loadNamedRom fills
	 * 0x0000-0x1fff and MinivadrBus.read reads only that range.
	 */
	private static char[] z80Roms = null;
	
	private Z80Bus z80Handler;
	private Z80Cpu z80;

	// Active-low input bits
	private static int input1 = 0xff;
	
	/**
	 * Video RAM seen by the CPU at 0xa000-0xbfff, with one byte per 8 horizontal pixels and 32
	 * bytes per 256-pixel row.
	 */
	private char[] videoram;
	
	/**
	 * Packed RGB colours indexed by one pixel bit: entry 0 is used for a clear bit and entry 1 for
	 * a set bit.
	 */
	private int[] palette;
	
	/**
	 * Set by the first reset so the palette array is allocated only once.
	 */
	private boolean inited;
	
	public PotatoMinivadr() {
		this.romData = null;
		this.videoram = null;
		this.palette = null;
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
		System.out.println("Minivader");
		System.out.println("Copyright (c) 1990 Taito Corporation");
		
	}
	
	/**
	 * 0x10000 covers every 16-bit address, and 0x2000 bytes of video RAM hold 256 rows of 32
	 * bytes.
	 */
	private final void allocateMemory() {

		// Allocate Z80 memory
		PotatoMinivadr.z80Roms = new char[0x10000];
		
		// Used by driver
		this.videoram = new char[0x2000];
		
	}

	private final void initZ80() {

		this.z80Handler = new MinivadrBus();
		// The same bus object serves as both the memory bus and the I/O port handler.
		this.z80 = new Z80Cpu((MachineBus)this.z80Handler, this.z80Handler, false);
		this.addCpu(this.z80);
		
	}
	
	private final void allocatePalette() {
		
		this.palette = new int[2];
		
	}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#init()
	 */
	@Override
	public final void init() {
		
		PotatoMinivadr.printBanner();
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
		
		// loadRom fills romData and crc32; the switch below picks the destination from that
		// checksum alone, so the ROM name is used only for the log message.
		this.loadRom(in, romSize);
		
		
		switch ((int)this.crc32) {
		
		case 0xa96c823d:
	
			// Copies 8192 bytes into 0x0000-0x1fff, so romData must hold at least that many.
			// Adding 0x100 and masking maps a signed byte to 0-255, e.g. -1 becomes (0x100 - 1) &
			// 0xff = 0xff.
			for (int i = 0, j = 0; i < 8192; ++i) {
				PotatoMinivadr.z80Roms[j++] = (char)((0x100 + this.romData[i]) & 0xff);
			}
			
			System.out.println(" OK");
			break;
			
		default:
			System.out.println(" IGNORED");
			break;
		}
		
	}

	private final void resetPalette() {
		
		this.palette[0] = 0x000000;
		this.palette[1] = 0xffffff;
		
	}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#reset()
	 */
	@Override
	public final void reset() {
		
		// The palette is allocated once, but resetPalette runs on every reset to restore its two
		// colours.
		if (!this.inited) {
			this.allocatePalette();
			this.inited = true;
		}
		
		this.resetPalette();
		
		// z80 exists only after init, so reset must not run before it.
		this.z80.reset();
		
	}

	private final void writeVideoram(int offset, int data) {
		
		this.videoram[offset] = (char)data;
		
		// Worked example: offset 581 gives x8 = (581 % 32) * 8 = 40 and y = 18, so the byte covers
		// columns 40-47 of screen row 2.
		int x8 = (offset % 32) * 8;
		int y = offset / 32;
		
		// Rows 0-15 and 240-255 lie outside the 224-line screen, so they are stored but not drawn;
		// row y appears on output line y - 16.
		if (y < 16 || y > 239)
			return;
		
		for (int i = 0; i < 8; ++i) {
			
			// Get the pixel and check if enabled
			final int enabled = (data >> i) & 1;
			final int pixelColor = this.palette[enabled];
			
			// Bit 0 goes to column x8 + 7 and bit 7 to column x8, so the most significant bit is
			// the leftmost pixel.
			this.pixels[256 * (y - 16) + x8 + (7 - i)] = pixelColor;
			
		}
		
	}
	
	private static void initSound() {}
	private static void updateSound() {}
	
	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#runFrame(int, boolean)
	 */
	@Override
	public final void runFrame(int scanline, boolean render) {
		
		// Pixels are drawn as the CPU writes them, so no rendering step follows, and scanline and
		// render are not used. Each frame runs a fixed budget of 66666 cycles and then raises one
		// interrupt with data 0.
		this.z80.execute(66666);
		
		this.z80.interrupt(0);
		
	}

	/* (non-Javadoc)
	 * @see potato.driver.PotatoDriver#keyPressed(int)
	 */
	@Override
	public final void keyPressed(int keyCode) {
		
		// A press clears the key's bit and keyReleased sets it again. Left is bit 0, right bit 1,
		// button bit 2 and coin bit 3; the other bits stay 1.
		switch (keyCode) {
		
		case P1_BUTTON_1:
			PotatoMinivadr.input1 &= ~(4);
			break;
			
		case P1_COIN:
			PotatoMinivadr.input1 &= ~(8);
			break;
			
		case P1_RIGHT:
			PotatoMinivadr.input1 &= ~(2);
			break;
			
		case P1_LEFT:
			PotatoMinivadr.input1 &= ~(1);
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
			PotatoMinivadr.input1 |= 4;
			break;
			
		case P1_COIN:
			PotatoMinivadr.input1 |= 8;
			break;
			
		case P1_RIGHT:
			PotatoMinivadr.input1 |= 2;
			break;
			
		case P1_LEFT:
			PotatoMinivadr.input1 |= 1;
			break;
			
		default:
			break;
		}
		
	}

	/**
	 * Minivadr bus
	 *
	 */
	public final class MinivadrBus implements Z80Bus, MachineBus {

		@Override
		public final int read(int offset) {
			
			// 0x0000-0x1fff is ROM. Writes to this range are dropped in write.
			if (offset >= 0 && offset <= 0x1fff) {
				return PotatoMinivadr.z80Roms[offset];
			}
			
			// Video RAM reads return the bytes that writeVideoram stored.
			if (offset >= 0xa000 && offset <= 0xbfff) {
				return PotatoMinivadr.this.videoram[offset - 0xa000];
			}
			
			// The single input address returns the current active-low key state.
			if (offset == 0xe008) {
				return PotatoMinivadr.input1;
			}
		
			// Every other address is logged and reads as 0.
			System.err.println("OUPS READ8 AT " + Integer.toHexString(offset));
			
			return 0x0;
		}

		@Override
		public final void write(int offset, int data) {
			
			if (offset >= 0 && offset <= 0x1fff) {
				return;
			}
			
			if (offset >= 0xa000 && offset <= 0xbfff) {
				PotatoMinivadr.this.writeVideoram(offset - 0xa000, data);
				return;
			}
			
			// Writes to the input address are ignored without logging.
			if (offset == 0xe008) {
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
