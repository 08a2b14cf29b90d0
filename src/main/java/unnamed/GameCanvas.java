package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the program. It stacks its enabled lists from top to bottom in the order they
 * were added, paints them, and routes keys and pointer events to the controller and the lists.
 */
public final class GameCanvas extends Canvas
{
	public static short defaultWidth;  // canvas width, the default width of every list
	public static int screenWidth;  // the same width, always set together with defaultWidth
	public NewsScreen controller;
	public ListView focus;  // list that receives key navigation
	public KeyRepeatTask repeatTask;  // running held-key, paging or drag task, or null
	public Hashtable cache;  // commands now on the canvas, each stored as key and value
	/**
	 * Fixed room for 16 lists; addComponent does not grow it.
	 */
	private ListView[] lists = new ListView[16];
	private int listCount;
	private boolean valid;  // false until the next paint stacks the lists again
	private boolean pound;  // '#' was pressed and waits for the next key
	private ListView target;  // list under the pointer
	private int lastHeight;

	public GameCanvas(NewsScreen controller)
	{
		this.controller = controller;
		setCommandListener(controller);
		cache = new Hashtable();
	}

	public final void addComponent(ListView list)
	{
		// The order of adding is the order from top to bottom.
		lists[listCount++] = list;
		list.owner = this;
	}

	/**
	 * false makes the next paint stack the lists again and paint all of them. Painting itself is
	 * never held back.
	 */
	public final void setEnabled(boolean valid)
	{
		this.valid = valid;
	}

	/**
	 * Layout modes 0 to 3; modes 2 and 3 use the full screen. NewsScreen enables the header and
	 * footer in modes 0 and 2, and the header is rebuilt here (refreshLayout skips modes 1 and 3).
	 */
	public final void applyScreenMode(int mode)
	{
		setFullScreenMode(mode >= 2);
		controller.refreshLayout();
		valid = false;
		repaint();
	}

	public static void layout()
	{
		GameCanvas canvas = Settings.screen;
		if (canvas != null)
		{
			screenWidth = canvas.getWidth();
			defaultWidth = (short) screenWidth;
			canvas.valid = false;
		}
	}

	/**
	 * Lists without flag 1 (header, footer, separator) take their contentHeight; the enabled lists
	 * with flag 1 share the rest. A focus on a disabled list moves to the first enabled one.
	 */
	private void stack(int w, int h)
	{
		ListView list;
		// rest loses the height of each fixed-height list, leaving the space shared by the flag-1
		// lists.
		int rest = h;
		int bodies = 0;
		int y = 0;
		for (int i = 0; i < listCount; i++)
		{
			if ((list = lists[i]).enabled)
			{
				if ((list.flags & 1) == 0)
					rest -= list.contentHeight;
				else
					bodies++;
			}
		}
		for (int i = 0; i < listCount; i++)
		{
			if ((list = lists[i]).enabled)
			{
				list.left = 0;
				list.width = (short) w;
				list.top = (short) y;
				if ((list.flags & 1) == 0)
					list.height = list.contentHeight;
				else
				{
					// Each body takes rest / bodies of what is left, so the remainder goes to
					// later ones: 101 pixels for two bodies gives 50, then 51.
					list.height = rest / bodies;
					rest -= list.height;
					bodies--;
					// The focus moves only when there is none or it sits on a disabled list.
					if (focus == null || !focus.enabled)
						focus = list;
				}
				y += list.height;
			}
		}
		screenWidth = w;
		defaultWidth = (short) w;
		lastHeight = h;
		valid = true;
	}

	protected void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		// A change of size also forces a new stack, even while valid.
		if (!valid || w != screenWidth || h != lastHeight)
		{
			stack(w, h);
			// A full stack clears the whole canvas, overriding the clip the system passed in.
			g.setClip(0, 0, w, h);
			g.setColor(ListView.backColor);
			g.fillRect(0, 0, w, h);
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		for (int i = 0; i < listCount; i++)
		{
			ListView list = lists[i];
			// Only lists that cross the clip are painted.
			if (list.enabled && list.height > 0 && list.top < cy + ch && list.top + list.height > cy)
			{
				// paint2 draws every row that crosses the clip and may return still translated.
				g.clipRect(0, list.top, w, list.height);
				list.paint2(g);
				// Undoes any leftover translation and restores the clip before the next list.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(cx, cy, cw, ch);
			}
		}
	}

	/**
	 * '#' makes the next key a second-set shortcut (afterPound = 1). Printable keys go to the
	 * controller first; the keys it leaves, and the arrows, move or open in the focused list. Up and
	 * down keep repeating while held, through a KeyRepeatTask that keyReleased cancels.
	 */
	public void keyPressed(int keyCode)
	{
		// A new press first cancels the repeat of an earlier key.
		keyReleased(0);
		if (focus == null)
			return;
		// A second '#' in a row is not a prefix; it passes on with afterPound 1.
		if (keyCode == KEY_POUND && !pound)
		{
			pound = true;
			return;
		}
		int afterPound = pound ? 1 : 0;
		pound = false;
		// Only positive key codes are offered to the controller's shortcuts.
		if (keyCode > 0 && controller.handleKey(keyCode, afterPound))
			return;
		int action;
		try
		{
			// getGameAction throws IllegalArgumentException for an invalid key code; such keys are
			// ignored.
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
			return;
		}
		RichTextView item = focus.getSelectedItem();
		if (action == UP || action == DOWN)
		{
			if (item != null)
			{
				item.handleKey(keyCode);
				// The first repeat comes after 400 ms; keyReleased, hideNotify or the next press
				// cancels it.
				repeatTask = new KeyRepeatTask(action == UP ? 2 : 3, null, focus, null);
				Settings.timer.schedule(repeatTask, 400L);
			}
		}
		else if (action == FIRE)
		{
			// With no selected row, FIRE goes to the controller as key 8.
			if (item != null)
			{
				item.handleKey(keyCode);
				controller.updateMenu(focus, false);
			}
			else
				controller.handleKey(8, 0);
		}
		else if (action == LEFT)
			controller.handleKey(2, 1);
		else if (action == RIGHT)
			controller.handleKey(5, 1);
	}

	public void keyReleased(int keyCode)
	{
		if (repeatTask != null)
		{
			repeatTask.cancel();
			repeatTask = null;
		}
	}

	/**
	 * No release may arrive once hidden, so repeating stops here.
	 */
	protected void hideNotify()
	{
		keyReleased(0);
	}

	// Back from an alert or a form, the whole canvas is painted again.
	protected void showNotify()
	{
		valid = false;
		repaint();
	}

	/**
	 * The topmost enabled list under the pointer gets the press, drag and release, with y relative
	 * to its top. A press on a list with flag 1 also gives it the focus.
	 */
	protected void pointerPressed(int x, int y)
	{
		target = null;
		// Searched from the last added list back to the first.
		for (int i = listCount - 1; i >= 0 && target == null; i--)
		{
			ListView list = lists[i];
			if (list.enabled && y >= list.top && y < list.top + list.height)
				target = list;
		}
		if (target != null)
		{
			if ((target.flags & 1) != 0 && target != focus)
			{
				focus = target;
				repaint();
			}
			// Only y is made relative; every list starts at x 0.
			target.handlePointer(x, y - target.top, 0);
		}
	}

	protected void pointerDragged(int x, int y)
	{
		if (target != null)
			target.handleDrag(x, y - target.top);
	}

	protected void pointerReleased(int x, int y)
	{
		if (target != null)
			target.handleRelease(x, y - target.top);
		// Release also stops any paging or drag task.
		keyReleased(0);
		target = null;
	}
}
