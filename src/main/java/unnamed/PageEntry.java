package unnamed;

/**
 * One page of a PageCache; saveIndex stores every field but offset.
 */
public final class PageEntry
{
	/**
	 * Hashes, not names, are kept, so two names with the same hash cannot be told apart.
	 */
	public int feedHash;  // hash of the feed name
	
	public int groupHash;  // hash of the group name
	
	public long articleKey;  // page key
	
	public long storeId;  // record store group
	
	public int pageNum;  // page number
	
	public int length;  // bytes in the page
	
	public int recordId;  // RMS record id in the group store
	
	public int offset;  // position in the in-memory buffer, not stored
}
