/*
 * List view whose rows are articles from the screen session's ArticleStore. getItemHeight loads
 * one article, builds a markup prefix from the display mode and the article's flags, appends the
 * name, and lays it out in a RichTextView tagged with the article id. handleEvent keeps the rows
 * in step with store tasks: type 1 resizes the list, drops stale cached views, restores the
 * selection and repaints. Types 3, 7, 9 and 10 look up a row by key, and only type 3 removes it.
 */
package unnamed;

public final class ArticleRow extends ListView{
    
    private NewsScreen screen;
    public long articleId;
    
    /**
     * In display mode 0, newMarkup is used when article.unread is false and readMarkup when it is
     * true.
     */
    private String newMarkup = "<img s=\"/nr.png\"/><color f=\"g\">";
    private String readMarkup = "<img s=\"/n.png\"/>";

    public ArticleRow(NewsScreen owner, int font) {
        super(font);
        screen = owner;
    }

    public final int getItemHeight(int index) {
        Article article = new Article();
        ArticleStore store = screen.session.recordStore;

        // A failed load gives the row a height of 0, so it takes no space.
        if (store.loadArticle(index, article, (short) 190) == false) {
            return 0;
        }

        TextBuilder sb;
        RichTextView rtv;

        int height = 0;

        // A clipped article whose store key is -1 counts as incomplete and does not get the
        // clipped icon below.
        boolean incomplete = article.clipped && store.key == -1;

        sb = new TextBuilder(128);
        
        if (article.articleId != 0) {
            if (Settings.displayMode == 0) {
                if (!article.unread) {
                    sb.appendString(this.newMarkup);
                } else {
                    sb.appendString(this.readMarkup);
                }
            } else if (Settings.displayMode == 1) {
                if (article.unread) {
                    sb.appendString(Settings.markupFlagged);
                }
            } else {
                if (article.unread) {
                    sb.appendString(Settings.markupHot);
                }
            }

            if (!incomplete && article.clipped) {
                sb.appendString("<img s=\"/g12.png\" o=\"3\"/>");
            }

            if (article.storyState == 1) {
                sb.appendString(Settings.markupTypeOne);
            } else if (article.storyState == 2) {
                sb.appendString(Settings.markupTypeTwo);
            }
        } else {
            // Rows with articleId 0 get this fixed prefix instead of the status icons, and they
            // are laid out with mode 1 rather than 2.
            sb.appendString("<c><span b=\"n\" s=\"g\"><color f=\"s\">");
        }

        sb.appendString(article.name);

        rtv = RichTextView.acquire(this);

        rtv.flags |= 0x4000;

        if (!Settings.compactList) {
            rtv.flags |= 2;
        }

        rtv.flags |= 0x2000;
        // The article id is kept as the view's timestamp so that handleEvent can match rows to
        // articles by key.
        rtv.timestamp = article.articleId;

        rtv.setup((article.articleId != 0) ?
                    (byte) 2 : (byte) 1,
                    sb, 2,
                    0, 0, null);

        height += rtv.height;

        return height;
    }

