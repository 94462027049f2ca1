/*
 * Emulates a single-Z80 machine with banked program ROM, 2 KB of work RAM, and a 2 KB tile map
 * drawn from three-plane 8x8 graphics. loadNamedRom routes each file by checksum into the program,
 * graphics or color arrays. The first reset decodes the graphics into one byte per pixel,
 * allocates the scroll buffer and dirty flags, and every reset rebuilds the 256-color palette from
 * the color data. During a frame, CPU writes to the tile map only mark cells dirty. renderScreen
 * then redraws just those cells into a 256x256 buffer and copies rows 16 to 239 to the 224-row
 * screen.
 */
package potato.driver.arcade;

import java.io.InputStream;

import potato.cpu.z80.Z80Cpu;
import potato.cpu.z80.Z80Bus;
import potato.driver.PotatoDriver;
import potato.driver.MachineBus;

public class PotatoHexa extends PotatoDriver {
    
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
    
    public final int getRotation() {

      return 0;
      
    }
    
    public final float getAspectRatio() {
      
      return 1.0f;
      
    }

    /**
     * Used by the CPU for both memory and ports; the memory map lives in read and write, while
     * every port access is only logged.
     */
    public final class CpuBusAdapter implements Z80Bus, MachineBus {
      
      @Override
      public final int read(final int address) {
      
        // The fixed 32 KB program image is read straight from the start of z80Roms.
        if (address >= 0x0000 && address <= 0x7fff) {
	 
	  return z80Roms[address];
	  
	} else if (address >= 0x8000 && address <= 0xbfff) {
	
	  // a 16 KB bank of the image at 0x10000, picked by bit 4 of 0xd008
	  return z80Roms[0x10000 + romBank * 0x4000 + address - 0x8000];
	  
	} else if (address >= 0xc000 && address <= 0xc7ff) {
	
	  // z80Roms is 0x18000 long, so the RAM window at 0xc000 is kept in that array.
	  return z80Roms[address];
	  
	} else if (address == 0xd001) {
	
	  // 0xd001 always reads as 0.
	  return 0;
	  
	} else if (address >= 0xe000 && address <= 0xe7ff) {
	
	  return videoram[address - 0xe000];
	  
	} else {
	
	  // Any address in no window is logged and reads as 0.
	  System.err.println("OUPS READ8 AT " + Integer.toHexString(address));
	  return 0;
	  
	}
      
      }
      
      @Override
      public final void write(final int address, final int data) {
      
        // Writes to 0x0000-0xbfff are dropped, and so are writes to the single addresses 0xd000,
        // 0xd001 and 0xd010; 0xd008 keeps only the ROM bank.
        if (address >= 0x0000 && address <= 0xbfff) {
	  return;
	} else if (address >= 0xc000 && address <= 0xc7ff) {
	  z80Roms[address] = (char) data;
	  return;
	} else if (address == 0xd000) {
	  return;
	} else if (address == 0xd001) {	
	  return;
	} else if (address == 0xd008) {
	  // Only bit 4 of the data picks the bank: 0x10 selects bank 1, and 0x2f selects bank 0
	  // because 0x2f >> 4 is 2.
	  romBank = (data >> 4) & 1;
	  return;
	} else if (address == 0xd010) {	
	  return;
	} else if (address >= 0xe000 && address <= 0xe7ff) {
	  // Goes through writeVideoRam, so nothing is drawn until renderScreen runs.
	  writeVideoRam(address - 0xe000, data);
	  return;
	} else {
	  System.err.println("OUPS WRITE8 " + Integer.toHexString(data) + " AT " + Integer.toHexString(address));
	}
      
      }

      @Override
      public final int readPort(final int address) {

        int port = (address & 0x000000ff);
        
	System.err.println("OUPS IN PORT " + Integer.toHexString(port));
	// No port is mapped: every read is logged and returns 255.
	return 255;
	
      }

      @Override
      public final void writePort(final int address, final int data) {

        int port = (address & 0x000000ff);
        
	// Port writes are logged and otherwise ignored.
	System.err.println("OUPS OUT " + Integer.toHexString(data) + " PORT " + Integer.toHexString(port));
	
      }

    }

    private byte[] romData = null;
    
