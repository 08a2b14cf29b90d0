package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Application-wide settings, commands, texts and shared helpers. The persistent settings live in
 * record 1 of the RecordStore "settings", which "Reset all data" does not delete.
 */
public final class Settings
{
	/*--- Constant texts and markup ---------------------------------------------------------*/

	public static final String EMPTY = "";
	public static final String appName = "News Reader";
	public static final String HOME_TITLE = "Home";
	/** Root breadcrumb item; Breadcrumb draws it bold when item 0 is this very String. */
	public static final String feedsLabel = "Feeds";
	public static final String articleLabel = "Article";
	public static final String fullStoryLabel = "Full story";
	public static final String emailLabel = "Email address";
	public static final String phoneLabel = "Phone number";
	public static final String shareTarget = "To a phone";
	public static final String choiceLabel = "";
	public static final String CACHE_IMAGE = "png";
	public static final String CACHE_IMAGE_JPEG = "jpg";

	public static final String markupFlagged = "<b>";
	public static final String markupHot = "<color f=\"c00000\">";
	public static final String markupTypeOne = "[F] ";
	public static final String markupTypeTwo = "(F) ";
	public static final String firstTypeLabel = "Full story saved";
	public static final String secondTypeLabel = "Full story removed";
	public static final String headingPrefix = "<s>";
	public static final String namePrefix = "<b>";
	public static final String prefix = "<b>";
	/** Title-bar icon while flight mode is off (frame 2 of the status icon strip). */
	public static final String flightIcon = "<img s=\"/g16.png\" o=\"2\"/>";

	/** Separator after each feed id in the feedread list of request 30. */
	public static final char readToken = ',';

	/*--- Commands --------------------------------------------------------------------------*/

