package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Icon in ListView framework
 */

public final class IconItem extends RichTextView
{
	public static Image ICON;  // icon strip image
	
	public int iconIndex;  // index offset of image
	
	public int alpha = 255;  // alpha blend value
	
	public boolean dirty = true;  // does the background need repainting?
	
	public IconItem(int iconIndex)
	{
		this.flags |= 0x40;
		
		this.iconIndex = iconIndex;
		
		// load icon strip if necessary
		if (ICON == null)
		{
			try
			{
				ICON = Image.createImage("/g16.png");
			}
			catch (Exception e)
			{	
				// ignored
			}
		}
		
		// Icons are square cells of the strip's height; this throws if the strip image failed to
		// load.
		this.width = (short) ICON.getHeight();
		
		this.height = ICON.getHeight();
	}
	
	public static final IconItem attach(ListView list, int kind)
	{
		IconItem icon = new IconItem(kind);
		
		list.addItem(icon);
		
		return icon;
	}
	
	public final boolean setAlpha(int newal)
	{
		if (alpha != newal)
		{
			alpha = newal;
			
			dirty = true;
			
			return true;
		}
		
		return false;
	}
	
	public final boolean onTick(int pointerX, int pointerY, int row)
	{
		if (alpha == 255)
		{
			// Only a fully opaque icon passes the tap to the controller.
			owner.owner.controller.handleItemAction(this);
			
			return true;
		}
		
		return false;
	}
	
	public final void paint(Graphics g, int offsetY, boolean selected, boolean oddRow)
	{
		if (ICON != null && alpha == 255)
		{
			// draw icon from the strip if opaque and image exists
			
			int cellw = ICON.getHeight();  // width and height of an icon
			
			// An icon index of 3 with 16-pixel cells shifts the strip 48 pixels left.
			int iconOffset = cellw * this.iconIndex;  // base offset of correct icon
			
			g.setClip(0, top, cellw, cellw);
			
			// draw with negative offset so that correct icon is in view
			g.drawImage(ICON, -iconOffset, top, Graphics.TOP | Graphics.LEFT);
		}
		else if (this.dirty)
		{
			// fill background in the owner's colour
			
			boolean feedItem = (this.owner.owner.focus == this.owner);  // feed selected?
			
			int fillColor = (feedItem) ? ListView.backColor : ListView.altBackColor;
			
			g.setColor(fillColor);
			
			if ((this.owner.flags & 0x1000) > 0)
			{
				Settings.drawBar(g, fillColor, 0, -this.top, this.width, this.owner.height - 1);
			}
			else
			{
				g.fillRect(0, 0, this.width, this.height);
			}
		}
		
		// Cleared after every paint, so a transparent icon's background is repainted only after
		// setAlpha changes the value.
		this.dirty = false;
	}
}
