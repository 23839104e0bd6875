/*
 * Holds a vertical list of UI items, shows the page of them that fits the view's height, and moves
 * a focus through the selectable ones. addText wraps strings into text items with wrapText.
 * updateFocus resets to the first page, and computeVisibleCount decides how many items from
 * firstVisible fit; moveFocus, paint and the page checks all rely on that count. A key press
 * either moves the focus, cycles the focused item's choice, or picks a target element that is
 * handed to the owning screen's commandAction. updateLabels rebuilds the soft-key labels after
 * each focus change, and paint draws them at the bottom corners.
 */
import java.util.Vector;

public final class PagedTextView {
    /**
     * Shared by every wrapText call and emptied at its start; the wrapped lines are copied into a
     * new array, so callers never hold this buffer.
     */
    private static Vector wrapBuffer = new Vector();
    public static int labelFont = 3;
    public int alignment;
    public Vector items;
    public UiElement leftSoftKey;
    public UiElement backCommand;
    public int firstVisible;
    public int visibleCount;
    private Image2 leftIcon;
    private Image2 rightIcon;
    public int width;
    public int height;
    public int spacing;
    public Vector itemGroups[];
    public int pageIndex;
    public int textFont;
    public int styleFlags;
    public int visibleLimit;
    public boolean limitVisible;
    public int originX;
    public int originY;
    public int clipHeight;
    public String leftLabel;
    public String rightLabel;
    public boolean showLabels;
    public UiElement focusedItem;
    public int focusIndex;
    public boolean canPageBack;
    public boolean canPageForward;
    public GameCanvasBase screen;

    public PagedTextView(int viewWidth, int viewHeight) {
        alignment = 17;
        items = new Vector();
        originX = 0;
        originY = 0;
        showLabels = true;
        focusIndex = -1;
        firstVisible = 0;
        visibleCount = -1;
        clipHeight = -1;
        visibleLimit = 0;
        limitVisible = false;
        textFont = 1;
        width = viewWidth;
        height = viewHeight;
    }

    /**
     * Sizes the view from the screen. alignment is set to 20 before layout reads it, and since 20
     * has bit 1 clear, layout keeps originX at marginX.
     */
    public PagedTextView(int marginX, int top, int bottom) {
        alignment = 17;
        items = new Vector();
        originX = 0;
        originY = 0;
        showLabels = true;
        focusIndex = -1;
        firstVisible = 0;
        visibleCount = -1;
        clipHeight = -1;
        visibleLimit = 0;
        limitVisible = false;
        textFont = 1;
        alignment = 20;
        layout(marginX, top, bottom);
    }

    /**
     * The width loses marginX on each side and the height loses top and bottom; for a 240 px
     * screen with marginX 10 the width is 220. clipHeight is set to the full height, so
     * computeVisibleCount measures against it. Bit 1 of alignment moves originX to the screen's
     * horizontal centre.
     */
    private int layout(int marginX, int top, int bottom) {
        width = GameCanvasBase.screenWidth - 2 * marginX;
        height = (GameCanvasBase.screenHeight - top) - bottom;
        originY = top;
        originX = marginX;
        clipHeight = height;
        if ((alignment & 1) != 0) {
            originX = GameCanvasBase.screenWidth >> 1;
        }
        return height;
    }

    /**
     * Records the item's list position in selectedIndex before appending it; addText appends its
     * items directly and does not set this.
     */
    public final UiElement add(UiElement item) {
        item.selectedIndex = (short)items.size();
        items.addElement(item);
        return item;
    }

