/*
 * Emulates a machine with one Z80, a 16 KB program ROM mapped at 0x0000-0x3fff, and 2 KB of video
 * RAM at 0x8000-0x87ff that is painted into a 256x192 frame buffer as soon as each byte arrives.
 * CpuBusAdapter is the single point through which the CPU reaches memory and ports. Port 0 reads
 * the active-low key byte kept by the key handlers, and port 0 writes set the two palette colors.
 * init, loadNamedRom and reset must run before runFrame, since the CPU, the ROM contents and the
 * palette are created in those calls.
 */
package potato.driver.arcade;

import java.io.InputStream;

import potato.cpu.z80.Z80Cpu;
import potato.cpu.z80.Z80Bus;
import potato.driver.PotatoDriver;
import potato.driver.MachineBus;

public class PotatoDotrikun extends PotatoDriver {
    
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
    
      return 192;
      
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
    
      return 192;
      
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
     * The adapter is passed to the CPU in both bus roles, so its four methods define the whole
     * memory and port map.
     */
    public final class CpuBusAdapter implements Z80Bus, MachineBus {
      
      @Override
      public final int read(final int address) {
      
        // Only 0x0000-0x3fff reaches z80Roms here, although the array is 64 KB long.
        if (address >= 0x0000 && address <= 0x3fff) {
	 
	  return z80Roms[address];
	  
	} else if (address >= 0x8000 && address <= 0x87ff) {
	
	  return videoram[address - 0x8000];
	  
	} else {
	
	  // Every address outside the ROM and video windows is logged and reads as 0.
	  System.err.println("OUPS READ8 AT " + Integer.toHexString(address));
	  return 0;
	  
	}
      
      }
      
      @Override
      public final void write(final int address, final int data) {
      
        // The CPU cannot alter its program: writes to the ROM range return without effect.
        if (address >= 0x0000 && address <= 0x3fff) {
	  return;
	} else if (address >= 0x8000 && address <= 0x87ff) {
	  // For example, a write to 0x8005 lands at offset 5 and draws bytes at x 80, rows 0 and 1.
	  writeVideoRam(address - 0x8000, data);
	} else {
	  System.err.println("OUPS WRITE8 " + Integer.toHexString(data) + " AT " + Integer.toHexString(address));
	}
      
      }

      @Override
      public final int readPort(final int address) {

        // Masking to the low byte means any port address whose low byte is 0 reaches port 0.
        int port = (address & 0x000000ff);
        
        if (port == 0x00) {
	  return input1;
	} else {
	  System.err.println("OUPS IN PORT " + Integer.toHexString(port));
	  // An unknown port reads as 255, which equals the idle key byte.
	  return 255;
	}
	
      }

      @Override
      public final void writePort(final int address, final int data) {

        int port = (address & 0x000000ff);
        
        if (port == 0x00) {
	  setPaletteFromBits(data);
	} else {
	  System.err.println("OUPS OUT " + Integer.toHexString(data) + " PORT " + Integer.toHexString(port));
	}
	
      }

    }

    /**
     * Scratch copy of the last file loaded; only a checksum match moves its bytes into z80Roms.
     */
    private byte[] romData = null;
    
    /**
     * Static, shared by every instance of this driver; allocateRam installs a fresh array each
     * time it runs.
     */
    private static char[] z80Roms = null;
    
    private Z80Bus z80Handler;
    private Z80Cpu z80;
    
    /**
     * Key byte for port 0, where 1 means released and 0 means held; its start value 0xff is the
     * idle state. It is static, and reset does not restore it.
     */
    private static int input1 = 0xff;
    
    @Override
    public final void init() {
      
      printBanner();
      // The RAM arrays have to exist before a ROM is copied into them or the CPU starts reading
      // through the bus.
      allocateRam();
      createCpu();
      
    }  
    
