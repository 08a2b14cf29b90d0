/*
 * Timer task whose run carries out one numbered action: repaint an item, simulate a held direction
 * key at rising speed, repaint while a drag position changes, request a screen update, or refresh
 * a menu. Cancel sets a volatile flag that ends the key-repeat loop. For item repaints and for
 * up/down repeats, cancel also posts a final repaint or a menu-refresh task.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class KeyRepeatTask extends TimerTask
{
	private NewsScreen callback;  // screen to refresh
	
	private ListView screen;  // screen to refresh or interact with
	
	private ProgressItem item;  // item to repaint
	
	private int action;  // what action are we repeating?
	
	public volatile boolean cancelled;  // has this task been cancelled?
	
	public short lastState = -1;  // last internal polling state of action
	
	public KeyRepeatTask(int action, NewsScreen callback, ListView screen, Object item)
	{
		this.action = action;
		
		this.callback = callback;
		
		// Null casts without error, which is how cancel builds its action-8 task; any other object
		// that is not a ProgressItem throws ClassCastException here.
		this.item = (ProgressItem) item;
		
		this.screen = screen;
	}
	
	public final void run()
	{
		// A task already cancelled calls cancel again here, so its cancellation side effects below
		// run a second time.
		if (this.cancelled)
		{
			this.cancel();
			
			return;
		}
		
		switch(action)
		{
			case 1:
			{
				if (!cancelled)
				{
					screen.repaintItem(item);
					
					return;
				}
				
				break;
			}
			
			case 2:
			case 3:
			case 4:
			case 5:
			{
				long now = System.currentTimeMillis();  // time that we started
				
				int time = 100;  // loop interval
				
				// The loop holds this timer thread until cancel sets the flag, possibly from the
				// display thread; the field is volatile so that change is seen.
				while (!cancelled)  // loop until cancelled
				{
					if (screen.owner.focus != null)
					{
						final ListView listView = screen.owner.focus;
						
						final RichTextView richText = listView.getSelectedItem();
						
						if (richText != null)
						{
							int key;  // game action to simulate
							
							switch (action)
							{
								case 2:
								{
									key = Canvas.UP;
									
									break;
								}
								
								case 3:
								{
									key = Canvas.DOWN;
									
									break;
								}
								
								case 4:
								{
									key = Canvas.LEFT;
									
									break;
								}
								
								case 5:
								{
									key = Canvas.RIGHT;
									
									break;
								}
								
								default:
								{
									key = 0;
									
									break;
								}
							}
							
							final int gameAction = key;
							
							// The simulated key runs on the display's event thread through
							// callSerially; if the selected item does not handle the key, the
							// repeat is cancelled.
							Settings.display.callSerially(new Runnable()
							{
								public final void run()
								{
									int keyCode = ((Canvas) listView.owner).getKeyCode(gameAction);
									
									if (!richText.handleKey(keyCode))
									{
										KeyRepeatTask.this.cancel();
									}
								}
							});
						}
					}
					
					try { Thread.sleep(time); } catch (Exception e) { }
					
					// Example: at 2.5 s elapsed the sleep drops from 100 to 25 ms, past 4 s to 12
					// ms, and past 6 s to 2 ms.
					long elapsed = System.currentTimeMillis() - now;
					
					// repeat faster and faster as time goes on
					
					if (elapsed > 6000) { time = 2; }
					else if (elapsed > 4000) { time = 12; }
					else if (elapsed > 2000) { time = 25; }
				}
				
				break;
			}
			
			case 6:
			{
				// lastState starts at -1, so the first tick repaints unless dragPos is also -1.
				if (screen.dragPos == this.lastState)
				{
					return;  // still not moving
				}
				
				this.lastState = screen.dragPos;
				
				screen.repaint2();
				
				return;
			}
			
			case 7:
			{
				callback.requestUpdate();
				
				return;
			}
			
			case 8:
			{
				screen.owner.controller.updateMenu(screen, true);
				
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
	
	public final boolean cancel()
	{
		this.cancelled = true;
		
		// special cancellation events
		
		switch (action)
		{
			case 1:
			{
				screen.repaintItem(item);
				
				break;
			}
			
			case 2:
			case 3:
			{
				// callSerially runs the new task's run method directly on the display thread,
				// where action 8 refreshes the menu; callback can be null because action 8 never
				// uses it.
				Settings.display.callSerially(new KeyRepeatTask(8, null, screen, null));
				
				break;
			}
			
			default:
			{
				break;
			}
		}
		
		return super.cancel();
	}
}
