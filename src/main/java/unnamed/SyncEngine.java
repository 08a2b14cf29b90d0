/*
 * Runs background syncing for the app. UI code calls queueRequest, which sends each request by its
 * flag code to one of three queues: the engine's own TaskQueue, the feed SyncWorker or the
 * bookmark SyncWorker. Worker threads started by start() drain those queues; engine threads in
 * run() turn each request into an HTTP POST built by buildUrl and buildBody. syncFeeds parses the
 * gzip XML reply and fetchFullStory caches full stories, both writing into the shared stores,
 * index and caches, and results reach the screen through notifyListener. All engine threads watch
 * the static runState list, which stop and restart make non-empty to end them.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Background sync engine that performs all network and storage operations via background threads.
 */
public final class SyncEngine implements Runnable {
    //-- Fields -----------------------------------------------------------------

    public static MIDlet midlet;
    /**
     * Article storage, bound to the index by rebuildIndex through initTable; its key is compared
     * with feed IDs to decide whether new articles belong to the feed on screen.
     */
    public ArticleStore recordStore;
    /**
     * Created only by rebuildIndex, so it is null until the first flag-1 request has run; code
     * that reads and updates records synchronizes on this object.
     */
    public RecordIndex index;
    /**
     * Feed tree (store kind 2); setOffline toggles its filtering, and syncFeeds merges server feed
     * lists into it.
     */
    public BookmarkStore feedTable;
    /**
     * Category tree, cleared and refilled from each browse reply (flag 31).
     */
    public BookmarkStore categoryTable;
    /**
     * Search results (flag 32), cleared before each parse and given a placeholder entry when
     * nothing was found.
     */
    public BookmarkStore bookmarkTable;
    /**
     * Appended as the v parameter of every URL by buildUrl.
     */
    public String version;
    /**
     * Receiver of every callback; notifyListener calls it without a null check, so it must be set
     * before any path that notifies unguarded.
     */
    public NewsScreen listener;
    /**
     * Worker for feed-table requests (flags 2 to 17 and 53) and for the content checks queued by
     * parseChannel.
     */
    public SyncWorker feedQueue;
    /**
     * Worker for flags 45 and 47 to 50; it is marked as a helper right after it is built.
     */
    public SyncWorker bookmarkQueue;
    /**
     * True when the stored username still equals "f2_first_time" at construction; only then are
     * provisioned credentials copied in.
     */
    public boolean firstRun;
    /**
     * Queue drained by run(); image requests (flags 37 to 40) are enqueued with a true third
     * argument and removed with all set in dispatch.
     */
    private TaskQueue engineQueue;
    /**
     * Last value given to setOffline; it is false while the constructor runs, so the feed table
     * starts unfiltered.
     */
    private boolean suspended;

    /**
     * Stop signal shared by engine threads: each run() keeps the list it saw at the start and
     * quits once that list holds any element.
     */
    private static ObjectList runState;

    /*--- Methods -------------------------------------------------------------------------------*/

    public SyncEngine() {
        // Queues and stores are built before settings load, because clearData below closes and
        // clears the tables and the feed worker's queue.
        engineQueue = new TaskQueue(this);
        feedTable = new BookmarkStore(2, this, false);
        categoryTable = new BookmarkStore(7, this, false);
        bookmarkTable = new BookmarkStore(8, this, true);
        new BookmarkStore(25, this, true);
        recordStore = new ArticleStore();
        feedTable.setFiltered(suspended);
        feedQueue = new SyncWorker(this);
        bookmarkQueue = new SyncWorker(this);
        bookmarkQueue.helper = true;
        // When loadSettings returns true, clearData(true) wipes feeds and categories without
        // rebuilding the index, which does not exist yet. The settings are then written back with
        // the bookmark store's next ID and default name.
        if (Settings.loadSettings(false, false, null, null)) {
            clearData(true);
            Settings.saveSettings(BookmarkStore.nextId, BookmarkStore.defaultName);
        }

        // Copy provisioning settings
        firstRun = Settings.username.equals("f2_first_time");
        // App properties that are missing, empty or still "fr_user" or "fr_pass" leave the stored
        // username and password unchanged.
        if (firstRun) {
            String provValue;

            if ((provValue = midlet.getAppProperty("Username")) != null && provValue.length() > 0
                    && !provValue.equals("fr_user")) {
                Settings.username = provValue;
            }
            if ((provValue = midlet.getAppProperty("Password")) != null && provValue.length() > 0
                    && !provValue.equals("fr_pass")) {
                Settings.password = provValue;
            }

            // Encrypt the password with our public RSA key
            if (Settings.password.length() > 0) {
                ExposedByteArrayOutputStream passOut;

                passOut = new ExposedByteArrayOutputStream(Settings.password.length());
                try {
                    byte[] passData;
                    String passText;

                    // The password text is decoded as Base64 first, and the decoded bytes become
                    // the string passed to encryptPassword. If either step throws,
                    // Settings.password keeps the raw provisioned text.
                    passData = Settings.password.getBytes();
                    Settings.decodeBase64(passOut, passData, passData.length, false);

                    passText = new String(passOut.getBuffer(), 0, passOut.size());
                    Settings.password = Settings.encryptPassword(passText);
                } catch (Exception ohno) {
                    // Error encrypting password
                }
            }
        }
    }

    //-- Background thread ------------------------------------------------------

    /**
     * Sets the listener used to receive callbacks
     */
    public final void setListener(int listenTo, NewsScreen object) {
        // Only the screen is stored; listenTo is not used.
        this.listener = object;
    }

    public final void setOffline(boolean suspend) {
        // The null check covers calls made before the feed table has been built.
        this.suspended = suspend;
        if (feedTable != null) {
            feedTable.setFiltered(suspend);
        }
    }

    /**
     * Starts up worker threads
     */
    public final boolean start() {
        int threads;

        // Each start makes a fresh stop list, which the threads created below read when their
        // run() begins.
        runState = new ObjectList();
        // One engine thread per Settings.threadCount, plus one thread each for the feed and
        // bookmark workers. With a thread count of 0, nothing drains engineQueue.
        for (threads = 0; threads < Settings.threadCount; threads++) {
            new WorkerThread(this).start();
        }
        new WorkerThread(feedQueue).start();
        new WorkerThread(bookmarkQueue).start();
        // Queues flag 1 for screen 0, so the first free engine thread loads the tables, rebuilds
        // the index and tells the screen which list to show.
        queueRequest(0, 1, 0, 0, null, null, null, false, 0);
        return true;
    }


    /**
     * Stops the current worker threads and starts new ones
     */
    public final void restart() {
        int threads;

        // Pending engine requests are dropped, then the old list is made non-empty so running
        // engine threads end at their next check. A new list is installed for the replacement
        // threads. The feed and bookmark worker threads are left running.
        engineQueue.clear();
        runState.add(new Object());
        runState = new ObjectList();
        for (threads = 0; threads < Settings.threadCount; threads++) {
            new WorkerThread(this).start();
        }
    }

    /**
     * Stops worker threads
     */
    public final void stop() {
        engineQueue.clear();
        // Engine threads see the stop at their next check of the list; the whole feed table is
        // then saved (null item, true).
        runState.add(new Object());
        feedTable.save((Item) null, true);
    }

    /**
     * Rebuilds the indexes and bookmark lists
     */
    public final void rebuildIndex(boolean cold) {
        Item newsNode;

        // Both tables are reloaded before a new index is built; cold is passed straight to
        // index.load and is true only when clearData rebuilds.
        feedTable.load();
        categoryTable.load();

        index = new RecordIndex(this, (byte) 0, (byte) 0);
        index.load(-1, cold);
        // The items returned by getItem(1) and getItem(2) take their isNew flag from the index:
        // the first when there are no clippings, the second when history is empty or flag 0 of its
        // entry 0 is set.
        if ((newsNode = feedTable.getItem(1)) != null) {
            newsNode.isNew = (index.clippings.size == 0);
        }
        if ((newsNode = feedTable.getItem(2)) != null) {
            newsNode.isNew = (index.history.size == 0
                    || index.history.isFlagSet(0, 0));
        }

        // The article store is pointed at the new index; in mode 2 it is also opened with key 0.
        recordStore.initTable(index);
        if (Settings.mode == 2) {
            recordStore.open(0L, false);
        }
    }

    //-- Main engine ------------------------------------------------------------

