/*
 * Runs one emulated machine. configure loads a driver class by name from the options, sizes a
 * shared int pixel buffer from the driver's screen, and builds a renderer and filter the same way.
 * run then loops: it calls driver.runFrame and renders the driver's visible rectangle until
 * running goes false. Key events reach the driver through driver.buttonCodes; F9 to F12 rebuild
 * the renderer and Escape ends the loop. The switchingFilter flag stops drawing while a filter
 * switch, save or load runs. Save states and screenshots go to a chosen file, or, when an
 * actionURL option is set, to an in-memory buffer that may then be posted to that URL. configure
 * must run before run or any ROM loading, since those use driver and renderer without checks.
 */
package potato.system;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import potato.driver.PotatoDriver;
import potato.lib.Base64Encoder;
import potato.system.filter.Filter;
import potato.system.renderer.Renderer;

public final class EmulatorRunner implements Runnable, KeyListener, FocusListener {
	
	public static final String APP_NAME = "Heineken";
	public static final String VERSION = "0.0.2";
	// Status of the emulator
	public int             		 state = STATE_NONE;
	/**
	 * Of these codes, run only tests for STATE_PAUSED, which makes the loop yield instead of
	 * emulating; the focus handlers move between PAUSED and STOPPING.
	 */
	static final int STATE_NONE    = 0;
	static final int STATE_LOADED  = 1;
	static final int STATE_RUNNING = 2;
	static final int STATE_STOPPING = 3;
	static final int STATE_PAUSED  = 4;
	static final int STATE_QUIT    = 5;

	public URL codeBase;		// Applet Stuff
	public String		 romFile;
	String 				 loadedDriver 	= null;		// What driver was used to last load a ROM
	/**
	 * Each row lines up with COLUMN_NAMES: driver class name, description, status, author credit
	 * and a BIOS column, which is null in every row here.
	 */
	public static final String[][] DRIVER_TABLE =	{	
		{"PotatoArcade", 	"Multiple Arcade Machines", "WIP", "Paul Durand, Marc Lefevre, Luc Bernard", null},
		{"PotatoGB", 		"Nintendo GameBoy (Color)", "WIP", "Luc Bernard", null},
		{"PotatoNES", 	    "Nintendo Entertainment System", "WIP", "Marc Lefevre, Luc Bernard", null},
		{"PotatoSMS", 		"Sega Master System", "Working", "Marc Lefevre, Luc Bernard", null},
		{"PotatoGG", 		"Sega Game Gear", "Working", "Marc Lefevre, Luc Bernard", null},
		{"PotatoGEN", 		"Sega Genesis", "WIP", "Marc Lefevre, Luc Bernard", null}
	};

	public static String[] 	driverNames;
	public static final String[] 	COLUMN_NAMES = new String[] {"Driver", "Description", "Status", "Author(s)", "Need BIOS"};
	/**
	 * Simple class names; initRenderer prefixes a filter name with potato.system.filter. and
	 * instantiates it by reflection.
	 */
	public static final String[] 	FILTER_NAMES = new String[] {"PotatoNullFilter", "PotatoDoubleFilter", "PotatoScale2xFilter", "PotatoTVFilter", "Potato2xSAIFilter"};
	public static String[] extraNames;
	public static final String[] 	BUTTON_NAMES =	new String[] {
															"P1_UP",
															"P1_DOWN",
															"P1_LEFT",
															"P1_RIGHT",
															"P1_BUTTON_1",
															"P1_BUTTON_2",
															"P1_BUTTON_3",
															"P1_BUTTON_4",
															"P1_START",
															"P1_COIN",
															"P1_SELECT",
															"P2_UP",
															"P2_DOWN",
															"P2_LEFT",
															"P2_RIGHT",
															"P2_BUTTON_1",
															"P2_BUTTON_2",
															"P2_BUTTON_3",
															"P2_BUTTON_4",
															"P0_CUSTOM_0",
															"P0_CUSTOM_1",
															"P0_CUSTOM_2",
															"P0_CUSTOM_3",
															"P0_CUSTOM_4",
															"P0_CUSTOM_5",
															"P0_CUSTOM_5",
															"P0_CUSTOM_6",
															"P0_CUSTOM_7",
															"P0_CUSTOM_8",
															"P0_CUSTOM_9",
															"P0_CUSTOM_FIRE",
															"P0_CUSTOM_PLUS",
															"P0_CUSTOM_MINUS",
															"P0_CUSTOM_STAR"};

	
	private Renderer 	  	      renderer = null;
	public PotatoMultiApplet  applet = null;
	public PotatoDriver 			driver 	 = null;
	public String 						romPath  = null;
	byte[]    romData;
	InputStream romStream;
	/**
	 * One int per pixel, row by row, width * height long; configure gives this same array
	 * reference to PotatoDriver.setPixels and to the renderer, and captureImage reads it.
	 */
	int[] 								frameBuffer = null;
	
