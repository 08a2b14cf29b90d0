/*
 * Builds the view of one article as stacked rich text blocks. getItemHeight finds and loads the
 * article for cursorKey, then sets up a heading, an optional feed name, an optional title and the
 * description. Each block is placed at the running offset pending, which then advances by the
 * block's height, and the total is returned as the row height. handleEvent removes the first item
 * when an event of type 1 names the article shown.
 */
package unnamed;

/**
 * ListView that lays out the content of the current article
 */
public final class MessageRow extends ListView 
{
    /**
     * Reference to the parent NewsScreen
     */
    private NewsScreen screen;
    /**
     * Key of the article currently shown
     */
    public long cursorKey;
    
    /**
     * Stores the NewsScreen, resets the cursor key and passes the mode
     * on to ListView
     */
    public MessageRow(NewsScreen screen, int mode)
    {	super(mode);
        this.screen = screen;
        this.cursorKey = 0;
    }
    
    /**
     * Loads the current article and lays out its header, feed name,
     * author and description; returns the resulting height, or 0 if
     * nothing could be loaded
     */
    public final int getItemHeight(int index)
    {	
        Article article = new Article();
        ArticleStore recordStore = this.screen.session.recordStore;
        RecordIndex recordIndex = this.screen.session.index;
        		
        int recordPos;

        synchronized(recordIndex) 
        {			
            // The lookup and load run under the record index's lock; cursorKey then takes the
            // loaded article's id.
            if(
                (
                    (recordPos = 
                        recordIndex.findRecord(
                            recordIndex.timeOffset,
                            this.cursorKey,
                            3,
                            recordStore.key,
                            false
                        )
                    ) > -1
                ) 
                && recordStore.loadArticle(
                    recordPos,
                    article,
                    (short)1536
                )
            )
            {
                this.cursorKey = article.articleId;
            }
        }

		// Past the lock only the record position is checked, and an article whose feed is not
		// found in feedTable gives height 0.
		if(recordPos > -1) 
        {			
            NewsRecord feedItem;
			if
            (
				(feedItem = (NewsRecord)
					this
                        .screen
                            .session
                                .feedTable
					.findItem(article.feedKey, 1, null)
				) == null
			) { return 0; }
			
			// pending restarts at 0 and serves as the vertical offset of each block set up below.
			this.pending = 0;
            TextBuilder messageTextBuilder = new TextBuilder(64);
            messageTextBuilder.appendString(Settings.headingPrefix);
			
			// The heading holds the heading prefix, a clipped icon unless the store key is -1, and
			// a dirty icon. It is followed by the label for story state 1 or 2 (none for other
			// values), the date, and the author on its own line when there is one.
			if
            (
				article.clipped &&
				recordStore.key != -1
			) {				
                messageTextBuilder.appendString("<img s=\"/g16.png\" o=\"6\"/> ");
            }
            if(article.isDirty) 
            {
				messageTextBuilder.appendString("<img s=\"/g12.png\" o=\"0\"/> ");
            }
			
			switch(article.storyState) 
            {
				case 1:
					messageTextBuilder.appendString(Settings.firstTypeLabel);
					messageTextBuilder.appendChar(' ');
					break;
				case 2:
					messageTextBuilder.appendString(Settings.secondTypeLabel);
					messageTextBuilder.appendChar(' ');
			}
			
			Settings.appendDate(messageTextBuilder, article.date, true);
			
			if(article.author.length() > 0) 
            {
				messageTextBuilder.appendString("<br/>");
				messageTextBuilder.appendString(article.author);
			}
			
			RichTextView heading;
            (heading = RichTextView.acquire(this)).setup(
				(byte)1,
                messageTextBuilder,
				0,
				this.pending,
				0,
                null
			);
			if(heading != null)
            {
				heading.left = 0;
            }
			// Every block except the last is followed by a gap of 2.
			this.pending += 2 + heading.height;
			
			// The feed name line appears only for a reversed store with key -1, and the feed is
			// looked up in feedTable again for it.
			if
            (
				recordStore.reversed &&
				recordStore.key == -1
			) 
            {
				// show the name of the feed the article belongs to
				messageTextBuilder = new TextBuilder(64);
				messageTextBuilder.appendString(Settings.headingPrefix);
				messageTextBuilder.appendString(
					this.screen.session.feedTable
						.findItem(article.feedKey, 1, null)
                            .label
				);				
				(heading =
					RichTextView.acquire(
						this
					)
				).setup((byte)1, messageTextBuilder, 0, this.pending, 0, null);
				this.pending += heading.height + 2;
            }
			
			if(!Settings.hideArticleTitle) {			
				messageTextBuilder = new TextBuilder(128);
				messageTextBuilder.appendString(Settings.namePrefix);
				messageTextBuilder.appendString(article.name);
				RichTextView root = RichTextView.acquire(this);
				root.flags |= 8;
				root.setup(
					(byte)1, messageTextBuilder, 0, this.pending, 0, null
				);
				this.pending += root.height + 2;
			}
            
			TextBuilder control;
			if(
				(control = article.getDescription()) != null &&
				control.length > 0
			) {
				RichTextView root = RichTextView.acquire(this);
				root.flags |= 8;
				// Feed pageSize bit 4 sets flag 512 and bit 1 sets flag 1024 on the description
				// block; flag 256 is always set.
				if((feedItem.pageSize & 4) > 0) {
					root.flags |= 512;
                }
				if((feedItem.pageSize & 1) > 0) {
					root.flags |= 1024;
                }
				root.flags |= 256;
				// An enclosure URL is inserted at the front of the description as a link, and it
				// also sets flag 1024 and marks the block as scanned.
				if(article.enclosureUrl != null && article.enclosureUrl.length() > 0) {
                    root.flags |= 1024;
                    TextBuilder textBuffer = new TextBuilder(128);
					textBuffer.appendString(
                        "<img s=\"/t16.png\" o=\"6\"/> <a href=\"b"
                    );
					textBuffer.appendString(article.enclosureUrl);
					textBuffer.appendString("\">");
					textBuffer.appendString("Launch the attached file in the browser");
					textBuffer.appendString("</a><br/><br/>");
					control.insert(0, textBuffer.toString());
					root.scanned = true;
				}
				root.setup(
					(byte)1, control, 0, this.pending, 0, null
				);
				// The description is the last block, so no gap follows it; the value returned is
				// the sum of all blocks and gaps.
				this.pending += root.height;
			}
			
			return this.pending;
		}
		
		return 0;
    }
	
    /**
     * Handles task events
     * 
     * On event 1, if the event's start key equals the current cursor key
     * and the list has a first item, that item is removed and, when
     * enabled, the view is repainted
	 * 
     * @param pairInfo TaskParams of the event
     */
	public final void handleEvent(TaskParams pairInfo) 
    {
		switch(pairInfo.type) {
			case 1:
				if(pairInfo.start == this.cursorKey && this.getItem(0) != null) {
					this.removeItem(0);					
					if(this.enabled)
                        this.repaint2();
				}
				break;
			default:
				break;
		}
    }
}
