/*
 * Drives the news reader's user interface: it builds every canvas component at start, turns
 * commands, key presses and item taps into engine requests or screen changes, and applies engine
 * events back to the display. Screen state is a stack of screen ids in screenStack with stackDepth
 * as its top, and switchScreen disables the leaving screen's list, pushes or pops, enables the new
 * screen and rebuilds its command menu through addMenu. Most actions reach the SyncEngine through
 * session.queueRequest tagged with the current screen id, and screen changes are themselves queued
 * as request 47 by postCommand. Engine events come back through handleMessage, which either
 * updates the progress bar inline or hands the work to the UI thread through runOnUi. start must
 * run before any other method, since it creates session, screen and every list the other methods
 * read.
 */
package unnamed;

import com.wellevex.client.FreeNews;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so the settings, send, search and folder forms can report their
 * commands here; the canvas commands reach commandAction too, and handleKey and handleItemAction
 * call it with a null Displayable.
 */
public final class NewsScreen
  implements CommandListener
{
	/**
	 * The MIDlet that owns this UI; start reads its version property and the close and confirm
	 * paths call its shutdown.
	 */
	public FreeNews midlet;

	/**
	 * Canvas that hosts all components; its focus is the list that key handling and menu updates
	 * act on, and its cache holds the commands currently added to it.
	 */
	public GameCanvas screen;

	/**
	 * Tree list of feeds and folders over session.feedTable, shown as screen 2.
	 */
	public ListRow feedList;
	/**
	 * Article list for screen 3, filled from session.recordStore by switchScreen.
	 */
	public ArticleRow articleList;

	/**
	 * Single-article list for screen 4; its cursorKey holds the date of the article it shows and
	 * is also set from the article list in split view.
	 */
	public MessageRow selectList;
	/**
	 * Full-story list for screen 5, filled through setStory.
	 */
	public StoryItem viewList;
	/**
	 * The picker lists: subscribeList over session.categoryTable (screen 7), unsubscribeList over
	 * session.bookmarkTable (screen 8), moveList over folderItems (screen 13), deleteList over
	 * deleteItems (screen 9) and folderList (screen 25).
	 */
	public ListRow subscribeList;
	public ListRow unsubscribeList;
	public ListRow moveList;
	public ListRow deleteList;
	public ListRow folderList;

	/**
	 * Shared menu list for screens 14 to 23; the menu type given to buildMenu selects the handler
	 * in handleKey, and its title string identifies the question that the yes command confirms.
	 */
	private OptionsMenu promptScreen;
	/**
	 * List shown as screen 24.
	 */
	public ListView messageList;
	/**
	 * Extra list that only split view enables, together with the article screens 3 and 4.
	 */
	private ListView headerList;
	/**
	 * Settings form for screen 29; it is rebuilt on each forward entry, reused when returning to
	 * it, and dropped when a pop leaves screen 29.
	 */
	private Form settingsForm;
	/**
	 * The saved page index is passed back to Settings.applyForm so the form's fields are read with
	 * the same layout they were built with.
	 */
	private int settingsMenu;  // the page settingsForm was built with
	/**
	 * Send form for screen 30, laid out as label, recipient field, label, message field.
	 */
	private Form sendForm;
	/**
	 * Search or add-feed form for screen 31; its layout depends on the arg it was opened with, and
	 * commandAction reads its fields back by index.
	 */
	public Form searchForm;
	/**
	 * New-folder form for screen 33 with a name field at index 1 and a parent choice at index 3.
	 */
	public Form folderForm;
	/**
	 * Send menu selection (4 or 5) that opened the send form; it chooses both the recipient
	 * prefill and which recipient setting is remembered after sending.
	 */
	private int sendType;

	/**
	 * Top bar holding the title icon, the unread count and the breadcrumb; it is enabled only in
	 * layout modes 0 and 2.
	 */
	public ListView mainList;
	/**
	 * Bottom bar holding the back item, the busy indicator and the progress bar; like mainList it
	 * is enabled only in layout modes 0 and 2.
	 */
	public ListView contentList;
	/**
	 * titleBar shows the flight mode icon and bodyBar the unread count; refreshLayout rebuilds
	 * both on every call.
	 */
	public RichTextView titleBar;
	public RichTextView bodyBar;
	/**
	 * Breadcrumb between the title and the count, rewritten by refreshLayout for the current
	 * screen.
	 */
	private Breadcrumb infoBar;
	/**
	 * Icon items are matched by identity in handleItemAction, which maps each tap to a command or
	 * key action.
	 */
	private IconItem backItem;
	private IconItem refreshItem;
	private IconItem searchItem;
	private IconItem prevItem;
	private IconItem nextItem;
	private IconItem bookmarkItem;
	private IconItem helpItem;
	private IconItem quitItem;
	private IconItem closeItem;
	private IconItem menuItem;
	/**
	 * Percentage bar driven by progress events for requests 19 to 36 in handleMessage.
	 */
	private ProgressItem progressBar;
	/**
	 * Busy indicator: setBusy turns its spinner on and off, and events with target 10 set its
	 * badge count.
	 */
	private ProgressItem scrollBar;

	/**
	 * Engine that receives every queued request and owns the feed, category, bookmark and article
	 * stores.
	 */
	public SyncEngine session;
	/**
	 * Copy of the feed table's folders used as the single-choice folder picker on screen 13;
	 * okCommand on that screen reads the one marked entry.
	 */
	public BookmarkStore folderItems;
	/**
	 * Full copy of the feed table used by the delete picker on screen 9, where folders and feeds
	 * can both be marked.
	 */
	public BookmarkStore deleteItems;

	/**
	 * These four describe a custom feed built by createFeedCommand; the screen 13 branch of
	 * okCommand joins them into the body of request 21.
	 */
	private String dialogTitle;
	private String feedCategory;
	private String feedQuery;
	private String feedLocation;
	/**
	 * Remembered search input and url-only flag, used to prefill the search form when it is
	 * rebuilt.
	 */
	private String searchText;
	private boolean onlyUrlFlag;

	/**
	 * Screen id to come back to after a prompt or form; handlers set it to the current screen
	 * before posting the prompt or form screen.
	 */
	public int returnScreen;
	/**
	 * Eight slots; index 0 is the root screen and stackDepth is the top. savedPositions keeps, per
	 * slot, the prompt row to restore when that prompt is shown again.
	 */
	public int[] screenStack;
	private byte[] savedPositions;
	public int stackDepth;

	/**
	 * Layout mode 0 to 3, stepped by the full screen command; modes 1 and 3 hide both bars, and
	 * refreshLayout does nothing in them.
	 */
	private byte layoutMode;
	/**
	 * Set true by a type 12 event and false by a type 13 event; while true the feed list menu
	 * offers cancel update instead of update.
	 */
	private boolean showingInline;

	/**
	 * Reused buffer for the article loads in updateMenu, which runs on each selection change.
	 */
	private Article articleTemp;
	/**
	 * Scratch lists for addMenu: pendingCommands collects commands to add and currentCommands the
	 * ones to remove.
	 */
	private ObjectList pendingCommands;
	private ObjectList currentCommands;

	/**
	 * Periodic task that animates the busy indicator; it exists only while busyCount is above
	 * zero.
	 */
	private KeyRepeatTask refreshTimer;
	private int busyCount;
	/**
	 * Holds text from a type 14 event; the reload branch of the settings commands clears it.
	 */
	private String pendingText;

	/**
	 * Only sets defaults; every component and the engine are created later by start, so screen
	 * stays null until then.
	 */
	public NewsScreen(FreeNews paramFreeNews)
	{
		this.searchText = Settings.EMPTY;
		this.onlyUrlFlag = false;
		this.screenStack = new int[8];
		this.savedPositions = new byte[8];
		this.articleTemp = new Article();
		this.pendingCommands = new ObjectList(20);
		this.currentCommands = new ObjectList(20);
		this.screen = null;
		this.midlet = paramFreeNews;
		// The feed list (screen 2) is the default root; start switches the root to the article
		// list (screen 3) in mode 2.
		screenStack[0] = 2;
	}

	/**
	 * Creates the engine and all components, adds them to the canvas, selects the root screen,
	 * shows the canvas and starts the engine; the busy state it turns on is cleared by the target
	 * 1 event in handleMessage.
	 */
	public final void start()
	{
		// The engine's static MIDlet reference is set before the engine is constructed or started.
		SyncEngine.midlet = midlet;
		screen = new GameCanvas(this);
		session = new SyncEngine();
		session.version = midlet.getAppProperty("MIDlet-Version");

		Settings.screen = screen;
		GameCanvas.layout();
		Settings.choiceType = ChoiceGroup.POPUP;
		// Platform tweaks: one platform loses its side keys, another gets its own close command
		// and a vertical text offset.
		if (Settings.isMotorola)
		{
			Settings.platformName = "M";
			Settings.platformId = 2;
			Settings.hasSideKeys = false;
		}
		else if (Settings.isSonyP89)
		{
			Settings.platformName = "SonyP89";
			Settings.platformId = 3;
			Settings.closeCommand = new Command("Close", 7, 18);
			RichTextView.vOffset = 1;
		}

		int i;
		// Keeps only the part of the platform name before the first '/', so a name such as "X/2"
		// becomes "X"; a name without '/' is left as is.
		if ((Settings.platformName != null) && ((i = Settings.platformName.indexOf('/')) != -1))
			Settings.platformName = Settings.platformName.substring(0, i);

		layoutMode = Settings.initialLayout;

		// Both picker stores are owned here, not by the engine, and are refilled from
		// session.feedTable whenever their screen opens.
		folderItems = new BookmarkStore(2, session, true);
		deleteItems = new BookmarkStore(9, session, true);
		// The full cache is sized from the cacheKb setting; when that setting changes,
		// commandAction sets its capacity to cacheKb * 1024.
		Settings.primaryCache = new PageCache('v', 128, false);
		Settings.fullCache = new PageCache('f', Settings.cacheKb, false);
		Settings.fullCache.listener = session;

		// Needs session, so it runs after the engine is created; mode 1 puts the engine offline.
		applyMode();

		// The components are added in this order; every list except feedList starts disabled, and
		// switchScreen enables one content list at a time.
		mainList = new ListView(13316);
		mainList.setEnabled((layoutMode == 0) || (layoutMode == 2));
		titleBar = RichTextView.acquire(mainList);
		titleBar.flags |= 0x2;
		titleBar.flags |= 0x40;
		titleBar.flags |= 0x4C00;
		infoBar = Breadcrumb.create(screen, mainList);
		bodyBar = RichTextView.acquire(mainList);
		bodyBar.flags |= 0x1000;
		screen.addComponent(mainList);
		feedList = new ListRow(1, this, 7);
		screen.addComponent(feedList);
		articleList = new ArticleRow(this, 7);
		articleList.setEnabled(false);
		screen.addComponent(articleList);
		headerList = new ListView(28);
		headerList.contentHeight = 2;
		headerList.enabled = false;
		screen.addComponent(headerList);
		selectList = new MessageRow(this, 7);
		selectList.setEnabled(false);
		screen.addComponent(selectList);
		viewList = new StoryItem(this, 7);
		viewList.setEnabled(false);
		screen.addComponent(viewList);
		subscribeList = new ListRow(2, this, 7);
		subscribeList.setEnabled(false);
		screen.addComponent(subscribeList);
		unsubscribeList = new ListRow(3, this, 7);
		unsubscribeList.setEnabled(false);
		screen.addComponent(unsubscribeList);
		moveList = new ListRow(4, this, 7);
		moveList.setEnabled(false);
		screen.addComponent(moveList);
		deleteList = new ListRow(5, this, 7);
		deleteList.setEnabled(false);
		screen.addComponent(deleteList);
		folderList = new ListRow(6, this, 7);
		folderList.setEnabled(false);
		screen.addComponent(folderList);
		promptScreen = new OptionsMenu(5);
		promptScreen.setEnabled(false);
		screen.addComponent(promptScreen);

		messageList = new ListView(1);
		messageList.setEnabled(false);
		screen.addComponent(messageList);
		// messageList gets a single text view to show.
		RichTextView.acquire(messageList);

		contentList = new ListView(12292);
		contentList.setEnabled((layoutMode == 0) || (layoutMode == 2));
		// The back item's height sets the height of the whole bottom bar below.
		backItem = IconItem.attach(contentList, 1);
		backItem.setAlpha(0);
		screen.addComponent(contentList);

		// Busy indicator at the left edge of the bottom bar, active from the start.
		scrollBar = ProgressItem.create(screen, contentList);
		scrollBar.setCompact(true);
		scrollBar.flags |= 0x1000;
		scrollBar.left = 0;
		scrollBar.setActive(true);

		progressBar = ProgressItem.create(screen, contentList);
		progressBar.flags |= 0x1000;
		progressBar.top = 1;
		// progressBar is offset left by the scroll bar's width, so it sits beside it.
		progressBar.left = (short)(-scrollBar.width);
		// Heights derive from the back item: with a back item 20 high, the progress bar is 18 and
		// the bottom bar 22.
		progressBar.height = backItem.height - 2;
		contentList.contentHeight = contentList.height = backItem.height + 2;

		// The first feed row is selected up front so a selection exists when the feed list is
		// shown.
		feedList.setSelectedIndex(0, true);

		// In mode 2 the app opens on the article list of all feeds, so the root screen becomes 3
		// and the feed list is hidden.
		if (Settings.mode == 2)
		{
			screenStack[0] = 3;
			feedList.setEnabled(false);
			articleList.setEnabled(true);
		}

		refreshLayout();
		screen.setEnabled(false);
		// Applies the saved layout mode, which decides whether the bars are drawn.
		screen.applyScreenMode(layoutMode);

		// The canvas is made current and the listener set before the engine starts, so a form the
		// engine opens at startup is not covered by the canvas and its startup event is not lost.
		Settings.display.setCurrent(screen);
		session.setListener(2, this);
		// Starts the busy spinner before the engine runs; the engine's startup event ends it.
		setBusy(true);
		session.start();
	}

	/**
	 * Enables or disables the canvas and repaints it in one call.
	 */
	public final void repaintDisplay(boolean paramBoolean)
	{
		screen.setEnabled(paramBoolean);
		screen.repaint();
	}

	/**
	 * Mode 1 is the offline mode; modes 0 and 2 put the engine online.
	 */
	public final void applyMode()
	{
		session.setOffline(Settings.mode == 1);
	}

	/**
	 * Finds the feed or folder that the current view belongs to, or null when the feed table is
	 * missing. In modes 0 and 1 it is the selected feed list row on screen 2 and, on any other
	 * screen, the feed whose key matches the open article store (searched by mode 1 or 2 depending
	 * on reversed). In mode 2 the selected article is loaded and its feedKey looked up.
	 */
	public final Item getSelectedItem()
	{
		BookmarkStore localBookmarkStore = session.feedTable;
		Item localBookmark = null;
		int i = feedList.selectedIndex;
		// Modes 0 and 1 list articles per feed; mode 2 lists the articles of all feeds together.
		if ((localBookmarkStore != null) && (Settings.mode < 2))
		{
			// Away from the feed list, the feed row may have moved, so the item is found again
			// from the key of the article store that is open.
			if (screenStack[stackDepth] != 2)
			{
				ArticleStore localNewsRecord = session.recordStore;
				i = localBookmarkStore.indexOfKey(localNewsRecord.key, !localNewsRecord.reversed ? 1 : 2);
			}
			localBookmark = localBookmarkStore.getItem(i);
		}
		else if (localBookmarkStore != null)
		{
			Article localArticle = new Article();
			session.recordStore.loadArticle(articleList.selectedIndex, localArticle, (short)1);
			localBookmark = localBookmarkStore.findItem(localArticle.feedKey, 1, null);
		}
		return localBookmark;
	}

	/**
	 * Central command dispatcher for canvas commands, form commands and the calls that handleKey,
	 * handleItemAction and openLink make with a null Displayable. i is the current screen id and
	 * tags every queued request; selected is looked up before the branch and may be null.
	 */
	public final void commandAction(Command paramCommand, Displayable paramDisplayable)
	{
		BookmarkStore store = session.feedTable;
		int i = screenStack[stackDepth];
		Item selected = getSelectedItem();
		// Fire on the focused text enters its link mode and exitLinks leaves it; the menu then
		// refreshes through the deferred path of updateMenu.
		if ((paramCommand == Settings.linksCommand) || (paramCommand == Settings.exitLinksCommand))
		{
			if (paramCommand == Settings.linksCommand)
				screen.focus.getSelectedItem().handleKey(screen.getKeyCode(Canvas.FIRE));
			else
				screen.focus.getSelectedItem().exitLinks();
			updateMenu(screen.focus, false);
		}
		else if ((paramCommand == Settings.markReadCommand) || (paramCommand == Settings.markUnreadCommand))
		{
			if (selected == null)
				return;
			// On the feed list, a feed gets request 5 with 0; a folder sends request 5 with 1 for
			// each later row whose rank is deeper than the folder's.
			if (i == 2)
			{
				if (selected.kind == 1)
				{
					session.queueRequest(i, 5, selected.id, 0L, null, null, null, selected.isSpecial, 0);
					return;
				}
				// a folder: mark every feed nested below it
				byte level = selected.rank;
				int j = feedList.selectedIndex;
				while (++j < store.getCount())
				{
					Item child;
					if ((child = store.getItem(j)) == null)
						return;
					if (child.rank <= level)
						break;
					session.queueRequest(i, 5, child.id, 1L, null, null, null, child.isSpecial, 0);
				}
			}
			else
				session.queueRequest(i, 2, session.recordStore.getDate(articleList.selectedIndex), selected.id, null, null, null, selected.isSpecial, 0);
		}
		else if ((paramCommand == Settings.nextCommand) || (paramCommand == Settings.nextUnreadCommand) || (paramCommand == Settings.previousCommand))
		{
			// Next, next unread and previous become requests 48, 49 and 50; handleMessage hands
			// the events for these requests to a UI task.
			int request;
			if (paramCommand == Settings.nextCommand)
				request = 48;
			else if (paramCommand == Settings.nextUnreadCommand)
				request = 49;
			else
				request = 50;
			session.queueRequest(i, request, 0L, 0L, null, null, null, false, 0);
		}
		else if ((paramCommand == Settings.laterCommand) || (paramCommand == Settings.unlaterCommand))
		{
			session.queueRequest(i, 4, session.recordStore.getDate(articleList.selectedIndex), selected.id, null, null, null, selected.isSpecial, 0);
		}
		else if (paramCommand == Settings.selectCommand)
		{
			// Select acts like the fire key: handleKey turns code 8 into 5.
			handleKey(8, 0);
		}
		else if (paramCommand == Settings.updateCommand)
		{
			// With no user name the settings form opens on page 1 instead, and returnScreen brings
			// the user back afterwards.
			if (Settings.username.equals(Settings.EMPTY))
			{
				returnScreen = screenStack[stackDepth];
				postCommand(29, 1);
				return;
			}
			// A feed row (kind 1) gets request 23 with its id; anything else gets request 19, with
			// id 0 when nothing is selected.
			session.queueRequest(i, (selected != null) && (selected.kind == 1) ? 23 : 19, selected != null ? selected.id : 0L, 0L, null, null, null, false, 0);
		}
		else if (paramCommand == Settings.cancelUpdateCommand)
		{
			// Restarts the engine, waits briefly, then replays the events for update end, progress
			// end and scroll reset by hand, so the UI leaves the busy state without waiting for
			// the worker.
			session.restart();
			try
			{
				Thread.sleep(250L);
			}
			catch (Exception e)
			{
			}
			TaskParams ev;
			(ev = new TaskParams()).type = 13;
			handleMessage(ev);
			ev.request = 19;
			ev.type = 11;
			handleMessage(ev);
			ev.target = 10;
			ev.request = 0;
			handleMessage(ev);
			updateMenu(screen.focus, true);
		}
		else if (paramCommand == Settings.deleteCommand)
		{
			// Opens the delete prompt, screen 15, which builds menu 3 when coming from the feed
			// list and menu 4 otherwise.
			returnScreen = i;
			postCommand(15, 1);
		}
		else if (paramCommand == Settings.addFeedCommand)
		{
			// Adding and removing feeds need the network, so in flight mode only an alert is
			// shown.
			if (!Settings.flightMode)
			{
				returnScreen = i;
				// Screen 18 shows menu 7, whose handler in handleKey picks a subscribe list or a
				// search or add form.
				postCommand(18, 1);
				return;
			}
			Settings.showAlert("This feature cannot be used because Flight Mode is on.  Try again when you have connectivity or turn off Flight Mode in Settings.", AlertType.INFO);
		}
		else if (paramCommand == Settings.removeFeedCommand)
		{
			if (!Settings.flightMode)
			{
				returnScreen = i;
				// Screen 9 is the delete picker, filled from a copy of the feed table.
				postCommand(9, 1);
				return;
			}
			Settings.showAlert("This feature cannot be used because Flight Mode is on.  Try again when you have connectivity or turn off Flight Mode in Settings.", AlertType.INFO);
		}
		else if (paramCommand == Settings.sendCommand)
		{
			returnScreen = i;
			// Screen 16 shows the send menu, type 5.
			postCommand(16, 1);
		}
		else if ((paramCommand == Settings.sendMessageCommand) || (paramCommand == Settings.clearCommand))
		{
			String recipient = null;
			String message = null;
			// Clear empties both form fields and stops; send reads the recipient and the message,
			// and keeps the message in Settings.messageBody as the next prefill.
			int clear = paramCommand == Settings.clearCommand ? 1 : 0;
			long date = 0L;
			ArticleStore articles = session.recordStore;
			if ((paramCommand == Settings.sendMessageCommand) || (clear != 0))
			{
				date = articles.getDate(articleList.selectedIndex);
				TextField field = (TextField)sendForm.get(1);
				if (clear == 0)
					recipient = field.getString();
				else
					field.setString(Settings.EMPTY);
				TextField messageField = (TextField)sendForm.get(3);
				if (clear != 0)
				{
					messageField.setString(Settings.EMPTY);
					return;
				}
				message = Settings.messageBody = messageField.getString();
			}
			// An empty recipient stops the send with an alert, before anything is saved or queued.
			if (recipient.length() == 0)
			{
				Settings.showAlert("Input required", AlertType.INFO);
				return;
			}
			// The last recipient is remembered per send type (4 or 5, from sendType) for
			// pre-filling.
			if (sendType == 4)
				Settings.emailRecipient = recipient;
			else if (sendType == 5)
				Settings.phoneRecipient = recipient;
			// Settings are saved so the remembered recipient and message persist.
			Settings.saveSettings(BookmarkStore.nextId, BookmarkStore.defaultName);
			// Request 41 carries the selected article's date, the open store's key, the recipient
			// and the message; the form is then left for returnScreen.
			session.queueRequest(i, 41, date, articles.key, recipient, message, null, false, 0);
			postCommand(returnScreen, 1);
		}
		else if (paramCommand == Settings.settingsCommand)
		{
			returnScreen = i;
			// Screen 20 shows the settings menu, type 9, with the app version as its payload.
			postCommand(20, 1);
		}
		else if (paramCommand == Settings.fullScreenCommand)
		{
			// Cycles 0, 1, 2, 3 and back to 0; the bars are enabled only in modes 0 and 2.
			layoutMode++;
			if (layoutMode > 3)
				layoutMode = 0;
			mainList.setEnabled((layoutMode == 0) || (layoutMode == 2));
			contentList.setEnabled((layoutMode == 0) || (layoutMode == 2));
			screen.applyScreenMode(layoutMode);
		}
		else if ((paramCommand == Settings.collapseAllCommand) || (paramCommand == Settings.expandAllCommand))
		{
			// Index -1 applies to the whole feed tree, with 0 collapsing and 1 expanding; the list
			// then scrolls by the nonzero step that moveSelection returns.
			session.feedTable.setSubtreeExpanded(-1, paramCommand == Settings.collapseAllCommand ? 0 : 1);
			int step;
			if ((step = feedList.moveSelection(false, feedList.selectedIndex, true, -1, false)) != 0)
				feedList.scrollBy(step);
		}
		else if ((paramCommand == Settings.saveSettingsCommand) || (paramCommand == Settings.reloadSettingsCommand))
		{
			// The old values are kept so the effect of each changed setting can be applied after
			// the form is read.
			String snapshot = Settings.settingsSnapshot;
			byte oldFontSize = Settings.fontSize;
			byte oldMode = Settings.mode;
			boolean oldShowImages = Settings.showImages;
			boolean oldCompactList = Settings.compactList;
			byte oldSortOrder = Settings.sortOrder;
			byte oldLayout = Settings.initialLayout;
			short oldCacheKb = Settings.cacheKb;
			boolean accountChanged = false;
			int reload;
			// Save reads the form through applyForm, whose result tells whether the account
			// changed; reload reads no form.
			if ((reload = paramCommand == Settings.reloadSettingsCommand ? 1 : 0) == 0)
			{
				accountChanged = Settings.applyForm(settingsForm, settingsMenu);
			}
			else
				pendingText = null;
			// The local branch runs only when the account is unchanged and the snapshot string
			// still matches; otherwise the else branch returns to returnScreen and, for a new
			// account, resets the feed list.
			if (!accountChanged && snapshot.equals(Settings.settingsSnapshot))
			{
				Settings.saveSettings(BookmarkStore.nextId, BookmarkStore.defaultName);
				// fullScreenCommand steps to the next mode, so it starts one below the chosen one.
				if (oldLayout != Settings.initialLayout)
				{
					layoutMode = (byte)(Settings.initialLayout - 1);
					commandAction(Settings.fullScreenCommand, null);
				}
				// Changing image display reloads the open article store, but only while the
				// article list is enabled.
				if (Settings.showImages != oldShowImages)
				{
					ArticleStore record = session.recordStore;
					if (articleList.enabled)
						record.refresh(true);
				}
				if (Settings.mode != oldMode)
				{
					TaskParams ev = new TaskParams();
					// Back to modes 0 or 1: the engine's offline state follows, the feed list is
					// refilled, and the root becomes the feed list; the -4 pop lands on the root,
					// since switchScreen clamps the depth at 0.
					if (Settings.mode < 2)
					{
						session.setOffline(Settings.mode == 1);
						ev.type = 0;
						ev.start = session.feedTable.getCount();
						feedList.handleEvent(ev);
						if (screenStack[0] != 2)
							articleList.setEnabled(false);
						screenStack[0] = 2;
						postCommand(-4, 0);
					}
					else
					{
						// To mode 2: the article store opens with key 0, which the mode 2 paths
						// use for the list of all articles, and the root becomes the article list.
						session.recordStore.open(0L, false);
						ev.type = 1;
						articleList.handleEvent(ev);
						if (screenStack[0] != 3)
							feedList.setEnabled(false);
						screenStack[0] = 3;
						postCommand(-4, 0);
					}
				}
				// A new font size changes every row height, so all lists are reset to their
				// counts, the prompt is rebuilt if shown and the bars are laid out again.
				if (Settings.fontSize != oldFontSize)
				{
					infoBar.initMetrics();
					articleList.reset(true, articleList.count);
					selectList.reset(true, selectList.count);
					viewList.reset(true, viewList.count);
					if (promptScreen.enabled)
						promptScreen.buildMenu(9, null);
					feedList.reset(true, feedList.count);
					TaskParams ev;
					(ev = new TaskParams()).type = 0;
					ev.start = feedList.count;
					feedList.handleEvent(ev);
					refreshLayout();
				}
				else if (Settings.compactList != oldCompactList)
				{
					feedList.reset(true, feedList.count);
					articleList.reset(true, articleList.count);
					TaskParams ev;
					(ev = new TaskParams()).type = 0;
					ev.start = feedList.count;
					feedList.handleEvent(ev);
				}
				else if ((Settings.sortOrder != oldSortOrder) || (Settings.showImages != oldShowImages))
				{
					articleList.reset(true, articleList.count);
				}
				// cacheKb counts kilobytes: 64 gives a capacity of 65536.
				if (Settings.cacheKb != oldCacheKb)
					Settings.fullCache.capacity = Settings.cacheKb * 1024;
				// Posted like the -4 above, so that the two pops run in order.
				if (reload == 0)
					postCommand(-1, 0);
				GameCanvas.layout();
				screen.repaint();
				// After the local changes, request 19 is queued for the current screen.
				session.queueRequest(i, 19, 0L, 0L, null, null, null, false, 0);
			}
			else
			{
				if (accountChanged)
				{
					// For a new account the current item and pending title are cleared and the
					// feed list is emptied before switching back.
					Settings.currentItem = Settings.EMPTY;
					Settings.pendingTitle = Settings.EMPTY;
					feedList.reset(true, 0);
				}
				// Switches directly instead of through postCommand, so the switch happens before
				// requests 44 and 19 are queued.
				switchScreen(returnScreen, 0);
				if (accountChanged)
				{
					session.queueRequest(i, 44, 0L, 0L, null, null, null, false, 0);
					session.queueRequest(i, 19, 0L, 0L, null, null, null, false, 0);
				}
			}
		}
		else if ((paramCommand == Settings.okCommand) || (paramCommand == Settings.nextStepCommand))
		{
			// On the subscribe screens the prompt's selection names the source: 1 the category
			// table, otherwise the bookmark table.
			if ((i == 7) || (i == 8))
			{
				BookmarkStore source;
				if (promptScreen.getSelection() == 1)
					source = session.categoryTable;
				else
					source = session.bookmarkTable;
				if (source.countMarked(false) == 0)
				{
					Settings.showAlert("You need to select one or more feeds before continuing", AlertType.INFO);
					return;
				}
				// A feed must be saved into a folder, so an account without root folders gets an
				// error.
				if (session.feedTable.countRoots() == 0)
				{
					Settings.showAlert("There are no folders in your account.  Login to your account at http://portal.example and create a folder.", AlertType.ERROR);
					return;
				}
				// With exactly one folder no choice is needed: it is marked in folderItems, the
				// stack top is set to 13 for a nested okCommand that runs the save branch, and the
				// real screen is then restored.
				if (session.feedTable.countRoots() == 1)
				{
					// only one folder: save straight into it
					folderItems.clear();
					folderItems.copyItems(session.feedTable, 1);
					folderItems.getItem(0).isActive = true;
					int saved = i;
					screenStack[stackDepth] = 13;
					commandAction(Settings.okCommand, null);
					screenStack[stackDepth] = saved;
					return;
				}
				postCommand(13, 1);
			}
			else if (i == 33)
			{
				// Folder form: the name at index 1 is required, and parent choice 0 uses the
				// selected item's id while choice 1 (root) sends 0.
				TextField nameField = (TextField)folderForm.get(1);
				ChoiceGroup parentGroup = (ChoiceGroup)folderForm.get(3);
				String name;
				if ((name = nameField.getString()).length() == 0)
				{
					Settings.showAlert("You must specify values for all fields", AlertType.INFO);
					return;
				}
				postCommand(returnScreen, 0);
				session.queueRequest(i, 25, parentGroup.getSelectedIndex() == 0 ? selected.id : 0L, 0L, name, null, null, false, 0);
			}
			else if (i == 13)
			{
				// collectMarked fills the index of the one marked folder, which the single choice
				// on screen 13 guarantees.
				int[] selItems = new int[1];
				folderItems.collectMarked(selItems);
				Item selBookmark = folderItems.getItem(selItems[0]);
				int selection;
				// Selections 3 and above come from createFeedCommand: the body is folder id,
				// title, category (left out for selection 7), query and the location when set,
				// each separated by %0d.
				if ((selection = promptScreen.getSelection()) >= 3)
				{
					TextBuilder body;
					(body = new TextBuilder(128)).appendLong(selBookmark.id);
					body.appendString("%0d");
					Settings.appendEncoded(body, dialogTitle, false);
					if (selection != 7)
					{
						body.appendString("%0d");
						Settings.appendEncoded(body, feedCategory, false);
					}
					body.appendString("%0d");
					Settings.appendEncoded(body, feedQuery, false);
					if (feedLocation != null)
					{
						body.appendString("%0d");
						Settings.appendEncoded(body, feedLocation, false);
					}
					// The second value is 1 for keyword, stock, weather and job feeds and 0 for a
					// plain feed address.
					session.queueRequest(i, 21, selBookmark.id, selection != 7 ? 1 : 0, body.toString(), null, null, selBookmark.isSpecial, 0);
					postCommand(returnScreen, 1);
				}
				else
				{
					// Otherwise the marked entries of the chosen table are joined as folder id,
					// label and url per feed, with "&feedadd=" between feeds, into one request 21;
					// the loop stops at the first null entry.
					BookmarkStore source;
					if (selection == 1)
						source = session.categoryTable;
					else
						source = session.bookmarkTable;
					int m;
					if ((m = source.countMarked(false)) > 0)
					{
						int[] marked = new int[m];
						source.collectMarked(marked);
						TextBuilder body = new TextBuilder(128);
						NewsRecord feed;
						for (int k = 0; (k < m) && ((feed = (NewsRecord)source.getItem(marked[k])) != null); k++)
						{
							if (k > 0)
								body.appendString("&feedadd=");
							body.appendLong(selBookmark.id);
							body.appendString("%0d");
							Settings.appendEncoded(body, feed.label, false);
							body.appendString("%0d");
							Settings.appendEncoded(body, feed.url, false);
						}
						session.queueRequest(i, 21, selBookmark.id, 0L, body.toString(), null, null, selBookmark.isSpecial, 0);
					}
					// Selection 2 (the search results table) is cleared once its feeds are queued.
					if (selection == 2)
						source.clear();
					postCommand(returnScreen, 1);
				}
			}
			else if (i == 9)
			{
				BookmarkStore items;
				int m;
				// At least one entry must be marked, and countMarked(true) must find at least one,
				// otherwise removal stops with an alert.
				if ((m = (items = deleteItems).countMarked(false)) == 0)
				{
					Settings.showAlert("You need to select one or more feeds before continuing", AlertType.INFO);
					return;
				}
				if (items.countMarked(true) == 0)
				{
					Settings.showAlert("You cannot select all folders for removal", AlertType.INFO);
					return;
				}
				if (m > 0)
				{
					int[] marked = new int[m];
					items.collectMarked(marked);
					// Marked folders (kind 0) are joined with "&catdelete=" into request 26 and
					// marked feeds (kind 1) with "&feeddelete=" into request 22; the folder
					// request is queued first.
					TextBuilder folders = new TextBuilder(128);
					Item entry;
					for (int k = 0; (k < m) && ((entry = items.getItem(marked[k])) != null); k++)
					{
						if (entry.kind == 0)
						{
							if (folders.length != 0)
								folders.appendString("&catdelete=");
							folders.appendLong(entry.id);
						}
					}
					if (folders.length > 0)
						session.queueRequest(i, 26, 0L, 0L, folders.toString(), null, null, false, 0);
					TextBuilder feeds = new TextBuilder(128);
					for (int k = 0; k < m; k++)
					{
						Item feedEntry;
						// A null entry in the feed pass ends the handler without queueing the
						// feeds or leaving the screen.
						if ((feedEntry = items.getItem(marked[k])) == null)
							return;
						if (feedEntry.kind == 1)
						{
							if (feeds.length != 0)
								feeds.appendString("&feeddelete=");
							feeds.appendLong(feedEntry.id);
						}
					}
					if (feeds.length > 0)
						session.queueRequest(i, 22, 0L, 0L, feeds.toString(), null, null, false, 0);
				}
				postCommand(returnScreen, 1);
			}
		}
		else if (paramCommand == Settings.searchCommand)
		{
			searchText = ((TextField)searchForm.get(1)).getString();
			onlyUrlFlag = ((ChoiceGroup)searchForm.get(3)).isSelected(0);
			// Two characters are the minimum, unless url-only is checked, which allows any length.
			if ((searchText.length() < 2) && !onlyUrlFlag)
			{
				Settings.showAlert("At least 2 characters are required", AlertType.INFO);
				return;
			}
			session.queueRequest(i, 32, onlyUrlFlag ? 1 : 0, 0L, searchText, null, null, false, 0);
			// The bookmark table is emptied so screen 8 shows only the new results.
			session.bookmarkTable.clear();
			postCommand(8, 1);
		}
		else if (paramCommand == Settings.createFeedCommand)
		{
			int index = 1;
			int selection;
			boolean empty;
			feedLocation = null;
			// The prompt selection names the form: 3 keyword news, 4 stocks, 5 weather, 6 jobs and
			// anything else a feed address; 3 to 5 read their text at index 1 and 6 at index 2,
			// then index + 2 gives the source choice (3) or location field (6).
			switch (selection = promptScreen.getSelection())
			{
			case 3:
			case 4:
			case 5:
			case 6:
				{
					if (selection == 6)
						index++;
					String string = ((TextField)searchForm.get(index)).getString();
					index += 2;
					switch (selection)
					{
					case 3:
						dialogTitle = "'" + string + "' News";
						// Source choice 0 or 1 sets the category sent for the keyword feed.
						if (((ChoiceGroup)searchForm.get(index)).getSelectedIndex() == 0)
						{
							feedCategory = "google";
							break;
						}
						feedCategory = "yahoo";
						break;
					case 4:
						dialogTitle = "Stock quote '" + string + "'";
						feedCategory = "stock";
						break;
					case 5:
						dialogTitle = "Weather for '" + string + "'";
						feedCategory = "weatherzip";
						break;
					default:
						break;
					}
					feedQuery = string;
					// For jobs both the keywords and the location must be non-empty.
					if (!(empty = string.length() == 0) && (selection == 6))
					{
						feedLocation = ((TextField)searchForm.get(index)).getString();
						dialogTitle = "Jobs for '" + string + "' in '" + feedLocation + "'";
						feedCategory = "jobdata";
						empty = feedLocation.length() == 0;
					}
					break;
				}
			default:
				feedQuery = ((TextField)searchForm.get(2)).getString();
				dialogTitle = ((TextField)searchForm.get(4)).getString();
				empty = feedQuery.equals("http://");
				break;
			}
			if (empty)
			{
				Settings.showAlert("Input required", AlertType.INFO);
			}
			else if (session.feedTable.countRoots() == 0)
			{
				Settings.showAlert("There are no folders in your account.  Login to your account at http://portal.example and create a folder.", AlertType.ERROR);
			}
			else if (session.feedTable.countRoots() == 1)
			{
				folderItems.clear();
				folderItems.copyItems(session.feedTable, 1);
				folderItems.getItem(0).isActive = true;
				int saved = i;
				screenStack[stackDepth] = 13;
				commandAction(Settings.okCommand, null);
				screenStack[stackDepth] = saved;
			}
			else
			{
				postCommand(13, 1);
			}
		}
		else if (paramCommand == Settings.newFolderCommand)
		{
			postCommand(33, 1);
		}
		else if ((paramCommand == Settings.yesCommand) || (paramCommand == Settings.noCommand))
		{
			// No goes through handleKey with code 2, which on the prompt returns to returnScreen.
			if (paramCommand == Settings.yesCommand)
			{
				// the prompt text identifies which question was confirmed
				String text;
				// The prompt is identified by reference comparison with the same string literals
				// passed to buildMenu. Interned literals make this hold, but a copied string would
				// not match.
				if (((text = promptScreen.title) != "<c><b>Do you want to mark all articles in all feeds as read?")
						&& (text != "<c><b>Do you want to mark all articles in this feed as read?")
						&& (text != "<c><b>Do you want to mark all articles in all feeds as unread?")
						&& (text != "<c><b>Do you want to mark all articles in this feed as unread?"))
				{
					if ((text != "<c><b>Do you want to delete ALL read articles in ALL feeds?")
							&& (text != "<c><b>Do you want to delete ALL articles in ALL feeds?"))
					{
						if (text == "<c><b>Do you want to delete ALL feed information?")
						{
							// Deleting all feed information empties the feed list, leaves the
							// prompt, waits 200 ms, and then queues request 44 followed by request
							// 19.
							feedList.reset(true, 0);
							postCommand(returnScreen, 1);
							try
							{
								Thread.sleep(200L);
							}
							catch (Exception e)
							{
							}
							session.queueRequest(i, 44, 0L, 0L, null, null, null, false, 0);
							session.queueRequest(i, 19, 0L, 0L, null, null, null, false, 0);
						}
						else if (text == "<c><b>Do you want to restore settings to the defaults?")
						{
							Settings.loadSettings(true, false, null, null);
							Settings.saveSettings(BookmarkStore.nextId, BookmarkStore.defaultName);
							// The default list mode shows folders: as on a change of list mode,
							// the feed list is refilled and becomes the root again.
							applyMode();
							layoutMode = (byte)(Settings.initialLayout - 1);
							commandAction(Settings.fullScreenCommand, null);
							infoBar.initMetrics();
							feedList.reset(true, 0);
							TaskParams ev = new TaskParams();
							ev.start = session.feedTable.getCount();
							feedList.handleEvent(ev);
							screenStack[0] = 2;
							postCommand(2, 1);
							GameCanvas.layout();
							screen.repaint();
						}
						else if (text == "<b><c>Do you want to close FeedView ?")
						{
							// Closing only after the user confirmed the close prompt.
							midlet.shutdown();
						}
					}
					else
					{
						// Delete read articles queues request 11, delete all articles request 14.
						session.queueRequest(i, text == "<c><b>Do you want to delete ALL read articles in ALL feeds?" ? 11 : 14, 0L, 0L, null, null, null, false, 0);
						postCommand(returnScreen, 1);
					}
				}
				else
				{
					// Marking from a per-feed article list (returnScreen 3 outside mode 2) acts on
					// that feed with request 6; every other case uses request 7 for all feeds.
					if ((returnScreen == 3) && (Settings.mode < 2))
					{
						Item feed;
						if ((feed = selected) == null)
							return;
						session.queueRequest(i, 6, feed.id, 0L, null, null, null, feed.isSpecial, 0);
					}
					else
					{
						session.queueRequest(i, 7, 0L, 0L, null, null, null, false, 0);
					}
					postCommand(returnScreen, 1);
				}
				return;
			}
			handleKey(2, 1);
		}
		else if ((paramCommand == Settings.markAllReadCommand) || (paramCommand == Settings.markAllUnreadCommand))
		{
			// oneFeed holds only on the article list of a single feed; the all-feeds case always
			// goes through the prompt, whatever confirmMarkAllRead holds.
			int oneFeed = (i == 3) && (Settings.mode < 2) ? 1 : 0;
			if (!Settings.confirmMarkAllRead && (oneFeed != 0))
			{
				if (oneFeed != 0)
				{
					Item feed;
					if ((feed = selected) == null)
						return;
					session.queueRequest(i, 6, feed.id, 0L, null, null, null, feed.isSpecial, 0);
				}
				else
				{
					session.queueRequest(i, 7, 0L, 0L, null, null, null, false, 0);
				}
			}
			else
			{
				returnScreen = i;
				String question;
				if (paramCommand == Settings.markAllReadCommand)
					question = oneFeed == 0 ? "<c><b>Do you want to mark all articles in all feeds as read?" : "<c><b>Do you want to mark all articles in this feed as read?";
				else
					question = oneFeed == 0 ? "<c><b>Do you want to mark all articles in all feeds as unread?" : "<c><b>Do you want to mark all articles in this feed as unread?";
				// Menu type 10 is the yes/no prompt; its title is later matched by reference in
				// the yes branch, so the same literals must be used here.
				promptScreen.buildMenu(10, question);
				promptScreen.repaint2();
				postCommand(21, 1);
			}
		}
		else if (paramCommand == Settings.openArticleCommand)
		{
			// The article is found by the date stored in selectList.cursorKey; when it is missing,
			// the task still runs, with a null address.
			long date = selectList.cursorKey;
			ArticleStore articles = session.recordStore;
			Article article = new Article();
			RecordIndex articleIndex = session.index;
			String url = null;
			// The index lookup and the load run under the index's lock.
			synchronized (articleIndex)
			{
				int pos;
				if (((pos = articleIndex.findRecord(articleIndex.timeOffset, date, 3, articles.key, false)) > -1) && articles.loadArticle(pos, article, (short)1409))
					url = article.link;
			}
			TaskParams ev;
			(ev = new TaskParams()).text = url;
			runOnUi(new ControllerTask(12, this, ev));
		}
		else if (paramCommand == Settings.closeCommand)
		{
			// With confirmation on, the yes/no prompt comes first and the yes branch calls
			// shutdown.
			if (Settings.confirmExit)
			{
				returnScreen = i;
				promptScreen.buildMenu(10, "<b><c>Do you want to close FeedView ?");
				promptScreen.repaint2();
				postCommand(21, 1);
				return;
			}
			midlet.shutdown();
		}
		else if (paramCommand == Settings.helpCommand)
		{
			// Passes key 35 with j set, the combination that the digit layout maps to help.
			handleKey(35, 1);
		}
		else if (paramCommand == Settings.backCommand)
		{
			// Pops one screen through the queue.
			postCommand(-1, 0);
		}
	}

	/**
	 * Maps a key code i, with j set to 1 when the key follows '#' or the call comes from inside
	 * this class, to an action; returns false when the key is left to the list. Internal callers
	 * also send code 2 for back, 5 for fire and 8 for select.
	 */
	public final boolean handleKey(int i, int j)
	{
		ListView currentList = screen.focus;
		int fire = i == 8 ? 1 : 0;
		int inPrompt = currentList == promptScreen ? 1 : 0;
		// Plain 2, 4, 5, 6 and 8 on a content list are not shortcuts, so they are returned
		// unhandled.
		if ((j == 0) && (inPrompt == 0) && ((i == 50) || (i == 52) || (i == 53) || (i == 54) || (i == 56)))
			return false;
		int nextKey;
		int prevKey;
		int firstKey;
		boolean lastKey;
		int flightKey;
		int updateKey;
		int storyKey;
		int readKey;
		int laterKey;
		int deleteKey;
		int sendKey;
		int collapseKey;
		int helpKey;
		// With a full keyboard each shortcut is a letter in either case, such as 78 or 110 for N;
		// on the n60 model some digits also trigger shortcuts.
		if (Settings.fullKeyboard)
		{
			// letter shortcuts; the n60 model also maps some digit keys
			boolean n60 = Settings.deviceModel.equals("n60");
			nextKey = (i != 78) && (i != 110) && (!n60 || (i != 57)) ? 0 : 1;
			prevKey = (i != 80) && (i != 112) ? 0 : 1;
			firstKey = (i != 84) && (i != 116) && (!n60 || (i != 50)) ? 0 : 1;
			lastKey = (i == 66) || (i == 98) || (n60 && (i == 56));
			flightKey = (i != 70) && (i != 102) && (!n60 || (i != 52)) ? 0 : 1;
			updateKey = (i != 85) && (i != 117) && (!n60 || (i != 42)) ? 0 : 1;
			storyKey = (i != 89) && (i != 121) ? 0 : 1;
			readKey = (i != 82) && (i != 114) && (!n60 || (i != 49)) ? 0 : 1;
			laterKey = (i != 76) && (i != 108) ? 0 : 1;
			deleteKey = (i != 81) && (i != 113) ? 0 : 1;
			sendKey = (i != 68) && (i != 100) ? 0 : 1;
			collapseKey = (i != 67) && (i != 99) ? 0 : 1;
			helpKey = (i != 72) && (i != 104) && (!n60 || (i != 54)) ? 0 : 1;
			// S toggles full screen at once, before the other shortcuts are checked.
			if ((i == 83) || (i == 115))
			{
				commandAction(Settings.fullScreenCommand, null);
				return true;
			}
		}
		else
		{
			// digit shortcuts; j == 1 when the key follows '#'
			nextKey = (i == 57) && (j == 0) && (inPrompt == 0) ? 1 : 0;
			prevKey = (i == 51) && (j == 0) && (inPrompt == 0) ? 1 : 0;
			firstKey = (i == 49) && (j == 0) && (inPrompt == 0) ? 1 : 0;
			lastKey = (i == 55) && (j == 0) && (inPrompt == 0);
			flightKey = (i == 54) && (j == 1) ? 1 : 0;
			updateKey = (i == 56) && (j == 1) ? 1 : 0;
			storyKey = (i == 57) && (j == 1) ? 1 : 0;
			readKey = (i == 53) && (j == 1) ? 1 : 0;
			laterKey = (i == 50) && (j == 1) ? 1 : 0;
			deleteKey = (i == 49) && (j == 1) ? 1 : 0;
			sendKey = (i == 55) && (j == 1) ? 1 : 0;
			collapseKey = (i == 51) && (j == 1) ? 1 : 0;
			// Help needs '#' followed by '#'.
			helpKey = (i == 35 ? 1 : 0) & (j == 1 ? 1 : 0);
		}

		// Fire is handled like the center key 5 once the shortcut flags are set.
		if (fire != 0)
			i = 5;
		// In the digit layout '*' toggles full screen.
		if ((!Settings.fullKeyboard) && (i == 42))
		{
			commandAction(Settings.fullScreenCommand, null);
			return true;
		}

		// Flight mode changes the title icon, so the top bar is rebuilt and redrawn.
		if (flightKey != 0)
		{
			Settings.flightMode = !Settings.flightMode;
			refreshLayout();
			mainList.repaint2();
		}
		else if (updateKey != 0)
			commandAction(Settings.updateCommand, null);
		else if (deleteKey != 0)
			commandAction(Settings.deleteCommand, null);
		else if (sendKey != 0)
		{
			int current;
			// Send only applies on the article, single-article and story screens (3 to 5).
			if (((current = screenStack[stackDepth]) >= 3) && (current <= 5))
				commandAction(Settings.sendCommand, null);
		}
		else if ((firstKey == 0) && !lastKey)
		{
			if (collapseKey != 0)
				commandAction(Settings.collapseAllCommand, null);
			else if ((storyKey != 0) && ((currentList == articleList) || (currentList == selectList)))
			{
				ArticleStore articles = session.recordStore;
				Article article = new Article();
				RecordIndex articleIndex = session.index;
				long date = articles.getDate(articleList.selectedIndex);
				synchronized (articleIndex)
				{
					int pos;
					if (((pos = articleIndex.findRecord(articleIndex.timeOffset, date, 3, articles.key, false)) > -1) && articles.loadArticle(pos, article, (short)1409))
						viewList.setStory(false, article.feedKey, date, article.link, article.name);
				}
			}
			else if (helpKey != 0)
			{
				String help = "<c><b>Shortcut keys</b></c><br/><b>2</b> - Up<br/><b>8</b> - Down<br/><b>5</b> - Access links<br/><b>4</b> - Left<br/><b>6</b> - Right<br/><b>9</b> - Next article<br/><b>3</b> - Previous article<br/><b>1</b> - First item<br/><b>7</b> - Last item<br/><b>#1</b> - Delete menu<br/><b>#2</b> (a) - Toggle later/unlater<br/><b>#3</b> (e) - Collapse all folders<br/><b>#5</b> (k) - Toggle read/unread<br/><b>#6</b> (m) - Toggle Flight Mode<br/><b>#7</b> (s) - Send menu<br/><b>#8</b> (u) - Update menu<br/><b>#9</b> (y) - Full story for article<br/><b>*</b> - Full screen toggle<br/><b>##</b> - Help";
				// The full keyboard shows the letter version of the shortcut list.
				if (Settings.fullKeyboard)
					help = "<c><b>Shortcut keys</b></c><br/><b>N</b> - Next article<br/><b>E</b> - Next unread article<br/><b>P</b> - Previous article<br/><b>T</b> - First item in view<br/><b>B</b> - Last item in view<br/><b>F</b> - Toggle Flight Mode<br/><b>Q</b> - Delete menu<br/><b>L</b> - Toggle later/unlater<br/><b>C</b> - Collapse all folders<br/><b>D</b> - Send menu<br/><b>O</b> - Feed/Folder properties<br/><b>U</b> - Update menu<br/><b>R</b> - Toggle read/unread<br/><b>Y</b> - Full story for article<br/><b>S</b> - Full screen toggle<br/><b>H</b> - Help<br/><b>Space</b> - Scroll text by line<br/><b>Fire button</b> - Access links<br/>";
				// switchScreen has no buildMenu call for screen 22, so the help menu (type 11) is
				// built here before posting, and the prompt row is saved for this slot.
				returnScreen = screenStack[stackDepth];
				savedPositions[stackDepth] = (byte)promptScreen.selectedIndex;
				promptScreen.buildMenu(11, help);
				promptScreen.repaint2();
				postCommand(22, 1);
			}
			else if ((currentList != feedList) && (currentList != subscribeList) && (currentList != unsubscribeList) && (currentList != moveList) && (currentList != deleteList) && (currentList != folderList))
			{
				if ((currentList != articleList) && (currentList != selectList) && (currentList != viewList))
				{
					if (currentList == promptScreen)
					{
						boolean picked = false;
						// Digits 1 to 9 pick a prompt row directly: '3' (51) selects row 3, and
						// picked is true when setSelection accepts it.
						if ((i >= 49) && (i <= 57))
							picked = promptScreen.setSelection(i - 48);
						if (i == 2)
						{
							postCommand(returnScreen, 0);
						}
						else if ((i == 5) || picked)
						{
							int current = screenStack[stackDepth];
							int selection = promptScreen.getSelection();
							// menuType is the type passed to buildMenu and selection the chosen
							// row; each case maps the row to requests, another prompt or a screen.
							switch (promptScreen.menuType)
							{
							case 1:
								switch (selection)
								{
								case 1:
									// Update menu: row 1 queues request 19, row 2 request 23 for
									// the selected feed row, rows 3 and 4 requests 34 and 33 for
									// it.
									session.queueRequest(current, 19, 0L, 0L, null, null, null, false, 0);
									break;
								case 2:
									{
										Item folder;
										if ((folder = session.feedTable.getItem(feedList.selectedIndex)) == null)
											return false;
										session.queueRequest(current, 23, folder.id, 0L, null, null, null, folder.isSpecial, 0);
										break;
									}
								case 3:
								case 4:
									{
										Item folder;
										if ((folder = session.feedTable.getItem(feedList.selectedIndex)) == null)
											return false;
										session.queueRequest(current, selection == 4 ? 33 : 34, folder.id, 0L, null, null, null, false, 0);
										break;
									}
								default:
									break;
								}
								postCommand(returnScreen, 1);
								break;
							case 3:
							case 4:
								{
									// Delete menus: type 3 comes from the feed list and uses its
									// row; type 4 uses the feed of the current view.
									Item item = promptScreen.menuType == 3 ? session.feedTable.getItem(feedList.selectedIndex) : getSelectedItem();
									int request = 0;
									long itemId = 0L;
									long date = 0L;
									boolean special = false;
									switch (selection)
									{
									case 1:
										request = 10;
										itemId = item.id;
										special = item.isSpecial;
										break;
									case 2:
									case 4:
										// Rows 2 and 4 delete across all feeds, so they first ask
										// through a yes/no prompt instead of queueing.
										promptScreen.buildMenu(10, selection == 2 ? "<c><b>Do you want to delete ALL read articles in ALL feeds?" : "<c><b>Do you want to delete ALL articles in ALL feeds?");
										promptScreen.repaint2();
										postCommand(21, 1);
										return true;
									case 3:
										request = 12;
										itemId = item.id;
										special = item.isSpecial;
										break;
									case 5:
									case 6:
										// Rows 5 and 6 queue requests 8 and 9 with the selected
										// article's date.
										request = selection == 5 ? 8 : 9;
										itemId = item.id;
										date = session.recordStore.getDate(articleList.selectedIndex);
										special = item.isSpecial;
										break;
									default:
										break;
									}
									postCommand(returnScreen, 1);
									session.queueRequest(current, request, itemId, date, null, null, null, special, 0);
									break;
								}
							case 5:
								// Every send option needs connectivity, so flight mode stops the
								// menu with an alert.
								if (Settings.flightMode)
								{
									Settings.showAlert("This cannot be sent because Flight Mode is on.  Try again when you have connectivity.", AlertType.INFO);
									return true;
								}
								switch (selection)
								{
								case 1:
									{
										ArticleStore articles;
										long date = (articles = session.recordStore).getDate(articleList.selectedIndex);
										postCommand(returnScreen, 1);
										// Row 1 sends the article to the fixed recipient ".me" at
										// once with request 41.
										session.queueRequest(current, 41, date, articles.key, ".me", null, null, false, 0);
										break;
									}
								case 4:
								case 5:
									// Rows 4 and 5 open the send form with the row as its arg,
									// which chooses the label and prefill.
									sendType = selection;
									postCommand(30, selection);
									break;
								case 6:
									// Row 6 needs the user set in settings before its screen 35
									// opens.
									if (Settings.deliciousUser.length() == 0)
									{
										Settings.showAlert("First set your user information in \"Settings\", \"del.icio.us\"", AlertType.INFO);
										break;
									}
									postCommand(35, 1);
									break;
								default:
									break;
								}
								break;
							case 6:
								// Link prompt: openLink reads the link stored on the prompt and
								// the chosen row.
								openLink(null, null, 0);
								break;
							case 7:
								switch (selection)
								{
								case 1:
									// Add-feed menu: row 1 queues request 31 and opens the
									// subscribe list; other rows open the search form with that
									// row as its layout.
									session.queueRequest(current, 31, 0L, 0L, null, null, null, false, 0);
									postCommand(7, 1);
									break;
								default:
									postCommand(31, selection);
									break;
								}
								break;
							case 9:
								switch (selection)
								{
								case 9:
									{
										// Settings row 9 toggles flight mode and reopens the
										// settings menu on the same row.
										Settings.flightMode = !Settings.flightMode;
										short row = screen.focus.selectedIndex;
										postCommand(20, 1);
										screen.focus.setSelectedIndex(row, true);
										break;
									}
								case 10:
									promptScreen.buildMenu(10, "<c><b>Do you want to delete ALL feed information?");
									promptScreen.repaint2();
									postCommand(21, 1);
									break;
								case 11:
									promptScreen.buildMenu(10, "<c><b>Do you want to restore settings to the defaults?");
									promptScreen.repaint2();
									postCommand(21, 1);
									break;
								default:
									// Other settings rows open the settings form on that page.
									postCommand(29, selection);
									break;
								}
								break;
							case 10:
								commandAction(Settings.yesCommand, null);
								break;
							case 11:
								commandAction(Settings.backCommand, null);
								break;
							default:
								break;
							}
						}
					}
				}
				else
				{
					if (i == 2)
					{
						// Back pops j levels; the back item and the no command send j = 1.
						postCommand(-j, 1);
					}
					else if (i == 5)
					{
						// Fire goes one level deeper: article list to screen 4, single article to
						// screen 5, and on the story it enters link mode when the text has links.
						if (currentList == articleList)
							postCommand(4, 1);
						else if (currentList == selectList)
							postCommand(5, 1);
						else
						{
							RichTextView focused;
							if (((focused = currentList.getSelectedItem()) != null) && (focused.linkCount() > 0))
								commandAction(Settings.linksCommand, null);
						}
					}
					// These shortcuts run after the back or fire handling, for the same key.
					if (nextKey != 0)
						commandAction(Settings.nextCommand, null);
					else if (prevKey != 0)
						commandAction(Settings.previousCommand, null);
					else if (Settings.fullKeyboard && ((i == 69) || (i == 101)))
						commandAction(Settings.nextUnreadCommand, null);
					else if (readKey != 0)
						commandAction(Settings.markReadCommand, null);
					else if (laterKey != 0)
						commandAction(Settings.laterCommand, null);
				}
			}
			else
			{
				int isSubscribe = currentList == subscribeList ? 1 : 0;
				int isUnsubscribe = currentList == unsubscribeList ? 1 : 0;
				int isMove = currentList == moveList ? 1 : 0;
				int isDelete = currentList == deleteList ? 1 : 0;
				int isFolder = currentList == folderList ? 1 : 0;
				BookmarkStore localBookmarkStore;
				ListRow listRow;
				// Each tree list works on its own store: categories, bookmarks, folderItems,
				// deleteItems or the feed table.
				if (isSubscribe != 0)
				{
					localBookmarkStore = session.categoryTable;
					listRow = subscribeList;
				}
				else if (isUnsubscribe != 0)
				{
					localBookmarkStore = session.bookmarkTable;
					listRow = unsubscribeList;
				}
				else if (isMove != 0)
				{
					localBookmarkStore = folderItems;
					listRow = moveList;
				}
				else if (isDelete != 0)
				{
					localBookmarkStore = deleteItems;
					listRow = deleteList;
				}
				else
				{
					localBookmarkStore = session.feedTable;
					listRow = feedList;
				}
				int index = listRow.selectedIndex;
				Item entry;
				// An empty position or an entry flagged new takes no key.
				if (((entry = localBookmarkStore.getItem(index)) == null) || entry.isNew)
					return false;
				if (i == 2)
				{
					// Back on a feed row moves the selection to its parent folder and collapses
					// it; on a folder it collapses that folder. The unsubscribe and delete lists
					// and filtered stores skip this.
					if ((entry != null) && (isUnsubscribe == 0) && (isDelete == 0) && !localBookmarkStore.filtered)
					{
						if (entry.kind == 1)
						{
							index = localBookmarkStore.indexOfParent(index);
							int step;
							if ((step = listRow.moveSelection(false, index, true, -1, false)) != 0)
								listRow.scrollBy(step);
						}
						if (!entry.isNew)
							localBookmarkStore.setSubtreeExpanded(index, 0);
					}
				}
				else if (i == 5)
				{
					if (entry != null)
					{
						// expand is 1 while the subtree is open, so the call below flips it.
						int expand = !localBookmarkStore.isSubtreeCollapsed(index) ? 1 : 0;
						// On the feed, subscribe and unsubscribe lists a folder row toggles open
						// or closed.
						if ((isMove == 0) && (isDelete == 0) && (isFolder == 0) && (entry.kind == 0))
						{
							localBookmarkStore.setSubtreeExpanded(index, expand != 0 ? 0 : 1);
						}
						else if ((isSubscribe == 0) && (isUnsubscribe == 0) && (isMove == 0) && (isDelete == 0) && (isFolder == 0))
						{
							// On the feed list a feed opens its articles (screen 3); the special
							// entry with id -3 opens a fixed address instead.
							if ((entry.id == -3L) && entry.isSpecial)
							{
								TaskParams ev;
								(ev = new TaskParams()).text = "http://mobile.example";
								runOnUi(new ControllerTask(12, this, ev));
							}
							else
							{
								postCommand(3, 1);
							}
						}
						else if (isMove == 0)
						{
							// On the subscribe, unsubscribe, delete and folder lists fire toggles
							// the mark, and a type 1 event with the entry's id and kind tells the
							// list what changed.
							entry.isActive = !entry.isActive;
							TaskParams ev;
							(ev = new TaskParams()).type = 1;
							ev.start = entry.id;
							ev.end = entry.kind;
							if ((isSubscribe == 0) && (isUnsubscribe == 0) && (isFolder == 0))
							{
								if (isDelete != 0)
								{
									// Marking a folder on the delete list sends the type 0 event
									// with the row count, as done after list resets elsewhere.
									if (entry.kind == 0)
									{
										ev.type = 0;
										ev.start = localBookmarkStore.getCount();
									}
									deleteList.handleEvent(ev);
								}
							}
							else
							{
								listRow.handleEvent(ev);
							}
						}
						else
						{
							// folder picker allows a single selection
							localBookmarkStore.clearMarks();
							entry.isActive = !entry.isActive;
							short selected = listRow.selectedIndex;
							listRow.reset(true, localBookmarkStore.getCount());
							listRow.setSelectedIndex(selected, true);
							listRow.repaint2();
						}
					}
				}
				else if ((readKey != 0) && (isSubscribe == 0) && (isUnsubscribe == 0) && (isDelete == 0) && (isFolder == 0))
				{
					commandAction(Settings.markReadCommand, null);
				}
			}
		}
		else
		{
			// jump to the first or last row
			ListView focusList = screen.focus;
			// First or last row: target starts at 0 or count - 1, findNextIndex with direction 0
			// may move it off a row that cannot hold the selection, and the menu is updated when
			// moveSelection returns 1.
			int target = firstKey != 0 ? 0 : focusList.count - 1;
			int found;
			if ((found = findNextIndex(focusList, target, (byte)0)) != -1)
				target = found;
			focusList.scrollY = focusList.getOffset(target);
			int moved = focusList.moveSelection(lastKey, target, false, -1, false);
			focusList.setSelectedIndex(target, false);
			if (moved == 1)
				updateMenu(focusList, true);
			focusList.repaint2();
		}
		return true;
	}

	/**
	 * Maps a tapped bar item to an action: back and refresh become keys 2 and 5, the other icons
	 * become commands, the title toggles flight mode, and the previous and next icons collapse or
	 * expand the whole feed tree.
	 */
	public final void handleItemAction(RichTextView paramRichTextView)
	{
		if (paramRichTextView == backItem)
		{
			handleKey(2, 1);
			return;
		}
		if (paramRichTextView == refreshItem)
		{
			handleKey(5, 1);
			return;
		}
		if (paramRichTextView == closeItem)
		{
			commandAction(Settings.previousCommand, null);
			return;
		}
		if (paramRichTextView == menuItem)
		{
			commandAction(Settings.nextCommand, null);
			return;
		}
		if (paramRichTextView == searchItem)
		{
			commandAction(Settings.updateCommand, null);
			return;
		}
		if ((paramRichTextView != prevItem) && (paramRichTextView != nextItem))
		{
			if (paramRichTextView == bookmarkItem)
			{
				commandAction(Settings.laterCommand, null);
				return;
			}
			if (paramRichTextView == helpItem)
			{
				commandAction(Settings.sendCommand, null);
				return;
			}
			if (paramRichTextView == quitItem)
			{
				commandAction(Settings.exitLinksCommand, null);
				return;
			}
			if (paramRichTextView == titleBar)
			{
				Settings.flightMode = !Settings.flightMode;
				refreshLayout();
				mainList.repaint2();
			}
			return;
		}
		session.feedTable.setSubtreeExpanded(-1, paramRichTextView == prevItem ? 0 : 1);
		int j;
		if ((j = feedList.moveSelection(false, feedList.selectedIndex, true, -1, false)) != 0)
			feedList.scrollBy(j);
	}

	/**
	 * With paramBoolean false the menu rebuild is deferred: pending request 45 dispatches are
	 * cancelled and a new request 45 with 100 is queued, whose event handleMessage turns into a UI
	 * refresh. With true the toggle pairs for the focused list are updated in place.
	 */
	public final void updateMenu(ListView paramListView, boolean paramBoolean)
	{
		if (!paramBoolean)
		{
			session.dispatch(45, 0L, false);
			session.queueRequest(screenStack[stackDepth], 45, 100L, 0L, null, null, null, false, 0);
			return;
		}
		BookmarkStore store = session.feedTable;
		short selected = paramListView.selectedIndex;
		int handled = 0;
		if (paramListView == feedList)
		{
			Item item;
			if ((item = store.getItem(selected)) != null)
			{
				int isFolder = item.kind == 0 ? 1 : 0;
				// On a feed row, mark read is offered for non-special rows and reads as mark read
				// while the feed has unread articles or is a folder; update turns into cancel
				// while showingInline.
				if (!item.isSpecial)
					addMenu(0, Settings.markReadCommand, Settings.markUnreadCommand, true, (item.quantity > 0) || (isFolder != 0));
				addMenu(0, Settings.updateCommand, Settings.cancelUpdateCommand, true, !showingInline);
				addMenu(0, Settings.deleteCommand, null, isFolder == 0, false);
				// handled keeps the generic delete entry below from overriding the feed row's own
				// delete state.
				handled = 1;
			}
			else
			{
				addMenu(0, Settings.markReadCommand, null, false, false);
				addMenu(0, Settings.deleteCommand, null, false, false);
				addMenu(0, Settings.addFeedCommand, null, false, false);
				addMenu(0, Settings.removeFeedCommand, null, false, false);
			}
		}
		else if (paramListView == articleList)
		{
			ArticleStore record;
			if (((record = session.recordStore).size() > 0) && record.loadArticle(selected, articleTemp, (short)23))
			{
				articleList.articleId = articleTemp.articleId;
				addMenu(0, Settings.markReadCommand, Settings.markUnreadCommand, true, articleTemp.unread || (articleTemp.articleId == 0L));
				addMenu(0, Settings.laterCommand, Settings.unlaterCommand, true, !articleTemp.clipped);
				// In split view the single-article list follows the selection, showing the article
				// at its date.
				if (Settings.splitView)
				{
					long date = record.getDate(articleList.selectedIndex);
					selectList.cursorKey = date;
					selectList.reset(false, 1);
					selectList.repaint2();
				}
				if ((Settings.mode == 2) && backItem.setAlpha(0))
					contentList.repaintItem(backItem);
			}
		}
		else if ((paramListView != selectList) && (paramListView != viewList))
		{
			BookmarkStore subscriptions;
			// When the first bookmark has id 0, select, next step and OK are all removed, since
			// visible is false for each.
			if ((paramListView == unsubscribeList) && ((subscriptions = session.bookmarkTable).getCount() > 0) && (((NewsRecord)subscriptions.getItem(0)).id == 0L))
			{
				addMenu(0, Settings.selectCommand, null, false, true);
				addMenu(0, Settings.nextStepCommand, null, false, true);
				addMenu(0, Settings.okCommand, null, false, true);
			}
		}
		else
		{
			ArticleStore record;
			// On the single-article and story lists the later pair follows the article, and the
			// link pair follows whether the text is in link mode.
			if ((paramListView == selectList) && (record = session.recordStore).loadArticle(selected, articleTemp, (short)4))
				addMenu(0, Settings.laterCommand, Settings.unlaterCommand, true, !articleTemp.clipped);
			RichTextView focused;
			if (((focused = screen.focus.getItem(0)) != null) && (focused.linkCount() > 0))
			{
				addMenu(0, Settings.linksCommand, null, !focused.scanned, true);
				addMenu(0, Settings.exitLinksCommand, null, focused.scanned, true);
			}
		}
		// Delete and mark all are shown only on the feed and article lists, and only while the
		// feed table has rows.
		boolean hasFeeds = ((paramListView == feedList) || (paramListView == articleList)) && (store.getCount() > 0);
		if (handled == 0)
			addMenu(0, Settings.deleteCommand, null, hasFeeds, true);
		boolean enable = true;
		if (hasFeeds)
		{
			Item feed;
			if (paramListView == feedList)
				enable = store.countUnread(-1, null) > 0;
			else
				enable = ((feed = getSelectedItem()) != null) && (feed.quantity > 0);
		}
		addMenu(0, Settings.markAllReadCommand, Settings.markAllUnreadCommand, hasFeeds, enable);
	}

	/**
	 * Finds the row to move to from paramInt in direction -1, 0 or 1; returns -1 for lists it does
	 * not handle.
	 */
	public final int findNextIndex(ListView paramListView, int paramInt, byte direction)
	{
		if ((paramListView != feedList) && (paramListView != subscribeList) && (paramListView != unsubscribeList) && (paramListView != moveList) && (paramListView != deleteList))
		{
			if (paramListView == articleList)
			{
				int index = paramInt;
				// On the article list the index steps once and then once more over a header row,
				// so from row 4 going down with a header at 5 the result is 6; out of range the
				// start is kept, and a negative start gives 0.
				if (direction != 0)
				{
					if (direction != -1)
						index++;
					else
						index--;
				}
				if ((index >= 0) && (index < session.recordStore.size()))
				{
					ArticleStore record = session.recordStore;
					// step over header rows
					if (record.contains(index))
					{
						if (direction != -1)
							index++;
						else
							index--;
					}
					if (paramInt < 0)
						return 0;
					return index;
				}
				return paramInt;
			}
			return -1;
		}
		BookmarkStore store;
		if (paramListView == subscribeList)
			store = session.categoryTable;
		else if (paramListView == unsubscribeList)
			store = session.bookmarkTable;
		else if (paramListView == moveList)
			store = folderItems;
		else if (paramListView == deleteList)
			store = deleteItems;
		else
			store = session.feedTable;
		int found;
		// Tree lists use the store's own search; direction 0 searches backwards.
		if (direction == 1)
			found = store.findNext(paramInt, false);
		else
			found = store.findPrevious(paramInt, false);
		// A found row that the list does not show as expanded leaves the start unchanged.
		if ((found != -1) && !paramListView.isExpanded(found))
			return paramInt;
		return found;
	}

	/**
	 * Queues request 19 with 1 on behalf of the feed list screen.
	 */
	public final void requestUpdate()
	{
		session.queueRequest(2, 19, 1L, 0L, null, null, null, false, 0);
	}

	/**
	 * Opens a link either in the story view (choice 1) or outside the app (choice 2). A paramInt
	 * of -1 comes from a link activation and may first ask through the link prompt; other calls
	 * take the choice from the prompt or from the link mode setting.
	 */
	public final void openLink(RichTextView paramRichTextView, RecycledNode paramLink, int paramInt)
	{
		String url = null;
		byte mode = Settings.linkMode;
		// The prompt is needed when the link mode is 0, when there is no link, or when the link is
		// type 2.
		int ask = (Settings.linkMode != 0) && (paramLink != null) && (paramLink.type != 2) ? 0 : 1;
		// a 'b' prefix forces the link to open in the browser
		if ((paramLink != null) && (paramLink.type == 1) && ((url = paramRichTextView.linkText(paramLink)).charAt(0) == 'b'))
		{
			ask = 0;
			mode = 2;
			url = url.substring(1);
		}
		// A link that carries text only shows that text in an alert; otherwise the view and link
		// are kept on the prompt and screen 17 asks the user.
		if ((paramInt == -1) && (ask != 0))
		{
			if ((paramLink.text != null) && (paramLink.text.length() > 0))
			{
				showError(0, paramLink.text, null);
				return;
			}
			promptScreen.focusItem = paramRichTextView;
			promptScreen.link = paramLink;
			returnScreen = screenStack[stackDepth];
			postCommand(17, 1);
			return;
		}
		int fromPrompt = 1;
		int choice = promptScreen.getSelection();
		// A set link mode skips the prompt: mode 1 means choice 1 and mode 2 choice 2, and
		// fromPrompt is cleared so no prompt screen is popped.
		if ((ask == 0) && (mode != 0))
		{
			choice = mode == 1 ? 1 : 2;
			promptScreen.focusItem = paramRichTextView;
			promptScreen.link = paramLink;
			fromPrompt = 0;
		}
		if ((choice == 1) || (choice == 2))
		{
			long key = selectList.cursorKey;
			session.dispatch(37, key, false);
			RichTextView view = promptScreen.focusItem;
			if (url == null)
				url = view.linkText(promptScreen.link);
			// Choice 1 loads the link into the story view and shows screen 5, popping the prompt
			// first when it was shown.
			if (choice == 1)
			{
				String title = view.spanText(promptScreen.link);
				session.dispatch(37, key, false);
				viewList.setStory(true, 0L, key, url, title);
				if (fromPrompt != 0)
					postCommand(-1, 0);
				postCommand(5, 0);
				return;
			}
			// Choice 2 hands an ordinary address to a UI task and returns from the prompt; an
			// address containing "send:" opens the send menu instead.
			if (url.indexOf("send:") == -1)
			{
				TaskParams localEvent;
				(localEvent = new TaskParams()).text = url;
				runOnUi(new ControllerTask(12, this, localEvent));
				if (fromPrompt != 0)
					postCommand(returnScreen, 0);
				return;
			}
			commandAction(Settings.sendCommand, null);
		}
	}

	/**
	 * Runs a controller task on the UI thread. From a WorkerThread it goes through callSerially
	 * and then blocks until the task sets done. From any other thread it runs inline, with
	 * alertShown preset so the task skips the notify that no waiter needs.
	 */
	private void runOnUi(ControllerTask paramTask)
	{
		if (!(Thread.currentThread() instanceof WorkerThread))
		{
			paramTask.alertShown = true;
			paramTask.run();
			return;
		}
		Settings.display.callSerially(paramTask);
		// done is read under the task's lock, so a task that already finished is not waited on.
		synchronized (paramTask)
		{
			if (!paramTask.done)
			{
				try
				{
					paramTask.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Routes SyncEngine events. Progress types 9 to 11 for requests 19 to 36 drive the progress
	 * bar directly. Request 47 (postCommand) and most actions are forwarded to the UI thread as
	 * ControllerTasks, keyed by task id.
	 */
	public final void handleMessage(TaskParams paramEvent)
	{
		int request = paramEvent.request;
		int type = paramEvent.type;
		// Progress events for requests 19 to 36 only touch the progress bar; the lock is the one
		// setBusy takes on this object.
		if ((request >= 19) && (request <= 36) && (type >= 9) && (type <= 11))
		{
			synchronized (this)
			{
				switch (type)
				{
				case 9:
					progressBar.setActive(true);
					contentList.repaintItem(progressBar);
					break;
				case 10:
					// The bar is repainted only when setPercent reports a change.
					if (progressBar.setPercent((int)paramEvent.end))
						contentList.repaintItem(progressBar);
					break;
				case 11:
					progressBar.setPercent(0);
					progressBar.setActive(false);
					contentList.repaintItem(progressBar);
					break;
				default:
					break;
				}
			}
			return;
		}
		// Request 45 and event types 12 and 13 skip this block and end in a menu refresh on the UI
		// thread.
		if ((request != 45) && (type != 12) && (type != 13))
		{
			if (request == 47)
			{
				runOnUi(new ControllerTask(2, this, paramEvent));
				return;
			}
			// A type 14 event reloads the settings and then still goes through the target switch
			// below.
			if (type == 14)
			{
				pendingText = paramEvent.text;
				commandAction(Settings.reloadSettingsCommand, null);
			}
			else if ((request >= 48) && (request <= 50))
			{
				runOnUi(new ControllerTask(3, this, paramEvent));
				return;
			}
			switch (paramEvent.target)
			{
			case 1:
				{
					// Target 1 marks the end of startup: the busy state from start ends and a UI
					// task runs. firstTime is read before that task.
					setBusy(false);
					boolean firstTime = Settings.username.equals("f2_first_time");
					runOnUi(new ControllerTask(4, this, null));
					if (Settings.platformName.startsWith("RIM"))
					{
						setBusy(false);
						Settings.showAlert("This is the wrong version for Blackberry.  You need to install the Blackberry version.", AlertType.INFO);
						return;
					}
					// A returning user with a name gets request 19 at once; otherwise the settings
					// form opens on page 1, and a first run clears the placeholder name first.
					if (!session.firstRun && !Settings.username.equals(Settings.EMPTY))
					{
						session.queueRequest(screenStack[stackDepth], 19, 0L, 0L, null, null, null, false, 0);
					}
					else
					{
						if (session.firstRun && firstTime)
							Settings.username = Settings.EMPTY;
						returnScreen = screenStack[stackDepth];
						postCommand(29, 1);
					}
					return;
				}
			case 2:
				runOnUi(new ControllerTask(5, this, paramEvent));
				return;
			case 3:
				runOnUi(new ControllerTask(6, this, paramEvent));
				return;
			case 4:
				runOnUi(new ControllerTask(7, this, paramEvent));
				return;
			case 5:
				runOnUi(new ControllerTask(8, this, paramEvent));
				return;
			case 7:
			case 8:
			case 9:
			case 25:
				runOnUi(new ControllerTask(9, this, paramEvent));
				return;
			case 10:
				scrollBar.badgeCount = (byte)paramEvent.start;
				contentList.repaintItem(scrollBar);
				return;
			case 11:
				// Notices are shown as info alerts only when enabled.
				if (Settings.showNotices)
				{
					showError(1, paramEvent.text, null);
					return;
				}
				break;
			case 27:
				// For request 23 the feed's selected flag is true while the event type is 3, and
				// refreshLayout then shows "Loading articles..." for that feed.
				if (request == 23)
				{
					BookmarkStore feeds;
					int pos = (feeds = session.feedTable).indexOfKey(paramEvent.start, 1);
					NewsRecord feed;
					if ((feed = (NewsRecord)feeds.getItem(pos)) == null)
						return;
					feed.selected = type == 3;
					refreshLayout();
					mainList.repaint2();
					return;
				}
				break;
			case 35:
				// A type 6 event for this target gives a success alert when confirmPosts is set.
				if ((type == 6) && Settings.confirmPosts)
					showError(1, "The post to del.icio.us was successful", null);
				break;
			default:
				break;
			}
			return;
		}
		// Type 12 turns showingInline on and type 13 off; request 45 events leave it as it is.
		if (request != 45)
			showingInline = type == 12;
		runOnUi(new ControllerTask(1, this, null));
	}

	/**
	 * Shows message in an alert, adding the exception's message and description when given;
	 * alertType 0 gives an error alert and anything else an info alert.
	 */
	public final void showError(int alertType, String message, Exception e)
	{
		TextBuilder text = new TextBuilder();
		if (e == null)
			text.appendString(message);
		else if ((e instanceof NullPointerException))
			text.appendString(message).appendString(" : null address");
		else if (e.getMessage() == null)
			text.appendString(message).appendString(" : ").appendString(e.toString());
		else
			text.appendString(message).appendString(" : ").appendString(e.getMessage()).appendString(" (").appendString(e.toString()).appendString(")");
		Settings.showAlert(text.toString(), alertType == 0 ? AlertType.ERROR : AlertType.INFO);
	}

	/**
	 * Counts nested busy periods: the spinner timer starts on the first true (after 50 ms, then
	 * every 300 ms) and stops when a false brings the count back to 0. For true, true, false the
	 * count is 1 and the spinner keeps running.
	 */
	public final synchronized void setBusy(boolean paramBoolean)
	{
		if (paramBoolean)
			busyCount += 1;
		else
			busyCount -= 1;
		// Extra false calls are clamped, so the count never goes below zero.
		if (busyCount < 0)
			busyCount = 0;
		if ((paramBoolean) && (refreshTimer == null))
		{
			refreshTimer = new KeyRepeatTask(1, null, contentList, scrollBar);
			Settings.timer.schedule(refreshTimer, 50L, 300L);
			scrollBar.spinning = true;
			return;
		}
		if ((!paramBoolean) && (refreshTimer != null) && (busyCount == 0))
		{
			scrollBar.spinning = false;
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Screen changes go through the engine queue as request 47 with target and arg, so they run in
	 * order with the requests queued before them.
	 */
	public final void postCommand(int target, int arg)
	{
		session.queueRequest(screenStack[stackDepth], 47, target, arg, null, null, null, false, 0);
	}

	/**
	 * Switches screens. A non-negative target is a screen id to open. A negative value pops
	 * that many stack levels; for example, -1 returns to the previous screen. arg carries a
	 * screen-specific argument, such as the form variant or the menu index.
	 */
	public final void switchScreen(int target, int arg)
	{
		boolean wasLayout = true;
		int previous;
		// The leaving screen's list is disabled; prompts keep their row for this slot, and forms
		// are dropped when popped so the next entry builds them fresh.
		switch (previous = screenStack[stackDepth])
		{
			case 2:
				feedList.setEnabled(false);
				break;
			case 3:
				articleList.setEnabled(false);
				break;
			case 4:
				selectList.setEnabled(false);
				break;
			case 5:
				viewList.setEnabled(false);
				break;
			case 7:
				subscribeList.setEnabled(false);
				break;
			case 8:
				unsubscribeList.setEnabled(false);
				break;
			case 9:
				deleteList.setEnabled(false);
				break;
			case 13:
				moveList.setEnabled(false);
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				{
					byte n;
					if ((n = (byte)promptScreen.selectedIndex) != 0)
						savedPositions[stackDepth] = n;
					promptScreen.setEnabled(false);
					break;
				}
			case 24:
				messageList.setEnabled(false);
				break;
			case 25:
				folderList.setEnabled(false);
				break;
			case 29:
				if (target < 0)
					settingsForm = null;
				break;
			case 30:
				if (target < 0)
					sendForm = null;
				break;
			case 31:
				if (target < 0)
					searchForm = null;
				break;
			case 33:
				if (target < 0)
					folderForm = null;
				break;
			default:
				break;
		}

		// Taken before the stack changes, so it is the item of the screen being left.
		Item selected = getSelectedItem();
		int backward = 0;
		if (target >= 0)
		{
			// reuse the stack slot if the screen is already open
			boolean found = false;
			// For a stack 2, 3, 4 and target 3 the depth drops to 1, so the screens above are
			// discarded; a new target is pushed with saved row 0.
			for (int i = 0; (i <= stackDepth) && (i < 8); i++)
				if (screenStack[i] == target)
				{
					stackDepth = i;
					found = true;
					break;
				}
			if (!found)
			{
				stackDepth += 1;
				screenStack[stackDepth] = target;
				savedPositions[stackDepth] = 0;
			}
		}
		else
		{
			// A negative target pops: depth 3 with -1 gives 2, and -4 clamps to 0.
			stackDepth += target;
			if (stackDepth < 0)
				stackDepth = 0;
			target = screenStack[stackDepth];
			backward = 1;
		}
		// Mode 2 has no feed list, so screen 2 becomes the article list.
		if ((Settings.mode == 2) && (target == 2))
		{
			target = 3;
			screenStack[stackDepth] = 3;
		}
		// Leaving a form for a canvas screen makes the canvas current again.
		if ((previous >= 29) && (target < 29))
			Settings.display.setCurrent(screen);
		switch (target)
		{
			case 2:
				session.dispatch(37, 0L, false);
				feedList.setEnabled(true);
				feedList.setSelectedIndex(-1, true);
				if (Settings.splitView)
				{
					headerList.setEnabled(false);
					selectList.setEnabled(false);
				}
				addMenu(target, null, null, false, false);
				updateMenu(feedList, false);
				// The article row is saved on the feed so reopening it with screen 3 restores the
				// row.
				if (selected != null)
					selected.savedIndex = articleList.selectedIndex;
				articleList.articleId = 0L;
				break;
			case 3:
				articleList.setEnabled(true);
				if (Settings.splitView)
				{
					headerList.setEnabled(true);
					selectList.setEnabled(true);
				}
				// Going forward into the article list queues request 23 for a feed with a positive
				// id, opens the matching article store and restores the saved row; going back only
				// keeps the list.
				if (target >= previous)
				{
					if ((selected != null) && (selected.id > 0L))
						session.queueRequest(previous, 23, selected.id, 0L, null, null, null, false, 0);
					ArticleStore articles = session.recordStore;
					if (Settings.mode < 2)
						articles.open(selected.id, selected.isSpecial);
					else
						articles.open(0L, false);
					articleList.reset(false, articles.size());
					if (selected != null)
						articleList.setSelectedIndex(selected.savedIndex, true);
				}
				else
				{
					session.dispatch(37, 0L, false);
					articleList.setSelectedIndex(-1, true);
				}
				addMenu(target, null, null, false, false);
				updateMenu(articleList, false);
				break;
			case 4:
				selectList.setEnabled(true);
				if (Settings.splitView)
				{
					headerList.setEnabled(true);
					articleList.setEnabled(true);
				}
				if (target > previous)
				{
					session.dispatch(37, 0L, false);
					long date;
					// An article date of 0 means no article is selected, so the switch goes back
					// to the previous screen.
					if ((date = session.recordStore.getDate(articleList.selectedIndex)) == 0L)
					{
						switchScreen(previous, 1);
						return;
					}
					selectList.cursorKey = date;
					selectList.reset(false, 1);
					selectList.setSelectedIndex(0, true);
					// With queueOnOpen set, opening an article queues request 3 with its date and
					// feed id.
					if (Settings.queueOnOpen)
						session.queueRequest(previous, 3, date, selected.id, null, null, null, selected.isSpecial, 0);
				}
				else
				{
					session.dispatch(37, selectList.cursorKey, false);
					selectList.setSelectedIndex(-1, true);
				}
				addMenu(target, null, null, false, false);
				updateMenu(selectList, false);
				break;
			case 5:
				// arg 1 loads the selected article into the story view, but only when moving
				// forward and when the article is found.
				if (arg == 1)
				{
					long date = selectList.cursorKey;
					session.dispatch(37, date, false);
					ArticleStore articles = session.recordStore;
					Article article = new Article();
					RecordIndex articleIndex = session.index;
					int loaded = 0;
					synchronized (articleIndex)
					{
						int pos;
						if (((pos = articleIndex.findRecord(articleIndex.timeOffset, date, 3, articles.key, false)) > -1) && articles.loadArticle(pos, article, (short)1409))
							loaded = 1;
					}
					if ((loaded != 0) && (target >= previous))
					{
						viewList.setStory(false, article.feedKey, date, article.link, article.name);
						viewList.reset(false, 1);
					}
				}
				viewList.setEnabled(true);
				viewList.setSelectedIndex(0, true);
				if (Settings.splitView)
				{
					headerList.setEnabled(false);
					articleList.setEnabled(false);
				}
				addMenu(target, null, null, false, false);
				updateMenu(viewList, false);
				break;
			case 7:
				{
					BookmarkStore categories = session.categoryTable;
					subscribeList.setEnabled(true);
					subscribeList.reset(false, categories.getCount());
					// Every category folder starts collapsed.
					categories.setSubtreeExpanded(-1, 0);
					subscribeList.setSelectedIndex(0, true);
					addMenu(target, null, null, false, false);
					break;
				}
			case 8:
				{
					BookmarkStore subscriptions = session.bookmarkTable;
					unsubscribeList.setEnabled(true);
					unsubscribeList.reset(false, subscriptions.getCount());
					unsubscribeList.setSelectedIndex(0, true);
					addMenu(target, null, null, false, false);
					break;
				}
			case 9:
				{
					BookmarkStore items;
					(items = deleteItems).clear();
					items.copyItems(session.feedTable, 0);
					// The delete picker opens on the row of the feed being viewed.
					int k = items.indexOfKey(selected.id, 1);
					deleteList.setEnabled(true);
					deleteList.reset(false, items.getCount());
					deleteList.setSelectedIndex(k, true);
					addMenu(target, null, null, false, false);
					break;
				}
			case 13:
				folderItems.clear();
				folderItems.copyItems(session.feedTable, 1);
				// The first folder is marked, so the picker always has a choice.
				folderItems.getItem(0).isActive = true;
				moveList.setEnabled(true);
				moveList.reset(false, folderItems.getCount());
				moveList.setSelectedIndex(0, true);
				addMenu(target, null, null, false, false);
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				// Each prompt screen builds its menu type: 14 gives 2 for a feed and 1 otherwise,
				// 15 gives 3 from the feed list and 4 elsewhere, and 21 to 23 use the menu their
				// caller already built.
				switch (target)
				{
				case 14:
					{
						Item item = getSelectedItem();
						promptScreen.payload = session.index.history;
						promptScreen.buildMenu((item != null) && (item.kind != 0) ? 2 : 1, null);
						break;
					}
				case 15:
					promptScreen.payload = new Long(selected.id);
					promptScreen.buildMenu(previous == 2 ? 3 : 4, null);
					break;
				case 16:
					promptScreen.buildMenu(5, null);
					break;
				case 17:
					promptScreen.buildMenu(6, null);
					break;
				case 18:
					promptScreen.buildMenu(7, null);
					break;
				case 19:
					promptScreen.buildMenu(8, null);
					break;
				case 20:
					promptScreen.payload = midlet.getAppProperty("MIDlet-Version");
					promptScreen.buildMenu(9, null);
					break;
				default:
					break;
				}
				promptScreen.setEnabled(true);
				// A saved row brings the prompt back where the user left it.
				if (savedPositions[stackDepth] != 0)
					promptScreen.setSelectedIndex(savedPositions[stackDepth], false);
				screen.focus = promptScreen;
				// Prompts hide the bars: wasLayout false disables them below in modes 0 and 2.
				wasLayout = false;
				addMenu(target, null, null, false, false);
				break;
			case 29:
				// Forms are rebuilt on forward entry and reused when returning, so edits survive a
				// trip to another screen.
				if ((settingsForm == null) || (backward == 0))
				{
					settingsForm = new Form(Settings.settingsCommand.getLabel());
					settingsForm.addCommand(Settings.saveSettingsCommand);
					settingsForm.addCommand(Settings.backCommand);
					// The page is stored so applyForm reads the form with the same layout.
					Settings.buildMenu(settingsForm, settingsMenu = arg);
					settingsForm.setCommandListener(this);
				}
				Settings.display.setCurrent(settingsForm);
				break;
			case 30:
				if ((sendForm == null) || (backward == 0))
				{
					sendForm = new Form(Settings.sendCommand.getLabel());
					StringItem item;
					if (arg == 4)
						item = new StringItem(null, Settings.emailLabel + ":");
					else
						item = new StringItem(null, Settings.phoneLabel + ":");
					sendForm.append(item);
					// The field order in sendForm (label, text, label, text) fixes indices 1
					// and 3, which commandAction reads back with get(1) and get(3).
					TextField field = new TextField(Settings.EMPTY, arg == 4 ? Settings.emailRecipient : Settings.phoneRecipient, 128, TextField.EMAILADDR);
					sendForm.append(field);
					StringItem messageLabel = new StringItem(null, "Message:");
					sendForm.append(messageLabel);
					TextField messageField = new TextField(Settings.EMPTY, Settings.messageBody, 512, TextField.ANY);
					sendForm.append(messageField);
					sendForm.addCommand(Settings.sendMessageCommand);
					sendForm.addCommand(Settings.clearCommand);
					sendForm.addCommand(Settings.backCommand);
					sendForm.setCommandListener(this);
				}
				Settings.display.setCurrent(sendForm);
				break;
			case 31:
				if ((searchForm == null) || (backward == 0))
				{
					switch (arg)
					{
					case 2:
						{
							searchForm = new Form("Search");
							searchForm.addCommand(Settings.searchCommand);
							searchForm.addCommand(Settings.backCommand);
							StringItem item = new StringItem(null, "Add a feed by searching for matches that contain:");
							searchForm.append(item);
							// Search layout: prompt, text (index 1), label, url-only choice (index
							// 3).
							TextField field = new TextField(Settings.EMPTY, searchText, 64, 0);
							searchForm.append(field);
							StringItem urlOnlyLabel = new StringItem(null, "Only in feed url");
							searchForm.append(urlOnlyLabel);
							ChoiceGroup group;
							(group = new ChoiceGroup(Settings.choiceLabel, ChoiceGroup.MULTIPLE)).append(Settings.yesCommand.getLabel(), null);
							group.setSelectedIndex(0, onlyUrlFlag);
							searchForm.append(group);
							break;
						}
					case 3:
					case 4:
					case 5:
						{
							searchForm = new Form("Add");
							searchForm.addCommand(Settings.createFeedCommand);
							searchForm.addCommand(Settings.backCommand);
							String prompt;
							switch (arg)
							{
							case 3:
								prompt = "Enter a keyword to create a custom, filtered news feed:";
								break;
							case 4:
								prompt = "Enter stock symbols (separated by ',') to create a stock-quote feed:";
								break;
							default:
								prompt = "Enter a US ZIP code to create a custom weather feed:";
								break;
							}
							StringItem item = new StringItem(null, prompt);
							searchForm.append(item);
							// Keyword, stock and weather layout: prompt, text (index 1), and for
							// keywords a label and source choice (index 3); weather takes digits
							// only.
							TextField field = new TextField(Settings.EMPTY, Settings.EMPTY, 128, arg != 5 ? TextField.ANY : TextField.NUMERIC);
							searchForm.append(field);
							if (arg == 3)
							{
								StringItem sourceLabel = new StringItem(null, "Select source:");
								searchForm.append(sourceLabel);
								ChoiceGroup group;
								(group = new ChoiceGroup(Settings.choiceLabel, Settings.choiceType)).append("Google News", null);
								group.append("Yahoo! News", null);
								searchForm.append(group);
							}
							break;
						}
					case 6:
						{
							searchForm = new Form("Add");
							searchForm.addCommand(Settings.createFeedCommand);
							searchForm.addCommand(Settings.backCommand);
							// Job layout: prompt, label, keywords (index 2), label, location
							// (index 4).
							StringItem item = new StringItem(null, "Enter keywords and a location to create a custom job search feed from indeed.com:");
							searchForm.append(item);
							StringItem keywordsLabel = new StringItem(null, "Keywords:");
							searchForm.append(keywordsLabel);
							TextField field = new TextField(Settings.EMPTY, Settings.EMPTY, 128, 0);
							searchForm.append(field);
							StringItem locationLabel = new StringItem(null, "City, State, ZIP:");
							searchForm.append(locationLabel);
							TextField locationField = new TextField(Settings.EMPTY, Settings.EMPTY, 128, TextField.ANY);
							searchForm.append(locationField);
							break;
						}
					case 7:
						{
							searchForm = new Form("Add");
							searchForm.addCommand(Settings.createFeedCommand);
							searchForm.addCommand(Settings.backCommand);
							// Address layout: prompt, label, url (index 2), label, name (index 4).
							StringItem item = new StringItem(null, "Add a feed by entering its url and name:");
							searchForm.append(item);
							StringItem urlLabel = new StringItem(null, "Feed url:");
							searchForm.append(urlLabel);
							TextField field = new TextField(Settings.EMPTY, "http://", 512, TextField.URL);
							searchForm.append(field);
							StringItem nameLabel = new StringItem(null, "Feed name (optional):");
							searchForm.append(nameLabel);
							TextField nameField = new TextField(Settings.EMPTY, Settings.EMPTY, 64, TextField.ANY);
							searchForm.append(nameField);
							break;
						}
					default:
						break;
					}
					searchForm.setCommandListener(this);
				}
				Settings.display.setCurrent(searchForm);
				break;
			case 33:
				{
					folderForm = new Form(Settings.newFolderCommand.getLabel());
					folderForm.addCommand(Settings.okCommand);
					folderForm.addCommand(Settings.backCommand);
					StringItem item = new StringItem(null, "New folder name:");
					folderForm.append(item);
					TextField field = new TextField(Settings.EMPTY, Settings.EMPTY, 64, 0);
					folderForm.append(field);
					StringItem parentLabel = new StringItem(null, "Parent folder:");
					folderForm.append(parentLabel);
					ChoiceGroup group;
					(group = new ChoiceGroup(Settings.choiceLabel, ChoiceGroup.EXCLUSIVE)).append(selected.label, null);
					group.append("(root folder)", null);
					group.setSelectedIndex(0, true);
					folderForm.append(group);
					folderForm.setCommandListener(this);
					Settings.display.setCurrent(folderForm);
					break;
				}
			default:
				break;
		}
		// Canvas screens (below 29) get their bars refreshed; forms only leave the canvas
		// disabled.
		if (target < 29)
		{
			if (wasLayout)
				refreshLayout();
			if ((layoutMode == 0) || (layoutMode == 2))
			{
				mainList.setEnabled(wasLayout);
				contentList.setEnabled(wasLayout);
			}
		}
		screen.setEnabled(false);
		if (target < 29)
			screen.repaint();

		// refresh the start of today once an hour
		int now = (int)(System.currentTimeMillis() / 1000L);
		// The stored time is in seconds, so the day start is refreshed at most once
		// per 3600 seconds. A value of -1 forces the first refresh.
		if ((Settings.lastLogTime == -1) || (now - Settings.lastLogTime > 3600))
		{
			Settings.lastLogTime = now;
			TextBuilder dayStart = new TextBuilder(20);
			Settings.appendDayStart(Settings.lastLogTime, (byte)4, dayStart);
			String dayText;
			Settings.todayStart = Settings.parseDate((dayText = dayStart.toString()).getBytes(), dayText.length(), (byte)3);
		}
	}

	/**
	 * Rebuilds the top bar for the current screen: the flight icon, the unread count and the
	 * breadcrumb, then places the breadcrumb between icon and count. Nothing is rebuilt in layout
	 * modes 1 and 3.
	 */
	public final void refreshLayout()
	{
		if ((layoutMode == 1) || (layoutMode == 3))
			return;
		BookmarkStore store = session.feedTable;
		Item item = null;
		int current;
		// Picker screens and screen 12 show no count.
		int showCount = ((current = screenStack[stackDepth]) != 12) && (current != 7) && (current != 8) && (current != 9) && (current != 13) && (current != 25) ? 1 : 0;
		int allFeeds;
		// The all-articles list in mode 2 has no single feed, so no item is looked up.
		if ((allFeeds = (current == 3) && (Settings.mode == 2) ? 1 : 0) == 0)
			item = getSelectedItem();
		TextBuilder title = new TextBuilder(64);
		if (!Settings.flightMode)
			title.appendString(Settings.flightIcon);
		else
			title.appendString("<img s=\"/g16.png\" o=\"0\"/>");
		titleBar.recycle(false);
		titleBar.setup((byte)1, title, 0, 0, 0, null);
		mainList.contentHeight = titleBar.height + 1;
		int unread = 0;
		boolean[] overflow = new boolean[1];
		if ((current != 2) && (allFeeds == 0))
		{
			// A per-feed count above 50 is shown as "50+". overflow lets countUnread report
			// the same overflow for the total count.
			if ((item != null) && ((unread = item.quantity) > 50))
			{
				unread = 50;
				overflow[0] = true;
			}
		}
		else if (store != null)
			unread = store.countUnread(-1, overflow);
		TextBuilder count = new TextBuilder(32);
		if ((unread > 0) && (showCount != 0))
		{
			count.appendString("<color f=\"n\"/>");
			count.appendInt(unread);
			if (overflow[0])
				count.appendChar('+');
		}
		bodyBar.recycle(false);
		bodyBar.setup((byte)1, count, 8, 0, 0, null);
		infoBar.deleteChars(-1);
		String label = null;
		if ((item != null) && (current >= 3))
			label = item.label;
		switch (current)
		{
			case 2:
				infoBar.setText(Settings.feedsLabel);
				break;
			case 3:
				if (Settings.mode < 2)
				{
					ArticleStore articles = session.recordStore;
					NewsRecord feed;
					// A missing feed returns early, leaving the breadcrumb empty and the bars
					// unplaced.
					if ((feed = (NewsRecord)store.getItem(store.indexOfKey(articles.key, !articles.reversed ? 1 : 2))) == null)
						return;
					if (!feed.selected)
						infoBar.setText(feed.label);
					else
						infoBar.setText("Loading articles...");
				}
				else
					infoBar.setText(Settings.feedsLabel);
				break;
			case 4:
				infoBar.setText(label);
				infoBar.setText(Settings.articleLabel);
				break;
			case 5:
				if (viewList.articleId != 0L)
				{
					infoBar.setText(label);
					infoBar.setText(Settings.articleLabel);
					infoBar.setText(Settings.fullStoryLabel);
				}
				break;
			case 7:
			case 8:
				infoBar.setText("Select feed(s) to add");
				break;
			case 9:
				infoBar.setText("Select feed(s) to remove");
				break;
			case 12:
				infoBar.setText("Select a contact to send to");
				break;
			case 13:
				infoBar.setText("Select folder to save feed(s) to");
				break;
			default:
				break;
		}
		// The count is centred against the title: title height 20 and count height 12 add 5.
		bodyBar.top += (titleBar.height - bodyBar.height >> 1) + 1;
		infoBar.left = titleBar.width;
		if (infoBar.top <= 0)
			infoBar.top = (titleBar.height - infoBar.height >> 1) + 1;
		// The breadcrumb gets what is left of the screen: 240 wide, with a title 30 and a count
		// 20, leaves 190.
		infoBar.width = (short)(GameCanvas.screenWidth - titleBar.width - (showCount != 0 ? bodyBar.width : (short)0));
		if (infoBar.height > mainList.contentHeight)
			mainList.contentHeight = infoBar.height;
		infoBar.truncateItems();
	}

	/**
	 * Keeps a command that is already shown from being removed, and queues it for adding only when
	 * it is not on the canvas yet.
	 */
	private void addCommand(Command paramCommand)
	{
		currentCommands.remove(paramCommand);
		if (!screen.cache.containsKey(paramCommand))
			pendingCommands.add(paramCommand);
	}

	/**
	 * Syncs the screen's commands with screen.cache. With a null command, the full set for screen
	 * screenId is rebuilt: everything cached is marked for removal, and addCommand rescues what
	 * stays. Otherwise one toggle pair is updated: visible shows the pair, and useCommand picks
	 * command over otherCommand.
	 */
	public final void addMenu(int screenId, Command command, Command otherCommand, boolean visible, boolean useCommand)
	{
		ObjectList toAdd = pendingCommands;
		ObjectList toRemove = currentCommands;
		Hashtable menuHashtable = screen.cache;
		toAdd.clear();
		toRemove.clear();
		if (command == null)
		{
			// rebuild the whole menu for the screen
			Enumeration onScreen = menuHashtable.elements();
			while (onScreen.hasMoreElements())
				toRemove.add(onScreen.nextElement());
			switch (screenId)
			{
			case 2:
				addCommand(Settings.markReadCommand);
				addCommand(Settings.updateCommand);
				addCommand(Settings.markAllReadCommand);
				addCommand(Settings.deleteCommand);
				addCommand(Settings.settingsCommand);
				addCommand(Settings.helpCommand);
				addCommand(Settings.closeCommand);
				break;
			case 3:
				addCommand(Settings.markReadCommand);
				addCommand(Settings.updateCommand);
				addCommand(Settings.markAllReadCommand);
				addCommand(Settings.deleteCommand);
				addCommand(Settings.sendCommand);
				addCommand(Settings.laterCommand);
				if (Settings.mode == 2)
					addCommand(Settings.settingsCommand);
				if (Settings.mode == 2)
				{
					addCommand(Settings.closeCommand);
					break;
				}
				addCommand(Settings.backCommand);
				break;
			case 4:
			case 5:
			case 6:
				{
					RichTextView focused;
					if (((focused = screen.focus.getItem(0)) != null) && (focused.linkCount() > 0))
					{
						if (!focused.scanned)
							addCommand(Settings.linksCommand);
						else
							addCommand(Settings.exitLinksCommand);
					}
					if ((screenId == 4) || (viewList.articleId != 0L))
					{
						addCommand(Settings.nextCommand);
						addCommand(Settings.previousCommand);
					}
					addCommand(Settings.updateCommand);
					addCommand(Settings.markAllReadCommand);
					addCommand(Settings.deleteCommand);
					addCommand(Settings.sendCommand);
					addCommand(Settings.laterCommand);
					addCommand(Settings.openArticleCommand);
					addCommand(Settings.backCommand);
					break;
				}
			case 7:
			case 8:
			case 9:
			case 13:
			case 25:
				{
					Command okCommand = Settings.okCommand;
					// With more than one folder the subscribe screens show next step instead of
					// OK, because a folder choice follows.
					if (((screenId == 7) || (screenId == 8)) && (session.feedTable.countRoots() > 1))
						okCommand = Settings.nextStepCommand;
					addCommand(Settings.selectCommand);
					addCommand(okCommand);
					addCommand(Settings.backCommand);
					break;
				}
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				{
					int inRange;
					// A yes/no prompt (menu 10) offers only yes and no; the help prompt (menu 11)
					// has no select.
					if (((inRange = (screenId >= 14) && (screenId <= 22) ? 1 : 0) != 0) && (promptScreen.menuType == 10))
					{
						addCommand(Settings.yesCommand);
						addCommand(Settings.noCommand);
						break;
					}
					if ((inRange == 0) || (promptScreen.menuType != 11))
						addCommand(Settings.selectCommand);
					addCommand(Settings.backCommand);
					if (screenId == 23)
						addCommand(Settings.closeCommand);
					break;
				}
			default:
				break;
			}
		}
		else
		{
			// Both commands of the pair are marked for removal; the one to show is then taken back
			// out by addCommand, so it stays without being re-added.
			if (menuHashtable.containsKey(command))
				toRemove.add(command);
			if ((otherCommand != null) && menuHashtable.containsKey(otherCommand))
				toRemove.add(otherCommand);
			if (visible)
			{
				if (!useCommand && (otherCommand != null))
					addCommand(otherCommand);
				else
					addCommand(command);
			}
		}
		int removeCount = toRemove.size;
		int addCount;
		// Removals run before additions, and the cache is updated with each, so it always matches
		// the canvas.
		if (((addCount = toAdd.size) == 0) && (removeCount == 0))
			return;
		Object[] items = toRemove.items;
		for (int k = 0; k < removeCount; k++)
		{
			Command cmd = (Command)items[k];
			screen.removeCommand(cmd);
			menuHashtable.remove(cmd);
		}
		items = toAdd.items;
		for (int k = 0; k < addCount; k++)
		{
			Command cmd = (Command)items[k];
			screen.addCommand(cmd);
			menuHashtable.put(cmd, cmd);
		}
	}
}
