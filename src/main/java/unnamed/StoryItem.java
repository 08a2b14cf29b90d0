/*
 * Shows one news article as a list section: a header built from a prefix and the title, followed
 * by either the downloaded full story or a status message. setStory records the article and queues
 * a fetch through the host session. getItemHeight lays out the views and may queue a second
 * request that fills a placeholder view. onEvent takes the finished view and triggers a reset and
 * a repaint. A content offset found during layout waits in scrollRequest until the next paint2.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StoryItem extends ListView
{
    private NewsScreen host;
    public long articleId;
    public String title;
    private boolean downloadable;
    public RichTextView loadedFull;
    public RichTextView placeholder;
    /**
     * Content offset saved during layout and applied as scrollY on the next paint2; 0 means none
     * is pending.
     */
    private int scrollRequest;
    public String fullStoryUrl;

    public StoryItem(NewsScreen owner, int style)
    {
        super(style);

        this.host = owner;
    }

    /**
     * Drops any earlier views before anything else, so the next layout starts from the new
     * article. Nothing is queued when the URL is empty; otherwise request code 35 is used for
     * automatic fetches and 36 for manual ones.
     */
    public final void setStory(boolean fetchManually, long resourceId, long articleId, String fullStoryUrl, String title)
    {
        this.articleId = articleId;
        this.title = title;
        this.fullStoryUrl = fullStoryUrl;
        this.downloadable = fetchManually;
        this.placeholder = null;
        this.loadedFull = null;
        if(fullStoryUrl.length() > 0)
        {
            if(fetchManually)
            {
                // A manual fetch also resets this list and evicts the full-story cache before
                // queueing.
                this.reset(false, 1);
                Settings.fullCache.evict(0L, 0, false, null);
            }
            this.host.session.queueRequest(5, !fetchManually ? 35 : 36, articleId, resourceId, fullStoryUrl, title, null, false, 0);
        }
    }

    public final int getItemHeight(int width)
    {
        // One-element array that getPage fills as an out flag.
        boolean[] resultFlag = new boolean[1];
        if(this.loadedFull == null)
        {
            // When downloadable, the cache is queried with id 0 instead of the article id.
            Settings.fullCache.getPage("full", !this.downloadable ? this.articleId : 0L, 0, resultFlag, null);
            
            // Only one placeholder request is made per story; later layouts reuse the existing
            // placeholder.
            if(resultFlag[0] && this.placeholder == null)
            {
                this.host.session.dispatch(53, 0L, false);
                this.placeholder = RichTextView.acquire((ListView)null);
                this.placeholder.owner = this;
                NewsRecord record;
                if((record = (NewsRecord)this.host.getSelectedItem()) == null)
                {
                    // Returns zero height if no record is selected; the next layout tries again.
                    this.placeholder = null;
                    return 0;
                }
                // Bits 8 and 2 of the selected record's pageSize become placeholder flags 512 and
                // 1024.
                if((record.pageSize & 8) > 0)
                {
                    this.placeholder.flags |= 512;
                }
                if((record.pageSize & 2) > 0)
                {
                    this.placeholder.flags |= 1024;
                }
                this.placeholder.flags |= 256;

                this.host.session.queueRequest(5, 53, this.articleId, this.downloadable ? 1 : 0, null, null, this.placeholder, false, 0);
            }
        }
        // pending serves as the running vertical offset for the views laid out below it.
        this.pending = 0;

        TextBuilder headerText;
        (headerText = new TextBuilder(64)).appendString(Settings.prefix);
        headerText.appendString(this.title);

        RichTextView header = RichTextView.acquire(this);
        header.flags |= 8;
        header.setup((byte)1, headerText, 0, this.pending, 0, null);
        // The next view starts 2 pixels below the header.
        this.pending += header.height + 2;
        // While the placeholder is still waiting, only the header is laid out and the list scrolls
        // back to the top.
        if(this.placeholder != null && this.loadedFull == null)
        {
            this.scrollY = 0;
            
            return this.pending;
        }

        TextBuilder contentText = null;
        if(this.loadedFull == null)
        {
            contentText = new TextBuilder(64);
            if(this.fullStoryUrl.length() > 0)
            {
                // When the cache flag is set and there is a URL, no message is laid out, only the
                // header.
                if(resultFlag[0])
                {
                    return this.pending;
                }
                contentText.appendString(!Settings.flightMode ? "<c>The requested Full Story is being downloaded..." : "<c>This Full Story cannot be downloaded because Flight Mode is on.  Try again when you have connectivity.");
            }
            else
            {
                contentText.appendString("<c>This article has no full story url.");
            }
        }
        RichTextView content;
        if(this.articleId != 0L)
        {
            if(this.loadedFull == null)
            {
                content = RichTextView.acquire(this);
            }
            else
            {
                content = this.loadedFull;
            }
        }
        else
        {
            // An article id of 0 always gets a fresh view with flags 512, 1024 and 65536, marked
            // scanned and focused on its first entry.
            content = RichTextView.acquire(this);
            content.flags |= 512;
            content.flags |= 1024;
            content.flags |= 65536;
        }
        // A message view is laid out from its text; a loaded view is only moved under the header
        // and added as a child.
        if(this.loadedFull == null)
        {
            content.setup((byte)1, contentText, 0, this.pending, 0, null);
        }
        else
        {
            content.top = this.pending;
            this.addItem(content);
        }
        if(Settings.compactList)
        {
            content.scanned = true;
        }
        if(this.articleId == 0L)
        {
            content.scanned = true;
            content.focusIndex = 0;
        }
        if(content.contentShift != 0)
        {
            this.scrollRequest = content.contentShift;
        }
        return content.height;
    }

    public final void paint2(Graphics g)
    {
        if(this.scrollRequest != 0)
        {
            // Converts the content offset into this list's scroll position, relative to its top.
            this.scrollY = this.scrollRequest - this.top;
            this.scrollRequest = 0;
        }
        super.paint2(g);
    }

    public final void onEvent(TaskParams event)
    {
        switch(event.type)
        {
            case 0:
                // Results for another article, or arriving while disabled, are recycled; the story
                // views are dropped only when the recycled view was this story's placeholder.
                if(!this.enabled || event.start != this.articleId)
                {
                    if(event.extra != null)
                    {
                        ((RichTextView)event.extra).recycle(true);
                        if(event.extra == this.placeholder)
                        {
                            this.placeholder = null;
                            this.loadedFull = null;
                        }
                    }
                }
                else
                {
                    this.loadedFull = (RichTextView)event.extra;
                    this.reset(false, 1);
                    ((Canvas)this.owner).repaint();
                }
                break;
        }
    }

}
