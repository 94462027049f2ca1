/*
 * Loads a ROM or BIOS on a thread started by the constructor, reading the file relative to
 * loadRomURL or from the local file system. A BIOS is read whole and handed to the driver as a
 * secondary ROM, a .zip goes to loadZipRom, and any other file goes to loadRomNamed. done is set
 * last, whatever the outcome.
 */
package potato.system.loader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

import potato.system.EmulatorRunner;
import potato.system.SystemHelper;

/**
 * Loads one ROM file into the runner's driver: from loadRomURL when it is set, else from disk.
 */
public final class RomLoadTask extends LoadTask implements Runnable
{
	private final EmulatorRunner	system;
	private final String			loadRomURL;
	private final String			driverName;
	private final String			file;

	//-----------------------------------------------------------------------
	public RomLoadTask(EmulatorRunner system, String loadRomURL, String driverName, String file)
	//-----------------------------------------------------------------------
	{
		this.system		= system;
		this.loadRomURL	= loadRomURL;
		this.driverName	= driverName;
		this.file		= file;
		new Thread(this).start();
	}

	//-----------------------------------------------------------------------
	public final void run()
	//-----------------------------------------------------------------------
	{
		try
		{
			// The two-argument URL constructor resolves file against loadRomURL, so a relative
			// name is looked up beside that address.
			InputStream is = (loadRomURL != null) ? new URL(new URL(loadRomURL), file).openStream() : new FileInputStream(file);
			System.out.println(driverName + " loading " + file);
			// isBios is set just after construction, so it is read once the file is open
			if (isBios)
			{
				byte[] buffer = SystemHelper.readStream(is);
				// The stream is read whole first, so the driver gets the exact byte count as the
				// length.
				system.driver.loadSecondaryRom(new ByteArrayInputStream(buffer), buffer.length);
				success = true;
			}
			else if (file.toLowerCase().endsWith(".zip")) success = system.loadZipRom(new ZipInputStream(is));
			else success = system.loadRomNamed(file, is);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// This runs after the catch as well, so a failed open or load still ends with done true
		// and success unchanged.
		done = true;
	}
}
