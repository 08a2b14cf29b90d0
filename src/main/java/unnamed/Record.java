package unnamed;

/**
 * A queued request, filled in by SyncEngine.queueRequest.
 */
public final class Record
{
	/**
	 * Field names do not describe their use here; go by each comment.
	 */
	public int count;  // screen that queued the request, echoed back to the listener
	
	public int flags;  // request type
	
	public long size;  // first key
	
	public long position;  // second key
	
	public String title;  // first text argument
	
	public String body;  // second text argument
	
	public boolean selected;  // the target feed is a special row
	
	public Object payload;  // extra object argument
	
	public int kind;  // priority; 0 shows server messages
	
	public long sequence;  // enqueue order; SyncEngine sets it to 0 once a channel was parsed
}
