/*
 * Encodes a whole byte array to Base64 by running a shared stream encoder into an in-memory
 * buffer, and rethrows any IOException unchecked.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64Encoder
{
	private static final Base64StreamEncoder codec = new Base64StreamEncoder();  // internal direct routines

	public static final byte[] encode(byte[] data)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		
		try
		{
			// A null array fails with NullPointerException at data.length before any encoding
			// starts.
			Base64Encoder.codec.encode(data, 0, data.length, output);
		}
		catch (IOException e)
		{
			throw new RuntimeException("exception encoding base64 string: " + e);
		}
		
		return output.toByteArray();
	}
}
