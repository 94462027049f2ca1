/*
 * Exercises EmulatorRunner on the minivadr setup that minivadr() builds: a screenshot read back as
 * a PNG from outBuffer, a state posted to a local HTTP server and fetched back, file dialogs that
 * are cancelled, and an applet's focus events after stop(). Every runner here is configured from
 * the shared options table, and the screenshot and state tests add actionURL, and login, to that
 * same table after configure has already been called.
 */
package potato.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import potato.driver.PotatoDriver;

public class EmulatorRunnerTest
{
	private final Hashtable options = new Hashtable();

	@Test
	public void screenshotHoldsTheVisiblePixels() throws Exception
	{
		EmulatorRunner runner = minivadr();
		int[] pixels = PotatoDriver.getPixels();
		// Precedence makes this (i * 0x010203) & 0xFFFFFF, so pixels differ from one another: i =
		// 1 gives 0x010203, and i = 256 gives 0x020300 once the top byte is cut off.
		for (int i = 0; i < pixels.length; i++) pixels[i] = i * 0x010203 & 0xFFFFFF;
		// with an action URL and no login the PNG stays in outBuffer
		options.put("actionURL", "http://127.0.0.1/unused");
		runner.saveScreenshot();
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(runner.outBuffer.toByteArray()));
		assertEquals(256, png.getWidth());
		assertEquals(224, png.getHeight());
		// Checks a grid of every 37th row and every 29th column, and masks the alpha byte of
		// getRGB off before comparing.
		for (int y = 0; y < 224; y += 37)
			for (int x = 0; x < 256; x += 29)
				assertEquals(x + "," + y, pixels[y * 256 + x], png.getRGB(x, y) & 0xFFFFFF);
	}

	@Test
	public void stateGoesToTheSiteAndComesBack() throws Exception
	{
		// the site keeps what SAVE_STATE posts and answers LOAD_STATE with it
		final byte[][] kept = new byte[1][];
		// Port 0 lets the system pick a free port, which getAddress reports when actionURL is
		// built.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/action", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes());
			// The form body begins with the five characters of data=, so substring(5) leaves the
			// URL-encoded Base64 that is decoded back into the state bytes.
			if (ex.getRequestURI().getQuery().contains("SAVE_STATE"))
				kept[0] = Base64.getDecoder().decode(URLDecoder.decode(body.substring(5), "UTF-8"));
			byte[] answer = ex.getRequestURI().getQuery().contains("LOAD_STATE") ? kept[0] : new byte[0];
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		site.start();
		try
		{
			EmulatorRunner runner = minivadr();
			options.put("actionURL", "http://127.0.0.1:" + site.getAddress().getPort() + "/action");
			options.put("login", "player1");
			PotatoDriver driver = runner.getDriver();
			// Two frames before the save and one after it: if loadState restores what was saved,
			// the frame count falls back from 3 to 2.
			driver.runFrame(true);
			driver.runFrame(true);
			runner.saveState();
			driver.runFrame(true);
			runner.loadState();
			assertEquals(2, driver.nbFrames);
		}
		finally
		{
			site.stop(0);
		}
	}

	@Test
	public void cancelledDialogsWriteNothing() throws Exception
	{
		EmulatorRunner runner = minivadr();
		File dir = new File(System.getProperty("user.dir"));
		// Lists the working directory before the dialogs open, so the listing afterwards shows
		// whether either save created a file.
		List<String> before = Arrays.asList(dir.list());
		// AWT's own file dialog, whose modal loop has begun a moment after it shows
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		// the user cancels each file dialog as it opens
		Thread user = new Thread(() -> {
			try
			{
				while (true)
				{
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w instanceof FileDialog && w.isShowing())
						{
							// Hiding the dialog after this pause counts as a cancel.
							Thread.sleep(300);
							w.setVisible(false);
						}
				}
			}
			catch (InterruptedException e) {}
		});
		user.start();
		try
		{
			runner.saveState();
			runner.saveScreenshot();
			assertEquals(before, Arrays.asList(dir.list()));
		}
		finally
		{
			// The interrupt lands in one of the sleeps and ends the loop through the caught
			// InterruptedException.
			user.interrupt();
		}
	}

	@Test
	public void appletStopLeavesARunnerForTheNextStart()
	{
		PotatoMultiApplet applet = new PotatoMultiApplet((Frame) null);
		applet.stop();
		// focus events that come after stop()
		applet.focusLost(null);
		applet.focusGained(null);
		assertTrue(applet.system.running);
	}

	// a runner set up for minivadr, with no ROM: its Z80 runs through zeros
	//-----------------------------------------------------------------------
	private EmulatorRunner minivadr()
	//-----------------------------------------------------------------------
	{
		EmulatorRunner runner = new EmulatorRunner(new PotatoMultiApplet((Frame) null));
		options.put("driver", "PotatoArcade");
		options.put("rom", "minivadr.zip");
		options.put("filter", "PotatoNullFilter");
		options.put("renderer", "PotatoAWTRenderer");
		runner.configure(options, new Hashtable());
		runner.reset();
		return runner;
	}
}
