package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RichTextView {
    public short left;
    public int top;
    public short width;
    public int height;
    public static int colorBackground;
    public static int colorDisabled;
    public static int colorLink;
    public static int colorFocus;
    public static int colorBorder;
    public static int cachedPalette;
    public static int colorHighlightLight;
    public static int colorHighlightDark;
    public static RichTextView poolHead;
    public static RichTextView poolTail;
    public RichTextView nextPooled;
    public static Hashtable fontCache;
    public byte mode;
    public int flags;
    public TextBuilder text;
    public byte linePadding;
    public byte margin;
    public short scrollOffset;
    public long timestamp;
    public int selection;
    public int contentTop;
    public ObjectList links;
    public int focusIndex;
    public int lineHeight;
    public TextLine firstLine;
    public TextLine lastLine;
    public ListView owner;
    public boolean active;
    public static byte hOffset;
    public static byte vOffset;
    public int contentShift;
    public boolean scanned;
    public static int colorText;
    public static int colorAlt;
    public Object userData;

    public RichTextView() {
        this.focusIndex = -100;
        this.linePadding = 2;
        this.margin = 4;
    }

    public final int fitWidth(int requested) {
        RichTextView view = this;
        int height;
        for (height = this.lineHeight; height == 0 && view.nextPooled != null; height = view.lineHeight, view = view.nextPooled) {}
        if (requested > height) {
            if (height > 0) {
                return height;
            }
            return 10;
        }
        return requested;
    }

    public final int linkCount() {
        if (this.links != null) {
            return this.links.size;
        }
        return 0;
    }

    public final String linkText(RecycledNode link) {
        return new String(this.text.buffer, link.count, link.flags);
    }

    public final String spanText(RecycledNode link) {
        if (link.to != null) {
            int start = link.from.start;
            int end = link.to.end;
            return new String(this.text.buffer, start, end - start);
        }
        return "";
    }

    public static final RichTextView acquire(ListView owner) {
        RichTextView richTextView = null;
        if (RichTextView.poolHead != null) {
            RichTextView.poolHead = (richTextView = RichTextView.poolHead).nextPooled;
            if (RichTextView.poolHead == null) {
                RichTextView.poolTail = null;
            }
        }
        if (richTextView == null) {
            richTextView = new RichTextView();
        }
        else {
            richTextView.flags = 0;
            richTextView.lineHeight = 0;
            richTextView.width = 0;
            richTextView.height = 0;
            richTextView.text = null;
            richTextView.scanned = false;
            richTextView.contentShift = 0;
        }
        if (owner != null) {
            owner.addItem(richTextView);
        }
        return richTextView;
    }

    public final void releaseLines() {
        TextLine linesToFree = this.firstLine;
        this.lastLine = null;
        this.firstLine = null;
        TextLine next;
        for (; linesToFree != null; linesToFree = next) {
            next = linesToFree.next;
            linesToFree.release();
        }
        if (this.links != null) {
            int size = this.links.size;
            for (int index = 0; index < size; ++index) {
                this.links.set(null, index);
            }
            this.links = null;
        }
    }

    public final synchronized void recycle(boolean pool) {
        this.releaseLines();
        if (this.text != null) {
            this.text = null;
        }
        if (this.links != null) {
            int size = this.links.size;
            Object[] items = this.links.items;
            for (int index = 0; index < size; ++index) {
                ((RecycledNode) items[index]).recycle();
            }
            this.links = null;
        }
        if (pool) {
            if (RichTextView.poolHead == null) {
                this.nextPooled = null;
                RichTextView.poolTail = this;
                RichTextView.poolHead = this;
            }
            else {
                RichTextView.poolTail.nextPooled = this;
                this.nextPooled = null;
                RichTextView.poolTail = this;
            }
            this.owner = null;
            this.userData = null;
        }
    }

    public final boolean handleKey(int keyCode) {
        boolean handled = false;
        if (this.owner == null) {
            return false;
        }
        int gameAction;
        switch (gameAction = ((Canvas) this.owner.owner).getGameAction(keyCode)) {
            case 1:
            case 6: {
                int scrollHint = -1;
                if ((this.flags & 0x100) > 0 && this.scanned) {
                    ObjectList links = this.links;
                    int target = -2;
                    boolean repaint = false;
                    boolean moved = false;
                    RecycledNode current = null;
                    RecycledNode candidate = null;
                    int last = links.size - 1;
                    boolean down = gameAction == 6;
                    if (this.focusIndex != -100 && this.focusIndex != 999999) {
                        current = (RecycledNode) links.items[this.focusIndex];
                    }
                    if (down && this.focusIndex == -100) {
                        target = 0;
                    }
                    else if (!down && this.focusIndex == 999999) {
                        target = last;
                    }
                    else if (this.focusIndex != -100 && this.focusIndex != 999999) {
                        if ((!down && this.focusIndex > 0) || (down && this.focusIndex < last)) {
                            target = this.focusIndex + (!down ? -1 : 1);
                        }
                        else if (!down && this.focusIndex == 0) {
                            target = -100;
                        }
                        else if (down && this.focusIndex == last) {
                            target = 999999;
                        }
                    }
                    if (target >= 0 && target <= last) {
                        candidate = (RecycledNode) links.items[target];
                    }
                    short viewTop = this.owner.top;
                    int viewBottom = viewTop + this.owner.height;
                    int origin = this.owner.top - this.owner.scrollY + this.top + this.linePadding + RichTextView.vOffset;
                    boolean currentIsText = true;
                    boolean candidateIsText = true;
                    boolean currentVisible = true;
                    boolean candidateVisible = false;
                    boolean currentClipped = false;
                    boolean candidateClipped = false;
                    if (current != null) {
                        currentIsText = current.type == 1;
                        TextLine from = current.from;
                        int linkTop = origin + from.y + from.baseline;
                        int linkBottom;
                        if (currentIsText) {
                            TextLine to = current.to;
                            linkBottom = origin + to.y + to.baseline + this.lineHeight;
                        }
                        else {
                            linkBottom = linkTop + from.image.getHeight();
                        }
                        currentVisible = linkTop < viewBottom && linkBottom > viewTop;
                        currentClipped = currentVisible && (linkTop <= viewTop || linkBottom >= viewBottom);
                    }
                    if (candidate != null) {
                        candidateIsText = candidate.type == 1;
                        TextLine from = candidate.from;
                        int linkTop = origin + from.y + from.baseline;
                        int linkBottom;
                        if (candidateIsText) {
                            TextLine to = candidate.to;
                            linkBottom = origin + to.y + to.baseline + this.lineHeight;
                        }
                        else {
                            linkBottom = linkTop + from.image.getHeight();
                        }
                        candidateVisible = linkTop < viewBottom && linkBottom > viewTop;
                        candidateClipped = candidateVisible && (linkTop < viewTop || linkBottom > viewBottom);
                    }
                    if (currentIsText && candidateIsText) {
                        if (candidateVisible) {
                            this.focusIndex = target;
                            moved = true;
                            if (!candidateClipped) {
                                repaint = true;
                                scrollHint = 0;
                            }
                        }
                    }
                    else if (currentVisible && currentClipped) {
                        if (!candidateVisible) {
                            scrollHint = 32;
                        }
                        else if (!candidateClipped) {
                            this.focusIndex = target;
                            moved = true;
                            repaint = true;
                        }
                        else {
                            this.focusIndex = target;
                            moved = true;
                            repaint = true;
                            scrollHint = 32;
                        }
                    }
                    else if (candidateVisible) {
                        if (!candidateClipped) {
                            this.focusIndex = target;
                            moved = true;
                            repaint = true;
                            scrollHint = 0;
                        }
                        else {
                            this.focusIndex = target;
                            moved = true;
                            repaint = true;
                            scrollHint = 32;
                        }
                    }
                    boolean changed = moved || repaint || scrollHint != -1;
                    if (repaint) {
                        this.owner.repaint2();
                        return changed;
                    }
                }
                int scrollY = this.owner.scrollY;
                if (this.owner.moveSelection(gameAction == 6, -1, false, scrollHint, false) == 1 && this.mode == 2) {
                    if (this.owner != null) {
                        this.owner.owner.controller.updateMenu(this.owner, false);
                    }
                    handled = true;
                    break;
                }
                handled = scrollY != this.owner.scrollY;
                break;
            }
            case 8:
                if (!this.scanned && this.links != null && this.links.size > 0) {
                    this.scanned = true;
                    short viewTop = this.owner.top;
                    int viewBottom = viewTop + this.owner.height;
                    boolean visible = false;
                    boolean clipped = false;
                    int nearest = 0;
                    int nearestDistance = 9999999;
                    int origin = this.owner.top - this.owner.scrollY + this.top + this.linePadding;
                    int size = this.links.size;
                    Object[] items = this.links.items;
                    for (int index = 0; index < size; ++index) {
                        RecycledNode link = (RecycledNode) items[index];
                        boolean isText = link.type == 1;
                        TextLine from = link.from;
                        int linkTop = origin + from.y + from.baseline;
                        int linkBottom;
                        if (isText) {
                            TextLine to = link.to;
                            linkBottom = origin + to.y + to.baseline + this.lineHeight;
                        }
                        else {
                            linkBottom = linkTop + from.image.getHeight();
                        }
                        visible = linkTop < viewBottom && linkBottom > viewTop;
                        clipped = visible && (linkTop <= viewTop || linkBottom >= viewBottom);
                        if (visible && !clipped) {
                            this.focusIndex = index;
                            this.owner.repaint2();
                            break;
                        }
                        if (visible) {
                            nearest = index;
                        }
                        else if (linkTop < viewTop && viewTop - linkTop < nearestDistance) {
                            nearest = index;
                            nearestDistance = viewTop - linkTop;
                        }
                    }
                    if (visible && !clipped) {
                        break;
                    }
                    this.focusIndex = nearest;
                    this.owner.repaint2();
                    break;
                }
                if (!this.activateFocused(8, 0) && this.owner != null) {
                    this.owner.owner.controller.handleKey(8, 0);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    public final boolean activateFocused(int key, int extra) {
        if ((key != 8 && key != 5) || (this.flags & 0x100) <= 0 || this.focusIndex == -100 || this.focusIndex == 999999) {
            return false;
        }
        RecycledNode link = (RecycledNode) this.links.items[this.focusIndex];
        this.owner.owner.controller.openLink(this, link, -1);
        return true;
    }

    public final void exitLinks() {
        this.scanned = false;
        this.focusIndex = -100;
        this.owner.repaint2();
    }

    public boolean onTick(int pointerX, int pointerY, int offset) {
        if (this.owner == null) {
            return false;
        }
        if (this.mode != 2 && (this.flags & 0x8) <= 0 && (this.flags & 0x100) <= 0) {
            this.owner.owner.controller.handleItemAction(this);
        }
        else {
            if (this.owner.moveSelection(true, offset, false, -1, true) == 1) {
                this.owner.owner.controller.updateMenu(this.owner, false);
            }
            if ((this.flags & 0x20000) <= 0 && pointerX - this.left <= 24) {
                this.owner.owner.controller.handleKey(-1, 0);
            }
            else {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
                this.owner.owner.controller.handleKey(8, 0);
            }
        }
        return true;
    }

    public final void setup(byte mode, TextBuilder text, int left, int top, int extra, String highlight) {
        if (this.text != null) {
            this.releaseLines();
        }
        this.mode = mode;
        this.left = (short) left;
        this.top = top;
        if (text != null && (this.flags & 0x100) > 0 && ((this.flags & 0x200) > 0 || (this.flags & 0x400) > 0)) {
            if (text.length < 2048) {
                this.links = new ObjectList(4);
            }
            else {
                this.links = new ObjectList(256);
            }
            this.focusIndex = -100;
        }
        this.active = (mode == 2);
        if (highlight != null && text != null) {
            int length = text.length;
            int patternLength = highlight.length();
            boolean inTag = false;
            char lowerCase = Character.toLowerCase(highlight.charAt(0));
            String open = "<color f=\"000000\" b=\"ffff00\">";
            String close = "</color>";
            int openLength = open.length();
            int closeLength = close.length();
            char[] buffer = text.buffer;
            for (int pos = 0; pos < length; ++pos) {
                char c = buffer[pos];
                if (c == '<') {
                    inTag = true;
                }
                else if (c == '>') {
                    inTag = false;
                }
                else if (!inTag && length - pos >= patternLength && Character.toLowerCase(c) == lowerCase
                        && new String(buffer, pos, patternLength).regionMatches(true, 0, highlight, 0, patternLength)) {
                    // wrap the match in a highlight tag and skip past it; an insert may grow the array
                    text.insert(pos, open);
                    text.insert(pos + openLength + patternLength, close);
                    buffer = text.buffer;
                    pos += openLength + patternLength + closeLength - 1;
                    length += openLength + closeLength;
                }
            }
        }
        this.text = text == null ? new TextBuilder(1) : text;
        if (text != null) {
            TextBuilder target = this.text;
            char fourth = '\0';
            char fifth = '\0';
            char[] buffer = text.buffer;
            int length = target.length;
            for (int pos = 0; pos < length; ++pos) {
                char c = buffer[pos];
                if (c != '\r' && c != '\n' && c != '\t') {
                    // entities are replaced by control characters until layout is done
                    if ((c == '&' || c == '\u0001') && length - pos > 3) {
                        char first = buffer[pos + 1];
                        char second = buffer[pos + 2];
                        char third = buffer[pos + 3];
                        if (length - pos > 4) {
                            fourth = buffer[pos + 4];
                        }
                        if (length - pos > 5) {
                            fifth = buffer[pos + 5];
                        }
                        if (first == 'a' && second == 'm' && third == 'p' && fourth == ';') {
                            this.flags |= 0x1;
                            buffer[pos] = '\u0001';
                            target.delete(pos + 1, pos + 5);
                            length -= 4;
                            --pos;
                        }
                        else if ((first != 'l' && first != 'g') || second != 't' || third != ';') {
                            if (first == 'q' && second == 'u' && third == 'o' && fourth == 't' && fifth == ';') {
                                this.flags |= 0x1;
                                buffer[pos] = '\u0004';
                                target.delete(pos + 1, pos + 6);
                                length -= 5;
                            }
                            else if (first == 'n' && second == 'b' && third == 's' && fourth == 'p' && fifth == ';') {
                                this.flags |= 0x1;
                                buffer[pos] = '\u0005';
                                target.delete(pos + 1, pos + 6);
                                length -= 5;
                            }
                            else if (first == 'a' && second == 'p' && third == 'o' && fourth == 's' && fifth == ';') {
                                this.flags |= 0x1;
                                buffer[pos] = '\u0007';
                                target.delete(pos + 1, pos + 6);
                                length -= 5;
                            }
                            else if ((first == 'm' || first == 'n') && second == 'd' && third == 'a' && fourth == 's' && fifth == 'h'
                                    && buffer[pos + 6] == ';') {
                                this.flags |= 0x1;
                                buffer[pos] = '\u0006';
                                target.delete(pos + 1, pos + 7);
                                length -= 6;
                            }
                        }
                        else {
                            this.flags |= 0x1;
                            buffer[pos] = first == 'l' ? '\u0002' : '\u0003';
                            target.delete(pos + 1, pos + 4);
                            length -= 3;
                        }
                    }
                }
                else {
                    target.deleteCharAt(pos);
                    --pos;
                    --length;
                }
            }
        }
        this.lineHeight = 0;
        if (this.text.length > 0) {
            this.parseMarkup();
            this.layoutLines(-1, null);
            if ((this.flags & 0x1) > 0) {
                this.restoreEntities(this.text);
            }
        }
    }

    private void restoreEntities(TextBuilder textBuilder) {
        for (int i = textBuilder.length - 1; i >= 0; --i) {
            switch (textBuilder.buffer[i]) {
                case 1: {
                    textBuilder.buffer[i] = '&';
                    break;
                }
                case 2: {
                    textBuilder.buffer[i] = '<';
                    break;
                }
                case 3: {
                    textBuilder.buffer[i] = '>';
                    break;
                }
                case 4: {
                    textBuilder.buffer[i] = '\"';
                    break;
                }
                case 5: {
                    textBuilder.buffer[i] = ' ';
                    break;
                }
                case 6: {
                    textBuilder.buffer[i] = '-';
                    break;
                }
                case 7: {
                    textBuilder.buffer[i] = '\'';
                    break;
                }
                default:
                    break;
            }
        }
    }

    private int parseAttribute(char[] array, int start, int end, char name, TextBuilder textBuilder, int[] range) {
        int pos = start;
        if (range != null) {
            range[1] = 0;
            range[0] = 0;
        }
        char c;
        for (c = array[pos]; (c != ' ' || array[pos + 1] != name) && c != '>' && ++pos != end; c = array[pos]) {}
        if (pos != end && c == ' ' && c != '>') {
            for (; c != '=' && c != '>' && ++pos != end; c = array[pos]) {}
            if (pos != end && c == '=' && c != '>') {
                pos += 2;
                int valueStart = pos;
                for (char valueChar = array[pos]; valueChar != '\"'; valueChar = array[pos]) {
                    if (textBuilder != null) {
                        textBuilder.appendChar(valueChar);
                    }
                    if (++pos == end) {
                        break;
                    }
                }
                if (pos == end) {
                    if (textBuilder != null) {
                        textBuilder.length = 0;
                    }
                    return 0;
                }
                if (range != null) {
                    range[0] = valueStart;
                    range[1] = pos - valueStart;
                }
                return pos - start;
            }
            return 0;
        }
        return 0;
    }

    private final void parseMarkup() {
        int fontStyle = 0;
        int spanStyle = 0;
        int fontSize = 8;
        int color = -1;
        int backColor = -1;
        int fillColor = -1;
        byte blockType = 0;
        int style = 0;
        boolean forceBreak = false;
        int breaks = 0;
        TextLine line = null;
        RecycledNode link = null;
        int spanStart = 0;
        TextBuilder textBuilder = new TextBuilder(32);
        TextBuilder text = this.text;
        char[] buffer = this.text.buffer;
        int length = this.text.length;
        ObjectList links = this.links;
        int[] range = new int[2];
        Integer fontKey = null;
        if (Settings.fontSize == 1) {
            fontSize = 0;
        }
        else if (Settings.fontSize == 2) {
            fontSize = 16;
        }
        int defaultSize = fontSize;
        int spanSize = fontSize;
        int count = text.length;
        int last = count - 1;
        for (int i = 0; i < count; ++i) {
            char c = buffer[i];
            if ((c == '<' && i != spanStart) || i == last) {
                // close the current text span
                (line = TextLine.create(null, null, 0)).start = spanStart;
                line.end = i;
                if (i == last) {
                    line.end++;
                }
                if (fontKey == null || fontKey.intValue() != (spanStyle | spanSize)) {
                    fontKey = new Integer(spanStyle | spanSize);
                }
                line.font = (Font) RichTextView.fontCache.get(fontKey);
                if (line.font == null) {
                    line.font = Font.getFont(0, spanStyle, spanSize);
                    RichTextView.fontCache.put(new Integer(spanStyle | spanSize), line.font);
                }
                line.height = (short) line.font.getHeight();
                line.repeat = (short) breaks;
                line.color = color;
                line.backColor = backColor;
                line.fillColor = fillColor;
                line.style = (byte) style;
                line.blockType = blockType;
                line.link = link;
                line.forceBreak = forceBreak;
                if (link != null && link.from == null) {
                    link.from = line;
                }
                if (this.firstLine == null) {
                    this.lastLine = line;
                    this.firstLine = line;
                }
                else {
                    this.lastLine.next = line;
                    line.prev = this.lastLine;
                    this.lastLine = line;
                }
                spanStyle = 0;
                spanSize = defaultSize;
                breaks = 0;
                spanStart = -1;
            }
            if (c == '<' && i != last) {
                ++i;
                char tag = buffer[i];
                char following = i < last ? buffer[i + 1] : '\0';
                if (tag != '/') {
                    switch (tag) {
                        case 'a':
                            if ((this.flags & 0x200) <= 0 || links == null) {
                                break;
                            }
                            if (link != null) {
                                if (link != null && link.from == null) {
                                    links.removeAt(links.size - 1);
                                }
                                else if (link != null && link.to == null) {
                                    link.to = line;
                                }
                            }
                            i += this.parseAttribute(buffer, i, length, 'h', null, range);
                            (link = RecycledNode.obtain()).type = 1;
                            link.count = range[0];
                            link.flags = (short) range[1];
                            links.add(link);
                            break;
                        case 'b':
                            if (following != 'r') {
                                fontStyle |= 1;
                                break;
                            }
                            if (breaks < 2) {
                                breaks++;
                            }
                            break;
                        case 'c':
                            if (following == 'o') {
                                textBuilder.length = 0;
                                int afterColor = i + this.parseAttribute(buffer, i, length, 'f', textBuilder, null);
                                int valueLength;
                                if ((valueLength = textBuilder.length) != 0) {
                                    char first = textBuilder.buffer[0];
                                    if (valueLength == 1) {
                                        if (first == 'g') {
                                            color = -2;
                                        }
                                        else if (first == 's') {
                                            color = -3;
                                        }
                                        else if (first == 'n') {
                                            color = -4;
                                        }
                                    }
                                    else {
                                        color = Integer.parseInt(textBuilder.toString(), 16);
                                    }
                                }
                                textBuilder.length = 0;
                                i = afterColor + this.parseAttribute(buffer, afterColor, length, 'b', textBuilder, null);
                                if (textBuilder.length != 0) {
                                    backColor = Integer.parseInt(textBuilder.toString(), 16);
                                }
                                break;
                            }
                            blockType |= 1;
                            break;
                        case 'i':
                            if (following == 'm') {
                                textBuilder.length = 0;
                                i += this.parseAttribute(buffer, i, length, 's', textBuilder, null);
                                if (((this.flags & 0x100) != 0 && (this.flags & 0x400) <= 0) || textBuilder.length == 0) {
                                    break;
                                }
                                (line = TextLine.create(textBuilder.toString(), null, 0)).start = 0;
                                line.end = 0;
                                line.font = null;
                                line.height = -1;
                                line.repeat = (short) breaks;
                                line.color = color;
                                line.backColor = backColor;
                                line.fillColor = fillColor;
                                line.style = (byte) style;
                                line.blockType = blockType;
                                line.link = link;
                                line.forceBreak = forceBreak;
                                textBuilder.length = 0;
                                i += this.parseAttribute(buffer, i, length, 'o', textBuilder, null);
                                if (textBuilder.length > 0) {
                                    line.imageScale = (byte) Integer.parseInt(textBuilder.toString());
                                }
                                breaks = 0;
                                if (this.firstLine == null) {
                                    this.lastLine = line;
                                    this.firstLine = line;
                                    break;
                                }
                                this.lastLine.next = line;
                                line.prev = this.lastLine;
                                this.lastLine = line;
                                break;
                            }
                            fontStyle |= 2;
                            break;
                        case 'l':
                            fontSize = 16;
                            break;
                        case 'm':
                            fontSize = 0;
                            break;
                        case 'q':
                            fillColor = -5;
                            style = 3;
                            break;
                        case 'r':
                            if (following == 'e') {
                                forceBreak = true;
                                break;
                            }
                            blockType |= 2;
                            break;
                        case 's':
                            if (following == 'p') {
                                textBuilder.length = 0;
                                int afterFill = i + this.parseAttribute(buffer, i, length, 'b', textBuilder, null);
                                int valueLength;
                                if ((valueLength = textBuilder.length) != 0) {
                                    char first = textBuilder.buffer[0];
                                    if (valueLength == 1) {
                                        if (first == 'g') {
                                            fillColor = -2;
                                        }
                                        else if (first == 'b') {
                                            fillColor = -3;
                                        }
                                        else if (first == 'n') {
                                            fillColor = -4;
                                        }
                                        else if (first == 's') {
                                            fillColor = -5;
                                        }
                                    }
                                    else {
                                        fillColor = Integer.parseInt(textBuilder.toString(), 16);
                                    }
                                }
                                textBuilder.length = 0;
                                i = afterFill + this.parseAttribute(buffer, afterFill, length, 's', textBuilder, null);
                                if (textBuilder.length == 1) {
                                    char first;
                                    if ((first = textBuilder.buffer[0]) == 'g') {
                                        style = 1;
                                        break;
                                    }
                                    if (first == 'd') {
                                        style = 2;
                                    }
                                }
                                break;
                            }
                            fontSize = 8;
                            break;
                        case 'u':
                            if (following == '>') {
                                fontStyle |= 4;
                            }
                            break;
                        default:
                            break;
                    }
                    spanStyle = fontStyle;
                    spanSize = fontSize;
                }
                else if (i < last) {
                    ++i;
                    tag = buffer[i];
                    char after = i < last ? buffer[i + 1] : '\0';
                    switch (tag) {
                        case 'a':
                            if ((this.flags & 0x200) <= 0 || links == null) {
                                break;
                            }
                            if (link != null && link.from == null) {
                                links.removeAt(links.size - 1);
                            }
                            else if (link != null && link.to == null) {
                                link.to = line;
                            }
                            link = null;
                            break;
                        case 'b':
                            fontStyle &= ~1;
                            break;
                        case 'c':
                            if (after == 'o') {
                                backColor = -1;
                                color = -1;
                                break;
                            }
                            blockType &= ~1;
                            break;
                        case 'i':
                            if (after != 'm') {
                                fontStyle &= ~2;
                            }
                            break;
                        case 'l':
                        case 'm':
                            fontSize = defaultSize;
                            break;
                        case 'q':
                            fillColor = -1;
                            style = 0;
                            break;
                        case 'r':
                            if (after != 'e') {
                                blockType &= ~2;
                            }
                            break;
                        case 's':
                            if (after == 'p') {
                                fillColor = -1;
                                style = 0;
                            }
                            break;
                        case 'u':
                            if (after == '>') {
                                fontStyle &= ~4;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // skip the rest of the tag
                for (; tag != '>' && i < last; i++, tag = buffer[i]) {}
                spanStart = i + 1;
            }
            else if (spanStart == -1) {
                spanStart = i;
            }
        }
        if (links != null && link != null) {
            if (link.from == null) {
                links.removeAt(links.size - 1);
                return;
            }
            if (link.to == null) {
                link.to = line;
            }
        }
    }

    private final void layoutLines(int fixedHeight, TextLine startLine) {
        int available = this.owner.width - this.left - (this.margin << 1) - 4;
        int rowHeight = 0;
        int y = 0;
        int previousBreak = -1;
        int widthAtBreak = 0;
        int indent = 0;
        int maxImageHeight = 0;
        boolean newRow = true;
        boolean indentAdded = false;
        TextLine fill = null;
        byte align = 0;
        char[] buffer = this.text.buffer;
        if (startLine == null) {
            this.width = 0;
        }
        if ((this.flags & 0x8000) > 0 && this.userData != null) {
            available -= ((RichTextView) this.userData).width;
        }
        int x = 0;
        if (fixedHeight != -1) {
            rowHeight = fixedHeight;
        }
        TextLine rowStart;
        TextLine line;
        if (startLine == null) {
            line = rowStart = this.firstLine;
        }
        else {
            rowStart = startLine;
            line = startLine;
            y = startLine.y;
        }
        while (line != null) {
            if (startLine != null && line.image == null) {
                this.alignLine(rowStart, rowHeight, y, available, x, align);
                return;
            }
            int breakAt = -1;
            if ((newRow || (line.image == null && line.height > rowHeight)) && fixedHeight == -1) {
                if (line.image == null) {
                    rowHeight = line.height;
                }
                if (this.lineHeight == 0) {
                    this.lineHeight = rowHeight;
                }
                newRow = false;
            }
            while (line.repeat > 0) {
                if (align > 0) {
                    this.alignLine(rowStart, rowHeight, y, available, x, align);
                }
                y += rowHeight;
                line.repeat--;
                x = indent;
                align = 0;
                rowHeight = this.lineHeight;
            }
            if (align == 0 && line.blockType != 0) {
                align = line.blockType;
            }
            if (fill == null && line.fillColor != -1) {
                fill = line;
            }
            else if (fill != null && (line.fillColor == -1 || line.fillColor != fill.fillColor)) {
                this.mergeLines(fill, line.prev);
                if (line.fillColor == -1) {
                    fill = null;
                }
                else {
                    fill = line;
                }
            }
            line.y = y;
            line.x = (short) x;
            if (line.forceBreak && this.contentShift == 0) {
                this.contentShift = y - this.lineHeight;
            }
            if (line.style == 3) {
                available -= 12;
            }
            if (line.image != null) {
                int height = line.image.getHeight();
                int imageWidth;
                if (line.imageScale == -1) {
                    imageWidth = line.image.getWidth();
                }
                else {
                    imageWidth = height;
                }
                if ((this.flags & 0x10) > 0) {
                    if (imageWidth > 0) {
                        imageWidth += 4;
                    }
                    if (indent == 0 || (!indentAdded && (this.flags & 0x20) > 0)) {
                        if (indent != 0) {
                            indentAdded = true;
                        }
                        indent += imageWidth;
                    }
                }
                if ((this.flags & 0x2) == 0 && x > 0 && x + imageWidth > available) {
                    if (align > 0) {
                        this.alignLine(rowStart, rowHeight, y, available, x, align);
                    }
                    y += rowHeight;
                    x = imageWidth;
                    line.y = y;
                    line.x = 0;
                    rowHeight = height;
                }
                else {
                    x += imageWidth;
                }
                if ((this.flags & 0x10) == 0 && height > rowHeight) {
                    rowHeight = height;
                }
                if (height > maxImageHeight) {
                    maxImageHeight = height;
                }
                line.rowHeight = height;
            }
            else if (line.font != null) {
                int end = line.end;
                Font font = line.font;
                if (this.lineHeight == 0) {
                    this.lineHeight = font.getHeight();
                }
                if (rowHeight == 0) {
                    rowHeight = this.lineHeight;
                }
                int pos;
                for (pos = line.start; pos < end && x < available; pos++) {
                    char c = buffer[pos];
                    switch (c) {
                        case '\u0001':
                            c = '&';
                            break;
                        case '\u0002':
                            c = '<';
                            break;
                        case '\u0003':
                            c = '>';
                            break;
                        case '\u0004':
                            c = '\"';
                            break;
                        case '\u0005':
                            c = ' ';
                            break;
                        case '\u0006':
                            c = '-';
                            break;
                        case '\u0007':
                            c = '\'';
                            break;
                        default:
                            break;
                    }
                    x += font.charWidth(c);
                    if (c == ' ') {
                        breakAt = pos;
                        widthAtBreak = x;
                    }
                }
                if (x >= available && (this.flags & 0x2) == 0) {
                    // wrap at the last space, or move the previous word to the next row
                    if (pos > 0 && buffer[pos - 1] != ' ') {
                        if (breakAt != -1) {
                            pos = breakAt + 1;
                            x = widthAtBreak;
                        }
                        else if (line.x - indent > 0 && rowStart.end > 0 && previousBreak != -1) {
                            TextLine split = this.splitLine(rowStart, previousBreak + 1);
                            line = split;
                            split.repeat++;
                            continue;
                        }
                        if (breakAt == -1) {
                            --pos;
                        }
                    }
                    this.splitLine(line, pos);
                    if (x > this.width) {
                        this.width = (short) (x + (this.margin << 1));
                    }
                    this.alignLine(line, rowHeight, y, available, x, align);
                    line.pad = (short) (x - (line.x - this.left));
                    x = indent;
                    y += rowHeight;
                    newRow = true;
                    align = 0;
                }
                else if (x > this.width) {
                    this.width = (short) x;
                }
                line.rowHeight = rowHeight;
            }
            if (line.style == 3) {
                available += 12;
            }
            if (line.pad == 0) {
                line.pad = (short) (x - (line.x - this.left));
            }
            line.repeat = -1;
            rowStart = line;
            previousBreak = breakAt;
            line = line.next;
        }
        if ((this.firstLine != this.lastLine && fixedHeight == -1) || (rowStart != null && align != 0)) {
            this.alignLine(rowStart, rowHeight, y, available, x, align);
        }
        if (fill != null) {
            this.mergeLines(fill, rowStart);
        }
        int total;
        if ((total = x + (this.margin << 1)) > this.width) {
            this.width = (short) total;
        }
        if ((this.flags & 0x2000) > 0) {
            this.width = (short) (this.owner.width - this.left);
        }
        if (maxImageHeight > y + rowHeight) {
            y = 0;
            rowHeight = maxImageHeight;
        }
        this.height = y + rowHeight + (this.linePadding << 1);
    }

    private final void alignLine(TextLine textLine, int rowHeight, int y, int available, int x, int align) {
        short shift = 0;
        if ((align & 0x1) > 0) {
            shift = (short) (available - x >> 1);
        }
        else if ((align & 0x2) > 0) {
            shift = (short) (available - x);
        }
        TextLine line = textLine;
        do {
            if ((this.flags & 0x10) == 0) {
                if (line.image == null) {
                    short charHeight;
                    if ((charHeight = line.height) < rowHeight) {
                        line.baseline = rowHeight - charHeight - 1;
                        if ((this.flags & 0x8000) > 0 && this.userData != null) {
                            ((RichTextView) this.userData).firstLine.baseline = line.baseline;
                        }
                    }
                    else {
                        line.baseline = 0;
                    }
                }
                else {
                    line.baseline = (rowHeight - line.image.getHeight() >> 1) - 1;
                    if (line.baseline < 0) {
                        line.baseline = 0;
                    }
                }
                line.rowHeight = rowHeight;
            }
            line.x += shift;
            if (line.x - this.left + line.pad > this.width) {
                this.width = (short) (line.x - this.left + line.pad);
            }
        } while ((line = line.prev) != null && line.y == y && line.fillColor == -1);
    }

    private final TextLine splitLine(TextLine textLine, int end) {
        TextLine line;
        (line = TextLine.create(null, null, 0)).start = end;
        line.end = textLine.end;
        line.font = textLine.font;
        line.height = textLine.height;
        line.repeat = 0;
        line.color = textLine.color;
        line.backColor = textLine.backColor;
        line.fillColor = textLine.fillColor;
        line.style = textLine.style;
        line.blockType = textLine.blockType;
        line.prev = textLine;
        line.next = textLine.next;
        if (line.next != null) {
            line.next.prev = line;
        }
        textLine.next = line;
        if (textLine == this.lastLine) {
            this.lastLine = line;
        }
        textLine.end = end;
        if (textLine.link != null) {
            line.link = textLine.link;
            textLine.link.to = line;
        }
        return line;
    }

    private final TextLine mergeLines(TextLine first, TextLine last) {
        boolean inset = first.style == 3;
        TextLine create = TextLine.create(null, null, 0);
        if ((this.flags & 0x2000) > 0) {
            create.x = 0;
        }
        else {
            create.x = (first.x < last.x) ? first.x : last.x;
        }
        create.y = first.y;
        create.pad = (first.pad > last.pad) ? first.pad : last.pad;
        create.rowHeight = last.y - first.y + last.rowHeight;
        create.height = first.height;
        create.fillColor = first.fillColor;
        create.style = first.style;
        create.backColor = -1;
        create.color = -1;
        create.repeat = -1;
        if (inset) {
            create.x += 6;
        }
        create.prev = first.prev;
        create.next = first;
        if (create.prev != null) {
            create.prev.next = create;
        }
        first.prev = create;
        if (this.firstLine == first) {
            this.firstLine = create;
        }
        int fillColor = first.fillColor;
        for (TextLine line = first; line != null && line.fillColor != -1 && line.fillColor == fillColor; line = line.next) {
            line.fillColor = -1;
            if (inset) {
                line.x += 6;
            }
        }
        return create;
    }

    public void paint(Graphics graphics, int offsetY, boolean selected, boolean oddRow) {
        int forcedColor = -1;
        if (this.mode != 3 && this.owner != null) {
            boolean focused = this.owner.owner.focus == this.owner;
            try {
                if ((this.mode == 2 || selected) && selected) {
                    if (focused) {
                        graphics.setColor(RichTextView.colorBackground);
                    }
                    else {
                        graphics.setColor(8421504);
                    }
                    graphics.fillRect(1, offsetY + 1, this.width - 2, this.height - 2);
                    if (this.mode == 2) {
                        if (graphics.getColor() != ListView.backColor) {
                            if (RichTextView.cachedPalette == -1 || RichTextView.cachedPalette != Settings.themeSerial) {
                                int[] components = new int[3];
                                Settings.toHsv(graphics.getColor(), components);
                                int value = components[2];
                                components[2] = value + 63;
                                RichTextView.colorHighlightLight = Settings.fromHsv(components);
                                components[2] = value - 63;
                                RichTextView.colorHighlightDark = Settings.fromHsv(components);
                                RichTextView.cachedPalette = Settings.themeSerial;
                            }
                            int frameTop = offsetY;
                            int frameBottom = offsetY + this.height - 1;
                            int frameRight = this.width - 1;
                            graphics.setColor(RichTextView.colorHighlightLight);
                            graphics.drawLine(0, frameTop, frameRight, frameTop);
                            graphics.drawLine(0, frameTop, 0, frameBottom);
                            graphics.setColor(RichTextView.colorHighlightDark);
                            graphics.drawLine(0, frameBottom, frameRight, frameBottom);
                            graphics.drawLine(frameRight, frameTop, frameRight, frameBottom);
                        }
                        else {
                            graphics.setColor(RichTextView.colorBorder);
                            graphics.drawRect(0, offsetY, this.width - 1, this.height - 1);
                        }
                    }
                    forcedColor = RichTextView.colorFocus;
                }
                int clipY;
                int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
                ObjectList links = this.links;
                TextLine textLine = this.firstLine;
                while (textLine != null && textLine.repeat == -1) {
                    int lineY = textLine.y;
                    int rowHeight = textLine.rowHeight;
                    short lineWidth = textLine.pad;
                    if (lineY + rowHeight + offsetY < clipY) {
                        textLine = textLine.next;
                        continue;
                    }
                    if (lineY + offsetY > clipBottom) {
                        break;
                    }
                    short lineX = textLine.x;
                    int start = textLine.start;
                    int end = textLine.end;
                    Font font = textLine.font;
                    if (!selected) {
                        if (textLine.backColor != -1) {
                            graphics.setColor(textLine.backColor);
                            graphics.fillRect(lineX + this.margin, lineY + this.linePadding + offsetY, lineWidth, textLine.height);
                        }
                        else if (textLine.fillColor != -1) {
                            short barX = lineX;
                            int fillColor = textLine.fillColor;
                            byte style = textLine.style;
                            int barColor;
                            if (fillColor == -2) {
                                barColor = ListView.lineColor;
                            }
                            else if (fillColor == -3) {
                                barColor = ListView.backColor;
                            }
                            else if (fillColor == -4) {
                                barColor = ListView.altBackColor;
                            }
                            else if (fillColor == -5) {
                                barColor = RichTextView.colorAlt;
                            }
                            else {
                                barColor = fillColor;
                            }
                            if (style == 1) {
                                Settings.drawBar(graphics, barColor, barX, lineY + offsetY, this.width - barX, rowHeight + (this.linePadding << 1) - 1);
                            }
                            else {
                                int barWidth;
                                if (style == 3) {
                                    barWidth = this.owner.width - barX - 12;
                                }
                                else {
                                    barWidth = this.width - barX;
                                }
                                graphics.setColor(barColor);
                                graphics.fillRect(barX, lineY + offsetY, barWidth, rowHeight + (this.linePadding << 1));
                                if (style == 2 || style == 3) {
                                    // bevelled frame: light top-left, darker bottom-right
                                    int[] components = new int[3];
                                    Settings.toHsv(barColor, components);
                                    int value = components[2];
                                    components[2] = value + 63;
                                    int barTop = lineY + offsetY;
                                    short frameLeft = barX;
                                    int barBottom = barTop + rowHeight + (this.linePadding << 1) - 1;
                                    int barRight = frameLeft + this.width - 1;
                                    if (style == 3) {
                                        barRight = frameLeft + this.owner.width - 1 - 18;
                                    }
                                    graphics.setColor(Settings.fromHsv(components));
                                    graphics.drawLine(frameLeft, barTop, barRight, barTop);
                                    graphics.drawLine(frameLeft, barTop, frameLeft, barBottom);
                                    components[2] = value - 63;
                                    graphics.setColor(Settings.fromHsv(components));
                                    graphics.drawLine(frameLeft + 1, barBottom - 1, barRight - 1, barBottom - 1);
                                    graphics.drawLine(barRight - 1, barTop + 1, barRight - 1, barBottom - 1);
                                    components[2] = value - 126;
                                    graphics.setColor(Settings.fromHsv(components));
                                    graphics.drawLine(frameLeft, barBottom, barRight, barBottom);
                                    graphics.drawLine(barRight, barTop, barRight, barBottom);
                                }
                            }
                            textLine = textLine.next;
                            continue;
                        }
                    }
                    int color = textLine.color;
                    if (textLine.link != null) {
                        RecycledNode link = null;
                        if (this.focusIndex != -100 && this.focusIndex != 999999) {
                            link = (RecycledNode) links.items[this.focusIndex];
                        }
                        graphics.setColor(RichTextView.colorLink);
                        if (link != null && textLine.link == link && textLine.start != textLine.end) {
                            graphics.fillRect(lineX + this.margin, lineY + this.linePadding + offsetY, lineWidth, this.lineHeight);
                            graphics.setColor(16777215);
                        }
                    }
                    else if (forcedColor == -1 && color > -1) {
                        graphics.setColor(color);
                    }
                    else if (forcedColor != -1 && color != -2) {
                        graphics.setColor(forcedColor);
                    }
                    else if (color == -2) {
                        graphics.setColor(!selected ? ListView.lineColor : RichTextView.colorDisabled);
                    }
                    else if (color == -3) {
                        graphics.setColor(RichTextView.colorText);
                    }
                    else if (color == -4) {
                        graphics.setColor(ListView.gapSize);
                    }
                    else if (ListView.idleColor != -1) {
                        if (focused) {
                            graphics.setColor(ListView.idleColor);
                        }
                        else {
                            graphics.setColor(ListView.gapSize);
                        }
                    }
                    int drawX = lineX + this.margin + RichTextView.hOffset;
                    int drawY = lineY + textLine.baseline + offsetY + this.linePadding + RichTextView.vOffset;
                    if (textLine.image != null) {
                        if (!Settings.enable || !selected) {
                            if (textLine.imageScale == -1) {
                                graphics.drawImage(textLine.image, drawX, drawY, 20);
                            }
                            else {
                                // square frames laid out side by side in one image
                                int frameSize;
                                if ((frameSize = textLine.image.getHeight()) * textLine.imageScale < textLine.image.getWidth()) {
                                    int frameOffset = textLine.imageScale * frameSize;
                                    int clipX = graphics.getClipX();
                                    int clipWidth = graphics.getClipWidth();
                                    graphics.clipRect(drawX, drawY, frameSize, frameSize);
                                    graphics.drawImage(textLine.image, drawX - frameOffset, drawY, 20);
                                    graphics.setClip(clipX, clipY, clipWidth, clipBottom - clipY);
                                }
                            }
                        }
                    }
                    else if (end - start > 0) {
                        graphics.setFont(font);
                        graphics.drawChars(this.text.buffer, start, end - start, drawX, drawY, 20);
                        graphics.setFont(Font.getDefaultFont());
                    }
                    textLine = textLine.next;
                }
                if ((this.flags & 0x4) > 0) {
                    graphics.setColor(RichTextView.colorBorder);
                    graphics.drawLine(0, 0, this.width, 0);
                    graphics.drawLine(0, this.height - 1, this.width, this.height - 1);
                    graphics.drawLine(0, 0, 0, this.height);
                    graphics.drawLine(this.width - 1, 0, this.width - 1, this.height - 1);
                }
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    static {
        RichTextView.colorBackground = 16311847;
        RichTextView.colorDisabled = 10526880;
        RichTextView.colorLink = 255;
        RichTextView.colorFocus = 0;
        RichTextView.colorBorder = 0;
        RichTextView.colorText = 16777215;
        RichTextView.colorAlt = 0;
        RichTextView.cachedPalette = -1;
        RichTextView.colorHighlightLight = 0;
        RichTextView.colorHighlightDark = 0;
        RichTextView.poolHead = null;
        RichTextView.poolTail = null;
        RichTextView.fontCache = new Hashtable();
    }
}
