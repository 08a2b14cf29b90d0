/*
 * Encodes a byte range as Base64 and writes the characters straight to an OutputStream. Each run
 * of three input bytes becomes four characters from alphabet, and a final one- or two-byte
 * remainder becomes four characters ending in padChar. The constructor fills reverseTable from
 * alphabet, but encode itself reads only alphabet and padChar.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 encoder writing the encoded bytes to an OutputStream.
 */
public final class Base64StreamEncoder {

    /**
     * Indexed by a 6-bit value, 0 to 63, to give the output character for that value.
     */
    public final byte[] alphabet = new byte[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'y', 'z', '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', '+', '/'};

    public byte padChar = '=';

    /**
     * Maps each alphabet character back to its 6-bit index. 128 slots are enough because every
     * alphabet character is ASCII, and slots for other characters stay 0.
     */
    public final byte[] reverseTable = new byte[128];

    public final void initReverseTable() {
        for (int i = 0; i < alphabet.length; i++)
            reverseTable[alphabet[i]] = (byte) i;
    }

    public Base64StreamEncoder() {
        initReverseTable();
    }

    public final int encode(byte[] input, int startOffset, int length, OutputStream out)
            throws IOException {
        // Only whole groups of three go through the loop. For length 7, extra is 1 and amount is
        // 6, so two groups yield eight characters and one byte is left for the tail.
        int extra = length % 3;
        int amount = length - extra;
        int i = startOffset;
        while (i < startOffset + amount) {
            // Masking with 0xff turns the signed byte into 0 to 255, so the shifts below see no
            // sign-extended high bits.
            int in1 = input[i++] & 0xff;
            int in2 = input[i++] & 0xff;
            int in3 = input[i++] & 0xff;

            int val1 = alphabet[(in1 >>> 2) & 0x3f]; // 6 bits
            int val2 = alphabet[((in1 << 4) | (in2 >>> 4)) & 0x3f]; // 2 and 4
            int val3 = alphabet[((in2 << 2) | (in3 >>> 6)) & 0x3f]; // 4 and 2
            int val4 = alphabet[in3 & 0x3f]; // 6 bits

            out.write(val1);
            out.write(val2);
            out.write(val3);
            out.write(val4);
        }
        // check for extra
        i = startOffset + amount;
        switch (extra) {
            case 1: {
                int in1 = input[i++] & 0xff;
                int val1 = alphabet[(in1 >>> 2) & 0x3f]; // 6 bits
                // The two low bits of the lone byte move to the top of a 6-bit value whose lower
                // four bits are zero. Two pad characters then fill out the group.
                int val2 = alphabet[(in1 << 4) & 0x3f]; // 2
                out.write(val1);
                out.write(val2);
                out.write(padChar);
                out.write(padChar);
                break;
            }
            case 2: {
                int in1 = input[i++] & 0xff;
                int in2 = input[i++] & 0xff;
                int val1 = alphabet[(in1 >>> 2) & 0x3f]; // 6 bits
                int val2 = alphabet[((in1 << 4) | (in2 >>> 4)) & 0x3f]; // 2 and 4
                int val3 = alphabet[(in2 << 2) & 0x3f]; // 4
                out.write(val1);
                out.write(val2);
                out.write(val3);
                out.write(padChar);
                break;
            }
        }

        // Returns how many bytes were written. For length 7 this is 6 / 3 * 4 = 8, plus 4 for the
        // padded tail, giving 12; length 0 gives 0.
        return (amount / 3 * 4) + ((extra == 0) ? 0 : 4);
    }

}