    /**
     * Splits s at each newline and wraps every segment to width in textFont. Each resulting line
     * is appended as a type 1 item with a 21 px gap below. An empty segment, as between two
     * consecutive newlines, becomes an item with empty text. A single trailing newline adds
     * nothing: for "a\n" the loop ends once start reaches the length 2.
     */
    public final void addText(String s) {
        int font = textFont;
        if (s.length() == 0)
        {
            UiElement item;
            (item = new UiElement(1, " ")).font = (byte)font;
            item.offsetY = 1;
            items.addElement(item);
            return;
        }
        int start = 0;
        int end;
        if ((end = s.indexOf("\n")) < 0)
            end = s.length();
        while (start < s.length())
        {
            // wrapText also breaks at '|' and at the width, so one segment can yield several
            // lines.
            String lines[] = wrapText(s.substring(start, end), width, font);
            for (int n = 0; n < lines.length; n++)
            {
                UiElement line;
                (line = new UiElement(1, lines[n])).font = (byte)font;
                line.offsetY = 21;
                items.addElement(line);
            }

            // Steps past the newline. When no further newline exists, end becomes the length, so
            // the last segment is taken whole.
            start = end + 1;
            if ((end = s.indexOf("\n", start)) < 0)
                end = s.length();
        }
    }

    /**
     * Resets to the top and restores each type 0 item's font from its normalFont. It then focuses the
     * first selectable item on the first page. If none is selectable, the last item on the page
     * gets focus. On an empty list focusIndex ends at -1 and focusedItem keeps its old value.
     */
    public final void updateFocus() {
        firstVisible = 0;
        focusIndex = -1;
        int count = items.size();
        for (int k = 0; k < count; k++)
        {
            UiElement item;
            if ((item = (UiElement)items.elementAt(k)).type == 0)
                item.font = item.normalFont;
        }

        // Must run after firstVisible is reset, so that visibleCount describes the first page.
        computeVisibleCount();
        count = Math.min(visibleCount, items.size());
        // focus the first selectable item on the first page
        do {
            if (++focusIndex >= count)
                break;
        } while(!((UiElement)items.elementAt(focusIndex)).isSelectable());
        if (focusIndex == count)
            focusIndex = count - 1;
        if (focusIndex >= 0)
            focusedItem = (UiElement)items.elementAt(focusIndex);
        updateLabels();
    }

    /**
     * Counts the items, starting at firstVisible, that fit into clipHeight when it is positive,
     * else into height. An item fits if its own height ends within the space; its offsetY gap is
     * added afterwards and is not itself checked. Example: with 100 px and items 30 tall with
     * offsetY 21, the first ends at 30 (used 51), the second ends at 81 (used 132), and the third
     * would end at 162, so visibleCount is 2. An item at firstVisible taller than the space gives
     * 0.
     */
    private void computeVisibleCount() {
        int available = height;
        if (clipHeight > 0)
            available = clipHeight;
        int used = 0;
        int size = items.size();
        int index = firstVisible;
        if (!items.isEmpty())
            while(index < size) 
            {
                UiElement item = (UiElement)items.elementAt(index);
                int bottom;
                if ((bottom = used + item.getHeight()) > available)
                    break;
                index++;
                used = bottom + item.offsetY;
            }
        visibleCount = index - firstVisible;
    }

    /**
     * Moves focus to the next selectable item up or down and scrolls if the focus leaves the page.
     * Without flag 0x20 the search goes at most one item past the page edge; with it, the search
     * may run to either end of the list. If the search reaches its limit without finding a
     * selectable item, focus still lands on the item at the limit.
     */
    private void moveFocus(boolean up) {
        if (items.isEmpty())
            return;
        // Flag 0x4000 freezes both focus and scrolling.
        if ((styleFlags & 0x4000) != 0)
            return;
        if (up)
        {
            int limit = Math.max(0, firstVisible - 1);
            if ((styleFlags & 0x20) != 0)
                limit = 0;
            do {
                if (focusIndex <= limit)
                    break;
                focusIndex--;
            } while(!((UiElement)items.elementAt(focusIndex)).isSelectable());
            // Scrolling up makes the focused item the new top and recounts how many items now fit.
            if (focusIndex < firstVisible)
            {
                firstVisible = focusIndex;
                computeVisibleCount();
            }
        } else
        {
            // Example: firstVisible 0 and visibleCount 3 give last 2 and limit 3, one item below
            // the page.
            int last = (firstVisible + visibleCount) - 1;
            int limit = Math.min(items.size() - 1, last + 1);
            if ((styleFlags & 0x20) != 0)
                limit = items.size() - 1;
            do {
                if (focusIndex >= limit)
                    break;
                focusIndex++;
            } while(!((UiElement)items.elementAt(focusIndex)).isSelectable());
            // Scrolls down one item at a time and recounts each time until the focused item is on
            // the page; items of mixed heights can need several steps.
            for (; focusIndex > last; last = (firstVisible + visibleCount) - 1)
            {
                firstVisible++;
                computeVisibleCount();
            }

        }
        // focusedItem and the labels are refreshed even when no move was possible.
        focusedItem = (UiElement)items.elementAt(focusIndex);
        updateLabels();
    }