   public CRC32 						crc      = null;
	// the part of the current frame that has passed, restarted at each frame
	public final FrameTimer		timer    = new FrameTimer();

	private Graphics			graphics 		= null;	// Try to avoid getGraphics on each frame

	/**
	 * volatile because keyPressed clears it from the AWT event thread while run polls it on the
	 * emulation thread.
	 */
	volatile boolean running   = true;								  // Indicates if we're running or not    (quit command)
	
	/**
	 * Taken from the driver's screen size in configure; they size frameBuffer and serve as the row
	 * stride in captureImage.
	 */
	private int  		  width   = 0;
	private int  		  height  = 0;

	/**
	 * While true, run skips renderer.render and asks the applet to repaint instead; saveState,
	 * loadState and the filter keys set it around their work.
	 */
	public boolean switchingFilter = false;
	public boolean pauseRequested  = false;
	public boolean resetRequested  = false;
	public boolean saveRequested   = false;
	public boolean loadRequested   = false;
	public boolean quitRequested   = false;
	public boolean soundEnabled    = true;
   private static final int INITIAL_FLAG = 0;
	double 				speed;	
	/**
	 * Static, so it holds the size of the last ROM loaded by any instance; getRomBufferSize falls
	 * back to a default while it is 0.
	 */
	public static int romSize   = 0;
	Hashtable		  options   = null;
	int frameCounter = 0;

 	int tickA	= 0;
 	int tickB	= 0;

    byte[] saveData = null;
  
	public boolean resetSpeed = false;

	/**
	 * Holds save or screenshot bytes when an actionURL is set; each open*Stream call replaces it
	 * with a fresh buffer.
	 */
	ByteArrayOutputStream outBuffer=null;

	public boolean optionFlag;

	public EmulatorRunner(PotatoMultiApplet applet) {
		this.applet = applet;
		applet.getClass().getClassLoader().getResourceAsStream("potato/system/sound/a.class");
	}

	public final PotatoDriver getDriver() {
		return driver;
	}
	
	public final String getRomPath() {
		return romPath;
	}
	
	public final void reset() {
		driver.reset();
	}

	/**
	 * skippedFrames counts all skipped frames since the last forced draw, not only consecutive
	 * ones. For example, behind, on time, behind: the counter reaches 2 on the third frame, so
	 * that frame is drawn anyway and the counter resets.
	 */
	public final void run() {
		int skippedFrames = 0;
		if (applet.isApplet) {
			SystemHelper.findFrame(applet);
		}
		
		// See if we have a valid driver
		if (driver != null) {
			// Both the helper's throttle and the per-frame timer get the driver's rate, so pacing
			// and in-frame timing agree.
			SystemHelper.setTargetFps(driver.getFrameRate());
			timer.setFrameRate(driver.getFrameRate());
			if (applet != null)
				applet.f.requestFocus();
			long startTime = SystemHelper.now();
			while (running) {
				// Graphics is fetched lazily; after initRenderer sets graphics to null, this is
				// where the new renderer receives it.
				if (graphics == null && applet != null) {
					// Try to avoid recreating the canvas each time
					graphics = (applet != null)? applet.getGraphics():graphics;
					renderer.setGraphics(graphics);
				}
				// Not while paused, so an open dialog keeps the focus
				if (applet != null && state != STATE_PAUSED)
 					applet.f.requestFocus();
				if (state != STATE_PAUSED) {
					boolean render = !SystemHelper.isBehind();
		
					if (resetSpeed) 
						speed = 0;

					if (!render)
						skippedFrames++;
					
					// Force a drawn frame at least every second frame
					if (skippedFrames >= 2) {
						render 		 = true;
						skippedFrames = 0;
					}

					// Restarted just before runFrame, so it measures from the start of this
					// frame's emulation.
					timer.restart();
					driver.runFrame(render);

					// Do not draw while the filter is being switched
					if (!switchingFilter && render) {
						// Only the visible rectangle the driver reports is passed to the renderer,
						// not the whole buffer.
						int x1 = driver.getStartX();
						int y1 = driver.getStartY();
						int x2 = driver.getEndX();
						int y2 = driver.getEndY();
						renderer.render(x1, y1, x2, y2);
					}

					if (switchingFilter)
						applet.repaint();

					// Wait to stay in sync with the target frame rate
					SystemHelper.throttle();
				} else {
					// While paused, the loop keeps spinning but yields on each pass.
					Thread.yield();
				}
			}	
			long endTime = SystemHelper.now();
			// The divisions below treat this delta as nanoseconds: 600 frames over 10,000,000,000
			// gives 10 seconds and 60 FPS.
			driver.fullDelta = endTime - startTime;
			
			System.out.println("Finished exec");
			System.out.println("Full time spent emulating=" + driver.fullDelta);
			System.out.println("NbFrames rendered=" + driver.nbFrames);
			System.out.println("Performance index (FPS)=" + (driver.nbFrames / ((driver.fullDelta / 1000.0 / 1000/ 1000))));
		}
	}
	
