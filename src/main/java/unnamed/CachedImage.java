package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Wrapper record for representing image cache information
 */
public final class CachedImage {

	/**
	 * Image reference
	 */
	public Image image;
	
	/**
	 * Font reference
	 */
	public Font font;
	
	/**
	 * Advance amount
	 */
	public int advance;

	/**
	 * Style information associated with the image
	 */
	public RecycledNode style;
	
	/**
	 * Baseline
	 */
	public int baseline;
	
	/**
	 * Cell index
	 */
	public int cellIndex;

	/**
	 * Vertical offset
	 */
	public int offsetY;

	/**
	 * Horizontal offset
	 */
	public int offsetX;

	/**
	 * Loaded flag
	 */
	public boolean loaded;
	
	/**
	 * Alpha value
	 */
	public byte alpha;
	
	/**
	 * Flags for the image
	 */
	public byte flags;
	
	/**
	 * Number of rows
	 */
	public short rows;
	
	/**
	 * Number of columns
	 */
	public short columns;

	/**
	 * Slot number
	 */
	public int slot;
	
	/**
	 * Ascent
	 */
	public int ascent;
	
	/**
	 * Descent
	 */
	public int descent;
	
	/**
	 * Current flag state
	 */
	public byte state;

	/**
	 * Original image height
	 */
	public short imageHeight;
	
	/**
	 * Row stride
	 */
	public short rowStride;
	
	/**
	 * Links in the free list
	 */
	public CachedImage previous;
	public CachedImage next;
	
	/**
	 * Cache of loaded images
	 */
	private static Hashtable imageCache = new Hashtable(16);

	/**
	 * Bounds of the free list
	 */
	private static CachedImage freeHead;
	private static CachedImage freeTail;

	/**
	 * Takes an entry from the free list and loads its image from the cache or the resources
	 * @param url Image location
	 * @param data
	 * @param offset
	 * @return
	 */
	public static final synchronized CachedImage acquire(String url, byte[] data, int offset) {
		// Check if there are free entries
		CachedImage image = null;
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
			image = new CachedImage();
		} else {
			image.columns = 0;
			image.baseline = 0;
			image.rows = 0;
			image.cellIndex = 0;
			image.slot = 0;
			image.style = null;
			image.loaded = false;
			image.next = null;
			image.previous = null;
		}
		
		// Clear the image object
		image.image = null;
		
		// Reset the state
		image.state = -1;
		if (url != null) {
			// Get the first few characters of the URL and check if this is a network URL
			char c = url.charAt(0);
			char c2 = url.charAt(1);
			// URLs starting with "ht" are loaded each time without a cache lookup, but once loaded
			// they are still put in the cache.
			boolean type2 = (c == 'h' && c2 == 't');
			
			String uid = url; 

			// If this is not a network URL then check the cache for the image
			if (!type2) {
				image.image = (Image)imageCache.get(uid);
			}
			
			// If the image is still not loaded then create it
			if (image.image == null) {
				try {
					// Attempt to create the image
					image.image = Image.createImage(uid.toString());
					image.imageHeight = (short)image.image.getHeight();
				} catch (OutOfMemoryError e) {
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
					imageCache.put(uid, image.image);
				}
			} else {
				image.imageHeight = (short)image.image.getHeight();
			}
		}
		return image;
	}
	
	/**
	 * Returns this entry to the free list
	 */
	public final synchronized void release() {
		// Append this entry to the free list
		if (freeHead == null) {
			next = null;
			previous = null;
			freeTail = this;
			freeHead = this;
		} else {
			freeTail.next = this;
			previous = freeTail;
			next = null;
			freeTail = this;
		}

		// Release the local values
		offsetY = 0;
		offsetX = 0;
		font = null;
		image = null;
	}
	
	/**
	 * Constructor is private
	 */
	private CachedImage() {
	}
}
