package unnamed;

// background thread that performs queued RecordIndex operations
public final class SyncWorker implements Runnable {
	private SyncEngine app;  // parent SyncEngine
	
	public TaskQueue queue;  // queue for accepting record requests
	
	private TaskParams params = new TaskParams();  // message for sending to listener upon completion
	
	public boolean helper;  // this is a helper thread
	public boolean stopped;  // stop this worker
	
	// set initial vars
	public SyncWorker(SyncEngine app)
	{
		this.app = app;
		
		this.queue = new TaskQueue(app);
		
		params.type = 3;
		params.request = 45;  // request type
	}
	
	// add a request to the queue
	public final void enqueue(Record record)
	{
		if (this.queue != null)
		{
			this.queue.enqueue(record, true, false);
		}
	}
	
	// does work
	public final void run()
	{
		int step = 0;  // what step of processing?
		
		// run at minimum priority unless this is a helper thread
		if (!this.helper)
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		}
		
		try
		{
			while (!this.stopped)
			{
				step = 0;
				
				// Blocks until a record is available; the stopped flag is checked again after
				// waking because stop requests can arrive while waiting.
				Record record = this.queue.take();
				
				// If an exception escapes, the step value logged with it shows which stage of the
				// loop failed.
				step = 1;  // what was taken?
				
				if (!this.stopped)  // check again in case stopped and notified
				{
					switch (record.flags)
					{
						case 2:  // read flag changes
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						{	
							step = 2;
							
							this.updateReadFlags(record);
							
							break;
						}
						
						case 8:  // paragraph and article fetching
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						{
							step = 3;
							
							TextBuilder ids = new TextBuilder(256);  // list of affected articles
							
							this.downloadContent(record, ids);
							
							// The article ids collected into the builder go out with a follow-up
							// request of type 19, even when the list is empty.
							app.queueRequest(record.count, 19, 0L, 0L, ids.toString(), null, null, false, 0);
							
							break;
						}
						
						case 15:
						case 16:
						case 17:
						{
							step = 4;
							
							break;
						}
						
						case 45:  // delayed message to listener
						{
							step = 5;
							
							// While a delay is left, the record is completed and put back so other
							// queued work can run; each pass takes off 50 ms, so a size of 120
							// runs three passes (120, 70, 20) and dispatches once it reaches -30.
							if (record.size > 0L)
							{
								// put the request back and wait until the delay has run out
								
								this.queue.complete(record);
								
								this.queue.enqueue(record, true, false);
								
								try { Thread.sleep(50L); } catch (Exception e) { }
								
								record.size -= 50L;
								
								// Skips the complete() at the end of the loop, since this record
								// was already completed before it was put back.
								continue;
							}
							
							this.params.target = record.count;
							
							app.listener.handleMessage(this.params);
							
							break;
						}
						
						case 47:
						case 48:
						case 49:
						case 50:
						{
							step = 6;
							
							app.notifyListener(record.count, 3, record.flags, record.size, (int) record.position, null, null);
							
							break;
						}
						
						case 53:  // retrieve full article body
						{
							app.listener.setBusy(true);
							
							RichTextView item = null;  // article view
							
							boolean headline = (record.position == 1);  // what type of article text do we want?
							
							int[] pageEntry = new int[2];  // info on mapped RMS page in cache
							
							// find and map item, then unwrap to textBuilder and extract text
							
							try
							{	
								TextBuilder output = null;  // text to complete and display
								
								// Page cache access is serialised on its data array so the page
								// read, the marker strip and the eviction act on one consistent
								// cache state.
								synchronized (Settings.fullCache.data)
								{
									byte[] pageData;  // mapped page for requested item
									
									// A headline request always reads page key 0; otherwise the
									// record's size field serves as the page key.
									if ((pageData = Settings.fullCache.getPage("full", headline ? 0 : record.size, 0, null, pageEntry)) != null)
									{	
										output = Utf8InputStream.decodeUtf8(pageData, pageEntry[0], pageEntry[1], null);
										
										// strip the page marker prefix if present
										
										boolean skipped = false;  // was a marker found?
										
										// Only text longer than 16 characters is checked, so the
										// fixed positions 0, 4, 5 and 10 and the 17-character
										// prefix removal stay in range.
										if (output != null && output.length > 16)
										{
											skipped = (output.buffer[0] == 'F' && output.buffer[4] == '_' && output.buffer[5] == 'S' && output.buffer[10] == '_');
											
											if (skipped)
											{
												output.delete(0, 17);
											}
										}
									
										// clear article page if possible to conserve space
										
										if ((skipped || !Settings.keepPages) && Settings.fullCache.evict(headline ? 0 : record.size, 0, false, null))
										{
											Settings.fullCache.saveIndex();
										}
									}
								}
								
								item = (RichTextView) record.payload;
								
								// The view is filled only while it still has an owner, so a view
								// that was detached in the meantime is left untouched.
								synchronized (item)
								{
									if (item.owner != null)
									{
										item.setup((byte) 1, output, 0, 0, 0, null);
									}
								}
							}
							catch (OutOfMemoryError e)
							{	
								// Out of memory triggers a collection and a one-second pause
								// before the error is shown; busy state is still cleared below.
								NewsScreen ui = app.listener;
								
								// not much we can do if out of memory- just free whatever we can and display error message
								
								System.gc();
								
								try { Thread.sleep(1000L); } catch (Exception e2) { }
								
								ui.showError(19, "OutOfMemory", null);
							}
							catch (Exception e)
							{	
								// ignored
							}
							
							// Runs after both success and failure so the busy indicator is always
							// cleared for this request.
							app.listener.setBusy(false);
							
							if (item != null)
							{
								app.notifyListener(record.count, 0, record.flags, record.size, 0L, null, item);
							}
							
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
				
				step = 7;
				
				this.queue.complete(record);
			}
		}
		catch (Exception e)
		{	
			// error!
			
			Settings.logError((!this.helper ? "EngineWriter" : "EngineHelper") + "(" + step + ")", e);
		}
	}
	
	// executes a read flag task, updating the index for the specified action type, notifies the
	// listener and queues a follow-up request; returns false if nothing could be changed
	public final boolean updateReadFlags(Record record)
	{
		BookmarkStore feedTable = app.feedTable;
		
		RecordIndex index = app.index;
		
		switch (record.flags)
		{
			case 2:  // article read toggling
			case 3:
			case 4:
			{	
				boolean unread = false;  // should article be marked as unread?
				
				boolean starring = false;  // starring articles?
				
				long itemId = record.position;
				
				int row;
				
				synchronized(index)
				{		
					starring = (record.flags == 4);  // starring article?
					
					// Starring looks up by time only (position 0); read toggling also matches on
					// the article position.
					row = index.findRecord(index.timeOffset, record.size, 3, ((!starring) ? record.position : 0L), false);
					
					if (row > -1)
					{
						unread = index.isFlagSet(row, (!starring) ? index.unreadOffset : index.clippedOffset);
						
						// Action 3 only marks as read, so an article already read returns early
						// with no save and no notification, and the busy state is left as it was.
						if (record.flags == 3 && !unread)
						{
							return false;
						}
						
						unread = !unread;
						
						if (!starring)
						{
							index.updateAt(row, index.unreadOffset, unread ? 1 : 0);
						}
						else
						{
							// Starring stores the flipped state through the timestamp instead of
							// the state field.
							index.setTimestamp(unread, row);
						}
						
						index.save();
					}
				}
				
				if (row > -1)  // if found in index
				{	
					if (starring == true)
					{	
						NewsRecord virtualFeed = (NewsRecord) feedTable.findItem(-1L, 2, null);
						
						if (virtualFeed != null)
						{
							feedTable.refreshItem(virtualFeed, true);
						}
						
						// An item id of -1 also refreshes the record store when starring.
						if (itemId == -1)
						{
							app.recordStore.refresh(true);
						}
					}
				}
				
				if (app.listener != null)
				{	
					int updateFlags = (itemId != -1) ? 3 : 1;
					
					app.notifyListener(3, updateFlags, record.flags, record.size, record.position, null, null);
					
					if (starring)
					{
						app.notifyListener(4, 1, record.flags, record.size, 0L, null, null);
					}
					
					updateFlags = (!record.selected) ? 1 : 2;
					
					app.notifyListener(2, 1, record.flags, itemId, updateFlags, null, null);
					
					if (starring && itemId != -1)
					{
						app.notifyListener(2, 1, record.flags, -1L, 2L, null, null);
					}
				}
				
				// queue the follow-up request
				
				app.queueRequest(record.count, 20, 0L, 0L, null, null, null, false, 0);
				
				break;
			}
			
			default:  // feed-wide or site-wide marking
			{
				boolean wholeSite = (record.flags == 7);  // marking entire site
				
				boolean futureArticles = (record.flags == 6);
				
				// As a feed at quantity 0 is marked unread, the whole site is when nothing is unread
				// (the menu then offers "Mark all unread"); its follow-up is then 20, not feedread.
				boolean siteUnread = wholeSite && feedTable.countUnread(-1, null) == 0;
				
				int start = 0;  // starting record
				
				int end = 0;  // ending record
				
				long itemId = record.size;
				
				int updateFlags = 0;
				
				Item item = null;  // target feed
				
				// A specific feed must exist for single-feed marking; if it cannot be found, false
				// is returned before busy is set and the index is touched.
				if (wholeSite != true && (itemId != -1 || record.selected != true))
				{	
					item = (NewsRecord) feedTable.findItem(itemId, 1, null);
					
					if (item == null)
					{
						return false;
					}
				}
				
				if (app.listener != null)
				{
					app.listener.setBusy(true);
				}
				
				synchronized (index)
				{
					if (wholeSite != true && itemId != -1)
					{	
						updateFlags = (item.quantity > 0 || record.position != 0L) ? 1 : 2;
					}
					else
					{
						updateFlags = (itemId == -1) ? 4353 : (siteUnread ? 258 : 257);
					}
					
					// The record range for the feed is bounded by the byte offsets where ids
					// itemId and itemId+1 would be inserted, each divided by the record size to
					// give record numbers.
					start = index.appendRecord(false, itemId, true, false, Integer.MAX_VALUE);
					
					start /= index.recordSize;
					
					end = index.appendRecord(false, itemId + 1L, true, false, Integer.MAX_VALUE);
					
					end /= index.recordSize;
					
					index.scanRecords(updateFlags, start, end, 0, null);
					
					index.save();
				}
				
				if (app.listener != null)
				{
					app.notifyListener(3, 1, 0, 0L, itemId, null, null);
					
					if (wholeSite != true)
					{	
						updateFlags = (!record.selected) ? 1 : 2;
						
						app.notifyListener(2, 1, record.flags, record.size, updateFlags, null, null);
					}
					else
					{	
						// update all feeds as whole site has been read
						
						updateFlags = feedTable.getCount();
						
						for (int i = 0; i < updateFlags; ++i)
						{
							Item entry = feedTable.getItem(i);
							
							if (entry.kind == 1)
							{
								Item feed = (NewsRecord) entry;
								
								app.notifyListener(2, 1, record.flags, feed.id, (!feed.isSpecial) ? 1 : 2, null, null);
							}
						}
					}
				}
				
				// queue the follow-up request
				
				updateFlags = (wholeSite != true) ? ((!futureArticles) ? 29 : 20) : (siteUnread ? 20 : 30);
				
				app.queueRequest(record.count, updateFlags, itemId, 0L, null, null, null, false, 0);
				
				break;
			}
		}
		
		// Busy is cleared only on paths that reach the end; the early false returns skip this.
		if (app.listener != null)
		{
			app.listener.setBusy(false);
		}
		
		return true;
	}
	
	// marks paragraphs/articles for download, collecting the affected articles in output
	
	public final void downloadContent(Record record, TextBuilder output)
	{
		int updateType = record.flags;  // download all paragraphs for all records on the same day, or all records?
		
		BookmarkStore feedTable = app.feedTable;
		
		RecordIndex index = app.index;
		
		int updateFlags = 0;
		
		int start = 0;  // starting record
		
		int end = 0;  // ending record		
		
		int id = 0;  // number of records affected
		
		int listAll = 0;  // updating lists of all feeds?
		
		int listLast = 0;  // updating last feed on list?
		
		boolean refreshAll = false;  // refresh special feeds too?
		
		long itemId = record.size;
		
		// Type 13 is handled exactly like 12.
		updateType = (updateType == 13) ? 12 : updateType;
		
		listAll = (updateType == 10 || updateType == 11) ? 1 : 0;
		
		listLast = (updateType == 11 || updateType == 14) ? 1 : 0;
		
		if (app.listener != null)
		{
			app.listener.setBusy(true);
		}
		
		synchronized (index)
		{
			updateFlags = (listAll != 0) ? 8 : 4;
			
			updateFlags |= (listLast != 0) ? 0x100 : 0;
			
			if (updateType == 8)
			{
				// Type 8 covers the single record found by time; type 9 runs from that record to
				// the end of the feed. A record that is not found leaves an empty range.
				start = index.findRecord(index.timeOffset, record.position, 3, 0L, false);
				
				end = (start > -1) ? start / index.recordSize + 1 : 0;
				
				start = (start > -1) ? start / index.recordSize : 0;
			}
			else if (updateType == 9)
			{
				start = index.findRecord(index.timeOffset, record.position, 3, 0L, false);
				
				end = (start > -1) ? index.appendRecord(false, itemId + 1L, true, false, Integer.MAX_VALUE) / index.recordSize : 0;
				
				start = (start > -1) ? start / index.recordSize : 0;
			}
			else if (itemId != -1)
			{	
				start = index.appendRecord(false, itemId, true, false, Integer.MAX_VALUE) / index.recordSize;
				
				end = index.appendRecord(false, itemId + 1L, true, false, Integer.MAX_VALUE) / index.recordSize;
			}
			else
			{
				// With no feed id and no time range, start and end stay 0 and flag 0x100 is added
				// instead.
				updateFlags |= 0x100;
			}
			
			if (itemId == -1)
			{
				updateFlags |= 0x1000;
			}
			
			id = index.scanRecords(updateFlags, start, end, 0, output);
			
			index.save();
		}
		
		// Special feeds are refreshed only when some records changed and the request covered all
		// lists or did not target the last list.
		refreshAll = ((listAll != 0 || listLast == 0) && id > 0);
		
		if (app.listener != null && id > 0)
		{	
			boolean articleUpdate = (itemId == app.recordStore.key);  // affecting current record list?
			
			// Deleted articles also leave the clippings and history tables, so both rows are
			// counted again before the rows are refreshed below.
			feedTable.refreshItem((NewsRecord) feedTable.findItem(-1L, 2, null), true);
			
			feedTable.refreshItem((NewsRecord) feedTable.findItem(-2L, 2, null), true);
			
			app.recordStore.refresh(articleUpdate);
			
			if (articleUpdate || app.recordStore.key == -1 || app.recordStore.key == 0)
			{
				app.notifyListener(3, 1, 0, 0L, itemId, null, null);
			}
			
			if (listAll == 0)
			{
				if (listLast == 0)
				{	
					updateFlags = (!record.selected) ? 1 : 2;
					
					app.notifyListener(2, 1, record.flags, record.size, updateFlags, null, null);
				}
				else
				{	
					// update all feeds
					
					id = feedTable.getCount();
					
					for (int i = 0; i < id; ++i)
					{
						Item entry = feedTable.getItem(i);
						
						if (entry.kind == 1)
						{
							Item feed = (NewsRecord) entry;
							
							app.notifyListener(2, 1, record.flags, feed.id, (!feed.isSpecial) ? 1 : 2, null, null);
						}
					}
				}
			}
			
			if (refreshAll)
			{
				// update special feeds
				
				app.notifyListener(2, 1, record.flags, -1L, 2L, null, null);
				
				app.notifyListener(2, 1, record.flags, -2L, 2L, null, null);
			}
		}
		
		if (app.listener != null)
		{
			app.listener.setBusy(false);
		}
	}
}
