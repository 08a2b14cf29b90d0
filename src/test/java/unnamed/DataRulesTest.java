package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Base64;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	@Test
	public void anArticleTheFullRecordStoreRefusesIsNotSaved() throws Exception
	{
		ArticleStore store = Harness.app.session.recordStore;
		RecordIndex index = Harness.app.session.index;
		ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream(64);
		DataOutputStream out = new DataOutputStream(buffer);
		Article article = new Article();
		article.endTime = 998;
		for (int date = 1; date <= 2; date++)  // two old articles that can be freed to make room
		{
			article.startTime = article.level = date;
			assertTrue(store.saveArticle(buffer, out, article, new long[2], new int[] { 1 }, new long[1], false, 0, 0, 0) > 0);
		}
		RecordStore full = RecordStore.openRecordStore("999p1", true);
		Field manager = full.getClass().getDeclaredField("recordStoreManager");
		manager.setAccessible(true);
		RecordStoreManager real = (RecordStoreManager) manager.get(full);
		manager.set(full, Proxy.newProxyInstance(RecordStoreManager.class.getClassLoader(), new Class<?>[] { RecordStoreManager.class },
				(proxy, m, args) -> m.getName().equals("getSizeAvailable") ? 0 : m.invoke(real, args)));
		article.endTime = 999;
		for (int date = 0; date <= 3; date += 3)  // first nothing older can be freed, then both are freed in vain
		{
			article.startTime = article.level = date;
			assertEquals(0, store.saveArticle(buffer, out, article, new long[2], new int[] { 1 }, new long[1], false, 0, 0, 0));
			assertEquals(-1, index.findRecord(index.timeOffset, date, 3, 999L, false));
		}
	}

	@Test
	public void evictingAGroupOfPagesDropsEveryPageOfIt()
	{
		PageCache cache = new PageCache('t', 1, false);
		byte[] page = new byte[300];
		for (int key = 1; key <= 3; key++)  // pages 1 and 3 share the store of group 7
			assertEquals(0, cache.putPage("full", "txt", false, key == 2 ? 8 : 7, key, 0, page, page.length, false));
		assertEquals(0, cache.putPage("full", "txt", false, 9, 4, 0, page, 200, false));
		boolean[] listed = new boolean[1];
		cache.getPage("full", 3, 0, listed, null);
		assertFalse(listed[0]);
		assertEquals(300, cache.getPage("full", 2, 0, null, new int[2]).length);
	}
}
