/*
 * Growable char array that builds strings without StringBuilder: appends copy into buffer and
 * advance length, grow reallocates when room runs out, and toString copies out the first length
 * characters. Both fields are public, so callers may read buffer directly, but only indices below
 * length hold text.
 */
package unnamed;

/**
 * Stripped-down StringBuilder replacement.
 */
public final class TextBuilder
{
    public char[] buffer;
    /**
     * Number of characters in use; buffer may be longer.
     */
    public int length;

    public TextBuilder()
    {
        this(16);
    }

    public TextBuilder(int capacity)
    {
        this.buffer = new char[capacity];
    }

    public TextBuilder(String text)
    {
        // Capacity is exactly the text length, so this first append does not grow.
        this(text.length());

        this.appendString(text);
    }

    public final void ensureCapacity(int capacity)
    {
        if(capacity > this.buffer.length)
        {
            this.grow(capacity, true);
        }
    }

    /**
     * Non-exact growth doubles the old length plus one, so 16 becomes 34, unless the request is
     * larger; exact growth uses the requested size. If doubling overflows to a negative number,
     * Integer.MAX_VALUE is used.
     */
    private void grow(int capacity, boolean exact)
    {
        int newCapacity;
        if((newCapacity = (this.buffer.length + 1) << 1) < 0)
        {
            newCapacity = Integer.MAX_VALUE;
        }
        else if(exact || capacity > newCapacity)
        {
            newCapacity = capacity;
        }
        char[] newArray = new char[newCapacity];

        // Only the used part of the old buffer is copied.
        System.arraycopy(this.buffer, 0, newArray, 0, length);

        this.buffer = newArray;
    }

    public final TextBuilder appendString(String text)
    {
        int srcLength = text.length();
        int capacity;
        if((capacity = length + text.length()) > this.buffer.length)
        {
            this.grow(capacity, false);
        }
        // getChars writes at the current end before length advances.
        text.getChars(0, srcLength, this.buffer, this.length);

        this.length = capacity;

        return this;
    }

    public final TextBuilder appendChars(char[] chars)
    {
        int srcLength = chars.length;
        int newLength;
        if((newLength = this.length + srcLength) > this.buffer.length)
        {
            this.grow(newLength, false);
        }
        System.arraycopy(chars, 0, this.buffer, this.length, srcLength);

        this.length = newLength;

        return this;
    }

    /**
     * Each byte becomes one char through a sign-extending cast, so bytes above 0x7F map to chars
     * from 0xFF80 upward. No charset decoding is done.
     */
    public final TextBuilder appendBytes(byte[] bytes, int sourcePos, int length)
    {
        int newLength;
        if((newLength = this.length + length) > this.buffer.length)
        {
            this.grow(newLength, false);
        }
        char[] chars = this.buffer;
        int len = sourcePos + length;

        for(int i = sourcePos; i < len; ++i)
        {
            chars[this.length++] = (char)bytes[i];
        }
        // length already advanced in the loop; this sets it to the same value.
        this.length = newLength;
        
        return this;
    }

    public final TextBuilder appendChar(char c)
    {
        int newCapacity;
        if((newCapacity = this.length + 1) > this.buffer.length)
        {
            this.grow(newCapacity, false);
        }
        this.buffer[this.length++] = c;

        return this;
    }

    public final TextBuilder appendInt(int value)
    {
        return this.appendString(String.valueOf(value));
    }

    public final TextBuilder appendLong(long value)
    {
        return this.appendString(String.valueOf(value));
    }

    /**
     * An end past length is clamped to length. A negative start, or a start past the clamped end,
     * throws; an empty range does nothing.
     */
    public final void delete(int start, int end)
    {
        if(start < 0)
        {
            throw new StringIndexOutOfBoundsException(start);
        }
        if(end > this.length)
        {
            end = this.length;
        }
        if(start > end)
        {
            throw new StringIndexOutOfBoundsException();
        }
        int count;
        if((count = end - start) > 0)
        {
            // Moves the tail that follows end left over the deleted range.
            System.arraycopy(this.buffer, start + count, this.buffer, start, this.length - end);

            this.length -= count;
        }
    }

    public final void deleteCharAt(int pos)
    {
        if(pos < 0 || pos >= this.length)
        {
            throw new StringIndexOutOfBoundsException();
        }
        System.arraycopy(this.buffer, pos + 1, this.buffer, pos, this.length - pos - 1);

        --this.length;
    }

    public final void insert(int pos, String text)
    {
        if(pos < 0 || pos > this.length)
        {
            throw new StringIndexOutOfBoundsException();
        }
        // A null text inserts the four characters "null", as String.valueOf(Object) returns for
        // null.
        if(text == null)
        {
            text = String.valueOf(text);
        }
        int srcLength = text.length();
        int capacity;
        if((capacity = this.length + srcLength) > this.buffer.length)
        {
            this.grow(capacity, false);
        }
        // The tail is shifted right first so the inserted text does not overwrite it.
        System.arraycopy(this.buffer, pos, this.buffer, pos + srcLength, this.length - pos);
        text.getChars(0, srcLength, this.buffer, pos);
        
        this.length = capacity;
    }

    public final boolean contentEquals(String other)
    {
        int len;
        boolean result;
        // Lengths are compared first, then the chars in order, stopping at the first mismatch.
        if((len = this.length) != other.length())
        {
            result = false;
        }
        else
        {
            result = true;
            char[] chars = this.buffer;

            for(int i = 0; i < len; ++i)
            {
                if(chars[i] == other.charAt(i))
                {
                    continue;
                }
                result = false;
                break;
            }
        }
        return result;
    }

    public final String toString()
    {
        return new String(this.buffer, 0, this.length);
    }

}
