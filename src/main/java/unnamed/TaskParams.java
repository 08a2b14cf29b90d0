package unnamed;

/**
 * Simple message carrier
 */

public final class TaskParams
{
	/**
	 * Set just before dispatch; the worker reuses one instance for every message.
	 */
	public int articleId;  // id associated with the message
	
	public int flags;  // generic flag values
	
	public int kind;  // type of message
	
	public long start;  // range start index
	
	public long end;  // range end index
	
	public String text;  // string associated with the message
	
	public Object extra;  // object associated with the message
}