    /**
     * With a focused item and flag 0x2000 clear, the left label is set as follows. A leftSoftKey
     * of type 4 gives texts[18], with its payload as the icon. A leftSoftKey of type 1 gives its
     * payload string. Otherwise a focused type 0 item gets texts[10] when its valueType is 1, 3 or
     * 4 and its textIndex is -1; any other type 0 item gets texts[10] under flag 0x800 and
     * texts[11] without it. A left label still unset falls back to labelOf(leftSoftKey). The right
     * label comes from backCommand only while the focused item is absent or inactive.
     */
    public final void updateLabels()
    {
        leftLabel = null;
        leftIcon = null;
        rightLabel = null;
        if (focusedItem != null && (styleFlags & 0x2000) == 0)
        {
            if (leftSoftKey != null && leftSoftKey.type == 4)
            {
                leftLabel = GameCanvasBase.texts[18];
                leftIcon = (Image2)leftSoftKey.payload;
            } else
            if (leftSoftKey != null && leftSoftKey.type == 1)
                leftLabel = (String)leftSoftKey.payload;
            else
            if (focusedItem.type == 0)
                if (focusedItem.valueType != 4 && focusedItem.valueType != 1 && focusedItem.valueType != 3 || focusedItem.textIndex != -1)
                {
                    if ((styleFlags & 0x800) != 0)
                        leftLabel = GameCanvasBase.texts[10];
                    else
                        leftLabel = GameCanvasBase.texts[11];
                } else
                {
                    leftLabel = GameCanvasBase.texts[10];
                }
        }
        if (leftLabel == null)
            leftLabel = labelOf(leftSoftKey);
        if (rightLabel == null && (focusedItem == null || !focusedItem.active))
            rightLabel = labelOf(backCommand);
    }

    /**
     * Returns the payload string for a type 0 element with valueType 4. It returns texts[intValue]
     * for a type 0 element with valueType 3 or for a type 3 element, and null for null or any
     * other element.
     */
    private static String labelOf(UiElement element) {
        if (element != null)
        {
            if (element.type == 0) {
                if (element.valueType == 4)
                    return (String)element.payload;
                if (element.valueType == 3)
                    return GameCanvasBase.texts[element.intValue];
            } else if (element.type == 3) {
                return GameCanvasBase.texts[element.intValue];
            }
        }
        return null;
    }

