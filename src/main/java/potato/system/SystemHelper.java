/*
 * Static helpers: frame pacing and FPS measurement, default key bindings resolved to AWT key codes
 * by reflection, reading a whole stream into a byte array, ROM file filters built from a driver
 * class, and AWT file dialogs. All state is static, so there is one pacing clock, one emulator
 * reference and one main frame. setEmulator and setTargetFps must run before throttle does any
 * pacing, and setMainFrame must run before the dialogs that take no parent frame.
 */
package potato.system;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import potato.driver.PotatoDriver;

public final class SystemHelper
{
	/**
	 * Pacing state. setTargetFps sets all three values, and throttle moves nextFrameTime forward
	 * and updates behind.
	 */
	private static int targetFps;
	private static long frameNanos;
	private static long nextFrameTime;
	private static boolean behind = false;
	private static Color fpsColor = new Color(0xFF, 0x00, 0x00);


	private static EmulatorRunner emulator = null;

	/**
	 * Frames counted since the last FPS update.
	 */
	private static int framesCounted = 0;


	/**
	 * Returns the extension of some filename string without the "dot"
	 */
	public static final String getExtension(String aFileName)
	{
		String ext = "";
		final int i = aFileName.lastIndexOf('.');

		// A dot at index 0 or at the end yields an empty extension. For example, "game.ZIP" has
		// its dot at index 4, which is below 7, so the result is "zip"; ".cfg", "name." and names
		// with no dot all give "".
		if (i > 0 &&  i < aFileName.length() - 1)
			ext = aFileName.substring(i + 1).toLowerCase();

		return ext ;
	}

	/**
	 * Parent frame reference
	 */
	private static Frame mainFrame = null;

	public final static void setMainFrame(final Frame aFrame)
	{
		mainFrame = aFrame;
	}
	/**
	 * Set a reference to the main emulator object.
	 */
	public final static void setEmulator(final EmulatorRunner aEmulator)
	{
		emulator = aEmulator;
	}

	/**
	 * Returns the reference to the main emulator object.
	 */
	public final static EmulatorRunner getEmulator()
	{
		return emulator;
	}

	/**
	 * Last measured FPS
	 */
	static float fps = 0.0f;

	/**
	 * Bytes read so far by readStream.
	 */
	public static int bytesRead = 0;

	public static final int getBytesRead()
	{
		return bytesRead;
	}

	/**
	 * Time of the last FPS update
	 */
	static long lastFpsTime = 0;

	public static final boolean isBehind()
	{
		return behind;
	}

	public static final void setTargetFps(final int fps)
	{
		targetFps = fps;
		// Integer nanoseconds per frame: 60 gives 16666666. A target of 0 throws
		// ArithmeticException.
		frameNanos = 1000000000 / targetFps;
		nextFrameTime = now() + frameNanos;
	}

	/**
	 * Throttles the emulation
	 */
	public static final void throttle()
	{
		if(emulator == null) return;

		try
		{
			framesCounted++;

			final long t = now();

			// A positive value means this frame finished before its deadline. At 60 fps with
			// 5300000 ns left, the sleep is 5 ms plus 300000 ns. The deadline moves from its old
			// value, not from now, so sleep overshoot does not make the pace drift.
			final long untilNextFrame = (nextFrameTime - t);
			if (t < nextFrameTime)
			{
				nextFrameTime += frameNanos;
				/*
				 * Thread.sleep(timeForNextFrame) waits at LEAST timeForNextFrame
				 */
				Thread.sleep(untilNextFrame / 1000000, (int) (untilNextFrame % 1000000));
				behind = false;
			}
			else
			{
				// When late, the deadline still moves by only one frame. After a long stall,
				// several calls in a row stay behind and skip sleeping until the deadline passes
				// the current time again. Any exception, such as an interrupted sleep, is ignored.
				Thread.yield();
				nextFrameTime += frameNanos;
				behind = true;
			}
		}
		catch (Exception e)
		{
			/// this shouldn't happen
		}
	}

	/**
	 * Update the measured FPS
	 */
	private static final void updateFps()
	{
		final long t = now();
		long elapsedTime;

		// Recomputes only once more than 1000000 ns have passed. For example, 30 frames over
		// 500000000 ns gives 30 * 1000000000 / 500000000 = 60. The division is on longs, so the
		// stored rate is a whole number.
		if ((elapsedTime = t - lastFpsTime) > 1000000)
		{
			fps = (framesCounted * 1000000000l) / elapsedTime;
			lastFpsTime = t;
			framesCounted = 0;
		}
		// This check runs on every call, even when nothing was recomputed, so the warning repeats
		// until an update raises the rate.
		if (fps < targetFps - 10) System.out.println("Warning : LOW FPS");
	}

	/**
	 * Update FPS and render it
	 */
	private static void drawFps(final Graphics g)
	{
		g.setColor(fpsColor);
			updateFps();
			/*
			 * FPS overlay
			 */
			g.drawString("FPS=" + Float.toString(fps), 10, 10);
	}

