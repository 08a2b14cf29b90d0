/*
 * Wraps a byte array as a rebindable input stream and decodes UTF-8 bytes into a reusable
 * TextBuilder, handling sequences of one to three bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

public final class Utf8InputStream extends ByteArrayInputStream {

  public Utf8InputStream(byte[] buffer) {
    super(buffer);
  }

  /**
   * Reuses this stream over another array, readable from index 0 up to limit, with the mark back
   * at the start.
   */
  public final void rebind(byte[] buffer, int limit) {
    this.buf = buffer;
    this.count = limit;
    this.pos = 0;
    this.mark = 0;
  }

  /**
   * Decodes data from offset up to the end index limit; a null sb gets a new builder, otherwise sb
   * is cleared and reused.
   */
  public static final TextBuilder decodeUtf8(
        byte[] data,
        int offset,
        int limit,
        TextBuilder sb) throws UTFDataFormatException, UnsupportedEncodingException
  {
    int c, c2, c3;
    if (sb == null) {
      sb = new TextBuilder(limit);
    } else {
      sb.length = 0;
    }
    for (int i = offset; i < limit;) {
      switch ((c = 0xff & data[i]) >> 4) {
        case 0x0:
        case 0x1:
        case 0x2:
        case 0x3:
        case 0x4:
        case 0x5:
        case 0x6:
        case 0x7:
          ++i;
          sb.appendChar((char)c);
          break;
        // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9; a truncated or malformed pair
        // adds nothing.
        case 0xc:
        case 0xd:
          i += 2;
          if (i > limit) break;
          c2 = data[i - 1];
          if ((c2 & 0xc0) != 0x80) break;
          sb.appendChar((char)(((c & 0x1f) << 6) | (c2 & 0x3f)));
          break;
        case 0xe:
          i += 3;
          if (i > limit) break;
          c2 = data[i - 2];
          c3 = data[i - 1];
          if (((c2 & 0xc0) != 0x80) || ((c3 & 0xc0) != 0x80)) break;
          sb.appendChar((char)(((c & 0xf) << 12) | ((c2 & 0x3f) << 6)
              | ((c3 & 0x3f) << 0)));
          break;
        default:
          // Sequences of four bytes or more end the decoding
          return sb;
      }
    }
    return sb;
  }
}
