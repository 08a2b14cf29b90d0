package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line strip that shows a stack of labels joined by SEPARATOR, shortened with ELLIPSIS so
 * the whole path fits this.width.
 */
public final class Breadcrumb extends RichTextView {

  private ObjectList items;
  private int[] cutIndexes;
  private int[] itemOffsets;
  private TextBuilder truncatedText;
  private TextBuilder scratch;
  private static String SEPARATOR;
  private static String ELLIPSIS;

  public Breadcrumb() {
    truncatedText = new TextBuilder(64);
    scratch = new TextBuilder(32);
    flags |= 0x40;
    items = new ObjectList();
    cutIndexes = new int[10];
    itemOffsets = new int[10];
    initMetrics();
  }

  public static final Breadcrumb create(GameCanvas c, ListView list) {
    Breadcrumb crumb;
    list.addItem(crumb = new Breadcrumb());
    return crumb;
  }

  public final void initMetrics() {
    this.top = 0;
    this.height = Settings.font.getHeight() + 4;
  }

  public final void setText(String text) {
    // Markup is stripped by dropping every character between '<' and '>'; a '>' outside a tag is
    // dropped too, and an unclosed '<' hides the rest of the text.
    if (text.indexOf('<') != -1) {
      char c;
      int length = text.length();
      boolean intag = false;
      TextBuilder sb = scratch;
      sb.length = 0;
      for (int i = 0; i < length; ++i) {
        if ((c = text.charAt(i)) == '<') intag = true;
        else if (c == '>') intag = false;
        else if (intag == false) sb.appendChar(c);
      }
      text = sb.toString();
    }
    items.add(text);
  }

  public final boolean deleteChars(int count) {
    ObjectList list = items;
    // Returns false only when there is nothing to remove; count -1 clears all, any other count
    // pops that many labels from the end, stopping once the list is empty.
    if (list.size <= 0) return false;
    if (count != -1) {
      for (int i = 0; i < count; ++i) {
        if (list.size < 1) break;
        list.removeAt(list.size - 1);
      }
    } else {
      list.clear();
    }
    return true;
  }

  public final void truncateItems() {

    ObjectList list = items;
    int[] cutIndexes = this.cutIndexes;
    int itemCount = list.size;
    if (itemCount == 0) return;

    // The back label is measured in a bold font
    Font f = ((String)list.items[0] == Settings.feedsLabel)
        ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
        : Settings.font;

    int separatorWidth = f.stringWidth(SEPARATOR);
    int ellipsisWidth = f.stringWidth(ELLIPSIS);

    int total = 0;
    int width;
    int cut;
    int x = 0;
    int prevX = 0;
    // Three items get an explicit order; any other count is sized from the last item back.
    int[] orderer = new int[itemCount];
    for (int i = 0; i < itemCount; ++i) orderer[i] = i;

    // Order in which the items get their share of the width
    if (itemCount == 3) {
      orderer[2] = 2;
      orderer[1] = 0;
      orderer[0] = 1;
    } else if (itemCount == 2) {
      orderer[1] = 1;
      orderer[0] = 0;
    }

    // Example: width 120, three items, separator width 10 leaves 100 for the labels themselves.
    width = this.width - (itemCount - 1) * separatorWidth;

    for (int i = itemCount - 1; i >= 0; --i) {
      // Space is held back for one ellipsis per item still to be sized, so earlier items always
      // keep room to show at least an ellipsis.
      int remain = width - (i) * ellipsisWidth - total;

      // Space available for this item, never negative
      prevX = remain;
      if (remain < 0) {
        prevX = 0;
        remain = 0; // String totally hidden
      }

      int ri = orderer[i];

      String item = (String)list.items[ri];
      int itemLength = item.length();
      cut = -1;
      for (int j = 0; remain >= 0 && j < itemLength; ++j) {
        remain -= f.charWidth(item.charAt(j));
        if (cut == -1) {

          // Take into account the ellipsis too: if we want to cut here
          // the ellipsis must fit
          if (remain - ellipsisWidth < 0) {
            cut = j;
            // x keeps what was left at the cut point after the ellipsis, usually negative, so
            // prevX - x is the width taken including that overflow.
            x = remain - ellipsisWidth;
          }
        }
      }

      if (remain >= 0) {

        // The item fits the space
        cutIndexes[ri] = -1;
        // The offset is the width this item actually uses, which onTick later uses as its tap
        // area.
        itemOffsets[ri] = prevX - remain;
        total += prevX - remain;
      } else {
        cutIndexes[ri] = cut;
        itemOffsets[ri] = prevX - x;
        total += prevX - x;
      }
    }

    TextBuilder sb = truncatedText;
    sb.length = 0;

    // The text is rebuilt in list order, not in sizing order, so cutIndexes and itemOffsets are
    // indexed by the real item position.
    for (int i = 0; i < itemCount; ++i) {
      String item = (String)list.items[i];
      if (cutIndexes[i] != -1) {
        sb.appendString(item.substring(0, cutIndexes[i]));
        sb.appendString(ELLIPSIS);
      } else {
        sb.appendString(item);
      }

      if (i < itemCount - 1) sb.appendString(SEPARATOR);
    }
  }

  public final boolean onTick(int tapx, int tapy, int keys) {

    int x = this.left;
    int selected = items.size-1;

    int index = items.size;
    int separatorWidth = Settings.font.stringWidth(SEPARATOR);
    // Walks the item areas left to right, each with the separator after it; index starts at the
    // item count and drops by one for each area left of the tap.
    for (int i = 0; i < selected; ++i) {
      if (tapx < x || tapx > x + this.itemOffsets[i] + separatorWidth) {
        x += this.itemOffsets[i] + separatorWidth;
        --index;
        continue;
      }
      break;
    }

    // The posted value is how many levels to go back: the item count for the first item, one
    // less for each item after it.
    this.owner.owner.controller.handleKey(2,index);

    return true;
  }

  public final void paint(Graphics g, int index, boolean selected, boolean isTickTock) {

    ObjectList list = items;
    if (list.size == 0) return;

    Font f;

    // The back label is drawn in bold
    if ((String)list.items[0] == Settings.feedsLabel) {
      f = Font.getFont(Settings.font.getFace(), Font.STYLE_BOLD, Settings.font.getSize());
      g.setFont(f);
    } else {
      f = Settings.font;
      g.setFont(f);
    }

    int y = this.linePadding;

    g.setColor(ListView.gapSize);
    g.drawChars(this.truncatedText.buffer, 0, this.truncatedText.length, 0, y, 20);

    // The font is reset so later painting does not inherit the bold font.
    g.setFont(Font.getDefaultFont());
  }

  static {
    SEPARATOR = " / ";
    ELLIPSIS = "...";
  }
}
