/*
 * Tests RomLoadTask, which works on its own once constructed: each test spins until the task's
 * done flag is set, then reads success. One test serves a zip from a local HTTP server and expects
 * the driver to end up with the CRC32 of the file inside the zip. The other points at a file that
 * was never created and expects failure. zip() is public so that other tests can build the same
 * one-entry archive.
 */
package potato.system.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import potato.system.EmulatorRunner;
import potato.system.PotatoMultiApplet;

public class RomLoadTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsFromUrl() throws Exception
	{
		// Plain text bytes serve as the ROM; the check compares the CRC32 of these bytes, not of
		// the zip around them.
		final byte[] rom = "a ROM file".getBytes();
		final File zip = folder.newFile("minivadr.zip");
		Files.write(zip.toPath(), zip(rom));
		final EmulatorRunner runner = minivadrRunner();

		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path under /roms/ is answered with the same zip bytes, whatever file name is asked
		// for.
		server.createContext("/roms/", ex -> {
			final byte[] body = Files.readAllBytes(zip.toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try
		{
			assertLoads(runner, "http://127.0.0.1:" + server.getAddress().getPort() + "/roms/", "minivadr.zip", crc(rom));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void missingFileFails() throws Exception
	{
		// Passes no URL and a path in the temporary folder where no file was made, so the load has
		// nothing to read.
		final LoadTask task = new RomLoadTask(minivadrRunner(), null, "PotatoArcade", new File(folder.getRoot(), "minivadr.zip").getPath());
		while (!task.done)
			Thread.yield();
		assertFalse(task.success);
	}

	// the file's bytes reach the driver, which keeps their CRC32
	//-----------------------------------------------------------------------
	private static void assertLoads(EmulatorRunner runner, String url, String file, long crc)
	//-----------------------------------------------------------------------
	{
		// Cleared first, so a matching CRC afterwards comes from this load and not from an earlier
		// one.
		runner.getDriver().crc32 = 0;
		final LoadTask task = new RomLoadTask(runner, url, "PotatoArcade", file);
		while (!task.done)
			Thread.yield();
		assertTrue(task.success);
		assertEquals(crc, runner.getDriver().getCrc32());
	}

	//-----------------------------------------------------------------------
	private static EmulatorRunner minivadrRunner()
	//-----------------------------------------------------------------------
	{
		final EmulatorRunner runner = new EmulatorRunner(new PotatoMultiApplet((Frame) null));
		final Hashtable options = new Hashtable();
		options.put("driver", "PotatoArcade");
		options.put("rom", "minivadr.zip");
		options.put("filter", "PotatoNullFilter");
		options.put("renderer", "PotatoAWTRenderer");
		runner.configure(options, new Hashtable());
		return runner;
	}

	// a zip of the one file, stored so its size is in the local header for the loader
	//-----------------------------------------------------------------------
	public static byte[] zip(byte[] rom) throws Exception
	//-----------------------------------------------------------------------
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes))
		{
			final ZipEntry entry = new ZipEntry("minivadr.bin");
			// ZipOutputStream needs both the size and the CRC of a STORED entry before
			// putNextEntry, so both are set here.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(rom.length);
			entry.setCrc(crc(rom));
			out.putNextEntry(entry);
			out.write(rom);
		}
		return bytes.toByteArray();
	}

	//-----------------------------------------------------------------------
	private static long crc(byte[] data)
	//-----------------------------------------------------------------------
	{
		final CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}
}
