package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Sorted table of fixed-size byte records, one per stored article, ordered by feed key
 * ascending and then by date descending. Positions passed in and out are byte offsets
 * (record number * recordSize); a width code w means 1 << w bytes, read big-endian.
 *
 * The main table owns two side tables of the same class: clippings lists the clipped articles
 * ("My mobile clippings", feed -1) as {int time, long article id}, and history
 * lists the articles whose read state changed in flight mode ("Flight mode history", feed -2)
 * as {byte done, int time, long article id}. Both keep the newest entry first. All three are
 * stored in the RMS store "index" as records 1, 2 and 3.
 */
public final class RecordIndex
{
	/**
	 * Always a whole number of records.
	 */
	public int size;  // bytes in use
	
	public int recordSize;  // 32 main, 12 clippings, 13 history
	
	public int idOffset;  // long feed key
	
	public int timeOffset;  // long article id
	
	public int dateOffset;  // int date in seconds
	
	public int recordIdOffset;  // int RMS record id in store "<key>p<slot>"
	
	public int slotOffset;  // int slot of that store
	
	public int storyStateOffset;  // byte full story state: 0 none, 1 cached, 2 evicted
	
	public int clippedOffset;  // flag
	
	public int unsentOffset;  // bits not yet sent: 1 read state, 2 clipping
	
	public int unreadOffset;  // flag
	
	public RecordIndex clippings;  // null in a side table
	
	public RecordIndex history;  // flight mode history, null in a side table
	
	
	private byte[] data;
	
	private SyncEngine owner;
	
	private static RecordStore store;  // the "index" store, opened when first needed
	
	/**
	 * kind 0 is the main table, 1 the clippings table, 2 the history table.
	 */
	public RecordIndex(SyncEngine owner, byte kind, byte reserved)
	{
		this.owner = owner;
		
		if (kind == 0)
		{
			// Main record layout: 0-7 feed key, 8-15 article id, 16-19 date, 20-23 RMS record id,
			// 24-27 slot, then one byte each for story state, clipped, unsent and unread, 32 bytes
			// in all.
			idOffset = 0;
			timeOffset = 8;
			dateOffset = 16;
			recordIdOffset = 20;
			slotOffset = 24;
			storyStateOffset = 28;
			clippedOffset = 29;
			unsentOffset = 30;
			unreadOffset = 31;
			recordSize = 32;
			
			// Only the main table has side tables; in them both fields stay null.
			clippings = new RecordIndex(owner, (byte) 1, reserved);
			history = new RecordIndex(owner, (byte) 2, reserved);
		}
		else
		{
			// Side tables set no field offsets; every entry ends with the 8-byte article id after
			// a 4-byte time, and a history entry has a leading done byte.
			recordSize = (kind == 1) ? 12 : 13;
		}
		
		// Room for 16 records to start; openGap grows it.
		data = new byte[recordSize * 16];
	}
	
	/**
	 * which is always -1: the main table and both side tables. cold starts empty and drops the
	 * stored copy.
	 */
	public final synchronized void load(int which, boolean cold)
	{
		// Sizes are reset first, so a missing or failed read leaves all three empty rather than
		// stale.
		size = 0;
		clippings.size = 0;
		history.size = 0;
		
		// After a wipe releaseItems has already deleted the stored copy.
		if (cold)
		{
			return;
		}
		
		try
		{
			// The store lock is taken inside this object's lock; code holding both must take them
			// in this order.
			synchronized (Settings.storeLock)
			{
				if (store == null)
				{
					store = RecordStore.openRecordStore("index", true);
				}
				
				// The tables are read only when all three records exist; otherwise all stay empty.
				if (store.getNumRecords() >= 3)
				{
					this.read(1);
					clippings.read(2);
					history.read(3);
				}
			}
		}
		catch (Exception e)
		{
			Settings.logError("Error loading the index", e);
		}
	}
	
	/**
	 * A stored table whose length is not a whole number of records is left empty.
	 */
	private void read(int recordId) throws Exception
	{
		byte[] bytes = store.getRecord(recordId);
		
		if (bytes != null && bytes.length % recordSize == 0)
		{
			// The stored array is used as is; its length equals size, so the first insert grows
			// it.
			data = bytes;
			size = bytes.length;
		}
	}
	
	public final synchronized void save()
	{
		try
		{
			synchronized (Settings.storeLock)
			{
				if (store == null)
				{
					store = RecordStore.openRecordStore("index", true);
				}
				
				this.write(1);
				clippings.write(2);
				history.write(3);
			}
		}
		catch (Exception e)
		{
			Settings.logError("Error saving the index", e);
		}
	}
	
