/*
 * Builds option menus as stacked rich-text entries. buildMenu clears the list, adds a header and
 * the numbered choices for the requested menu kind, then selects the entry after the header and
 * lays out. Each entry's timestamp holds the code that getSelection returns to the caller. The
 * first nine choices get a number label item kept in the choice's userData, and every label takes
 * the first label's width. If setSelection runs while the list is empty, the value is stored, and
 * getSelection returns it once and then resets it to 1.
 */
package unnamed;

/**
 * View encapsulating user actions
 */

public final class OptionsMenu extends ListView
{
	/**
	 * Next number label: buildMenu starts it at 1, and labels stop once it reaches 10.
	 */
	private int itemCounter;  // current numbering of menu items
	
	/**
	 * Zero until the first label is set up; later labels are forced to that width so the choices
	 * line up.
	 */
	private int baseIndex;  // width of the number labels
	
	public int menuType;  // menu that this item represents
	
	public RichTextView focusItem;
	
	public RecycledNode link;  // associated link/image
	
	public String title;  // cached menu name
	
	public Object payload;  // secondary parameter for menu
	
	private int pendingValue = 1;  // value returned when nothing is selected
	
	public OptionsMenu(int offset)
	{
		super(offset);
	}
	
	// adds the specified item to the menu
	private void appendEntry(byte type, TextBuilder text, int timestamp)
	{
		// pending is the y position for the next entry and grows by each entry's height. Type 2 is
		// used for choices, type 1 for headers and plain text.
		RichTextView menuItem = RichTextView.acquire(this);  // display item to add
		
		if (type == 2)
		{	
			menuItem.flags |= 0x2000;
			
			menuItem.flags |= 0x8000;
			
			if (itemCounter < 10)
			{
				// add label item detailing what number the option can be activated with
				
				this.flags |= 2;
				
				this.insertIndex = (short) (this.count - 1);
				
				final RichTextView labelItem = RichTextView.acquire(this);
				
				labelItem.flags |= 0x410c2;
				
				this.flags &= ~2;
				
				TextBuilder label = new TextBuilder(16);
				
				label.appendString("<color f=\"g\">");
				
				// Post-increment: the first choice shows 1 and the counter moves to 2.
				label.appendInt(itemCounter++);
				
				labelItem.setup((byte) 1, label, 0, this.pending, 0, null);
				
				// Example: if label 1 measures 10 pixels wide, labels 2 to 9 are all set to 10,
				// whatever their own text needs.
				if (this.baseIndex == 0)
				{
					this.baseIndex = labelItem.width;
				}
				
				labelItem.width = (short) this.baseIndex;
				
				menuItem.userData = labelItem;
			}
		}
		
		// The choice is set up at the same y as its label, so both sit on one row.
		menuItem.setup(type, text, 0, this.pending, 0, null);
		
		// This code is what getSelection returns when the entry is selected.
		menuItem.timestamp = timestamp;
		
		if (type != 2)
		{
			menuItem.flags |= 0x2010;
		}
		
		// Example: a 20-pixel header moves pending by 28, while a 20-pixel choice moves it by 20.
		this.pending += menuItem.height + ((type == 2) ? 0 : 8);
	}
	
	// rebuilds menu for the specified context
	
