package unnamed;

/**
 * Simple message carrier
 */

public final class TaskParams
{
	/**
	 * Set just before dispatch; the worker reuses one instance for every message.
	 */
	public int target;  // what the message is for: a screen, or an action such as 10 (queue size)
	
	public int type;  // type of event
	
	public int request;  // request type the event belongs to
	
	public long start;  // range start index
	
	public long end;  // range end index
	
	public String text;  // string associated with the message
	
	public Object extra;  // object associated with the message
}
