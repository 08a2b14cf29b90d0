/*
 * Checks settings pages, reset, restore defaults, flight mode, help and layout switching in one
 * signed-in session; the a_ to f_ prefixes make NAME_ASCENDING run the tests in that order, so
 * each starts from the state the one before left. Helpers open a settings page by key, set
 * ChoiceGroup rows through Harness.ui, and read private fields such as layoutMode by reflection.
 * The last test starts this class's main twice in child JVMs that share one home directory, so the
 * second run sees what the first stored.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings pages, flight mode, reset, restore defaults, help, full screen, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsFlightHelpExitTest
{
	@BeforeClass
	public static void signIn() throws Exception
	{
		Harness.signIn("gina", "pw");
	}

	/** Opens the settings menu (9) and presses key there. */
	static void settings(String key)
	{
		// The key picks a page of the settings menu as the tests use it: 1 account, 2 display, 3
		// download, 4 cache, 5 flight mode, 6 reset, 7 restore defaults.
		Harness.command(Settings.settingsCommand);
		Harness.idle();
		Harness.keys(key);
	}

	/** Opens settings page key and picks the given row of each of its first choices. */
	static Form page(String key, int... rows)
	{
		settings(key);
		Form form = (Form) Settings.display.getCurrent();
		// Row i goes to item i, so page("2", 2, 2, 2, 1) sets the first four ChoiceGroups; the
		// cast throws if one of those items is not a ChoiceGroup.
		Harness.ui(() -> {
			for (int i = 0; i < rows.length; i++)
				((ChoiceGroup) form.get(i)).setSelectedIndex(rows[i], true);
		});
		return form;
	}

	static void save()
	{
		Harness.command(Settings.saveSettingsCommand);
		Harness.idle();
	}

	static Object field(Object o, Class<?> c, String name) throws Exception
	{
		// getDeclaredField does not search superclasses, so c must be the class that declares
		// name; o is null for a static field, as in the Alert lookup in c_.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static byte layout() throws Exception
	{
		// The unboxing cast needs layoutMode to be a Byte field declared on NewsScreen.
		return (Byte) field(Harness.app, NewsScreen.class, "layoutMode");
	}

	@Test
	public void a_displayAndCachePagesApplyWhatTheySay() throws Exception
	{
		// The asserts after saving show what rows 2, 2, 2, 1 give: layout 2, reversed order, a
		// large font and screen 3 as the start.
		page("2", 2, 2, 2, 1);
		save();
		assertEquals(3, Harness.screen());
		assertTrue(Harness.app.articleList.enabled && Harness.app.articleList.count > 0);
		assertEquals(2, layout());
		assertTrue(Settings.reverseOrder);
		assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, Settings.font.getSize());

		// Rows 0 and 1 instead give screen 2, where the feed list has one row per feed table
		// entry.
		page("2", 0, 1);
		save();
		assertEquals(2, Harness.screen());
		assertEquals(Harness.app.session.feedTable.getCount(), Harness.app.feedList.count);

		page("4");
		// 64 in the first field becomes 64 * 1024 bytes of capacity; the second field stays empty,
		// and maxStoredArticles is expected at 300.
		Harness.fill("64", "");
		save();
		assertEquals(64 * 1024, Settings.fullCache.capacity);
		assertEquals(300, Settings.maxStoredArticles);
	}

	@Test
	public void b_resetAllDataAndRestoreDefaults() throws Exception
	{
		String before = Harness.serverFile("accounts/gina.properties");
		settings("6");
		assertEquals(21, Harness.screen());
		Harness.command(Settings.yesCommand);
		Harness.idle();
		String after = Harness.serverFile("accounts/gina.properties");
		// A full update after the wipe starts a new server session.
		assertEquals(before.split("session\\.").length + 1, after.split("session\\.").length);
		assertTrue(Harness.app.session.feedTable.getCount() > 3);

		settings("7");
		Harness.command(Settings.yesCommand);
		Harness.idle();
		assertEquals(0, Settings.fontSize);
		assertEquals(0, Settings.mode);
		assertEquals(128, Settings.cacheKb);
		assertEquals(Settings.initialLayout, layout());
		assertEquals("gina", Settings.username);
		assertEquals(2, Harness.screen());
		assertEquals(Harness.app.session.feedTable.getCount(), Harness.app.feedList.count);
	}

	@Test
	public void c_flightModeTogglesBlocksTheNetworkAndFollowsAFailure() throws Exception
	{
		// #6 sets flight mode and page 5 of the settings menu clears it, so both paths change the
		// same flag.
		Harness.keys("#6");
		assertTrue(Settings.flightMode);
		settings("5");
		assertFalse(Settings.flightMode);
		Harness.command(Settings.backCommand);
		Harness.idle();
		RichTextView titleBar = Harness.app.titleBar;
		// A press one pixel inside the title bar's top-left corner, offset by the main list's top,
		// switches flight mode back on.
		int x = titleBar.left + 1, y = Harness.app.mainList.top + titleBar.top + 1;
		Harness.ui(() -> Harness.canvas.pointerPressed(x, y));
		assertTrue(Settings.flightMode);

		String account = Harness.serverFile("accounts/gina.properties");
		// With flight mode on, #8 leaves the server's account file unchanged.
		Harness.keys("#8");
		assertEquals(account, Harness.serverFile("accounts/gina.properties"));
		Harness.command(Settings.sendCommand);
		Harness.idle();
		Harness.keys("1");
		Harness.waitFor("the alert", () -> Settings.display.getCurrent() instanceof Alert);
		assertTrue(((Alert) Settings.display.getCurrent()).getString().indexOf("Flight Mode is on") != -1);
		Harness.command(Settings.backCommand);
		Harness.keys("#6");

		// The Download page's flag turns flight mode on when the server cannot be reached.
		Form download = page("3");
		// Row 0 of item 2 on the Download page is the flag the comment above describes.
		Harness.ui(() -> ((ChoiceGroup) download.get(2)).setSelectedIndex(0, true));
		save();
		String server = Settings.hostAddress;
		// Port 0 binds a free port, and closing the socket at the end of the try leaves no
		// listener there, so the update that follows cannot connect.
		try (ServerSocket closed = new ServerSocket(0))
		{
			Settings.hostAddress = "127.0.0.1:" + closed.getLocalPort();
		}
		Harness.keys("#8");
		// The address goes back to the real server before the checks; the later update in this
		// test uses it.
		Settings.hostAddress = server;
		assertTrue(Settings.flightMode);
		// The two alerts of the failure must not return to each other.
		assertFalse(field(null, Alert.class, "nextDisplayable") instanceof Alert);
		// With flight mode off again, #8 reaches the server and changes the account file.
		Harness.keys("#6#8");
		assertNotEquals(account, Harness.serverFile("accounts/gina.properties"));
	}

	@Test
	public void d_helpAndFullScreen() throws Exception
	{
		// ## opens screen 22, whose prompt title must mention shortcut keys.
		Harness.keys("##");
		assertEquals(22, Harness.screen());
		assertTrue(((OptionsMenu) field(Harness.app, NewsScreen.class, "promptScreen")).title.indexOf("Shortcut keys") != -1);
		Harness.command(Settings.backCommand);
		Harness.idle();
		int mode = layout();
		int[] height = new int[4];
		// Four * presses step the layout through all four modes, (mode + i) % 4: from 3 the
		// sequence is 0, 1, 2, 3. Even modes keep the main list enabled and odd ones do not;
		// height records the canvas height per mode.
		for (int i = 1; i <= 4; i++)
		{
			Harness.keys("*");
			assertEquals((mode + i) % 4, layout());
			assertEquals(layout() % 2 == 0, Harness.app.mainList.enabled);
			height[layout()] = Harness.canvas.getHeight();
		}
		// Modes 0 and 1 share one height and modes 2 and 3 share a larger one.
		assertTrue(height[0] == height[1] && height[2] == height[3] && height[2] > height[0]);
	}

	/** The Account form that Update opens without an account is read as the Account page. */
	@Test
	public void e_accountFormFromUpdateAfterAnotherPage() throws Exception
	{
		settings("1");
		// The Account page saved with an empty user name and password leaves no account, so the
		// update command below opens the account form.
		Harness.fill("", "", "127.0.0.1:" + Harness.port);
		save();
		// The Download page is opened and saved in between, so the form that Update opens comes
		// after another page.
		page("3");
		save();
		Harness.command(Settings.backCommand);
		Harness.idle();
		Harness.command(Settings.updateCommand);
		Harness.idle();
		Harness.fill("gina", "pw", "127.0.0.1:" + Harness.port);
		// Read as another page, it would throw on the UI thread and stop all later events.
		RuntimeException[] thrown = new RuntimeException[1];
		// commandAction is called directly and its RuntimeException is stored in thrown[0], so a
		// failure shows as an assertion here.
		Harness.ui(() -> {
			try
			{
				Harness.app.commandAction(Settings.saveSettingsCommand, Settings.display.getCurrent());
			}
			catch (RuntimeException e)
			{
				thrown[0] = e;
			}
		});
		assertNull(thrown[0]);
		Harness.idle();
		assertEquals("gina", Settings.username);
		assertEquals(2, Harness.screen());
	}

	/**
	 * Saved settings survive a restart, and Exit asks first, then ends the MIDlet. Each run is a
	 * child JVM with record stores in files (main below). Also a later start with a stored account.
	 */
	@Test
	public void f_settingsSurviveExitAndRestart() throws Exception
	{
		// Both runs get this directory as user.home, so the record stores that launch keeps in
		// files carry over from phase 1 to phase 2.
		File home = Files.createTempDirectory("home").toFile();
		// Phase 1 must show screen 21 after Close, the confirmation on which Yes is then sent.
		assertTrue(run(home, "1").contains("asked 21"));
		int requests = Harness.requests();
		// A later start lists the stored feeds (the four feeds and the three fixed rows, before any
		// reply) and runs an update.
		assertTrue(run(home, "2").contains("font=1 mode=1 layout=3 root=2 compact=true feeds=7"));
		assertTrue(Harness.requests() > requests);
	}

	private static String run(File home, String phase) throws Exception
	{
		// Runs this class's main in a new JVM with the same java and class path, headless, with
		// output and errors going to <phase>.log in home.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				SettingsFlightHelpExitTest.class.getName(), phase, "" + Harness.port).redirectErrorStream(true)
				.redirectOutput(new File(home, phase + ".log")).start();
		// waitFor gives false if the child still runs after 60 seconds, which fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(new File(home, phase + ".log").toPath()));
		// The log is the failure message, so a nonzero exit shows the child's output.
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	public static void main(String[] args) throws Exception
	{
		// args[0] is the phase and args[1] the parent's server port.
		Harness.port = Integer.parseInt(args[1]);
		Harness.launch("--rms", "file", "--quit");
		// run asserts exit value 0 for every phase, so the Yes command after Close must end the
		// process with status 0 before System.exit(3) is reached.
		if (args[0].equals("1"))
		{
			Harness.signIn("hana", "pw");
			Form form = page("2", 1, 1, 3);
			Harness.ui(() -> ((ChoiceGroup) form.get(6)).setSelectedIndex(1, true));
			save();
			Harness.command(Settings.closeCommand);
			Harness.idle();
			System.out.println("asked " + Harness.screen());
			Harness.command(Settings.yesCommand);
			System.exit(3);
		}
		Harness.waitFor("the stored feeds", () -> Harness.app.feedList.count > 0);
		// feeds is sampled before Harness.idle; the other printed values are read after it.
		int feeds = Harness.app.feedList.count;
		Harness.idle();
		System.out.println("font=" + Settings.fontSize + " mode=" + Settings.mode + " layout=" + layout() + " root="
				+ Harness.app.screenStack[0] + " compact=" + Settings.compactList + " feeds=" + feeds);
		System.exit(0);
	}
}