	public final void buildMenu(int newList, String title)
	{	
		this.menuType = newList;
		
		// Numbering and label width are reset on each build, before the list is cleared.
		this.itemCounter = 1;
		
		this.baseIndex = 0;
		
		this.setEnabled(true);
		
		this.reset(false, -1);
		
		TextBuilder text = new TextBuilder(64);  // text for processing
		
		switch(newList)
		{
			case 1:  // update menu
			case 2:
			{
				text.appendString("<span b=\"31639c\" s=\"g\"><img s=\"/is.png\"/><color f=\"ffffff\">");
				
				text.appendString("<b>What would you like to update?");
				
				this.appendEntry((byte) 1, text, 0);
				
				if (newList == 2)
				{
					this.appendEntry((byte) 2, new TextBuilder("This feed"), 2);
					
					this.appendEntry((byte) 2, new TextBuilder("Unread full stories for feed"), 3);
					
					this.appendEntry((byte) 2, new TextBuilder("All full stories for feed"), 4);
				}
				
				this.appendEntry((byte) 2, new TextBuilder("All feeds"), 1);
				
				// if there is a flight mode history, add option to update its items
				
				RecordIndex rangeIndex;  // index in case of query
				
				// The history choice needs flight mode off and a RecordIndex payload that holds
				// records; the assignment inside the test also fetches the payload.
				if (Settings.flightMode == false && (rangeIndex = (RecordIndex) this.payload) != null)
				{
					if (rangeIndex.size > 0)
					{
						this.appendEntry((byte) 2, new TextBuilder("All \"Flight mode history\" items"), 5);
					}
				}
				
				// Both update variants report menuType 1 once built.
				this.menuType = 1;
				
				break;
			}
			
			case 3:  // delete menu
			case 4:
			{
				// Payload must be a Long here. A value of -2 leaves only the header, and -1 hides
				// the "and older" choice.
				long recordId = ((Long) this.payload).longValue();  // selected article or feed
				
				text.appendString("<span b=\"31639c\" s=\"g\"><img s=\"/is.png\"/><color f=\"ffffff\">");
				
				text.appendString("<b>What do you want to delete?");
				
				this.appendEntry((byte) 1, text, 0);
				
				if (recordId != -2)
				{
					// Article choices appear only for kind 4 when no title is passed.
					if (newList == 4 && title == null)
					{
						this.appendEntry((byte) 2, new TextBuilder("Selected article"), 5);
						
						if (recordId != -1)
						{
							this.appendEntry((byte) 2, new TextBuilder("Selected article and older"), 6);
						}
					}
					
					this.appendEntry((byte) 2, new TextBuilder("Read articles for feed"), 1);
					
					this.appendEntry((byte) 2, new TextBuilder("All articles for feed"), 3);
					
					if (newList == 3)
					{
						this.appendEntry((byte) 2, new TextBuilder("Read articles for all feeds"), 2);
						
						this.appendEntry((byte) 2, new TextBuilder("All articles for all feeds"), 4);
					}
				}
				
				break;
			}
			
			case 5:  // sharing link menu
			{
				text.appendString("<span b=\"31639c\" s=\"g\"><img s=\"/is.png\"/><color f=\"ffffff\">");
				
				text.appendString("<b>Send article to?");
				
				this.appendEntry((byte) 1, text, 0);
				
				this.appendEntry((byte) 2, new TextBuilder(Settings.shareTarget), 5);
				
				break;
			}
			
			case 6:  // link or image menu
			{
				text.appendString("<span b=\"31639c\" s=\"g\"><img s=\"/is.png\"/><color f=\"ffffff\">");
				
				// Only the header wording depends on whether the target is type 2 (an image).
				if (link.type == 2)
				{
					text.appendString("<b>What do you want to do with this image?");
				}
				else
				{
					text.appendString("<b>What do you want to do with this link?");
				}
				
				this.appendEntry((byte) 1, text, 0);
				
				// Open choices need link flags above zero; zoom and fullscreen choices need a
				// non-empty label.
				if (link.flags > 0)
				{
					this.appendEntry((byte) 2, new TextBuilder("Open link"), 1);
					
					this.appendEntry((byte) 2, new TextBuilder("Open link in browser"), 2);
				}
				
				if (link.label != null && link.label.length() > 0)
				{
					this.appendEntry((byte) 2, new TextBuilder("View zoomed (3x)"), 7);
					
					this.appendEntry((byte) 2, new TextBuilder("View zoomed (2x)"), 6);
					
					this.appendEntry((byte) 2, new TextBuilder("View fullscreen"), 5);
				}
				
				break;
			}
			
			case 9:  // settings menu
			{
				text.appendString("<span b=\"31639c\" s=\"g\"><img s=\"/is.png\"/><color f=\"ffffff\">");
				
				text.appendString("<b>Change settings for?");
				
				this.appendEntry((byte) 1, text, 0);
				
				this.appendEntry((byte) 2, new TextBuilder("Account"), 1);
				
				this.appendEntry((byte) 2, new TextBuilder("Display"), 2);
				
				this.appendEntry((byte) 2, new TextBuilder("Download"), 5);
				
				this.appendEntry((byte) 2, new TextBuilder("Cache"), 6);
				
				// The label shows the action that the current flight mode setting leads to.
				this.appendEntry((byte) 2, new TextBuilder((!Settings.flightMode) ? "Turn Flight Mode on" : "Turn Flight Mode off <img s=\"/g16.png\" o=\"0\"/>"), 9);
				
				this.appendEntry((byte) 2, new TextBuilder("Reset all data"), 10);
				
				this.appendEntry((byte) 2, new TextBuilder("Restore defaults"), 11);
				
				TextBuilder info = new TextBuilder(24);  // description of app
				
				info.appendString("<c><b>");
				
				info.appendString(Settings.appName);
				
				info.appendString(" powered by Example Software");
				
				info.appendString(" v");
				
				// Payload must be non-null here, because its string is shown as the version.
				info.appendString(this.payload.toString());
				
				info.appendString(" (midp 2.0)");
				
				if (Settings.jpegSupported)
				{
					info.appendString(" jpeg");
				}
				
				// add phone IP address
				
				if (Settings.hostAddress.length() > 0)
				{
					info.appendString("<br/><br/>ip: ");
					
					info.appendString(Settings.hostAddress);
				}
				
				// Six extra pixels separate the info block from the last choice.
				this.pending += 6;
				
				this.appendEntry((byte) 1, info, 0);
				
				break;
			}
			
			case 10:
			case 11:
			{
				// Kinds 10 and 11 keep the title, and their only entry is that title as text.
				this.title = title;
				
				text.appendString(title);
				
				this.appendEntry((byte) 1, text, 0);
				
				break;
			}
			
			// Any other kind leaves the list empty.
			default:
			{
				break;
			}
		}
		
		// set default selection and lay out
		
		this.setSelectedIndex(1, false);
		
		this.layout();
	}
	
	// returns the chosen menu item, or the pending value if nothing is selected
	
	public final int getSelection()
	{
		RichTextView richText = this.getSelectedItem();
		
		// A selected entry's code wins over any pending value.
		if (richText != null)
		{
			return (int) richText.timestamp;
		}
		
		int pendingValue = this.pendingValue;  // target object to activate
		
		// The stored value is returned once and reset to 1, so a value saved by setSelection is
		// used by only one read.
		this.pendingValue = 1;
		
		return pendingValue;
	}
	
	public final boolean setSelection(int value)
	{
		// When entries exist, value is an index, and values at or above count are refused. On an
		// empty list the value is saved as the next result instead.
		if (this.count > 0)
		{
			if (value < this.count)
			{
				this.setSelectedIndex(value, false);
				
				return true;
			}
			
			return false;
		}
		
		this.pendingValue = value;
		
		return true;
	}
}
