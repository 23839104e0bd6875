/**
 * Describes one menu or dialog item: type chooses how it is laid out and drawn, valueType says
 * what payload holds, and each constructor fills payload and valueType for one payload kind. draw
 * prints an optional label from the text table, moves the Painter below it, then renders the
 * content by type, recursing into child elements for rows (type 9) and for nested or selected
 * children. getHeight and getWidth walk the same cases to measure it. Label ids past the end of
 * names fall back to GameCanvasBase.texts.
 */
public final class UiElement {

    /**
     * Text table for intValue, textIndex and the text ids in an int[] payload.
     */
    public String[] names;
    public final byte type;
    public byte tag;
    public boolean visible;
    public boolean active;
    /**
     * Chooses the child for valueType 5 and the text id within the int[] payload for valueType 6;
     * it is not range-checked here.
     */
    public short selectedIndex;
    public short offsetY;
    public short offsetX;
    /**
     * -1 means no label; any other value is a text id drawn above the content.
     */
    public short textIndex;
    public Object payload; // String, int[], Image2, Animation, UiElement or UiElement[]
    public int intValue;
    public byte font;
    public byte normalFont;
    public byte focusFont;
    public byte fontSize;
    /**
     * Payload kind as read by draw and the measures: 1 a child element, 2 an image, 3 a text id in
     * intValue, 4 a String, 5 an element array, 6 an int[] of text ids.
     */
    public byte valueType;

    public UiElement(int elementType, int value) {
        names = GameCanvasBase.texts;
        visible = true;
        // Default offsets passed to every draw call for the label and the content.
        offsetY = 22;
        offsetX = 0;
        fontSize = 3;

        type = (byte) elementType;
        intValue = value;
        valueType = 3;
        textIndex = -1;
        setDefaultFont(elementType);
    }

    public UiElement(int elementType, String text) {
        names = GameCanvasBase.texts;
        visible = true;
        offsetY = 22;
        offsetX = 0;
        fontSize = 3;

        type = (byte) elementType;
        payload = text;
        valueType = 4;
        textIndex = -1;
        setDefaultFont(elementType);
    }

    public UiElement(int elementType, Image2 image) {
        names = GameCanvasBase.texts;
        visible = true;
        offsetY = 22;
        offsetX = 0;
        fontSize = 3;

        type = (byte) elementType;
        payload = image;
        valueType = 2;
        textIndex = -1;
        setDefaultFont(elementType);
    }

    /**
     * For type 10 the same array is read as a length in [0] and a colour in [1] rather than as
     * text ids.
     */
    public UiElement(int elementType, int[] data) {
        names = GameCanvasBase.texts;
        visible = true;
        offsetY = 22;
        offsetX = 0;
        fontSize = 3;

        type = (byte) elementType;
        payload = data;
        valueType = 6;
        textIndex = -1;
        normalFont = 0;
        // The other constructors leave focusFont at 0, so there types 0 and 3 (font 0) draw their
        // label with font 4.
        focusFont = 4;
        setDefaultFont(elementType);
    }

    /**
     * Sets the font index by element type: types 0 and 3 use 0, every other type uses 1.
     */
    private void setDefaultFont(int elementType) {
        switch (elementType) {
            case 0:
            case 3:
                font = 0;
                return;
            case 6:
                font = 1;
                return;
            case 1:
            default:
                font = 1;
        }
    }

    public final void draw(Painter g, int anchor) {
        int labelFont;
        UiElement element;
        int h = 0;

        if (textIndex != -1) {
            // The label font is 4 when font equals focusFont and 3 otherwise; with the int[]
            // constructor a type 0 element has font 0 and focusFont 4, so its label uses font 3.
            labelFont = font == focusFont ? 4 : 3;
            h = Platform.getFontHeight(labelFont);
            Dialogs.drawString(g, labelFont, textIndex >= names.length ? GameCanvasBase.texts[textIndex - names.length] : names[textIndex], offsetX, offsetY, anchor);
            // Content is drawn h + 10 pixels below the label; the translate at the end of draw
            // takes back h.
            g.translate(0, h + 10);
        }

        switch (type) {
            case 9:
                UiElement[] children = (UiElement[]) payload;
                // A row draws children left to right, moving right by each child's width, then
                // translates back to the starting x.
                int startX = g.getX();
                for (int i = 0; i < children.length; i++) {
                    UiElement child = children[i];
                    child.draw(g, anchor);
                    g.translate(child.getWidth(), 0);
                }
                g.translate(startX - g.getX(), 0);
                break;

            case 6:
                Animation anim = (Animation) payload;
                int x = g.getX();
                int y = g.getY();
                // The animation draws in absolute coordinates, so the Painter's translation is
                // removed for the call and restored after; it is raised by its frame width.
                g.translate(-x, -y);
                anim.draw(x + offsetX, y + offsetY - anim.getFrameWidth());
                g.translate(x, y);
                break;

            case 10:
                int[] data = (int[]) payload;
                g.setColor(data[1]);
                int len = data[0];
                int linePos = 0;
                // Anchor bit 8 ends the line at the origin and bit 1 centres it: a length of 40
                // spans -40..0 or -20..20, and otherwise 0..40.
                if ((anchor & 8) != 0) {
                    linePos = 0 - len;
                } else if ((anchor & 1) != 0) {
                    linePos = 0 - (len >> 1);
                }
                g.drawLine(linePos, 0, linePos + len, 0);
                break;

            case 0:
            case 3:
                switch (valueType) {
                    case 4:
                        Dialogs.drawString(g, font, (String) payload, offsetX, offsetY, anchor);
                        break;
                    case 3:
                        // Text id 65 alone is drawn through drawTextColored with its two colour
                        // arguments.
                        if (intValue == 65) {
                            Dialogs.drawTextColored(g, font, names[intValue], offsetX, offsetY, anchor, 5597999, 16777215);
                        } else {
                            Dialogs.drawString(g, font, names[intValue], offsetX, offsetY, anchor);
                        }
                        break;
                    case 2:
                        g.drawImage((Image2) payload, offsetX, offsetY, anchor);
                        break;
                    case 5:
                        children = (UiElement[]) payload;
                        UiElement selectedChild = children[selectedIndex];
                        selectedChild.draw(g, anchor);
                        break;
                    case 6:
                        int[] values = (int[]) payload;
                        Dialogs.drawString(g, font, names[values[selectedIndex]], offsetX, offsetY, anchor);
                        break;
                    case 1:
                        element = (UiElement) payload;
                        element.draw(g, anchor);
                        break;
                }
                break;

            case 1:
                String text;
                if (valueType == 4) {
                    text = (String) payload;
                } else {
                    text = names[intValue];
                }
                Dialogs.drawString(g, font, text, offsetX, offsetY, anchor);
                break;

            case 4:
                if (valueType == 2) {
                    g.drawImage((Image2) payload, offsetX, offsetY, anchor);
                }
                break;
        }

        if (type == 0 && (valueType == 1 || valueType == 5)) {
            return;
        }
        g.translate(0, -h);
    }

