/*
 * Reads back a gzip-compressed save state. The constructor unwraps the gzip stream and parses the
 * header at once: name, stamp, timestamp and an optional thumbnail. Callers then read the body
 * with the inherited DataInputStream methods. Arrays are stored as an int length followed by the
 * elements; the read methods build new arrays and the fill methods copy into existing ones.
 * StateSerializable objects read their own fields through fillItem and fillVector, so every read
 * must follow the order and types SaveStateWriter used.
 */
package potato.system;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class SaveStateReader extends DataInputStream
{
	/**
	 * Header fields are filled by readHeader during construction. If the header read fails, they
	 * keep their default values.
	 */
	protected String name;
	protected String label;
	protected long stamp;
	protected Date timestamp;
	protected BufferedImage thumbnail;

	private SaveStateReader(final byte[] data) throws IOException
	{
		// GZIPInputStream reads the gzip header in its constructor, so data that is not gzip fails
		// here with an IOException before readHeader runs.
		super(new GZIPInputStream(new ByteArrayInputStream(data)));

		readHeader();
	}

	public SaveStateReader(final InputStream in) throws IOException
	{
		super(new GZIPInputStream(in));

		readHeader();
	}

	/**
	 * The order must match SaveStateWriter.writeHeader: UTF name, long stamp, long epoch
	 * milliseconds, boolean thumbnail flag, then the image if present. IO errors are printed, not
	 * thrown, so the constructor still returns and later reads continue from wherever the failure
	 * left the stream.
	 */
	private void readHeader()
	{
		try
		{
			name = readUTF();

			stamp = readLong();

			timestamp = new Date(readLong());

			final boolean hasThumbnail = readBoolean();

			// An image is decoded from this same stream only when the flag is true; otherwise
			// thumbnail stays null.
			if (hasThumbnail) thumbnail = ImageIO.read(this);
		}
		catch (IOException ex)
		{
			System.out.println("Exception reading save state header");
			ex.printStackTrace();
		}
	}

	private String getName()
	{
		return name;
	}

	private String getLabel()
	{
		return label;
	}

	private long getStamp()
	{
		return stamp;
	}

	private Date getTimestamp()
	{
		return timestamp;
	}

	private BufferedImage getThumbnail()
	{
		return thumbnail;
	}

	/**
	 * Copies a length-prefixed array into an existing one. A null argument reads the array and
	 * drops it, which keeps the stream position in step with the writer. The target must hold at
	 * least the stored length or an ArrayIndexOutOfBoundsException is thrown; elements past that
	 * length are left unchanged. The other fill methods follow the same scheme.
	 */
	private void fillBooleanArray(final boolean[] a) throws IOException
	{
		if (a == null)
		{
			readBooleanArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readBoolean();
	}

	private void fillByteArray(final byte[] a) throws IOException
	{
		if (a == null)
		{
			readByteArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readByte();
	}

	private void fillCharArray(final char[] a) throws IOException
	{
		if (a == null)
		{
			readCharArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readChar();
	}

	public final void fillDoubleArray(final double[] a) throws IOException
	{
		if (a == null)
		{
			readDoubleArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readDouble();
	}

	private void fillFloatArray(final float[] a) throws IOException
	{
		if (a == null)
		{
			readFloatArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readFloat();
	}

	public final void fillIntArray(final int[] a) throws IOException
	{
		if (a == null)
		{
			readIntArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readInt();
	}

	private void fillLongArray(final long[] a) throws IOException
	{
		if (a == null)
		{
			readLongArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readLong();
	}

	private void fillShortArray(final short[] a) throws IOException
	{
		if (a == null)
		{
			readShortArray();
			return;
		}

		final int length = readInt();
		for (int i = 0 ; i < length ; i++) a[i] = readShort();
	}

	/// Arrays re-creation

	private boolean[] readBooleanArray() throws IOException
	{
		// The int length written by the writer's array methods comes first. A zero length gives an
		// empty array, and a negative one throws NegativeArraySizeException.
		final int length = readInt();
		final boolean[] a = new boolean[length];
		for (int i = 0 ; i < length ; i++) a[i] = readBoolean();
		return a;
	}

	private byte[] readByteArray() throws IOException
	{
		final int length = readInt();
		final byte[] a = new byte[length];
		for (int i = 0 ; i < length ; i++) a[i] = readByte();
		return a;
	}

	private char[] readCharArray() throws IOException
	{
		final int length = readInt();
		final char[] a = new char[length];
		for (int i = 0 ; i < length ; i++) a[i] = readChar();
		return a;
	}

	private double[] readDoubleArray() throws IOException
	{
		final int length = readInt();
		final double[] a = new double[length];
		for (int i = 0 ; i < length ; i++) a[i] = readDouble();
		return a;
	}

	private float[] readFloatArray() throws IOException
	{
		final int length = readInt();
		final float[] a = new float[length];
		for (int i = 0 ; i < length ; i++) a[i] = readFloat();
		return a;
	}

	public final int[] readIntArray() throws IOException
	{
		final int length = readInt();
		final int[] a = new int[length];
		for (int i = 0 ; i < length ; i++) a[i] = readInt();
		return a;
	}

	private long[] readLongArray() throws IOException
	{
		final int length = readInt();
		final long[] a = new long[length];
		for (int i = 0 ; i < length ; i++) a[i] = readLong();
		return a;
	}

	private short[] readShortArray() throws IOException
	{
		final int length = readInt();
		final short[] a = new short[length];
		for (int i = 0 ; i < length ; i++) a[i] = readShort();
		return a;
	}

	/*
	 * StateSerializer tools
	 */
	public final void fillVector(final Vector customVector) throws IOException
	{
		// Each StateSerializable element reads its own state in vector order, mirroring
		// writeVector. A null vector reads nothing.
		if (customVector == null) return;
		for (final Object customObject : customVector) if (customObject instanceof StateSerializable)
		{
			final StateSerializable state = (StateSerializable) customObject;
			state.readState(this);
		}
	}

	/**
	 * The object must read its fields in the same order its writeState wrote them; a null argument
	 * throws NullPointerException.
	 */
	public final void fillItem(final StateSerializable customObject) throws IOException
	{
		customObject.readState(this);
	}
}
