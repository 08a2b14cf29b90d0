/*
 * Caches pages of data within a byte capacity given in kilobytes, each page found by the hash of a
 * feed name, an article key and a page number. In memory mode every page is copied into one shared
 * data array, and entries hold offsets that eviction recompacts. Otherwise each page is a record
 * in a RecordStore named after the cache kind and the entry's storeId, and the entry list is
 * written to record 1 of the store named storeName. putPage evicts whole groups in list order when
 * a page would not fit, and listener.markSeen is given the evicted store ids outside the lock.
 * Zero-length entries stand for pages with no data and are answered with placeholderBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class PageCache {

    /**
     * The name of the index store, "cache" plus the kind; each group store appends its storeId to
     * it.
     */
    private String storeName;
    private ObjectList entries = new ObjectList(32);
    private int usedBytes;
    /**
     * Returned for zero-length pages. It stays empty unless kind 'i' loads the resource.
     */
    private byte[] placeholderBytes = new byte[0];
    /**
     * Fixed at construction. It selects, for every operation, between the shared data array and
     * per-group record stores.
     */
    private boolean inMemory;
    public byte[] data;
    /**
     * Where the next in-memory page is copied; evict resets it to the sum of the remaining
     * lengths.
     */
    private int nextOffset;
    public SyncEngine listener;
    /**
     * Limit in bytes. A page is stored only if usedBytes plus its length stays strictly below this
     * limit.
     */
    public int capacity;
    public RecordStore store;
    /**
     * Counts saveIndex calls; every twentieth call recreates the index store.
     */
    public int writeCount;

    public PageCache(char kind, int sizeKb, boolean inMem) {
        this.storeName = "cache" + kind;
        this.capacity = sizeKb * 1024;
        this.inMemory = inMem;
        // Any failure reading the resource leaves placeholderBytes empty.
        if (kind == 'i') {
            try {
                InputStream is = this.getClass().getResourceAsStream("/empty.png");
                this.placeholderBytes = new byte[is.available()];
                is.read(this.placeholderBytes);
                is.close();
            } catch (Exception e) { }
        }
        if (this.inMemory) {
            try {
                this.data = new byte[this.capacity];
            } catch (OutOfMemoryError e) {
                try {
                    // Each OutOfMemoryError halves the request: 64 KB becomes 32768 bytes, then
                    // 16384. A third failure propagates out of the constructor.
                    this.capacity /= 2;
                    this.data = new byte[this.capacity];
                } catch (OutOfMemoryError e2) {
                    this.capacity /= 2;
                    this.data = new byte[this.capacity];
                }
            }
            return;
        }
        // Record store mode keeps only a one-byte data array, since its pages live in the group
        // stores.
        this.data = new byte[1];
        try {
            // Opening without create throws when no index store exists, and the empty catch below
            // then leaves the cache empty.
            this.store = RecordStore.openRecordStore(this.storeName, false);
            if (this.store == null)
                return;
            synchronized (Settings.storeLock) {
                // Reads record 1 in the layout saveIndex writes: usedBytes, the entry count, then
                // seven fields per entry. offset is not stored, and it is read only in memory
                // mode.
                int size = this.store.getRecordSize(1);
                byte[] buf = new byte[size];
                ByteArrayInputStream bais = new Utf8InputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                this.store.getRecord(1, buf, 0);
                this.usedBytes = dis.readInt();
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    PageEntry entry = new PageEntry();
                    entry.feedHash = dis.readInt();
                    entry.groupHash = dis.readInt();
                    entry.articleKey = dis.readLong();
                    entry.storeId = dis.readLong();
                    entry.pageNum = dis.readInt();
                    entry.length = dis.readInt();
                    entry.recordId = dis.readInt();
                    this.entries.add(entry);
                }
                dis.close();
                bais.close();
            }
        } catch (Exception e) {
        }
    }

    public final int putPage(String feedName, String groupName, boolean isSpecial,
                             long storeId, long articleKey, int pageNum,
                             byte[] pageData, int pageLength, boolean forceEvict) {
        ObjectList evictedGroups = null;
        synchronized (this) {
            // The test uses >=, so a page that would exactly fill the cache still forces eviction.
            // With capacity 1024 and 1000 bytes used, a 24-byte page reaches 1024 and evicts.
            if (this.usedBytes + pageLength >= this.capacity) {
                boolean onlyThisStore = true;
                // With forceEvict, the call returns 1 at once when every entry holding data has
                // this page's storeId.
                if (forceEvict) {
                    int n = this.entries.size;
                    Object[] items = this.entries.items;
                    for (int i = 0; i < n; i++) {
                        PageEntry rec = (PageEntry) items[i];
                        if (rec.storeId != storeId && rec.length > 0) {
                            onlyThisStore = false;
                            break;
                        }
                    }
                    // only pages of this store hold data, nothing else can be evicted
                    if (onlyThisStore) {
                        return 1;
                    }
                }
                // Collects the storeIds of groups that evict removes, so markSeen can be called
                // for them after this lock is released.
                evictedGroups = new ObjectList();
                int needed = pageLength;
                this.evict(0L, needed, false, evictedGroups);
            }
            // still no room after eviction
            if (this.usedBytes + pageLength >= this.capacity) {
                // Returns 2 without storing the page; any groups already evicted stay removed.
                return 2;
            }
            PageEntry entry = null;
            boolean found = false;
            int n = this.entries.size;
            Object[] items = this.entries.items;
            // The lookup key is the feed-name hash, the article key and the page number, the same
            // key getPage matches on.
            int hash = feedName.hashCode();
            for (int i = 0; i < n; i++) {
                PageEntry me = (PageEntry) items[i];
                if (me.feedHash == hash && me.articleKey == articleKey && me.pageNum == pageNum) {
                    entry = me;
                    found = true;
                    break;
                }
            }
            // A page stored again with the same length is rewritten in place. A different length
            // first removes every data-holding entry of the old entry's storeId, then appends a
            // new entry.
            if (!found || entry.length != pageLength) {
                if (found) {
                    this.evict(entry.storeId, 0, false, null);
                }
                entry = new PageEntry();
                entry.feedHash = feedName.hashCode();
                entry.groupHash = groupName.hashCode();
                entry.articleKey = articleKey;
                entry.pageNum = pageNum;
                // A storeId of 0 puts the page in a group of its own, keyed by its article key.
                entry.storeId = storeId == 0L ? articleKey : storeId;
                entry.length += pageLength;
                // Pages are appended at nextOffset, so in memory mode the entries sit in list
                // order with no gaps. evict relies on this when it recompacts.
                if (this.inMemory && pageLength > 0) {
                    System.arraycopy(pageData, 0, this.data, this.nextOffset, pageLength);
                    entry.offset = this.nextOffset;
                    this.nextOffset += pageLength;
                }
                this.entries.add(entry);
                this.usedBytes += pageLength;
            } else if (this.inMemory && pageLength > 0) {
                System.arraycopy(pageData, 0, this.data, entry.offset, pageLength);
            }
            // Each call adds a new record; a page rewritten at the same length first drops the
            // record it had.
            if (!this.inMemory) {
                boolean error = false;
                RecordStore rs = null;
                try {
                    // Each group has its own store, named storeName followed by the storeId in
                    // decimal.
                    String path = this.storeName + Long.toString(entry.storeId);
                    rs = RecordStore.openRecordStore(path, true);
                    synchronized (Settings.storeLock) {
                        // MIDP record ids start at 1, so a recordId of 0 means the entry has no
                        // record yet.
                        if (entry.recordId != 0)
                            rs.deleteRecord(entry.recordId);
                        entry.recordId = rs.addRecord(pageData != null ? pageData : new byte[0], 0, pageLength);
                    }
                } catch (Exception e) {
                    error = true;
                }
                try {
                    if (rs != null)
                        rs.closeRecordStore();
                } catch (Exception e) { }
                if (!error) {
                    this.saveIndex();
                } else {
                    // Rollback removes the entry written, and deletes the group store only when
                    // no other entry keeps a page in it.
                    this.entries.remove(entry);
                    this.usedBytes -= pageLength;
                    boolean shared = false;
                    for (int i = 0; i < this.entries.size; i++)
                        shared |= ((PageEntry) this.entries.items[i]).storeId == entry.storeId;
                    try {
                        String path = this.storeName + Long.toString(entry.storeId);
                        if (!shared)
                            RecordStore.deleteRecordStore(path);
                    } catch (Exception e) { }
                }
            }
        }
        // Reports the evicted groups outside the lock, so markSeen never runs while the cache is
        // held.
        if (evictedGroups != null) {
            int n = evictedGroups.size;
            Object[] items = evictedGroups.items;
            for (int i = 0; i < n; i++) {
                Long key = (Long) items[i];
                this.listener.markSeen(key.longValue());
            }
        }
        return 0;
    }

    public final synchronized byte[] getPage(String feedName, long articleKey, int pageNum,
                                     boolean[] checkOnly, int[] outRange) {
        // When checkOnly is given, the call becomes a presence test: checkOnly[0] tells whether
        // the page is listed, and null is returned.
        if (checkOnly != null) {
            checkOnly[0] = false;
        }
        int n = this.entries.size;
        Object[] items = this.entries.items;
        int hash = feedName.hashCode();
        for (int i = 0; i < n; i++) {
            PageEntry entry = (PageEntry) items[i];
            if (entry.feedHash != hash || entry.articleKey != articleKey || entry.pageNum != pageNum)
                continue;
            if (checkOnly != null) {
                checkOnly[0] = true;
                return null;
            }
            // A zero-length entry is answered with the placeholder, and outRange is filled only in
            // memory mode.
            if (entry.length == 0) {
                if (this.inMemory) {
                    outRange[0] = 0;
                    outRange[1] = this.placeholderBytes.length;
                }
                return this.placeholderBytes;
            }
            // Returns the shared data array itself. The caller must read only outRange[1] bytes
            // from outRange[0], and a later eviction can move those bytes.
            if (this.inMemory) {
                outRange[0] = entry.offset;
                outRange[1] = entry.length;
                return this.data;
            }
            // Record store mode reads the page into a fresh array and gives its full length as the
            // range. Any failure lets the loop go on to later entries, and null is returned if
            // none succeeds.
            RecordStore rs = null;
            try {
                String path = this.storeName + Long.toString(entry.storeId);
                rs = RecordStore.openRecordStore(path, false);
                if (rs != null) {
                    synchronized (Settings.storeLock) {
                        int size = rs.getRecordSize(entry.recordId);
                        byte[] buf = new byte[size];
                        rs.getRecord(entry.recordId, buf, 0);
                        outRange[0] = 0;
                        outRange[1] = buf.length;
                        return buf;
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (rs != null)
                        rs.closeRecordStore();
                } catch (Exception e) { }
            }
        }
        return null;
    }

    /**
     * Removes entries and returns whether any data-holding entry was removed. With needed above 0
     * it frees whole groups in list order until usedBytes plus needed is below capacity. With
     * needed 0 it removes the entries of storeId, plus all other entries if singleGroup is set. A
     * negative needed removes all entries if singleGroup is set, otherwise none. Zero-length
     * entries are never removed.
     */
    public final boolean evict(long storeId, int needed, boolean singleGroup, ObjectList evicted) {
        boolean collect = evicted != null;
        boolean found = false;
        synchronized (this) {
            long targetKey = storeId;
            ObjectList groups = new ObjectList();
            int i = 0;
            int n = this.entries.size;
            Object[] items = this.entries.items;
            while (i < n) {
                PageEntry entry = (PageEntry) items[i];
                boolean shouldRemove;
                // Once a group is chosen, later entries of that group are removed even after
                // enough space is free, so the scan then goes on to the end.
                if (!this.inMemory && groups.contains(new Long(entry.storeId))) {
                    shouldRemove = true;
                } else if (needed > 0 && this.usedBytes + needed < this.capacity) {
                    if (this.inMemory || groups.size == 0)
                        break;
                    shouldRemove = false;
                } else if (needed <= 0) {
                    if (needed == 0 && entry.storeId == targetKey) {
                        shouldRemove = true;
                    } else {
                        shouldRemove = singleGroup;
                    }
                } else if (entry.length == 0) {
                    shouldRemove = false;
                } else {
                    // Choosing an entry marks its whole group. In record store mode the group's
                    // store is deleted below, so the rest of its entries must go too.
                    groups.add(new Long(entry.storeId));
                    shouldRemove = true;
                }
                if (shouldRemove && entry.length != 0) {
                    this.entries.removeAt(i);
                    this.usedBytes -= entry.length;
                    if (this.inMemory) {
                        // Closes the gap left by the removed page. With A at offset 0, length 10,
                        // and B at offset 10, length 20, removing A drops usedBytes to 20 and
                        // moves 20 bytes from 10 to 0. Offsets are then recomputed by summing
                        // lengths in list order, giving B offset 0 and nextOffset 20.
                        System.arraycopy(this.data, entry.offset + entry.length,
                                this.data, entry.offset, this.usedBytes - entry.offset);
                        int offset = 0;
                        int m = this.entries.size;
                        items = this.entries.items;
                        for (int j = 0; j < m; j++) {
                            PageEntry other = (PageEntry) items[j];
                            other.offset = offset;
                            offset += other.length;
                        }
                        this.nextOffset = offset;
                    } else {
                        try {
                            String path = this.storeName + Long.toString(entry.storeId);
                            // Deletes the group's whole store. For later entries of the same group
                            // the delete repeats, and its failure is ignored.
                            RecordStore.deleteRecordStore(path);
                        } catch (Exception e) { }
                    }
                    found = true;
                    // Groups are recorded only when freeing space and only if a listener exists,
                    // so a needed of 0 or less never leads to markSeen.
                    if (needed > 0 && this.listener != null) {
                        if (evicted == null) {
                            evicted = new ObjectList();
                        }
                        evicted.add(new Long(entry.storeId));
                    }
                    // removeAt shifted the next entry into slot i, so the index and the bound step
                    // back to visit it.
                    i--;
                    n--;
                }
                i++;
            }
            if (!this.inMemory) {
                this.saveIndex();
            }
        }
        // A list created here rather than passed in is reported now, outside the cache lock.
        if (!collect && evicted != null) {
            int n = evicted.size;
            Object[] items = evicted.items;
            for (int i = 0; i < n; i++) {
                Long key = (Long) items[i];
                this.listener.markSeen(key.longValue());
            }
        }
        return found;
    }

    public final synchronized void saveIndex() {
        // Calls 0, 20, 40 and so on close and delete the index store, so the store is recreated
        // and the index becomes its first record, id 1.
        if (this.writeCount++ % 20 == 0) {
            try {
                this.store.closeRecordStore();
                this.store = null;
                RecordStore.deleteRecordStore(this.storeName);
            } catch (Exception e) { }
        }
        try {
            if (this.store == null) {
                this.store = RecordStore.openRecordStore(this.storeName, true);
            }
            // Layout: usedBytes, the entry count, then per entry feedHash, groupHash, articleKey,
            // storeId, pageNum, length and recordId, 36 bytes each. Three entries make 8 + 108 =
            // 116 bytes.
            ExposedByteArrayOutputStream baos = new ExposedByteArrayOutputStream(64);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.usedBytes);
            int n = this.entries.size;
            Object[] items = this.entries.items;
            dos.writeInt(n);
            for (int i = 0; i < n; i++) {
                PageEntry entry = (PageEntry) items[i];
                dos.writeInt(entry.feedHash);
                dos.writeInt(entry.groupHash);
                dos.writeLong(entry.articleKey);
                dos.writeLong(entry.storeId);
                dos.writeInt(entry.pageNum);
                dos.writeInt(entry.length);
                dos.writeInt(entry.recordId);
            }
            synchronized (Settings.storeLock) {
                // An empty store gets the index as its first record, id 1, which is the id the
                // constructor and later saves use.
                if (this.store.getNumRecords() == 0) {
                    this.store.addRecord(baos.getBuffer(), 0, baos.size());
                } else {
                    this.store.setRecord(1, baos.getBuffer(), 0, baos.size());
                }
            }
            baos.close();
            dos.close();
        } catch (Exception e) { }
    }
}