	/**
	 * Build a FilenameFilter object for a specific driver.
	 */
	private static FilenameFilter createRomFilter(final String driverName)
	{
		final PotatoDriver aDriver;
		try
		{
			// The driver class is looked up by simple name in the potato.driver package and
			// created through its no-argument constructor. Any failure makes the method return
			// null.
			final Class driverClass = Class.forName("potato.driver." + driverName);
			aDriver = (PotatoDriver) driverClass.newInstance();

			return new FilenameFilter()
			{
				private final Vector extensions = aDriver.getExtensions();

				public final boolean accept(final File dir, final String fileName)
				{
					if (new File(dir, fileName).isDirectory()) return true;
					// getExtension lowercases the name, so the driver's extension entries must be
					// lowercase to match. Directories and zip files are always accepted.
					if (!extensions.contains(
							getExtension(fileName)) &&
						!getExtension(fileName).equalsIgnoreCase("zip")) return false;
					return true;
				}

				private static String getDescription() { return "ROM Images"; }
			};
		}
		catch (Exception e) {}
		return null;
	}

	/**
	 * Fill a Hashtable with a default keymapping.
	 */
	public final static void putDefaultKeyMap(final Hashtable keyMap)
	{
		/// Player 1
		keyMap.put("P1_LEFT", "VK_LEFT");
		keyMap.put("P1_RIGHT", "VK_RIGHT");
		keyMap.put("P1_UP", "VK_UP");
		keyMap.put("P1_DOWN", "VK_DOWN");
		keyMap.put("P1_BUTTON_1", "VK_X");
		keyMap.put("P1_BUTTON_2", "VK_C");
		keyMap.put("P1_BUTTON_3", "VK_V");
		keyMap.put("P1_BUTTON_4", "VK_B");
		keyMap.put("P1_START", "VK_SPACE");
		// The same key serves more than one action here: VK_5 also backs KEY_5, and VK_X, VK_C,
		// VK_V, VK_B, VK_TAB and VK_SPACE also back KEY_ entries below.
		keyMap.put("P1_COIN", "VK_5");
		keyMap.put("P1_SELECT", "VK_TAB");

		/// Player 2
		keyMap.put("P2_LEFT", "VK_D");
		keyMap.put("P2_RIGHT", "VK_G");
		keyMap.put("P2_UP", "VK_R");
		keyMap.put("P2_DOWN", "VK_F");
		keyMap.put("P2_BUTTON_1", "VK_Y");
		keyMap.put("P2_BUTTON_2", "VK_U");
		keyMap.put("P2_BUTTON_3", "VK_I");
		keyMap.put("P2_BUTTON_4", "VK_O");

		/// Custom keys
		keyMap.put("P0_CUSTOM_0", "VK_NUMPAD0");
		keyMap.put("P0_CUSTOM_1", "VK_NUMPAD1");
		keyMap.put("P0_CUSTOM_2", "VK_NUMPAD2");
		keyMap.put("P0_CUSTOM_3", "VK_NUMPAD3");
		keyMap.put("P0_CUSTOM_4", "VK_NUMPAD4");
		keyMap.put("P0_CUSTOM_5", "VK_NUMPAD5");
		keyMap.put("P0_CUSTOM_6", "VK_NUMPAD6");
		keyMap.put("P0_CUSTOM_7", "VK_NUMPAD7");
		keyMap.put("P0_CUSTOM_8", "VK_NUMPAD8");
		keyMap.put("P0_CUSTOM_9", "VK_NUMPAD9");
		keyMap.put("P0_CUSTOM_PLUS", "VK_PLUS");
		keyMap.put("P0_CUSTOM_MINUS", "VK_MINUS");
		keyMap.put("P0_CUSTOM_STAR", "VK_ASTERISK");
		keyMap.put("P0_CUSTOM_FIRE", "VK_ENTER");

		/// Plain keyboard keys
		keyMap.put("KEY_1", "VK_1");
		keyMap.put("KEY_2", "VK_2");
		keyMap.put("KEY_3", "VK_3");
		keyMap.put("KEY_4", "VK_4");
		keyMap.put("KEY_5", "VK_5");
		keyMap.put("KEY_6", "VK_6");
		keyMap.put("KEY_7", "VK_7");
		keyMap.put("KEY_8", "VK_8");
		keyMap.put("KEY_9", "VK_9");
		keyMap.put("KEY_0", "VK_0");
		keyMap.put("KEY_A", "VK_A");
		keyMap.put("KEY_B", "VK_B");
		keyMap.put("KEY_C", "VK_C");
		keyMap.put("KEY_D", "VK_D");
		keyMap.put("KEY_E", "VK_E");
		keyMap.put("KEY_F", "VK_F");
		keyMap.put("KEY_G", "VK_G");
		keyMap.put("KEY_H", "VK_H");
		keyMap.put("KEY_I", "VK_I");
		keyMap.put("KEY_J", "VK_J");
		keyMap.put("KEY_K", "VK_K");
		keyMap.put("KEY_L", "VK_L");
		keyMap.put("KEY_M", "VK_M");
		keyMap.put("KEY_N", "VK_N");
		keyMap.put("KEY_O", "VK_O");
		keyMap.put("KEY_P", "VK_P");
		keyMap.put("KEY_Q", "VK_Q");
		keyMap.put("KEY_R", "VK_R");
		keyMap.put("KEY_S", "VK_S");
		keyMap.put("KEY_T", "VK_T");
		keyMap.put("KEY_U", "VK_U");
		keyMap.put("KEY_V", "VK_V");
		keyMap.put("KEY_W", "VK_W");
		keyMap.put("KEY_X", "VK_X");
		keyMap.put("KEY_Y", "VK_Y");
		keyMap.put("KEY_Z", "VK_Z");
		keyMap.put("KEY_TAB", "VK_TAB");
		keyMap.put("KEY_SPACE", "VK_SPACE");
		keyMap.put("KEY_ENTER", "VK_ENTER");
		keyMap.put("KEY_SHIFT", "VK_SHIFT");
		keyMap.put("KEY_CAPS_LOCK", "VK_CAPS_LOCK");
		keyMap.put("KEY_BACK_SPACE", "VK_BACK_SPACE");
	}

