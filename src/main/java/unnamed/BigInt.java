package unnamed;

/**
 * Non-negative big integer with the few operations RSA needs (CLDC has no BigInteger).
 */
public final class BigInt
{
	private int[] mag;  // 32-bit words, least significant first, no leading zero words
	
	/**
	 * Parses a string of decimal digits.
	 */
	public BigInt(String decimal)
	{
		// 10^9 is below 2^32, so each word holds more than nine digits and length / 9 + 1 words
		// always suffice; 10 digits get 2 words.
		int[] words = new int[decimal.length() / 9 + 1];
		
		for (int i = 0; i < decimal.length(); i++)
		{
			long carry = decimal.charAt(i) - '0';
			
			for (int j = 0; j < words.length; j++)
			{
				// A word times 10 plus the carry fits easily in a long; >>> keeps the carry
				// unsigned.
				carry += (words[j] & 0xFFFFFFFFL) * 10;
				words[j] = (int) carry;
				carry >>>= 32;
			}
		}
		this.mag = trim(words);
	}
	
	/**
	 * magnitude is big-endian and unsigned; leading zero bytes are allowed.
	 */
	public BigInt(int signum, byte[] magnitude)
	{
		int n = magnitude.length;
		
		int[] words = new int[(n + 3) / 4];
		
		for (int i = 0; i < n; i++)
		{
			// Byte i from the end goes to bits 8 * (i % 4) of word i / 4; {0x01, 0x02, 0x03, 0x04,
			// 0x05} gives words 0x02030405 and 0x01.
			words[i / 4] |= (magnitude[n - 1 - i] & 0xFF) << ((i % 4) * 8);
		}
		// Any nonzero signum is taken as positive; only 0 forces zero.
		this.mag = (signum == 0) ? new int[0] : trim(words);
	}
	
	private BigInt(int[] mag)
	{
		this.mag = mag;
	}
	
	public final int bitLength()
	{
		int n = mag.length;
		
		if (n == 0)
		{
			return 0;
		}
		
		int bits = 0;
		
		// Unsigned shift, so a set top bit counts as bit 32 and the loop ends.
		for (int top = mag[n - 1]; top != 0; top >>>= 1)
		{
			bits++;
		}
		return (n - 1) * 32 + bits;
	}
	
	/**
	 * this^exponent mod modulus, by square and multiply from the top bit.
	 */
	public final BigInt modPow(BigInt exponent, BigInt modulus)
	{
		int[] m = modulus.mag;
		
		int[] base = mod(mag, m);
		
		// 1 mod m, so a modulus of 1 gives 0 even for exponent 0.
		int[] result = mod(new int[] {1}, m);
		
		// Squares first, then multiplies when bit i is set. Exponent 0 has no bits and returns 1
		// mod m.
		for (int i = exponent.bitLength() - 1; i >= 0; i--)
		{
			result = mod(multiply(result, result), m);
			
			if (((exponent.mag[i >>> 5] >>> (i & 31)) & 1) != 0)
			{
				result = mod(multiply(result, base), m);
			}
		}
		return new BigInt(result);
	}
	
	/**
	 * Big-endian two's complement in the fewest bytes, so a set top bit gets a leading 0 byte.
	 */
	public final byte[] toByteArray()
	{
		// One byte more than bitLength / 8 leaves room for the sign: 0x80 gives {0x00, 0x80}, and
		// zero gives {0}.
		int n = bitLength() / 8 + 1;
		
		byte[] out = new byte[n];
		
		for (int i = 0; i < n; i++)
		{
			// Bytes above the top word stay 0.
			if (i / 4 < mag.length)
			{
				out[n - 1 - i] = (byte) (mag[i / 4] >>> ((i % 4) * 8));
			}
		}
		return out;
	}
	
	private static int[] trim(int[] words)
	{
		int n = words.length;
		
		while (n > 0 && words[n - 1] == 0)
		{
			n--;
		}
		
		if (n == words.length)
		{
			return words;
		}
		
		int[] result = new int[n];
		
		System.arraycopy(words, 0, result, 0, n);
		return result;
	}
	
	private static int[] multiply(int[] a, int[] b)
	{
		int[] result = new int[a.length + b.length];
		
		for (int i = 0; i < a.length; i++)
		{
			long carry = 0;
			
			long ai = a[i] & 0xFFFFFFFFL;
			
			for (int j = 0; j < b.length; j++)
			{
				// ai * bj + result + carry is at most 2^64 - 1, so the bits are kept; >>> treats
				// the sum as unsigned.
				carry += ai * (b[j] & 0xFFFFFFFFL) + (result[i + j] & 0xFFFFFFFFL);
				result[i + j] = (int) carry;
				carry >>>= 32;
			}
			result[i + b.length] = (int) carry;
		}
		return trim(result);
	}
	
	/**
	 * x mod m by shifting x in one bit at a time; m must not be zero.
	 */
	private static int[] mod(int[] x, int[] m)
	{
		// One word more than m, because doubling r can reach 2m - 1 before the subtraction.
		int[] r = new int[m.length + 1];
		
		for (int i = x.length * 32 - 1; i >= 0; i--)
		{
			// Bit i of x enters at the bottom of r; each word's top bit moves into the next word.
			int carry = (x[i >>> 5] >>> (i & 31)) & 1;
			
			for (int j = 0; j < r.length; j++)
			{
				int w = r[j];
				r[j] = (w << 1) | carry;
				carry = w >>> 31;
			}
			
			// r is below 2m here, so one subtraction brings it below m.
			if (compare(r, m) >= 0)
			{
				subtract(r, m);
			}
		}
		return trim(r);
	}
	
	/**
	 * a must have at least as many words as b.
	 */
	private static int compare(int[] a, int[] b)
	{
		// A nonzero word above b's length makes a larger.
		for (int i = a.length - 1; i >= b.length; i--)
		{
			if (a[i] != 0)
			{
				return 1;
			}
		}
		
		for (int i = b.length - 1; i >= 0; i--)
		{
			if (a[i] != b[i])
			{
				return ((a[i] & 0xFFFFFFFFL) < (b[i] & 0xFFFFFFFFL)) ? -1 : 1;
			}
		}
		return 0;
	}
	
	/**
	 * a -= b, with a >= b.
	 */
	private static void subtract(int[] a, int[] b)
	{
		long borrow = 0;
		
		for (int i = 0; i < a.length; i++)
		{
			long d = (a[i] & 0xFFFFFFFFL) - ((i < b.length) ? (b[i] & 0xFFFFFFFFL) : 0) - borrow;
			a[i] = (int) d;
			// d is negative exactly when a borrow occurs; with a >= b the last borrow is 0.
			borrow = (d < 0) ? 1 : 0;
		}
	}
}