	public static final Command backCommand = new Command("Back", Command.BACK, 1);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command selectCommand = new Command("Select", Command.ITEM, 1);
	public static final Command nextStepCommand = new Command("Next", Command.OK, 1);
	public static final Command yesCommand = new Command("Yes", Command.OK, 1);
	public static final Command noCommand = new Command("No", Command.CANCEL, 1);
	public static final Command saveSettingsCommand = new Command("Save", Command.OK, 1);
	public static final Command searchCommand = new Command("Search", Command.OK, 1);
	public static final Command createFeedCommand = new Command("Create", Command.OK, 1);
	public static final Command sendMessageCommand = new Command("Send", Command.OK, 1);
	public static final Command clearCommand = new Command("Clear", Command.SCREEN, 2);
	public static final Command updateCommand = new Command("Update", Command.SCREEN, 2);
	public static final Command cancelUpdateCommand = new Command("Cancel update", Command.STOP, 2);
	public static final Command nextCommand = new Command("Next", Command.SCREEN, 2);
	public static final Command previousCommand = new Command("Previous", Command.SCREEN, 2);
	public static final Command nextUnreadCommand = new Command("Next unread", Command.SCREEN, 2);
	public static final Command markReadCommand = new Command("Mark read", Command.SCREEN, 3);
	public static final Command markUnreadCommand = new Command("Mark unread", Command.SCREEN, 3);
	public static final Command linksCommand = new Command("Links", Command.SCREEN, 3);
	public static final Command exitLinksCommand = new Command("Exit links", Command.SCREEN, 3);
	public static final Command markAllReadCommand = new Command("Mark all read", Command.SCREEN, 4);
	public static final Command markAllUnreadCommand = new Command("Mark all unread", Command.SCREEN, 4);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 5);
	public static final Command addFeedCommand = new Command("Add feed", Command.SCREEN, 5);
	public static final Command removeFeedCommand = new Command("Remove feed", Command.SCREEN, 5);
	public static final Command newFolderCommand = new Command("New folder", Command.SCREEN, 5);
	public static final Command sendCommand = new Command("Send", Command.SCREEN, 6);
	public static final Command laterCommand = new Command("Later", Command.SCREEN, 7);
	public static final Command unlaterCommand = new Command("Unlater", Command.SCREEN, 7);
	public static final Command openArticleCommand = new Command("Open in browser", Command.SCREEN, 8);
	public static final Command settingsCommand = new Command("Settings", Command.SCREEN, 9);
	public static final Command helpCommand = new Command("Help", Command.HELP, 10);
	/** Not final: NewsScreen.start replaces it with "Close" on SonyP89. */
	public static Command closeCommand = new Command("Exit", Command.EXIT, 18);
	// Internal commands, fired by keys and by code only.
	public static final Command fullScreenCommand = new Command("Full screen", Command.SCREEN, 20);
	public static final Command collapseAllCommand = new Command("Collapse all", Command.SCREEN, 20);
	public static final Command expandAllCommand = new Command("Expand all", Command.SCREEN, 20);
	public static final Command reloadSettingsCommand = new Command("Reload settings", Command.SCREEN, 20);

	/*--- Runtime objects -------------------------------------------------------------------*/

	/** Stays null until FreeNews.initDisplay sets it; FreeNews tests it to detect the first start. */
	public static Display display;
	public static GameCanvas screen;
	public static PageCache primaryCache;
	public static PageCache fullCache;
	public static final Timer timer = new Timer();
	/** The one monitor around RecordStore record I/O. */
	public static final Object storeLock = new Object();
	public static Font font;

	/*--- Device probes ---------------------------------------------------------------------*/

	public static String platformName;
	public static String deviceId;
	public static String deviceModel;
	public static boolean isMotorola;
	public static boolean isSonyP89;
	/** true means a full keyboard: shortcuts are letters. */
	public static boolean fullKeyboard;
	public static boolean jpegSupported;
	public static int platformId = 1;
	public static boolean hasSideKeys = true;

	/*--- Account and server state (kept by Restore defaults) -------------------------------*/

	public static String username;
	/** Stored form: Base64 of the RSA of the url-encoded password (see encryptPassword). */
	public static String password;
	public static String hostAddress;
	public static String sessionTokens;
	public static long tokenValue;
	public static int lastVersion;

	/*--- Settings --------------------------------------------------------------------------*/

	public static boolean flightMode;
	public static byte mode;
	public static byte fontSize;
	public static byte initialLayout;
	public static byte sortOrder;
	public static boolean reverseOrder;
	public static byte displayMode;
	public static byte linkMode;
	public static boolean showImages;
	public static boolean compactList;
	public static boolean hideArticleTitle;
	public static boolean groupByHour;
	public static boolean splitView;
	public static boolean fastScroll;
	public static boolean restoreSelection;
	public static boolean confirmExit;
	/** true: a single-feed "mark all read" is confirmed too. */
	public static boolean confirmMarkAllRead;
	/** Mark an article read when it is opened. */
	public static boolean queueOnOpen;
	public static boolean showNotices;
	/** Hours added to a date before it is cut into days: the local UTC offset. */
	public static int utcOffsetHours;
	public static int maxItems;
	public static int maxAge;
	public static int contentType;
	public static int threadCount;
	public static boolean flightModeOnError;
	public static boolean preferJpeg;
	public static boolean noQuery;
	public static short cacheKb;
	/** Most article records kept before saveArticle frees one. */
	public static int maxStoredArticles;
	public static boolean keepPages;
	public static boolean listMode;
	public static boolean enable;
	public static boolean useWelleVex;
	public static String deliciousUser = EMPTY;
	public static String deliciousPassword = EMPTY;
	public static boolean confirmPosts = true;

	/*--- Remembered input and runtime values ------------------------------------------------*/

	public static String emailRecipient;
	public static String phoneRecipient;
	public static String messageBody;
	public static String currentItem = EMPTY;
	public static String pendingTitle = EMPTY;
	/**
	 * Compared by NewsScreen before and after a save. Nothing changes it: an account change, the
	 * one change that takes the short path, is reported by applyForm itself.
	 */
	public static String settingsSnapshot = EMPTY;
	public static int choiceType = Choice.EXCLUSIVE;
	public static int lastLogTime = -1;
	public static int todayStart;
	public static int themeSerial;

	/*--- Private ---------------------------------------------------------------------------*/

	private static final int VERSION = 1;
	private static final String STORE_NAME = "settings";
	private static final String MODULUS = "93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997";
	private static final String HEX = "0123456789ABCDEF";
	private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Keep this block after every field declaration. Static initializers run in text order, so a
	 * field initializer placed below it would overwrite what setDefaults assigns here.
	 */
	static
	{
		String platform = System.getProperty("microedition.platform");
		// A missing property becomes "", so every prefix test below is false.
		platformName = (platform != null) ? platform : EMPTY;
		deviceId = platformName;
		String lower = platformName.toLowerCase();
		isMotorola = lower.startsWith("mot");
		isSonyP89 = lower.startsWith("sonyericssonp8") || lower.startsWith("sonyericssonp9");
		int cut = lower.indexOf('/');
		// The lowercased text before the first '/': "abc/1.0" gives "abc".
		deviceModel = (cut != -1) ? lower.substring(0, cut) : lower;
		String keyboard = System.getProperty("com.nokia.keyboard.type");
		// A full keyboard comes from the Nokia property, or is assumed for a platform name
		// starting with "rim" or "blackberry".
		fullKeyboard = "FullKeyboard".equals(keyboard) || lower.startsWith("rim") || lower.startsWith("blackberry");
		String encodings = System.getProperty("video.snapshot.encodings");
		jpegSupported = (encodings != null) && (encodings.indexOf("jpeg") != -1);
		// Runs last because setDefaults copies jpegSupported into preferJpeg.
		setDefaults(false);
	}

	private Settings()
	{
	}

	/*--- Persistence -----------------------------------------------------------------------*/

	/**
	 * Assigns the defaults. keepAccount leaves the account and server state alone.
	 */
	private static void setDefaults(boolean keepAccount)
	{
		if (!keepAccount)
		{
			username = "f2_first_time";
			password = EMPTY;
			hostAddress = EMPTY;
			sessionTokens = EMPTY;
			tokenValue = 0L;
			lastVersion = 0;
		}
		flightMode = false;
		mode = 0;
		fontSize = 0;
		initialLayout = 0;
		sortOrder = 0;
		displayMode = 0;
		linkMode = 0;
		showImages = true;
		compactList = false;
		hideArticleTitle = false;
		groupByHour = true;
		splitView = false;
		fastScroll = true;
		restoreSelection = true;
		confirmExit = true;
		confirmMarkAllRead = true;
		queueOnOpen = true;
		showNotices = true;
		maxItems = 0;
		maxAge = 0;
		contentType = 0;
		// One engine thread keeps queued requests (44 then 19) in order.
		threadCount = 1;
		flightModeOnError = false;
		preferJpeg = jpegSupported;
		noQuery = false;
		cacheKb = 128;
		maxStoredArticles = 300;
		keepPages = true;
		emailRecipient = EMPTY;
		phoneRecipient = EMPTY;
		messageBody = EMPTY;

		// The current local offset, so that ArticleStore's day groups break at local midnight.
		Calendar now = Calendar.getInstance();
		// Milliseconds since local midnight, as getOffset expects: 13:05:07.250 gives 47107250.
		int millis = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60 + now.get(Calendar.SECOND)) * 1000 + now.get(Calendar.MILLISECOND);
		// Era 1 is AD. The division truncates toward zero, so +5:30 gives 5 and -3:30 gives -3,
		// and the minutes are lost.
		utcOffsetHours = TimeZone.getDefault().getOffset(1, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), now.get(Calendar.DAY_OF_WEEK), millis) / 3600000;
		applyDerived();
	}

	/**
	 * Recomputes the values that follow from the settings.
	 */
	private static void applyDerived()
	{
		reverseOrder = sortOrder != 0;
		int size = Font.SIZE_SMALL;
		if (fontSize == 1)
			size = Font.SIZE_MEDIUM;
		else if (fontSize == 2)
			size = Font.SIZE_LARGE;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	/**
	 * Loads the settings: assigns the defaults and then, unless defaultsOnly is set, reads record 1
	 * of the settings store. Returns true when the caller must wipe the data: no record, another
	 * format version, or a read failure. defaultsOnly (Restore defaults) keeps the account and
	 * server state. The other arguments are not used.
	 */
	public static boolean loadSettings(boolean defaultsOnly, boolean unused, String unusedText, Object unusedObject)
	{
		// The defaults come first, so every field the record does not hold (restoreSelection,
		// preferJpeg, threadCount and others) keeps its default after a load.
		setDefaults(defaultsOnly);
		if (defaultsOnly)
			return false;
		try
		{
			byte[] data = null;
			synchronized (storeLock)
			{
				// The store is created when missing, so a first start finds no record and returns
				// true.
				RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
				try
				{
					// If record 1 is gone while other records exist, getRecord throws and the
					// catch below resets everything.
					if (store.getNumRecords() > 0)
						data = store.getRecord(1);
				}
				finally
				{
					store.closeRecordStore();
				}
			}
			if (data == null)
				return true;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Another format version is not converted: the caller wipes the data and the defaults
			// stay.
			if (in.readInt() != VERSION)
				return true;
			username = in.readUTF();
			password = in.readUTF();
			hostAddress = in.readUTF();
			sessionTokens = in.readUTF();
			tokenValue = in.readLong();
			lastVersion = in.readInt();
			flightMode = in.readBoolean();
			mode = in.readByte();
			fontSize = in.readByte();
			initialLayout = in.readByte();
			sortOrder = in.readByte();
			displayMode = in.readByte();
			linkMode = in.readByte();
			showImages = in.readBoolean();
			compactList = in.readBoolean();
			hideArticleTitle = in.readBoolean();
			groupByHour = in.readBoolean();
			splitView = in.readBoolean();
			fastScroll = in.readBoolean();
			confirmExit = in.readBoolean();
			confirmMarkAllRead = in.readBoolean();
			queueOnOpen = in.readBoolean();
			showNotices = in.readBoolean();
			maxItems = in.readInt();
			maxAge = in.readInt();
			flightModeOnError = in.readBoolean();
			cacheKb = in.readShort();
			maxStoredArticles = in.readInt();
			keepPages = in.readBoolean();
			emailRecipient = in.readUTF();
			phoneRecipient = in.readUTF();
			messageBody = in.readUTF();
			// Recomputes reverseOrder and font from the values just read.
			applyDerived();
			return false;
		}
		catch (Exception e)
		{
			// A read may stop halfway and leave some fields taken from the record. A full reset,
			// account included, avoids that mix.
			setDefaults(false);
			return true;
		}
	}

	/**
	 * Saves the persistent settings to record 1 of the settings store. The arguments are not used.
	 * Errors are reported through logError, never thrown.
	 */
	public static void saveSettings(int recordId, String storeName)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order below must match the read order in loadSettings, field for field.
			// Changing the layout needs a new VERSION, or an older record is read misaligned.
			out.writeInt(VERSION);
			out.writeUTF(username);
			out.writeUTF(password);
			out.writeUTF(hostAddress);
			// The server may send no token attribute.
			out.writeUTF(sessionTokens != null ? sessionTokens : EMPTY);
			out.writeLong(tokenValue);
			out.writeInt(lastVersion);
			out.writeBoolean(flightMode);
			out.writeByte(mode);
			out.writeByte(fontSize);
			out.writeByte(initialLayout);
			out.writeByte(sortOrder);
			out.writeByte(displayMode);
			out.writeByte(linkMode);
			out.writeBoolean(showImages);
			out.writeBoolean(compactList);
			out.writeBoolean(hideArticleTitle);
			out.writeBoolean(groupByHour);
			out.writeBoolean(splitView);
			out.writeBoolean(fastScroll);
			out.writeBoolean(confirmExit);
			out.writeBoolean(confirmMarkAllRead);
			out.writeBoolean(queueOnOpen);
			out.writeBoolean(showNotices);
			out.writeInt(maxItems);
			out.writeInt(maxAge);
			out.writeBoolean(flightModeOnError);
			out.writeShort(cacheKb);
			out.writeInt(maxStoredArticles);
			out.writeBoolean(keepPages);
			out.writeUTF(emailRecipient);
			out.writeUTF(phoneRecipient);
			out.writeUTF(messageBody);
			// close flushes the data stream before the bytes are taken.
			out.close();
			byte[] data = bytes.toByteArray();
			synchronized (storeLock)
			{
				RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
				try
				{
					// A next ID of 1 means no record was ever added, so addRecord creates ID 1.
					// After that, record 1 is overwritten in place.
					if (store.getNextRecordID() == 1)
						store.addRecord(data, 0, data.length);
					else
						store.setRecord(1, data, 0, data.length);
				}
				finally
				{
					store.closeRecordStore();
				}
			}
		}
		catch (Exception e)
		{
			logError("Error saving settings", e);
		}
	}

	/*--- Settings pages --------------------------------------------------------------------*/

	/**
	 * Appends the items of settings page menu (1 Account, 2 Display, 5 Download, 6 Cache) to the
	 * empty form. applyForm reads them back by index.
	 */
	public static void buildMenu(Form form, int menu)
	{
		switch (menu)
		{
		case 1:
			// The first-start placeholder name shows as an empty field.
			form.append(new TextField("User name", username.equals("f2_first_time") ? EMPTY : username, 64, TextField.ANY));
			// The stored password cannot be shown; an empty field leaves it unchanged.
			form.append(new TextField("Password", EMPTY, 64, TextField.PASSWORD));
			form.append(new TextField("Server address", hostAddress, 128, TextField.URL));
			break;
		case 2:
			form.append(newChoice("Font size", new String[] { "Small", "Medium", "Large" }, fontSize));
			form.append(newChoice("List mode", new String[] { "Folders", "Feeds only", "All articles" }, mode));
			form.append(newChoice("Layout", new String[] { "Normal", "No header and footer", "Full screen", "Full screen, no header and footer" }, initialLayout));
			form.append(newChoice("Sort articles", new String[] { "Newest first", "Oldest first" }, sortOrder));
			form.append(newChoice("Unread articles", new String[] { "Icons", "Bold", "Coloured" }, displayMode));
			form.append(newChoice("Open links", new String[] { "Ask", "As full story", "In browser" }, linkMode));
			ChoiceGroup options = new ChoiceGroup("Options", Choice.MULTIPLE, new String[] { "Show images", "Compact list", "Hide title in article", "Group articles by day", "Split view", "Scroll by page", "Confirm exit", "Confirm mark all read", "Mark read when opened", "Show server messages" }, null);
			options.setSelectedFlags(new boolean[] { showImages, compactList, hideArticleTitle, groupByHour, splitView, fastScroll, confirmExit, confirmMarkAllRead, queueOnOpen, showNotices });
			form.append(options);
			break;
		case 5:
			form.append(new TextField("Max articles per feed (0 = server default)", Integer.toString(maxItems), 6, TextField.NUMERIC));
			form.append(new TextField("Max article age in days (0 = any)", Integer.toString(maxAge), 6, TextField.NUMERIC));
			ChoiceGroup flags = new ChoiceGroup(EMPTY, Choice.MULTIPLE, new String[] { "Flight Mode after network error" }, null);
			flags.setSelectedIndex(0, flightModeOnError);
			form.append(flags);
			break;
		case 6:
			form.append(new TextField("Full story cache (KB)", Integer.toString(cacheKb), 5, TextField.NUMERIC));
			form.append(new TextField("Max stored articles", Integer.toString(maxStoredArticles), 6, TextField.NUMERIC));
			ChoiceGroup keep = new ChoiceGroup(EMPTY, Choice.MULTIPLE, new String[] { "Keep full stories after reading" }, null);
			keep.setSelectedIndex(0, keepPages);
			form.append(keep);
			break;
		default:
			break;
		}
	}

	private static ChoiceGroup newChoice(String label, String[] names, int selected)
	{
		ChoiceGroup group = new ChoiceGroup(label, choiceType, names, null);
		// A stored value outside the list leaves no explicit selection.
		if ((selected >= 0) && (selected < names.length))
			group.setSelectedIndex(selected, true);
		return group;
	}

	/**
	 * Reads back the form built by buildMenu(form, menu) into the settings. Returns true only when
	 * the user name, the password or the server address changed; the settings are then saved
	 * here, since the caller's path for that case does not save.
	 */
	public static boolean applyForm(Form form, int menu)
	{
		switch (menu)
		{
		case 1:
			{
				String user = ((TextField)form.get(0)).getString().trim();
				String typed = ((TextField)form.get(1)).getString();
				String host = ((TextField)form.get(2)).getString().trim();
				if (host.startsWith("http://"))
					host = host.substring(7);
				while (host.endsWith("/"))
					host = host.substring(0, host.length() - 1);
				// Keeps the stored password when the field is empty or encryption fails, so a
				// failed encryption alone reports no change.
				String pass = password;
				if (typed.length() > 0)
				{
					try
					{
						pass = encryptPassword(typed);
					}
					catch (Exception e)
					{
						logError("Error encrypting password", e);
					}
				}
				// Nothing changed, so there is no save here and the caller takes its normal path.
				if (user.equals(username) && pass.equals(password) && host.equals(hostAddress))
					return false;
				username = user;
				password = pass;
				hostAddress = host;
				saveSettings(0, null);
				return true;
			}
		case 2:
			{
				// readChoice keeps the old value when nothing is selected.
				fontSize = (byte)readChoice(form, 0, fontSize);
				mode = (byte)readChoice(form, 1, mode);
				initialLayout = (byte)readChoice(form, 2, initialLayout);
				sortOrder = (byte)readChoice(form, 3, sortOrder);
				displayMode = (byte)readChoice(form, 4, displayMode);
				linkMode = (byte)readChoice(form, 5, linkMode);
				// Ten flags, in the order of the Options group built by buildMenu; the two lists
				// must change together.
				boolean[] flags = new boolean[10];
				((ChoiceGroup)form.get(6)).getSelectedFlags(flags);
				showImages = flags[0];
				compactList = flags[1];
				hideArticleTitle = flags[2];
				groupByHour = flags[3];
				splitView = flags[4];
				fastScroll = flags[5];
				confirmExit = flags[6];
				confirmMarkAllRead = flags[7];
				queueOnOpen = flags[8];
				showNotices = flags[9];
				applyDerived();
				break;
			}
		case 5:
			// 0 is allowed here; the labels give it as server default and any age.
			maxItems = readNumber(form, 0, maxItems, 0);
			maxAge = readNumber(form, 1, maxAge, 0);
			flightModeOnError = ((ChoiceGroup)form.get(2)).isSelected(0);
			break;
		case 6:
			// readNumber caps at Short.MAX_VALUE, so the cast to short keeps the value. A minimum
			// of 1 rejects a zero cache size.
			cacheKb = (short)readNumber(form, 0, cacheKb, 1);
			maxStoredArticles = readNumber(form, 1, maxStoredArticles, 1);
			keepPages = ((ChoiceGroup)form.get(2)).isSelected(0);
			break;
		default:
			break;
		}
		return false;
	}

	private static int readChoice(Form form, int index, int old)
	{
		int selected = ((ChoiceGroup)form.get(index)).getSelectedIndex();
		return (selected >= 0) ? selected : old;
	}

	/**
	 * Returns the number in TextField index, or old when it does not parse or is below min.
	 */
	private static int readNumber(Form form, int index, int old, int min)
	{
		try
		{
			int value = Integer.parseInt(((TextField)form.get(index)).getString().trim());
			// The upper bound lets callers cast to short without wrapping.
			if ((value >= min) && (value <= Short.MAX_VALUE))
				return value;
		}
		catch (NumberFormatException e)
		{
		}
		return old;
	}

	/**
	 * Returns the stored form of a password: the url-encoded text, RSA-encrypted with the server's
	 * public key, then Base64-encoded.
	 */
	public static String encryptPassword(String passText) throws Exception
	{
		TextBuilder encoded = new TextBuilder(passText.length());
		appendEncoded(encoded, passText, true);
		// The encoded text is pure ASCII, so the platform's default charset gives the same bytes
		// on every device.
		byte[] data = encoded.toString().getBytes();
		RsaCipher rsaCipher = new RsaCipher();
		rsaCipher.setKey(new ValuePair(false, new BigInt(MODULUS), new BigInt("17")));
		data = rsaCipher.process(data, 0, data.length);
		// Base64 output is ASCII, so the default charset makes no difference here either.
		return new String(Base64Encoder.encode(data));
	}

	/*--- Encoding --------------------------------------------------------------------------*/

	/**
	 * Appends s as an application/x-www-form-urlencoded value of its UTF-8 bytes: A-Z a-z 0-9
	 * - _ . * stay, a space becomes '+', every other byte becomes %XX. A null s appends nothing.
	 */
	public static void appendEncoded(TextBuilder out, String s, boolean strict)
	{
		if (s == null)
			return;
		int length = s.length();
		for (int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9'))
					|| (c == '-') || (c == '_') || (c == '.') || (c == '*'))
				out.appendChar(c);
			else if (c == ' ')
				out.appendChar('+');
			else if (c < 0x80)
				appendHex(out, c);
			else if (c < 0x800)
			{
				// Two UTF-8 bytes for U+0080..U+07FF: 'é' (U+00E9) becomes %C3%A9.
				appendHex(out, 0xC0 | (c >> 6));
				appendHex(out, 0x80 | (c & 0x3F));
			}
			else
			{
				// Three bytes for higher chars: U+20AC becomes %E2%82%AC.
				appendHex(out, 0xE0 | (c >> 12));
				appendHex(out, 0x80 | ((c >> 6) & 0x3F));
				appendHex(out, 0x80 | (c & 0x3F));
			}
		}
	}

	private static void appendHex(TextBuilder out, int b)
	{
		out.appendChar('%');
		// Only the low eight bits of b are used.
		out.appendChar(HEX.charAt((b >> 4) & 0xF));
		out.appendChar(HEX.charAt(b & 0xF));
	}

	/**
	 * Base64-decodes src[0..len) into out and returns the number of bytes written. Bytes outside
	 * the alphabet are skipped, the first '=' ends the data, and a single leftover symbol is
	 * dropped. Never throws.
	 */
	public static int decodeBase64(OutputStream out, byte[] src, int len, boolean flag)
	{
		int written = 0;
		int bits = 0;
		int symbols = 0;
		// The encoder's decode table; it holds 0 for 'A' and for every byte outside the alphabet.
		byte[] table = new Base64StreamEncoder().reverseTable;
		try
		{
			for (int i = 0; i < len; i++)
			{
				// Bytes 0x80 and above are negative here and are skipped before they can index the
				// table.
				int c = src[i];
				if (c == '=')
					break;
				// 'A' is the one symbol whose value is 0, so a 0 entry counts only for 'A'.
				if ((c < 0) || ((table[c] == 0) && (c != 'A')))
					continue;
				bits = (bits << 6) | table[c];
				if (++symbols == 4)
				{
					// write keeps the low eight bits, so these three calls emit bits 23..16, 15..8
					// and 7..0 of the 24-bit group.
					out.write(bits >> 16);
					out.write(bits >> 8);
					out.write(bits);
					written += 3;
					bits = 0;
					symbols = 0;
				}
			}
			// Two leftover symbols hold 12 bits, which is one byte plus 4 padding bits: "TQ" gives
			// 'M' (77). Three symbols hold 18 bits, which is two bytes plus 2 padding bits.
			if (symbols == 2)
			{
				out.write(bits >> 4);
				written++;
			}
			else if (symbols == 3)
			{
				out.write(bits >> 10);
				out.write(bits >> 2);
				written += 2;
			}
		}
		catch (IOException e)
		{
		}
		// After a write failure the count covers only the groups that completed.
		return written;
	}

	/*--- Dates -----------------------------------------------------------------------------*/

	/**
	 * Parses date text into seconds since 1970 UTC: decimal digits, optionally signed, with
	 * blanks around them. Returns 0 for anything else.
	 */
	public static int parseDate(byte[] text, int len, byte fmt)
	{
		int i = 0;
		// Bytes 0..32 count as blanks. Non-ASCII bytes are negative and end the scan.
		while ((i < len) && (text[i] <= ' ') && (text[i] >= 0))
			i++;
		boolean negative = false;
		if ((i < len) && ((text[i] == '-') || (text[i] == '+')))
			negative = text[i++] == '-';
		int start = i;
		long value = 0L;
		while ((i < len) && (text[i] >= '0') && (text[i] <= '9'))
		{
			value = value * 10L + (text[i++] - '0');
			// The check runs per digit, so the long never overflows. A magnitude above 2147483647
			// gives 0, and so does "-2147483648".
			if (value > Integer.MAX_VALUE)
				return 0;
		}
		// A sign or blanks alone give 0, the same result as the text "0".
		if (i == start)
			return 0;
		while ((i < len) && (text[i] <= ' ') && (text[i] >= 0))
			i++;
		// Anything after the number and its trailing blanks gives 0, as in "12a".
		if (i != len)
			return 0;
		return (int)(negative ? -value : value);
	}

	/**
	 * Appends, as decimal seconds that parseDate reads back, the first second of the local day
	 * that holds time.
	 */
	public static void appendDayStart(int time, byte fmt, TextBuilder out)
	{
		// Multiplying as long matters here: 1700000000 seconds times 1000 does not fit in an int.
		// fmt is not read.
		out.appendLong(dayStart(time * 1000L) / 1000L);
	}

	/**
	 * Returns the milliseconds of local midnight on the day that holds millis.
	 */
	private static long dayStart(long millis)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(millis));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime().getTime();
	}

	/**
	 * Appends the local date of time (seconds) as "Today", "Yesterday" or like "Mon, Jan 5", and
	 * with withTime also " HH:mm". Appends nothing for time <= 0.
	 */
	public static void appendDate(TextBuilder out, int time, boolean withTime)
	{
		if (time <= 0)
			return;
		long millis = time * 1000L;
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date(millis));
		long diff = dayStart(System.currentTimeMillis()) - dayStart(millis);
		// Rounded to whole days, since a day may last 23 or 25 hours.
		long days = (diff >= 0L) ? (diff + 43200000L) / 86400000L : -1L;
		if (days == 0L)
			out.appendString("Today");
		else if (days == 1L)
			out.appendString("Yesterday");
		else
		{
			// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), which gives index 0..6.
			out.appendString(DAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]);
			out.appendString(", ");
			out.appendString(MONTHS[calendar.get(Calendar.MONTH) - Calendar.JANUARY]);
			out.appendChar(' ');
			out.appendInt(calendar.get(Calendar.DATE));
		}
		if (withTime)
		{
			out.appendChar(' ');
			// Zero-padded, so 9:05 shows as "09:05".
			appendTwoDigits(out, calendar.get(Calendar.HOUR_OF_DAY));
			out.appendChar(':');
			appendTwoDigits(out, calendar.get(Calendar.MINUTE));
		}
	}

	private static void appendTwoDigits(TextBuilder out, int value)
	{
		if (value < 10)
			out.appendChar('0');
		out.appendInt(value);
	}

	/*--- Colour and painting ---------------------------------------------------------------*/

	/**
	 * Splits rgb into hue 0..359, saturation 0..255 and value 0..255 (the largest component).
	 */
	public static void toHsv(int rgb, int[] hsv)
	{
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		int delta = max - min;
		int hue = 0;
		if (delta != 0)
		{
			// When two components tie for the maximum, the earlier branch wins, and both branches
			// give the same hue.
			if (max == r)
				hue = 60 * (g - b) / delta;
			else if (max == g)
				hue = 120 + 60 * (b - r) / delta;
			else
				hue = 240 + 60 * (r - g) / delta;
			// Integer division truncates toward zero: r=255, g=0, b=128 gives -30, which is stored
			// as 330.
			if (hue < 0)
				hue += 360;
		}
		hsv[0] = hue;
		// Black has no saturation, and the test avoids a division by zero.
		hsv[1] = (max == 0) ? 0 : delta * 255 / max;
		hsv[2] = max;
	}

	/**
	 * Joins hue, saturation and value into 0xRRGGBB. Out-of-range components are clamped on local
	 * copies; hsv itself is not changed.
	 */
	public static int fromHsv(int[] hsv)
	{
		// Any int hue is folded into 0..359: -30 becomes 330.
		int hue = hsv[0] % 360;
		if (hue < 0)
			hue += 360;
		int sat = Math.max(0, Math.min(255, hsv[1]));
		int value = Math.max(0, Math.min(255, hsv[2]));
		if (sat == 0)
			return (value << 16) | (value << 8) | value;
		int sector = hue / 60;
		int f = hue % 60;
		int p = value * (255 - sat) / 255;
		// Scaled by 255*60 so that f (0..59) and sat stay integers. Value 200, sat 255 and f 30
		// give q = 100. Products stay below 255*15300 and fit in an int. Rounding means a toHsv
		// then fromHsv round trip may be off by a step.
		int q = value * (255 * 60 - sat * f) / (255 * 60);
		int t = value * (255 * 60 - sat * (60 - f)) / (255 * 60);
		int r;
		int g;
		int b;
		switch (sector)
		{
		case 0:
			r = value;
			g = t;
			b = p;
			break;
		case 1:
			r = q;
			g = value;
			b = p;
			break;
		case 2:
			r = p;
			g = value;
			b = t;
			break;
		case 3:
			r = p;
			g = q;
			b = value;
			break;
		case 4:
			r = t;
			g = p;
			b = value;
			break;
		// Sector 5, hue 300..359.
		default:
			r = value;
			g = p;
			b = q;
			break;
		}
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Fills (x, y, w, h) with a vertical gradient of color, lighter at the top and darker at the
	 * bottom. A line's colour depends only on its row within the bar, so partial repaints of the
	 * same bar line up. Leaves the colour of g changed.
	 */
	public static void drawBar(Graphics g, int color, int x, int y, int w, int h)
	{
		if ((w <= 0) || (h <= 0))
			return;
		int[] hsv = new int[3];
		toHsv(color, hsv);
		int value = hsv[2];
		// Only rows inside the clip are drawn, but each row's shade is still computed against the
		// full height h.
		int from = Math.max(0, g.getClipY() - y);
		int to = Math.min(h, g.getClipY() + g.getClipHeight() - y);
		for (int row = from; row < to; row++)
		{
			// Brightness runs from value+32 on the top row to value-32 on the bottom row, and
			// fromHsv clamps it to 0..255. For h=5 the rows get +32, +16, 0, -16, -32. A bar one
			// row high gets +32 and avoids dividing by zero.
			hsv[2] = value + 32 - ((h > 1) ? 64 * row / (h - 1) : 0);
			g.setColor(fromHsv(hsv));
			g.drawLine(x, y + row, x + w - 1, y + row);
		}
	}

	/*--- Alerts and errors -----------------------------------------------------------------*/

	/**
	 * Shows text in a modal alert on the UI thread, without waiting for it. Before the display
	 * and canvas exist the text goes to System.out.
	 */
	public static void showAlert(String text, AlertType type)
	{
		// This path also serves logError during start-up.
		if ((display == null) || (screen == null))
		{
			System.out.println(text);
			return;
		}
		TaskParams params = new TaskParams();
		params.text = text;
		ControllerTask task = new ControllerTask(13, screen.controller, params);
		task.alertType = type;
		// callSerially queues the task and returns, so this may be called from any thread.
		display.callSerially(task);
	}

	/**
	 * Reports an internal error on System.out and as an ERROR alert. Never throws and never
	 * blocks.
	 */
	public static void logError(String where, Exception e)
	{
		// Catching Throwable keeps a failure in the reporting itself from reaching the caller.
		try
		{
			System.out.println(where + ": " + e);
			showAlert(where + " : " + e, AlertType.ERROR);
		}
		catch (Throwable t)
		{
		}
	}
}
