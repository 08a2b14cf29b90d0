/*
 * Runs one numbered UI command against a NewsScreen, as a Runnable whose completion can be waited
 * on. The constructor fixes the command number, the controller and the parameters, and run
 * switches on the number. Most commands forward the message to one of the controller's lists,
 * while others do the work here: moving to another article, making a platform request or showing
 * an alert. Errors, including running out of memory, are reported through the session listener.
 * Unless an alert was shown, run ends by setting done and notifying a thread waiting on this
 * object.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ControllerTask implements Runnable {

    private int command;
    private NewsScreen controller;
    private TaskParams message;
    /**
     * Set by command 13. When true, the finally block leaves done unset and sends no notify.
     */
    public boolean alertShown;
    /**
     * Volatile so that a thread reading it outside the monitor sees the write made at the end of
     * run.
     */
    public volatile boolean done;
    /**
     * Read in this class only by command 13, to choose the alert's type and title, so it must be
     * set before run.
     */
    public AlertType alertType;

    public ControllerTask(int command, NewsScreen controller, TaskParams message) {
        this.command = command;
        this.controller = controller;
        this.message = message;
    }

    public final void run() {
        try {
            switch (this.command) {
                case 1:
                    controller.updateMenu(controller.screen.focus, true);
                    break;

                case 2:
                    controller.switchScreen((int) message.start, (int) message.end);
                    break;

                case 3:
                    SyncEngine session = controller.session;
                    ArticleStore store = session.recordStore;
                    ListView articleList = controller.articleList;
                    MessageRow selectRow = controller.selectList;
                    StoryItem viewItem = controller.viewList;

                    // Request 50 moves backwards and any other request moves forwards. Request 49
                    // also skips articles whose unread flag is not set.
                    boolean reverseNav = message.request == 50;
                    Item selected = controller.getSelectedItem();
                    int screen = controller.screenStack[controller.stackDepth];

                    // Dispatched with the row list's cursor key as it stands before the selection
                    // moves.
                    session.dispatch(37, selectRow.cursorKey, false);

                    int currentIndex = articleList.selectedIndex;
                    int targetIdx;
                    // A start of 1 reselects the current article instead of stepping. Incrementing
                    // currentIndex keeps targetIdx from equalling it, and the no-movement fallback
                    // below also requires start 0.
                    if (message.start == 1L) {
                        targetIdx = currentIndex;
                        ++currentIndex;
                    } else {
                        // findNextIndex is given the direction as +1 or -1 and returns -1 when
                        // there is no article that way.
                        targetIdx = controller.findNextIndex(articleList, currentIndex, (byte) (!reverseNav ? 1 : -1));
                    }

                    // With no neighbour the target stays on the current article, which triggers
                    // the fallback below when start is 0.
                    if (targetIdx == -1) {
                        targetIdx = currentIndex;
                    } else {
                        if (message.request == 49) {
                            RecordIndex idx = session.index;
                            // Holds the index lock for the whole scan of unread flags.
                            synchronized (idx) {
                                while (targetIdx != -1
                                    && !idx.isFlagSet(
                                        store.locate(targetIdx), idx.unreadOffset)) {
                                    // Steps forward until an article whose record has the unread
                                    // flag set. If findNextIndex returns the same index, the end
                                    // is reached, and setting currentIndex to it makes the move
                                    // count as no movement.
                                    int last = targetIdx;
                                    targetIdx = controller.findNextIndex(articleList, targetIdx, (byte) 1);
                                    if (targetIdx == last) {
                                        currentIndex = last;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    articleList.moveSelection(!reverseNav, targetIdx, false, -1, false);
                    articleList.setSelectedIndex(targetIdx, true);
                    // On screen 4 or above the row list's selection resets to 0, and on screen 5
                    // the story view's does too, before any content is reloaded.
                    if (screen >= 4) {
                        selectRow.setSelectedIndex(0, true);
                    }
                    if (screen == 5) {
                        viewItem.setSelectedIndex(0, true);
                    }

                    // No movement possible: fall back by posting command 2, with target 3 for
                    // screen 5.
                    if (targetIdx == currentIndex && message.start == 0L) {
                        controller.postCommand(2, 2 + (screen != 5 ? 0 : 1));
                    } else {
                        // The article's date is passed on as the key: it becomes the row list's
                        // cursor key, the value searched for in the index and the key of the
                        // queued request.
                        long date = store.getDate(targetIdx);
                        // Screen 3 only repaints the article list, skipping the row reload, the
                        // story load and the queued request.
                        if (screen == 3) {
                            articleList.repaint2();
                            break;
                        }
                        selectRow.cursorKey = date;
                        selectRow.reset(false, 1);
                        if (screen == 4) {
                            selectRow.setSelectedIndex(0, true);
                            selectRow.repaint2();
                        } else {
                            Article article = new Article();
                            boolean fromFile = false;
                            RecordIndex idx = session.index;
                            synchronized (idx) {
                                // Searches the index from timeOffset for this date within the
                                // store's key. A negative offset leaves fromFile false, so the
                                // story view keeps its content and is only reselected and
                                // repainted.
                                int offset = idx.findRecord(idx.timeOffset, date, 3, store.key, false);
                                if (offset > -1) {
                                    if (store.loadArticle(offset, article, (short) 1409)) {
                                        fromFile = true;
                                    }
                                }
                            }
                            // setStory and reset run after the index lock is released, using the
                            // article's loaded fields.
                            if (fromFile) {
                                viewItem.setStory(false, article.feedKey, date, article.link, article.name);
                                viewItem.reset(false, 1);
                            }
                            viewItem.setSelectedIndex(0, true);
                            viewItem.repaint2();
                        }
                        // A request is queued for the opened article only when
                        // Settings.queueOnOpen is set. It carries the id and special flag of the
                        // item selected before the move.
                        if (Settings.queueOnOpen) {
                            session.queueRequest(screen, 3, date, selected.id, null, null, null, selected.isSpecial, 0);
                        }
                        break;
                    }
                    break;

                case 4:
                    controller.refreshLayout();
                    controller.addMenu(2, null, null, false, false);
                    controller.updateMenu(controller.feedList, false);
                    break;

                case 5:
                    // Modes 2 and above ignore feed list events entirely.
                    if (Settings.mode >= 2) {
                        break;
                    }
                    controller.feedList.handleEvent(message);
                    // Layout is refreshed only for message types 0 and 1, and never for requests
                    // 37 and 40.
                    if ((message.type != 0 && message.type != 1) || (message.request == 37 || message.request == 40)) {
                        break;
                    }
                    // Repaints only the body bar, and only when the feed list or the article list
                    // is enabled.
                    if (controller.feedList.enabled || controller.articleList.enabled) {
                        controller.refreshLayout();
                        controller.mainList.repaintItem(controller.bodyBar);
                    }
                    break;

                case 6:
                    controller.articleList.handleEvent(message);
                    // Relayout and a full repaint run if any of the three article lists is
                    // enabled.
                    if (controller.articleList.enabled || controller.selectList.enabled || controller.viewList.enabled) {
                        controller.refreshLayout();
                        controller.mainList.repaint2();
                    }
                    break;

                case 7:
                    controller.selectList.handleEvent(message);
                    break;

                case 8:
                    controller.viewList.onEvent(message);
                    break;

                case 9:
                    ListRow item = null;
                    // The message target chooses the list: 7 subscribe, 8 unsubscribe, 9 delete,
                    // 25 folder.
                    switch (message.target) {
                        case 7:
                            item = controller.subscribeList;
                            break;
                        case 8:
                            item = controller.unsubscribeList;
                            break;
                        case 9:
                            item = controller.deleteList;
                            break;
                        case 25:
                            item = controller.folderList;
                            break;
                    }
                    item.handleEvent(message);
                    break;

                case 12:
                    try {
                        // platformRequest returns true when the MIDlet must exit before the
                        // platform can serve the request, so the app is then destroyed. A failure
                        // is shown as an alert here instead of reaching the outer handler.
                        if (((MIDlet) controller.midlet).platformRequest(message.text))
                            controller.midlet.destroyApp(true);
                    } catch (Exception e) {
                        Settings.showAlert("Error launching browser", AlertType.ERROR);
                    }
                    break;

                case 13:
                    String title = Settings.appName;
                    // The title is the app name unless the alert type is ERROR.
                    if (alertType == AlertType.ERROR) {
                        title = "Error";
                    }
                    Alert alert = new Alert(title, message.text, null, alertType);
                    // A timeout of -2 is Alert.FOREVER, so the alert stays until the user
                    // dismisses it.
                    alert.setTimeout(-2);
                    // An alert shown over another one would return to it, and the two would then
                    // return to each other for ever; such an alert returns to the canvas.
                    Displayable next = Settings.display.getCurrent();
                    if (next == null || next instanceof Alert) {
                        next = controller.screen;
                    }
                    Settings.display.setCurrent(alert, next);
                    // Tells the finally block to skip setting done and notifying.
                    alertShown = true;
                    break;
            }
        } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError, requests a collection and waits one second before
            // reporting through the listener.
            System.gc();
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {}
            controller.session.listener.showError(19, "ControllerTask: OutOfMemory", null);
        } catch (Exception e) {
            controller.session.listener.showError(19, "ControllerTask", e);
        } finally {
            // notify must be called while holding this object's monitor. A waiter is woken only
            // after done is set.
            if (!alertShown) {
                synchronized (this) {
                    done = true;
                    notify();
                }
            }
        }
    }
}
