/*
 * Pulls tokens from a character Reader: nextToken looks at the two-character lookahead (current,
 * next) and returns 1 for end of input, 2 for a start tag, 3 for an end tag or 4 for text,
 * skipping declarations, comments and doctypes. Characters of names, attribute values and text are
 * collected in the shared nameBuf and copied into reusable TextBuilders, while open element names
 * stay on elementStack so end tags can be matched. A self-closing tag comes back as a start tag
 * and then, on the next call, as an end tag. During text reading a registered listener gets
 * progress every 512 characters.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

public final class XmlParser {

  private TextBuilder[] elementStack;
  private int depth;
  public Reader input;
  private char[] buffer;
  private int bufPos;
  private int bufLen;
  private boolean eof;
  public boolean lenient;
  private int line, column;
  public int charCount;
  /**
   * One-character lookahead: current is what readChar returns next and next the character after
   * it; -1 marks end of input.
   */
  private int current, next;
  /**
   * Shared scratch for names, values and text; readers append at nameLen, and copyName moves a
   * range out and truncates nameLen back.
   */
  private byte[] nameBuf;
  private int nameLen;
  private boolean emptyTag;
  /**
   * Last token kind: 1 end of input, 2 start tag, 3 end tag, 4 text; 999 appears only inside
   * nextToken for markup.
   */
  public int type;
  public boolean notify;
  public int attrCount;
  private TextBuilder[] attrBuf;
  private TextBuilder text;
  private boolean whitespace;
  public TextBuilder tagName;
  private SyncEngine listener;
  private int listenerId;
  private int lastBlock;
  private Object listenerArg;

  public static String itemTag;
  public static String titleTag;
  public static String descriptionTag;
  public static String linkTag;
  public static String dateTag;
  public static String authorTag;
  public static String enclosureTag;
  public static String bookmarkTag;
  public static String feedTag;

  public static String commentMarker;
  public static String cdataMarker;
  public static String doctypeMarker;

  public XmlParser(Reader reader, int bufferSize) throws IOException {
    notify = true;
    elementStack = new TextBuilder[10];
    nameBuf = new byte[512];
    // Name and value slots in pairs, name at 2k and value at 2k+1, so 16 slots hold 8 attributes.
    attrBuf = new TextBuilder[32 >> 1];

    if (itemTag == null) {
      itemTag = "item";
      titleTag = "title";
      descriptionTag = "description";
      linkTag = "link";
      dateTag = "date";
      authorTag = "author";
      enclosureTag = "enclosure";
      bookmarkTag = "bookmark";
      feedTag = "feed";

      commentMarker = "--";
      cdataMarker = "[CDATA[";
      doctypeMarker = "DOCTYPE";
    }

    input = reader;
    // A size outside 1..8192 becomes 8192 when at least 1 MiB is free, else 256.
    if (bufferSize <= 0 || bufferSize > 8192) {
      bufferSize = (Runtime.getRuntime().freeMemory() >= 1 * 1024 * 1024)
          ? 8192
          : 256;
    }

    buffer = new char[bufferSize];
    current = input.read();
    next = input.read();
    eof = current == -1;

    for (int i = 0; i < elementStack.length; i++) {
      elementStack[i] = new TextBuilder(16);
    }
    for (int i = 0; i < attrBuf.length; i++) {
      attrBuf[i] = new TextBuilder(16);
    }

    text = new TextBuilder(16);

    line = 1;
    column = 1;
  }

  public final void setListener(SyncEngine engine, int id, Object arg) {
    this.listener = engine;
    this.listenerId = id;
    this.listenerArg = arg;
    notify = true;
  }

  /**
   * Returns current and shifts the lookahead by one, refilling buffer when it is used up; a
   * carriage return followed by a line feed counts as one line, the line feed becoming 0, which
   * the collecting loops skip.
   */
  private final int readChar() throws IOException {
    int oldCurrent = current;
    current = next;

    if (current == -1) {
      eof = true;
      charCount++;
      return oldCurrent;
    }

    if (oldCurrent == '\n' || oldCurrent == '\r') {
      line++;
      column = 0;
      if (oldCurrent == '\r' && current == '\n') current = 0;
    }

    column++;
    charCount++;

    if (bufPos >= bufLen) {
      bufLen = input.read(buffer, 0, buffer.length);
      if (bufLen <= 0) {
        next = -1;
        return oldCurrent;
      }
      bufPos = 0;
    }
    next = buffer[bufPos++];
    return oldCurrent;
  }

  private final void fail(String message) throws IOException {
    throw new IOException(message + " pos: " + describe());
  }

  /**
   * In lenient mode a mismatch is ignored, except that for a whitespace or control character
   * whitespace is skipped and one more character consumed.
   */
  private final void expect(char expected) throws IOException {
    if (readChar() != expected) {
      if (!lenient) {
        fail("expected: '" + expected + "'");
      } else if (expected <= ' ') {
        skipWhitespace();
        readChar();
      }
    }
  }

  private final void skipWhitespace() throws IOException {
    while (!eof && current <= ' ') {
      readChar();
    }
  }

  private final void copyName(int start, TextBuilder text) {
    int length = nameLen - start;
    text.length = 0;
    text.appendBytes(nameBuf, start, length);
    nameLen = start;
  }

  /**
   * Strict mode needs a letter, '_' or ':' first; characters are appended until whitespace, '>',
   * '=', '/' or end of input, and at least one is always consumed.
   */
  private final void readName(TextBuilder builder) throws IOException {
    int length = nameLen;
    int c = current;
    if (!lenient && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
        && c != '_' && c != ':') {
      fail("N expected");
    }
    int ch;
    byte[] nameBuf = this.nameBuf;
    do {
      ch = readChar();
      if (ch != 0) {
        if (nameLen == nameBuf.length) {

          // Grow buffer
          byte[] newBuf = new byte[nameLen + 4096];

          System.arraycopy(nameBuf, 0, newBuf, 0, nameLen);
          nameBuf = newBuf;
          this.nameBuf = newBuf;
        }

        nameBuf[nameLen++] = (byte)ch;
      }
      c = current;
    } while (c > ' ' && c != '>' && c != '=' && c != '/' && c != -1);

    copyName(length, builder);
  }

  /**
   * Called with current at '<' and next at '?' or '!': a processing instruction ends at '?>', a
   * comment at '-->' and CDATA at ']]>', while a doctype is skipped by bracket counting. Returns
   * true only for CDATA, whose content is kept in nameBuf after any text already there.
   */
  private final boolean readMarkup(boolean keep) throws IOException {
    boolean cdata = false;
    String legacy = null;
    int until = 0;

    readChar();
    int nextChar = readChar();
    if (nextChar == '?') {
      until = '?';
    } else if (nextChar == '!') {
      if (current == '-') {
        until = '-';
        legacy = commentMarker;
      } else if (current == '[') {
        keep = true;
        until = ']';
        legacy = cdataMarker;
        cdata = true;
      } else {
        until = -1;
        legacy = doctypeMarker;
      }
    } else {
      fail("n expected legacy: " + nextChar);
    }

    if (legacy != null) {
      for (int i = 0, length = legacy.length(); i < length; i++) {
        expect(legacy.charAt(i));
      }
    }

    if (until != -1) {
      int next;
      byte[] nameBuf = this.nameBuf;
      do {
        if (eof) fail("Unexpected EOF");
        next = readChar();
        if (keep && next != 0) {
          if (nameLen == nameBuf.length) {

            // Grow buffer
            byte[] newBuf = new byte[nameLen + 4096];

            System.arraycopy(nameBuf, 0, newBuf, 0, nameLen);
            nameBuf = newBuf;
            this.nameBuf = newBuf;
          }
          nameBuf[nameLen++] = (byte)next;
        }
      } while (until != '?' && next != until || current != until || this.next != '>');
      // Consumes the last delimiter and '>'; kept content stored the first delimiter, so nameLen
      // drops by one. Example: "<![CDATA[ab]]>" stores a, b and ']' and leaves "ab".
      readChar();
      readChar();
      if (keep && until != '?') nameLen--;
    } else {
      skipToTagEnd();
    }

    return cdata;
  }

  private final void skipToTagEnd() throws IOException {
    // Starts at 1 for the '<' already consumed, so nested '<' ... '>' pairs are skipped whole.
    int depth = 1;
    while (true) {
      int ch = readChar();
      switch (ch) {
        case '>':
          if (--depth == 0) return;
          break;
        case '<':
          depth++;
          break;
        case -1:
          fail("Unexpected EOF");
      }
    }
  }

  private final void readEndTag() throws IOException {
    readChar();
    readChar();
    // With no open element, strict mode fails and lenient mode returns after consuming '</'.
    if (depth == 0 && !lenient) fail("s empty");
    if (depth == 0) return;
    tagName = elementStack[depth - 1];
    boolean nameOk = true;
    char[] buf = tagName.buffer;
    for (int i = 0, ch; ; ) {
      ch = readChar();
      // The name is compared char by char against the open element, and reading stops at the first
      // mismatch or at its end, where the whole open name must have been matched.
      if (i >= tagName.length || buf[i++] != ch) {
        nameOk = false;
        break;
      }
      if (current <= ' ' || current == '>') {
        nameOk = i == tagName.length;
        break;
      }
    }
    // In lenient mode a mismatched name leaves the element open.
    if (nameOk) {
      depth--;
    } else if (!lenient) {
      fail("expected: " + tagName);
    }
    skipWhitespace();
    expect('>');
  }

  private final int classify() {
    switch (current) {
      case -1:
        return 1; // EOF
      case '<':
        switch (next) {
          case '?':
          case '!':
            return 999;
          case '/':
            return 3; // end tag
          default:
            return 2; // start tag
        }
      default:
        return 4; // text
    }
  }

  private final void readStartTag() throws IOException {
    readChar();
    if (depth == elementStack.length) {
      elementStack = growBuilders(elementStack, depth + 10);
    }
    readName(elementStack[depth]);
    tagName = elementStack[depth];
    depth++;
    while (true) {
      skipWhitespace();

      int delimiter = current;
      if (delimiter == '/') {
        emptyTag = true;
        readChar();
        skipWhitespace();
        expect('>');
        break;
      } else if (delimiter == '>') {
        readChar();
        break;
      } else if (delimiter == -1) {
        fail("Unexpected EOF");
      }

      // Example: the ninth attribute gets pos 16, and 18 exceeds the 16 slots, so the array grows
      // to 32.
      int pos = attrCount++ << 1;
      if (pos + 2 > attrBuf.length) {
        attrBuf = growBuilders(attrBuf, pos + 16);
      }
      TextBuilder attrName = attrBuf[pos++];
      readName(attrName);
      if (attrName.length == 0) {
        fail("an expected");
      }
      skipWhitespace();
      expect('=');
      skipWhitespace();
      // Only a quote is consumed here; an unquoted value keeps its first character.
      delimiter = (current == '\'' || current == '"') ? readChar() : current;
      // Lenient mode reads an unquoted value up to whitespace or '>', leaving that character
      // unconsumed; strict mode fails.
      if (delimiter != '\'' && delimiter != '"') {
        if (lenient) {
          delimiter = ' ';
        } else {
          fail("<" + tagName + ">: in delim: " + (char)delimiter);
        }
      }
      int start = nameLen;
      readUntil(delimiter);
      copyName(start, attrBuf[pos]);
      if (delimiter != ' ') readChar();
    }
  }

  /**
   * Keeps the existing builders and fills each added slot with a new one; size must be at least
   * old.length.
   */
  private static TextBuilder[] growBuilders(TextBuilder[] old, int size) {
    TextBuilder[] grown = new TextBuilder[size];
    System.arraycopy(old, 0, grown, 0, old.length);
    for (int i = old.length; i < size; i++) {
      grown[i] = new TextBuilder(16);
    }
    return grown;
  }

  /**
   * Collects into nameBuf until delimiter or end of input; with ' ' it also stops before any
   * whitespace, control character or '>'. Returns true when every collected character is at most '
   * '.
   */
  private final boolean readUntil(int delimiter) throws IOException {
    byte[] nameBuf = this.nameBuf;
    int c = current;
    boolean whitespace = true;
    for (int position = charCount; !eof && c != delimiter
        && (delimiter != ' ' || c > ' ' && c != '>') ;) {

      if (c > ' ') whitespace = false;
      int ch = readChar();
      if (ch != 0) {
        if (nameLen == nameBuf.length) {

          // Grow buffer
          byte[] newBuf = new byte[nameLen + 4096];

          System.arraycopy(nameBuf, 0, newBuf, 0, nameLen);
          nameBuf = newBuf;
          this.nameBuf = newBuf;
        }

        nameBuf[nameLen++] = (byte)ch;
      }
      c = current;

      // Report progress every 512 characters
      if (++position / 512 != lastBlock && listener != null && notify) {
        listener.onProgress(listenerId, charCount, listenerArg);
        lastBlock = position / 512;
      }
    }

    return whitespace;
  }

  /**
   * Builds the position text used in failure messages; for text it may move nameBuf into text,
   * leaving nameLen at 0.
   */
  public final String describe() {
    TextBuilder buffer;
    (buffer = new TextBuilder()).appendString("T:").appendInt(type).appendString(
        " @").appendInt(line).appendString(":").appendInt(column).appendString(
        ": ");
    if (type == 2 || type == 3) {
      buffer.appendChar('<');
      if (type == 3) buffer.appendChar('/');
      // A tag that fails before its name is read has no tagName yet.
      if (tagName != null) buffer.appendChars(tagName.buffer);
      buffer.appendChar('>');
    } else {
      if (whitespace) {
        buffer.appendString("[whitespace]");
      } else {
        if (text.length == 0) copyName(0, text);
        buffer.appendChars(text.buffer);
      }
    }

    return buffer.toString();
  }

  /**
   * Writes the bytes of each text token until the end tag closing the element open at the call, or
   * end of input. Example: after <description> at depth 2, a nested </b> returns depth to 2 and
   * reading goes on, while </description> drops it to 1 and stops.
   */
  public final void readText(ByteArrayOutputStream out) throws IOException {
    int type;
    int level = depth;
    while ((type = nextToken()) != 1 && (type != 3 || depth >= level)) {
      if (type == 4) {
        out.write(nameBuf, 0, nameLen);
        nameLen = 0;
      }
    }
  }

  /**
   * Value of the attribute at index from the last start tag, or null when index is not below
   * attrCount.
   */
  public final String getAttributeValue(int index) {
    if (index >= attrCount) return null;
    return attrBuf[(index << 1)
        + 1].toString();
  }

  public final int nextToken() throws IOException {
    // readStartTag already pushed the element, so this end token pops it; tagName still holds its
    // name.
    if (emptyTag) {
      this.type = 3;
      emptyTag = false;
      depth--;
      return type;
    }

    nameLen = 0;
    whitespace = true;

    // Skip declarations and comments, and join adjacent text and CDATA
    do {
      attrCount = 0;
      tagName = null;
      text.length = 0;
      type = classify();
      if (type == 4) {
        whitespace &= readUntil('<');
      } else if (type == 2) {
        readStartTag(); // start tag
      } else if (type == 3) {
        readEndTag(); // end tag
      }
      // markup is an xml declaration, a comment, a doctype or CDATA
      else if (type != 1 && readMarkup(false)) {
        type = 4; // CDSTART
        whitespace = false;
      } else if (nameLen > 0) {
        type = 4; // the text before a comment or declaration
      }
    }
    while (type > 4 || type == 4 && classify() >= 4);

    whitespace &= type == 4;
    return type;
  }
}