    @Override
    public final void loadRom(final InputStream fs, final int rsize) {
      
      try {
        
        romData = new byte[rsize];
      
        // The checksum object is shared, so clearing it first keeps each file's checksum
        // independent of earlier loads.
        system.crc.reset();
  	
  	// A single read may return less, so this reads until the array is full.
  	fs.readNBytes(romData, 0, rsize);
  	    
        system.crc.update(romData);
            
        // Stored as a long; loadNamedRom switches on it straight after this call.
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
      
      // The int cast makes a checksum above 0x7fffffff negative, the same value the matching hex
      // case literal has as an int.
      switch ((int) crc32) {
        case 0xB77A50DB: {
      	  // Needs a file of at least 0x4000 bytes. The add-and-mask step maps signed bytes to
      	  // 0..255; for example, -128 becomes 0x80.
      	  for (int s = 0x0000, d = 0x0000; s < 0x4000; ++s)
            z80Roms[d++] = (char) ((romData[s] + 0x100) & 0xff);
          break;
        }
        default:
	  // Files with any other checksum are checksummed and then left uncopied.
	  System.out.println(" IGNORED");
	  return;
      }	  
      
      System.out.println(" OK");
	  
    } 
    
    private static void printBanner() {
    
      System.out.println("Dottori Kun (new version)");
      System.out.println("Copyright (c) 1990 Sega");
      
    }
    
    private final void allocateRam() {
    
      z80Roms = new char[0x10000];
      // Exactly 0x800 chars, the size of the video window at 0x8000.
      videoram = new char[2048];
      
    }
    
    private final void createCpu() {
      
      z80Handler = new CpuBusAdapter();
      
      z80 = new Z80Cpu((MachineBus) z80Handler, z80Handler, false);
      addCpu(z80);
            
    }
    
    // -- COLORS --
    
    private int[] palette = null;
    
    private final void allocatePalette() {
    
      // Entry 0 is used for pixel bits that are 0 and entry 1 for bits that are 1.
      palette = new int[2];
      
    }
    
    private final void updatePalette() {
      
      // Default colors before any port 0 write: entry 0 is 0x000000 and entry 1 is 0xff0000,
      // because for i below 2 only the red term is ever nonzero.
      for (int i = 0; i < 2; ++i) {
        palette[i] = ((i & 0x01) * 0xff) << 16 |
  		     ((i >> 1 & 0x01) * 0xff) << 8  |
  		     ((i >> 2 & 0x01) * 0xff);
      }
      
    }
    
    private boolean inited = false;
    
    @Override
    public final void reset() {
    
      // The palette is created lazily here, so a port 0 write or a video RAM write before the
      // first reset would hit a null palette.
      if (!inited) {
        allocatePalette();
        inited = true;
      }
    
      updatePalette();
      
      // The CPU is reset on every call to reset, not only the first one.
      z80.reset();
      
    }
    
    private final void setPaletteFromBits(final int data) {
      
      // The upper three bits (3, 4, 5) are entry 0's red, green and blue, and the lower three (0,
      // 1, 2) are entry 1's. For example, data 0x07 gives entry 0 black and entry 1 white. The
      // change applies only to bytes written afterwards.
      int r = ((data & 0x08) != 0 ? 0xff : 0x00);
      int g = ((data & 0x10) != 0 ? 0xff : 0x00);
      int b = ((data & (1 << 5)) != 0 ? 0xff : 0x00);
      
      palette[0] = r << 16 | g << 8 | b;
      
      r = ((data & 0x01) != 0 ? 0xff : 0x00);
      g = ((data & (1<<1)) != 0 ? 0xff : 0x00);
      b = ((data & (1<<2)) != 0 ? 0xff : 0x00);
      
      palette[1] = r << 16 | g << 8 | b;
      
    }
    
    // -- GRAPHICS --
    
    private char[] videoram = null;  
    
    private final void writeVideoRam(final int offset, final int data) {
      
      videoram[offset] = (char) data;
      
      // One byte is eight pixels across with bit 7 on the left, each scaled to 2x2, and sixteen
      // bytes span the 256-pixel row. Offset 35 gives x 48 and y 4.
      int x = 2 * ((offset % 16) * 8);
      int y;
      
      // y reaches 192 at offset 1536, so bytes from there on are kept in videoram but never drawn.
      if ((y = 2 * (offset / 16)) <= 191)
        for (int i = 0; i < 8; ++i) {
        
	  int c = palette[data >> i & 0x01];
	  
	  pixels[256 * y + x + 2 * (7 - i)] = c;
	  pixels[256 * y + x + 2 * (7 - i) + 1] = c;
	  
	  pixels[256 * (y + 1) + x + 2 * (7 - i)] = c;
	  pixels[256 * (y + 1) + x + 2 * (7 - i) + 1] = c;
          
        }
      
    }
    
    @Override
    public final void runFrame(final int scanline, final boolean render) {
    
      // 4000000 / 60 truncates to 66666 per frame, followed by one interrupt; the frame buffer is
      // already current because writes draw immediately.
      z80.execute(4000000 / 60);
      z80.interrupt(0);
      
    }
    
    // -- KEYPAD --
    
    @Override
    public final void keyReleased(final int key) {
    
      switch(key) {
        case P1_BUTTON_1:
	  // The keys map to the same bits in pressed and released; press clears the bit and release
	  // sets it.
	  input1 |= 0x10;
	  break;
	case P1_BUTTON_2:
	  input1 |= 0x20;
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
	  input1 |= 0x40;
	  break;
	case P1_COIN:
	  input1 |= 0x80;
	  break;
      }
    }  
    
    @Override
    public final void keyPressed(final int key) {
    
      // Bits: up 0x01, down 0x02, left 0x04, right 0x08, button 1 0x10, button 2 0x20, start 0x40,
      // coin 0x80. Pressing start and coin from idle leaves 0x3f.
      switch(key) {
        case P1_BUTTON_1:
	  input1 &= ~0x10;
	  break;
	case P1_BUTTON_2:
	  input1 &= ~0x20;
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
	  input1 &= ~0x40;
	  break;
	case P1_COIN:
	  input1 &= ~0x80;
	  break;
      }
    
    }
}
