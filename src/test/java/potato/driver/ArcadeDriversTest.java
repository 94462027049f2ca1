/*
 * Boots arcade games through EmulatorRunner from a zip that RomSet.zip builds, using the null
 * filter, the AWT renderer and two key bindings. It waits for the RomLoadTask, resets, and runs
 * two frames before any check. The tests then read the static pixel buffer and the first CPU's
 * registers, and press keys through the runner's listener methods to see the input value the
 * program loads into A. assertKeys and hexa also save, reset and reload state and compare four
 * registers. romsReadInPieces checks the CRC of ROMs that arrive in chunks.
 */
package potato.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static potato.driver.RomSet.rom;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

import potato.cpu.Cpu;
import potato.system.EmulatorRunner;
import potato.system.PotatoMultiApplet;
import potato.system.SaveStateReader;
import potato.system.SaveStateWriter;
import potato.system.loader.LoadTask;
import potato.system.loader.RomLoadTask;

/**
 * Each game loads a ROM set made for it through the runner, as the launcher does, runs a small
 * Z80 program that draws from its graphics and colour ROMs, then loops reading its inputs into A.
 */
public class ArcadeDriversTest
{
	/**
	 * Kept as a field so assertKeys and assertStateRestored reach the runner that booted the
	 * driver.
	 */
	private EmulatorRunner runner;

	@Test
	public void fourEnRaya() throws Exception
	{
		// tile 1 at row 3, column 4; planes 2 and 1 of its first line
		PotatoDriver d = boot("4enraya",
			rom(-820194991, 0x8000, 0, 0xF3, 0x3E, 0x01, 0x32, 0x64, 0xD0, 0xDB, 0x02, 0x18, 0xFC),
			rom(-2013715118, 0x2000, 8, 0xF0),
			rom(-158070730, 0x2000, 8, 0x0F));
		// The 0xF0 plane lights four pixels red, and the next pixel comes from the other plane's
		// 0x0F in green.
		assertPixels(d, 8, 32, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0x00ff00);
		// Start clears bit 6 of the input while held: 0xFF becomes 0xBF.
		assertKeys(d, KeyEvent.VK_SPACE, 0xFF, 0xBF);
	}

	@Test
	public void bankp() throws Exception
	{
		// foreground only (priority 3), tile 1 at row 3, column 4, pen 2 through colour table to red
		PotatoDriver d = boot("bankp",
			rom(71652024, 0x4000, 0, 0xF3, 0x3E, 0x03, 0xD3, 0x07, 0x3E, 0x01, 0x32, 0x64, 0xF0, 0xDB, 0x01, 0x18, 0xFC),
			rom(-1359787373, 0x2000, 24, 0xF0),
			rom(181182465, 0x100, 2, 5),
			rom(-344930898, 0x20, 5, 0x07));
		assertPixels(d, 8, 8, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0);
		// Here the input is active high: start sets bit 5, so 0x00 becomes 0x20.
		assertKeys(d, KeyEvent.VK_SPACE, 0x00, 0x20);
	}

	@Test
	public void dotrikun() throws Exception
	{
		// Both games run the same program; only the ROM CRC differs.
		dottoriKun("dotrikun", 0xB77A50DB);
	}

	@Test
	public void dotriku2() throws Exception
	{
		dottoriKun("dotriku2", 0xA6AA7FA5);
	}

	private void dottoriKun(String game, int crc) throws Exception
	{
		// port 0 sets colour 0 red and colour 1 green, then 0x80 at offset 0x31 draws at 16,6
		PotatoDriver d = boot(game, rom(crc, 0x4000, 0, 0xF3, 0x3E, 0x0A, 0xD3, 0x00, 0x3E, 0x80, 0x32, 0x31, 0x80, 0xDB, 0x00, 0x18, 0xFC));
		// Rows 6 and 7 are expected to be identical.
		assertPixels(d, 6, 16, 0x00ff00, 0x00ff00, 0xff0000);
		assertPixels(d, 7, 16, 0x00ff00, 0x00ff00, 0xff0000);
		assertKeys(d, KeyEvent.VK_SPACE, 0xFF, 0xBF);
	}

