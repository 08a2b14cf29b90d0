package unnamed;

/**
 * Tree list of a BookmarkStore: the feed list (type 1) and the pickers (2 add, 3 remove, 4 move
 * to folder, 5 delete, 6 folders). Each row is one RichTextView, built when the row is loaded.
 */
public final class ListRow extends ListView
{
	private int type;  // which list this is, and so which store it shows
	
	private NewsScreen controller;
	
	public ListRow(int type, NewsScreen controller, int flags)
	{
		super(flags);
		this.type = type;
		this.controller = controller;
	}
	
	private BookmarkStore getStore()
	{
		// Types 1 and 6 both fall to the feed table.
		switch (type)
		{
			case 2:
				return controller.session.categoryTable;
			case 3:
				return controller.session.bookmarkTable;
			case 4:
				return controller.folderItems;
			case 5:
				return controller.deleteItems;
			default:
				return controller.session.feedTable;
		}
	}
	
	/**
	 * Builds the row: a mark on the pickers (radio on the folder picker), an open or closed mark
	 * on folders, the label indented by rank, and the unread count on the feed list. A missing
	 * item still gets an empty row, because paint2 stops at a row that stays empty.
	 */
	public final int getItemHeight(int index)
	{
		BookmarkStore store = getStore();
		Item item = store.getItem(index);
		TextBuilder text = new TextBuilder(64);
		RichTextView view = RichTextView.acquire(this);
		view.flags |= 0x22000;
		if (!Settings.compactList)
			view.flags |= 2;
		if (item == null)
		{
			view.setup((byte) 1, text, 0, 0, 0, null);
			return view.height;
		}
		if (type == 4)
			text.appendString(item.isActive ? "(o) " : "( ) ");
		else if (type != 1 && type != 6)
			text.appendString(item.isActive ? "[x] " : "[ ] ");
		int count = 0;
		// A one-element array, so countUnread can report that its count was capped.
		boolean[] limited = new boolean[1];
		if (item.kind == 0)
		{
			text.appendString(store.isSubtreeCollapsed(index) ? "+ <b>" : "- <b>");
			if (type == 1)
				count = store.countUnread(index, limited);
		}
		else if (type == 1 && (count = item.quantity) > 50)
		{
			// A feed shows at most 50, then a '+': 73 unread shows (50+).
			count = 50;
			limited[0] = true;
		}
		text.appendString(item.label);
		if (count > 0)
		{
			text.appendString(" <color f=\"g\">(");
			text.appendInt(count);
			if (limited[0])
				text.appendChar('+');
			text.appendChar(')');
		}
		view.timestamp = item.id;
		// The indent grows by 8 per level below rank 1: rank 3 starts at 2 + 16 = 18.
		view.setup((byte) 2, text, 2 + (item.rank - 1) * 8, 0, 0, null);
		return view.height;
	}
	
	/**
	 * 0 rebuilds the list with start rows, 1 and 3 rebuild the row of one item (by id and kind,
	 * or each item of the list in extra), 4 collapses and 5 expands the rows of the items in
	 * extra, and 6 ends a batch of changes.
	 */
	public final void handleEvent(TaskParams ev)
	{
		BookmarkStore store = getStore();
		int i;
		switch (ev.type)
		{
			case 0:
			{
				// ev.start carries the new row count.
				int n = (int) ev.start;
				int old = selectedIndex;
				if (items == null)
					reset(true, n);
				else
				{
					// Every row is dropped so that each is built again from the store.
					setItemCount(n);
					for (i = 0; i < n; i++)
						removeItem(i);
				}
				// Rows come back expanded, so hidden items are collapsed again.
				for (i = 0; i < n; i++)
				{
					Item item = store.getItem(i);
					if (item != null)
						setItemCollapsed(i, !item.isNew);
				}
				// Keeps the old selection while it is still in range, else the last row; an empty
				// list gives -1.
				setSelectedIndex(old < n ? old : n - 1, enabled);
				break;
			}
			case 1:
			case 3:
			{
				if (ev.extra == null)
					refreshRow(store.indexOfKey(ev.start, (int) ev.end));
				else
				{
					ObjectList list = (ObjectList) ev.extra;
					for (i = 0; i < list.size; i++)
						refreshRow(indexOf(store, list.items[i]));
				}
				return;
			}
			case 4:
			case 5:
			{
				// Items are matched by identity: the folder picker's store sends its events here too.
				ObjectList list = (ObjectList) ev.extra;
				for (i = 0; i < list.size; i++)
				{
					int index = indexOf(store, list.items[i]);
					if (index >= 0)
						setItemCollapsed(index, ev.type == 5);
				}
				return;
			}
			case 6:
			{
				setSelectedIndex(selectedIndex, false);
				if ((i = moveSelection(false, selectedIndex, true, -1, false)) != 0)
					scrollBy(i);
				break;
			}
			default:
				return;
		}
		// Only cases 0 and 6 get here; the others have returned already.
		if (enabled)
		{
			controller.updateMenu(this, false);
			repaint2();
		}
	}
	
	// drops a loaded row so that it is built again at the next paint; the row is shown or hidden
	// again by its item's new flag, as case 0 does (the clippings row gets or loses its last item)
	private void refreshRow(int index)
	{
		Item item = getStore().getItem(index);
		if (item != null)
			setItemCollapsed(index, !item.isNew);
		// Repaints only when a loaded row was dropped, the list is enabled and the row is on
		// screen.
		if (index >= 0 && removeItem(index) && enabled)
		{
			if (index == selectedIndex)
				controller.updateMenu(this, false);
			if (isItemVisible(index))
				repaint2();
		}
	}
	
	private static int indexOf(BookmarkStore store, Object item)
	{
		// Matched by identity, not equals; searched from the end.
		for (int i = store.getCount() - 1; i >= 0; i--)
		{
			if (store.getItem(i) == item)
				return i;
		}
		return -1;
	}
}
