/*
 * Drives the article send flow through the UI: one sign-in and a move to screen 3 for the whole
 * class, then each test opens the send form with the #7 key sequence, fills it, issues commands
 * and checks the screen number, the alert text and the server's outbox.txt. The helpers all read
 * Settings.display, so each one sees whatever the previous step left current.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The send menu and form, request 41 and the server's outbox. Each test starts and ends on the article list. */
public class SendArticleTest
{
	@BeforeClass
	public static void openLocalNews() throws Exception
	{
		Harness.signIn("dora", "secret");
		Harness.game(Canvas.DOWN);
		Harness.game(Canvas.FIRE);
		// Down then fire from the screen after sign-in must reach screen 3, which both tests take
		// as their starting point.
		assertEquals(3, Harness.screen());
	}

	/** #7, then the menu's row: the send form (screen 30). */
	static Form openForm()
	{
		Harness.keys("#7");
		assertEquals(16, Harness.screen());
		Harness.game(Canvas.FIRE);
		assertEquals(30, Harness.screen());
		// The cast is safe to rely on only because screen 30 was asserted just before.
		return (Form) Settings.display.getCurrent();
	}

	static String field(Form form, int index)
	{
		// The item at index must be a TextField, or this throws ClassCastException; the tests read
		// 1 for the recipient and 3 for the message.
		return ((TextField) form.get(index)).getString();
	}

	static String alert()
	{
		Harness.idle();
		// Throws ClassCastException if the current displayable is not an Alert after Harness.idle.
		return ((Alert) Settings.display.getCurrent()).getString();
	}

	@Test
	public void sendReachesTheOutbox() throws Exception
	{
		openForm();
		Harness.fill("+15550100", "Have a look");
		Harness.command(Settings.sendMessageCommand);
		assertEquals("Article sent to +15550100", alert());
		assertEquals(3, Harness.screen());
		String outbox = Harness.serverFile("outbox.txt");
		// The expected block follows the field order address, msg, title, url, f, d in which
		// FeedServer.mail appends to the outbox.
		assertTrue(outbox, outbox.contains("address: +15550100\nmsg: Have a look\n"
				+ "title: Power cut in the north of town\nurl: http://news.local/2026/12/power\nf: Local News\n"
				+ "d: About 300 homes lost power for two hours on Thursday evening.\n"));

		// The next form starts with the last recipient and message.
		Form form = openForm();
		assertEquals("+15550100", field(form, 1));
		assertEquals("Have a look", field(form, 3));
		// Two back commands undo the two steps openForm took, from screen 30 to 16 and then to 3.
		Harness.command(Settings.backCommand);
		Harness.command(Settings.backCommand);
	}

	@Test
	public void clearEmptyRecipientAndFlightMode() throws Exception
	{
		// The snapshot lets the last assert show that neither the empty send nor the flight-mode
		// attempt wrote to the outbox.
		String before = Harness.serverFile("outbox.txt");
		Form form = openForm();
		Harness.fill("someone", "text");
		Harness.command(Settings.clearCommand);
		assertEquals("", field(form, 1) + field(form, 3));
		Harness.command(Settings.sendMessageCommand);
		assertEquals("Input required", alert());
		assertEquals(30, Harness.screen());
		Harness.command(Settings.backCommand);
		Harness.command(Settings.backCommand);

		// #6 turns flight mode on; with it on, the menu's send row gives an alert and stays on
		// menu screen 16, and #6 turns it off again afterwards.
		Harness.keys("#6");
		Harness.keys("#7");
		Harness.game(Canvas.FIRE);
		assertTrue(alert().startsWith("This cannot be sent because Flight Mode is on."));
		assertEquals(16, Harness.screen());
		Harness.keys("#6");
		Harness.command(Settings.backCommand);
		assertEquals(before, Harness.serverFile("outbox.txt"));
	}
}