    /**
     * Static and 0x18000 long: the program at 0, RAM at 0xc000-0xc7ff, and the banked image at
     * 0x10000.
     */
    private static char[] z80Roms = null;
    /**
     * Three 32 KB graphics images, one per bitplane, stored at 0, 0x8000 and 0x10000.
     */
    private static char[] gfxRoms1 = null;
    
    /**
     * Three 256-byte color images: red at 0x000, green at 0x100 and blue at 0x200.
     */
    private static char[] colorRoms = null;
    
    private Z80Bus z80Handler;
    private Z80Cpu z80;
    
    /**
     * Key byte kept by the key handlers, where a held key sets its bit.
     */
    private static int input1 = 0xff;
    /**
     * Set only by writes to 0xd008; reset does not clear it.
     */
    private int romBank = 0;
    private static int input2 = 0xfb;    
    
    @Override
    public final void init() {
      
      printBanner();
      allocateRam();
      createCpu();
      
    }
    
    @Override
    public final void loadRom(final InputStream fs, final int rsize) {
      
      try {
        
        romData = new byte[rsize];
      
        // system.crc is shared across loads, so it is cleared before each file.
        system.crc.reset();
  	
  	// A single read may return less, so this reads until the array is full.
  	fs.readNBytes(romData, 0, rsize);
  	    
        system.crc.update(romData);
            
        crc32 = system.crc.getValue();
  	
      } catch (Exception e) {
  	
        System.err.println(" FAILED");
        // A failed read matches no ROM.
        crc32 = 0;
  	
      }       
    }  
    