    /**
     * Keys 18 and 9 move focus down, and 17 and 3 move it up. On a focused type 0 item, keys 16
     * and 6, or 14 while flag 0x2000 is clear, make that item the target. A 14, 16 or 6 press left
     * without a target falls to leftSoftKey, and 13 or 15 falls to backCommand while the focused
     * item is absent or inactive. A chosen target goes to screen.commandAction.
     */
    public final void handleKey(int key) {
        UiElement target = null;
        if (key == 18 || key == 9) {
            moveFocus(false);
        } else if (key == 17 || key == 3) {
            moveFocus(true);
        } else if (focusedItem != null && focusedItem.type == 0) {
            if (key == 16 | key == 6 | (key == 14 && (styleFlags & 0x2000) == 0))
            {
                target = focusedItem;
                // Choice items keep their options in payload: an int array for valueType 6, an
                // Object array for valueType 5. Selecting one advances selectedIndex and wraps to
                // 0 after the last option: with 3 options, index 2 becomes 3, which equals the
                // length, so it resets to 0.
                if (focusedItem.type == 0 && (focusedItem.valueType == 6 || focusedItem.valueType == 5))
                {
                    // cycle through the item's choices
                    int length;
                    if (focusedItem.valueType == 6)
                    {
                        int values[] = (int[])focusedItem.payload;
                        length = values.length;
                    } else
                    {
                        Object values[] = (Object[])focusedItem.payload;
                        length = values.length;
                    }
                    if (key == 19)
                    {
                        if (--focusedItem.selectedIndex < 0)
                            focusedItem.selectedIndex = (short)(length - 1);
                    } else
                    if (++focusedItem.selectedIndex == length)
                        focusedItem.selectedIndex = 0;
                } else
                if (key == 19 || key == 20)
                    target = null;
            }
        }
        if (target == null && (key == 14 || key == 16 || key == 6) && leftSoftKey != null)
            target = leftSoftKey;
        if (target == null && (key == 13 || key == 15) && backCommand != null && (focusedItem == null || !focusedItem.active))
            target = backCommand;
        if (target != null)
        {
            if (screen != null)
                screen.commandAction(target, this);
            // A type 3 target also becomes the current screen, so its payload must be a
            // PagedTextView or the cast fails.
            if (target.type == 3)
                GameCanvasBase.instance.setCurrentScreen((PagedTextView)target.payload);
        }
    }

    /**
     * Draws from firstVisible and stops after visibleCount items, unless flag 0x4000 is set. Flag
     * 2 draws every item in textFont. Otherwise the focused item uses focusFont and the others use
     * normalFont.
     */
    public final void paint(Painter g) {
        // Item positions are drawn relative to the view's origin.
        g.translate(originX, originY);
        int remaining = visibleCount;
        // limitVisible caps drawing at visibleLimit instead of at the list size.
        int end = limitVisible ? visibleLimit : items.size();
        for (int index = firstVisible; index < end; index++)
        {
            UiElement item;
            if ((item = (UiElement)items.elementAt(index)).type == 0 || item.type == 9)
                if (index == focusIndex)
                {
                    if ((styleFlags & 2) != 0)
                        item.font = (byte)textFont;
                    else
                        item.font = item.focusFont;
                } else
                if ((styleFlags & 2) != 0)
                    item.font = (byte)textFont;
                else
                    item.font = item.normalFont;
            // Resets the clip to the full screen size, offset against the current translation,
            // before each item is drawn.
            g.setClip(-g.getX(), -g.getY(), GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            if (screen != null)
                screen.paintItem(this, item, alignment);
            else
                item.draw(g, alignment);
            // Advances 10 px less per item than computeVisibleCount counts: an item of height 30
            // with offsetY 21 moves the next one down 41 px, not 51.
            g.translate(0, item.offsetY + item.getHeight() - 10);
            if ((styleFlags & 0x4000) != 0)
                continue;
            // The counter stops the loop only at exactly zero, so a visibleCount of 0, or the
            // initial -1, lets drawing run on to end.
            if (--remaining == 0)
                break;
        }

        // Undoing the translation lets the bars and labels below use screen coordinates.
        g.translate(-g.getX(), -g.getY());
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // With flags 0x10000 and 0x4000 both set, 25 px black bars cover the top and bottom of the
        // screen.
        if ((styleFlags & 0x10000) != 0 && (styleFlags & 0x4000) != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvasBase.screenWidth, 25);
            g.fillRect(0, GameCanvasBase.screenHeight - 25, GameCanvasBase.screenWidth, 25);
        }
        if (showLabels && (leftLabel != null || rightLabel != null))
        {
            int leftX = -g.getX() + 0;
            int rightX = (g.getX() + GameCanvasBase.screenWidth) - 0;
            if (leftIcon != null)
            {
                g.drawImage(leftIcon, leftX, (GameCanvasBase.screenHeight + 0) - leftIcon.getHeight(), 36);
            } else
            if (leftLabel != null)
            {
                int icon;
                // A label whose iconIndex is not -1 is drawn as that frame of image 1 instead of
                // as text.
                if ((icon = Drawing.iconIndex(leftLabel)) != -1)
                    Drawing.drawFrame(GameCanvasBase.images[1], leftX, (GameCanvasBase.screenHeight - 0) - GameCanvasBase.getImageHeight(1), 5, 1, icon, 0);
                else
                    Dialogs.drawString(g, labelFont, leftLabel, leftX, GameCanvasBase.screenHeight - 0, 36);
            }
            if (rightIcon != null)
            {
                g.drawImage(rightIcon, rightX, (GameCanvasBase.screenHeight + 0) - rightIcon.getHeight(), 40);
            } else
            if (rightLabel != null)
            {
                int icon;
                if ((icon = Drawing.iconIndex(rightLabel)) != -1)
                    Drawing.drawFrame(GameCanvasBase.images[1], rightX - GameCanvasBase.getImageWidth(1) / 5, (GameCanvasBase.screenHeight - 0) - GameCanvasBase.getImageHeight(1), 5, 1, icon, 0);
                else
                    Dialogs.drawString(g, labelFont, rightLabel, rightX, GameCanvasBase.screenHeight - 0, 40);
            }
        }
        // The scroll arrows reflect the page state last computed by computeVisibleCount.
        boolean hasNext = hasNextPage();
        boolean hasPrevious = hasPreviousPage();
        GameCanvasBase.instance.paintScrollArrows(hasNext, hasPrevious, canPageBack, canPageForward);
    }

