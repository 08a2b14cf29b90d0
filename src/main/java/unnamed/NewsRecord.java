package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NewsRecord extends Item {
 public String title = "";
 public int revision = 1;
 public String url;
 public short pageSize = 46;
 public short articleLimit;
 public String summary = "";
 public boolean selected;
 
 public NewsRecord(){this.kind = 1;}
 
 public NewsRecord(long id, long parentId, String label, byte rank) {
  super(id, parentId, label, rank);
  this.kind = 1;
 }
 
 /**
  * Fields are read in the same order save writes them; pageSize, articleLimit and selected are not
  * stored.
  */
 public final void load(DataInputStream in) throws IOException{
  super.load(in);
  title = in.readUTF();
  revision = in.readInt();
  url = in.readUTF();
  summary = in.readUTF();
 }
 
 public final void save(DataOutputStream out) throws IOException{
  super.save(out);
  out.writeUTF(title);
  out.writeInt(revision);
  // A null url or summary is written as Settings.EMPTY, because writeUTF cannot take null.
  out.writeUTF((url == null) ? Settings.EMPTY : url);
  out.writeUTF((summary == null) ? Settings.EMPTY : summary);
 }
}
