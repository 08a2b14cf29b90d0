/*
 * Draws one small status cell inside a list row, in one of four looks chosen at paint time: a
 * bordered percentage bar, an animated spinner strip, a right-aligned numeric badge, or, when
 * inactive, a cleared background. The setters change active and dirty, paint reads them and then
 * clears dirty, so an inactive cell is only cleared again after something marks it dirty.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paints progression of a task.
 * Can also use 'spinning' mode.
 */
public final class ProgressItem extends RichTextView
{
    private boolean active;
    private volatile int percent;
    private boolean compact;
    private int digitWidth;
    /**
     * Loaded on the first spinning paint; holds a horizontal strip of 14-pixel frames.
     */
    private TextLine spinnerImage;
    private int frame;
    /**
     * Starts true so the first inactive paint clears the background.
     */
    public boolean dirty = true;
    public volatile int badgeCount;
    public volatile boolean spinning;
    /**
     * Vertical text offset for the badge; 0 means it has not been computed yet.
     */
    private int textY;
    public static int trackColor = 0xC8C8C8;
    public static int barColor = 0xFF0000;

    public ProgressItem()
    {        
        this.height = 16;
        this.width = 40;
    }

    public static final ProgressItem create(GameCanvas app, ListView owner)
    {
        ProgressItem item = new ProgressItem();

        owner.addItem(item);

        return item;
    }

    public final void setCompact(boolean value)
    {
        this.compact = value;
        // Width fits three digits measured with '8'; for example, a charWidth of 6 gives a width
        // of 18.
        this.digitWidth = Settings.font.charWidth('8');
        this.width = (short)(this.digitWidth * 3);
    }

    public final void setActive(boolean value)
    {
        if(this.active != value)
        {
            this.active = value;
            this.dirty = true;
        }
    }

    /**
     * Returns whether the value changed. Any positive value also turns the cell active, but dirty
     * is left as it is.
     */
    public final boolean setPercent(int value)
    {
        if(this.percent == value)
        {
            return false;
        }
        if(value > 0)
        {
            this.active = true;
        }
        this.percent = (byte)value;
        
        return true;
    }

    public final void paint(Graphics gfx, int offsetY, boolean selected, boolean oddRow)
    {
        int color;
        if(this.active)
        {
            if(!this.compact)
            {
                color = barColor;

                gfx.setColor(color);

                gfx.drawRect(0, 1, this.width - 0 - 1, this.height - 1);
                if(this.percent > 0)
                {
                    // The fill spans the border width less 5; for example, width 40 at 50 percent
                    // gives (40 - 1 - 5) * 50 / 100 = 17 pixels.
                    int fillWidth = (this.width - 0 - 1 - 5) * this.percent / 100;

                    Settings.drawBar(gfx, color, 2, 3, fillWidth, this.height - 1 - 4);  
                }
            }
            else if(this.spinning)
            {
                if(this.spinnerImage == null)
                {
                    this.spinnerImage = TextLine.create("/ar.png", null, 0);
                }
                int spinnerX = 0;
                int spinnerWidth = this.width - 14;
                // Shifting the strip left by frame * 14 puts that frame under the 14-pixel clip;
                // frame 3 draws the image from x = -42.
                int srcX = this.frame * 14;

                gfx.translate(spinnerWidth, 0);
                gfx.setClip(0, 0, 14, this.spinnerImage.image.getHeight());
                gfx.drawImage(this.spinnerImage.image, spinnerX - srcX, 0, Graphics.TOP|Graphics.LEFT);
                gfx.translate(-spinnerWidth, 0);
                ++this.frame;
                // Wraps after frame 7, so the strip cycles through eight frames.
                if(this.frame > 7)
                {
                    this.frame = 0;
                }
            }
            else if(this.badgeCount > 0)
            {
                if(this.textY == 0)
                {
                    // Centres the text in the owner row; the subtraction binds before the shift,
                    // so a 20-pixel row with a 14-pixel font gives 3. A result of 0 is raised to 1
                    // so it is not recomputed on every paint.
                    if((this.textY = this.owner.height - Settings.font.getHeight() >> 1) == 0)
                    {
                        this.textY = 1;
                    }
                }
                gfx.setFont(Settings.font);
                gfx.setColor(ListView.gapSize);
                String text = Integer.toString(this.badgeCount);

                gfx.drawString(text, this.width - Settings.font.stringWidth(text), this.textY, Graphics.TOP|Graphics.LEFT);
                gfx.setFont(Font.getDefaultFont());
            }
        }
        else if(this.dirty)
        {
            // The background matches the row: one colour when the owner row holds focus in its
            // parent, another otherwise.
            if(this.owner.owner.focus == this.owner)
            {
                color = ListView.backColor;
            }
            else
            {
                color = ListView.altBackColor;
            }
            gfx.setColor(color);

            int y = -this.top;
            // Owner flag bit 8 starts the fill one pixel lower, and flag bit 4096 below chooses
            // drawBar over fillRect.
            if((this.owner.flags & 8) > 0)
            {
                ++y;
            }
            if((this.owner.flags & 4096) > 0)
            {
                Settings.drawBar(gfx, color, 0, y, this.width, this.owner.height - 1);
            }
            else
            {
                gfx.fillRect(0, y, this.width, this.owner.height - 1 - y);
            }
        }
        this.dirty = false;
    }

}
