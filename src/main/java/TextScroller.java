/**
 * Shows one wrapped text at a time through static state shared by every caller. setText wraps the
 * string with PagedTextView.wrapText and resets scrolling, while setTextArea adds a visible-line
 * count and setTextAt adds a draw position and anchor. handleKey scrolls by one line or clears the
 * text, after which paint and paintLinesAt draw nothing. Lines are spaced by the font height plus
 * 10 px. drawFrame tiles a frame image around an area and switches to a two-strip form for heights
 * under 80.
 */
public final class TextScroller {
    private static String lines[];
    private static int startY;
    private static int startX;
    private static int width;
    private static int font;
    private static int lineHeight;
    private static int textAnchor;
    private static int visibleLines;
    public static int scrollOffset;
    public static boolean needsScroll;
    public static boolean atBottom;

    public TextScroller() {
    }

    public static void setTextArea(String s, int areaWidth, int textFont, int areaHeight) {
        setText(s, areaWidth, textFont);
        visibleLines = areaHeight >= 0 ? areaHeight / lineHeight : lines.length;
        visibleLines = visibleLines <= lines.length ? visibleLines : lines.length;
        if (visibleLines < lines.length)
            needsScroll = true;
        else
            needsScroll = false;
    }

    /**
     * Anchor and position are stored after setText because setText resets textAnchor to 20;
     * paintLines reads them.
     */
    public static void setTextAt(String s, int x, int y, int areaWidth, int textFont, int anchor) {
        setText(s, areaWidth, textFont);
        textAnchor = anchor;
        startX = x;
        startY = y;
    }

    /**
     * Resets scrolling and shows all lines until setTextArea narrows visibleLines.
     */
    public static void setText(String s, int areaWidth, int textFont) {
        atBottom = false;
        width = areaWidth;
        font = textFont;
        lineHeight = Platform.getFontHeight(textFont);
        textAnchor = 20;
        lines = PagedTextView.wrapText(s, areaWidth, textFont);
        scrollOffset = 0;
        visibleLines = lines.length;
    }

    public static boolean isEmpty() {
        if (lines == null)
            return true;
        else
            return false;
    }

    public static void clear() {
        lines = null;
    }

    /**
     * Key 16 scrolls down, capped at the line count minus visibleLines, and sets atBottom once
     * there. Key 8 scrolls up, never below 0, and clears atBottom. Example: with 8 lines and 5
     * visible, the offset stops at 3. When all lines fit, key 16 leaves the offset at 0 and sets
     * atBottom. Key 1 clears the text and is the only key that returns false.
     */
    public static boolean handleKey(int key) {
        switch(key) {
        case 16:
            scrollOffset++;
            if (scrollOffset > lines.length - visibleLines)
                scrollOffset = lines.length - visibleLines;
            if (scrollOffset == lines.length - visibleLines)
                atBottom = true;
            if (scrollOffset < 0)
                scrollOffset = 0;
            break;

        case 8:
            scrollOffset--;
            atBottom = false;
            if (scrollOffset < 0)
                scrollOffset = 0;
            break;

        case 1:
            clear();
            return false;
        }
        return true;
    }

    /**
     * The frame is at least three rows tall even for shorter texts: with a font height of 20 and 2
     * lines it is 3 × 30 = 90 px, so the full frame form is used. Only visibleLines lines from
     * scrollOffset are drawn.
     */
    public static void paint(Painter g, int x, int y, Image2 frame) {
        if (lines == null)
            return;
        drawFrame(g, x, y, width, (visibleLines >= 3 ? visibleLines : 3) * (lineHeight + 10), frame);
        for (int line = scrollOffset; line < scrollOffset + visibleLines; line++)
        {
            Dialogs.drawString(g, font, lines[line], x, y, textAnchor);
            y += lineHeight + 10;
        }

    }

    public static int paintLines(Painter g) {
        return paintLinesAt(g, startX, startY);
    }

    /**
     * Draws every line regardless of scrolling and returns the y below the last one, so callers
     * can place content after it; with no text it returns y unchanged.
     */
    public static int paintLinesAt(Painter g, int x, int y) {
        if (lines == null)
            return y;
        for (int line = 0; line < lines.length; line++)
        {
            Dialogs.drawString(g, font, lines[line], x, y, textAnchor);
            y += lineHeight + 10;
        }

        return y;
    }

    /**
     * Insets the area by 10 px on each side before framing it; no text is drawn here.
     */
    public static void paintInRect(Painter g, int x, int y, int w, int h, Image2 frame) {
        x += 10;
        y += 10;
        w -= 20;
        h -= 20;
        drawFrame(g, x, y, w, h, frame);
    }