	/**
	 * The argument is not used; the path comes from PotatoDriver.getRomLocation.
	 */
	private String resolveRomPath (String subPath) {
		return PotatoDriver.getRomLocation();
	}

	/**
	 * options supplies driver, rom, filter, renderer and sound as strings; table is passed to
	 * driver.mapButtons. The Boolean string constructor gives true only for "true" in any case, so
	 * a missing sound option means false.
	 */
	public final void configure(Hashtable options, Hashtable table) {
		this.options = options;

		String driverName 	 = (String)  	  options.get("driver");
		String rom        	 = (String)		  options.get("rom");
		String filterName 	 = (String)  	  options.get("filter");
		String rendererName  = (String)  	  options.get("renderer");
		boolean doSound   	 = new Boolean((String)options.get("sound")).booleanValue();

		// Set this emulator thread into the systemhelper static var
		SystemHelper.setEmulator(this);
		
		System.out.println("PotatoMulti init started");
		System.out.println("Driver requested to load : " + driverName);
		System.out.println("ROM requested to load : " + rom);
		System.out.println("Filter to use : " + filterName);
		System.out.println("Rendering engine to use : " + rendererName);
		System.out.println("Should we emulate sound ?" + doSound);
		
		soundEnabled = doSound;
	
		// A failure is only logged, leaving driver as it was (null on a first call), so the next
		// use of driver below throws.
		try {
			driver = (PotatoDriver)Class.forName("potato.driver." + driverName).newInstance();
		} catch (ClassNotFoundException e) {
			System.out.println("Unable to find requested driver");
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.out.println("Unable to invoke the driver");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception during driver init");
			e.printStackTrace();
		}
		
		// The generic arcade driver is swapped for the one findDriver picks for this ROM name.
		if (driverName.compareTo("PotatoArcade") == 0) {
			// If its PotatoArcade, we need to specialize it depending upon the ROM
			driver = driver.findDriver(rom);
		}

		romPath = resolveRomPath(rom);
		
		width     = driver.getScreenWidth();
		height    = driver.getScreenHeight();
		
		// Example: a 256 x 224 screen gives a buffer of 57,344 ints.
		frameBuffer = new int[width * height];

		speed = driver.getSpeed();
		
		// The renderer is built only after width, height and frameBuffer are set, because it
		// receives all three.
		initRenderer (rendererName, filterName);
		
		driver.mapButtons(table);
		driver.setSoundEmulate(soundEnabled);
		
		// The pixel array is set before driver.init runs.
		PotatoDriver.setPixels(frameBuffer);		
		driver.init();
		
		// Keeps the requested name, so for PotatoArcade it is that name, not the specialized
		// driver; saveState writes it into the state.
		loadedDriver = driverName;

		System.out.println("Driver " + driverName + " successfully inited");
	
	}

