package unnamed;

import java.io.ByteArrayOutputStream;

/*
Extended ByteArrayOutputStream which allows access to buf and modification of
count.
*/
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream
{	public ExposedByteArrayOutputStream(int size)
	{	super(size);
	}
	
	/**
	 * Returns the live internal array, and only the first size() bytes of it are meaningful. Any
	 * later write may replace it.
	 */
	public final byte[] getBuffer()
	{	return buf;
	}
	
	public final void setBuffer(byte[] b)
	{	buf = b;
	}
	
	public final void setCount(int c)
	{	count = c;
	}
}
