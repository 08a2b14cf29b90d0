package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One article: the columns of its RecordIndex entry plus the body of its RMS record.
 */
public final class Article
{
	public String name = "";  // title, or the date of a day header row
	
	public String link = "";
	
	public String author = "";
	
	public String enclosureUrl = "";
	
	public long feedKey;
	
	public long articleId;  // 0 for a header row
	
	public boolean clipped;  // "later"
	
	public boolean isDirty;  // local change not yet sent
	
	public boolean unread;
	
	public byte storyState;  // full story: 0 none, 1 cached, 2 evicted
	
	public int date;  // publication date in seconds
	
	public boolean compressed;  // the description bytes are gzip data
	
	private byte[] data;  // description bytes
	
	private int dataLength;
	
	/**
	 * Both callers pass a buffer they reuse, so the bytes are always copied.
	 */
	public final void setData(byte[] src, int length, boolean copy)
	{
		// Grows only when too small, so a reused Article can keep a larger buffer; dataLength, not
		// data.length, marks the end of the bytes.
		if (data == null || data.length < length)
		{
			data = new byte[length];
		}
		
		System.arraycopy(src, 0, data, 0, length);
		
		dataLength = length;
	}
	
	/**
	 * Empties the fields an item fills from its tags; the feed key and type stay.
	 */
	public final void clear()
	{
		name = "";
		link = "";
		author = "";
		enclosureUrl = "";
		date = 0;
		compressed = false;
		// Only the length is reset; the old bytes stay in data until the next setData overwrites
		// them.
		dataLength = 0;
	}
	
	/**
	 * Decodes the description; an empty builder when there is none or it cannot be decoded.
	 */
	public final TextBuilder getDescription()
	{
		try
		{
			byte[] bytes = data;
			
			int length = dataLength;
			
			// An empty compressed body skips gzip and decodes as zero bytes.
			if (compressed && length > 0)
			{
				GzipReader gzip = new GzipReader(new ByteArrayInputStream(data, 0, length), length, 32768, false);
				
				ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream(length * 4);
				
				char[] chars = new char[512];
				
				int n;
				
				while ((n = gzip.read(chars, 0, chars.length)) != -1)
				{
					for (int i = 0; i < n; i++)
					{
						out.write(chars[i]);
					}
				}
				
				bytes = out.getBuffer();
				
				length = out.size();
			}
			
			if (bytes != null)
			{
				return Utf8InputStream.decodeUtf8(bytes, 0, length, null);
			}
		}
		catch (Exception e)
		{
		}
		
		// Also reached when decoding throws; the error is not reported.
		return new TextBuilder();
	}
	
	/**
	 * Writes the body part of the record: compressed flag, u2 length, bytes. Longer data is cut
	 * at 65535 bytes.
	 */
	public final void save(DataOutputStream out) throws IOException
	{
		// Capped first because writeShort keeps only 16 bits: 70000 unclamped would be written as
		// 4464 while 70000 bytes followed.
		int length = (dataLength > 65535) ? 65535 : dataLength;
		
		out.writeBoolean(compressed);
		
		out.writeShort(length);
		
		if (length > 0)
		{
			out.write(data, 0, length);
		}
	}
}
