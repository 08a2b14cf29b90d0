/*
 * Checks the rules below the screens on the "bob" account. An article found through the index
 * loads back with every field, and request values are form-encoded exactly as java.net.URLEncoder
 * does. Base64 decoding must skip line breaks, and gzip replies must read whole through GzipReader
 * and XmlParser in every block form and fail when cut or malformed. A record store that reports no
 * space leaves no index entry behind, and the page cache drops every page of a group it evicts.
 * The JDK's encoders, GZIPOutputStream and reflection on MicroEmulator's record stores build the
 * inputs and stand as references.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What a sync stores reads back whole, the encodings the server and the cache rely on, and how replies are read. */
public class DataRulesTest
{
	@BeforeClass
	public static void signIn() throws Exception
	{
		// One sign-in per class, since the harness runs one MIDlet per JVM.
		Harness.signIn("bob", "pw");
	}

	@Test
	public void aStoredArticleLoadsBackWithItsFields()
	{
		RecordIndex index = Harness.app.session.index;
		Article article = new Article();
		// The lookup and the load share one lock on the index, so the position found still names
		// the same record when it is loaded, provided writers lock the index too.
		synchronized (index)
		{
			// findRecord returns the record's position, or -1 when there is none (see
			// anArticleTheFullRecordStoreRefusesIsNotSaved).
			int pos = index.findRecord(index.timeOffset, 1796112900L, 3, 101L, false);
			assertTrue(Harness.app.session.recordStore.loadArticle(pos, article, (short) 1536));
		}
		assertEquals(101L, article.feedKey);
		assertEquals("Council agrees budget for 2027", article.name);
		assertEquals("http://news.local/2026/12/council-budget", article.link);
		assertEquals("Jane Doe", article.author);
		assertEquals(1796112900, article.date);
		// A fresh account has read nothing yet.
		assertTrue(article.unread);
		assertTrue(article.getDescription().toString().startsWith("The town council has agreed a budget of £4.2m"));
	}

	@Test
	public void requestValuesAreFormEncodedAndImagesBase64Decoded() throws Exception
	{
		// URLEncoder is the reference: 'é' becomes its two UTF-8 bytes in percent form, a space
		// becomes '+', '*' is kept and '~' is escaped.
		String text = "Café & co = 100% *new*~ ok";
		TextBuilder out = new TextBuilder(16);
		Settings.appendEncoded(out, text, false);
		assertEquals(URLEncoder.encode(text, "UTF-8"), out.toString());

		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		// The MIME encoder breaks the text with CRLF after every four characters, so decodeBase64
		// has to skip the line breaks.
		String wrapped = Base64.getMimeEncoder(4, "\r\n".getBytes()).encodeToString(image);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		Settings.decodeBase64(decoded, wrapped.getBytes(), wrapped.length(), false);
		// Both sides are compared as Base64 text, so a failure prints readable values.
		assertEquals(Base64.getEncoder().encodeToString(image), Base64.getEncoder().encodeToString(decoded.toByteArray()));
	}

	/** A reply read as syncFeeds reads it: each start tag with its first attribute, then readText. */
	private static String parse(byte[] gzip, int uncompressed) throws IOException
	{
		// The reader gets both the compressed length and the uncompressed size; the parser sizes
		// its input by the uncompressed size, which can be 0 when a reply omits it.
		XmlParser parser = new XmlParser(new GzipReader(new ByteArrayInputStream(gzip), gzip.length, uncompressed, false),
				uncompressed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The loop ends when nextToken returns 1. Tokens of type 2 are written out with their tag
		// name and first attribute value, followed by the text readText collects after them.
		while (parser.nextToken() != 1)
			if (parser.type == 2)
			{
				out.write(("<" + parser.tagName + (parser.attrCount > 0 ? " " + parser.getAttributeValue(0) : "") + ">").getBytes());
				parser.readText(out);
			}
		// ISO-8859-1 maps each byte to one char, the same charset gzip() used to encode the input.
		return out.toString("ISO-8859-1");
	}

	/** The text gzipped at a level, with a sync flush (a block end and an empty stored block) at each offset. */
	private static byte[] gzip(String text, int level, int... flushes) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// With syncFlush true, each flush() ends the current block and writes an empty stored
		// block. The anonymous subclass sets the level on the protected Deflater.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes, true) {{ def.setLevel(level); }})
		{
			int from = 0;
			for (int to : flushes)
			{
				out.write(text.substring(from, to).getBytes("ISO-8859-1"));
				out.flush();
				from = to;
			}
			out.write(text.substring(from).getBytes("ISO-8859-1"));
		}
		return bytes.toByteArray();
	}