    /**
     * Tiles the frame image around the area, extending 10 px beyond it on every side. Each row
     * draws the image's left quarter, then repeated middle halves, then the right part aligned to
     * the far edge. The first row uses the image's top quarter and the following rows its middle
     * half, each stepped down by half the image height. The last row uses the image's lower part,
     * aligned to the bottom edge.
     */
    public static void drawFrame(Painter g, int x, int y, int w, int h, Image2 frame) {
        if (h < 80)
        {
            paintSmall(g, x, y, w, h, frame);
            return;
        }
        // round the area up to even sizes
        int evenWidth = w + 1 >> 1 << 1;
        int evenHeight = h + 1 >> 1 << 1;
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // Example: a frame 40 px wide and an evenWidth of 100 give 120 / 20 − 1 = 5 middle tiles.
        int columns = (evenWidth + 20) / (frameWidth >> 1) - 1;
        int rows = (evenHeight + 20) / (frameHeight >> 1) - 1;
        int drawX = x - 10;
        int drawY = y - 10;
        int sliceHeight = frameHeight >> 2;
        int sliceOffset = 0;
        // draw the frame image sliced into corners, edges and middle parts
        for (int row = 0; row < rows + 2; row++)
        {
            g.setClip(drawX, drawY + sliceOffset, frameWidth >> 2, sliceHeight);
            g.drawImage(frame, drawX, drawY, 20);
            for (int column = 0; column < columns; column++)
            {
                g.setClip(drawX + (frameWidth >> 2), drawY + sliceOffset, frameWidth >> 1, sliceHeight);
                g.drawImage(frame, drawX, drawY, 20);
                drawX += frameWidth >> 1;
            }

            int clipX = drawX + (frameWidth >> 2);
            // The right piece is placed so the image's right edge lands at x + evenWidth + 10,
            // whatever the tiles before it covered.
            int rightX = x + (evenWidth + 10) - frameWidth;
            g.setClip(clipX, drawY + sliceOffset, frameWidth, sliceHeight);
            g.drawImage(frame, rightX, drawY, 20);
            drawX = x - 10;
            if (row == 0)
            {
                sliceHeight = frameHeight >> 1;
                sliceOffset = frameHeight >> 2;
            } else
            if (row == rows)
            {
                // After the last middle row, the bottom slice starts where the previous slice
                // ended, and the image is placed so its bottom meets y + evenHeight + 10.
                int sliceTop = drawY + sliceHeight + sliceOffset;
                sliceHeight = frameHeight;
                drawY = y + (evenHeight + 10) - frameHeight;
                sliceOffset = sliceTop - drawY;
            } else
            {
                drawY += frameHeight >> 1;
                sliceHeight = frameHeight >> 1;
            }
        }

        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
    }

    /**
     * Draws a 10 px top strip, then a second strip with the image's lower part, running from the
     * end of the first strip down to the bottom edge; no middle rows are drawn. The width is used
     * as given, not rounded to even.
     */
    private static void paintSmall(Painter g, int x, int y, int w, int h, Image2 frame) {
        int evenHeight = h + 1 >> 1 << 1;
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        int columns = (w + 20) / (frameWidth >> 1) - 1;
        int drawX = x - 10;
        int drawY = y - 10;
        int sliceHeight = 10;
        int sliceOffset = 0;
        // top and bottom edges only
        for (int row = 0; row < 2; row++)
        {
            g.setClip(drawX, drawY + sliceOffset, frameWidth >> 2, sliceHeight);
            g.drawImage(frame, drawX, drawY, 20);
            for (int column = 0; column < columns; column++)
            {
                g.setClip(drawX + (frameWidth >> 2), drawY + sliceOffset, frameWidth >> 1, sliceHeight);
                g.drawImage(frame, drawX, drawY, 20);
                drawX += frameWidth >> 1;
            }

            int clipX = drawX + (frameWidth >> 2);
            int rightX = x + (w + 10) - frameWidth;
            g.setClip(clipX, drawY + sliceOffset, frameWidth, sliceHeight);
            g.drawImage(frame, rightX, drawY, 20);
            int sliceTop = drawY + sliceHeight + sliceOffset;
            sliceHeight = frameHeight;
            drawY = y + (evenHeight + 10) - frameHeight;
            sliceOffset = sliceTop - drawY;
            drawX = x - 10;
        }

        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
    }
}