	private void write(int recordId) throws Exception
	{
		// In a fresh store addRecord hands out ids 1, 2 and 3 in turn, so the first save creates
		// them in order.
		if (store.getNumRecords() < recordId)
		{
			store.addRecord(data, 0, size);
		}
		else
		{
			store.setRecord(recordId, data, 0, size);
		}
	}
	
	/**
	 * Returns the position of the first record whose field equals value, or -1. A key above 0
	 * limits the search to that feed's records; otherwise the whole table is searched. With last
	 * set the last match is returned instead.
	 */
	public final synchronized int findRecord(int fieldOffset, long value, int w, long key, boolean last)
	{
		int from = 0;
		
		int to = size;
		
		int found = -1;
		
		// Narrows to [first record of key, first record of key + 1) by two binary searches.
		if (key > 0L)
		{
			from = appendRecord(false, key, true, false, Integer.MAX_VALUE);
			to = appendRecord(false, key + 1L, true, false, Integer.MAX_VALUE);
		}
		
		for (int pos = from; pos < to; pos += recordSize)
		{
			if (readValue(pos, fieldOffset, w) == value)
			{
				found = pos;
				
				if (!last)
				{
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Binary search on (key ascending, date descending). With before set this is the first record
	 * with a greater key, or the same key and a date not above date; otherwise the date must be
	 * below date. With date Integer.MAX_VALUE it is the first record of key. insert opens a zeroed
	 * record there.
	 */
	public final synchronized int appendRecord(boolean insert, long key, boolean before, boolean reserved, int date)
	{
		int low = 0;
		
		// low and high count records; the result is turned into a byte offset.
		int high = size / recordSize;
		
		while (low < high)
		{
			int mid = (low + high) >>> 1;
			
			long midKey = readValue(mid * recordSize, idOffset, 3);
			
			int midDate = (int) readValue(mid * recordSize, dateOffset, 2);
			
			// With before, a new record goes ahead of records with the same key and date, else
			// after them: dates 30, 20, 20, 10 and date 20 give record 1 with before and record 3
			// without.
			if (midKey < key || (midKey == key && (before ? midDate > date : midDate >= date)))
			{
				low = mid + 1;
			}
			else
			{
				high = mid;
			}
		}
		
		if (insert)
		{
			// The gap is zeroed, so fields the caller does not write, such as unsent, start at 0.
			openGap(low * recordSize);
		}
		return low * recordSize;
	}
	
	/**
	 * A position outside the table reads as 0.
	 */
	public final synchronized long readValue(int pos, int fieldOffset, int w)
	{
		if (pos < 0 || pos >= size)
		{
			return 0L;
		}
		
		int p = pos + fieldOffset;
		
		// The first byte is sign-extended, so values read as signed: FF FF FF FE with w 2 reads as
		// -2.
		long value = data[p];
		
		for (int i = 1; i < (1 << w); i++)
		{
			value = (value << 8) | (data[p + i] & 0xFF);
		}
		return value;
	}
	
	/**
	 * A position outside the table reads as not set.
	 */
	public final synchronized boolean isFlagSet(int pos, int fieldOffset)
	{
		if (pos < 0 || pos >= size)
		{
			return false;
		}
		return data[pos + fieldOffset] != 0;
	}
	
	/**
	 * Writes one byte. A change of the read state is also marked as not yet sent.
	 */
	public final synchronized void updateAt(int pos, int fieldOffset, int value)
	{
		// Routed through setState so that a read state change gets the unsent bit and the flight
		// mode history.
		if (fieldOffset == unreadOffset)
		{
			setState(pos, value);
		}
		else
		{
			// Other fields get a single byte, whatever their width.
			data[pos + fieldOffset] = (byte) value;
		}
	}
	
	/**
	 * Sets the clipped flag, marks it as not yet sent and adds the article to, or removes it from,
	 * the clippings table.
	 */
	public final synchronized void setTimestamp(boolean clipped, int pos)
	{
		data[pos + clippedOffset] = (byte) (clipped ? 1 : 0);
		
		// Bit 2 marks the clipping change; scanRecords with 0x10000 reports it.
		data[pos + unsentOffset] |= 2;
		
		long articleId = readValue(pos, timeOffset, 3);
		
		if (clipped)
		{
			// addEntry moves an article already listed to the front instead of adding it twice.
			clippings.addEntry(articleId);
		}
		else
		{
			clippings.removeEntry(articleId);
		}
	}
	
	/**
	 * Makes room by deleting the oldest article that is not clipped. Returns false when there is
	 * none or it is newer than date. evicted[0] receives the feed key of the deleted article.
	 */
	public final synchronized boolean selectRecord(int date, long[] evicted, long[] feedKeys)
	{
		int victim = -1;
		
		int oldest = 0;
		
		for (int pos = 0; pos < size; pos += recordSize)
		{
			int value = (int) readValue(pos, dateOffset, 2);
			
			// Clipped articles are never evicted; on equal dates the first position is kept.
			if (data[pos + clippedOffset] == 0 && (victim == -1 || value < oldest))
			{
				victim = pos;
				oldest = value;
			}
		}
		
		// Only an article dated at or before date may be evicted.
		if (victim == -1 || oldest > date)
		{
			return false;
		}
		
		// Read before deleteAt shifts the records.
		evicted[0] = readValue(victim, idOffset, 3);
		
		deleteAt(victim);
		return true;
	}
	
	/**
	 * Adds an article at its sorted place and returns the position.
	 */
	public final synchronized int writeEntry(int type, long key, boolean unread, boolean clipped, int date, long articleId, int recordId, int slot)
	{
		int pos = appendRecord(true, key, true, false, date);
		
		writeValue(pos + idOffset, 3, key);
		writeValue(pos + timeOffset, 3, articleId);
		writeValue(pos + dateOffset, 2, date);
		writeValue(pos + recordIdOffset, 2, recordId);
		writeValue(pos + slotOffset, 2, slot);
		
		data[pos + storyStateOffset] = (byte) type;
		data[pos + clippedOffset] = (byte) (clipped ? 1 : 0);
		// unsent stays 0 from openGap, so a new article has no pending changes.
		data[pos + unreadOffset] = (byte) (unread ? 1 : 0);
		
		return pos;
	}
	
	/**
	 * Visits records [startRec, endRec), or all with 0x100, last first so deletions do not shift
	 * the records still to visit. Filters: 0x400 unread only, 0x1000 clipped only. Actions: 0x1
	 * mark read, 0x2 mark unread, 0x4 delete, 0x8 delete if read, 0x20000 clear the not-yet-sent
	 * bits and set the done flag of every history entry. Tokens appended to out, one
	 * "<article id>,<c>;" per record: 'd' deleted, and the changes not yet sent, 'r' read (0x2000),
	 * 'u' unread (0x4000), 'c' clipped or 'n' unclipped (0x10000). Returns the number of records
	 * changed, deleted, counted or sent.
	 */
	public final synchronized int scanRecords(int mask, int startRec, int endRec, int reserved, TextBuilder out)
	{
		int count = 0;
		
		if ((mask & 0x100) != 0)
		{
			// 0x100 overrides the given range.
			startRec = 0;
			endRec = size / recordSize;
		}
		
		// Backward, so the records that deleteAt shifts down are ones already visited.
		for (int rec = endRec - 1; rec >= startRec; rec--)
		{
			int pos = rec * recordSize;
			
			boolean unread = data[pos + unreadOffset] != 0;
			
			// unread and unsent hold the values from before this pass's own change; the later
			// tests use them.
			int unsent = data[pos + unsentOffset];
			
			if (((mask & 0x400) != 0 && !unread) || ((mask & 0x1000) != 0 && data[pos + clippedOffset] == 0))
			{
				continue;
			}
			
			if (((mask & 0x1) != 0 && unread) || ((mask & 0x2) != 0 && !unread))
			{
				setState(pos, unread ? 0 : 1);
				count++;
			}
			
			if ((mask & 0x4) != 0 || ((mask & 0x8) != 0 && !unread))
			{
				if (out != null)
				{
					// The token is appended before deleteAt, while pos still holds this article.
					appendToken(out, pos, 'd');
				}
				deleteAt(pos);
				count++;
				// A deleted record is not counted or reported again by the later tests.
				continue;
			}
			
			// With 0x400, every unread record that stays is counted.
			if ((mask & 0x400) != 0)
			{
				count++;
			}
			
			if (((mask & 0x2000) != 0 && (unsent & 1) != 0 && !unread)
				|| ((mask & 0x4000) != 0 && (unsent & 1) != 0 && unread))
			{
				appendToken(out, pos, unread ? 'u' : 'r');
				count++;
			}
			
			if ((mask & 0x10000) != 0 && (unsent & 2) != 0)
			{
				appendToken(out, pos, (data[pos + clippedOffset] != 0) ? 'c' : 'n');
				count++;
			}
			
			if ((mask & 0x20000) != 0)
			{
				// Cleared last, after the tokens were built from the old bits.
				data[pos + unsentOffset] = 0;
			}
		}
		
		if ((mask & 0x20000) != 0)
		{
			for (int pos = 0; pos < history.size; pos += history.recordSize)
			{
				// The done flag is the first byte of a 13-byte history entry.
				history.data[pos] = 1;
			}
		}
		return count;
	}
	
	/**
	 * Deletes the article stores of every feed and the stored index; static because it also runs
	 * before any index exists.
	 */
	public static void releaseItems(BookmarkStore feeds, ArticleStore articles)
	{
		for (int i = 0; i < feeds.count; i++)
		{
			Item item = feeds.items[i];
			
			// Only feeds with a positive id have article stores; folders and the special rows are
			// skipped.
			if (item.kind == 1 && item.id > 0L)
			{
				articles.deleteAll(item.id, ((NewsRecord) item).revision);
			}
		}
		
		// Both stores are closed first; deleteRecordStore throws on a store that is still open.
		articles.closeStore();
		
		closeStore();
		
		try
		{
			// A missing store throws and is ignored.
			RecordStore.deleteRecordStore("index");
		}
		catch (Exception e)
		{
		}
	}
	
	public static void closeStore()
	{
		try
		{
			// Also called with store null; the exception is ignored and store stays null.
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		store = null;
	}
	
	private void writeValue(int p, int w, long value)
	{
		// Big-endian, lowest byte last; only the low 1 << w bytes of value are kept.
		for (int i = (1 << w) - 1; i >= 0; i--)
		{
			data[p + i] = (byte) value;
			value >>= 8;
		}
	}
	
	private void appendToken(TextBuilder out, int pos, char c)
	{
		// Article 123456 marked read gives "123456,r;".
		out.appendLong(readValue(pos, timeOffset, 3));
		out.appendChar(',');
		out.appendChar(c);
		out.appendChar(';');
	}
	
	/**
	 * Changes the read state, marks it as not yet sent, and in flight mode records it in the
	 * history.
	 */
	private void setState(int pos, int value)
	{
		// Nothing happens when the state is unchanged, so repeated marks set no unsent bit and add
		// no history.
		if (data[pos + unreadOffset] != (byte) value)
		{
			data[pos + unreadOffset] = (byte) value;
			
			data[pos + unsentOffset] |= 1;
			
			if (Settings.flightMode)
			{
				history.addEntry(readValue(pos, timeOffset, 3));
			}
		}
	}
	
	/**
	 * Deletes the article's RMS record, its store once empty, its row and its side table entries.
	 */
	private void deleteAt(int pos)
	{
		long key = readValue(pos, idOffset, 3);
		
		long articleId = readValue(pos, timeOffset, 3);
		
		int slot = (int) readValue(pos, slotOffset, 2);
		
		ArticleStore articles = owner.recordStore;
		
		RecordStore records = null;
		
		articles.closeStore();
		
		try
		{
			// The store name is the feed key, 'p' and the slot: feed 42, slot 1 opens "42p1".
			// false means a missing store is not created.
			records = RecordStore.openRecordStore(key + "p" + slot, false);
			
			synchronized (Settings.storeLock)
			{
				// Failures are ignored, so the index row is removed even when the RMS record is
				// already gone.
				records.deleteRecord((int) readValue(pos, recordIdOffset, 2));
			}
		}
		catch (Exception e)
		{
		}
		
		try
		{
			records.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		
		articles.deleteStore(key, slot, 0);
		
		// The fields were read at the top because closeGap moves the next record onto pos.
		closeGap(pos);
		
		// A deleted article also leaves both side tables.
		clippings.removeEntry(articleId);
		
		history.removeEntry(articleId);
	}
	
	/**
	 * Side tables: puts the article first, with the current time, once only.
	 */
	private synchronized void addEntry(long articleId)
	{
		// Removing first keeps each article once and moves it to the front.
		removeEntry(articleId);
		
		// The newest entry goes to position 0.
		openGap(0);
		
		// The article id is the last 8 bytes of an entry, the time the 4 bytes before it.
		writeValue(recordSize - 12, 2, System.currentTimeMillis() / 1000L);
		
		writeValue(recordSize - 8, 3, articleId);
	}
	
	private synchronized void removeEntry(long articleId)
	{
		// Backward, so closeGap cannot skip a record; every match is removed.
		for (int pos = size - recordSize; pos >= 0; pos -= recordSize)
		{
			if (readValue(pos, recordSize - 8, 3) == articleId)
			{
				closeGap(pos);
			}
		}
	}
	
	private void openGap(int pos)
	{
		if (size + recordSize > data.length)
		{
			// Doubles, or takes what is needed if that is more: an empty array read from RMS grows
			// to one record.
			byte[] grown = new byte[Math.max(data.length * 2, size + recordSize)];
			
			System.arraycopy(data, 0, grown, 0, size);
			
			data = grown;
		}
		
		// Shifts the tail up by one record; arraycopy handles the overlap.
		System.arraycopy(data, pos, data, pos + recordSize, size - pos);
		
		for (int i = pos; i < pos + recordSize; i++)
		{
			data[i] = 0;
		}
		size += recordSize;
	}
	
	private void closeGap(int pos)
	{
		// Moves the tail down over pos; bytes past the new size keep stale data.
		System.arraycopy(data, pos + recordSize, data, pos, size - pos - recordSize);
		
		size -= recordSize;
	}
}
