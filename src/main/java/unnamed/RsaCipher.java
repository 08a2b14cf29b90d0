/*
 * Raw RSA transform: process reads the input bytes as a non-negative BigInt, raises it to
 * key.second modulo key.first, and returns a block-sized byte array. setKey must be called first,
 * because every other method reads key.first.
 */
package unnamed;

public final class RsaCipher
{
    private ValuePair key;
    private int padBits;

    public RsaCipher()
    {
    }

    public final void setKey(ValuePair key)
    {
        this.key = key;

        int bits = key.first.bitLength();
        
        if (bits % 8 == 0) {
            this.padBits = 0;
        } else {
            // padBits counts the unused high bits in the modulus's top byte. For a 1023-bit
            // modulus, bits % 8 is 7, so padBits is 1 and blockSize is 128.
            this.padBits = (8 - (bits % 8));
        }
    }

    public final int maxInputSize() {
        int bits = key.first.bitLength();
        return (((bits + 7) / 8) - 1);
    }

    public final int blockSize() {
        int bits = key.first.bitLength();
        return ((bits + 7) / 8);
    }

    public final byte[] process(byte[] input, int offset, int length)
    {
        if (length > (maxInputSize() + 1)) {
            throw new AppException("input too large for RSA cipher.\n");
        }

        // A full-length input is rejected when its first byte has the bit 0x80 >> padBits set.
        // With padBits 1, that is 0x40.
        if (length == (maxInputSize() + 1) && (input[offset] & (0x80 >> padBits)) != 0) {
            throw new AppException("input too large for RSA cipher.\n");
        }

        byte[] block;
        
        if (offset == 0 && length == input.length) {
            block = input;
        } else {
            block = new byte[length];
            System.arraycopy(input, offset, block, 0, length);
        }
        
        BigInt value = new BigInt(1, block);
        byte[] outb;

        // toByteArray may add a leading zero sign byte or return fewer bytes than blockSize. The
        // branches below strip that byte or left-pad with zeros.
        outb = value.modPow(key.second, key.first).toByteArray();

        if (outb[0] == 0 && outb.length > blockSize()) {
            byte[] out2 = new byte[(outb.length - 1)];

            System.arraycopy(outb, 1, out2, 0, out2.length);
            return out2;
        }

        if (outb.length < blockSize()) {
            byte[] out2 = new byte[blockSize()];
            System.arraycopy(outb, 0, out2, (out2.length - outb.length), outb.length);
            return out2;
        }

        return outb;
    }
}