	/**
	 * Return the key code from a reflected KeyEvent value.
	 */
	public static final Integer getKeyCode(final String keyName)
	{
		try
		{
			// Reads the static KeyEvent field with this exact name, such as "VK_LEFT" from the map
			// above. An unknown name or any reflection failure returns null instead of throwing.
			return Class.forName("java.awt.event.KeyEvent").getField(keyName).getInt(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A ROM reader
	 */
	public final static byte[] readStream(final InputStream fis) throws IOException
	{
		byte[] buf = null;
		byte[] buffer = new byte[1 << 16];
		int filesize = 0;
		int i = 0;
		int readBy = 32768;

		// Reads until end of stream. bytesRead accumulates across all calls and is never reset
		// here. An empty stream yields a zero-length array.
		while(i != -1)
		{
			i = fis.read(buffer, filesize, readBy);
			if(i != -1)
			{
				filesize += i;
				bytesRead += i;
				// Grows once fewer than readBy bytes would remain free, adding 2 * readBy.
				// Starting at 65536, a total of 32769 bytes exceeds 65536 - 32768, so the buffer
				// becomes 131072. This keeps at least readBy free slots before each read, so a
				// read never runs past the end.
				if(filesize > (buffer.length - readBy))
				{
					byte[] dest = new byte[buffer.length + (2 * readBy) ];
					System.arraycopy(buffer, 0, dest, 0, filesize);
					buffer = dest;
					dest = null;
					System.gc();
				}
				Thread.yield();
			}
		}
		System.gc(); /// because we'll create a new array

		/// trim the buffer to the size read
		buf = new byte[filesize];
		System.arraycopy(buffer, 0, buf, 0, filesize);
		buffer = null;
		System.gc();

		return buf;
	}

	/*
	 * Dialog binders
	 */

	public final static String openLoadDialog(final String title)
	{
		final FileDialog fd = new FileDialog(mainFrame, title);
		fd.setMode(FileDialog.LOAD);
		fd.setVisible(true);
	    // A cancelled dialog has no file, and gives null.
	    if (fd.getFile() == null) return null;
	    return new File(fd.getDirectory() + fd.getFile()).getAbsolutePath();
	}

	public final static String openLoadDialog(final Frame parent, final String title)
	{
		final FileDialog fd = new FileDialog(parent, title);
		fd.setMode(FileDialog.LOAD);
		fd.setVisible(true);
	    if (fd.getFile() == null) return null;
	    return new File(fd.getDirectory() + fd.getFile()).getAbsolutePath();
	}


	public final static String openSaveDialog(final String title)
	{
		final FileDialog fd = new FileDialog(mainFrame, title);
		fd.setMode(FileDialog.SAVE);
		fd.setVisible(true);
	    if (fd.getFile() == null) return null;
	    return new File(fd.getDirectory() + fd.getFile()).getAbsolutePath();
	}

	/**
	 * Search parent frame
	 */
	public final static Frame findFrame(Component c)
	{
		// Returns the nearest Frame ancestor, never c itself. A top-level Frame passed in gives
		// null, because its parent is null.
		if (c.getParent() == null) return null;
		if (c.getParent() instanceof Frame) return (Frame) c.getParent();
		return findFrame(c.getParent());
	}

	public final static long now()
	{
		// Monotonic nanoseconds with an arbitrary origin. Only differences between two calls are
		// meaningful.
		return System.nanoTime();
	}
}