    /**
     * Adds a sync request to the queue
     */
    public final void queueRequest(int screen, int flags, long id1, long id2, String firstTitle,
                                   String extraTitle, Object extraData, boolean special, int priority) {
        Record request;
        boolean fromList;

        // Arguments are packed into a Record under other names: screen goes to count, id1 to size,
        // id2 to position, the titles to title and body, extraData to payload, special to selected
        // and priority to kind. Later code reads them by those field names.
        request = new Record();
        request.count = screen;
        request.flags = flags;
        request.size = id1;
        request.position = id2;
        request.title = firstTitle;
        request.body = extraTitle;
        request.selected = special;
        request.payload = extraData;
        request.kind = priority;

        // The flag-23 notice to screen 27 is sent only outside flight mode and when a listener is
        // set.
        fromList = (!Settings.flightMode && listener != null);

        if (fromList && flags == 23) {
            notifyListener(27, 3, flags, id1, 0, null, null);
        }

        // Routing by flag: feed-table flags go to feedQueue and 45 and 47 to 50 to bookmarkQueue.
        // Flags 33 and 34 expand here into per-article requests, 35 may be dropped here, and every
        // other flag falls through to engineQueue.
        switch (flags) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 53:
                feedQueue.enqueue(request);
                return;

            case 33:
            case 34:
                int startIdx, endIdx;
                ArticleStore store;
                int limit;
                boolean minimal;
                int recSize;
                int pos;
                Article article;

                store = recordStore;
                // Flag 34 keeps only unread articles, and an id2 of 0 keeps only articles whose
                // storyState is 0. So parseChannel's queueRequest(5, 33, feed, 1, ...) asks for
                // every article that has a nonzero ID.
                limit = (flags == 34) ? 1 : 0;
                minimal = id2 == 0;
                article = new Article();
                // The scan holds the index lock. The two appendRecord calls give the positions for
                // id1 and id1 + 1, and the loop walks from the last record down to the first; for
                // example, start 0, end 300 and record size 100 visit 200, 100 and then 0.
                synchronized (index) {
                    startIdx = index.appendRecord(false, id1, true, false, Integer.MAX_VALUE);
                    endIdx = index.appendRecord(false, id1 + 1, true, false, Integer.MAX_VALUE);
                    recSize = index.recordSize;

                    // Scan the feed's articles and queue those that need their content downloaded
                    for (pos = endIdx - recSize; pos >= startIdx; pos -= recSize) {
                        if (store.loadArticle(pos, article, (short) 1426)
                                && article.articleId != 0
                                && (limit == 0 || (limit != 0 && article.unread))
                                && (minimal == false || (minimal != false && article.storyState == 0))) {
                            // Each match becomes a flag-35 request carrying the article ID, the
                            // feed ID, the link and the name. Re-entering queueRequest sends it
                            // through the cache check of case 35 before it reaches engineQueue.
                            queueRequest(5, 35, article.articleId, id1, article.link,
                                    article.name, null, false, 0);
                        }
                    }
                }
                return;

            case 35:
                int recordPos;

                // Skip the download if the full story already exists in its cache
                if ((recordPos = index.findRecord(index.timeOffset, id1, 3, id2, false)) > -1
                        && priority == 0) {
                    boolean[] found;

                    found = new boolean[1];
                    Settings.fullCache.getPage("full", id1, 0, found, null);
                    if (found[0] && flags == 35) {
                        return;
                    }
                }
                break;

            case 45:
            case 47:
            case 48:
            case 49:
            case 50:
                bookmarkQueue.enqueue(request);
                return;

            default:
                break;
        }
        // The third argument is true only for image flags 37 to 40, the same range for which
        // dispatch passes all as true.
        engineQueue.enqueue(request, false, (flags >= 37 && flags <= 40));
        return;
    }

    /**
     * Removes matching requests from the list
     */
    public final void dispatch(int kind, long size, boolean hot) {
        boolean all;

        // Removal looks in the queue used by queueRequest for that flag: 45 in bookmarkQueue, 53
        // in feedQueue and every other flag in engineQueue.
        if (kind == 45) {
            bookmarkQueue.queue.removeMatching(kind, size, hot, false);
        } else if (kind == 53) {
            feedQueue.queue.removeMatching(kind, size, hot, false);
        } else {
            all = (kind >= 37 && kind <= 40);
            engineQueue.removeMatching(kind, size, hot, all);
        }
    }

    /**
     * The main background thread which dequeues and processes incoming requests
     * from the main user interface
     */
    public final void run() {
        Record message;     // the current message at the head of the queue
        boolean status;     // last operations's status
        ObjectList state;

        // Engine threads run at the lowest thread priority.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // The list is read once. After restart replaces runState, this thread keeps watching its
        // old list, which restart or stop has made non-empty.
        state = runState;
        // status is set to true once and carried from message to message; only the sync and
        // full-story cases overwrite it.
        status = true;
        try {
            while (state.size == 0) {
                if (listener != null) {
                    // Screen 10 is told the queue length before each wait.
                    notifyListener(10, 3, 0, engineQueue.size(), 0, null, null);
                }

                // Wait for the next incoming request
                message = engineQueue.take();
                // A message taken after the stop signal is not processed, but it is still
                // completed below.
                if (state.size == 0) {
                    // While the queue is paused, every message except flag 44 waits in 100 ms
                    // steps.
                    while (engineQueue.paused && (message.flags != 44)) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ai) {
                        }
                    }

                    // Decode all incoming queued messages
                    switch (message.flags) {
                        case 1:
                            // Flag 1: with a keyed article store, the feed list is shown with the
                            // feed count and 1 or 2 by list mode. Otherwise the article list is
                            // shown with the store size. Screen 1 then gets event 0.
                            rebuildIndex(false);
                            if (listener != null) {
                                if (this.recordStore.key != 0) {
                                    notifyListener(2, 0, 0, this.feedTable.getCount(),
                                            !Settings.listMode ? 1 : 2, null, null);
                                } else {
                                    notifyListener(3, 1, 0, this.recordStore.size(), 0, null, null);
                                }
                                notifyListener(1, 0, 0, 0, 0, null, null);
                            }
                            break;

                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 46:
                        case 51:
                        case 52:
                            if (!Settings.flightMode) {
                                String[] remain;
                                long[] feedKeys;

                                // Feed keys are read once and reused for every page of a
                                // multi-page sync.
                                feedKeys = feedTable.getLeafKeys();
                                remain = new String[1];
                                // Flags 19 to 23 bracket the sync with events 12 and 13 on the
                                // requesting screen. The end event carries 1 when message.sequence
                                // is 0, which syncFeeds sets after each parsed channel.
                                if (message.flags >= 19 && message.flags <= 23) {
                                    notifyListener(message.count, 12, 0, 0, 0, null, null);
                                }
                                status = syncFeeds(message, remain, state, feedKeys);
                                // Posting repeats while a reply leaves a remain key. buildBody
                                // consumes the key and syncFeeds sets it again only from a remain
                                // tag, so a page without one ends the loop. A failure, flight mode
                                // or the stop signal also ends it.
                                while (status && remain[0] != null && !Settings.flightMode
                                        && state.size == 0) {
                                    status = syncFeeds(message, remain, state, feedKeys);
                                }
                                if (message.flags >= 19 && message.flags <= 23) {
                                    notifyListener(message.count, 13, 0, (message.sequence == 0)
                                            ? 1 : 0, 0, null, null);
                                }
                            }
                            break;

                        case 35:
                        case 36:
                            if (!Settings.flightMode) {
                                int pos;

                                // Full stories are fetched only for articles still found in the
                                // index; pos is not used further.
                                if ((pos = index.findRecord(index.timeOffset, message.size, 3, message.position,
                                        false)) > -1) {
                                    status = fetchFullStory(message, state);
                                }
                            }
                            break;

                        case 44:
                            // Flag 44 wipes feeds and categories and, with keepInit false,
                            // rebuilds the index cold.
                            clearData(false);
                            break;

                        default:
                            break;
                    }

                }
                // A failed request with flightModeOnError set switches flight mode on. After that,
                // run skips every sync and full-story case until flight mode is turned off.
                if (!status && !Settings.flightMode && Settings.flightModeOnError) {
                    Settings.flightMode = true;
                    listener.showError(19, "Flight Mode has been turned on due to a network problem.  You can turn it off in Settings or by using its shortcut key.", null);
                }
                // Every message that gets here without an exception is marked complete, whether or
                // not it was processed.
                engineQueue.complete(message);
            }
        } catch (Exception main) {
            // Any exception ends this thread; it is logged only if the thread had not already been
            // told to stop.
            if (state.size == 0) {
                Settings.logError("Engine", main);
            }
        }
    }

    //-- Data access ------------------------------------------------------------

    /**
     * Resets all data and removes cached information
     */
    private void clearData(boolean keepInit) {
        boolean acquire;

        // Work is done when keepInit is set, when there are feeds, or when the session tokens are
        // an empty string. For example, keepInit false, no feeds and tokens "abc" do nothing.
        acquire = ((keepInit || feedTable.getCount() != 0)
                || (Settings.sessionTokens != null
                && Settings.sessionTokens.length() == 0));

        if (acquire) {
            if (listener != null) {
                listener.setBusy(true);
            }
            // Pending feed-worker requests are dropped before the stores are released and closed.
            feedQueue.queue.clear();
            if (this.feedTable == null) {
                this.feedTable.load();
            } else {
                RecordIndex.releaseItems(this.feedTable, this.recordStore);
            }
            RecordIndex.closeStore();
            feedTable.closeStore();
            categoryTable.closeStore();

            // deleteRecordStore throws when a store does not exist; that and any other error is
            // ignored, so a second clear is harmless.
            try {
                RecordStore.deleteRecordStore("bookmarks");
            } catch (Exception am) {
            }
            try {
                RecordStore.deleteRecordStore("browse");
            } catch (Exception ak) {
            }

            feedTable.clear();
            categoryTable.clear();

            // With keepInit false the index is rebuilt cold. The constructor passes true because
            // no index exists yet.
            if (!keepInit) {
                rebuildIndex(true);
            }
            // Session tokens are emptied and tokenValue, which browse URLs carry, is zeroed; the
            // next sync body then sends "&tokens=-1,;".
            Settings.sessionTokens = "";
            Settings.tokenValue = 0;
            if (listener != null) {
                listener.setBusy(false);
            }
        }
    }

    //-- HTTP methods -----------------------------------------------------------

    /**
     * Builds a URL based on this request for use in an HTTP connection
     */
    private void buildUrl(Record request, TextBuilder output) {
        // A fixed host is used unless Settings.hostAddress is set. syncFeeds stores any HostIP
        // response header there, so later URLs go to that host.
        if (Settings.hostAddress.length() == 0) {
            if (Settings.useWelleVex) {
                output.appendString("http://staging.example/feeds/ng");
            } else {
                output.appendString("http://mobile.example/feeds/ng");
            }
        } else {
            output.appendString("http://");
            output.appendString(Settings.hostAddress);
            output.appendString("/feeds/ng");
        }

        // The flag picks the path and its first query parameters. An unknown flag adds no path, so
        // the shared parameters below directly follow the base.
        switch (request.flags) {
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                output.appendString("channel?c=1&im=0");
                break;

            case 31:
                output.appendString("browser?c=1&link=1");
                // A nonzero tokenValue is sent as "-1," followed by the value and a ';'.
                if (Settings.tokenValue != 0) {
                    output.appendString("&tokens=-1,");
                    output.appendLong(Settings.tokenValue);
                    output.appendChar(';');
                }
                break;

            case 32:
                output.appendString("search?max=100");
                if (request.size == 1) {
                    output.appendString("&type=url");
                }
                break;

            case 35:
            case 36:
                output.appendString("content?t=");
                output.appendInt(Settings.contentType);
                break;

            case 37:
            case 38:
            case 39:
                // request.position is used as both width and height; flag 39 also asks for imin=4.
                long size = request.position;
                output.appendString("image?w=");
                output.appendLong(size);
                output.appendString("&h=");
                output.appendLong(size);
                if (request.flags == 39) {
                    output.appendString("&imin=4");
                }
                if (Settings.preferJpeg) {
                    output.appendString("&if=jpeg");
                }
                break;

            case 40:
                output.appendString("image?fav=1");
                break;

            case 41:
                output.appendString("mail?z=1");
                if (!Settings.noQuery) {
                    output.appendString("&q=1");
                }
                break;

            case 46:
                output.appendString("newUser?username=");
                Settings.appendEncoded(output, request.title, false);
                break;

            case 51:
            case 52:
                output.appendString("delicious?duser=");
                Settings.appendEncoded(output, Settings.deliciousUser, false);
                break;

            default:
                break;
        }

        output.appendString("&device=");
        Settings.appendEncoded(output, Settings.deviceId, false);
        // Flag 46 creates a user and already carries the name, so the stored username is left out.
        if (request.flags != 46) {
            output.appendString("&user=");
            Settings.appendEncoded(output, Settings.username, false);
        }
        output.appendString("&v=");
        output.appendString(this.version);

        return;
    }

    //-- RSS methods ----------------------------------------------------------------

    /**
     * Builds the POST body of the request from the settings and request data
     */
    private boolean buildBody(Record request, TextBuilder output, String[] remainingKey) {
        Article article;
        NewsRecord feedNode;
        boolean result;
        int flags;
        int pos;
        int pos1, pos2;
        int category;


        // result stays true except for flag 20 when there is nothing to report; syncFeeds treats
        // false as nothing to send.
        result = true;

        switch (request.flags) {
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                boolean nonremain;
                boolean sendTitle;

                // nonremain is true for the first page of a sync, when no remain key is pending,
                // and also when fetchFullStory passes null.
                nonremain = remainingKey == null || remainingKey[0] == null;
                if (Settings.maxAge != 0) {
                    output.appendString("&t=");
                    output.appendInt(Settings.maxAge);
                }

                sendTitle = true;
                // maxitems is always Settings.maxItems. For flag 23 the feed's stored article
                // count only decides whether its title is sent. Example: maxItems 20, quantity 50
                // and 12 stored gives sendTitle false.
                if (Settings.maxItems != 0) {
                    output.appendString("&maxitems=");
                    pos = Settings.maxItems;
                    if (request.flags == 23
                            && (feedNode = (NewsRecord) feedTable.findItem(request.size, 1, null)) != null) {
                        int begin;
                        int stop;
                        int count;

                        // Dividing the positions for id and id + 1 by recordSize gives record
                        // numbers, and scanRecords counts the records between them.
                        begin = index.appendRecord(false, feedNode.id, true, false,
                                Integer.MAX_VALUE) / index.recordSize;
                        stop = index.appendRecord(false, feedNode.id + 1, true, false,
                                Integer.MAX_VALUE) / index.recordSize;
                        count = index.scanRecords(1024, begin, stop, 0, null);
                        if (count < pos && count < feedNode.quantity) {
                            sendTitle = false;
                        }
                    }
                    output.appendInt(pos);
                }

                // Feed and category edits ride only on the first page, so a continued page never
                // repeats them.
                if (nonremain) {
                    if (request.flags == 21) {
                        if (request.position == 0) {
                            output.appendString("&feedadd=");
                        } else {
                            output.appendString("&feedtype=");
                        }
                        output.appendString(request.title);
                    } else if (request.flags == 22) {
                        output.appendString("&feeddelete=");
                        output.appendString(request.title);
                    } else if (request.flags == 24) {
                        output.appendString("&feedname=");
                        output.appendLong(request.size);
                        // "%0d" is an encoded carriage return that separates the numeric ID from
                        // the encoded name.
                        output.appendString("%0d");
                        Settings.appendEncoded(output, request.title, false);
                    } else if (request.flags == 25) {
                        output.appendString("&catadd=");
                        output.appendLong(request.size);
                        output.appendString("%0d");
                        Settings.appendEncoded(output, request.title, false);
                    } else if (request.flags == 26) {
                        output.appendString("&catdelete=");
                        output.appendString(request.title);
                    } else if (request.flags == 27) {
                        output.appendString("&catname=");
                        output.appendLong(request.size);
                        output.appendString("%0d");
                        Settings.appendEncoded(output, request.title, false);
                    } else if (request.flags == 28) {
                        output.appendString("&clip=");
                        output.appendString(request.title);
                    }
                }

                // The first page of a sync with no stored feeds asks for maxsize 5; every other
                // request asks for 85.
                if (nonremain && feedTable.getCount() == 0) {
                    output.appendString("&maxsize=5");
                } else {
                    output.appendString("&maxsize=85");
                }

                // The remain key is cleared once it is used, so the page loop in run continues
                // only if the reply brings a new one.
                if (!nonremain) {
                    output.ensureCapacity(1024);
                    output.appendString("&remain=");
                    output.appendString(remainingKey[0]);
                    remainingKey[0] = null;
                }

                // tokens always starts with -1, then any session tokens from the last freenews
                // reply, then ';'.
                output.appendString("&tokens=-1,");
                if (Settings.sessionTokens.length() > 0) {
                    output.appendString(Settings.sessionTokens);
                }
                output.appendChar(';');

                // Append optional ID and state parameters
                if (request.flags != 23) {
                    // Flag 29 reports one feed as read through request.size. Flag 30 lists every
                    // item of kind 1 with a positive ID, each followed by Settings.readToken.
                    if (request.flags == 29 || request.flags == 30) {
                        output.appendString("&feedread=");
                        if (request.flags == 29) {
                            output.appendLong(request.size);
                        } else {
                            int feedcount = feedTable.getCount();

                            for (int rex = 0; rex < feedcount; rex++) {
                                Item rson = feedTable.getItem(rex);

                                if (rson.kind == 1 && rson.id > 0) {
                                    output.appendLong(rson.id);
                                    output.appendChar(Settings.readToken);
                                }
                            }
                        }
                    } else {
                        // Other flags append whatever the three index scans write plus
                        // request.title. For flag 20, an unchanged length means nothing to report:
                        // for example 120 before and after gives false, and syncFeeds returns
                        // without sending.
                        int begin = output.length;
                        index.scanRecords(8448, 0, 0, 0, output);
                        index.scanRecords(16640, 0, 0, 0, output);
                        index.scanRecords(65792, 0, 0, 0, output);
                        if (request.title != null) {
                            output.appendString(request.title);
                        }
                        if (request.flags == 20) {
                            result = (begin != output.length);
                        }
                    }
                } else {
                    // Flag 23 sends its one feed as "id,title;", or as "id,;" when the title is
                    // empty or sendTitle is false. Special feeds add nothing.
                    if ((feedNode = (NewsRecord) feedTable.findItem(request.size, 1, null)) != null) {
                        if (!feedNode.isSpecial) {
                            output.appendLong(feedNode.id);
                            output.appendChar(',');
                            if (sendTitle && feedNode.title.length() > 0) {
                                output.appendString(feedNode.title);
                            }
                            output.appendChar(';');
                        }
                    }
                }
                break;

            case 31:
                output.appendString("&t=1");
                break;

            case 32:
                output.appendString("&key=");
                Settings.appendEncoded(output, request.title, false);
                break;

            case 35:
            case 36:
                // Full-story requests carry the feed ID from position and the link from title,
                // plus the article name when body is non-empty.
                output.appendString("&f=");
                output.appendLong(request.position);
                output.appendString("&url=");
                Settings.appendEncoded(output, request.title, false);

                if (request.body.length() > 0) {
                    output.appendString("&title=");
                    Settings.appendEncoded(output, request.body, false);
                }
                break;

            case 37:
            case 38:
            case 39:
                String url = request.title;

                output.appendString("&url=");
                Settings.appendEncoded(output, url, false);
                break;

            case 40:
                output.appendString(request.title);
                break;

            case 41:
                // Flag 41 with an article ID loads the stored article under the index lock and
                // then sends its title, link, feed label and description. Nothing is sent if the
                // article or its feed is not found. With size 0, payload is sent as the URL.
                if (request.size != 0) {
                    pos1 = 0;
                    article = new Article();
                    synchronized (index) {
                        if ((pos2 = index.findRecord(index.timeOffset, request.size, 3,
                                request.position,
                                false)) > -1
                                && this.recordStore.loadArticle(pos2, article, (short) 1536)) {
                            pos1 = 1;
                        }
                    }

                    if (pos1 != 0) {
                        output.ensureCapacity(2048);
                        if ((category = this.feedTable.indexOfKey(article.feedKey, 1)) != -1) {
                            feedNode = (NewsRecord) this.feedTable.getItem(category);
                            output.appendString("&title=");

                            Settings.appendEncoded(output, article.name, false);
                            output.appendString("&url=");
                            Settings.appendEncoded(output, article.link, false);
                            output.appendString("&f=");
                            Settings.appendEncoded(output, feedNode.label, false);

                            output.appendString("&d=");
                            Settings.appendEncoded(output, article.getDescription().toString(),
                                    false);
                        }
                    }
                } else {
                    output.appendString("&url=");
                    Settings.appendEncoded(output, (String) request.payload, false);
                }

                // Every flag-41 request ends with the address and a message, which is empty when
                // body is null.
                output.appendString("&address=");
                Settings.appendEncoded(output, request.title, false);

                output.appendString("&msg=");
                if (request.body != null) {
                    Settings.appendEncoded(output, request.body, false);
                }
                break;

            case 46:
                // The new password goes out in the stored form of the login password
                output.appendString("&password=");
                // If encryption throws, the password parameter goes out empty.
                try {
                    Settings.appendEncoded(output, Settings.encryptPassword(request.body), false);
                } catch (Exception e) {
                }

                output.appendString("&email=");
                Settings.appendEncoded(output, (String) request.payload, false);
                output.appendString("&defaults=true");

                // Convert the raw timezone offset to hours and map it to a zone index
                try {
                    TimeZone viewfinder;
                    int offset;

                    // getRawOffset gives milliseconds, so any value outside ±24 is turned into
                    // whole hours with truncation. Example: -18000000 ms gives -5, which maps to
                    // zone 14; +19800000 ms gives 5, which maps to 39. Unlisted hours keep 25, as
                    // hour 0 does.
                    viewfinder = TimeZone.getDefault();
                    offset = viewfinder.getRawOffset();
                    if (offset < -24 || offset > 24) {
                        offset = offset / (1000 * 60 * 60);
                    }

                    flags = 25;
                    switch (offset) {
                        case -11:
                            flags = 1;
                            break;
                        case -10:
                            flags = 3;
                            break;
                        case -9:
                            flags = 5;
                            break;
                        case -8:
                            flags = 6;
                            break;
                        case -7:
                            flags = 8;
                            break;
                        case -6:
                            flags = 11;
                            break;
                        case -5:
                            flags = 14;
                            break;
                        case -4:
                            flags = 19;
                            break;
                        case -3:
                            flags = 21;
                            break;
                        case -2:
                            flags = 22;
                            break;
                        case -1:
                            flags = 24;
                            break;
                        case 0:
                            flags = 25;
                            break;
                        case 1:
                            flags = 29;
                            break;
                        case 2:
                            flags = 30;
                            break;
                        case 3:
                            flags = 34;
                            break;
                        case 4:
                            flags = 37;
                            break;
                        case 5:
                            flags = 39;
                            break;
                        case 6:
                            flags = 42;
                            break;
                        case 7:
                            flags = 44;
                            break;
                        case 8:
                            flags = 45;
                            break;
                        case 9:
                            flags = 50;
                            break;
                        case 10:
                            flags = 54;
                            break;
                        case 11:
                            flags = 58;
                            break;
                        case 12:
                            flags = 59;
                            break;
                        case 13:
                            flags = 64;
                            break;
                        case 14:
                            flags = 65;
                            break;
                        default:
                            break;
                    }
                    // The zone index overwrites request.size, which gmt then sends. If anything
                    // above throws, request.size keeps its earlier value.
                    request.size = flags;
                } catch (Exception ie) {
                }

                output.appendString("&gmt=");
                output.appendLong(request.size);

                // Send the user name encrypted with our public RSA key
                output.appendString("&hash=");
                BigInt hashModulus;
                BigInt hashExponent;

                // The title bytes go through RsaCipher with this modulus and exponent 17, and the
                // result is Base64-encoded and then URL-encoded. Any exception leaves hash empty.
                hashModulus = new BigInt(
                        "93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
                hashExponent = new BigInt("17");
                try {
                    ValuePair keyVal;
                    RsaCipher rsaCipher;
                    byte[] plain, encrypted;

                    keyVal = new ValuePair(false, hashModulus, hashExponent);
                    rsaCipher = new RsaCipher();
                    rsaCipher.setKey(keyVal);

                    plain = request.title.getBytes();
                    encrypted = rsaCipher.process(plain, 0, plain.length);
                    Settings.appendEncoded(output, new String(Base64Encoder.encode(encrypted)), false);
                } catch (Exception ad) {
                }
                break;

            case 51:
            case 52:
                output.appendString("&dpw=");
                // Settings.deliciousPassword is sent in the same form as the login password; it is
                // empty if encryption throws.
                try {
                    Settings.appendEncoded(output, Settings.encryptPassword(Settings.deliciousPassword), false);
                } catch (Exception e) {
                }

                // Get list of bookmarks OR add new
                if (request.flags == 52) {
                    output.appendString("&list=1");
                } else {
                    // For flag 51 with an article ID, the stored article's link is sent if it is
                    // found. Title, notes and tag come from the request, and a nonzero position
                    // adds noshare.
                    if (request.size != 0) {
                        synchronized (index) {
                            article = new Article();
                            if ((pos2 = index.findRecord(index.timeOffset, request.size, 3,
                                    request.position,
                                    false)) > -1
                                    && this.recordStore.loadArticle(pos2, article, (short) 1280)) {
                                output.appendString("&url=");
                                Settings.appendEncoded(output, article.link, false);
                            }
                        }
                    }

                    output.appendString("&title=");
                    Settings.appendEncoded(output, request.title, false);
                    output.appendString("&notes=");
                    Settings.appendEncoded(output, request.body, false);
                    output.appendString("&tag=");
                    Settings.appendEncoded(output, (String) request.payload, false);
                    if (request.position != 0) {
                        output.appendString("&noshare");
                    }
                }
                break;

            default:
                break;
        }

        // The stored login password goes out as epw for every flag except 46 and 51, and every
        // body ends with fmt=gzip.
        if (request.flags != 46 && request.flags != 51) {
            output.appendString("&epw=");
            Settings.appendEncoded(output, Settings.password, false);
        }

        output.appendString("&fmt=gzip");
        return result;
    }

    /**
     * Called by the XML parser after some data has been processed
     */
    public final void onProgress(int length, int parsed, Object extra) {
        Record request;

        // extra must be the Record that syncFeeds registered through parser.setListener. The
        // percentage is parsed * 100 / length, so 500 of 2000 gives 25; a zero length reports 0.
        if (listener != null) {
            request = (Record) extra;
            notifyListener(request.count, 10, request.flags, request.size, length > 0 ? parsed * 100 / length : 0,
                    request.title, null);
        }
        return;
    }

    //-- Article methods --------------------------------------------------------------------

    /**
     * Marks an article as seen by updating its content marker
     */
    public final void markSeen(long articleId) {
        int recordId;

        // Under the index lock, story state 2 is written and the index saved. An unknown ID
        // changes nothing, but the broadcast below still happens.
        synchronized (index) {
            if ((recordId = index.findRecord(index.timeOffset, articleId, 3, 0, false)) > -1) {
                index.updateAt(recordId, index.storyStateOffset, 2);
                index.save();
            }
        }

        // Broadcast the change to the listener
        if (this.listener != null) {
            TaskParams params;

            // One TaskParams object is sent twice: first as type 3 to target 3, then, after its
            // fields change, as type 1 to target 4.
            params = new TaskParams();
            params.start = articleId;
            params.target = 3;
            params.type = 3;
            this.listener.handleMessage(params);

            params.target = 4;
            params.type = 1;
            this.listener.handleMessage(params);
        }
        return;
    }

    /**
     * Sends a request to the server and processes the XML response
     */
    private boolean syncFeeds(Record request, String[] remainingKey, ObjectList state,
                              long[] feedKeys) {
        Article article;
        DataOutputStream dataOut;
        ExposedByteArrayOutputStream channelBuffer;
        ExposedByteArrayOutputStream artbuff;
        GzipReader gzipper;
        XmlParser parser;
        InputStream input;
        OutputStream xml;
        HttpConnection http;
        TextBuilder url;
        TextBuilder text;
        TextBuilder decodeBuffer;
        TextBuilder tags;
        String value;
        boolean result;
        boolean browseRequest, match, imageRequest;
        int continued;
        int count1;
        int offset1, offset2;
        int status;
        int token;

        article = null;
        dataOut = null;
        channelBuffer = null;
        gzipper = null;
        input = null;
        xml = null;
        http = null;
        tags = null;
        result = true;

        // Flag 31 is a browse and 32 a search (match). continued is 1 when this call carries a
        // remain key from the previous page, and flags 37 to 40 are images.
        browseRequest = request.flags == 31;
        match = request.flags == 32;
        continued = (remainingKey != null && remainingKey[0] != null) ? 1 : 0;
        imageRequest = request.flags >= 37 && request.flags <= 40;

        if (listener != null && state.size == 0) {
            notifyListener(request.count, 9, request.flags, request.size, 0, request.title, null);
        }
        // count1 records the last step reached; the generic and out-of-memory error texts include
        // it.
        count1 = 1;
        try {
            url = new TextBuilder(128);
            count1 = 2;
            buildUrl(request, url);
            count1 = 3;
            // The connection is opened before the stop check, so a stopped thread still closes it
            // in finally.
            http = (HttpConnection) Connector.open(url.toString(), Connector.READ_WRITE);
            if (state.size != 0) {
                return false;
            }

            count1 = 4;
            http.setRequestMethod(HttpConnection.POST);
            count1 = 5;
            http.setRequestProperty("Accept", "application/octet-stream,application/x-gzip,"
                    + "text/plain,text/xml,text/html");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            count1 = 6;

            // Build the body of the request with parameters from settings and request
            text = new TextBuilder(128);
            count1 = 7;
            // Nothing to report counts as success. Like every return inside this try, it runs
            // finally but skips the completion events after it.
            if (!buildBody(request, text, remainingKey)) {
                return true;
            }
            count1 = 8;
            if (state.size != 0) {
                return false;
            }

            if (text.length > 0) {
                byte[] data;

                data = text.toString().getBytes();
                count1 = 9;
                http.setRequestProperty("Content-Length", Integer.toString(data.length));
                xml = ((OutputConnection) http).openOutputStream();
                count1 = 10;
                xml.write(data);
                count1 = 11;
                xml.close();
                xml = null;
            }

            // Check HttpConnection return code
            count1 = 12;
            status = http.getResponseCode();
            // 100 is accepted here because the real status is read again after the input stream
            // opens.
            if (status != 200 && status != 100) {
                throw new IOException(Integer.toString(status)
                        + " - " + http.getResponseMessage());
            }
            count1 = 15;

            // Read the host and content length headers
            offset1 = 0;
            offset2 = 0;
            // HostIP redirects later URLs built by buildUrl. Content-Length and
            // Content-Uncompressed both go to the gzip reader, and the second also sizes the
            // parser.
            value = http.getHeaderField("HostIP");
            if (value != null) {
                Settings.hostAddress = value;
            }
            value = http.getHeaderField("Content-Length");
            if (value != null) {
                offset1 = Integer.parseInt(value);
            }
            count1 = 16;
            value = http.getHeaderField("Content-Uncompressed");
            if (value != null) {
                offset2 = Integer.parseInt(value);
            }
            count1 = 17;

            // Verify that the request hasn't been aborted by user
            if (state.size != 0) {
                return false;
            }

            input = ((InputConnection) http).openInputStream();

            // Check again for special HTTP status after a pause
            status = http.getResponseCode();
            // When the status is still 100, headers arrive in the body. They are read byte by byte
            // until CR LF CR LF or the end of the stream, and only bytes above 0 of each group
            // after the first are kept.
            if (status == 100) {
                ExposedByteArrayOutputStream headerBytes;
                boolean more;
                int length1, length2, length3, level;
                int i;

                // Read continued headers as text until an empty line or the end of the stream
                headerBytes = new ExposedByteArrayOutputStream(256);
                more = true;
                while (more) {
                    length2 = length3 = level = 0;
                    if ((length1 = input.read()) == -1 || (length1 == 13
                            && (length2 = input.read()) == 10
                            && (length3 = input.read()) == 13
                            && (level = input.read()) == 10)) {
                        more = false;
                    }
                    headerBytes.write(length1);
                    if (length2 > 0) {
                        headerBytes.write(length2);
                    }
                    if (length3 > 0) {
                        headerBytes.write(length3);
                    }
                    if (level > 0) {
                        headerBytes.write(level);
                    }
                }
                value = new String(headerBytes.getBuffer());
                // Parse special headers from the output string
                if ((i = value.indexOf("HTTP/")) != -1) {
                    // The status is the three characters starting nine past "HTTP/"; for "HTTP/1.1
                    // 200 OK" that is "200".
                    status = Integer.parseInt(value.substring(i + 9, i + 12));
                }
                if ((i = value.indexOf("Content-Length")) != -1) {
                    i = value.indexOf(" ", i) + 1;
                    // A value starts after the first space following the header name and runs to
                    // the next CR, so "Content-Length: 512" followed by CR gives 512.
                    offset1 = Integer.parseInt(value.substring(i,
                            value.indexOf((char) 13, i)));
                }
                if ((i = value.indexOf("Content-Uncompressed")) != -1) {
                    i = value.indexOf(" ", i) + 1;
                    offset2 = Integer.parseInt(value.substring(i,
                            value.indexOf((char) 13, i)));
                }
            }
            count1 = 18;

            // Set the content lengths for the reader
            if (offset1 == 0) {
                // Without a length, 256 bytes are assumed for flag 41 and 32768 for every other
                // flag.
                offset1 = (request.flags == 41) ? 256 : 32768;
            }
            count1 = 19;

            // Throw an error if HttpConnection failed
            if (status != 200) {
                throw new IOException(Integer.toString(http.getResponseCode())
                        + " - " + http.getResponseMessage());
            }

            // Verify that the request hasn't been aborted by user
            if (state.size != 0) {
                return false;
            }

            // Build chain of InputStreams to parse returned data
            count1 = 20;
            // The gzip reader feeds the XML parser, which calls onProgress with this request as
            // extra.
            gzipper = new GzipReader(input, offset1, offset2, false);
            count1 = 21;
            parser = new XmlParser(gzipper, offset2);
            count1 = 22;
            parser.setListener(this, offset2, request);
            count1 = 23;

            // artbuff holds one element's text at a time. Image replies size it to the
            // uncompressed length, since the image arrives as Base64 text.
            artbuff = new ExposedByteArrayOutputStream(imageRequest ? offset2 : 512);
            count1 = 25;
            decodeBuffer = new TextBuilder(128); // to decode Utf8
            token = 0;

            String freenews = "freenews";
            String bookmarks = "bookmarks";
            String channel = "channel";
            String remain = "remain";
            String read = "read";
            String message = "message";
            String error = "error";
            String image = "image";
            String tag = "tag";
            String defaults = "defaults";

            // Receive incoming data from connection
            while (parser.nextToken() != 1 && state.size == 0) {

                // Read the next start tag
                if (parser.type == 2) {
                    TextBuilder tagName;

                    tagName = parser.tagName;
                    if (!match && tagName.contentEquals(freenews)) {
                        // Only on a first page with attributes: token starts at 0 here, attribute
                        // 0 is skipped and attribute 1 becomes the session tokens. For flags 19 to
                        // 30, attribute 2 is the feed syntax version.
                        if (parser.attrCount > 0 && continued == 0) {
                            token++;
                            Settings.sessionTokens = parser.getAttributeValue(token++);

                            // Update the feed syntax version stored in the settings
                            if (request.flags >= 19 && request.flags <= 30
                                    && (value = parser.getAttributeValue(token++)) != null) {
                                int oldVersion;

                                oldVersion = Settings.lastVersion;
                                Settings.lastVersion = Integer.parseInt(value);
                                // A version change, other than the first version stored, makes the
                                // feed list redraw.
                                if (Settings.lastVersion != oldVersion && oldVersion != 0) {
                                    notifyListener(2, 0, request.flags, feedTable.getCount(),
                                            0, null, null);
                                }
                            }

                            // Write changed settings
                            Settings.saveSettings(BookmarkStore.nextId,
                                    BookmarkStore.defaultName);
                        }

                        // Read channel tags that start with <bookmarks>
                    } else if (tagName.contentEquals(bookmarks)) {
                        ExposedByteArrayOutputStream storage;
                        BookmarkStore sorted;

                        // Get a store for the received bookmarks
                        storage = new ExposedByteArrayOutputStream(64);
                        // Feed syncs parse into a temporary store seeded with the existing roots
                        // and then merge into feedTable. Browse and search replies replace
                        // categoryTable or bookmarkTable outright.
                        if (!browseRequest && !match) {
                            Object[] unmatched;
                            int val1;

                            // Add records to the end of the feed table
                            sorted = new BookmarkStore(2, this, true);
                            sorted.initRoots(feedTable);

                            parseBookmarks(sorted, true, parser, 0, null, null, offset1, storage,
                                    state, null, 1, null, decodeBuffer);
                            if (state.size != 0) {
                                // Abort the sync if the thread has been stopped by the user
                                return false;
                            }

                            // Update the main list of feeds with those retrieved from server
                            unmatched = new Object[1];
                            synchronized (feedTable) {
                                int saved;

                                // The merge and save hold the feedTable lock. When mergeFrom
                                // returns 1 and the full save returns a positive value, it is
                                // reported as a failed add and the sync ends with false. Any
                                // positive merge result redraws the feed list.
                                val1 = sorted.mergeFrom(feedTable, unmatched);
                                feedTable.closeStore();
                                if (val1 == 1
                                        && (saved = feedTable.save((Item) null, true)) > 0) {
                                    checkResponse(0, saved, 7, state);

                                    // Cancel sync if writes failed
                                    return false;
                                }
                            }
                            // The feed filter is reapplied after the merge, on in mode 1 and off
                            // otherwise.
                            setOffline(Settings.mode == 1);

                            if (listener != null) {
                                if (val1 > 0) {
                                    notifyListener(2, 0, request.flags,
                                            this.feedTable.getCount(), 0, null, null);
                                }

                                // Report any deleted feeds
                                if (unmatched[0] != null) {
                                    long[] existingCategories;
                                    int count;

                                    // Removed feed IDs come back in unmatched[0]. The loop stops
                                    // at the array's end or at the first 0 and sends a delete
                                    // event for each ID.
                                    existingCategories = (long[]) unmatched[0];
                                    count = existingCategories.length;
                                    for (int i = 0; i < count && existingCategories[i] != 0; i++) {
                                        notifyListener(2, 3, request.flags,
                                                existingCategories[i], 0, null, null);
                                    }
                                }
                            }
                        } else {
                            int kind;

                            if (!match) {
                                sorted = categoryTable;
                                kind = 7;
                            } else {
                                sorted = bookmarkTable;
                                kind = 8;
                            }
                            // The screen is told of the reset with count 0 before parsing and of
                            // the final count after it.
                            sorted.clear();
                            if (listener != null) {
                                notifyListener(kind, 0, request.flags, 0, 0, null, null);
                            }

                            // Parse directly into a bookmark store
                            parseBookmarks(sorted, !match, parser, 0, null, null, offset1, storage,
                                    state, null, 1, null, decodeBuffer);
                            // An empty result still gets one placeholder entry so the list is
                            // never blank.
                            if (sorted.getCount() == 0) {
                                sorted.addItem((byte) 1, 0, 0, "<b><c>No matching feeds found",
                                        (byte) 0, 0, 0);
                            }
                            if (listener != null) {
                                notifyListener(kind, 0, request.flags, sorted.getCount(),
                                        0, null, null);
                            }
                        }

                        // Read the channel tag into the RecordIndex
                    } else if (!browseRequest && tagName.contentEquals(channel)) {
                        // Initialize storage for the article file
                        if (channelBuffer == null) {
                            channelBuffer = new ExposedByteArrayOutputStream(1024);
                            dataOut = new DataOutputStream(channelBuffer);
                            article = new Article();
                        }

                        // A channel for an unknown feed ends the whole reply with false.
                        if (!parseChannel(request, parser, offset2, feedKeys, state, channelBuffer, dataOut,
                                article, decodeBuffer)) {
                            return false;
                        }
                        request.sequence = 0;

                        // Get the <remain> key to continue long RSS sync
                    } else if (tagName.contentEquals(remain)) {
                        // The remain text is decoded and kept for the next page; an empty tag
                        // leaves the key null, since buildBody cleared it.
                        artbuff.reset();
                        parser.readText(artbuff);
                        if (artbuff.size() > 0) {
                            remainingKey[0] = Utf8InputStream.decodeUtf8(artbuff.getBuffer(), 0,
                                    artbuff.size(),
                                    decodeBuffer).toString();
                        }

                        // Store a downloaded image in the page cache
                    } else if (tagName.contentEquals(image)) {
                        int totalDigit;
                        int pos;
                        boolean actual;
                        PageCache tableEntry;
                        byte[] fileBuffer;

                        fileBuffer = null;
                        totalDigit = 0;
                        // Attribute 0 starting with 'j' stores the image as JPEG. An empty image
                        // tag stores null data of length 0 as a plain image.
                        pos = parser.getAttributeValue(0).charAt(0) == 'j' ? 1 : 0;
                        actual = request.flags == 40;

                        artbuff.reset();
                        parser.readText(artbuff);
                        if (artbuff.size() > 0) {
                            ExposedByteArrayOutputStream newBuffer;

                            newBuffer = new ExposedByteArrayOutputStream(offset2);
                            Settings.decodeBase64(newBuffer, artbuff.getBuffer(), artbuff.size(), false);
                            fileBuffer = newBuffer.getBuffer();
                            totalDigit = newBuffer.size();
                        } else {
                            pos = 0;
                        }

                        // Flag 40 keys the cache entry by request.size twice; the other image
                        // flags use the title's hash and request.position. A putPage result of 1
                        // removes queued requests that match this flag and size through dispatch.
                        if ((tableEntry = Settings.primaryCache).putPage(request.body,
                                (pos != 0)
                                        ? Settings.CACHE_IMAGE_JPEG
                                        : Settings.CACHE_IMAGE, false, request.size,
                                (actual != false) ? request.size : request.title.hashCode(),
                                (actual != false) ? 0 : (int) request.position, fileBuffer, totalDigit,
                                false)
                                == 1) {
                            dispatch(request.flags, request.size, true);
                        }

                        // Broadcast event for thumbnails
                        if (this.listener != null && actual == false) {
                            // Flags 37 to 39 tell the requesting screen the image's ID and
                            // position.
                            notifyListener(request.count, (request.flags <= 39) ? 3 : 1, request.flags,
                                    request.size, (int) request.position, request.title, null);
                        }

                        token++;
                    } else if (tagName.contentEquals(tag)) {
                        artbuff.reset();
                        parser.readText(artbuff);

                        // Each tag's decoded text is added to tags, followed by a space.
                        if (tags == null) {
                            tags = new TextBuilder(1024);
                        }
                        tags.appendString(Utf8InputStream.decodeUtf8(artbuff.getBuffer(), 0,
                                artbuff.size(),
                                decodeBuffer).toString());
                        tags.appendChar(' ');

                        // Read the <error>, <message> and <defaults> tags
                    } else if (tagName.contentEquals(error) || tagName.contentEquals(message) || tagName.contentEquals(defaults)) {
                        boolean isError;

                        artbuff.reset();
                        parser.readText(artbuff);

                        isError = tagName.contentEquals(error);
                        value = Utf8InputStream.decodeUtf8(artbuff.getBuffer(), 0,
                                artbuff.size(), decodeBuffer).toString();
                        // This runs only with a listener, a running thread and a non-browse
                        // request. Errors go to showError; messages and defaults show as a notice
                        // (for kind 0 only) and then refresh the item.
                        if (this.listener != null && state.size == 0 && !browseRequest) {
                            if (!isError) {
                                if (request.kind == 0) {
                                    notifyListener(11, 6, request.flags, 0, 0, value, null);
                                }
                                notifyListener(3, 3, request.flags, request.size, 0, null, null);
                            } else {
                                this.listener.showError(19, value, null);
                            }
                        }

                        // Update read articles with the <read> tag
                    } else if (tagName.contentEquals(read)) {
                        long pos1;
                        long val1;
                        byte[] buff;
                        char c;

                        // IDs are read from the end of the text backwards, with a virtual space at
                        // index -1 to flush the first ID. For "12 -7": 7 is read, '-' makes it -7
                        // and the space looks up -7; then 2 and 1 build 12, which is looked up at
                        // the end. A value of 0 is never looked up.
                        pos1 = 1;
                        val1 = 0;

                        artbuff.reset();
                        parser.readText(artbuff);
                        buff = artbuff.getBuffer();

                        // Parse the remote IDs from the end of the text backwards
                        for (int i = artbuff.size() - 1; i >= -1; i--) {
                            if (i >= 0) {
                                c = (char) buff[i];
                            } else {
                                c = ' ';
                            }
                            if (c >= '0' && c <= '9') {
                                val1 += (c - '0') * pos1;
                                pos1 *= 10;
                            } else if (c == '-') {
                                val1 = -(val1);
                            } else if (val1 != 0) {
                                // Mark the article with this remote ID as read
                                if ((token = index.findRecord(index.timeOffset, val1, 3, 0, false)) != -1
                                        && index.isFlagSet(token, index.unreadOffset)) {
                                    // Only an indexed article whose unread flag is set is cleared
                                    // and reported, so repeated IDs do nothing.
                                    index.updateAt(token, index.unreadOffset, 0);
                                    notifyListener(3, 3, request.flags, val1,
                                            0, null, null);
                                }
                                val1 = 0;
                                pos1 = 1;
                            }
                        }
                    }
                }
            }
            // After a full flag-19 reply, one more index scan runs.
            if (request.flags == 19) {
                index.scanRecords(131328, 0, 0, 0, null);
            }
        } catch (OutOfMemoryError oome) {
            // On running out of memory, the request fails, the heap is collected, and after a
            // one-second wait the step reached is shown.
            result = false;
            System.gc();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            this.listener.showError(19, "parseXML(" + count1 + "): OutOfMemory", null);
        } catch (Exception e) {
            boolean message;
            boolean report;
            boolean symbian;
            String errorText;

            result = false;
            value = count1 + " " + "Communication error";
            message = true;
            report = true;

            // Check for an exception used by Symbian SDK for network errors
            errorText = e.getMessage();
            // Known network error codes in a platform exception message pick a plain text and hide
            // the exception. A code -36 timeout or an InterruptedIOException is not shown at all
            // for flag 19 with size 1. A SecurityException means data access was refused.
            symbian = (errorText != null && errorText.indexOf("Symbian") != -1);
            if (symbian) {
                if (errorText.indexOf("-33 ") != -1) {
                    value = "A network timeout occurred when contacting the server";
                    message = false;
                } else if (errorText.indexOf("-34 ") != -1) {
                    value = "Unable to connect.  The Feedline server may be temporarily unavailable.";
                    message = false;
                } else if (errorText.indexOf("-36 ") != -1) {
                    value = "The network connection timed out (over 2 minutes without a response)";
                    message = false;

                    if (request.flags == 19 && request.size == 1) {
                        report = false;
                    }
                } else if (errorText.indexOf("-4161 ") != -1) {
                    value = "Network service is not available.  Contact your service provider";
                    message = false;
                }
            } else if (e instanceof SecurityException) {
                value = "Newsreader requires a data connection";
                message = false;
            } else if (e instanceof InterruptedIOException) {
                value = "The network connection timed out (over 2 minutes without a response)";
                message = false;

                if (request.flags == 19 && request.size == 1) {
                    report = false;
                }
            }

            // Show the error if it wasn't turned off above
            if (report) {
                // Unrecognised errors show "<step> Communication error" with the exception
                // attached.
                this.listener.showError(19, value, (message) ? e : null);
            }
        } finally {
            // Close ports
            try {
                if (xml != null) {
                    xml.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception weret) {
            }
            try {
                if (http != null) {
                    http.close();
                }
            } catch (Exception ishrug) {
            }

            // Free memory from parser
            if (gzipper != null) {
                // Dropping the decompressed buffer lets its memory be reclaimed.
                gzipper.output = null;
            }
        }

        // After success or a caught error, the screen's task ends with event 11, and flag 23 also
        // tells screen 27.
        if (listener != null) {
            notifyListener(request.count, 11, request.flags, 0, 0, request.title, null);

            if (request.flags == 23) {
                notifyListener(27, 6, request.flags, request.size, 0, null, null);
            }
        }
        return result;
    }

    /**
     * Downloads the full story of an article into the cache
     */
    private boolean fetchFullStory(Record request, ObjectList cancelHandle) {
        TextBuilder url, text;
        GzipReader gzipper;
        InputStream input;
        OutputStream xml;
        HttpConnection http;
        String temp;
        boolean status, alert;
        int length, limit;
        int i, count;
        int stage, responseCode;

        gzipper = null;
        input = null;
        xml = null;
        http = null;
        url = new TextBuilder(128);
        status = true;
        // stage plays the role of count1 in syncFeeds and appears in the logged error.
        stage = 0;

        if (listener != null && cancelHandle.size == 0) {
            notifyListener(request.count, 9, request.flags, 0, 0, null, null);
        }

        try {
            buildUrl(request, url);
            stage = 1;

            http = (HttpConnection) Connector.open(url.toString(), Connector.READ_WRITE);
            stage = 2;

            // Verify that the request hasn't been aborted by user
            if (cancelHandle.size != 0) {
                return false;
            }
            stage = 3;

            // Always do a POST request using POST data from settings and request
            http.setRequestMethod(HttpConnection.POST);
            // Unlike syncFeeds, this asks the server to close the connection and ignores
            // buildBody's result.
            http.setRequestProperty("Accept", "application/octet-stream,text/plain,"
                    + "text/xml,text/html");
            http.setRequestProperty("Connection", "close");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; "
                    + "charset=utf-8");

            text = new TextBuilder(128);
            buildBody(request, text, null);
            stage = 4;

            if (text.length > 0) {
                byte[] data;

                data = text.toString().getBytes();
                http.setRequestProperty("Content-Length", Integer.toString(data.length));
                xml = ((OutputConnection) http).openOutputStream();
                xml.write(data);
                xml.close();
                xml = null;
            }
            stage = 5;

            // Check HttpConnection return code
            responseCode = http.getResponseCode();
            if (responseCode != 200 && responseCode != 100) {
                throw new IOException(Integer.toString(responseCode)
                        + " - " + http.getResponseMessage());
            }
            stage = 6;

            // Read the content length headers
            alert = false;
            length = 0;
            // Content-Uncompressed, when present, replaces Content-Length; only that single length
            // is used as the byte count to read.
            temp = http.getHeaderField("Content-Length");
            if (temp != null) {
                length = Integer.parseInt(temp);
            }

            temp = http.getHeaderField("Content-Uncompressed");
            if (temp != null) {
                length = Integer.parseInt(temp);
            }
            stage = 7;

            input = ((InputConnection) http).openInputStream();
            responseCode = http.getResponseCode();
            stage = 8;

            if (responseCode == 100) {
                int b1;
                int b4;
                int b2, b3;
                ExposedByteArrayOutputStream stringWriter;

                // Read continued headers as text into a byte buffer
                stringWriter = new ExposedByteArrayOutputStream(256);

                // Read headers until an empty line or the end of the stream
                alert = true;
                // Same header scan as in syncFeeds, with alert used only as the loop condition.
                while (alert) {
                    b2 = b3 = b4 = 0;
                    if ((b1 = input.read()) == -1 || (b1 == 13
                            && (b2 = input.read()) == 10
                            && (b3 = input.read()) == 13
                            && (b4 = input.read()) == 10)) {
                        alert = false; // End reached
                    }

                    stringWriter.write(b1);
                    if (b2 > 0) {
                        stringWriter.write(b2);
                    }
                    if (b3 > 0) {
                        stringWriter.write(b3);
                    }
                    if (b4 > 0) {
                        stringWriter.write(b4);
                    }
                }

                temp = new String(stringWriter.getBuffer());

                // Parse special headers from the output string
                if ((i = temp.indexOf("HTTP/")) != -1) {
                    responseCode = Integer.parseInt(temp.substring(i + 9, i + 12));
                }
                if ((i = temp.indexOf("Content-Length")) != -1) {
                    i = temp.indexOf(" ", i) + 1;
                    length = Integer.parseInt(temp.substring(i,
                            temp.indexOf((char) 13, i)));
                }
                if ((i = temp.indexOf("Content-Uncompressed")) != -1) {
                    i = temp.indexOf(" ", i) + 1;
                    length = Integer.parseInt(temp.substring(i,
                            temp.indexOf((char) 13, i)));
                }
            }

            // Throw an error if HttpConnection failed
            stage = 9;
            if (responseCode != 200) {
                throw new IOException(Integer.toString(http.getResponseCode())
                        + " - " + http.getResponseMessage());
            }

            // Verify that the request hasn't been aborted by user
            if (cancelHandle.size != 0) {
                return false;
            }

            // Build chain of InputStreams to parse returned data
            gzipper = new GzipReader(input, 0, length, true);
            stage = 10;
            i = 0;
            limit = 512;
            if (length - i < limit) {
                limit = length - i;
            }

            while ((count = gzipper.read(null, 0, limit)) != -1) {
                if ((i += count) >= length) {
                    break; // Done reading
                }

                // Adjust the amount of input to copy in the next pass
                if (length - i < limit) {
                    limit = length - i;
                }

                // Broadcast progress to screen if open
                if (listener != null && cancelHandle.size == 0) {
                    notifyListener(request.count, 10, request.flags, 0, i * 100 / length,
                            null, null);
                }
            }
            stage = 11;

            if (cancelHandle.size == 0) {
                // The article is looked up again after the download. Only if it is still indexed
                // is the text stored under "full" and "txt", keyed by the article ID for flag 35
                // and by 0 for flag 36.
                if ((i = index.findRecord(index.timeOffset, request.size, 3, request.position,
                        false)) > -1) {
                    Settings.fullCache.putPage(
                            "full",
                            "txt",
                            false, (request.flags == 35)
                                    ? request.size : 0,
                            (request.flags == 35)
                                    ? request.size : 0, 0,
                            gzipper.output, gzipper.outputPos, false);

                    // Mark the story as downloaded
                    stage = 12;
                    // Story state 1 records the download under the index lock; markSeen later
                    // writes 2 at the same offset.
                    synchronized (index) {
                        if ((i = index.findRecord(index.timeOffset, request.size, 3,
                                request.position, false)) > -1) {
                            index.updateAt(i, index.storyStateOffset, 1);
                            index.save();
                        }
                    }

                    // Update the item status in the task list and the content view
                    stage = 13;
                    if (listener != null) {
                        // Screens 3, 4 and 5 refresh the article.
                        notifyListener(3, 3, request.flags, request.size,
                                0, null, null);
                        notifyListener(4, 1, request.flags, request.size,
                                0, null, null);
                        notifyListener(5, 0, request.flags, request.size,
                                0, null, null);
                    }
                }
                stage = 14;
            }
        } catch (Exception main) {
            // Errors are only logged with the stage. The false result can still turn flight mode
            // on in run.
            status = false;
            Settings.logError("Error in fullstory (" + stage + ")", main);
        } finally {
            try {
                if (xml != null) {
                    xml.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception ohwell) {
            }
            try {
                if (http != null) {
                    http.close();
                }
            } catch (Exception terror) {
            }

            // Release net stack memory and throw away data
            if (gzipper != null) {
                gzipper.output = null;
            }

            // Clear task from the queue
            if (listener != null) {
                // Placed in finally, this ends the screen's task even after a cancel return.
                notifyListener(request.count, 11, request.flags, 0, 0, null, null);
            }
        }
        return status;
    }

    //-- XML Methods ------------------------------------------------------------

    /**
     * Parses a tree of bookmark folders and feeds into the given store
     */
    private void parseBookmarks(BookmarkStore sorted, boolean isFeed, XmlParser parser, int level,
                                long[] sorts, String[] drill, int length, ExposedByteArrayOutputStream artbuff,
                                ObjectList cancelHandle, Item parent, int partial, int[] state, TextBuilder output) {
        long id;
        int flags;
        Item node;
        TextBuilder tagName, element;
        String value;

        id = 0;
        flags = 0;
        node = null;

        // state[0] is one counter shared by every nested call, so items get rising order numbers
        // across the whole tree.
        if (state == null) {
            state = new int[1];
        }

        // Start parsing the stream and loop until the end tag is reached
        try {
            // Each call reads until its own element's end tag (type 3), so the recursion follows
            // the nesting.
            while (parser.nextToken() != 3 && cancelHandle.size == 0) {
                // Process start tags only
                if (parser.type == 2) {
                    tagName = parser.tagName;
                    if (tagName.contentEquals(XmlParser.bookmarkTag)) {
                        // Read the ID and add its folder node
                        if (isFeed) {
                            // Only when isFeed is set are folders added. A missing ID keeps the
                            // last ID read in this call, and 0 becomes 1.
                            if ((value = parser.getAttributeValue(0)) != null) {
                                id = Long.parseLong(value);
                            }
                            if (id == 0) {
                                id = 1;
                            }
                            state[0]++; // Track global index
                            node = sorted.addItem((byte) 0, id,
                                    (parent != null) ? parent.id : 0,
                                    "", (byte) partial, 0, state[0]);
                        }

                        // Children are parsed one level deeper, under the new folder node.
                        parseBookmarks(sorted, isFeed, parser, -1, sorts, drill, length, artbuff, cancelHandle,
                                node, (partial + 1), state, output);
                        continue;
                    } else if (tagName.contentEquals(XmlParser.feedTag)) {
                        // ID and flags keep their values from the previous feed in this call when
                        // an attribute is missing.
                        if ((value = parser.getAttributeValue(0)) != null) {
                            id = Long.parseLong(value);
                        }
                        if ((value = parser.getAttributeValue(1)) != null) {
                            flags = Integer.parseInt(value);
                        }

                        while (parser.nextToken() != 3 && cancelHandle.size == 0) {
                            // Read each element within the feed
                            if (parser.type == 2) {
                                element = parser.tagName;
                                artbuff.reset();
                                parser.readText(artbuff);
                                if (element.contentEquals(XmlParser.titleTag)) {
                                    value = Utf8InputStream.decodeUtf8(artbuff.getBuffer(),
                                            0, artbuff.size(), output).toString();
                                    // The item is added when its title tag is read, with the order
                                    // number taken after incrementing the shared counter.
                                    node = sorted.addItem((byte) 1, id,
                                            (parent != null) ? parent.id : 0,
                                            value, (byte) partial, flags, ++state[0]);
                                } else if (element.contentEquals(XmlParser.linkTag)) {
                                    // Link text is read and dropped.
                                    artbuff.size();
                                }
                            }
                        }
                        continue;
                    } else {
                        // Any other start tag's text becomes the enclosing folder's label in feed
                        // mode.
                        artbuff.reset();
                        parser.readText(artbuff);
                        if (isFeed && parent != null) {
                            parent.label = Utf8InputStream.decodeUtf8(artbuff.getBuffer(), 0,
                                    artbuff.size(), output).toString();
                        }
                    }
                }
            }
        } catch (Exception deeper) {
            // Parse errors are logged and not rethrown, so the caller continues with whatever was
            // added.
            Settings.logError("Error parsing bookmarks", deeper);
        }
        return;
    }

    /**
     * Reads one channel element: it finds the feed by the channel ID, queues content checks and
     * saves each new unread item as an article. The index and feed are then saved. It returns
     * false only for an unknown feed; errors inside the element loop are logged and it still
     * returns true.
     */
    private boolean parseChannel(Record request, XmlParser parser, int length, long[] sorts,
                                 ObjectList cancelHandle, ExposedByteArrayOutputStream artbuff, DataOutputStream dataOut, Article article,
                                 TextBuilder output) {

        long id;
        NewsRecord node, feed;
        int i;
        long[] feedIds;
        int[] revision;
        long[] feedKeys;
        String title;
        Record downloadRequest;
        TextBuilder tagName;

        i = 0;
        feedIds = new long[2];
        revision = new int[1];
        downloadRequest = null;

        // Read the ID and title of the channel and find its feed
        id = Long.parseLong(parser.getAttributeValue(0));

        title = parser.getAttributeValue(1);
        node = (NewsRecord) feedTable.findItem(id, 1, null);

        if (node == null) {
            return false; // Item didn't exist
        }

        // Reset buffers and tracking fields
        artbuff.reset();

        feedKeys = new long[1];
        feedKeys[0] = id;

        node.title = title;
        // Queue a content check for feeds flagged for it
        if ((node.pageSize & (0x40)) > 0 || (node.pageSize & (0x80)) > 0) {
            downloadRequest = new Record();
            downloadRequest.flags = ((node.pageSize & (0x40)) > 0) ? 10 : 12;
            downloadRequest.size = id;
            feedQueue.downloadContent(downloadRequest, null);
        }

        // Prepare the article record
        article.feedKey = id;
        article.storyState = 0;

        try {
            while (parser.nextToken() != 3
                    && cancelHandle.size == 0) {
                // Read the next start tag of the channel
                if (parser.type == 2) {
                    tagName = parser.tagName;
                    // Item tag starts a new article
                    if (tagName.contentEquals(XmlParser.itemTag)) {
                        long size;
                        boolean cached;

                        article.clear();
                        size = Long.parseLong(parser.getAttributeValue(0));
                        // An item is unread unless attribute 1 equals "true".
                        article.unread = !parser.getAttributeValue(1).equals("true");
                        article.articleId = size;

                        // Read the different internal text tags
                        while (parser.nextToken() != 3
                                && cancelHandle.size == 0) {
                            if (parser.type == 2) {
                                TextBuilder element;
                                int attrCount;

                                element = parser.tagName;
                                attrCount = parser.attrCount;

                                artbuff.reset();
                                parser.readText(artbuff);
                                if (cancelHandle.size == 0) {
                                    if (element.contentEquals(XmlParser.titleTag)) {
                                        article.name = Utf8InputStream.decodeUtf8(
                                                artbuff.getBuffer(), 0, artbuff.size(),
                                                output).toString();
                                    } else if (element.contentEquals(XmlParser.linkTag)) {
                                        article.link = Utf8InputStream.decodeUtf8(
                                                artbuff.getBuffer(), 0, artbuff.size(),
                                                output).toString();
                                    } else if (element.contentEquals(XmlParser.descriptionTag)) {
                                        article.compressed = (attrCount > 0);
                                        article.setData(artbuff.getBuffer(), artbuff.size(), true);
                                    } else if (element.contentEquals(XmlParser.dateTag)) {
                                        article.date = Settings.parseDate(artbuff.getBuffer(),
                                                artbuff.size(), (byte) 3);
                                    } else if (element.contentEquals(XmlParser.authorTag)) {
                                        article.author = Utf8InputStream.decodeUtf8(artbuff.getBuffer(),
                                                0, artbuff.size(), output).toString();
                                    } else if (element.contentEquals(XmlParser.enclosureTag)) {
                                        article.enclosureUrl = Utf8InputStream.decodeUtf8(
                                                artbuff.getBuffer(), 0, artbuff.size(),
                                                output).toString();
                                    }
                                }
                            }
                        }

                        // Skip articles that are already stored
                        cached = false;
                        // Articles already indexed under this ID and feed are not saved again.
                        if (index.findRecord(index.timeOffset, size, 3, article.feedKey, false)
                                > -1) {
                            cached = true;
                        }

                        // Queue a content check once the feed holds its article limit
                        if (node.articleLimit != 0) {
                            int pos, pos2;

                            pos = index.appendRecord(false, node.id, true, false,
                                    Integer.MAX_VALUE);
                            pos2 = index.appendRecord(false, node.id + 1, true, false,
                                    Integer.MAX_VALUE);
                            if (((pos2 - pos) / index.recordSize) >= node.articleLimit) {
                                if (downloadRequest == null) {
                                    downloadRequest = new Record();
                                }
                                pos = pos2 - index.recordSize;
                                downloadRequest.flags = 8;
                                downloadRequest.size = node.id;
                                downloadRequest.position = index.readValue(pos, index.timeOffset, 3);
                                feedQueue.downloadContent(downloadRequest, null);
                            }
                        }

                        // Save the article to the Record Store and index
                        feedIds[0] = id;
                        feedIds[1] = 0;
                        revision[0] = node.revision;
                        // Only new unread articles are saved. saveArticle may update feedIds and
                        // revision through their arrays, and only a positive result counts the
                        // article.
                        if (cached == false
                                && article.unread
                                && recordStore.saveArticle(artbuff, dataOut, article, feedIds, revision,
                                feedKeys, false, 0, 0, 0) > 0) {
                            boolean isCurrent;

                            node.revision = revision[0];

                            isCurrent = (recordStore.key == id);
                            recordStore.refresh(isCurrent);

                            // Broadcast update to screen if article's feed is current
                            if (isCurrent != false || recordStore.key == 0) {
                                notifyListener(3, 1, 0, article.articleId, id, null,
                                        null);

                                // Pause briefly to let the UI render the new item
                                try {
                                    Thread.sleep(5);
                                } catch (Exception disturb) {
                                    // Ignore error
                                }
                            }

                            // The feed named by feedIds[0] after the save is refreshed in the feed
                            // list, and also in the article list when it is the open feed.
                            if (feedIds[0] != 0
                                    && (feed = (NewsRecord) feedTable
                                    .findItem(feedIds[0], 1, null)) != null) {
                                notifyListener(2, 1, 8, feedIds[0], 1, null, null);

                                if (recordStore.key == feedIds[0]) {
                                    notifyListener(3, 1, 8, feedIds[0], 1, null, null);
                                }
                            }

                            i++;
                        }
                        continue;
                    } else {
                        artbuff.reset();
                        parser.readText(artbuff);

                        // Outside items, every tag's text is read; only an error tag's text is
                        // kept, as the feed's summary.
                        if (tagName.contentEquals(XmlParser.dateTag) || !tagName.contentEquals("error")) {
                            continue;
                        }
                        node.summary = Utf8InputStream.decodeUtf8(artbuff.getBuffer(),
                                0, artbuff.size(), output).toString();
                    }
                }
            }
        } catch (Exception ohwell) {
            Settings.logError("Error in parseChannel", ohwell);
        } finally {
            // The index and this feed are saved even after errors or a stop. Bit 0x10 queues flag
            // 33 with id2 1, which asks for every article of the feed that has a nonzero ID.
            index.save();
            feedTable.save((Item) node, true);

            // Add feed to the queue for more downloads
            if ((node.pageSize & (0x10)) > 0) {
                queueRequest(5, 33, node.id, 1, null, null, null, false, 0);
            }
        }

        if (this.listener != null && cancelHandle.size == 0) {
            // Final progress is charCount * 100 / length, plus a feed refresh when any article was
            // saved.
            notifyListener(request.count, 10, request.flags, request.size,
                    (length > 0 ? parser.charCount * 100 / length : 0), null, null);

            if (i > 0) {
                notifyListener(2, 1, request.flags, id, 1, null, null);
            }
        }
        return true;
    }

    //-- Helper methods -----------------------------------------------------------

    /**
     * Reports an error for a failed operation and returns whether there was one
     */
    private boolean checkResponse(int id, int result, int type, ObjectList cancelHandle) {
        TextBuilder prop;
        boolean status;

        // For type 6 any result but 200 is an error; for other types any positive result is.
        // Example: type 7 with 3 gives "Error in DatabaseTable.addRecord()", while type 6 with 200
        // returns false.
        status = false;
        if ((type != 6 && result > 0)
                || type == 6 && result != 200) {
            if (this.listener != null) {
                prop = new TextBuilder();
                prop.appendString("Error in ");
                switch (type) {
                    case 0:
                        prop.appendString("HttpConnection.initialize()");
                        break;
                    case 1:
                        prop.appendString("HttpConnection.open()");
                        break;
                    case 2:
                        prop.appendString("HttpConnection.setRequestMethod()");
                        break;
                    case 3:
                        prop.appendString("HttpConnection.setRequestProperty()");
                        break;
                    case 4:
                        prop.appendString("HttpConnection.get()");
                        break;
                    case 5:
                        prop.appendString("HttpConnection.post()");
                        break;
                    case 6:
                        prop.appendString("Error: the server responsed with a ");
                        prop.appendInt(result);
                        break;
                    case 7:
                        prop.appendString("DatabaseTable.addRecord()");
                        break;
                    case 8:
                        prop.appendString("DatabaseTable.updateRecord()");
                        break;
                    case 9:
                        prop.appendString("DatabaseTable.deleteRecord()");
                        break;
                    case 10:
                        prop.appendString("EngineQueue.push()");
                        break;
                    case 11:
                        prop.appendString("EngineQueue.popDone()");
                        break;
                    default:
                        break;
                }
                // The message and task end are sent only while the thread runs; the return value
                // is true for an error either way.
                if (cancelHandle.size == 0) {
                    this.listener.showError(0, prop.toString(), null);
                    notifyListener(id, 11, 0, 0, 0, null, null);
                }
            }
            status = true;
        }
        return status;
    }

    /*--- Callback Methods ----------------------------------------------------------------------*/

    /**
     * Fills in the TaskParams and sends it to the main UI's event queue
     */
    public final void notifyListener(int listenTo, int eventType, int taskType, long id1, long id2,
                                     String message, Object extra) {
        TaskParams callback;

        // A fresh TaskParams is built on every call; listener must not be null here.
        callback = new TaskParams();
        callback.target = listenTo;
        callback.type = eventType;
        callback.request = taskType;
        callback.start = id1;
        callback.end = id2;
        callback.text = message;
        callback.extra = extra;
        this.listener.handleMessage(callback);
    }

}
