/*
 * Drives the reader through its user interface on the articles a sync stored for the "reader"
 * account. It covers opening and closing the News folder, listing article titles from the record
 * store, moving between articles with keys and commands, opening the full story, following links,
 * and opening an article in a browser. Sign-in runs once for the class and wraps MicroEmulator in
 * a proxy that records each platformRequest URL instead of acting on it. All tests share one
 * MIDlet, so each one starts by walking back to the feed list through openFeed.
 */
package unnamed;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Browse and read, open in browser, links; on the articles a sync stored. */
public class BrowseReadTest
{
	/**
	 * The link of "New library opening hours"; the links test expects it both as the URL of the
	 * page shown on screen 5 and as the URL handed to the platform.
	 */
	static final String LIBRARY = "http://news.local/2026/12/library-hours";
	/** The URLs the MIDlet handed to MIDlet.platformRequest. */
	static final List<String> platform = new ArrayList<>();

	@BeforeClass
	public static void signIn() throws Exception
	{
		// The date rows asserted below, such as "Thu, Dec 10", depend on the default zone for
		// their day; UTC keeps them the same on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Harness.signIn("reader", "pw");
		MicroEmulator real = MIDletBridge.getMicroEmulator();
		// Every call except platformRequest goes on to the real emulator. platformRequest only
		// records its URL and returns false, which in MIDP tells the MIDlet it need not exit
		// before the request is served.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, m, args) -> {
					if (!m.getName().equals("platformRequest"))
						return m.invoke(real, args);
					platform.add((String) args[0]);
					return false;
				}));
	}

	/** Back to the feed list, News open, then FIRE on feed list row n (Local News is row 4). */
	static void openFeed(int row)
	{
		// LEFT is pressed until screen 2 is on top of the stack, however deep the previous test
		// left it.
		while (Harness.screen() != 2)
			Harness.game(Canvas.LEFT);
		select(Harness.app.feedList, 3);
		// FIRE on row 3 toggles the folder, so it is pressed only when isExpanded(4) reports it
		// closed; pressing it anyway would close an open folder.
		if (!Harness.app.feedList.isExpanded(4))
			Harness.game(Canvas.FIRE);
		select(Harness.app.feedList, row);
		Harness.game(Canvas.FIRE);
	}

	static void select(ListView list, int row)
	{
		// The selection changes on the UI thread, and the call waits until it has run.
		Harness.ui(() -> list.setSelectedIndex(row, true));
	}

	static void command(Command c)
	{
		Harness.command(c);
		// Waits for any request the command queued to finish before the caller asserts.
		Harness.idle();
	}

	static String title(int row)
	{
		Article a = new Article();
		// Rows are loaded from the record store by position. Date separator rows come back with
		// the date as their name, as the list asserted in browseAndRead shows.
		Harness.app.session.recordStore.loadArticle(row, a, (short) 190);
		return a.name;
	}

	/** The full story (or linked page) on screen 5, once it has arrived. */
	static String story()
	{
		// Up to 60 seconds, since the story may still be loading from the server.
		Harness.waitFor("the story", () -> Harness.app.viewList.loadedFull != null);
		return Harness.app.viewList.loadedFull.text.toString();
	}

	@Test
	public void browseAndRead()
	{
		NewsScreen app = Harness.app;
		// openFeed(3) presses FIRE on the News folder row itself, which closes the folder that
		// openFeed had just opened.
		openFeed(3);
		assertFalse(app.feedList.isExpanded(4));
		Harness.game(Canvas.FIRE);
		assertTrue(app.feedList.isExpanded(4));
		Harness.keys("#3");
		assertFalse(app.feedList.isExpanded(4) || app.feedList.isExpanded(7));
		// FIRE reopens the folder and DOWN moves into it; LEFT from the child row moves the
		// selection back to the folder at row 3 and closes it.
		Harness.game(Canvas.FIRE);
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.LEFT);
		assertEquals(3, app.feedList.selectedIndex);
		assertFalse(app.feedList.isExpanded(4));

		openFeed(4);
		assertEquals(3, Harness.screen());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < app.articleList.count; i++)
			rows.add(title(i));
		// Twelve rows, newest first: each article follows a row naming its day.
		assertEquals(Arrays.asList("Thu, Dec 10", "Power cut in the north of town", "Tue, Dec 8",
				"Winter market returns to the square", "Sat, Dec 5", "School choir wins regional prize",
				"Thu, Dec 3", "Bridge closed \"for two weeks\"", "Wed, Dec 2", "New library opening hours",
				"Tue, Dec 1", "Council agrees budget for 2027"), rows);
		// Key 7 moves the selection to the last row (11), and key 1 to row 1, the first article.
		Harness.keys("7");
		assertEquals(11, app.articleList.selectedIndex);
		Harness.keys("1");
		assertEquals(1, app.articleList.selectedIndex);

		Harness.game(Canvas.FIRE);
		assertEquals(4, Harness.screen());
		// The article view is keyed by the date of the article at row 1.
		assertEquals(app.session.recordStore.getDate(1), app.selectList.cursorKey);
		// In the article view, 9 and 3 move the article list selection forward and back by one
		// article: 1 to 3, then back to 1.
		Harness.keys("9");
		assertEquals(3, app.articleList.selectedIndex);
		Harness.keys("3");
		assertEquals(1, app.articleList.selectedIndex);
		command(Settings.nextCommand);
		command(Settings.previousCommand);
		assertEquals(1, app.articleList.selectedIndex);
		// Settings.fullKeyboard is static and shared across the class, so it is set back to false
		// once the letter keys have been tried.
		Settings.fullKeyboard = true;
		Harness.keys("NP");
		assertEquals(1, app.articleList.selectedIndex);
		Harness.keys("E");  // Winter market was read when opened above, so the next unread is the choir
		assertEquals(5, app.articleList.selectedIndex);
		Settings.fullKeyboard = false;

		Harness.game(Canvas.FIRE);
		assertEquals(5, Harness.screen());
		assertTrue(story().contains("St Mary's choir"));
		// Two LEFTs go from the story back through the article view to the article list, and a
		// third goes to the feed list.
		Harness.game(Canvas.LEFT);
		Harness.game(Canvas.LEFT);
		assertEquals(3, Harness.screen());
		Harness.game(Canvas.LEFT);
		assertEquals(2, Harness.screen());
	}

	@Test
	public void aLateStoryResultLeavesTheShownStory()
	{
		openFeed(4);
		select(Harness.app.articleList, 5);
		Harness.game(Canvas.FIRE);
		Harness.game(Canvas.FIRE);
		story();
		RichTextView full = Harness.app.viewList.loadedFull;
		TaskParams late = new TaskParams();                     // the story of the article shown before
		// Any id other than the shown one stands for a result that arrives after the user moved
		// on.
		late.start = Harness.app.viewList.articleId + 1;
		late.extra = RichTextView.acquire(null);
		Harness.ui(() -> Harness.app.viewList.onEvent(late));
		// onEvent ignores the result for another article and keeps the RichTextView already shown.
		assertSame(full, Harness.app.viewList.loadedFull);
	}

	@Test
	public void fullStoryFetchedOnceIsShownFromTheCache()
	{
		openFeed(4);
		select(Harness.app.articleList, 3);
		Harness.game(Canvas.FIRE);
		Harness.keys("#9");  // request 35 stores the full story
		Settings.flightMode = true;  // from here on no request can go out
		try
		{
			Harness.game(Canvas.FIRE);
			// With flightMode on, only the stored full story can fill screen 5. A second open
			// after LEFT must also come from the cache.
			assertTrue(story().contains("Forty stalls"));
			Harness.game(Canvas.LEFT);
			Harness.game(Canvas.FIRE);
			assertTrue(story().contains("Forty stalls"));
		}
		finally
		{
			// flightMode is static, so it is reset even when an assertion fails; otherwise later
			// tests in this JVM could send no request.
			Settings.flightMode = false;
		}
	}

	@Test
	public void links()
	{
		NewsScreen app = Harness.app;
		openFeed(4);
		select(app.articleList, 11);
		Harness.game(Canvas.FIRE);
		// The links mode marks item 0 as scanned and puts exitLinksCommand in the canvas's command
		// cache. Leaving that mode clears the mark.
		command(Settings.linksCommand);
		assertTrue(app.selectList.getItem(0).scanned);
		assertTrue(Harness.canvas.cache.containsKey(Settings.exitLinksCommand));
		command(Settings.exitLinksCommand);
		assertFalse(app.selectList.getItem(0).scanned);

		// The first FIRE enters link mode again, and the second opens the link chooser on screen
		// 17. Key 1 there loads the linked page into screen 5.
		Harness.game(Canvas.FIRE);
		assertTrue(Harness.canvas.cache.containsKey(Settings.exitLinksCommand));
		Harness.game(Canvas.FIRE);
		assertEquals(17, Harness.screen());
		Harness.keys("1");
		assertEquals(5, Harness.screen());
		assertEquals(LIBRARY, app.viewList.fullStoryUrl);
		assertTrue(story().contains("From January the library opens"));

		// Going back and opening the chooser again, key 2 hands the URL to platformRequest and
		// returns to the article view.
		Harness.game(Canvas.LEFT);
		Harness.game(Canvas.FIRE);
		Harness.game(Canvas.FIRE);
		platform.clear();
		Harness.keys("2");
		assertEquals(Arrays.asList(LIBRARY), platform);
		assertEquals(4, Harness.screen());
	}

	@Test
	public void openInBrowser()
	{
		openFeed(4);
		// Row 7 is "Bridge closed "for two weeks"", whose link openArticleCommand must pass to the
		// platform.
		select(Harness.app.articleList, 7);
		Harness.game(Canvas.FIRE);
		platform.clear();
		command(Settings.openArticleCommand);
		assertEquals(Arrays.asList("http://news.local/2026/12/bridge"), platform);
	}
}
