package potato.driver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds ROM sets the arcade drivers accept: each file is padded to the size its driver copies,
 * and its last four bytes force its CRC32 to the value in the driver's switch.
 */
final class RomSet
{
	/**
	 * Reflected CRC32 table for polynomial 0xEDB88320, the one java.util.zip.CRC32 uses, so
	 * patches made here match its results.
	 */
	private static final int[] TABLE = new int[256];

	static
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++) c = ((c & 1) != 0) ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			TABLE[n] = c;
		}
	}

	//-----------------------------------------------------------------------
	static byte[] rom(int crc, int size, int offset, int... data)
	//-----------------------------------------------------------------------
	{
		byte[] b = new byte[size];
		// Data must end before size - 4, because the patch overwrites the last four bytes.
		for (int i = 0; i < data.length; i++) b[offset + i] = (byte) data[i];
		CRC32 c = new CRC32();
		c.update(b, 0, size - 4);
		// Walk the register back from the wanted CRC over four zero bytes; the patch is what
		// turns the register before them into that start.
		int reg = ~crc;
		for (int k = 0; k < 4; k++)
		{
			// The top bytes of the 256 entries all differ, so exactly one index matches and the
			// search stops below 256.
			int i = 0;
			while ((TABLE[i] >>> 24) != (reg >>> 24)) i++;
			reg = ((reg ^ TABLE[i]) << 8) | i;
		}
		// getValue is the register inverted, hence the ~ on both sides.
		int patch = reg ^ ~(int) c.getValue();
		// Written little-endian, because the reflected CRC takes the register's low byte first.
		for (int k = 0; k < 4; k++) b[size - 4 + k] = (byte) (patch >>> (8 * k));
		return b;
	}

	//-----------------------------------------------------------------------
	static File zip(String game, byte[]... files) throws Exception
	//-----------------------------------------------------------------------
	{
		File dir = new File(System.getProperty("java.io.tmpdir"), "potato-roms");
		dir.mkdirs();
		File zip = new File(dir, game + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (int i = 0; i < files.length; i++)
			{
				// stored, so each entry's size stands in its local header for the loader
				ZipEntry e = new ZipEntry("rom" + i);
				CRC32 c = new CRC32();
				c.update(files[i]);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws.
				e.setMethod(ZipEntry.STORED);
				e.setSize(files[i].length);
				e.setCrc(c.getValue());
				out.putNextEntry(e);
				out.write(files[i]);
				out.closeEntry();
			}
		}
		return zip;
	}
}
