/*
 * Checks read state, later and delete against a fresh server account each time. account() signs in
 * on the first call and afterwards switches the account in Settings, which wipes local data and
 * waits until 18 articles are stored again. Each test then works keys, commands and Yes prompts,
 * and checks both the local feed table and index and the sets the server keeps in
 * accounts/<user>.properties. The helpers stored(), feed() and server() read those three places
 * directly.
 */
package unnamed;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Read state, later and delete, each on a fresh account of its own. */
public class ReadLaterDeleteTest
{
	static final long POWER_CUT = 1796937000L;  // newest article of Local News (101)

	@Test
	public void readStateReachesTheServerAndComesBackAfterAReset() throws Exception
	{
		account("reader");
		// DOWN selects Local News, the first FIRE opens its article list, and the second opens its
		// newest article.
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);
		Harness.game(Canvas.FIRE);                              // opening marks it read
		Harness.game(Canvas.LEFT);
		// Local News drops from 6 unread to 5, the body bar shows the same count, and the server's
		// read set gains the article's date.
		assertEquals(5, feed(101).quantity);
		assertTrue(Harness.app.bodyBar.text.toString().endsWith("5"));
		assertTrue(server("reader", "read").contains("" + POWER_CUT));
		Harness.keys("#5");                                     // and unread again
		assertEquals(6, feed(101).quantity);
		assertTrue(Harness.app.bodyBar.text.toString().endsWith("6"));
		assertFalse(server("reader", "read").contains("" + POWER_CUT));

		// Back on the feed list, UP selects the News folder; #5 there marks both its feeds read,
		// leaving 7 unread in all.
		Harness.game(Canvas.LEFT);
		Harness.game(Canvas.UP);
		Harness.keys("#5");                                     // the News folder: both its feeds
		assertEquals(7, Harness.app.session.feedTable.countUnread(-1, null));

