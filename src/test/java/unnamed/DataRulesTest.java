package unnamed;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What a sync stores reads back whole, and the encodings the server and the cache rely on. */
public class DataRulesTest
{
	@BeforeClass
	public static void signIn() throws Exception
	{
		Harness.signIn("bob", "pw");
	}

	@Test
	public void aStoredArticleLoadsBackWithItsFields()
	{
		RecordIndex index = Harness.app.session.index;
		Article article = new Article();
		synchronized (index)
		{
			int pos = index.findRecord(index.timeOffset, 1796112900L, 3, 101L, false);
			assertTrue(Harness.app.session.recordStore.loadArticle(pos, article, (short) 1536));
		}
		assertEquals(101L, article.endTime);
		assertEquals("Council agrees budget for 2027", article.name);
		assertEquals("http://news.local/2026/12/council-budget", article.author);
		assertEquals("Jane Doe", article.url);
		assertEquals(1796112900, article.level);
		assertTrue(article.isCompressed);  // unread
		assertTrue(article.getDescription().toString().startsWith("The town council has agreed a budget of £4.2m"));
	}

	@Test
	public void requestValuesAreFormEncodedAndImagesBase64Decoded() throws Exception
	{
		String text = "Café & co = 100% *new*~ ok";
		TextBuilder out = new TextBuilder(16);
		Settings.appendEncoded(out, text, false);
		assertEquals(URLEncoder.encode(text, "UTF-8"), out.toString());

		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		String wrapped = Base64.getMimeEncoder(4, "\r\n".getBytes()).encodeToString(image);
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		Settings.readInto(decoded, wrapped.getBytes(), wrapped.length(), false);
		assertEquals(Base64.getEncoder().encodeToString(image), Base64.getEncoder().encodeToString(decoded.toByteArray()));
	}
}