	@Test
	public void hexa() throws Exception
	{
		// tile 1 in colour group 1 at row 3, column 4; red and green colour PROMs
		PotatoDriver d = boot("hexa",
			rom(0x98B00586, 0x8000, 0, 0xF3, 0x3E, 0x08, 0x32, 0xC8, 0xE0, 0x3E, 0x01, 0x32, 0xC9, 0xE0, 0x18, 0xFE),
			rom(0xF6911DD6, 0x8000, 8, 0xF0),
			rom(0x6E3D95D2, 0x8000, 8, 0x0F),
			rom(0x88A055B4, 0x100, 9, 0x0F),
			rom(0x3E9D4932, 0x100, 10, 0x0F));
		assertPixels(d, 8, 32, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0x00ff00);
		// No key check for this game; save and restore are checked directly.
		assertStateRestored(d);
	}

	@Test
	public void minivadr() throws Exception
	{
		// 0x81 on bitmap row 20 lights columns 16 and 23 of screen row 4
		PotatoDriver d = boot("minivadr", rom(0xa96c823d, 0x2000, 0, 0xF3, 0x3E, 0x81, 0x32, 0x82, 0xA2, 0x3A, 0x08, 0xE0, 0x18, 0xFB));
		// The check starts at column 15 so the unlit neighbour before column 16 is tested too.
		assertPixels(d, 4, 15, 0, 0xffffff, 0, 0, 0, 0, 0, 0, 0xffffff);
		// The coin key clears bit 3: 0xFF becomes 0xF7.
		assertKeys(d, KeyEvent.VK_5, 0xFF, 0xF7);
	}

	@Test
	public void news() throws Exception
	{
		// palette entry 17 red, then foreground tile 1 in bank 1 at row 3, column 4
		PotatoDriver d = boot("news",
			rom(0xaa005dfb, 0x8000, 0, 0xF3, 0x3E, 0x0F, 0x32, 0x22, 0x90, 0x3E, 0x00, 0x32, 0x23, 0x90,
				0x3E, 0x10, 0x32, 0xC8, 0x80, 0x3E, 0x01, 0x32, 0xC9, 0x80, 0x3A, 0x01, 0xC0, 0x18, 0xFB),
			rom(0xb5af58d8, 0x40000, 16, 0x12),
			rom(0xa4b1c175, 0x40000, 16, 0x34));
		assertPixels(d, 8, 32, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0);
		// Start clears bit 1: 0xFF becomes 0xFD.
		assertKeys(d, KeyEvent.VK_SPACE, 0xFF, 0xFD);
	}

	@Test
	public void hexaReadsBackItsRamAndBankedRom() throws Exception
	{
		// (8000) in bank 0 into B, bank 1 into C, then 0x5A through video RAM into A
		int[] banks = new int[0x4001];
		banks[0] = 0x11;
		banks[0x4000] = 0x22;
		PotatoDriver d = boot("hexa",
			rom(0x98B00586, 0x8000, 0, 0xF3, 0x3A, 0x00, 0x80, 0x47, 0x3E, 0x10, 0x32, 0x08, 0xD0, 0x3A, 0x00, 0x80, 0x4F,
				0x3E, 0x5A, 0x32, 0x00, 0xE0, 0xAF, 0x3A, 0x00, 0xE0, 0x18, 0xFE),
			rom(0x3D5D006C, 0x8000, 0, banks));
		// B reads the 0x11 of bank 0 and C the 0x22 of bank 1, giving BC=0x1122.
		assertEquals(0x1122, register(d, "BC"));
		assertEquals(0x5A, register(d, "A"));
	}

	@Test
	public void newsRedrawsTilesWhenThePaletteChanges() throws Exception
	{
		// as in news(), then after the first frame's interrupt palette entry 17 turns green
		PotatoDriver d = boot("news",
			rom(0xaa005dfb, 0x8000, 0, 0xF3, 0x31, 0x00, 0x00, 0xED, 0x56, 0x3E, 0x0F, 0x32, 0x22, 0x90, 0x3E, 0x00, 0x32, 0x23, 0x90,
				0x3E, 0x10, 0x32, 0xC8, 0x80, 0x3E, 0x01, 0x32, 0xC9, 0x80, 0xFB, 0x76,
				0x3E, 0x00, 0x32, 0x22, 0x90, 0x3E, 0xF0, 0x32, 0x23, 0x90, 0x18, 0xFE,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFB, 0xC9),
			rom(0xb5af58d8, 0x40000, 16, 0x12),
			rom(0xa4b1c175, 0x40000, 16, 0x34));
		// Same picture as news() except the first pixel, which is now green because of the palette
		// change.
		assertPixels(d, 8, 32, 0x00ff00, 0x00ff00, 0xffff00, 0x0000ff, 0);
	}