    private boolean hasPreviousPage() {
        if (firstVisible > 0)
            return true;
        else
            return false;
    }

    /**
     * Example: with 10 items, firstVisible 4 and visibleCount 5, 9 < 10, so a next page exists.
     */
    private boolean hasNextPage() {
        if (firstVisible + visibleCount < items.size())
            return true;
        else
            return false;
    }

    /**
     * Treats '|' like a newline, wraps each piece with wrapLine, and returns the lines in order. A
     * trailing separator still passes an empty remainder to wrapLine, so "a|" ends with an empty
     * line whenever the empty string is not wider than maxWidth.
     */
    public static String[] wrapText(String text, int maxWidth, int font) {
        String s = text.replace('|', '\n');
        wrapBuffer.removeAllElements();
        int start;
        int end;
        for (start = 0; (end = s.indexOf("\n", start)) != -1; start = end + 1)
        {
            String line = s.substring(start, end);
            wrapLine(wrapBuffer, line, maxWidth, font);
        }

        String rest = s.substring(start);
        wrapLine(wrapBuffer, rest, maxWidth, font);
        String lines[] = new String[wrapBuffer.size()];
        wrapBuffer.copyInto(lines);
        return lines;
    }

    /**
     * Adds s unchanged when it fits in maxWidth; otherwise it breaks greedily at spaces. end jumps
     * from space to space while lastBreak keeps the previous stop. Once start..end reaches
     * maxWidth, lastBreak steps back one character at a time until start..lastBreak is narrower. A
     * space at the break is dropped, and any other character there stays on the line. Wrapping
     * resumes after the break, and the final piece is added when end reaches the length.
     */
    private static void wrapLine(Vector lines, String s, int maxWidth, int font) {
        if (Platform.getTextWidth(font, s) > maxWidth) {
            int start = 0;
            int end = 1;
            int lastBreak = 1;
            while (start < end)
            {
                if (Platform.getTextWidth(font, s.substring(start, end)) >= maxWidth)
                {
                    // step back until the line fits
                    while (Platform.getTextWidth(font, s.substring(start, lastBreak)) >= maxWidth)
                        lastBreak--;
                    if (s.charAt(lastBreak) == ' ')
                        lines.addElement(s.substring(start, lastBreak));
                    else
                        lines.addElement(s.substring(start, lastBreak + 1));
                    start = lastBreak + 1;
                } else
                if (end == s.length())
                {
                    lines.addElement(s.substring(start, end));
                    return;
                }
                lastBreak = end;
                if ((end = s.indexOf(' ', end + 1)) == -1)
                    end = s.length();
            }
        } else {
            lines.addElement(s);
        }
    }
}