	/**
	 * A failed filter load leaves filter null and the renderer gets a null filter. A failed
	 * renderer load leaves the previous renderer, or null, in place. The renderer draws into the
	 * applet itself when running as an applet, or into its frame otherwise.
	 */
	private void initRenderer(String rendererName, String filterName) {
		Filter filter = null;

		try {
			filter = (Filter) Class.forName("potato.system.filter." + filterName).newInstance();
		} catch (ClassNotFoundException e) {
			System.out.println("Unable to find requested filter");
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.out.println("Unable to invoke the filter");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception during renderer init");
			e.printStackTrace();
		}
		try {
			renderer = (Renderer) Class.forName("potato.system.renderer." + rendererName).newInstance();
			renderer.filter = filter;
		} catch (ClassNotFoundException e) {
			System.out.println("Unable to find requested renderer");
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.out.println("Unable to invoke the renderer");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception during renderer init");
			e.printStackTrace();
		}
		// Init the renderer
		renderer.init (applet.isApplet?(Container) applet.getSelf():applet.f, frameBuffer, width, height);
		// Forces run to fetch graphics again and hand them to the new renderer.
		graphics = null;
	}

	/**
	 * Example: before any ROM is loaded this returns 524,288 bytes.
	 */
	public static int getRomBufferSize() {
		// Use the cached rom size when known, otherwise a default buffer size
		return (romSize != 0)?romSize:512 * 1024;
	}

	/**
	 * The whole stream is read into memory first, so romSize is the exact byte count handed to the
	 * driver.
	 */
	public final boolean loadRom(InputStream inputStream) throws IOException {
		byte[] buffer = SystemHelper.readStream(inputStream);
		romSize = buffer.length;
		BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(buffer));

