/*
 * Base of every emulated machine driver. Subclasses supply screen geometry, audio format, reset,
 * input and a per-scanline runFrame. This class runs the frame loop, owns the CPU and sound chip
 * lists, saves and restores common state, maps host button ids to driver button codes and stores
 * cheats. runFrame(boolean) calls the subclass runFrame once per scanline and then updates every
 * sound chip. The emulator runner and the pixel buffer are static and shared by all drivers, and
 * each new driver replaces the runner with the one SystemHelper returns.
 */
package potato.driver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

import potato.cpu.Cpu;
import potato.system.EmulatorRunner;
import potato.system.SaveStateReader;
import potato.system.SaveStateWriter;
import potato.system.SystemHelper;
import potato.system.sound.SoundChip;

//=========================================================================
public abstract class PotatoDriver implements Serializable
//=========================================================================
{
	//---------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------

	protected Vector				cpus				= null;
	/**
	 * Created by the first addSoundChip call; the sound start and stop helpers other than
	 * setSoundEmulate need it to be non-null.
	 */
	protected Vector				soundChips			= null;
	protected boolean				soundEmulate		= false;
	/**
	 * Set once the first sound chip has fixed the sampling rate and bit depth from the driver
	 * defaults.
	 */
	protected boolean				soundInited			= false;
	public	int 					soundSamplingRate 	= 22050;
	public	int 					soundBitDepth 		= 16;

	/**
	 * Maps host button ids to this driver's button constants; filled by mapButtons.
	 */
	public	Hashtable				buttonCodes			= null;
	public	int						mouseX;
	public	int						mouseY;
	public	int						mouseLastButton;
	public	boolean 				mouseBtnPressed;
	/**
	 * Static, so all driver instances share it, yet it is saved and restored with each one.
	 */
	static 	int						totalScanlines;

	public	long					crc32;
	protected double				frameProgress		= 0;
	public	long					fullDelta			= 0L;
	public	int						nbFrames			= 0;
	/**
	 * Scanline being run, set by runFrame(boolean) before each call so subclasses can read it.
	 */
	protected 	int					currentScanline		= 0;

	/**
	 * Each table maps a cheat string to its on/off state.
	 */
	Hashtable						cheatsAR			= new Hashtable(); //Actionreplay cheats
	Hashtable						cheatsGG			= new Hashtable(); //Gamegenie cheats
	Hashtable						cheatsCustom		= new Hashtable(); //Custom cheats
	Hashtable						hashPatches			= new Hashtable();

	//---------------------------------------------------------------------

	protected static EmulatorRunner		system		= null;
	/**
	 * Frame buffer that all drivers share through setPixels and getPixels.
	 */
	protected static int[]				pixels		= null;


	//---------------------------------------------------------------------
	// FUNCTIONS THAT HAVE TO BE IMPLEMENTED
	//---------------------------------------------------------------------

	// non static functions
	public abstract int getScreenWidth();
	public abstract int getScreenHeight();
	public abstract int getVisibleX();
	public abstract int getVisibleY();
	public abstract int getVisibleWidth();
	public abstract int getVisibleHeight();
	public int getMaxSprites(){ return 0; }
	public int getPaletteSize(){ return 0; }
	public int getColorCount(){ return 0; }
	public int getTileWidth(){ return 0; }
	// each arcade driver runs a whole frame per call
	public int getScanlineCount(){ return 1; }
	public int getSoundClock(){ return 0; }
	public abstract int getFrameRate();
	public abstract int getDefaultSamplingRate();
	public abstract int getDefaultBitDepth();
	public abstract int getAudioChannels();
	//---------------------------------------------------------------------
	public abstract void reset();
	// one frame: CPU, interrupt, draw
	public abstract void runFrame( int scanline, boolean render );
	// event libraries
	public abstract void keyPressed( int button );
	public abstract void keyReleased( int button );
	/**
	 * Dispatches to keyPressed or keyReleased, so drivers need to implement only those two.
	 */
	public void setButtonState( int button, boolean pressed ){ if( pressed ) keyPressed( button ); else keyReleased( button ); }
	public void onInterrupt( int irqLine ){}
	public void setLed(int index){}

	// io other
	public double getSpeed() { return 0.5; }


	// other
	public void saveState(SaveStateWriter stream) throws IOException {
		// Field order must stay the same in loadState; changing one without the other misreads
		// every later field.
		stream.writeVector( cpus );
		stream.writeVector( soundChips );
		stream.writeBoolean( soundEmulate );
		stream.writeBoolean( soundInited );
		stream.writeInt( soundSamplingRate );
		stream.writeInt( soundBitDepth );
		stream.writeInt( mouseX );
		stream.writeInt( mouseY );
		stream.writeInt( mouseLastButton );
		stream.writeBoolean( mouseBtnPressed );
		stream.writeInt( totalScanlines );

		stream.writeLong( crc32 );
		stream.writeDouble( frameProgress );
		stream.writeLong( fullDelta );
		stream.writeInt( nbFrames );
		stream.writeInt( currentScanline );
	}
	//---------------------------------------------------------------------
	public void loadState(SaveStateReader stream) throws IOException {
		// The existing cpus and soundChips vectors are passed to the reader instead of new ones,
		// so the driver is expected to have built them first.
		stream.fillVector( cpus );
		stream.fillVector( soundChips );
		soundEmulate = stream.readBoolean();
		soundInited = stream.readBoolean();
		soundSamplingRate = stream.readInt();
		soundBitDepth = stream.readInt();
		mouseX = stream.readInt();
		mouseY = stream.readInt();
		mouseLastButton = stream.readInt();
		mouseBtnPressed = stream.readBoolean();
		totalScanlines = stream.readInt();

		crc32 = stream.readLong();
		frameProgress = stream.readDouble();
		fullDelta = stream.readLong();
		nbFrames = stream.readInt();
		currentScanline = stream.readInt();
	}



	//---------------------------------------------------------------------
	// FUNCTIONS THAT CAN BE EVENTUALLY IMPLEMENTED
	//---------------------------------------------------------------------

	// 'static' function
	public static int getDriverVersion(){ return 0; }
	public static String getDriverName() { return null; }

	// special button mapping
	public static final int P1_BUTTON_1		= 0x10;
	/**
	 * Player 1 codes sit in 0x10-0x1F, player 2 in 0x20-0x2F, custom keys in 0xF0-0xFD and
	 * keyboard keys from 0x100 up; mapButtons finds them by field name.
	 */
	public static final int P1_BUTTON_2		= 0x11;
	public static final int P1_BUTTON_3		= 0x12;
	public static final int P1_BUTTON_4		= 0x13;
	public static final int P1_LEFT			= 0x18;
	public static final int P1_RIGHT		= 0x19;
	public static final int P1_UP			= 0x1A;
	public static final int P1_DOWN			= 0x1B;
	public static final int P1_START		= 0x1C;
	public static final int P1_COIN			= 0x1D;
	public static final int P1_SELECT		= 0x1E;

	public static final int P2_BUTTON_1		= 0x20;
	public static final int P2_BUTTON_2		= 0x21;
	public static final int P2_BUTTON_3		= 0x22;
	public static final int P2_BUTTON_4		= 0x23;
	public static final int P2_LEFT			= 0x28;
	public static final int P2_RIGHT		= 0x29;
	public static final int P2_UP			= 0x2A;
	public static final int P2_DOWN			= 0x2B;

	public static final int P0_CUSTOM_0		= 0xF0;
	public static final int P0_CUSTOM_1		= 0xF1;
	public static final int P0_CUSTOM_2		= 0xF2;
	public static final int P0_CUSTOM_3		= 0xF3;
	public static final int P0_CUSTOM_4		= 0xF4;
	public static final int P0_CUSTOM_5		= 0xF5;
	public static final int P0_CUSTOM_6		= 0xF6;
	public static final int P0_CUSTOM_7		= 0xF7;
	public static final int P0_CUSTOM_8		= 0xF8;
	public static final int P0_CUSTOM_9		= 0xF9;
	public static final int P0_CUSTOM_PLUS	= 0xFA;
	public static final int P0_CUSTOM_MINUS	= 0xFB;
	public static final int P0_CUSTOM_STAR	= 0xFC;
	public static final int P0_CUSTOM_FIRE	= 0xFD;

	public static final int KEY_1			= 0x100;
	public static final int KEY_2			= 0x101;
	public static final int KEY_3			= 0x102;
	public static final int KEY_4			= 0x103;
	public static final int KEY_5			= 0x104;
	public static final int KEY_6			= 0x105;
	public static final int KEY_7			= 0x106;
	public static final int KEY_8			= 0x107;
	public static final int KEY_9			= 0x108;
	public static final int KEY_0			= 0x109;

	public static final int KEY_A			= 0x10A;
	public static final int KEY_B			= 0x10B;
	public static final int KEY_C			= 0x10C;
	public static final int KEY_D			= 0x10D;
	public static final int KEY_E			= 0x10E;
	public static final int KEY_F			= 0x10F;
	public static final int KEY_G			= 0x110;
	public static final int KEY_H			= 0x111;
	public static final int KEY_I			= 0x112;
	public static final int KEY_J			= 0x113;
	public static final int KEY_K			= 0x114;
	public static final int KEY_L			= 0x115;
	public static final int KEY_M			= 0x116;
	public static final int KEY_N			= 0x117;
	public static final int KEY_O			= 0x118;
	public static final int KEY_P			= 0x119;
	public static final int KEY_Q			= 0x11A;
	public static final int KEY_R			= 0x11B;
	public static final int KEY_S			= 0x11C;
	public static final int KEY_T			= 0x11D;
	public static final int KEY_U			= 0x11E;
	public static final int KEY_V			= 0x11F;
	public static final int KEY_W			= 0x120;
	public static final int KEY_X			= 0x121;
	public static final int KEY_Y			= 0x122;
	public static final int KEY_Z			= 0x123;

	public static final int KEY_SHIFT 		= 0x130;
	public static final int KEY_CAPS_LOCK 	= 0x131;
	public static final int KEY_TAB 		= 0x132;
	public static final int KEY_ENTER 		= 0x133;
	public static final int KEY_SPACE 		= 0x134;
	public static final int KEY_BACK_SPACE 	= 0x135;

	// init function
	public PotatoDriver(){
		// Every construction rebinds the shared runner and gives it a new CRC32, which resetCrc
		// later clears.
		system = SystemHelper.getEmulator();
		buttonCodes = new Hashtable();
		system.crc = new CRC32();
	}
	public static void onStart(){};
	public static void onStop(){};
	/**
	 * These are static, so subclasses can only hide them; a call made through PotatoDriver's name
	 * always gets these defaults.
	 */
	public static boolean isSupported(){ return false; }
	public static boolean supportsSaveState(){ return false; }
	public static boolean supportsCheats() { return false; }
	// ROM file extensions; null: every file of a zip is taken by name
	public Vector getExtensions(){ return null; }
	// a parent ROM set to load first; null: none
	public static String getRomLocation(){ return null; }

	// ROM specific
	public PotatoDriver findDriver( String romName ){ return this; }
	public void loadRom( InputStream rom, int rom_size ){}
	public void loadSecondaryRom( InputStream rom, int rom_size ) {}
	public void loadNamedRom( String name, InputStream rom, int rom_size ) {}
	public Vector getRomSets(){ return null; }
	public void init(){}

	// sound functions
	public final void setSoundEmulate( boolean emulate ){
		// wasEmulating keeps the previous value. Chips are stopped only on a true-to-false change and
		// started only on a false-to-true change; setting the same value again does nothing.
		boolean wasEmulating 	= soundEmulate;
		soundEmulate 		= emulate;
		// With no chips only the flag changes; addSoundChip then initialises later chips when the
		// flag is true.
		if( soundChips==null ) return;
		if( wasEmulating & !emulate ) for( SoundChip x: (Vector<SoundChip>) soundChips ) x.stop();
		else if( !wasEmulating & emulate ) for( SoundChip x: (Vector<SoundChip>) soundChips ) x.start();
	}
	/**
	 * These four assume at least one addSoundChip call. Stop and pause do the same work, and so do
	 * start and resume.
	 */
	public final void stopSound(){ for( SoundChip x: (Vector<SoundChip>) soundChips ) x.stop(); }
	public final void pauseSound(){ for( SoundChip x: (Vector<SoundChip>) soundChips ) x.stop(); }
	public final void startSound(){ for( SoundChip x: (Vector<SoundChip>) soundChips ) x.start(); }
	public void resumeSound(){ for( SoundChip x: (Vector<SoundChip>) soundChips ) x.start(); }


	// other
	public final void setSystem(EmulatorRunner emu){ system = emu; }
	// the visible area, as the runner renders and captures it
	public final int getStartX(){ return getVisibleX(); }
	public final int getStartY(){ return getVisibleY(); }
	/**
	 * End values are exclusive: visible X 8 and width 240 give getEndX 248.
	 */
	public final int getEndX(){ return getVisibleX() + getVisibleWidth(); }
	public final int getEndY(){ return getVisibleY() + getVisibleHeight(); }
	public final static void setPixels(int[] src){	pixels = src;	}
	public final static int[] getPixels(){	return pixels;	}
	public void  resetCrc() {	system.crc.reset(); }
	public final long getCrc32(){ return crc32; }
	public  final void mapButtons(Hashtable btns) {
		// Old mappings are dropped first. Example: mapping P1_COIN to 7 reads the public static
		// field P1_COIN (0x1D) and stores 7 -> 29.
		buttonCodes.clear();
		try {
			Class c = this.getClass();
			for(Object button : btns.keySet()) {
				// getInt(null) works only for static fields. An unknown name or a non-String key
				// throws, which stops the loop and keeps the mappings made so far.
				Integer driverButton = c.getField((String) button).getInt(null);
				Integer idButton = (Integer)btns.get(button);
				buttonCodes.put(idButton, driverButton);
			}
		}
		catch (Exception e) {
			System.out.println("Unable to map controls");
			e.printStackTrace();
		}

	}

	//=======================================================================
	// Final functions down there
	//=======================================================================

	public final boolean addActionReplayCheat(String cheat, boolean state) {
		// Only the first state given for a cheat is kept; the result is false whether or not it
		// was added.
		if(cheatsAR.get(cheat) == null) {
			cheatsAR.put(cheat,state);
		}
		return false;
	}

	public final boolean addGameGenieCheat(String cheat, boolean state) {
		if(cheatsGG.get(cheat) == null) {
			cheatsGG.put(cheat,state);
		}
		return false;
	}

	public final boolean addCustomCheat(String address, boolean state) {
		if(cheatsCustom.get(address) == null) {
			cheatsCustom.put(address,state);
		}
		return false;
	}

	/**
	 * The live tables are returned, so callers see the stored cheats and can change them.
	 */
	public final Hashtable getActionReplayCheats() {return cheatsAR;}
	public final Hashtable getGameGenieCheats() {return cheatsGG;}
	public final Hashtable getCustomCheats() {return cheatsCustom;}



	//=======================================================================
	public final void runFrame( boolean render )
	//=======================================================================
	{
		int bsize = 0, i = 0;
		// The chip count is read before the frame runs, so a chip added during the frame is first
		// updated in the next one.
		if(soundChips != null) bsize = soundChips.size();

		// While the runner switches filters the frame is skipped entirely: no emulation, no frame
		// count and no sound update.
		if( system.switchingFilter ) {
			Thread.yield();
			return;
		}

		//Run a frame of the actual driver.
		int scanlines = getScanlineCount();
		// With the default of one scanline this is a single runFrame(0, render) call.
		for (currentScanline = 0; currentScanline < scanlines; currentScanline++) runFrame(currentScanline,render);

		nbFrames++;

		// Sound chips are updated once per frame, after all scanlines.
		if(soundChips == null) return;

		for(i = 0; i < bsize; i++)
		{
			((SoundChip)(soundChips.get(i))).update();
		}
	}


	//=======================================================================

	public final void addCpu( Cpu cpu ){
		// The CPU list is created on first use, so cpus stays null for a driver that adds none.
		if( cpus == null ) cpus = new Vector();
		cpus.addElement( cpu );
	}
	//=======================================================================
	public final void addSoundChip(SoundChip sound)
	//=======================================================================
	{

		// The first chip fixes rate and depth; chips added later use those same values.
		if(!soundInited) {
			if(soundChips==null) soundChips = new Vector();
			soundSamplingRate = getDefaultSamplingRate();
			soundBitDepth = getDefaultBitDepth();
			soundInited = true;
		}
		soundChips.addElement(sound);

		// A chip added while sound is off is not initialised here.
		if(soundEmulate) sound.init(true,soundSamplingRate,soundBitDepth,getSoundClock());
	}


}