	@Test(timeout = 20000)
	public void gzipRepliesReadWholeInEachBlockFormAndACutOneFails() throws Exception
	{
		StringBuilder body = new StringBuilder();
		// i * 7919 % 1000 varies the numbers so the text is not a single repeat, and 12000
		// characters spans several blocks.
		for (int i = 0; body.length() < 12000; i++)
			body.append("Item ").append(i * 7919 % 1000).append(" of the day; ");
		// The expected output has no "</r>", because parse writes only start tags and their text.
		String reply = "<r>" + body + "</r>";
		int size = reply.length();
		// stored blocks, as incompressible data comes
		assertEquals("<r>" + body, parse(gzip(reply, Deflater.NO_COMPRESSION), size));
		// blocks that end after the first character and mid-way
		assertEquals("<r>" + body, parse(gzip(reply, Deflater.DEFAULT_COMPRESSION, 1, size / 2), size));
		// a reply without Content-Uncompressed
		assertEquals("<r>" + body, parse(gzip(reply, Deflater.DEFAULT_COMPRESSION), 0));
		// a reply cut short
		byte[] whole = gzip(reply, Deflater.DEFAULT_COMPRESSION);
		// Half the compressed bytes must raise an IOException instead of returning part of the
		// text. The 20-second timeout fails the test if reading loops.
		try
		{
			parse(Arrays.copyOf(whole, whole.length / 2), size);
			fail("a cut reply read as whole");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void xmlRepliesReadAsWrittenAndMalformedOnesFail() throws Exception
	{
		// A newline and tab inside the start tag and a newline before '>' in the end tag still
		// read as "<r 1>x". Nested "<b>" text joins its parent's text as "abc", and the comment is
		// dropped.
		String[][] read = { { "<r\n\ta=\"1\">x</r\n>", "<r 1>x" }, { "<r>a<b>b</b>c</r><s>d<!-- e --></s>", "<r>abc<s>d" } };
		for (String[] reply : read)
			assertEquals(reply[1], parse(gzip(reply[0], Deflater.DEFAULT_COMPRESSION), reply[0].length()));
		// an end tag that is only the start of the open name, and a stray end tag
		for (String reply : new String[] { "<rr>x</r>", "</r>" })
			try
			{
				parse(gzip(reply, Deflater.DEFAULT_COMPRESSION), reply.length());
				fail(reply);
			}
			catch (IOException expected)
			{
			}
	}

	@Test
	public void anArticleTheFullRecordStoreRefusesIsNotSaved() throws Exception
	{
		ArticleStore store = Harness.app.session.recordStore;
		RecordIndex index = Harness.app.session.index;
		ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream(64);
		DataOutputStream out = new DataOutputStream(buffer);
		Article article = new Article();
		article.feedKey = 998;
		for (int date = 1; date <= 2; date++)  // two old articles that can be freed to make room
		{
			article.articleId = article.date = date;
			assertTrue(store.saveArticle(buffer, out, article, new long[2], new int[] { 1 }, new long[1], false, 0, 0, 0) > 0);
		}
		// Records of feed 999 go to the store "999p1". Its manager is swapped by reflection for a
		// proxy reporting 0 bytes available, so every save to it finds the store full.
		RecordStore full = RecordStore.openRecordStore("999p1", true);
		Field manager = full.getClass().getDeclaredField("recordStoreManager");
		manager.setAccessible(true);
		RecordStoreManager real = (RecordStoreManager) manager.get(full);
		manager.set(full, Proxy.newProxyInstance(RecordStoreManager.class.getClassLoader(), new Class<?>[] { RecordStoreManager.class },
				(proxy, m, args) -> m.getName().equals("getSizeAvailable") ? 0 : m.invoke(real, args)));
		article.feedKey = 999;
		for (int date = 0; date <= 3; date += 3)  // first nothing older can be freed, then both are freed in vain
		{
			article.articleId = article.date = date;
			// saveArticle returns 0 when refused, and no index entry for that date and feed may
			// remain.
			assertEquals(0, store.saveArticle(buffer, out, article, new long[2], new int[] { 1 }, new long[1], false, 0, 0, 0));
			assertEquals(-1, index.findRecord(index.timeOffset, date, 3, 999L, false));
		}
	}

	@Test
	public void evictingAGroupOfPagesDropsEveryPageOfIt()
	{
		// Three 300-byte pages are stored, then a 200-byte page in group 9 makes room.
		PageCache cache = new PageCache('t', 1, false);
		byte[] page = new byte[300];
		for (int key = 1; key <= 3; key++)  // pages 1 and 3 share the store of group 7
			assertEquals(0, cache.putPage("full", "txt", false, key == 2 ? 8 : 7, key, 0, page, page.length, false));
		assertEquals(0, cache.putPage("full", "txt", false, 9, 4, 0, page, 200, false));
		boolean[] listed = new boolean[1];
		// Page 3 is no longer listed, because the eviction dropped the whole of group 7. Page 2,
		// in group 8, still reads back with all 300 bytes.
		cache.getPage("full", 3, 0, listed, null);
		assertFalse(listed[0]);
		assertEquals(300, cache.getPage("full", 2, 0, null, new int[2]).length);
	}
}
