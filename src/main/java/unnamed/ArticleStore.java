package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ArticleStore {

	/**
	 * Size of the local index cache
	 */
	private static final int cacheSize = 16;
	
	/**
	 * Size above which read buffers are released
	 */
	private static final int bufferSize = 1024;

	/**
	 * Record index backing this article store, also used as its lock
	 */
	private RecordIndex table;
	
	/**
	 * End index of the records eligible for this list
	 */
	private int recordCount;
	
	/**
	 * The index of the first record eligible for this list
	 */
	private int base;
	
	/**
	 * Whether the special read and write index lists are used
	 */
	public boolean reversed;
	
	/**
	 * Key of the index being examined
	 */
	public long key;
	
	/**
	 * Buffer for reading data from this store
	 */
	private byte[] recordBuffer;
	
	/**
	 * Stream used to read from this store
	 */
	private Utf8InputStream recordStream;
	
	/**
	 * Reader for decoding from the record data
	 */
	private DataInputStream reader;
	
	/**
	 * Reusable string builder
	 */
	public TextBuilder builder;
	
	/**
	 * Buffer for text values read from a record
	 */
	private byte[] textBuffer;
	
	/**
	 * Currently open record store
	 */
	private RecordStore recordStore;

	/**
	 * Key of the currently open record store
	 */
	private long openKey;

	/**
	 * Slot of the currently open record store
	 */
	private int openSlot;
	
	/**
	 * Number of entries loaded into each of the day group caches
	 */
	private int entryCount;
	
	/**
	 * List positions of the day group headers
	 */
	private int[] offsets;
	
	/**
	 * Timestamps of the day group headers
	 */
	private int[] timestamps;
	
	/**
	 * Index of the matched day group header, or -1
	 */
	private int matchIndex = -1;
	
	/**
	 * Creates a new article store
	 */
	public ArticleStore() {
		// Initialize members
		key = 1L;
		builder = new TextBuilder(16);
	}

	/**
	 * Initializes this record store
	 * @param table
	 */
	public final void initTable(RecordIndex table) {
		this.table = table;
		offsets = new int[cacheSize];
		timestamps = new int[cacheSize];
	}
	
	/**
	 * Opens a given index and prepares a cache for reading it
	 * @param key
	 */
	public final void open(long key, boolean reversed) {
		this.key = key;
		this.reversed = reversed;
		refresh(true);
	}
	
	/**
	 * Returns whether the given list position is a day group header
	 * @return
	 */
	public final boolean contains(int index) {
		synchronized(table) {
			// Locate the position and check whether it matched a header
			locate(index);
			return (matchIndex != -1);
		}
	}

	/**
	 * Attempts to locate a filtered index within the current record set
	 * @param index
	 * @return Address of the record
	 */
	public final int locate(int index) {
		synchronized(table) {
			// Reset the index
			matchIndex = -1;
			
			// If this is the first special list then look the record up through the first index
			if (reversed && key == -1L) {
				// Get the position within the first index
				index *= table.clippings.recordSize;
				
				// Get the value at the index and find the matching record
				long date = table.clippings.readValue(index, 4, 3);
				// The special lists hold timestamps rather than positions, so the matching record
				// is found by searching on the time field.
				return table.findRecord(table.timeOffset, date, 3, 0L, false);
			} else if (reversed && key == -2L) {
				// Get the position within the second index
				index *= table.history.recordSize;
				
				// Get the value at the index and find the matching record
				long date = table.history.readValue(index, 5, 3);
				return table.findRecord(table.timeOffset, date, 3, 0L, false);
			}
			
			// Cache whether the sort order is reversed or not
			boolean reverseOrder = Settings.reverseOrder;
	
			// Calculate the end position for reversed ordering
			int endPos = size() - 1;
			
			// If this order should be reversed then invert the base
			if (reverseOrder) {
				// Adjust the index to be the number of records away from the end that it is
				index = endPos - index;
			}
			
			// Skip the day group headers that precede the index
			int skip = 0;
			// Day group headers are interleaved into the list, so each header at or before the
			// index shifts the record position back by one; the loop stops at the first header
			// beyond it because offsets are kept in ascending order.
			int baseIndex;
			int count = entryCount;
			int[] arr = offsets;
			for (int i = 0; i < count; ++i) {
				// Get the position of the header
				if (!reverseOrder)
					baseIndex = arr[i];
				else
					baseIndex = (i != count - 1 ? arr[i+1] - 1 : endPos);
				
				// Check the header against the index
				if (baseIndex == index) {
					matchIndex = i;
					break;
				} else if (baseIndex < index) {
					++skip;
				} else if (baseIndex > index) {
					break;
				}
			}
			// A plain record maps to its byte offset in the table: with base 10, two headers
			// skipped and index 5, the offset is (5 - 2 + 10) * recordSize.
			if (matchIndex == -1)
				return (index - skip + base) * table.recordSize;
				
			// A header has no backing record, so -1 is returned, which reads as 0 and as not set.
			return -1;
		}
	}
	
	/**
	 * Maps an index to it's filtered equivalent
	 * @param index
	 * @return
	 */
	public final int mapIndex(int index) {
		synchronized (table) {
			// The special lists have no mapping
			if (reversed) {
				return 0;
			}
			
			// Add the day group headers at or before the index
			int baseIndex;
			int count = entryCount;
			int[] arr = offsets;
			index -= base;
			for (int i = 0; i < count; ++i) {
				// Each header at or before the shifted index pushes it one place further, so the
				// comparison is made against the already incremented value.
				if ((baseIndex = arr[i]) <= index) {
					++index;
				} else if (baseIndex > index) {
					break;
				}
			}
			
			// Invert the index if the sort order is reversed
			if (Settings.reverseOrder) {
				// As in locate this is size() - 1 minus the index; with headers the count above
				// includes the record's own header, which the reversed list shows after it.
				index = size() - index - ((entryCount == 0) ? 1 : 0);
			}
			return index;
		}
	}
	
	/**
	 * Retrieves the timestamp of the given article
	 * @param index
	 * @return Timestamp
	 */
	public final long getDate(int index) {
		synchronized(table) {
			// If there are no records then return blank
			if (size() > 0) {
				int position = locate(index);
				
				// Read the timestamp from the index
				return table.readValue(position, table.timeOffset, 3);
			}
			return 0L;
		}
	}
	
	/**
	 * Retrieves the article stored at the given index
	 * @param index
	 * @param article
	 * @param load
	 * @return
	 */
	public final boolean loadArticle(int index, Article article, short load) {
		synchronized(table) {
			// Load every field when the details flag is set
			boolean details = (load & 0x200) > 0;

			// Allocate a local position and key reference
			int position = index;
			long key;
			
			// If the position should be located then do so
			if ((load & 0x400) == 0) {
				// If the article does not exist then return false
				if ((position = locate(index)) == -1 && matchIndex == -1)
					return false;
					
				// If the index is a day group header then its name is the date
				if (matchIndex != -1 && (((load & 0x80) > 0) || details)) {
					TextBuilder sb = builder;
					sb.length = 0;
					Settings.appendDate(sb, timestamps[matchIndex], false);
					
					// Set the article name
					article.name = sb.toString();
					return true;
				}
			}

			// Read the article key unless it is not wanted
			if ((load & 0x800) == 0) {
				key = table.readValue(position, table.idOffset, 3);
			} else {
				// The value -2 marks a key that was not read, and further down it means the record
				// and slot both stay 0.
				key = -2L;
			}
			
			// Read the requested index fields
			if ((load & 1) > 0 || details) {
				article.feedKey = key;
			}
			if ((load & 2)  > 0 || details) {
				article.articleId = table.readValue(position, table.timeOffset, 3);
			}
			if ((load & 4) > 0 || details) {
				article.clipped = table.isFlagSet(position, table.clippedOffset);
			}
			if ((load & 8) > 0 || details) {
				article.isDirty = table.isFlagSet(position, table.unsentOffset);
			}
			if ((load & 0x10) > 0 || details) {
				article.unread = table.isFlagSet(position, table.unreadOffset);
			}
			if ((load & 0x20) > 0 || details) {
				article.storyState = (byte)table.readValue(position, table.storyStateOffset, 0);
			}
			if ((load & 0x40) > 0 || details) {
				article.date = (int)table.readValue(position, table.dateOffset, 2);
			}

			// If the name should be transferred then read the record into the buffer
			if ((load & 0x80) > 0 || (load & 0x100) > 0 || details) {
				int slot = 0, record = 0;
				
				// Read the record location unless the key was not read
				if (key != -2L) {
					// Read the record number and store number within that slot from the index 
					record = (int)table.readValue(position, table.recordIdOffset, 2);
					slot = (int)table.readValue(position, table.slotOffset, 2);
				}
				
				try {
					// Open the store and attempt to read the data
					openStore(key, slot, false);
					// Sizing, rebinding and copying the record are kept under one lock so that no
					// other store access can run between the size check and getRecord.
					synchronized(Settings.storeLock) {
						// Determine the record size
						int recordLen = recordStore.getRecordSize(record);
						
						// Check the record against the current size
						if (recordBuffer == null || recordLen > recordBuffer.length)
							recordBuffer = new byte[recordLen];
						
						// Initialize the byte stream and reader if either are null
						if (recordStream == null) {
							recordStream = new Utf8InputStream(recordBuffer);
							reader = new DataInputStream(recordStream);
						} else {
							// The stream is rebound to the current buffer because the buffer may
							// have been replaced above, and the reader is reset so it reads from
							// the start.
							recordStream.rebind(recordBuffer, recordLen);
							reader.reset();
						}
						
						// Read the data into the array
						recordStore.getRecord(record, recordBuffer, 0);
					}
					
					// Read the first text value from the record data
					int size = reader.readUnsignedShort();
					
					// Check the array against the current size
					if (textBuffer == null || size > textBuffer.length) {
						textBuffer = new byte[size];
					}
					reader.read(textBuffer, 0, size);
					
					// Create a string from the header data if the name reference is set
					TextBuilder text = new TextBuilder(256);
					if ((load & 0x80) > 0 || details) {
						article.name = Utf8InputStream.decodeUtf8(textBuffer, 0, size, text).toString();
					}
					
					// If the author reference is set then continue reading the data
					if ((load & 0x100) > 0 || details) {
						// Read the author and create a string from it
						size = reader.readUnsignedShort();
						if (textBuffer == null || size > textBuffer.length) {
							textBuffer = new byte[size];
						}
						reader.read(textBuffer, 0, size);
						article.link = Utf8InputStream.decodeUtf8(textBuffer, 0, size, text).toString();
						
						// If the details reference is set then continue reading the article
						if (details) {
							// Read the URL and create a string from it
							size = reader.readUnsignedShort();
							if (textBuffer == null || size > textBuffer.length) {
								textBuffer = new byte[size];
							}
							reader.read(textBuffer, 0, size);
							article.author = Utf8InputStream.decodeUtf8(textBuffer, 0, size, text).toString();
							
							// Read the summary and create a string from it
							size = reader.readUnsignedShort();
							if (textBuffer == null || size > textBuffer.length) {
								textBuffer = new byte[size];
							}
							reader.read(textBuffer, 0, size);
							article.enclosureUrl = Utf8InputStream.decodeUtf8(textBuffer, 0, size, text).toString();
							
							// Read the compression flag
							article.compressed = reader.readBoolean();
							
							// Read the size of the content
							size = reader.readUnsignedShort();
							// No null check is needed here because textBuffer was assigned earlier
							// in this same call.
							if (size > textBuffer.length) {
								textBuffer = new byte[size];
							}
							
							// Read the text content into the buffers
							reader.read(textBuffer, 0, size);
							article.setData(textBuffer, size, false);
						}
					}
					
					// Release the buffers if they have grown large
					if (recordBuffer != null && recordBuffer.length > bufferSize) {
						recordBuffer = null;
					}
					if (textBuffer != null && textBuffer.length > bufferSize) {
						textBuffer = null;
					}
				} catch (Exception e) {
					// Log the error
					Settings.logError("Error loading an article record", e);
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Saves an article to the store
	 * @param cachedOut Buffer behind the output stream
	 * @param out
	 * @param article
	 * @param ids
	 * @param slots Record store slot, updated with the slot that was used
	 * @param positions
	 * @param dryRun Whether the index should be left unchanged
	 * @param recordSize
	 * @param start
	 * @param mode
	 * @return Size of the saved record, or 0 when nothing was saved
	 */
	public final int saveArticle(ExposedByteArrayOutputStream cachedOut, DataOutputStream out, Article article, long[] ids, int[] slots, long[] positions, boolean dryRun, int recordSize, long start, int mode) {
		synchronized(table) {
			int size = 0;
			int errorValue = 0;
			try {
				// Reset the internal buffer and stream
				errorValue = 1;
				cachedOut.reset();
				
				// Write the article name, author, URL, and summary to the string cache
				errorValue = 2;
				out.writeUTF(article.name != null ? article.name : Settings.EMPTY);
				errorValue = 3;
				out.writeUTF(article.link != null ? article.link : Settings.EMPTY);
				out.writeUTF(article.author != null ? article.author : Settings.EMPTY);
				out.writeUTF(article.enclosureUrl != null ? article.enclosureUrl : Settings.EMPTY);
	
				// Save the article body to the buffer too
				errorValue = 4;
				article.save(out);
				
				// Recover the internal byte array and it's size
				errorValue = 5;
				byte[] buffer = cachedOut.getBuffer();
				size = cachedOut.size();
				
				// Note the category and level for this article
				int level = article.date;
				int category = level > 0 ? level : 0;
				
				// Record ID of the stored article
				int record = 0;
				
				// Number of attempts to add the record
				int retry = 3;
				ids[0] = 0;
				errorValue = 6;
				// Space is freed in advance only once the index holds more records than
				// Settings.maxStoredArticles.
				if (!dryRun && table.size / table.recordSize > Settings.maxStoredArticles) {
					// Make room in the index before writing
					if (!table.selectRecord(level, ids, positions)) {
						return 0;
					}
				}
	
				// Open a record store that has room for the record
				errorValue = 7;
				// The slot found is written back through slots[0] so the caller and the index
				// entry both refer to the store that actually received the record.
				slots[0] = openStore(article.feedKey, slots[0], true);
				while (retry > 0) {
					// Attempt to write the record
					try {
						synchronized(Settings.storeLock) {
							record = recordStore.addRecord(buffer, 0, size);
						}
						retry = 0;
					} catch (RecordStoreFullException e) {
						--retry;
					}
					
					// Make room and reopen the store if the store was full
					if (retry > 0) {
						if (!table.selectRecord(level, ids, positions))
							break;
	
						// Open the store again
						openStore(article.feedKey, slots[0], false);
					}
				}
				
				// Add the record to the index if it was written; record ids start at 1
				if (record != 0) {
					errorValue = 11;
					if (!dryRun) {
						table.writeEntry(0, article.feedKey, article.unread, false, category, article.articleId, record, slots[0]);
					}
					errorValue = 12;
					return size;
				}
			} catch (Exception e) {
				// Log the error
				Settings.logError("Error adding to articles (" + errorValue + ")", e);
			}
			// Nothing was saved when the write or the index update failed.
			return 0;
		}
	}
	
	/**
	 * Returns the number of records available in this store
	 * @return
	 */
	public final int size() {
		synchronized(table) {
			// Headers count as list entries, so the size is records in range plus cached headers.
			return (recordCount - base) + entryCount;
		}
	}
	
	/**
	 * Recomputes the record range of the current key
	 */
	public final void refresh(boolean recache) {
		synchronized(table) {
			// If the cache should be rebuilt then reset the count before starting
			if (recache) {
				entryCount = 0;
			}
			
			// If this is the first special list then use the size of the first index
			if (reversed && key == -1L) {
				// Set the base to 0 and set the count to the index size in records
				base = 0;
				recordCount = (table.clippings.size / table.clippings.recordSize);
			} else if (reversed && key == -2L) {
				RecordIndex order = table.history;
				
				// Set the base to 0 and set the count to the index size in records
				base = 0;
				recordCount = (order.size / order.recordSize);
								
				// Drop the trailing records whose flag is set
				int position = recordCount * order.recordSize;
				// The pre-decrement steps back one record per check, so the scan moves from the
				// last record toward the first.
				while (recordCount != 0 && order.isFlagSet(position -= order.recordSize, 0)) {
					--recordCount;
				}
			} else if (key != 0L) {
				// The base is the first record with this key
				int endOffset = table.appendRecord(false, key, true, false, Integer.MAX_VALUE);
				base = endOffset / table.recordSize;
				
				// The count ends at the first record of the next key
				endOffset = table.appendRecord(false, key + 1, true, false, Integer.MAX_VALUE);
				recordCount = (endOffset / table.recordSize);
				
				// Rebuild the day group cache if requested
				if (recache && Settings.groupByHour && offsets != null) {
					int record, pos, day;
					int last = -1;
					int seconds = 86400;
					int activeStart = Settings.utcOffsetHours * 3600;
				
					// Cache the length locally
					int size = offsets.length;
					int[] arr = offsets;
					int[] timestamps = this.timestamps;
					
					// Scan the timestamps within this partition
					pos = base * table.recordSize;
					for (record = base; record < recordCount; ++record) {
						// Read the timestamp from the file and get the day it falls in
						int time = (int)table.readValue(pos, table.dateOffset, 2);
						// utcOffsetHours is the local UTC offset (Settings), so adding it makes the
						// day boundary fall at local midnight, e.g. UTC+6 adds 21600 seconds
						// before dividing by 86400.
						day = (activeStart + time) / seconds; 
						
						// Add the index to the local cache if the day group changed
						if (last == -1 || last != day) {
							// The stored position counts headers already inserted, so it is a list
							// position, not a record index.
							arr[entryCount] = (record - base) + entryCount;
							timestamps[entryCount] = time;
							// Grouping stops after cacheSize headers; later records are still
							// listed but get no headers.
							if (++entryCount >= size) {
								break;
							}
							last = day;
						}
						pos += table.recordSize;
					}
				}
			} else {
				// Use the whole index
				base = 0;
				recordCount = (table.size / table.recordSize);
			}
		}
	}
	
	/**
	 * Opens or creates a record store for a given index
	 * @param key
	 * @param slot
	 * @return Slot of the opened store
	 */
	private int openStore(long key, int slot, boolean open) {
		// Open the given store or search for a non-full one if the open parameter is set
		int requestedSlot = slot;
		try {
			// Get the number of records
			int records = 0;
			if (recordStore != null) {
				records = recordStore.getNumRecords();
			}
					
			// If a store is currently open then close it
			if (recordStore != null && (openKey != key || openSlot != slot)) {
				closeStore();
			}
			
			// If the key has changed then reopen the store
			if (openKey != key) {
				// Create a combined name of the index as well
				TextBuilder sb = builder;
				sb.length = 0;
				sb.appendLong(key);
				sb.appendChar('p');
				sb.appendInt(slot);
				
				recordStore = RecordStore.openRecordStore(sb.toString(), true);
				records = recordStore.getNumRecords();
				
				openKey = key;
				openSlot = slot;
			}
			
			// If no search is requested or the store has room then return this slot
			if (!open || recordStore == null || records < 15)
				return requestedSlot;
			
			// Close the opened store and call this function again recursively
			closeStore();
			return openStore(key, slot + 1, open);
		} catch (Exception e) { }
		// On failure the slot originally requested is returned.
		return requestedSlot;
	}
	
	/**
	 * Closes a record store
	 */
	public final void closeStore() {
		try {
			if (table != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {
		} finally {
			recordStore = null;
			// Clearing openKey forces the next openStore to open a store again.
			openKey = 0;
			openSlot = 0;
		}
	}
	
	/**
	 * Deletes a partition from within an index if it holds no more than the given number of records
	 * @param key Index ID
	 * @param partition Partition ID
	 * @return Size of the partition that was deleted
	 */
	public final int deleteStore(long key, int partition, int active) {
		// Open the record store
		openStore(key, partition, false);

		try {
			// Return an error if the number of records is less than the number active
			if (active < recordStore.getNumRecords())
				return 0;
			
			// Remember the size and close the store
			int size = recordStore.getSize();
			closeStore();
			
			// Delete the record store
			TextBuilder builder = this.builder;
			builder.length = 0;
			builder.appendLong(key);
			builder.appendChar('p');
			builder.appendInt(partition);
			RecordStore.deleteRecordStore(builder.toString());
			return size;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Deletes the index associated with the store
	 * @param indexId
	 * @param categoryCount 
	 */
	public final void deleteAll(long indexId, int categoryCount) {
		// Close the store and prepare to delete all records from the database
		closeStore();
		
		// Delete the record store of each slot
		for (int i = 1; i <= categoryCount; ++i) {
			// Assemble the record store name
			TextBuilder builder = this.builder;
			builder.length = 0;
			builder.appendLong(indexId);
			builder.appendChar('p');
			builder.appendInt(i);
			
			try {
				RecordStore.deleteRecordStore(builder.toString());
			} catch (Exception e) {
			}
		}
	}
}
