/*
 * Runs start-up, account sign-in and update against a running server in a_ to g_ order, with later
 * tests relying on the account and feeds that b_ stores. Some tests point Settings.hostAddress at
 * a socket of their own, either a relay that edits the reply or a listener that never answers, and
 * then back to the server; others build TaskQueue and BookmarkStore objects directly. lastRequest
 * reads the last line of the server's log to check what a request carried.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start, the Account settings and updates, against the server from stubs/. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAccountUpdateTest
{
	@Test
	public void a_firstStartOpensTheAccountForm() throws Exception
	{
		Harness.start();
		Harness.waitFor("the account form", () -> Settings.display.getCurrent() instanceof Form);
		Form form = (Form) Settings.display.getCurrent();
		// A first start without a stored account shows a three-item form whose first field is
		// empty.
		assertEquals(3, form.size());
		assertEquals("", ((TextField) form.get(0)).getString());
	}

	@Test
	public void b_accountIsStoredAndTheFeedsArrive() throws Exception
	{
		Harness.signIn("alice", "secret");
		// Feed 101 found by findItem must carry the label Local News and a quantity of 6.
		NewsRecord local = (NewsRecord) Harness.app.session.feedTable.findItem(101, 1, null);
		assertEquals("Local News", local.label);
		assertEquals(6, local.quantity);
		// The first reply is cut at 5 KB, so all 18 articles arrive only when the continuation
		// pages are followed.
		assertEquals(18, Harness.app.session.index.size / Harness.app.session.index.recordSize);
		// What was saved comes back from the record store.
		Settings.username = Settings.hostAddress = "";
		// Both fields are cleared first, so the asserts show loadSettings refilled them from
		// storage; its return value is expected false here.
		assertEquals(false, Settings.loadSettings(false, false, null, null));
		assertEquals("alice", Settings.username);
		assertEquals("127.0.0.1:" + Harness.port, Settings.hostAddress);
	}

	@Test
	public void c_aReplyWithoutItsUncompressedLengthIsRead() throws Exception
	{
		try (ServerSocket proxy = new ServerSocket(0))
		{
			// The update connects to this proxy, and the test relays the request to the real
			// server on a second socket.
			Settings.hostAddress = "127.0.0.1:" + proxy.getLocalPort();
			Harness.command(Settings.updateCommand);
			try (Socket client = proxy.accept(); Socket server = new Socket("127.0.0.1", Harness.port))
			{
				// The address goes back to the server once the reader has connected, so later
				// requests skip the proxy.
				Settings.hostAddress = "127.0.0.1:" + Harness.port;
				// the request passes on as it is, the reply comes back without Content-Uncompressed
				DataInputStream in = new DataInputStream(client.getInputStream());
				String head = "", line;
				// Header lines are read up to the empty one and kept with CRLF endings, so they
				// can be sent on unchanged.
				while (!(line = in.readLine()).isEmpty())
					head += line + "\r\n";
				// The body length comes from Content-Length; without that header the regex leaves
				// the whole head and parseInt throws.
				byte[] body = new byte[Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))];
				in.readFully(body);
				// ISO-8859-1 maps each byte to one char and back, so the body passes through
				// unchanged.
				server.getOutputStream().write((head + "\r\n" + new String(body, "ISO-8859-1")).getBytes("ISO-8859-1"));
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				// Reading to end of stream ends because FeedServer closes the socket after its one
				// reply.
				for (int b; (b = server.getInputStream().read()) != -1; )
					reply.write(b);
				// Only the Content-Uncompressed line is removed; Content-Length and the gzip body
				// pass through as sent.
				client.getOutputStream().write(reply.toString("ISO-8859-1").replaceFirst("Content-Uncompressed: \\d+\r\n", "").getBytes("ISO-8859-1"));
			}
		}
		Harness.idle();
		assertFalse(Settings.display.getCurrent() instanceof Alert);
	}

	@Test
	public void c_updateAFeedAllFeedsAndOnResume() throws Exception
	{
		Harness.game(javax.microedition.lcdui.Canvas.DOWN);  // from the folder to its first feed
		Harness.keys("#8");  // request 23 names the feed and its token
		// The -1 entry carries the session the reader holds, and 101 is the feed chosen.
		assertTrue(lastRequest().contains("tokens=-1," + Settings.sessionTokens + ";101,"));
		Harness.game(javax.microedition.lcdui.Canvas.UP);
		Harness.keys("#8");  // on the folder, request 19 for all feeds
		assertTrue(lastRequest().contains("tokens=-1," + Settings.sessionTokens + "; -> "));
		int before = Harness.requests();
		Harness.app.midlet.startApp();  // the second startApp, after a pause
		Harness.idle();
		assertEquals(before + 1, Harness.requests());
	}

	@Test
	public void d_cancelStopsARunningUpdateAndTheNextOneRuns() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0))
		{
			Settings.hostAddress = "127.0.0.1:" + silent.getLocalPort();
			Harness.command(Settings.updateCommand);
			// silent accepts the connection but never replies, so the update is still running when
			// Cancel arrives.
			Socket hanging = silent.accept();
			Harness.command(Settings.cancelUpdateCommand);
			hanging.close();
		}
		Settings.hostAddress = "127.0.0.1:" + Harness.port;
		Harness.idle();
		int before = Harness.requests();
		Harness.command(Settings.updateCommand);
		// The next update must reach the real server, so the cancelled one no longer blocks the
		// queue.
		Harness.waitFor("the next update", () -> Harness.requests() > before);
	}

	@Test
	public void e_aServerThatIsDownGivesTheNetworkError() throws Exception
	{
		// With the server process gone, the update cannot connect and must end in the
		// communication error alert.
		Harness.server.destroy();
		Harness.server.waitFor();
		Harness.command(Settings.updateCommand);
		Harness.waitFor("the alert", () -> Settings.display.getCurrent() instanceof Alert);
		assertTrue(((Alert) Settings.display.getCurrent()).getString().contains("Communication error"));
	}

	@Test
	public void f_aResetDroppedWhileItWaitsTakesNoOtherTask() throws Exception
	{
		Harness.start();
		TaskQueue queue = new TaskQueue(Harness.app.session);
		Record running = new Record(), reset = new Record(), next = new Record();
		running.flags = next.flags = 19;
		reset.flags = 44;
		next.size = 1;
		queue.enqueue(running, true, false);
		// running is taken, so it counts as in flight when the reset is queued.
		queue.take();
		queue.enqueue(reset, true, false);
		Record[] taken = new Record[1];
		// take blocks on a worker thread; paused becoming true shows the reset is waiting for
		// running to complete.
		Thread worker = new Thread(() -> taken[0] = queue.take());
		worker.start();
		Harness.waitFor("the reset to wait for the running request", () -> queue.paused);
		queue.clear();  // as Cancel update does
		queue.enqueue(next, true, false);
		// After clear dropped the reset, next is queued and running completes; the waiting take
		// must return next and leave paused false.
		queue.complete(running);
		// join waits at most ten seconds; if take is still blocked, taken[0] stays null and
		// assertSame fails.
		worker.join(10000);
		assertSame(next, taken[0]);
		assertFalse(queue.paused);
	}

	@Test
	public void g_mergingFeedsRebuildsTheFilteredViewOfBothStores()
	{
		// Two stores built the same way, each holding feed 101 with a filtered view; after one
		// merges from the other, getItem(3) must give the same object as items[3] in both.
		BookmarkStore[] stores = new BookmarkStore[2];
		for (int i = 0; i < 2; i++)
		{
			stores[i] = new BookmarkStore(2, null, true);
			stores[i].initRoots(null);
			stores[i].addItem((byte) 1, 101, 0, "Local News", (byte) 1, 0, 0);
			stores[i].filtered = true;
			stores[i].rebuildFiltered();
		}
		stores[0].mergeFrom(stores[1], new Object[1]);
		for (BookmarkStore store : stores)
			assertSame(store.items[3], store.getItem(3));
	}

	private static String lastRequest() throws Exception
	{
		// The asserts in c_ match the tokens= part of the line FeedServer.handle prints for each
		// request, so this must run after that request was handled.
		String[] lines = Harness.serverFile("server.log").split("\n");
		return lines[lines.length - 1];
	}
}
