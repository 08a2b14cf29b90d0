/*
 * Scrollable list of rows drawn on the owning GameCanvas, where each slot in items heads a chain
 * of RichTextView objects linked through nextPooled, and offsets holds each row's start y with
 * offsets[count] as the total height. With flag 2 the list is virtual: reset or setItemCount fill
 * offsets with 10-pixel placeholder rows, and ensureLoaded fills a row only when selection or
 * painting reaches it, then fixes later offsets and scrollY once the real height is known.
 * Collapsing a row stores its height in sizes and removes its span from offsets. Pointer handlers
 * and moveSelection move selectedIndex and scrollY with help from the owner's controller, and
 * paint2 draws the rows in view plus a scrollbar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListView {
	
	public boolean enabled = true;
	public short left;
	public short top;
	public short width;
	public int height;
	/**
	 * Bit flags: 2 makes the list virtual, 4 fills a background, 8 and 0x10 draw a top or bottom
	 * separator, 0x40 caps loaded views at maxLoaded, 0x80 forces step scrolling, 0x400 and 0x200
	 * add shadows, 0x2000 hides the scrollbar.
	 */
	public short flags;
	public short pending;
	/**
	 * Row slots; each non-null slot is the head of a chain of views linked by nextPooled, all
	 * belonging to that row.
	 */
	public RichTextView items[];
	public short count;
	/**
	 * Start y of each row in content coordinates; offsets[count] is the bottom of the last row, so
	 * this array is kept one longer than items.
	 */
	public int offsets[];
	/**
	 * Zero for an expanded row; a positive value is the height a collapsed row had, added back
	 * when it is expanded.
	 */
	private short sizes[];
	/**
	 * Number of views loaded through ensureLoaded, counted per chain member and compared with
	 * maxLoaded.
	 */
	private short loadedCount;
	public short selectedIndex;
	/**
	 * Pointer y while the scrollbar thumb is being dragged, or -1 when no drag is in progress.
	 */
	public short dragPos = -1;
	public RichTextView selectedItem;
	/**
	 * Row that addItem fills in a virtual list; ensureLoaded sets it before asking for a row's
	 * content.
	 */
	public short insertIndex = 0;
	/**
	 * Lowest and highest row loaded by ensureLoaded, -1 when none; eviction takes rows from
	 * whichever end is farther from the requested row.
	 */
	private short firstLoaded = -1;
	private short lastLoaded = -1;
	public ListView parent = null;
	public int scrollY = 0;
	/**
	 * On-screen offset of the selected row remembered by reset and applied to scrollY by paint2
	 * after its first row load.
	 */
	public int savedOffset = 0;
	/**
	 * Cap on loadedCount that ensureLoaded enforces for lists with flag 0x40.
	 */
	public static short maxLoaded;

	public static int idleColor = 0;
	public static int gapSize = 0;
	public static int backColor = 0xCdCdCd;
	public static int altBackColor = 0xCdCdCd;
	public static int thumbColor = 0xdcdcdc;
	public static int lineColor = 0x7f7f7f;
	public static int separatorColor = 0;
	
	/**
	 * Settings.themeSerial value for which thumbLight and thumbDark were last computed.
	 */
	public static int cachedThumbKey = -1;

	public static int thumbLight;
	public static int thumbDark;

	public ListView(int flags) {
		this.left = 0;
		this.top = 0;
		this.width = GameCanvas.defaultWidth;
		this.flags = (short) flags;
		// non-virtual lists keep their own item arrays from the start
		if ((this.flags & 2) != 2) {
			this.items = new RichTextView[4];
			// Offset and size arrays hold one entry more than items for the bottom sentinel.
			this.offsets = new int[5];
			this.sizes = new short[5];
		}
	}

	public final int getOffset(int index) {
		return this.offsets[index];
	}

	public final boolean isExpanded(int index) {
		return this.sizes[index] == 0;
	}

	/**
	 * Both branches set enabled; when the list is attached to a canvas its top and height are also
	 * cleared.
	 */
	public final void setEnabled(boolean enabled) {
		if (this.owner == null) {
			this.enabled = enabled;
		} else {
			this.enabled = enabled;
			this.top = 0;
			this.height = 0;
		}
	}

	/**
	 * Tests whether a row's top falls inside the viewport by moving offsets[index] to screen space
	 * with top and scrollY. An index equal to count is accepted and checks the bottom sentinel.
	 */
	public final boolean isItemVisible(int index) {
		if (index > count) {
			return false;
		} else {
			int pos = this.offsets[index] + top - this.scrollY;
			return pos >= top && pos < top + height;
		}
	}

	/**
	 * Clamps only at zero; no upper limit is applied here.
	 */
	public final void scrollBy(int delta) {
		this.scrollY += delta;
		if (this.scrollY < 0) {
			scrollY = 0;
		}
	}

	/**
	 * Appends a view to a row's chain. A virtual list writes to row insertIndex and leaves count
	 * unchanged, since count was set by reset or setItemCount; otherwise the view becomes a new
	 * row at index count.
	 */
	public final void addItem(RichTextView item) {
		int index;
		if ((this.flags & 2) > 0) {
			index = insertIndex;
		} else {
			// Grows by one slot at a time; offsets and sizes get count+2 entries so the sentinel
			// after the new row exists.
			if (count + 1 > items.length) {
				RichTextView itemsTmp[] = new RichTextView[count + 1];
				System.arraycopy(items, 0, itemsTmp, 0, count);
				this.items = itemsTmp;

				int offsetsTmp[] = new int[this.count + 2];
				System.arraycopy(offsets, 0, offsetsTmp, 0, this.count);
				this.offsets = offsetsTmp;

				short sizesTmp[] = new short[count + 2];
				System.arraycopy(sizes, 0, sizesTmp, 0, this.count);
				this.sizes = sizesTmp;
			}
			index = count;
		}
		RichTextView next = null;
		// An occupied slot gets the view appended at the chain's tail, so earlier views keep their
		// place in getItem and paint order.
		if (items[index] != null) {
			next = items[index];
			while (next.nextPooled != null) {
				next = next.nextPooled;
			}
		}
		if (next == null) {
			items[index] = item;
		} else {
			next.nextPooled = item;
		}
		// scrollOffset records the row index, which repaintItem uses to find the row's offsets.
		item.scrollOffset = (short) index;
		item.nextPooled = null;
		if ((this.flags & 2) == 0) {
			count++;
		}
		item.owner = this;
	}

	/**
	 * Recycles every view in the row's chain and empties the slot, but leaves count, offsets and
	 * sizes untouched, so the row keeps its space. Returns false for an index at or past count or
	 * an already empty slot.
	 */
	public final boolean removeItem(int index) {
		boolean removed = false;
		if (index >= count) {
			return false;
		}
		if (index == this.selectedIndex) {
			this.selectedItem = null;
		}
		RichTextView item;
		if ((item = items[index]) != null) {
			RichTextView nextPooled = item.nextPooled;
			item.recycle(true);
			loadedCount--;
			while (nextPooled != null) {
				item = nextPooled;
				nextPooled = nextPooled.nextPooled;
				item.recycle(true);
				loadedCount--;
			}
			items[index] = null;
			removed = true;
		}
		return removed;
	}

	/**
	 * total selects the mode: -2 only recycles loaded views and keeps selection, scroll and row
	 * count; -1 also clears state and count but keeps the arrays; a positive total on a virtual
	 * list creates that many 10-pixel placeholder rows; any other value leaves a one-slot empty
	 * list.
	 */
	public final void reset(boolean saveOffset, int total) {
		if (total != -2) {
			if (saveOffset && offsets != null) {
				// savedOffset is the selected row's distance from the viewport top, less 10 for
				// each expanded row above it.
				this.savedOffset = offsets[this.selectedIndex] - this.scrollY;
				for (int i = 0; i < this.selectedIndex; i++) {
					if (this.sizes[i] == 0)
						this.savedOffset -= 10;
				}
			} else {
				this.savedOffset = 0;
			}
			this.selectedIndex = 0;
			this.selectedItem = null;
			this.scrollY = 0;
			this.contentHeight = 0;
			this.pending = 0;
			this.insertIndex = 0;
		}
		loadedCount = 0;
		this.firstLoaded = this.lastLoaded = -1;
		for (int i = this.count - 1; i >= 0; i--) {
			RichTextView item;
			if ((item = items[i]) != null) {
				RichTextView next = item.nextPooled;
				item.recycle(true);
				while (next != null) {
					RichTextView text1 = next;
					next = next.nextPooled;
					text1.recycle(true);
				}
			}
			items[i] = null;
		}
		if (total == -2) {
			return;
		}
		count = 0;
		if (total != -1) {
			if ((this.flags & 2) > 0 && total > 0) {
				count = (short) total;
				if (items == null || total > items.length) {
					items = new RichTextView[total];
					offsets = new int[total + 1];
					sizes = new short[total + 1];
				}
				// Placeholder layout: total 3 gives offsets 0, 10, 20, 30 and a contentHeight of
				// 30.
				for (int j = 0, k = 0; j <= total; j++, k += 10) {
					offsets[j] = k;
					sizes[j] = 0;
				}
				this.contentHeight = this.offsets[total];
				return;
			}
			items = new RichTextView[1];
			offsets = new int[2];
			sizes = new short[2];
		}
	}

	/**
	 * Resizes a virtual list, keeping existing offsets and adding 10-pixel placeholder rows after
	 * the old bottom, or unloading rows past the new count. Returns true when any dropped row had
	 * its top inside the viewport. A non-virtual list ignores the argument and is emptied.
	 */
	public final boolean setItemCount(int count) {
		boolean viewDestroyed = false;
		this.pending = 0;
		if ((flags & 2) > 0) {
			short prevCount = this.count;
			// The old bottom is read before the arrays are replaced, because the copy below takes
			// only prevCount entries and leaves out offsets[prevCount].
			int offsets = this.offsets[prevCount];
			if (items == null || count >= items.length) {
				// Grows with 16 spare slots so a run of small increases does not reallocate each
				// time.
				RichTextView newItems[] = new RichTextView[count + 16];
				System.arraycopy(this.items, 0, newItems, 0, prevCount);
				this.items = newItems;

				int tempPositions[] = new int[count + 16 + 1];
				System.arraycopy(this.offsets, 0, tempPositions, 0, prevCount);
				this.offsets = tempPositions;

				short tempSizes[] = new short[count + 16 + 1];
				System.arraycopy(this.sizes, 0, tempSizes, 0, prevCount);
				this.sizes = tempSizes;
			}

			if (count >= prevCount) {
				// From a bottom of 50 with prevCount 2 and count 4, offsets 2 to 4 become 50, 60
				// and 70.
				for (int i = prevCount; i <= count; i++) {
					this.offsets[i] = offsets;
					this.sizes[i] = 0;
					offsets += 10;
				}
			} else {
				// this.count still holds prevCount here, so removeItem accepts each dropped row; j
				// equal to prevCount just returns false from removeItem.
				for (int j = count; j <= prevCount; j++) {
					if (!viewDestroyed) {
						viewDestroyed = this.isItemVisible(j);
					}
					removeItem(j);
				}
			}
			this.count = (short) count;
			this.contentHeight = this.offsets[count];
		} else {
			this.count = 0;
			this.items = new RichTextView[1];
			this.offsets = new int[2];
			this.sizes = new short[2];
		}
		return viewDestroyed;
	}

	public int contentHeight;
	public GameCanvas owner;

	/**
	 * Re-runs setup on every loaded view and rebuilds heights; views with flag 0x40000 keep the
	 * width they had before setup. In a virtual list a height change goes into the row's collapsed
	 * size or is added to all later offsets; a non-virtual list takes each row's span from its
	 * view's top and bottom, and contentHeight becomes the lowest bottom.
	 */
	public final void layout() {
		this.contentHeight = 0;

		for (int i = 0; i < this.count; i++) {
			RichTextView item;
			if ((item = items[i]) != null) {
				for (RichTextView text1 = item; text1 != null; text1 = text1.nextPooled) {
					short width = 0;
					int prevHeight = text1.height;
					if ((text1.flags & 0x40000) > 0) {
						width = text1.width;
					}
					text1.setup(text1.mode, text1.text, text1.left, text1.top, 0, null);

					if ((text1.flags & 0x40000) > 0) {
						text1.width = width;
					}

					// In a non-virtual list the first test is always false, so the else branch
					// runs for every view; in a chain the last view's top and bottom win.
					int hDelta = 0;
					if ((hDelta = text1.height - prevHeight) != 0
							&& (this.flags & 2) > 0) {
						if (this.sizes[i] > 0) {
							this.sizes[i] += hDelta;
						} else {
							for (int ii = i + 1; ii <= this.count; ii++) {
								this.offsets[ii] += hDelta;
							}
						}
					} else if ((this.flags & 2) == 0) {
						int height = text1.top + text1.height;
						this.offsets[i] = text1.top;
						this.offsets[i + 1] = height;
						if (height > this.contentHeight) {
							this.contentHeight = height;
						}
					}
				}
			}
		}
		// Flags 8 and 0x10 reserve one pixel, matching the one-pixel shift paint2 and repaintItem
		// apply for flag 8.
		if ((this.flags & 8) > 0
				|| (this.flags & 0x10) > 0) {
			this.contentHeight += 1;
		}
		// A virtual list's height is always its bottom sentinel, replacing the adjustment above.
		if ((this.flags & 2) > 0) {
			this.contentHeight = this.offsets[this.count];
		}
	}

	/**
	 * Stops any key repeat first. A press in the rightmost 14 pixels of a scrollable list acts on
	 * the scrollbar; anything else is hit-tested against expanded rows, and only type 0 reaches a
	 * view's onTick, while other types just stop at the first hit.
	 */
	public final void handlePointer(int x, int y, int type) {
		this.owner.keyReleased(0);
		if (contentHeight > height && type == 0
				&& x >= left + width - 8 - 6) {
			// Thumb position: the scroll fraction in thousandths scaled to the 24-pixel thumb's
			// travel of height-25; height 100, contentHeight 300 and scrollY 100 give 500 and then
			// 37.
			int scrollPos = 1000 * scrollY / (contentHeight - height);
			scrollPos = scrollPos * (height - 24 - 1) / 1000;
			if (scrollPos > height - 24 - 1) {
				scrollPos = height - 24 - 1;
			}
			// Above the thumb, with an 8-pixel margin, starts repeat task 2, below it task 3, and
			// on it begins a thumb drag that handleDrag continues.
			if (y < scrollPos - 8) {
				this.owner.repeatTask = new KeyRepeatTask(2, null, this, null);
			} else if (y > scrollPos + 24 + 8) {
				this.owner.repeatTask = new KeyRepeatTask(3, null, this, null);
			} else {
				this.dragPos = (short) y;
			}
			if (this.owner.repeatTask != null) {
				Settings.timer.schedule(this.owner.repeatTask, 0);
			}

			return;
		}
		boolean pass = true;
		for (int i = 0; i < count && pass; i++) {
			RichTextView item;
			if ((item = items[i]) != null) {
				for (RichTextView next = item; next != null; next = next.nextPooled) {
					int offset;
					if ((this.flags & 2) > 0) {
						// Views in a virtual list hold tops relative to their row, so the row
						// offset is added; non-virtual views already hold content coordinates.
						offset = this.offsets[i] + next.top - scrollY;
					} else {
						offset = next.top - scrollY;
					}
					int offset2 = offset + next.height;
					// The last view of the last row takes hits down to a full list height below
					// it, so taps under the final row still land on it.
					if (i == count - 1 && next.nextPooled == null) {
						offset2 += height;
					}
					if (x >= next.left
							&& x <= next.left + next.width
							&& y >= offset
							&& y <= offset2
							&& this.sizes[i] == 0) {
						if (type == 0) {
							// Coordinates passed on are relative to the list's left and the view's
							// top; onTick returning true ends the search.
							pass = !next.onTick(x - this.left, y - offset, i);
						} else {
							if (type == 1) {
								pass = false;
							} else {
								pass = false;
							}
						}
						if (!pass) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * While the thumb is dragged, maps pointer y to a scroll position and keeps repeat task 6
	 * running every 50 ms; otherwise the move is forwarded as pointer type 1.
	 */
	public final void handleDrag(int x, int y) {
		if (this.dragPos == -1) {
			handlePointer(x, y, 1);
			return;
		}
		this.dragPos = (short) y;
		if ((flags & 2) != 0 && count != 1) {
			// A virtual list picks the row in proportion to y: 50 rows, height 200 and y 100 give
			// row 25; the controller then finds a selectable row from there, with clamping when it
			// finds none.
			selectedIndex = (short) (count * y / height);
			short index;
			if ((index = (short) this.owner.controller.findNextIndex(this, selectedIndex, (byte) 0)) != -1) {
				selectedIndex = (short) index;
			} else {
				if (this.selectedIndex >= this.count) {
					this.selectedIndex = (short) (count - 1);
				} else {
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
				}
			}
			this.scrollY = this.offsets[this.selectedIndex];
		} else {
			// Subtracting 12 matches paint2, which draws the dragged thumb from dragPos-12, so the
			// 24-pixel thumb stays centred on the pointer.
			this.scrollY = this.contentHeight * (y - 3 * 4) / height;
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}
		}

		if (this.owner.repeatTask == null) {
			this.owner.repeatTask = new KeyRepeatTask(6, null, this, null);
			Settings.timer.schedule(this.owner.repeatTask, 0, 50);
		}
	}

	/**
	 * Ending a thumb drag has the controller update its menu and repaints the list with the normal
	 * thumb colour; otherwise the release goes to handlePointer as type 2.
	 */
	public final void handleRelease(int x, int y) {
		if (this.dragPos == -1) {
			handlePointer(x, y, 2);
		} else {
			this.owner.controller.updateMenu(this, true);

			this.dragPos = -1;
			repaint2();
		}
	}

	/**
	 * Moves the selection one step, or to newPos, and scrolls as needed. With check set it only
	 * returns the scroll distance that would bring the target row into view; otherwise it returns
	 * 0 or 1, with 1 after a selection change. nextHeight overrides the scroll step, and dragging
	 * suppresses scrolling.
	 */
	public final int moveSelection(boolean stepDown, int newPos, boolean check, int nextHeight, boolean dragging) {
		boolean updated = false;
		int scrollDelta = 0;
		boolean outsideView = false;
		// Step scrolling applies with flag 0x80, an explicit step height, or fast scrolling turned
		// off.
		boolean cursorScroll = (this.flags & 0x80) > 0 || nextHeight != -1 || !Settings.fastScroll;
		RichTextView selected;
		if ((selected = this.selectedItem) == null) {
			setSelectedIndex(this.selectedIndex, true);
			if ((selected = this.selectedItem) == null) {
				return 0;
			}
		}
		short start = this.selectedIndex;
		// With no rows or an inactive selection nothing moves; only whether the selected row lies
		// outside the viewport is noted, so the block below can scroll by a step.
		if (count == 0 || !selected.active) {
			outsideView = selected.top + this.offsets[start] - this.scrollY < 0
					|| selected.top + this.offsets[start + 1] - this.scrollY >= height;
		} else {
			int next = this.selectedIndex;
			if (newPos != -1) {
				next = newPos;
			} else {
				int nextEnabled;
				if ((nextEnabled = this.owner.controller.findNextIndex(this,
						this.selectedIndex, stepDown ? (byte) 1 : (byte) -1)) != -1) {
					next = nextEnabled;
				} else if (stepDown) {
					++next;
					if (next >= count)
						next = count - 1;
				} else if (--next < 0) {
					next = 0;
				}
			}

			// The target may be an unloaded placeholder in a virtual list; loading it can change
			// its height before the visibility maths.
			if (this.items[next] == null)
				ensureLoaded(next);

			RichTextView text;
			if ((text = this.getItem(next)) == null) {
				return 0;
			}

			// val and val2 are the target row's top and bottom relative to the viewport. Offsets
			// 180 and 210, scrollY 100 and height 100 give 80 and 110, so a downward step needs a
			// delta of 10.
			int currentTop = offsets[next];
			int val = currentTop - scrollY;
			int val2 = val + (offsets[(next + 1)] - offsets[next]);
			if (!stepDown && val < 0) {
				scrollDelta = val;
			} else if (stepDown && val2 >= this.height) {
				scrollDelta = val2 - this.height;
			}
			if (check)
				return scrollDelta;

			boolean selChanged = this.selectedIndex != next;
			// An inactive target row is not selected, though the scroll below still runs.
			if (text.active) {
				this.selectedIndex = (short) next;
				this.selectedItem = text;
				updated = selChanged;
			}

			// Without scrolling, only the old and new rows are repainted.
			if (scrollDelta == 0 && selChanged) {
				if (selected != null) {
					repaintItem(selected);
				}
				repaintItem(text);
				return 1;
			} 

			if (scrollDelta != 0 && selChanged) {
				// Page-style move: going down scrolls the previous row's bottom to the viewport
				// top; going up puts the new row's bottom at the viewport bottom.
				if (!cursorScroll) {
					if (stepDown) {
						scrollDelta = this.offsets[(start + 1)] - this.scrollY;
					} else {
						scrollDelta = height - val2;
					}
				} else {
					// Step scrolling keeps the distance positive; the direction comes from
					// stepDown below.
					if (scrollDelta < 0) {
						scrollDelta = -scrollDelta;
					}
				}
			} else {
				scrollDelta = 0;
			}
			if (cursorScroll) {
				if (scrollDelta == 0) {
					return 0;
				}
			}
		} 
		if (!check && !dragging && (scrollDelta != 0 || outsideView)) {
			int prevY = scrollY;
			int scrollRepaint;
			// The step is nextHeight when given, else the value fitWidth returns for the selected
			// view's height.
			if (nextHeight == -1) {
				scrollRepaint = selected.fitWidth(selected.height);
			} else {
				scrollRepaint = nextHeight;
			}
			// len 0 means a jump of height minus the step; scrollDelta is zero below only when the
			// scroll comes from outsideView.
			int len = Settings.fastScroll ? 0 : 1;

			if (cursorScroll) {
				len = 1;
			}
			if (!stepDown) {
				if (scrollDelta == 0) {
					if (len == 0) {
						scrollY -= height - scrollRepaint;
					} else {
						scrollY -= scrollRepaint * len;
					}
				} else {
					scrollY -= scrollDelta;
				}
				if (scrollY < 0)
					scrollY = 0;
			} else {
				if (scrollDelta == 0) {
					if (len == 0) {
						scrollY += height - scrollRepaint;
					} else {
						scrollY += scrollRepaint * len;
					}
				} else {
					scrollY += scrollDelta;
				}
				// A downward scroll that would pass contentHeight minus the step is undone rather
				// than clamped.
				if (scrollY < 0)
					scrollY = 0;
				else if (scrollY > contentHeight - scrollRepaint)
					scrollY = prevY;
			}
			if (prevY != scrollY) {
				repaint2();
			}
		}
		return updated ? 1 : 0;
	}

	/**
	 * Returns 0 here, so nothing is loaded. ensureLoaded calls it after setting insertIndex and
	 * treats the result as the row's real height, so an override can fill the row through addItem.
	 */
	public int getItemHeight(int index) {
		return 0;
	}

	// loads a row on demand and drops a distant one when too many rows are loaded
	private int ensureLoaded(int targetIndex) {
		// Returns how far the selected row's offset moved, which paint2 undoes with a translate so
		// its drawing origin stays consistent.
		int yOffset = 0;
		if (targetIndex >= this.count) {
			return 0;
		}
		if (this.items[targetIndex] == null) {
			this.insertIndex = (short) targetIndex;
			int prevTop = getItemHeight(targetIndex);
			RichTextView item1;
			if ((item1 = this.items[targetIndex]) != null) {
				if (targetIndex == this.selectedIndex) {
					this.selectedItem = this.getItem(targetIndex);
				}
				short size;
				int calcHeight;
				// Compares the returned height with the placeholder space: the offset span for an
				// expanded row, or the stored size for a collapsed one.
				if ((calcHeight = (size = this.sizes[targetIndex]) == 0 ? this.offsets[(targetIndex + 1)] - this.offsets[targetIndex] : size) != prevTop) {
					// A placeholder of 10 and a real height of 30 give heightDiff 20; for a target
					// above the selection every later offset moves down 20 and scrollY rises 20,
					// so the selected row stays put on screen.
					int heightDiff = prevTop - calcHeight;
					if (size > 0) {
						this.sizes[targetIndex] += heightDiff;
					} else {
						this.contentHeight += heightDiff;
						int prevOffset = this.offsets[this.selectedIndex];
						for (int w = targetIndex + 1; w <= this.count; w++) {
							this.offsets[w] += heightDiff;
						}
						yOffset = this.offsets[this.selectedIndex] - prevOffset;

						this.scrollY += yOffset;
						if (scrollY < 0) {
							scrollY = 0;
							repaint2();
						}
					}
				}
				RichTextView text1 = item1;

				// Counts every view of the new chain into loadedCount.
				for (; text1.nextPooled != null; text1 = text1.nextPooled, loadedCount++)
					;
				loadedCount++;
				if (this.firstLoaded == -1 || targetIndex < this.firstLoaded) {
					this.firstLoaded = (short) targetIndex;
				}
				if (this.lastLoaded == -1 || targetIndex > this.lastLoaded) {
					this.lastLoaded = (short) targetIndex;
				}
			}
		}
		// Over the cap, a row is unloaded from the end of the loaded range farther from
		// targetIndex, and that end moves inward past empty slots.
		if ((flags & 0x40) > 0
				&& loadedCount > maxLoaded) {
			int cleanIndex;
			if (targetIndex - this.firstLoaded < this.lastLoaded - targetIndex) {
				cleanIndex = this.lastLoaded--;
				for (; this.firstLoaded <= this.lastLoaded
						&& this.items[this.lastLoaded] == null; this.lastLoaded--)
					;
			} else {
				cleanIndex = this.firstLoaded++;
				for (; this.firstLoaded <= this.lastLoaded
						&& this.items[this.firstLoaded] == null; this.firstLoaded++)
					;
			}
			RichTextView cleanItemVal;
			if ((cleanItemVal = this.items[cleanIndex]) != null) {
				RichTextView text2 = cleanItemVal;
				RichTextView o = text2.nextPooled;
				text2.recycle(true);
				for (; o != null; loadedCount--) {
					text2 = o;
					o = o.nextPooled;
					text2.recycle(true);
				}
				loadedCount--;
			}
			this.items[cleanIndex] = null;
		}
		return yOffset;
	}

	/**
	 * Caches the selected row's view on first request; reset, removeItem and selection changes
	 * replace or clear the cache.
	 */
	public final RichTextView getSelectedItem() {
		if (this.selectedItem == null) {
			this.selectedItem = getItem(this.selectedIndex);
		}
		return this.selectedItem;
	}

	/**
	 * Index -1 means the selected row. Returns the first view in the chain that is active or has
	 * flag 0x100, falling back to the head, and null for an empty slot.
	 */
	public final RichTextView getItem(int targetIndex) {
		if (targetIndex == -1) {
			targetIndex = this.selectedIndex;
		}

		RichTextView item;
		if (this.items != null && (item = this.items[targetIndex]) != null) {
			for (RichTextView text = item; text != null; text = text.nextPooled) {
				if (text.active || (text.flags & 0x100) > 0) {
					return text;
				}
			}
			return item;
		}

		return null;
	}

	/**
	 * isPointer also gives the list the owner's focus. The index is clamped to the rows and the
	 * row loaded; if it has no view, is inactive or is collapsed, the controller's findNextIndex
	 * with direction 0 picks a substitute, which is loaded and cached in selectedItem.
	 */
	public final void setSelectedIndex(int index, boolean isPointer) {
		if (isPointer) {
			this.owner.focus = this;
		}
		if (index == -1) {
			index = selectedIndex;
		}

		if (count > 0) {
			int targetIndex = index;
			if (targetIndex >= count) {
				targetIndex = count - 1;
			} else if (targetIndex < 0) {
				targetIndex = 0;
			}
			this.selectedIndex = (short) targetIndex;
			if (this.items[targetIndex] == null) {
				ensureLoaded(targetIndex);
			}
			RichTextView text;
			short next;
			if (((text = this.getItem(targetIndex)) == null
					|| !text.active || this.sizes[targetIndex] > 0)
					&& (next = (short) this.owner.controller
							.findNextIndex(this, this.selectedIndex, (byte) 0)) != -1) {
				if (next != targetIndex && this.items[targetIndex] == null) {
					ensureLoaded(targetIndex);
				}
				targetIndex = next;
			}
			if (this.items[targetIndex] == null) {
				ensureLoaded(targetIndex);
			}
			this.selectedIndex = (short) targetIndex;
			this.selectedItem = getItem(targetIndex);
		} else {
			this.selectedIndex = 0;
			this.selectedItem = null;
		}
	}

	/**
	 * Collapsing stores the row's current span in sizes and pulls later offsets up by it;
	 * expanding adds it back, and calls that would not change the state return at once. scrollY
	 * then follows the selected row's shift: collapsing a 30-pixel row above a selection at 150
	 * moves it to 120 and scrollY drops 30.
	 */
	public final void setItemCollapsed(int index, boolean expand) {
		if (this.sizes == null || index >= this.count
				|| (expand && this.sizes[index] == 0)
				|| (!expand && this.sizes[index] > 0))
			return;
		if (index >= 0 && index < count) {
			int previousOffset = this.offsets[selectedIndex];

			if (!expand) {
				int newSize = this.offsets[(index + 1)] - this.offsets[index];
				this.sizes[index] = (short) newSize;
				for (int k = index + 1; k <= count; k++) {
					this.offsets[k] -= newSize;
				}
				this.contentHeight -= newSize;
				if (index == this.selectedIndex) {
					// setSelectedIndex treats a collapsed row like an inactive one and asks the
					// controller for another.
					setSelectedIndex(this.selectedIndex, false);
				}
			} else if (expand) {
				short size = this.sizes[index];
				for (int k = index + 1; k <= this.count; k++) {
					this.offsets[k] += size;
				}
				this.sizes[index] = 0;
				this.contentHeight += size;
			}

			int delta = this.offsets[this.selectedIndex] - previousOffset;

			this.scrollY += delta;
			if (scrollY < 0) {
				scrollY = 0;
			}
		}
	}

	/**
	 * Repaints the list's whole rectangle on the owning canvas.
	 */
	public final void repaint2() {
		((Canvas) this.owner).repaint(this.left, this.top, this.width, this.height);
	}

	/**
	 * Repaints one row's view. Flag 0x1000 views are aligned to the right, 8 pixels in from the
	 * list edge, as paint2 places them. The height is the row span or the view, whichever is
	 * taller, capped at the list height, and nothing is repainted when the row's top is outside
	 * the viewport.
	 */
	public final void repaintItem(RichTextView item) {
		short itemWidth = item.width;

		int x;
		if ((item.flags & 0x1000) == 0) {
			x = item.left;
		} else {
			x = this.width - itemWidth
					+ item.left - 8;
		}

		int halfWidth;
		if ((item.flags & 0x1000) == 0) {
			halfWidth = x + item.width;
		} else {
			halfWidth = itemWidth;
		}

		short itemIndex = item.scrollOffset;
		int y;
		int h = this.offsets[itemIndex + 1] - this.offsets[itemIndex];
		if (item.height > h) {
			h = item.height;
		}
		if (h > this.height) {
			h = this.height;
		}

		if ((y = this.offsets[itemIndex] + this.top - this.scrollY) >= this.top
				&& y < this.top + this.height) {
			if ((this.flags & 8) > 0
					|| (this.flags & 0x1000) > 0) {
				y++;
			}
			((Canvas) this.owner).repaint(x, y, halfWidth, h + 1);
		}
	}

	/**
	 * Draws background, separators and shadows, then the rows that meet the clip, then the
	 * scrollbar. The origin is moved by top-scrollY so rows are drawn in content coordinates, and
	 * clip values read from Graphics are in that space too.
	 */
	public void paint2(Graphics g) {

		try {
			g.translate(0, top - scrollY);

			int scrollH = this.height;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int clipTop = clipY;
			int clipBottom = clipY + clipHeight;

			RichTextView item;

			int backColor = 0;

			int initIdx = this.selectedIndex;

			boolean useBackColor = this.owner.focus == this;
			// A clip covering the whole list lets the background be filled once up front;
			// otherwise each painted row fills its own background.
			boolean fullRepaint = clipWidth >= this.width && clipHeight >= scrollH;

			if (clipX < left) {
				clipX = left;
			}
			if (clipWidth > width) {
				clipWidth = width;
			}

			if (clipHeight > scrollH) {
				clipHeight = scrollH;
			}

			boolean virtual = (this.flags & 2) > 0;

			if ((this.flags & 4) > 0) {
				// Focused lists use backColor, others altBackColor; flag 0x800 replaces both.
				backColor = useBackColor ? ListView.backColor : altBackColor;
				if ((flags & 0x000800) > 0) {
					backColor = ProgressItem.trackColor;
				}
				if (fullRepaint) {
					if ((this.flags & 0x001000) > 0) {
						Settings.drawBar(g, backColor, clipX, clipY, clipWidth,
								scrollH - 1);
					} else {
						g.setColor(backColor);
						g.fillRect(clipX, clipY, clipWidth, clipHeight);
					}
				}
			}

			if ((this.flags & 8) > 0) {
				g.setColor(separatorColor);
				g.drawLine(this.left, 0, this.left + this.width, 0);
			} else {
				if ((this.flags & 0x10) > 0) {
					g.setColor(separatorColor);
					g.drawLine(this.left, scrollH - 1, this.left + this.width,
							scrollH - 1);
				}
			}
			if (!fullRepaint || (this.flags & 0x000200) <= 0) {
				if ((this.flags & 0x000400) > 0) {
					int step = 0;
					int shadow[] = new int[3];
					// Five lines below the list step the third HSV component from 126 toward the
					// background's: a value of 206 gives 142, 158, 174, 190 and 206, and one more
					// line repeats the last colour.
					Settings.toHsv(ListView.backColor, shadow);
					int sat = shadow[2] - 126;
					shadow[2] -= sat;
					step = sat / 5;
					int numLines = 5;
					int y;
					for (y = this.height; y < this.height + numLines; y++) {
						shadow[2] += step;
						g.setColor(Settings.fromHsv(shadow));
						g.drawLine(this.left, y, this.width - 1, y);
					}
					g.drawLine(this.left, y, this.width - 1, y);
				}
			} else {
				// Flag 0x200 on a full repaint draws a 2-pixel black shadow along the right and
				// bottom of the clip.
				g.setColor(0);
				g.fillRect(clipX + clipWidth, clipY + 2, 2, clipHeight);
				g.fillRect(clipX + 2, clipY + clipHeight, clipWidth, 2);
			}

			RichTextView[] items = this.items;
			short count = this.count;
			int[] pos = this.offsets;
			short[] sizes = this.sizes;

			boolean checkWidth = false;
			int selectedIdx = 0;
			int lowestIdx = 0;
			int highestIdx = 0;

			if (items != null && count > 0) {
				// find the first and last rows inside the clip, loading rows as needed
				for (int iLoop = 0; iLoop <= 1; iLoop++) {
					// Pass 0 walks up from the selection while the row starts below the clip top
					// or is collapsed; pass 1 walks down while the next row starts above the clip
					// bottom or the row is collapsed, stopping at the last row.
					int idx = this.selectedIndex;

					while (true) {
						if (items[idx] == null) {
							// Loading can change scrollY; translating by the returned shift keeps
							// the origin consistent, and the clip is re-read because it moves with
							// the translation.
							selectedIdx = this.ensureLoaded(idx);
							g.translate(0, -selectedIdx);

							if (items[idx] == null) {
								return;
							}


							// The offset remembered by reset is applied once, after the first
							// load, to restore the selected row's screen position.
							if (savedOffset != 0) {
								scrollY -= savedOffset;
								g.translate(0, savedOffset);
								savedOffset = 0;
							}
							clipY = g.getClipY();
							clipHeight = g.getClipHeight();
							clipTop = clipY;
							clipBottom = clipY + clipHeight;
							checkWidth = true;
						}

						if (iLoop == 0) {
							if (idx > 0 && (pos[idx] > clipTop || sizes[idx] != 0)) {
								idx--;
							} else {
								lowestIdx = idx;
								break;
							}
						} else if ((pos[idx + 1] < clipBottom || sizes[idx] != 0)
								&& idx + 1 != count) {
							idx++;
						} else {
							highestIdx = idx;
							break;
						}
					}
				}

				if (initIdx != this.selectedIndex) {
					return;
				}
				int diff;
				// After loads, moveSelection in check mode gives the scroll still needed to show
				// the selected row, applied to scrollY and the origin together.
				if (checkWidth
						&& (diff = this.moveSelection(true, this.selectedIndex,
								true, -1, false)) != 0) {
					this.scrollY += diff;
					g.translate(0, -diff);
					clipY = g.getClipY();
					clipHeight = g.getClipHeight();
				}

				for (int i = lowestIdx; lowestIdx != -1 && i <= highestIdx; i++) {
					// Collapsed rows are skipped; sizes is positive only for them.
					if (sizes[i] <= 0) {
						RichTextView next = item = items[i];

						if (item == null) {
							break;
						}

						boolean skip = false;
						boolean filled = false;

						while (next != null) {
							int origTop = 0;

							// Virtual views hold row-relative tops, so the row offset, floored at
							// 0, goes to paint separately; non-virtual views get 0.
							if (virtual) {
								origTop = pos[i];

								if (origTop < 0)
									origTop = 0;
							}

							// A view without flag 0x80 sets this from its own state, while a 0x80
							// view can only turn it on, so an earlier true value carries forward.
							if ((next.flags & 0x80) == 0) {
								skip = i == selectedIndex && next.active;
							} else if (!skip && i == selectedIndex && next.active) {
								skip = true;
							}

							int lastWidth = next.width;
							int curLeft = next.left;
							int offsetX;
							if ((next.flags & 0x1000) == 0) {
								offsetX = next.left;
							} else {
								offsetX = this.width - lastWidth + curLeft - 8;
							}

							// Views wholly left of the clip are skipped; the first view starting
							// right of it ends the row.
							if (offsetX + lastWidth < clipX) {
								next = next.nextPooled;
								continue;
							}
							if (clipX + clipWidth < offsetX)
								break;

							int itemTop = next.top;
							// On partial repaints the row background is filled once, under the
							// first visible view without flag 0x40.
							if (!filled && !fullRepaint
									&& (next.flags & 0x40) == 0) {
								int fillX = this.left + offsetX;
								int h = pos[i + 1] - pos[i];
								if (next.height > h) {
									h = next.height;
								}
								g.setColor(backColor);
								if ((this.flags & 0x001000) > 0) {
									Settings.drawBar(g, backColor,
											fillX, 0, next.width,
											scrollH - 1);
								} else {
									int fillY = virtual ? origTop : next.top;
									if ((this.flags & 8) > 0)
										fillY++;
									g.fillRect(fillX, fillY, next.width,
											h);
								}
								filled = true;
							}
							g.translate(offsetX, itemTop);

							// The last argument is true on odd rows.
							next.paint(g, origTop, skip, i % 2 != 0);

							g.translate(-offsetX, -itemTop);
							next = next.nextPooled;
						}
					}
				}
			}

			// The scrollbar is drawn in content coordinates, so scrollY is added to each thumb y.
			// The thumb is 24 pixels high and travels over height-25 pixels; during a drag it is
			// centred on the pointer through dragPos-12.
			if (this.contentHeight > scrollH
					&& (this.flags & 0x2000) == 0) {
				int sPos = 1000 * this.scrollY
						/ (this.contentHeight - scrollH);
				int sbPos;
				if (this.dragPos == -1) {
					sbPos = sPos * (scrollH - 24 - 1) / 1000;
				} else {
					sbPos = this.dragPos - 3 * 4;
				}

				if (sbPos > scrollH - 24 - 1) {
					sbPos = scrollH - 24 - 1;
				} else {
					if (sbPos < 0) {
						sbPos = 0;
					}
				}

				int sbStart = this.left + this.width - 7;
				g.setColor(lineColor);
				g.drawLine(sbStart, clipY, sbStart, clipY + clipHeight);

				g.setColor(this.dragPos != -1 ? 0xffff00 : thumbColor);
				g.fillRect(sbStart - 4 + 1, sbPos + this.scrollY + 1, 7,
						23);

				// thumb edge colours are recomputed when the theme changes
				if (cachedThumbKey == -1 || cachedThumbKey != Settings.themeSerial) {
					// Bevel colours are the thumb colour with the third HSV component raised and
					// lowered by 63.
					int[] hsv = new int[3];
					Settings.toHsv(thumbColor, hsv);
					int oldV = hsv[2];

					hsv[2] = oldV + 63;
					thumbLight = Settings.fromHsv(hsv);
					hsv[2] = oldV - 63;
					thumbDark = Settings.fromHsv(hsv);
					cachedThumbKey = Settings.themeSerial;
				}
				int scrollBot = sbPos + this.scrollY + 24;
				int scrollEdge = sbStart - 4;
				int scrollRight = scrollEdge + 8;
				g.setColor(thumbLight);
				g.drawLine(scrollEdge, sbPos + this.scrollY,
						scrollRight, sbPos + this.scrollY);
				g.drawLine(scrollEdge, sbPos + this.scrollY,
						scrollEdge, scrollBot);
				g.setColor(thumbDark);
				g.drawLine(scrollEdge, scrollBot,
						scrollRight, scrollBot);
				g.drawLine(scrollRight, sbPos + this.scrollY,
						scrollRight, scrollBot);

				// Three grip lines, 2 pixels apart, start 10 pixels into the thumb.
				int lineY = sbPos + this.scrollY + 10;
				g.setColor(lineColor);
				for (int p = 0; p < 3; p++) {
					g.drawLine(scrollEdge + 2, lineY, scrollRight - 2, lineY);
					lineY += 2;
				}
			}
			// Resets only the y translation; each x translation above was undone after use.
			g.translate(0, -g.getTranslateY());
		} catch (Exception e) {
		}
	}
}
