/*
 * Writes a gzip-compressed save state in the format SaveStateReader expects. The constructor
 * writes the header at once, and the caller then writes the body in the order it will be read
 * back. Arrays go out as an int length followed by the elements, and StateSerializable objects
 * write themselves through writeItem or writeVector.
 */
package potato.system;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public final class SaveStateWriter extends DataOutputStream
{
	protected String name;
	protected String label;
	protected long stamp;
	protected int[] extraData;

	private SaveStateWriter(final String name, final String label, final long stamp, final int[] extraData)
		throws IOException
	{
		super(new GZIPOutputStream(new ByteArrayOutputStream()));

		this.name = name;
		this.stamp = stamp;

		writeHeader();

		flush();
	}

	public SaveStateWriter(final String name, final String label, final long stamp, final int[] extraData, final OutputStream out)
		throws IOException
	{
		super(new GZIPOutputStream(out));

		this.name = name;
		this.stamp = stamp;

		writeHeader();

		flush();
	}

	/**
	 * Writes fields in the order readHeader expects. The timestamp is the time of writing, and the
	 * thumbnail flag is always false, so no image bytes follow. Errors are printed, not thrown.
	 */
	private void writeHeader()
	{
		try
		{
			writeUTF(name);

			writeLong(stamp);

			// timestamp
			writeLong(new Date().getTime());

			writeBoolean(false);
		}
		catch (IOException ex)
		{
			System.err.println("Exception while writing save state header");
			ex.printStackTrace();
		}
	}

	/**
	 * Length prefix, then elements; SaveStateReader reads them back with the matching read or fill
	 * method. A null array throws NullPointerException at a.length.
	 */
	private void writeBooleanArray(final boolean[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeBoolean(a[i]);
		flush();
	}

	private void writeByteArray(final byte[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeByte(a[i]);
		flush();
	}

	private void writeCharArray(final char[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeChar(a[i]);
		flush();
	}

	public final void writeDoubleArray(final double[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeDouble(a[i]);
		flush();
	}

	private void writeFloatArray(final float[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeFloat(a[i]);
		flush();
	}

	public final void writeIntArray(final int[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeInt(a[i]);
		flush();
	}

	private void writeLongArray(final long[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeLong(a[i]);
		flush();
	}

	private void writeShortArray(final short[] a) throws IOException
	{
		writeInt(a.length);
		for (int i = 0 ; i < a.length ; i++) writeShort(a[i]);
		flush();
	}

	/*
	 * StateSerializer tools
	 */
	public final void writeVector(final Vector customVector) throws IOException
	{
		// Only StateSerializable elements are written, with no count, so the reader must present
		// the same objects in the same order. A null vector writes nothing.
		if (customVector == null) return;
		for (final Object customObject : customVector) if (customObject instanceof StateSerializable) writeItem((StateSerializable) customObject);
	}

	/**
	 * Each item writes its own fields with no type tag or count, so the reader must call fillItem
	 * on an object of the same kind at the same point.
	 */
	public final void writeItem(final StateSerializable customObject) throws IOException
	{
		customObject.writeState(this);
		flush();
	}
}