    @Override
    public final void loadNamedRom(final String fname, final InputStream fs, final int rsize) {
    
      System.out.print("Loading rom " + fname + " (" + rsize + " bytes)...");

      loadRom(fs, rsize);
      
      // The int cast lets checksums above 0x7fffffff match their negative int case literals.
      switch ((int) crc32) {
        case 0x98B00586: {
      	  for (int s = 0x0000, d = 0x0000; s < 0x08000; ++s)
            z80Roms[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
        case 0x3D5D006C: {  
          // This image is stored at 0x10000-0x17fff, read through the bank window at 0x8000.
          for (int s = 0x0000, d = 0x10000; s < 0x08000; ++s)
	    z80Roms[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
	case 0xF6911DD6: {
	  // The three 32 KB graphics files fill gfxRoms1 in order; poffsets expects them at exactly
	  // these three offsets.
	  for (int s = 0x0000, d = 0x00000; s < 0x08000; ++s) 
	    gfxRoms1[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
	case 0x6E3D95D2: {
	  for (int s = 0x0000, d = 0x08000; s < 0x08000; ++s)
	    gfxRoms1[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
	case 0xFFE97A31: {
	  for (int s = 0x0000, d = 0x10000; s < 0x08000; ++s)
	    gfxRoms1[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
	case 0x88A055B4: {
	  // The three 256-byte color files go to the red, green and blue sections that updatePalette
	  // reads.
	  for (int s = 0x0000, d = 0x00000; s < 0x0100; ++s)
	    colorRoms[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
	case 0x3E9D4932: {
	  for (int s = 0x0000, d = 0x00100; s < 0x0100; ++s)
	    colorRoms[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
	case 0xFF15366C: {
	  for (int s = 0x0000, d = 0x00200; s < 0x0100; ++s)
	    colorRoms[d++] = (char) ((romData[s] + 0x100) & 0xff);
	  break;
	}
        default:
	  // Files with no matching checksum are not copied anywhere.
	  System.out.println(" IGNORED");
	  return;
      }
      
      System.out.println(" OK");
	  
    }
    
    /**
     * Bit offsets of the three planes inside gfxRoms1: plane 0 at byte 0x10000, plane 1 at 0x8000
     * and plane 2 at 0.
     */
    private int[] poffsets = { 0x10000 * 8, 0x08000 * 8, 0x00000 * 8 };
    private int[] xoffsets = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Row y of a tile plane starts 8 bits after row y-1, and column x is bit x within that row, so
     * each plane of a tile is 8 consecutive bytes.
     */
    private int[] yoffsets = { 0*8, 1*8, 2*8, 3*8, 4*8, 5*8, 6*8, 7*8 };
    
    private static void printBanner() {
    
      System.out.println("Hexa");
      System.out.println("Copyright (c) 1986? D. R. Korea");
      
    }
    
    private final void allocateRam() {
    
      z80Roms = new char[0x18000];
      
      gfxRoms1 = new char[0x18000];
      colorRoms = new char[0x0300];
      
      videoram = new char[2048];
      
    }
    
    private final void createCpu() {
      
      z80Handler = new CpuBusAdapter();
      
      z80 = new Z80Cpu((MachineBus) z80Handler, z80Handler, false);
      addCpu(z80);
            
    }
    
    private final void allocateGraphics() {
      
      // The palette is created here, which is why reset must run this before calling
      // updatePalette.
      palette = new int[256];
      
      gfxdata = new char[0x40 * 0x1000];
      
      int tileCount, offs;
        
      // 4096 tiles times 8 bytes per plane is 0x8000 bytes, exactly one graphics image per plane.
      tileCount = 0x1000;
	
      // decode 3 bitplanes of 8x8 tiles into one byte per pixel
      for(int i = 0; i < tileCount; ++i) {
        
        offs = i * 8 * 8;
        
        for(int b = 0; b < 3; ++b) {
          
          // Plane 0 supplies value 4, plane 1 value 2, and plane 2 value 1, so each decoded pixel
          // is 0..7.
          int planeBit = (1 << (2 - b));
          int planeOffset = 8 * 8 * i + poffsets[b];
          
          for(int y = 0; y < 8; y++) {
            
            for(int x = 0; x < 8; x++) {
              
              int d = yoffsets[y] + xoffsets[x] + planeOffset;
              
              // The mask 0x80 >> (d % 8) makes the most significant bit the leftmost pixel. For
              // tile 1, plane 0, row 0, column 0, d is 64 + 0x80000, which tests bit 0x80 of byte
              // 0x10008. gfxdata starts at 0, so OR-ing builds the value plane by plane.
              if ((gfxRoms1[0 + d / 8] & (0x80 >> (d % 8))) != 0)
                gfxdata[offs + y * 8 + x] |= planeBit;
                
            }
          }
        }
      }
      
    }
    
    private int[] palette = null;
    
    private final void updatePalette() {
    
      for (int i = 0; i < 256; ++i) {
      
        // The weights 14, 31, 67 and 143 sum to 255, so the low four bits map 0..15 onto 0..255;
        // bits above bit 3 are ignored. For example, a value of 5 gives 14 + 67 = 81.
        int r = 14 * (colorRoms[i] >> 0 & 0x01) +
		 31 * (colorRoms[i] >> 1 & 0x01) +
		 67 * (colorRoms[i] >> 2 & 0x01) + 
		143 * (colorRoms[i] >> 3 & 0x01);
        
        int g = 14 * (colorRoms[i+0x100] >> 0 & 0x01) +
		 31 * (colorRoms[i+0x100] >> 1 & 0x01) +
		 67 * (colorRoms[i+0x100] >> 2 & 0x01) + 
		143 * (colorRoms[i+0x100] >> 3 & 0x01);
	
	int b = 14 * (colorRoms[i+0x200] >> 0 & 0x01) +
		 31 * (colorRoms[i+0x200] >> 1 & 0x01) +
		 67 * (colorRoms[i+0x200] >> 2 & 0x01) + 
		143 * (colorRoms[i+0x200] >> 3 & 0x01);
        
        palette[i] = (r << 16) | (g << 8) | b;
      }
    }
    
    private boolean inited = false;
    
    @Override
    public final void reset() {
    
      if (!inited) {
        // Graphics are decoded on the first reset, after the ROMs have been loaded; decoding from
        // init would read empty tables.
        allocateGraphics();
        // The scroll buffer and dirty flags are also created only here, so any video write before
        // the first reset would find dirty still null.
        allocateScrollBuffers();
        inited = true;
      }
    
      // Runs on every reset, so the colors follow whatever color files were loaded before that
      // reset.
      updatePalette();
      
      z80.reset();
      
    }
    
    private char[] videoram = null;
        
    private final void writeVideoRam(final int offset, final int data) {
    
      int old_data = (int) videoram[offset];
      
      // Writing the value already stored marks nothing, so unchanged cells are not redrawn.
      if (old_data != data) {
        videoram[offset] = (char) data;
        // Each screen cell uses two bytes, so offset 0x41 marks cell 0x20, the first cell of the
        // second row.
        dirty[offset / 2] = true;
      }
      
    }
    
    @Override
    public final void runFrame(final int scanline, final boolean render) {
    
      // Runs a budget of 66666 (4000000 / 60), raises one interrupt, then redraws, so the screen
      // shows the state reached by the end of the frame.
      z80.execute(4000000 / 60);
      z80.interrupt(0);
      
      renderScreen();
      
    }

    @Override
    public final void keyReleased(final int key) {
      
      // Release clears the bit that press sets: up 0x01, down 0x02, left 0x04, right 0x08, button
      // 1 0x10, start 0x20, coin 0x40, button 2 0x80.
      switch(key) {
        case P1_BUTTON_1:
	  input1 &= ~0x10;
	  break;
	case P1_BUTTON_2:
	  input1 &= ~0x80;
	  break;
        case P1_LEFT:
	  input1 &= ~0x04;
	  break;
	case P1_RIGHT:
	  input1 &= ~0x08;
	  break;
	case P1_UP:
	  input1 &= ~0x01;
	  break;
	case P1_DOWN:
	  input1 &= ~0x02;
	    break;
	case P1_START:
	  input1 &= ~0x20;
	  break;
	case P1_COIN:
	  input1 &= ~0x40;
	  break;
      }
    }  
    
    @Override
    public final void keyPressed(final int key) {
      
      switch(key) {
        case P1_BUTTON_1:
	  input1 |= 0x10;
	  break;
	case P1_BUTTON_2:
	  input1 |= 0x80;
	  break;
	case P1_LEFT:
	  input1 |= 0x04;
	  break;
	case P1_RIGHT:
	  input1 |= 0x08;
	  break;
	case P1_UP:
	  input1 |= 0x01;
	  break;
	case P1_DOWN:
	  input1 |= 0x02;
	  break;
	case P1_START:
	  input1 |= 0x20;
	  break;
	case P1_COIN:
	  input1 |= 0x40;
	  break;
      }
    
    }
    
    private char[] gfxdata = null;
    
    private int[] scrollbuf = null;
    private boolean[] dirty = null;
    
    private final void allocateScrollBuffers() {
    
      // The buffer is 32x32 cells of 8x8 pixels, 256 by 256 ints; 0x400 flags give one per cell.
      scrollbuf = new int[32*32*8*8];
      dirty = new boolean[0x400];
      
    }
    
    private final void renderScreen() {
      
      int tileIndex, ramOffset;
      
      for (int y = 0; y < 32; ++y)
        for (int x = 0; x < 32; ++x) {
	  tileIndex = y*32+x;
	  
	  // scrollbuf starts at 0, and a cell keeps its last drawing until one of its two bytes
	  // changes.
	  if (dirty[tileIndex]) {
	    dirty[tileIndex] = false;
	    
	    ramOffset = tileIndex*2;
	    // The first byte's low three bits are the high bits of the tile number, and its top five
	    // bits are the color group. For example, bytes 0x1a and 0x34 give tile 0x234 and color
	    // group 3.
	    int tile = videoram[ramOffset + 1] + ((videoram[ramOffset] & 0x07) << 8);
	    int col = (videoram[ramOffset] & 0xf8) >> 3;
	    
	    for (int i = 0; i < 8; i++)    
	      for (int j = 0; j < 8; j++) {
	        int c = gfxdata[tile * 8 * 8 + i * 8 + j];
		// The color group selects a block of eight palette entries and the pixel value 0..7 picks
		// one within it, so group 3 with value 5 reads palette[29].
		scrollbuf[256*(y*8+i)+(x*8+j)] = palette[(col<<3)+c];
	      }
	  }
	}
	
	int a = 0;
	
	// The first and last 16 buffer rows are dropped, leaving the 224 rows the screen reports.
	for (int y = 16; y <= 239; ++y) 
	  for (int x = 0; x <= 255; ++x) 
	    pixels[a++] = scrollbuf[y*256+x];
    }
    
}