    public final void setSelectedIndex(int selection) {
        selectedIndex = (short) selection;
    }

    public final boolean isSelectable() {
        // Only visible elements of types 0, 3 and 9 can take the selection.
        if (visible && (type == 3 || type == 0 || type == 9)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the label height, the fontSize font height plus 3, to the content height; rows use
     * their tallest child, and animations their frame height less frame width, matching the upward
     * shift in draw.
     */
    public final int getHeight() {
        UiElement[] children;
        UiElement child;
        Image2 image;
        Animation anim;
        int height = 0;

        if (textIndex != -1) {
            height = Platform.getFontHeight(fontSize) + 3;
        }

        switch (type) {
            case 9:
                int maxHeight = 0;
                children = (UiElement[]) payload;
                for (int i = 0; i < children.length; i++) {
                    int h = children[i].getHeight();
                    if (h > maxHeight) {
                        maxHeight = h;
                    }
                }
                height += maxHeight;
                break;

            case 6:
                anim = (Animation) payload;
                height += anim.getFrameHeight() - anim.getFrameWidth();
                break;

            case 10:
                height = 1;
                break;

            case 4:
                if (valueType == 2) {
                    image = (Image2) payload;
                    height = image.getHeight() + 2;
                } else {
                    anim = (Animation) payload;
                    height += anim.getFrameHeight() - anim.getFrameWidth();
                }
                break;

            case 0:
            case 1:
            case 3:
                if (valueType == 1) {
                    child = (UiElement) payload;
                    height += child.getHeight();
                } else if (valueType == 5) {
                    children = (UiElement[]) payload;
                    child = children[selectedIndex];
                    height += child.getHeight();
                } else if (valueType == 2) {
                    image = (Image2) payload;
                    height = image.getHeight();
                } else {
                    height += Platform.getFontHeight(font);
                }
                break;
        }

        return height;
    }

    /**
     * Width of the content: text measured in its font, rows as the sum of their children, lines as
     * data[0], images by their own width. A label raises it to the label's width in font 4 when
     * that is larger.
     */
    private int getWidth() {
        Image2 image;
        UiElement child;
        UiElement[] children;
        int width = 0;

        switch (type) {
            case 0:
            case 1:
            case 3:
                if (valueType == 4) {
                    width = Platform.getTextWidth(font, (String) payload);
                } else if (valueType == 1) {
                    child = (UiElement) payload;
                    width = child.getWidth();
                } else if (valueType == 5) {
                    children = (UiElement[]) payload;
                    child = children[selectedIndex];
                    width = child.getWidth();
                } else if (valueType == 3) {
                    width = Platform.getTextWidth(font, names[intValue]);
                } else if (valueType == 6) {
                    width = Platform.getTextWidth(font, names[((int[]) payload)[selectedIndex]]);
                } else if (valueType == 2) {
                    image = (Image2) payload;
                    width = image.getWidth();
                }
                break;

            case 4:
                if (valueType == 2) {
                    width += ((Image2) payload).getWidth();
                }
                break;

            case 9:
                children = (UiElement[]) payload;

                for (int i = 0; i < children.length; i++) {
                    width += children[i].getWidth();
                }
                break;

            case 10:
                int[] data = (int[]) payload;
                width = data[0];
                break;
        }

        if (textIndex != -1) {
            String label = textIndex >= names.length ? GameCanvasBase.texts[textIndex - names.length] : names[textIndex];
            int labelWidth = Platform.getTextWidth(4, label);
            width = Math.max(width, labelWidth);
        }

        return width;
    }
}
