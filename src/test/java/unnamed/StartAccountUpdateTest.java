package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1-3: the first start, the Account settings and an update against the server. */
public class StartAccountUpdateTest
{
	@Test
	public void firstStartAccountAndUpdate() throws Exception
	{
		Harness.start();
		Harness.waitFor("the account form", () -> Harness.screen() == 29);
		Form form = (Form) Settings.display.getCurrent();
		assertEquals(3, form.size());
		assertEquals("", ((TextField) form.get(0)).getString());

		Harness.signIn("alice", "secret");
		assertEquals("127.0.0.1:" + Harness.port, Settings.hostAddress);
		BookmarkStore feeds = Harness.app.session.feedTable;
		NewsRecord local = (NewsRecord) feeds.findItem(101, 1, null);
		assertEquals("Local News", local.label);
		assertEquals(6, local.quantity);
		// The first reply is cut at 5 KB, so every article arrives only when the program follows
		// the continuation pages.
		assertEquals(18, Harness.app.session.index.size / Harness.app.session.index.recordSize);
		assertTrue(Harness.serverFile("accounts/alice.properties").length() > 0);
	}
}
