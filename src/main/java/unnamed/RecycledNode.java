/*
 * Node pool kept as a static singly linked free list. obtain takes from the head, or builds a new
 * node when the list is empty. recycle appends at the tail and clears from, to, label, count and
 * flags, but not text or type.
 */
package unnamed;

public final class RecycledNode {
    public int count;
    public String label;
    public String text;
    public short flags;
    public byte type;

    public TextLine from;
    public TextLine to;

    public RecycledNode next = null;

    private static RecycledNode poolHead = null;
    private static RecycledNode poolTail = null;
    
    public static final RecycledNode obtain() {
        RecycledNode node = null;

        if (poolHead != null) {
            node = poolHead;
            poolHead = node.next;
            node.next = null;

            // Clearing the tail when the list empties stops recycle from linking onto a node
            // already handed out.
            if (poolHead == null)
                poolTail = null;
        }

        if (node == null) {
            node = new RecycledNode();
        }

        return node;
    }

    public final void recycle() {
        if (poolHead == null) {
            next = null;
            poolHead = this;
            poolTail = this;
        } else {
            // A node keeps the link to the node recycled after it; obtain clears it.
            poolTail.next = this;

            next = null;
            poolTail = this;
        }

        from = null;
        to = null;

        label = null;
        count = 0;
        flags = 0;
    }

    private RecycledNode() {}
}
