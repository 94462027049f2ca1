/*
 * Checks that mouse presses and releases on the applet reach the driver. A zip holding a 16-byte
 * ROM of zeros is written to a temporary folder, and the applet gets its parameters and is brought
 * up with init() and run(). The events then land in the driver's mouseBtnPressed, mouseX and
 * mouseY.
 */
package potato.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import potato.driver.PotatoDriver;
import potato.system.loader.RomLoadTaskTest;

public class MouseInputHandlerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pressAndReleaseReachTheDriver() throws Exception
	{
		final File zip = folder.newFile("minivadr.zip");
		Files.write(zip.toPath(), RomLoadTaskTest.zip(new byte[16]));
		final PotatoMultiApplet applet = new PotatoMultiApplet((Frame) null);
		PotatoMultiApplet.putParam(applet.hashParams, "driver", "PotatoArcade");
		PotatoMultiApplet.putParam(applet.hashParams, "rom", zip.getPath());
		PotatoMultiApplet.putParam(applet.hashParams, "filter", "PotatoNullFilter");
		PotatoMultiApplet.putParam(applet.hashParams, "renderer", "PotatoAWTRenderer");
		// made before the frame shows: MouseEvent's first use while the toolkit thread makes one
		// for the pointer over the new frame can deadlock
		final MouseEvent press = new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 30, 40, 1, false, MouseEvent.BUTTON1);
		final MouseEvent release = new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0, 31, 41, 1, false, MouseEvent.BUTTON1);
		applet.init();
		try
		{
			// the emulator thread that run() starts ends at once
			applet.system.running = false;
			applet.run();
			final PotatoDriver driver = applet.system.driver;

			applet.dispatchEvent(press);
			// The press sets the button flag and the event's x of 30; the release clears the flag
			// and carries a y of 41.
			assertTrue(driver.mouseBtnPressed);
			assertEquals(30, driver.mouseX);
			applet.dispatchEvent(release);
			assertFalse(driver.mouseBtnPressed);
			assertEquals(41, driver.mouseY);
		}
		finally
		{
			// Disposes the applet's frame so that no window is left open once the test ends.
			applet.f.dispose();
		}
	}
}
