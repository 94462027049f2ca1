package potato.lib;

import java.util.Base64;

/**
 * Base64 text of binary data, as the uploads to actionURL send it.
 */
public final class Base64Encoder
{
	//-----------------------------------------------------------------------
	public static final String encode(byte[] data)
	//-----------------------------------------------------------------------
	{
		// Standard Base64 alphabet, with = padding and no line breaks.
		return Base64.getEncoder().encodeToString(data);
	}
}
