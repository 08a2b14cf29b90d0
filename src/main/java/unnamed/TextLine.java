package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One laid-out run of a RichTextView: a text span, an inline image or a block background. Runs
 * are pooled, and images are cached by path.
 */
public final class TextLine {

	/**
	 * Inline image, or null
	 */
	public Image image;
	
	/**
	 * Font of the run, or null for images and backgrounds
	 */
	public Font font;
	
	/**
	 * Top of the run's row
	 */
	public int y;

	/**
	 * Link that contains the run, or null
	 */
	public RecycledNode link;
	
	/**
	 * Vertical offset of the run inside its row
	 */
	public int baseline;
	
	/**
	 * First character of the run in the view's text
	 */
	public int start;

	/**
	 * Height of the run's row, or of the whole block for a background
	 */
	public int rowHeight;

	/**
	 * Text colour
	 */
	public int color;

	/**
	 * Set on runs after the scroll anchor tag
	 */
	public boolean forceBreak;
	
	/**
	 * Fill style
	 */
	public byte style;
	
	/**
	 * Alignment bits: 1 centre, 2 right
	 */
	public byte blockType;
	
	/**
	 * Pixel width of the run
	 */
	public short pad;
	
	/**
	 * Left of the run
	 */
	public short x;

	/**
	 * End of the run in the view's text (exclusive)
	 */
	public int end;
	
	/**
	 * Run background colour
	 */
	public int backColor;
	
	/**
	 * Block fill colour
	 */
	public int fillColor;
	
	/**
	 * Frame of an image strip, or -1 for the whole image
	 */
	public byte imageScale;

	/**
	 * Height of the font or image
	 */
	public short height;
	
	/**
	 * Line breaks before the run, or -1 once it is laid out
	 */
	public short repeat;
	
	/**
	 * Links of the run chain and of the free list
	 */
	public TextLine prev;
	public TextLine next;
	
	/**
	 * Cache of loaded images
	 */
	private static Hashtable imageCache = new Hashtable(16);

	/**
	 * Bounds of the free list
	 */
	private static TextLine freeHead;
	private static TextLine freeTail;

	/**
	 * Takes an entry from the free list and loads its image, if any, from the cache or the resources
	 * @param url Image location, or null
	 * @param data
	 * @param offset
	 * @return
	 */
	public static final synchronized TextLine create(String url, byte[] data, int offset) {
		// Check if there are free entries
		TextLine image = null;
		// The free list is taken from the head while release appends at the tail, so the entry
		// released longest ago is reused first.
		if (freeHead != null) {
			image = freeHead;
			freeHead = freeHead.next;
			
			// If the list is now empty then clear its tail too
			if (freeHead == null) {
				freeTail = null;
			}
		}
		
		// Allocate a new image if necessary, otherwise reset the values
		if (image == null) {
			image = new TextLine();
		} else {
			// Only these links and positions are reset. release already cleared rowHeight, color,
			// font and image. Fields such as y, style, blockType, height and repeat keep their
			// last values, so the caller must set them.
			image.x = 0;
			image.baseline = 0;
			image.pad = 0;
			image.start = 0;
			image.end = 0;
			image.link = null;
			image.forceBreak = false;
			image.next = null;
			image.prev = null;
		}
		
		// Clear the image object
		image.image = null;
		
		// Reset the state
		image.imageScale = -1;
		if (url != null) {
			// Get the first few characters of the URL and check if this is a network URL
			char c = url.charAt(0);
			// The URL must have at least two characters for this check.
			char second = url.charAt(1);
			// URLs starting with "ht" are loaded each time without a cache lookup, but once loaded
			// they are still put in the cache.
			boolean networkUrl = (c == 'h' && second == 't');
			
			String uid = url; 

			// If this is not a network URL then check the cache for the image
			if (!networkUrl) {
				// The cache is keyed by the path string itself, so two spellings of one path load
				// the image twice.
				image.image = (Image)imageCache.get(uid);
			}
			
			// If the image is still not loaded then create it
			if (image.image == null) {
				try {
					// Attempt to create the image
					image.image = Image.createImage(uid.toString());
					// height is set only when an image loads; otherwise it keeps the value from
					// the entry's last use.
					image.height = (short)image.image.getHeight();
				} catch (OutOfMemoryError e) {
					// After an OutOfMemoryError the entry is returned with no image and nothing is
					// cached, so a later create tries the load again. The collection and the
					// one-second pause give the heap a chance to recover first.
					System.gc();
					try {
						Thread.sleep(1000);
					} catch (Exception f) {
						// Do nothing if the sleep throws an exception
					}
				} catch (Exception e) {
				}

				// Cache the image if it was loaded
				if (image.image != null) {
					// Network images are stored too, but they never read the cache back, so each
					// load replaces the stored image.
					imageCache.put(uid, image.image);
				}
			} else {
				image.height = (short)image.image.getHeight();
			}
		}
		return image;
	}
	
	/**
	 * Returns this entry to the free list
	 */
	public final void release() {
		// The free list is shared with create, so both hold the class lock
		synchronized (TextLine.class) {
			// Append this entry to the free list
			if (freeHead == null) {
				// prev is linked as well, though create follows only next.
				next = null;
				prev = null;
				freeTail = this;
				freeHead = this;
			} else {
				freeTail.next = this;
				prev = freeTail;
				next = null;
				freeTail = this;
			}

			// Release the local values
			rowHeight = 0;
			color = 0;
			font = null;
			image = null;
		}
	}
	
	/**
	 * Constructor is private
	 */
	private TextLine() {
	}
}