		Harness.command(Settings.settingsCommand);
		Harness.idle();
		Harness.keys("6");                                      // Reset all data
		Harness.command(Settings.yesCommand);
		// After the reset only the 7 unread articles are stored again. The News feeds come back
		// with 0 unread, so their read state came from the server.
		Harness.waitFor("the unread articles again", () -> feed(201) != null && stored(0) == 7);
		Harness.idle();
		assertEquals(0, feed(101).quantity + feed(102).quantity);
		assertEquals(7, Harness.app.session.feedTable.countUnread(-1, null));
	}

	@Test
	public void markAllUnreadAfterTheConfirmation() throws Exception
	{
		account("marker");
		confirm(Settings.markAllReadCommand);
		assertEquals(0, Harness.app.session.feedTable.countUnread(-1, null));
		// Marking all read sends every one of the 18 stored articles to the server's read set;
		// marking all unread empties it.
		assertEquals(18, server("marker", "read").size());
		confirm(Settings.markAllUnreadCommand);
		assertEquals(18, Harness.app.session.feedTable.countUnread(-1, null));
		assertEquals(0, server("marker", "read").size());

		// With Local News open, the same commands act only on that feed, which goes from 0 back to
		// 6.
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);
		confirm(Settings.markAllReadCommand);
		assertEquals(0, feed(101).quantity);
		confirm(Settings.markAllUnreadCommand);
		assertEquals(6, feed(101).quantity);
		Harness.game(Canvas.LEFT);
	}

	@Test
	public void promptsActOnTheFeedTheyWereOpenedFor() throws Exception
	{
		account("prompter");
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);                              // Tech Today
		confirm(Settings.markAllReadCommand);
		confirm(Settings.markAllUnreadCommand);
		// Only Tech Today (102) went through read and back to unread with its 5 articles. Local
		// News (101) keeps its 6.
		assertEquals(5, feed(102).quantity);
		assertEquals(6, feed(101).quantity);

		Harness.game(Canvas.LEFT);
		for (int i = 0; i < 6; i++)
			Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);                              // Travel Notes, then back
		// Opening Travel Notes makes 202 the record store's key, and that key stays after going
		// back.
		assertEquals(202, Harness.app.session.recordStore.key);
		Harness.game(Canvas.LEFT);
		Harness.game(Canvas.UP);
		int travel = stored(202);
		// The delete prompt must act on Sports Desk, the selected row, not on Travel Notes, whose
		// articles the store still holds.
		Harness.keys("#12");                                    // All articles for feed: Sports Desk
		assertEquals(0, stored(201));
		assertEquals(travel, stored(202));
	}

	@Test
	public void markReadOnACollapsedFolderReachesItsFeeds() throws Exception
	{
		account("folders");
		Harness.keys("#3");                                     // collapse all, News selected
		Harness.keys("#5");
		assertEquals(0, feed(101).quantity + feed(102).quantity);
		Harness.game(Canvas.DOWN);
		// After the News folder, DOWN reaches Leisure; marking it read leaves nothing unread,
		// since it is the last folder in the table.
		Harness.keys("#5");                                     // Leisure, the table's last folder
		assertEquals(0, Harness.app.session.feedTable.countUnread(-1, null));

		// A request for feed 999, which the table lacks, must still bring busyCount back to 0 once
		// idle.
		Harness.app.session.queueRequest(2, 5, 999L, 0L, null, null, null, false, 0);  // a feed no longer there
		Harness.idle();
		java.lang.reflect.Field busyCount = NewsScreen.class.getDeclaredField("busyCount");
		busyCount.setAccessible(true);
		assertEquals(0, busyCount.getInt(Harness.app));
	}

	@Test
	public void laterListsTheArticleUnderTheClippingsRow() throws Exception
	{
		account("later");
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);
		// #2 marks the newest article for later, and its date becomes the first entry of the
		// server's later set.
		Harness.keys("#2");
		assertEquals("" + POWER_CUT, server("later", "later").get(0));
		Harness.game(Canvas.LEFT);
		Harness.game(Canvas.UP);
		Harness.game(Canvas.UP);
		// Two UPs reach row 1, the clippings row with id -1, which shows one article.
		assertEquals(1, Harness.app.feedList.selectedIndex);    // the clippings row can be reached
		assertEquals(1, feed(-1).quantity);
		Harness.game(Canvas.FIRE);
		assertEquals(-1, Harness.app.session.recordStore.key);
		Harness.game(Canvas.FIRE);
		assertEquals(4, Harness.screen());
		// Unlater empties the server's later set. Back in the list the clippings store is empty,
		// and on the feed list clippings is new again with the selection on row 3.
		Harness.keys("#2");                                     // Unlater in the article view
		assertEquals(0, server("later", "later").size());
		Harness.game(Canvas.LEFT);
		assertEquals(0, Harness.app.session.recordStore.size());
		Harness.game(Canvas.LEFT);
		assertTrue(feed(-1).isNew);
		assertEquals(3, Harness.app.feedList.selectedIndex);
	}

	@Test
	public void deleteMenuRemovesArticlesFromListsAndStores() throws Exception
	{
		account("deleter");
		RecordIndex index = Harness.app.session.index;
		ArticleStore store = Harness.app.session.recordStore;
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);
		Harness.keys("#2");                                     // clipped first, then deleted
		Harness.keys("#11");                                    // Selected article
		// A feed key of 0 searches every feed; -1 means the article left the index. Clippings lose
		// it too, and Local News counts 5 unread.
		assertEquals(-1, index.findRecord(index.timeOffset, POWER_CUT, 3, 0L, false));
		assertEquals(0, feed(-1).quantity);
		assertEquals(5, feed(101).quantity);
		assertTrue(Harness.app.bodyBar.text.toString().endsWith("5"));

		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.DOWN);
		// The date of the article two rows down, so the check below can find it gone after "and
		// older".
		long older = store.getDate(Harness.app.articleList.selectedIndex);
		Harness.keys("#12");                                    // Selected article and older
		assertEquals(2, stored(101));
		assertEquals(-1, index.findRecord(index.timeOffset, older, 3, 0L, false));
		Harness.game(Canvas.UP);
		// #5 marks the selected article read, and #13 then deletes it as a read article, leaving
		// one.
		Harness.keys("#5#13");                                  // Read articles for feed
		assertEquals(1, stored(101));
		Harness.keys("#14");                                    // All articles for feed
		// Deleting all of Local News removes its record stores, whose names start with "101p". The
		// server's read set ends with six entries, the article count of Local News.
		assertFalse(Arrays.toString(RecordStore.listRecordStores()).contains("101p"));
		assertEquals(0, feed(101).quantity);
		assertEquals(6, server("deleter", "read").size());

		Harness.game(Canvas.LEFT);
		// Deleting for all feeds opens the prompt on screen 21; after Yes the index is empty and
		// nothing is unread.
		Harness.keys("#14");                                    // All articles for all feeds
		assertEquals(21, Harness.screen());
		Harness.command(Settings.yesCommand);
		Harness.idle();
		assertEquals(0, index.size);
		assertEquals(0, Harness.app.session.feedTable.countUnread(-1, null));

		// In all-articles mode the list is empty, and key 9 must leave screen 3 with the canvas
		// shown and no alert. Mode 0 is restored for the tests after this one in the JVM.
		listMode(2);                                            // the empty all-articles list
		Harness.keys("9");
		assertEquals(3, Harness.screen());
		assertSame(Harness.canvas, Settings.display.getCurrent());  // no error alert
		listMode(0);
	}

	/** Settings > Display: the list mode (0 folders, 2 all articles). */
	static void listMode(int mode)
	{
		Harness.command(Settings.settingsCommand);
		Harness.idle();
		// Key 2 opens the Display form, whose item 1 is the list mode choice.
		Harness.keys("2");
		Form form = (Form) Settings.display.getCurrent();
		Harness.ui(() -> ((ChoiceGroup) form.get(1)).setSelectedIndex(mode, true));
		Harness.command(Settings.saveSettingsCommand);
		Harness.idle();
	}

	/** The first test signs in; the others change the account in Settings, which wipes the local data. */
	static void account(String user) throws Exception
	{
		// The first test in the JVM has no MIDlet yet, so it signs in instead.
		if (Harness.app == null)
		{
			Harness.signIn(user, "pw");
			return;
		}
		while (Harness.screen() != 2)
			Harness.game(Canvas.LEFT);
		Harness.command(Settings.settingsCommand);
		Harness.idle();
		// Key 1 opens the Account form in Settings.
		Harness.keys("1");
		Harness.fill(user, "pw", "127.0.0.1:" + Harness.port);
		Harness.command(Settings.saveSettingsCommand);
		// Done once the server has written the user, Sports Desk (201) exists and all 18 articles
		// are stored.
		Harness.waitFor("the feeds of " + user, () -> !server(user, "user").isEmpty() && feed(201) != null
				&& stored(0) == 18);
		Harness.idle();
	}

	/** A mark-all command and Yes on the prompt it opens. */
	static void confirm(javax.microedition.lcdui.Command c)
	{
		Harness.command(c);
		Harness.idle();
		// Every mark-all command must open the prompt on screen 21 before Yes is pressed.
		assertEquals(21, Harness.screen());
		Harness.command(Settings.yesCommand);
		Harness.idle();
	}

	/** Articles in the index: of one feed, or with 0 all of them. */
	static int stored(long feed)
	{
		RecordIndex index = Harness.app.session.index;
		// With 0, index.size divided by recordSize counts every record.
		if (feed == 0)
			return index.size / index.recordSize;
		// The two calls give the boundaries for keys feed and feed + 1, in the units of
		// index.size; their difference divided by recordSize is the number of records for that
		// feed.
		return (index.appendRecord(false, feed + 1, true, false, Integer.MAX_VALUE)
				- index.appendRecord(false, feed, true, false, Integer.MAX_VALUE)) / index.recordSize;
	}

	static Item feed(long id)
	{
		// Negative ids, such as -1 for clippings, are looked up with mode 2, and feed ids with
		// mode 1.
		return Harness.app.session.feedTable.findItem(id, id < 0 ? 2 : 1, null);
	}

	/** A value the server keeps for the account, such as the sets "read" and "later". */
	static List<String> server(String user, String set)
	{
		Properties p = new Properties();
		try
		{
			p.load(new StringReader(Harness.serverFile("accounts/" + user + ".properties")));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		// A missing file reads as "", so the set is empty. An empty value gives an empty list
		// instead of [""], and any other value splits at commas.
		String v = p.getProperty(set, "");
		return v.isEmpty() ? Arrays.asList() : Arrays.asList(v.split(","));
	}
}
