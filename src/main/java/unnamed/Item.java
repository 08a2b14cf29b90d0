package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One row of a BookmarkStore: a folder (kind 0), or the base of a feed row (NewsRecord).
 */
public class Item
{
	public byte kind;  // 0 folder, 1 feed
	
	public long id;  // server id; -3 home, -1 clippings, -2 flight mode history
	
	public long parentId;  // 0 for the root
	
	public String label = "";  // display name
	
	public byte rank;  // depth in the tree
	
	public int quantity;  // unread count of a feed
	
	public int level;  // running number given while parsing
	
	public boolean isNew;  // hidden or collapsed row
	
	public boolean isSpecial;  // one of the three fixed rows, set by position on load
	
	public boolean isActive;  // marked in a picker list
	
	public int slot;  // RMS record id, not stored
	
	public Item parent;  // the parent folder, resolved from parentId
	
	public int savedIndex;  // last selected article row, not stored
	
	public Item()
	{
	}
	
	public Item(long id, long parentId, String label, byte rank)
	{
		this.id = id;
		
		this.parentId = parentId;
		
		this.label = label;
		
		this.rank = rank;
	}
	
	/**
	 * The kind byte that save writes first has already been read by BookmarkStore.load.
	 */
	public void load(DataInputStream in) throws IOException
	{
		// Same order as save, after the kind byte. slot, parent, isSpecial, isActive and
		// savedIndex are not stored.
		id = in.readLong();
		parentId = in.readLong();
		label = in.readUTF();
		rank = in.readByte();
		quantity = in.readInt();
		level = in.readInt();
		isNew = in.readBoolean();
	}
	
	public void save(DataOutputStream out) throws IOException
	{
		// Field order must match load. writeUTF throws when label encodes to more than 65535
		// bytes.
		out.writeByte(kind);
		out.writeLong(id);
		out.writeLong(parentId);
		out.writeUTF(label);
		out.writeByte(rank);
		out.writeInt(quantity);
		out.writeInt(level);
		out.writeBoolean(isNew);
	}
}