    public final void handleEvent(TaskParams task) {
        ArticleStore store = screen.session.recordStore;
        RecordIndex index;

        boolean scroll = false;
        boolean fullRefresh;

        int foundIndex, storeSize, recordPos;
        long key;
        int rowCount;
        RichTextView[] rtv;
        Article article;

        // The switch has no default, so for any other task type only the empty-store check at the
        // end runs.
        switch (task.type) {
            case 1:
                rowCount = store.size();

                // An unchanged row count is taken as a change in place, so every cached view is
                // rebuilt. A changed count resizes the list, and only views that no longer match
                // are dropped.
                if (rowCount == this.count) {
                    fullRefresh = true;
                } else {
                    fullRefresh = false;
                }

                key = 0;

                if (this.items != null) {
                    if (fullRefresh == false) {
                        scroll = setItemCount(rowCount);
                    }

                    // The key records which article was selected so the selection can follow it
                    // after rows shift. With no selected view, the articleId field is used.
                    if (selectedItem == null) {
                        setSelectedIndex(this.selectedIndex, this.enabled);
                        key = articleId;
                    } else {
                        key = this.selectedItem.timestamp;
                    }
                } else {
                    // Items being null means the list has not been built yet; it is reset to the
                    // store size with the first row selected.
                    reset(true, rowCount);
                    setSelectedIndex(0, this.enabled);
                }

                // Read after any resize so the loop bounds match the new row count.
                rtv = this.items;
                rowCount = this.count;

                // once set, every following cached view is dropped as well
                boolean needsUpdate = false;
                article = new Article();

                storeSize = store.size();

                // The loop is also bounded by the store size so that loadArticle and getDate are
                // never asked for rows past the store's end.
                for (int lcv = 0; lcv < rowCount && lcv < storeSize; lcv++) {
                    RichTextView view = rtv[lcv];

                    if (view == null)
                        continue;

                    // A view with timestamp 0 has no date to compare, so it counts as stale when
                    // its text no longer contains the stored name. Other views are compared
                    // against store.getDate.
                    if (fullRefresh == false && view.timestamp == 0) {
                        if (store.loadArticle(lcv, article, (short) (128)) &&
                                view.text.toString().indexOf(article.name) == -1) {
                            needsUpdate = true;
                        }
                    } else if (fullRefresh == true || view.timestamp != store.getDate(lcv)) {
                        needsUpdate = true;
                    }

                    if (needsUpdate) {
                        if (scroll == false) {
							// Records whether any dropped row was on screen, so the repaint below
							// is not skipped.
							scroll = isItemVisible(lcv);
						}
                        removeItem(lcv);
                    }
                }

                if (key != 0 && Settings.restoreSelection == true) {
                    index = screen.session.index;

                    synchronized (index) {
                        // The record position is divided by recordSize to give a record number,
                        // which mapIndex turns into a list index. If the key is not found, the
                        // current index is reselected. The lock on the index guards this lookup.
                        if ((recordPos = index.findRecord(index.timeOffset,
                                key, 3, store.key, false)) > -1) {
                            setSelectedIndex(store.mapIndex(recordPos / index.recordSize), this.enabled);
                        } else {
                            setSelectedIndex(this.selectedIndex, this.enabled);
                        }
                    }
                }
                // The row at rowCount is checked as well, so growth at the end of a visible list
                // also repaints.
                if (this.enabled &&
                        (fullRefresh || scroll || isItemVisible(rowCount))) {
                    screen.updateMenu(this, false);
                    repaint2();
                }
                break;
            case 3:
            case 7:
            case 9:
            case 10:
                boolean found = false;
                foundIndex = -1;

                // task.start carries the key of the article the task refers to.
                key = task.start;

                for (int lcv = 0; lcv < this.count; lcv++) {
                    RichTextView item;
                    
                    if ((item = getItem(lcv)) == null)
                        continue;

                    if (item.timestamp == key) {
                        found = true;
                        foundIndex = lcv;
                        break;
                    }
                }

                // Types 7, 9 and 10 stop after the lookup, and a key with no row ends type 3 here
                // too.
                if (found == false || task.type != 3) {
                    break;
                }

                if (store.reversed) {
                    store.refresh(true);
                }

                // The menu is updated only when a row was actually removed from an enabled list,
                // and a repaint follows only if that row was visible.
                if (removeItem(foundIndex) && this.enabled == true) {
                    screen.updateMenu(this, false);

                    if (isItemVisible(foundIndex)) {
                        repaint2();
                    }
                }
                break;
        }
        // After any task, an enabled list whose store is empty for the task's store key (task.end)
        // calls screen.handleKey(2, 1).
        if (this.enabled && store.size() == 0 &&
                task.end == store.key) {
            screen.handleKey(2, 1);
        }
    }
}