	/**
	 * A stream may hand a ROM over in pieces, as zip and network streams do.
	 */
	@Test
	public void romsReadInPieces() throws Exception
	{
		String[] games = { "4enraya", "dotrikun", "dotriku2", "hexa", "minivadr", "news" };
		int[] crcs = { -820194991, 0xB77A50DB, 0xA6AA7FA5, 0x98B00586, 0xa96c823d, 0xaa005dfb };
		int[] sizes = { 0x8000, 0x4000, 0x4000, 0x8000, 0x2000, 0x8000 };
		for (int i = 0; i < games.length; i++)
		{
			PotatoDriver d = boot(games[i]);
			d.loadNamedRom("rom0", new FilterInputStream(new ByteArrayInputStream(rom(crcs[i], sizes[i], 0, 0xF3)))
			{
				public int read(byte[] b, int off, int len) throws IOException
				{
					// Caps every read at 1000 bytes, so a 0x8000-byte ROM arrives in at least 33
					// reads, and the CRC must still match.
					return super.read(b, off, Math.min(len, 1000));
				}
			}, sizes[i]);
			// Compared as int because crcs holds the values above 0x7FFFFFFF as negative ints.
			assertEquals(games[i], crcs[i], (int) d.getCrc32());
		}
	}

	//-----------------------------------------------------------------------
	private PotatoDriver boot(String game, byte[]... files) throws Exception
	//-----------------------------------------------------------------------
	{
		File zip = RomSet.zip(game, files);
		runner = new EmulatorRunner(new PotatoMultiApplet((Frame) null));
		Hashtable options = new Hashtable();
		options.put("driver", "PotatoArcade");
		options.put("rom", zip.getPath());
		options.put("filter", "PotatoNullFilter");
		options.put("renderer", "PotatoAWTRenderer");
		Hashtable keys = new Hashtable();
		keys.put("P1_START", KeyEvent.VK_SPACE);
		keys.put("P1_COIN", KeyEvent.VK_5);
		runner.configure(options, keys);
		// The test polls the task's done flag with Thread.yield until it is set, and success must
		// then be true.
		LoadTask task = new RomLoadTask(runner, null, "PotatoArcade", zip.getPath());
		while (!task.done) Thread.yield();
		assertTrue(task.success);
		runner.reset();
		PotatoDriver d = runner.getDriver();
		// Checks are made only after these two frames.
		d.runFrame(true);
		d.runFrame(true);
		return d;
	}

	//-----------------------------------------------------------------------
	private static void assertPixels(PotatoDriver d, int y, int x, int... colours)
	//-----------------------------------------------------------------------
	{
		for (int i = 0; i < colours.length; i++)
			assertEquals("pixel " + (x + i) + "," + y, colours[i], PotatoDriver.getPixels()[y * d.getScreenWidth() + x + i]);
	}

	//-----------------------------------------------------------------------
	private void assertKeys(PotatoDriver d, int key, int released, int pressed) throws Exception
	//-----------------------------------------------------------------------
	{
		assertEquals(released, register(d, "A"));
		// A key only shows in A after a frame has run.
		runner.keyPressed(new KeyEvent(runner.applet, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		d.runFrame(true);
		assertEquals(pressed, register(d, "A"));
		// Done while the key is held, so the restore is checked in the pressed state.
		assertStateRestored(d);
		runner.keyReleased(new KeyEvent(runner.applet, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
		d.runFrame(true);
		assertEquals(released, register(d, "A"));
	}

	/**
	 * Save State, then a reset, then Load State: the CPU's registers are back.
	 */
	//-----------------------------------------------------------------------
	private void assertStateRestored(PotatoDriver d) throws Exception
	//-----------------------------------------------------------------------
	{
		String[] names = { "PC", "SP", "AF", "HL" };
		int[] saved = new int[names.length];
		for (int i = 0; i < names.length; i++) saved[i] = register(d, names[i]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SaveStateWriter writer = new SaveStateWriter("PotatoArcade", null, d.getCrc32(), null, out);
		d.saveState(writer);
		writer.close();
		// The reset between save and load means only loadState can bring the saved values back.
		runner.reset();
		d.loadState(new SaveStateReader(new ByteArrayInputStream(out.toByteArray())));
		for (int i = 0; i < names.length; i++) assertEquals(names[i], saved[i], register(d, names[i]));
	}

	//-----------------------------------------------------------------------
	private static int register(PotatoDriver d, String name)
	//-----------------------------------------------------------------------
	{
		// Reads the first CPU in the driver's list.
		return ((Cpu) d.cpus.get(0)).findRegister(name);
	}
}
