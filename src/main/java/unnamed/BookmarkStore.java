/*
 * Keeps an ordered, flattened tree of items in which rank gives depth and kind 0 items serve as
 * parents found by id; items of any other kind are created as NewsRecords. getItem, getCount and
 * the find methods read either that full list or, when filtering is on, a separate view holding
 * only kind 1 items, sorted by label from index 3 on. load and save move the list to and from an
 * RMS record store with one record per item, and keep each item's record id in slot so a single
 * item can later be rewritten in place. setSubtreeExpanded flips isNew across part of a subtree
 * and reports the touched items to the owner's listener. mergeFrom carries state over from another
 * store, then the two stores swap arrays; most public methods lock on the store itself, and record
 * store reads and writes also lock Settings.storeLock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BookmarkStore {

    /**
     * Picks the record store name: 2 gives "bookmarks" and any other value gives "browse". It is
     * also the first argument of every listener notification, and load rebuilds the filtered view
     * only when it is 2.
     */
    public int kind;
    /**
     * Number of used slots at the front of items; the entries from count up to capacity are
     * unused.
     */
    public int count;
    /**
     * When true, getCount, getItem, findPrevious, findNext and getLeafKeys use filteredItems
     * instead of items, and so do findItem calls that pass an index array.
     */
    public boolean filtered;
    /**
     * Opened lazily by openStore and set back to null on close, even when closing fails, so the
     * next open starts over.
     */
    public RecordStore recordStore;

    public int capacity;
    public Item[] items;
    /**
     * Holds only the kind 1 entries of items and is rebuilt wholesale by rebuildFiltered; clear
     * and addItem leave it as it is until the next rebuild.
     */
    public Item[] filteredItems;
    public int filteredCount;
    public SyncEngine owner;
    public String storeName;
    /**
     * One-slot output array for findItem, shared by indexOfKey and indexOfParent; both are
     * synchronized, so they never use it at the same time.
     */
    private int[] indexHolder = new int[1];

    public static int nextId;
    public static String defaultName;

    /**
     * Starts with an empty list of 64 slots and no record store open; the store is opened on the
     * first load or save.
     */
    public BookmarkStore(int kind, SyncEngine engine, boolean clearExisting) {
        this.kind = kind;
        this.owner = engine;
        this.items = null;
        this.capacity = 0;
        this.count = 0;
        this.filtered = false;
        this.filteredItems = null;
        this.filteredCount = 0;

        if (kind == 2) {
            this.storeName = "bookmarks";
        } else {
            this.storeName = "browse";
        }
        this.ensureCapacity(64);
    }

    /**
     * Grows items to exactly minCapacity and copies the first count entries across; a request that
     * is not above the current capacity changes nothing.
     */
    private void ensureCapacity(int minCapacity) {
        if (minCapacity > this.capacity) {
            Item[] newItems = new Item[minCapacity];
            if (this.items != null) {
                System.arraycopy(this.items, 0, newItems, 0, this.count);
                this.items = null;
            }
            this.items = newItems;
            this.capacity = minCapacity;
        }
    }

    /**
     * Opens or creates the store named by storeName once. Failures are swallowed and leave
     * recordStore null, so load and save then fail inside their own try blocks and log the error.
     */
    private void openStore() {
        try {
            if (this.recordStore == null) {
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            }
        } catch (Exception e) {
        }
    }

    public final void closeStore() {
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        } catch (Exception e) {
            this.recordStore = null;
        }
    }

    /**
     * Turning filtering on rebuilds the leaf view and then runs setSubtreeExpanded(-1, 1), which
     * applies state 1 to every item from index 0. Turning it off keeps the stale view, and getItem
     * simply stops using it.
     */
    public final void setFiltered(boolean filtered) {
        this.filtered = filtered;
        if (this.filtered) {
            this.rebuildFiltered();
            this.setSubtreeExpanded(-1, 1);
        }
    }

    /**
     * Size of whichever view getItem indexes.
     */
    public final synchronized int getCount() {
        if (!this.filtered) {
            return this.count;
        }
        return this.filteredCount;
    }

    /**
     * Counts kind 0 items in the full list and ignores the filter; mergeFrom uses this count to
     * size its array of collected ancestor ids.
     */
    public final synchronized int countRoots() {
        int count = 0;
        for (int i = 0; i < this.count; i++) {
            Item item;
            if ((item = this.items[i]).kind == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The index is into the current view; any value out of range, including a negative one, gives
     * null.
     */
    public final synchronized Item getItem(int index) {
        if (!this.filtered) {
            if (index >= 0 && index < this.count) {
                return this.items[index];
            }
            return null;
        } else {
            if (index >= 0 && index < this.filteredCount) {
                return this.filteredItems[index];
            }
            return null;
        }
    }

    /**
     * Returns the position of the first item with this id and kind, or -1. Because an index array
     * is passed, the search runs over the filtered view when filtering is on.
     */
    public final synchronized int indexOfKey(long id, int kind) {
        this.indexHolder[0] = -1;
        this.findItem(id, kind, this.indexHolder);
        return this.indexHolder[0];
    }

    /**
     * The item is read from the full list by index, then its parent's position is looked up as a
     * kind 0 item; the result is -1 when the item has no parent.
     */
    public final synchronized int indexOfParent(int index) {
        Item item = this.items[index];
        this.indexHolder[0] = -1;
        if (item.parent != null) {
            this.findItem(item.parent.id, 0, this.indexHolder);
        }
        return this.indexHolder[0];
    }

    /**
     * Walks back from index in the current view to the nearest item that is not isNew and is not
     * an empty kind 1 item (quantity 0), and stops at 0 whatever it finds there.
     */
    public final synchronized int findPrevious(int index, boolean unread) {
        Item[] items;
        if (!this.filtered) {
            items = this.items;
        } else {
            items = this.filteredItems;
        }

        // Nothing lies before the start; an isNew first item hands the search to findNext instead
        // of returning -1.
        if (index <= 0) {
            if (items[0].isNew) {
                return this.findNext(index, unread);
            }
            return -1;
        }

        for (int i = index - 1; ; i--) {
            if (!items[i].isNew && (items[i].kind != 1 || items[i].quantity != 0) || i == 0) {
                // With unread false and an isNew item at 0, the search turns forward. Example: for
                // A (isNew), B (isNew), C at 0..2, findPrevious(2, false) skips B, reaches 0, and
                // findNext(0, false) returns 2.
                if (!unread && i == 0 && items[0].isNew) {
                    return this.findNext(i, unread);
                }
                return i;
            }
        }
    }

    /**
     * Moves forward from index to the nearest item that is not isNew and not an empty kind 1 item;
     * returns -1 when index is already the last entry of the view.
     */
    public final synchronized int findNext(int index, boolean unread) {
        Item[] items;
        int count;

        if (!this.filtered) {
            items = this.items;
            count = this.count;
        } else {
            items = this.filteredItems;
            count = this.filteredCount;
        }

        if (index >= count - 1) {
            return -1;
        }

        int j = index;
        for (int i = index + 1; ; i++) {
            if (!items[i].isNew
                    && (items[i].kind != 1
                    || items[i].quantity != 0)
                    || i >= count - 1) {
                // Reaching the last entry ends the walk even when that entry fails the test. If it
                // is isNew and unread is false, the original index comes back: with 4 items where
                // 2 and 3 are isNew, findNext(1, false) returns 1 and findNext(1, true) returns 3.
                if (!unread && items[i].isNew) {
                    return j;
                }
                return i;
            }
        }
    }

    /**
     * Drops references in the full list only; filteredItems keeps its entries until
     * rebuildFiltered runs.
     */
    public final synchronized void clear() {
        for (int i = 0; i < this.count; i++) {
            this.items[i] = null;
        }
        this.count = 0;
    }

    /**
     * Updates the two synthetic records from the owner's record index. Id -1 takes its count from
     * clippings, at size divided by recordSize entries. Id -2 counts history entries up to and
     * including the last one whose flag 0 is clear.
     */
    public final void refreshItem(NewsRecord item, boolean save) {
        RecordIndex recordIndex = this.owner.index;
        if (item.isSpecial) {
            if (item.id == -1L) {
                synchronized (recordIndex) {
                    item.isNew = recordIndex.clippings.size == 0;
                    item.quantity = recordIndex.clippings.size / recordIndex.clippings.recordSize;
                }
            } else if (item.id == -2L) {
                RecordIndex history = recordIndex.history;
                int size;
                synchronized (recordIndex) {
                    item.isNew = history.size == 0 || history.isFlagSet(0, 0);
                    // Steps back one entry at a time from the last entry while flag 0 is set; size
                    // ends at the offset of the last clear entry, or below zero when no entry is
                    // clear.
                    for (size = history.size - history.recordSize;
                            size >= 0 && history.isFlagSet(size, 0);
                            size -= history.recordSize) {
                    }
                }
                // Example with recordSize 8 and size 32: the entry at 24 set and the one at 16
                // clear leave size 16, so quantity is 3. All entries set leave -8, giving quantity
                // 0, and an empty history also gives 0.
                item.quantity = (size / history.recordSize) + 1;
            }
        }
        if (save) {
            // Rewrites only this item's record, in place at its slot.
            this.save(item, true);
        }
    }

    /**
     * Sums quantity over non-special kind 1 items: the whole list for index -1, otherwise the
     * items after index down to the rank of the item right after it. When limitedFlag is given,
     * each quantity above 50 counts as 50 and sets limitedFlag[0], so quantities 30 and 80 give 80
     * instead of 110.
     */
    public final synchronized int countUnread(int index, boolean[] limitedFlag) {
        int size = 0;
        byte previousRank = 0;
        int startIndex = 0;
        Item item;

        if (index == -1) {
            startIndex = 0;
            previousRank = 1;
        } else {
            startIndex = index + 1;
            if (startIndex < this.count) {
                previousRank = (item = this.items[startIndex]).rank;
            }
            // Equal ranks mean the next item is not deeper than the one at index, so there is
            // nothing to count. For the last item the loop below has nothing to visit and also
            // yields 0.
            if (this.items[index].rank == previousRank) {
                return 0;
            }
        }

        for (int i = startIndex; i < this.count; i++) {
            item = this.items[i];
            // The scan stops at the first item shallower than the first child, so everything at
            // that child's rank or deeper is counted.
            if (index != -1 && item.rank < previousRank) {
                break;
            }
            if (item != null && !item.isSpecial && item.kind == 1) {
                if (limitedFlag != null && ((NewsRecord) item).quantity > 50) {
                    size += 50;
                    limitedFlag[0] = true;
                } else {
                    size += ((NewsRecord) item).quantity;
                }
            }
        }
        return size;
    }

    /**
     * Looks at the items right after index whose rank is greater than its own. Returns false at
     * the first of them that is not isNew, and true when all of them are isNew or there are none.
     */
    public final synchronized boolean isSubtreeCollapsed(int index) {
        Item item;
        byte parentRank;
        for (parentRank = (item = this.items[index]).rank, ++index;
                index < this.count;
                ++index) {
            if ((item = this.items[index]).rank > parentRank) {
                if (!item.isNew) {
                    return false;
                }
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * Sets isNew on part of a subtree when newState is 0 and clears it when newState is 1, or does
     * this for every item deeper than rank 1 when index is -1; the changed items are then sent to
     * the listener.
     */
    public final void setSubtreeExpanded(int index, int newState) {
        // children is a flag for whole-list mode (index -1). In that mode no pre-scan is done and
        // the main loop does not stop at the end of a subtree.
        int children = index == -1 ? 1 : 0;
        int threshold = 0;
        ObjectList indices = new ObjectList(64);
        ObjectList toDelete = new ObjectList(32);
        Item item = null;

        synchronized (this) {
            byte parentRank;
            if (children == 0) {
                parentRank = (item = this.items[index]).rank;
            } else {
                parentRank = 1;
            }

            int sentinel = parentRank;
            byte depth = parentRank;

            if (children == 0) {
                // Pre-scan of the descendants picks sentinel, the rank that splits the subtree.
                // For newState 0 it becomes the deepest rank of a non-isNew kind 1 item that
                // directly follows a kind 0 item. For newState 1 it is the rank of the kind 1 item
                // that follows the first isNew kind 0 item, when that kind 1 item is deeper than
                // it.
                for (int searchIndex = index + 1; searchIndex < this.count; ++searchIndex) {
                    Item curItem = this.items[searchIndex];
                    Item nextItem;
                    if (searchIndex < this.count - 1) {
                        nextItem = this.items[searchIndex + 1];
                    } else {
                        nextItem = curItem;
                    }
                    if (curItem.rank > depth) {
                        if (curItem.kind == 0 && nextItem.kind == 1) {
                            if (newState == 0 && !nextItem.isNew && nextItem.rank > sentinel) {
                                sentinel = nextItem.rank;
                                threshold = 1;
                            } else if (newState == 1 && curItem.isNew && nextItem.rank > curItem.rank) {
                                sentinel = nextItem.rank;
                                threshold = 1;
                                break;
                            }
                        }
                    } else if (children == 0) {
                        break;
                    }
                }
                // With no split found, expanding raises sentinel by 16 so that every descendant
                // fewer than 16 ranks below the parent qualifies. Collapsing keeps sentinel at the
                // parent's rank, so every descendant qualifies.
                if (newState == 1 && threshold == 0) {
                    sentinel += 16;
                }
            }

            // State 0 sets isNew on the deepest level first and state 1 clears it one level at a
            // time. Under a rank 1 item with kind 0 item F (rank 2, isNew) followed by kind 1 item
            // X (rank 3, isNew), newState 1 sets sentinel to 3, so only F is cleared. With both
            // clear, newState 0 sets sentinel to 3 and only X is set.
            int i = index + 1;
            for (; i < this.count; i++) {
                Item curItem;
                // An item at or above depth ends a single subtree. In whole-list mode such items
                // are just skipped, so rank 1 items keep their isNew.
                if ((curItem = this.items[i]).rank > depth) {
                    if (children != 0
                            || (children == 0
                            && newState == 0
                            && curItem.rank >= sentinel)
                            || (newState == 1
                            && curItem.rank < sentinel)) {
                        boolean shouldList = true;
                        curItem.isNew = (newState == 0);
                        // On expand, empty kind 1 items still have isNew cleared but are left out
                        // of the listener lists.
                        if (newState == 1
                                && curItem.kind == 1
                                && curItem.quantity == 0) {
                            shouldList = false;
                        }
                        if (this.owner.listener != null && shouldList) {
                            // The lists are filled only while a listener is set. indices gets
                            // every changed item, and toDelete gets each changed kind 0 item and,
                            // when collapsing, each changed item's parent, with duplicates
                            // skipped.
                            indices.add(curItem);
                            if (curItem.kind == 0
                                    && !toDelete.contains(curItem)) {
                                toDelete.add(curItem);
                            }
                            if (curItem.isNew
                                    && !toDelete.contains(curItem.parent)) {
                                toDelete.add(curItem.parent);
                            }
                        }
                    }
                } else if (children == 0) {
                    break;
                }
            }

            if (children == 0) {
                // The item is read under the lock so that its id and kind can still be sent after
                // the lock is released.
                item = this.items[index];
            }
        }

        // Notifications go out after the lock is left: event 4 for newState 0 or 5 for newState 1
        // with the changed items, then 3 with the collected list, then, for a single subtree, 3
        // with the item's own id and kind, and finally 6.
        if (this.owner.listener != null) {
            this.owner.notifyListener(this.kind,
                    newState == 0 ? 4 : 5,
                    0, 0L, 0L, null, indices);
            this.owner.notifyListener(this.kind,
                    3,
                    0, 0L, 0L, null, toDelete);
        }

        if (this.owner.listener != null) {
            if (children == 0) {
                this.owner.notifyListener(this.kind,
                        3,
                        0, item.id, item.kind, null, null);
            }
            this.owner.notifyListener(this.kind,
                    6, 0, 0L, 0L, null, null);
        }
    }

    /**
     * Appends an item, growing capacity by 64 when the array is full. kind 0 creates a plain Item
     * and any other kind creates a NewsRecord. The parent link is resolved by looking up a
     * container whose id equals parentId.
     */
    public final synchronized Item addItem(byte kind,
            long id,
            long parentId,
            String label,
            byte rank,
            int quantity,
            int level) {
        if (this.count >= this.capacity) {
            this.ensureCapacity(this.count + 64);
        }
        Item newItem;
        if (kind == 0) {
            newItem = this.items[this.count] =
                    new Item(id, parentId, label, rank);
        } else {
            newItem = this.items[this.count] =
                    new NewsRecord(id, parentId, label, rank);
        }
        newItem.level = level;
        newItem.quantity = quantity;
        Item parent;
        // The lookup runs before count is incremented and over the full list, so only items added
        // earlier can become the parent. An item must therefore follow its parent, and a missing
        // parent leaves the link null.
        if ((parent = this.findItem(parentId, 0, null)) != null) {
            newItem.parent = parent;
        }
        this.count++;
        return newItem;
    }

    /**
     * Appends the special kind 1 records home (-3), clippings (-1) and history (-2) in that order,
     * at positions 0 to 2 when the store is empty. load marks the first three positions special
     * and mergeFrom pairs the first two by position, so the order matters. Clippings and history
     * take isNew from the matching special records of existing, when it is given, and are isNew
     * otherwise; home is always isNew.
     */
    public final void initRoots(BookmarkStore existing) {
        Item homeItem;
        (homeItem = this.addItem((byte) 1,
                -3L,
                0L,
                Settings.HOME_TITLE,
                (byte) 1,
                0,
                0)).isSpecial = true;
        homeItem.isNew = true;

        Item mobileRecord = null;
        if (existing != null) {
            mobileRecord = (NewsRecord) existing.findItem(-1L, 2, null);
        }
        Item mobileItem;
        (mobileItem = this.addItem((byte) 1,
                -1L,
                0L,
                "My mobile clippings",
                (byte) 1,
                0,
                0)).isSpecial = true;
        if (mobileRecord != null) {
            mobileItem.isNew = mobileRecord.isNew;
        } else {
            mobileItem.isNew = true;
        }
        Item flightRecord = null;
        if (existing != null) {
            flightRecord = (NewsRecord) existing.findItem(-2L, 2, null);
        }
        Item flightItem;
        (flightItem = this.addItem((byte) 1,
                -2L,
                0L,
                "Flight mode history",
                (byte) 1,
                0,
                0)).isSpecial = true;
        if (flightRecord != null) {
            flightItem.isNew = flightRecord.isNew;
        } else {
            flightItem.isNew = true;
        }
    }

    /**
     * Returns the first item that matches id, kind and the special flag, or null. Kind 2 means a
     * kind 1 item marked isSpecial, while kinds 0 and 1 match only non-special items. Passing
     * indexOut switches the search to the filtered view when filtering is on and receives the
     * match position; on no match it is left as it was, so callers preset it.
     */
    public final synchronized Item findItem(long id, int kind, int[] indexOut) {
        int type;
        boolean special;
        if ((type = kind) == 2) {
            type = 1;
            special = true;
        } else {
            special = false;
        }
        Item[] items;
        int count;

        if (this.filtered && indexOut != null) {
            items = this.filteredItems;
            count = this.filteredCount;
        } else {
            items = this.items;
            count = this.count;
        }

        int searchIndex = 0;

        for (; searchIndex < count; ++searchIndex) {
            Item curItem;
            if ((curItem = items[searchIndex]).id != id
                    || curItem.kind != type
                    || curItem.isSpecial != special) {
                continue;
            }
            break;
        }

        if (searchIndex == count) {
            return null;
        }
        if (indexOut != null) {
            indexOut[0] = searchIndex;
        }
        return items[searchIndex];
    }

    /**
     * Collects the ids of kind 1 items in the current view whose pageSize bit 32 is clear, in two
     * passes: one sizes the array and one fills it from the end. The ids therefore come out in
     * reverse view order, so A, B, C give [C, B, A], and the result is null rather than an empty
     * array when no item qualifies.
     */
    public final synchronized long[] getLeafKeys() {
        int leafCount = 0;
        long[] result = null;
        Item[] items;
        int count;

        if (this.filtered) {
            items = this.filteredItems;
            count = this.filteredCount;
        } else {
            items = this.items;
            count = this.count;
        }

        for (int i = 0; i < count; i++) {
            if (items[i].kind != 1) {
                continue;
            }
            NewsRecord leaf = (NewsRecord) items[i];
            if ((leaf.pageSize & 32) != 0) {
                continue;
            }
            leafCount++;
        }

        if (leafCount != 0) {
            result = new long[leafCount];
            for (int i = 0; i < count; i++) {
                if (items[i].kind != 1) {
                    continue;
                }
                NewsRecord leaf = (NewsRecord) items[i];
                NewsRecord parentRecord = leaf;
                if ((leaf.pageSize & 32) != 0) {
                    continue;
                }
                result[--leafCount] = parentRecord.id;
            }
        }
        return result;
    }

    /**
     * Copies per-item state from other into the matching items here and queues a request for each
     * kind 1 item of other that has no match, then swaps the two stores' arrays. Returns 0 when
     * nothing differs, 1 when the counts differ or a matched label differs, and 2 when only a
     * matched quantity differs. 1 takes precedence: equal counts with one changed label and one
     * changed quantity give 1.
     */
    public final synchronized int mergeFrom(BookmarkStore other,
            Object[] context) {
        int changes = 0;

        if (this.count != other.count) {
            changes = 1;
        }

        // merge first two special records
        for (int i = 0;
                i < 2
                && this.count >= 2
                && other.count >= 2;
                i++) {
            // The first two positions are paired by position, not by id. Setting other's id to 0
            // marks that record as consumed, so the unmatched scan below skips it.
            NewsRecord fromOther = (NewsRecord) other.items[i];
            NewsRecord ours;
            (ours = (NewsRecord) this.items[i]).quantity =
                    fromOther.quantity;
            ours.slot = fromOther.slot;
            fromOther.id = 0L;
        }

        int otherCount = other.count;

        // merge regular records
        for (int i = 2; i < this.count; i++) {
            Item ourItem;
            long id = (ourItem = this.items[i]).id;
            // Linear search for the first item of other with the same id. Matched kind 1 items get
            // id 0 in other as a consumed mark, while matched kind 0 items keep their id.
            for (int j = 0; j < otherCount; j++) {
                Item otherItem;
                if ((otherItem = other.items[j]).id != id) {
                    continue;
                }
                ourItem.slot = otherItem.slot;
                ourItem.isNew = otherItem.isNew;
                if (otherItem.kind == 1) {
                    NewsRecord ourRec = (NewsRecord) ourItem;
                    NewsRecord otherRec = (NewsRecord) otherItem;
                    ourRec.title = otherRec.title;
                    ourRec.revision = otherRec.revision;
                    ourRec.slot = otherRec.slot;
                    ourRec.articleLimit = otherRec.articleLimit;
                    ourRec.pageSize = otherRec.pageSize;
                    // The isNew copied from other is kept, except that a kind 1 item that is not
                    // isNew becomes isNew when its own quantity here is 0.
                    if (!ourRec.isNew) {
                        ourRec.isNew = (ourRec.quantity == 0);
                    }
                    otherItem.id = 0L;
                }
                if (changes != 1
                        && !ourItem.label.equals(otherItem.label)) {
                    changes = 1;
                }
                if (changes == 0
                        && ourItem.quantity != otherItem.quantity) {
                    changes = 2;
                }
                break;
            }
        }

        int rootCount = other.countRoots();
        int rootIdx = 0;
        long[] rootKeys = null;

        // collect the parent keys of feeds that were not matched above
        for (int i = 0; i < otherCount; i++) {
            Item otherItem;
            if ((otherItem = other.items[i]).kind != 1
                    || otherItem.id == 0L) {
                continue;
            }

            // The ancestor id array is created the first time it is needed, sized by other's kind
            // 0 count, and handed back through context[0].
            if (context[0] == null) {
                rootKeys = new long[other.countRoots()];
                context[0] = rootKeys;
            }

            // Climbs the parent chain of the unmatched item and adds each ancestor id that is not
            // already in the array.
            for (int parentIdx = other.indexOfParent(i);
                    parentIdx != -1;
                    parentIdx = other.indexOfParent(parentIdx)) {
                long parentId = other.items[parentIdx].id;
                int k;
                for (k = 0; k < rootCount && rootKeys[k] != parentId; k++) {
                }

                if (k == rootCount) {
                    rootKeys[rootIdx++] = parentId;
                }
            }

            // One request with code 13 is queued for each unmatched item, carrying its id and
            // special flag.
            this.owner.queueRequest(0, 13,
                    otherItem.id, 0L, null, null, null, otherItem.isSpecial, 0);
        }

        // After the swap this store holds other's array, count and capacity, and other holds this
        // store's old ones; each side's filtered view is then rebuilt if that side has filtering
        // on.
        Item[] savedItems = this.items;
        int savedCount = this.count;
        int savedCapacity = this.capacity;
        this.items = other.items;
        this.count = other.count;
        this.capacity = other.capacity;
        other.items = savedItems;
        other.count = savedCount;
        other.capacity = savedCapacity;

        if (this.filtered) {
            this.rebuildFiltered();
        }
        if (other.filtered) {
            other.rebuildFiltered();
        }

        return changes;
    }

    /**
     * Reads every record of the store into the list by walking record ids from 1 upward while
     * counting down the number of records. Ids that raise InvalidRecordIDException are skipped
     * without being counted, so gaps left by deleted records are stepped over. Returns true
     * whenever the store had records, even if reading failed later and was logged.
     */
    public final synchronized boolean load() {
        boolean loaded = false;
        try {
            int recordId = 1;
            this.openStore();
            int recordCount;
            if ((recordCount = this.recordStore.getNumRecords()) > 0) {
                loaded = true;
                byte[] buffer = new byte[256];
                Utf8InputStream utf8Input = new Utf8InputStream(buffer);
                DataInputStream dataInput = new DataInputStream(utf8Input);

                while (recordCount > 0) {
                    try {
                        synchronized (Settings.storeLock) {
                            int recordSize;
                            // The read buffer starts at 256 bytes and is replaced by a larger one
                            // whenever a record needs more room; the stream is rebound to the
                            // buffer before each read.
                            if ((recordSize = this.recordStore.getRecordSize(recordId)) > buffer.length) {
                                buffer = null;
                                buffer = new byte[recordSize];
                            }
                            utf8Input.rebind(buffer, buffer.length);
                            this.recordStore.getRecord(recordId, buffer, 0);
                        }

                        // The first byte chooses the class: 0 builds an Item and anything else
                        // builds a NewsRecord, and item.load then reads the rest.
                        byte recordType = dataInput.readByte();

                        if (this.count >= this.capacity) {
                            this.ensureCapacity(this.count + 64);
                        }

                        // Initialize home record if empty
                        if (this.count == 0) {
                            // save never writes the special home record (-3), so load puts a fresh
                            // one at index 0 before the first stored record.
                            Item[] items = this.items;
                            int count = this.count;
                            Item homeRecord = new NewsRecord(-3L, 0L, Settings.HOME_TITLE, (byte) 1);
                            items[count] = homeRecord;
                            homeRecord.isSpecial = true;
                            homeRecord.isNew = true;
                            this.count++;
                        }

                        Item item;
                        if (recordType == 0) {
                            item = this.items[this.count] = new Item();
                        } else {
                            item = this.items[this.count] = new NewsRecord();
                        }

                        item.load(dataInput);
                        // The record id becomes the item's slot, which save(item, ...) later
                        // passes to setRecord.
                        item.slot = recordId;

                        // With home at 0, the first two stored records land at indexes 1 and 2 and
                        // are marked special.
                        if (this.count < 3) {
                            item.isSpecial = true;
                        }

                        // A special record whose quantity is 0 is forced to isNew.
                        if (item.isSpecial && item.quantity == 0) {
                            item.isNew = true;
                        }

                        Item parent;
                        // Only a positive parentId is looked up, and only among the items loaded
                        // earlier.
                        if (item.parentId > 0L && (parent = this.findItem(item.parentId, 0, null)) != null) {
                            item.parent = parent;
                        }

                        this.count++;
                        recordCount--;
                    } catch (InvalidRecordIDException e) {
                    }
                    recordId++;
                }
            }
        } catch (Exception e) {
            Settings.logError(
                    "An error occurred when loading bookmarks", e);
        }

        if (this.kind == 2 && this.filtered) {
            this.rebuildFiltered();
        }
        return loaded;
    }

    /**
     * With item null, deletes and recreates the store, then writes every item except the special
     * home record as a new record and stores each new record id in that item's slot. With an item,
     * rewrites just its record at item.slot, skipping the home record and any item whose level
     * exceeds getCount() - 3. Errors are logged, and the result is 0 either way.
     */
    public final synchronized int save(Item item, boolean save) {
        try {
            int count;
            // Handle delete-all case
            if (item == null) {
                // The store is closed first because RMS does not delete a record store that is
                // still open. The fresh store then hands out record ids from 1 in add order, which
                // is the order load walks.
                this.closeStore();
                RecordStore.deleteRecordStore(this.storeName);
            }

            this.openStore();
            ExposedByteArrayOutputStream byteOut = new ExposedByteArrayOutputStream(100);
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            if (item == null) {
                count = this.count;
            } else {
                count = 1;
            }

            for (int i = 0; i < count; i++) {
                Item targetItem;
                if (item == null) {
                    if ((targetItem = this.items[i]).id == -3L
                            && targetItem.isSpecial) {
                        continue;
                    }
                    this.items[i].save(dataOut);
                } else {
                    if (item.id == -3L && item.isSpecial) {
                        continue;
                    }
                    if (item.level > this.getCount() - 3) {
                        continue;
                    }
                    item.save(dataOut);
                }

                // getBuffer exposes the internal array without a copy. The array may be longer
                // than the data, so only size bytes are written, and reset lets the next item
                // reuse it.
                byte[] buffer = byteOut.getBuffer();
                int size = byteOut.size();
                if (item == null) {
                    synchronized (Settings.storeLock) {
                        int recordId = this.recordStore.addRecord(buffer, 0, size);
                        this.items[i].slot = recordId;
                    }
                } else {
                    synchronized (Settings.storeLock) {
                        this.recordStore.setRecord(item.slot, buffer, 0, size);
                    }
                }
                byteOut.reset();
            }
        } catch (Exception e) {
            Settings.logError(
                    "An error occurred when saving bookmarks", e);
        }
        return 0;
    }

    /**
     * Appends copies of source's non-special items through addItem: every kind when type is 0,
     * only kind 0 items when type is 1, and none for any other type. The copies start with isNew
     * false and have their parent links resolved against this store.
     */
    public final synchronized void copyItems(BookmarkStore source, int type) {
        for (int i = 0; i < source.count; i++) {
            Item sourceItem;
            if (((sourceItem = source.items[i]) != null || true)
                    && (type == 0
                    || type == 1
                    && sourceItem.kind == 0)
                    && !sourceItem.isSpecial) {
                Item copiedItem;
                (copiedItem = this.addItem(sourceItem.kind,
                        sourceItem.id,
                        sourceItem.parentId,
                        sourceItem.label,
                        sourceItem.rank,
                        sourceItem.quantity,
                        sourceItem.level)).isNew = false;
            }
        }
    }

    /**
     * With checked false, counts items whose isActive flag is set; with checked true, counts kind
     * 0 items whose flag is clear.
     */
    public final synchronized int countMarked(boolean checked) {
        int count = 0;

        for (int i = 0; i < this.count; i++) {
            if ((!checked
                    && this.items[i].isActive)
                    || (checked
                    && !this.items[i].isActive
                    && this.items[i].kind == 0)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Writes, in list order, the index of each item with isActive set and clears the flag; indices
     * needs at least countMarked(false) slots.
     */
    public final synchronized void collectMarked(int[] indices) {
        int current = 0;

        for (int i = 0; i < this.count; i++) {
            Item item;
            if ((item = this.items[i]).isActive) {
                indices[current] = i;
                current++;
                item.isActive = false;
            }
        }
    }

    public final synchronized void clearMarks() {
        for (int i = 0; i < this.count; i++) {
            this.items[i].isActive = false;
        }
    }

    /**
     * Makes two passes over the full list: one sizes the array and one copies the kind 1 items in
     * list order. The copy is then sorted by label from index 3 to the end, so the special records
     * that initRoots and load place at the front keep their positions.
     */
    public final synchronized void rebuildFiltered() {
        int leafCount = 0;

        int i = 0;
        for (; i < this.count; i++) {
            if (this.items[i].kind == 1) {
                leafCount++;
            }
        }

        if (this.filteredItems != null) {
            this.filteredItems = null;
        }
        this.filteredItems = new Item[leafCount];
        this.filteredCount = 0;

        for (i = 0; i < this.count; i++) {
            if (this.items[i].kind == 1) {
                this.filteredItems[this.filteredCount++] = this.items[i];
            }
        }

        if (this.filteredCount > 0) {
            this.sortRange(this.filteredCount - 1, 3);
        }
    }

    /**
     * Bubble sort of filteredItems[low..high]; each outer pass carries the largest remaining entry
     * up to position i. The key is the first two characters, lowercased: "Abc" and "bbc" compare
     * on 'a' and 'b', while "ab" and "aa" compare on their second characters.
     */
    private void sortRange(int high, int low) {
        for (int i = high; i >= low; i--) {
            for (int j = low; j < i; j++) {
                String label1 = this.filteredItems[j].label;
                String label2 = this.filteredItems[j + 1].label;
                char char1 = 0;
                char char2 = 0;

                // An empty label compares as character 0, so it sorts before any letter.
                if (label1.length() > 0) {
                    char1 = label1.charAt(0);
                }
                if (label2.length() > 0) {
                    char2 = label2.charAt(0);
                }

                int comparison;
                if ((comparison = Character.toLowerCase(char1) - Character.toLowerCase(char2)) == 0) {
                    // When a label has only one character, the second lookup throws and comparison
                    // stays 0. Only a positive result swaps, so tied entries keep their relative
                    // order, and characters after the second are never compared.
                    try {
                        comparison = Character.toLowerCase(label1.charAt(1))
                                - Character.toLowerCase(label2.charAt(1));
                    } catch (IndexOutOfBoundsException e) {
                    }
                }

                if (comparison > 0) {
                    Item temp = this.filteredItems[j];
                    this.filteredItems[j] = this.filteredItems[j + 1];
                    this.filteredItems[j + 1] = temp;
                }
            }
        }
    }
}
