package unnamed;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet as MicroEmulator runs it (headless, record stores in memory) against the
 * replacement server from stubs/, and works it the way a user does: keys, commands and forms.
 * One MIDlet per JVM; each test class runs in a JVM of its own.
 */
final class Harness
{
	static File state;
	static int port;
	static Process server;
	static NewsScreen app;
	static GameCanvas canvas;

	/** Starts the server from stubs/ on a free port of this machine, then the MIDlet. */
	static synchronized void start() throws Exception
	{
		// One MIDlet per JVM, so later calls return at once.
		if (app != null)
			return;
		state = Files.createTempDirectory("feedserver").toFile();
		// Binding port 0 finds a free port; it is closed again so that the server can bind it.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		// The server's single source file is run by the same Java that runs the tests, and its
		// output goes to server.log.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/FeedServer.java", String.valueOf(port), state.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(state, "server.log")).start();
		// The server process ends with the test JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// The server counts as ready once it accepts a connection.
		waitFor("the server", () -> {
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
		launch("--rms", "memory");
	}

	/** Starts the MIDlet with the given MicroEmulator options (record stores in memory or files). */
	static void launch(String... options) throws Exception
	{
		File jad = File.createTempFile("newsreader", ".jad");
		Files.write(jad.toPath(), "MIDlet-Version: 1.0.0\n".getBytes());
		// The options come first, then the five fixed arguments: system class loader, MIDlet class
		// and the jad file.
		String[] args = Arrays.copyOf(options, options.length + 5);
		System.arraycopy(new String[] { "--appclassloader", "system", "com.wellevex.client.FreeNews", "--propertiesjad",
				jad.getPath() }, 0, args, options.length, 5);
		org.microemu.app.Headless.main(args);
		// The MIDlet sets these once it is running.
		waitFor("the canvas", () -> Settings.screen != null && Settings.display != null);
		canvas = Settings.screen;
		app = canvas.controller;
	}

	/** On the first start: fills the Account form that opens by itself and saves it. */
	static void signIn(String user, String password) throws Exception
	{
		start();
		// Screen 29 is the Account form that opens on the first start.
		waitFor("the account form", () -> screen() == 29 && Settings.display.getCurrent() instanceof Form);
		fill(user, password, "127.0.0.1:" + port);
		command(Settings.saveSettingsCommand);
		// More than three feeds and screen 2 mean the first sync has finished listing feeds.
		waitFor("the feeds of " + user, () -> app.session.feedTable.getCount() > 3 && screen() == 2);
		idle();
	}

	/** Types into the text fields of the form on display, in order. */
	static void fill(String... values)
	{
		Form form = (Form) Settings.display.getCurrent();
		// Items that are not text fields are skipped, and values beyond the last text field are
		// ignored.
		for (int i = 0, n = 0; i < form.size() && n < values.length; i++)
			if (form.get(i) instanceof TextField)
				((TextField) form.get(i)).setString(values[n++]);
	}

	static int screen()
	{
		// The screen on top of the stack.
		return app.screenStack[app.stackDepth];
	}

	/** Runs on the UI thread, as LCDUI runs key and command events, and waits for it. */
	static void ui(Runnable r)
	{
		final boolean[] done = new boolean[1];
		// done is set in finally, so the caller stops waiting even if r throws.
		Settings.display.callSerially(() -> {
			try
			{
				r.run();
			}
			finally
			{
				synchronized (done)
				{
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done)
		{
			while (!done[0])
			{
				try
				{
					done.wait();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
	}

	static void command(Command c)
	{
		ui(() -> app.commandAction(c, Settings.display.getCurrent()));
	}

	/** Presses and releases the keys of s: digits, '*', '#' and letters. */
	static void keys(String s)
	{
		for (char c : s.toCharArray())
			key(c);
	}

	static void key(int code)
	{
		ui(() -> {
			// Press and release run in one UI call, as one key event.
			canvas.keyPressed(code);
			canvas.keyReleased(code);
		});
		idle();
	}

	/** Presses the key of a game action, such as Canvas.FIRE or Canvas.DOWN. */
	static void game(int action)
	{
		key(canvas.getKeyCode(action));
	}

	/** Waits until the engine has run all queued requests and the screen has settled. */
	static void idle()
	{
		// Settled means no pending request for 300 ms in a row; the wait gives up after 60 s.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 60000;
		while (System.currentTimeMillis() < end)
		{
			// An empty UI run lets events queued before it finish first.
			ui(() -> {});
			if (pending())
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince > 300)
				return;
			pause(50);
		}
		fail("the program did not settle");
	}

	/** Requests waiting or running in the engine and its two workers. */
	private static boolean pending()
	{
		try
		{
			// engineQueue is private, so it is read by reflection.
			java.lang.reflect.Field engineQueue = SyncEngine.class.getDeclaredField("engineQueue");
			engineQueue.setAccessible(true);
			return ((TaskQueue) engineQueue.get(app.session)).size() + app.session.feedQueue.queue.size()
					+ app.session.bookmarkQueue.queue.size() > 0;
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			pause(50);
		}
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The number of lines in the server's log: one a request, after its two start lines. */
	static int requests()
	{
		try
		{
			// A missing log reads as "", which still splits into one element.
			return serverFile("server.log").split("\n").length;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The text of a file the server keeps in its state folder, or "" when it has none yet. */
	static String serverFile(String name) throws Exception
	{
		File f = new File(state, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}
}