		driver.loadRom(is, romSize);
		return true;
	}
	
	/**
	 * Only the first entry is used. ZipEntry.getSize returns -1 when the header records no size,
	 * and that value is passed on as romSize.
	 */
	public final boolean loadRomFromZip(ZipInputStream zis) throws IOException {
		BufferedInputStream is = null;	
		ZipEntry ze = zis.getNextEntry();
		System.out.println(ze.getName());
		romSize = (int) ze.getSize();
		System.out.println("File found : " + ze.getName() + " size = " + romSize);
		is = new BufferedInputStream (zis);
		driver.loadRom(is, romSize);
		// Closed only after driver.loadRom has consumed the entry.
		if (zis != null)
			zis.close();
		return true;
	}
	
	/**
	 * Always returns true; any failure while writing or uploading is only printed.
	 */
	public final boolean saveState() {
		// Disable our driver
		switchingFilter = true;
		
		try {
			OutputStream os = openSaveStream();
			// The state is written with the driver name, the rom option, the ROM CRC and the
			// current frame buffer, followed by whatever driver.saveState writes.
			SaveStateWriter saver = new SaveStateWriter(loadedDriver, 
														(String) options.get("rom"),
														driver.crc32,
														frameBuffer,
														os);
			driver.saveState (saver);
			saver.flush();
			os.flush();
			saver.close();
			os.close();
			// With an action URL and a login the state went to outBuffer: send it to the server.
			if (options.get("actionURL")!=null &&
				options.get("login")!=null) {
				// With an actionURL but no login, the bytes stay in outBuffer and are not sent.
				uploadData("SAVE_STATE", outBuffer.toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reenable the driver
		switchingFilter = false;
				
		// Make sure our applet gets back the focus
		Frame frame = SystemHelper.findFrame(applet);
		if (frame != null) {
			frame.requestFocus();
		}
		
		return true;
	}

	
	/**
	 * Key listening is removed first, so no key events reach the driver while its state is being
	 * replaced.
	 */
	public final boolean loadState() {
		// Stop listening to key events while the state is loaded
		applet.removeKeyListener(this);
		
		// Disable our driver
		switchingFilter = true;
	
		// Let the driver read the saved state
		try {
			// The source is a chosen file, or the server's response when an actionURL is set.
			SaveStateReader loader = new SaveStateReader(openLoadStream());
			driver.loadState( loader );
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reenable the driver
		switchingFilter = false;
		
		// Reenable event listening
		applet.addKeyListener(this);
		
		// Make sure our applet gets back the focus
		Frame frame = SystemHelper.findFrame(applet);
		if (frame != null) {
			frame.requestFocus();
		}
		
		return true;
	}
	
	/**
	 * Example: with width 256 and visible area x 8..248, y 16..240, the image is 240 x 224. Pixels
	 * are read from offset 16*256+8 = 4104 with a scan of 256, so each row skips the buffer's
	 * unused columns.
	 */
	private RenderedImage captureImage() {
		// Image sized to the visible area of the screen
		int startX = driver.getStartX();
		int endX   = driver.getEndX();
		int startY = driver.getStartY();
		int endY   = driver.getEndY();

		int w = endX - startX;
		int h = endY - startY;
		BufferedImage img = new BufferedImage(w,h, BufferedImage.TYPE_INT_RGB);
		
		Graphics2D g2d = img.createGraphics();
		
		g2d.dispose();
		img.setRGB(0, 0, w, h, frameBuffer, startY * width + startX, width);

		return img;
	}
	
	/**
	 * Writes the visible area as PNG; always returns true, and failures are only printed.
	 */
	public final boolean saveScreenshot() {
		try {
			OutputStream os = openScreenshotStream();
			ImageOutputStream ios = ImageIO.createImageOutputStream(os);
			ImageIO.write(captureImage(), "png", ios);
			ios.flush();
			ios.close();
			// closing the image stream leaves the file open
			os.close();
			if (options.get("actionURL")!=null &&
				options.get("login")!=null) {
				// With an actionURL, os is outBuffer, so its bytes are what gets posted.
				outBuffer.flush();
				outBuffer.close();
				uploadData("SAVE_SHOT", outBuffer.toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Builds actionURL?action=..&login=..&driver=..&crc=.., with each part URL-encoded as UTF-8.
	 * The CRC is in lowercase hex, so 0x1A2B becomes crc=1a2b.
	 */
	private final String buildUrl (String action) {
		String data = null;
		try {
			data = URLEncoder.encode("action", "UTF-8") + "=" + URLEncoder.encode(action, "UTF-8");
			data += "&" + URLEncoder.encode("login", "UTF-8") + "=" + URLEncoder.encode((String)options.get("login"), "UTF-8");
			data += "&" + URLEncoder.encode("driver", "UTF-8") + "=" + URLEncoder.encode((String)options.get("driver"), "UTF-8");
			data += "&" + URLEncoder.encode("crc", "UTF-8") + "=" + URLEncoder.encode(Long.toHexString(driver.crc32), "UTF-8");
			data = (String) options.get("actionURL")+"?"+data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Posts a form body data=<URL-encoded Base64 of the bytes> to the URL from buildUrl. The
	 * response body is read to the end and dropped. On failure the error stream is drained
	 * instead.
	 */
	private void uploadData(String action, byte [] data) {
		URL url = null;
		HttpURLConnection con = null;
		
		try {
			url = new URL(buildUrl(action));
			con = (HttpURLConnection) url.openConnection();
			String encoded = Base64Encoder.encode(data);
			System.out.println("dataToSave.length=" + data.length);
			// The Base64 text is URL-encoded so that characters such as + and / survive form
			// decoding; the length header below counts these encoded bytes.
			String content = "data=" + URLEncoder.encode(encoded);
			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Length", Integer.toString(content.getBytes().length));
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.connect();
			OutputStream os = con.getOutputStream();
			DataOutputStream wr = new DataOutputStream(os);
			wr.writeBytes(content);
			wr.flush();
			wr.close();
			
			con.disconnect();
			DataInputStream inStream = new DataInputStream(con.getInputStream());
			while(inStream.read()!=-1) {
				;
			}
			System.out.println("Save State OK!");
		} catch (Exception e) {
			e.printStackTrace();
			try{
				byte inBuffer[]  = new byte[4096];
				int respCode = con.getResponseCode();
				InputStream inStream = con.getErrorStream();
				respCode = 0;
				while((respCode=inStream.read(inBuffer))>0) {
					;
				}

				inStream.close();
			}
			catch(IOException ex){
				// silently fail
			}
		}
	}
	/**
	 * Without an actionURL a file dialog picks the target; otherwise a new in-memory buffer
	 * becomes outBuffer. An IOException returns null, which fails in the caller's catch.
	 */
	private OutputStream openScreenshotStream() {
		// Open a file save dialog	
		try {
			if (options.get("actionURL")==null) {
				FileOutputStream fos = new FileOutputStream(new File(SystemHelper.openSaveDialog("Select file to save screenshot to...")));
				return fos;
			}
			else {
				outBuffer=new ByteArrayOutputStream();
				return outBuffer;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The same choice as for screenshots, but for save states.
	 */
	private OutputStream openSaveStream() {
		// Open a file save dialog	
		try {
			if (options.get("actionURL")==null) {
				FileOutputStream fos = new FileOutputStream(new File(SystemHelper.openSaveDialog("Select file to save to...")));
				return fos;
			}
			else {
				outBuffer=new ByteArrayOutputStream();
				return outBuffer;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The server path sends a LOAD_STATE query with an empty body and returns the response stream
	 * as the state source; any failure returns null.
	 */
	private InputStream openLoadStream() {
		// Open a file load dialog	
		try {
			if (options.get("actionURL")==null) {
				FileInputStream fis = new FileInputStream(new File(SystemHelper.openLoadDialog("Select file to load from...")));
				return fis;
			}
			else {
				// we need to get the saved file from the server!
				try{
					URL url = new URL(buildUrl("LOAD_STATE"));
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("POST");
			        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			        con.setDoOutput(true);
			        con.setDoInput(true);
			        con.connect();
			        con.disconnect();
					return con.getInputStream();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}  
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void refresh() {
		this.applet.repaint();
	}
	
	/**
	 * Loads the ROM only if its extension matches one of the driver's, ignoring case; returns
	 * false and reads nothing otherwise. A driver with no extensions takes the file by name.
	 */
	public final boolean loadRomNamed(String romName, InputStream is) throws IOException {
		// Get the list of supported extensions
		boolean 		 flag        = false;
		// A null list means the driver accepts any file name.
		Vector			 extensions  = driver.getExtensions();
		BufferedInputStream bis		   = null;
		byte[] 			 buffer   = null;

		if (extensions == null) {
			buffer = SystemHelper.readStream(is);
			romSize = buffer.length;
			driver.loadNamedRom(romName, new BufferedInputStream(new ByteArrayInputStream(buffer)), romSize);
			return true;
		}

		// We're loading a rom with a specific extension
		String ext = SystemHelper.getExtension(romName);

		// See if the extension is supported amongst our supported extensions
		for (int i = 0; i < extensions.size()&&  !flag; i++) {
			if (ext.equalsIgnoreCase((String)extensions.elementAt(i))) {
				flag = true; 	
				buffer = SystemHelper.readStream(is);
				romSize = buffer.length;
				bis = new BufferedInputStream(new ByteArrayInputStream(buffer));
				System.out.println("Calling LOADROM with romSize=" + romSize);
				driver.loadRom(bis, romSize);
				System.out.println("ROM loaded has CRC32=0x" + Long.toHexString(driver.crc32));
			}
		}

		return flag;
	}

	/**
	 * A read failure loads nothing and returns false.
	 */
	public final boolean loadRomRaw(InputStream strm) {
		// Loads the bytes without checking the name or extension.
		byte[] buffer = null;
		try {	
 			buffer = SystemHelper.readStream(strm);
 		}
		catch (Exception e) {
			return false;
		}
		romSize = buffer.length;
		BufferedInputStream bs = new BufferedInputStream(new ByteArrayInputStream(buffer));

		driver.loadRom(bs, romSize);
		return true;
	}
	
	/** 
	 * Get the gameDriver to load its rom from a Zipped inputstream.
	 * It is up to the driver to process the file properly
	 * 
	 * @param zis  The zipinputstream which is the ROM source
	 * @return	  True if the operation was successful, false otherwise
	 */
	public final boolean loadZipRom(ZipInputStream zis) throws IOException {
		// Get the list of supported extensions
		boolean 		 flag        = false;
		Vector 			 extensions  = driver.getExtensions();
		BufferedInputStream bis		   = null;
		
		// Entries are scanned in zip order. Only the first entry whose extension the driver lists
		// is loaded, using the size the entry header declares.
		if (extensions != null) {
			// We're loading a rom with a specific extension
			ZipEntry ze = zis.getNextEntry();
		
			// See if the extension is supported amongst our supported extensions
			while (ze != null && flag == false) {
				System.out.println(ze.getName());
				String ext = SystemHelper.getExtension(ze.getName());

				for (int i = 0; i < extensions.size() &&  flag == false; i++) {
					if (ext.equalsIgnoreCase((String)extensions.elementAt(i))) {
						flag    = true; 	
						romSize = (int) ze.getSize();
						
						System.out.println("File found : " + ze.getName() + " size = " + romSize);

						bis = new BufferedInputStream (zis);
						driver.loadRom(bis, romSize);							
						System.out.println("ROM loaded has CRC32=0x" + Long.toHexString(driver.crc32));
						
						// Done with this entry
						zis.closeEntry();
					}
				}
				ze = zis.getNextEntry();
			}
			// When no entry matches, nothing is loaded and false is returned.
			if (flag == false) {
				System.out.println("No valid files found in zip file.");
				return false;
			}
			else {
				if (bis != null)
					bis.close();
				if (zis != null)
					zis.close();
				return true;
			}
		} else {
			// With no extension list, every entry is handed to loadNamedRom with its own name, in
			// zip order, each time through a new buffered wrapper of the same zip stream.
			ZipEntry ze = zis.getNextEntry();
			
			// For now we just load whatever we find regardless of extension
			while (ze != null) {
				romSize = (int)ze.getSize();
				bis = new BufferedInputStream(zis);
				driver.loadNamedRom(ze.getName(), bis, romSize);
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			if (bis != null)
				bis.close();
			if (zis != null)
				zis.close();
			return true;
		}
	}
   
	/**
	 * Handles the quit key, the filter switching keys and the driver's buttons
	 * 
	 * @param e
	 */
	public final void keyPressed(KeyEvent e) {
		int  key = e.getKeyCode();

		// Escape stops the emulation loop, F9 to F12 switch the filter
		switch (key) {
			// Each filter key swaps in the AWT renderer with a fixed filter. switchingFilter keeps
			// the emulation thread from drawing while the renderer is replaced.
			case KeyEvent.VK_F9:
				switchingFilter = true;
				initRenderer("PotatoAWTRenderer", "PotatoNullFilter");
				this.switchingFilter = false;
				break;

			case KeyEvent.VK_F10:
				switchingFilter = true;
				initRenderer("PotatoAWTRenderer", "PotatoScale2xFilter");
				switchingFilter = false;
				break;

			case KeyEvent.VK_F11:
				this.switchingFilter = true;
				initRenderer("PotatoAWTRenderer", "PotatoTVFilter");
				this.switchingFilter = false;
				break;

			case KeyEvent.VK_F12:
				this.switchingFilter = true;
				initRenderer("PotatoAWTRenderer", "Potato2xSAIFilter");
				this.switchingFilter = false;
				break;
				
			case KeyEvent.VK_ESCAPE:
				this.running = false;
				break;

			default:
				if (driver == null) 
					break;

				// buttonCodes maps AWT key codes to driver button numbers; keys that are not
				// mapped are ignored.
				Integer button = null;
	
				if (driver.buttonCodes != null)
					button      = (Integer) driver.buttonCodes.get(key);
					
				if (button != null) 
					driver.keyPressed(button.intValue());
				break;
		}
	}

	/**
	 * Only keys found in buttonCodes are forwarded; this method does not check for a null driver
	 * as keyPressed does.
	 */
	public final void keyReleased(KeyEvent e) {
		int  key     = e.getKeyCode();
		Integer button;

		if (driver.buttonCodes != null) {
			button =  ((Integer) driver.buttonCodes.get(key));
			if (button != null)
				driver.keyReleased(button.intValue());
		}
	}

	public final void keyTyped(KeyEvent  e) {}

	public final void onIdle() {}

	/**
	 * Gaining focus moves a paused runner to STOPPING. run treats that like any state other than
	 * paused and resumes emulating; focusLost reverses only this transition.
	 */
	public final void focusGained(FocusEvent e) {
		if (state == STATE_PAUSED) 
			state = STATE_STOPPING;
	}

	public final void focusLost(FocusEvent e) {
		if (state == STATE_STOPPING) 
			state = STATE_PAUSED;
	}
}
