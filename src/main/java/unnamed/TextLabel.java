package unnamed;

/**
 * Text label that tries several anchor positions to avoid overlapping other
 * labels.
 */
public final class TextLabel extends SceneItem {
    /**
     * Base x-coordinate of the label.
     */
    private final int baseX;
    /**
     * Base y-coordinate of the label, shifted up by half the text height.
     */
    private final int baseY;
    short fontStyle;
    /**
     * Size of the (possibly wrapped) text.
     */
    short textWidth;
    short textHeight;

    /**
     * Sets up the label text and size and places it at its base position. A line limit of -1 means
     * the text is never wrapped.
     */
    public TextLabel(int x, int y, TextLayout layout, String label, short fontStyle, int depth2, Anchor style) {
        this.label = label;
        this.fontStyle = fontStyle;
        this.style = style;
        this.depth2 = depth2;
        // If text is too long, split it over multiple lines
        int[] dim = new int[2];
        int textLength = style.getLineLimit();
        // Text no longer than the limit is measured as one line. Longer text is wrapped at spaces
        // and hyphens.
        if (textLength == -1 || label.length() <= textLength) {
            layout.measureText(label, dim);
            this.textWidth = (short) dim[0];
            this.textHeight = (short) dim[1];
        } else {
            int maxLineLength = textLength;
            // Multi-line labels should be word-wrapped
            String[] spacegroup = StringUtil.split(this.label, ' ');
            StringBuffer buffer = new StringBuffer();
            int count = 0;
            boolean doSpace;
            boolean doAppend;
            // i only advances once the last hyphen part of a word has been appended. A part that
            // does not fit ends the line and is tried again on the next pass.
            for (int i = 0; i < spacegroup.length; ) {
                String[] split = StringUtil.split(spacegroup[i], '-');
                int j = 0;
                while (j < split.length) {
                    int newLen = split[j].length();
                    // A space goes only before the first part of a word, and never at the start of
                    // a line.
                    doSpace = count != 0 && j == 0;
                    // Every part except the last gets its hyphen back, and the hyphen counts
                    // toward the length. For example, "well-known" gives "well" with length 5.
                    doAppend = split.length > 1 && j < split.length - 1;
                    // a single word longer than the limit widens the limit
                    if (doAppend) {
                        ++newLen;
                    }
                    if (newLen > maxLineLength) {
                        maxLineLength = newLen;
                    }
                    // The count includes the separating space, so "ab cd" counts 5 characters.
                    count += doSpace ? (newLen + 1) : newLen;
                    if (count <= maxLineLength) {
                        if (doSpace) {
                            buffer.append(" ");
                        }
                        buffer.append(split[j]);
                        if (doAppend) {
                            buffer.append("-");
                        }
                        if (++j == split.length) {
                            ++i;
                        }
                    } else {
                        // The retry on the fresh line always fits. Count is 0, so no space is
                        // added, and the limit is at least the part's length, so the loop
                        // terminates.
                        buffer.append("\n");
                        count = 0;
                    }
                }
            }
            this.label = buffer.toString();
            measureText(layout);
        }
        this.baseX = x;
        this.baseY = y - this.textHeight / 2;
        // Box fields follow this layout's convention: x is the left edge, y is the right edge, and
        // width and height both hold the vertical anchor.
        this.x = this.baseX;
        this.width = this.baseY;
        this.y = this.baseX + this.textWidth;
        this.height = this.baseY;
    }

    /**
     * Measures the width and height of a multi-line text using the supplied
     * layout.
     *
     * @param layout layout used to measure each line.
     */
    private void measureText(TextLayout layout) {
        // The width is the widest line and the height is the sum of all line heights.
        String[] lines = StringUtil.split(label, '\n');
        // Get text length and height
        textHeight = 0;
        textWidth = 0;
        int[] wh = new int[2];
        for (int i = 0; i < lines.length; i++) {
            layout.measureText(lines[i], wh);
            if (this.textWidth < wh[0]) {
                this.textWidth = (short) wh[0];
            }
            this.textHeight += wh[1];
        }
    }

    public final void draw(LabelLayout g) {
    }

    /**
     * Finds the label occupying the current position of the given label.
     *
     * @return null if the position is free, the single interactive label
     *         overlapping it, or the given label itself if it is blocked
     *         otherwise.
     */
    private static SceneItem findCollision(TextLabel label, LabelLayout layout) {
        // Returns the label itself when two or more items overlap it, or when the single
        // overlapping item is not interactive.
        SceneItem found = null;
        for (int i = 0; i < layout.placedLabels.size; i++) {
            SceneItem other = (SceneItem) layout.placedLabels.elements[i];
            if (LabelLayout.labelsOverlap(label, other)) {
                if (found != null || i < 0) {
                    return label;
                }
                found = other;
            }
        }
        return found != null && !found.isInteractive() ? label : found;
    }

    /**
     * Tries the style's positions in order and returns true once the label is placed. On failure
     * the label is reset to its base position and false is returned.
     */
    public final boolean handleEvent(int id, LabelLayout g, int depth) {
        enabled = true;
        boolean placed = false;
        SceneItem mostInterferes = null;
        int interferes = -1;
        // try to find empty pad
        boolean doCollision = depth > 4;
        boolean isInside = g.viewOptimization || g.strictlyInside;
        for (int iCanvasItem = 0; iCanvasItem < style.getCount(); iCanvasItem++) {
            x = baseX + style.getX(textWidth, iCanvasItem);
            width = baseY + style.getY(textHeight, iCanvasItem);
            y = x + textWidth;
            height = width;
            // skip positions outside the visible area while the area check is active
            if (!isInside || !g.isOutsideRect(x, width - textHeight / 2, y, width + textHeight / 2)) {
                if (doCollision) {
                    // look for a single interactive label blocking this position
                    mostInterferes = findCollision(this, g);
                    if (mostInterferes == null) {
                        placed = true;
                        break;
                    }
                    if (mostInterferes != this) {
                        // After the first displaceable blocker is found, the remaining positions
                        // use the plain overlap test, and interferes remembers the blocker's
                        // position.
                        doCollision = false;
                        interferes = iCanvasItem;
                    } else {
                        mostInterferes = null;
                    }
                } else if (!g.overlapsAny(this)) {
                    placed = true;
                    break;
                }
            }
            // after the last position, retry all positions without the area check
            if (isInside && !g.strictlyInside && iCanvasItem == style.getCount() - 1) {
                // Set to -1 because the loop increment brings it back to 0.
                iCanvasItem = -1;
                isInside = false;
            }
        }
        boolean stealSuccess = false;
        // No free position was found, but one interactive label blocks a position. This label
        // takes that spot and the blocker is asked to find another.
        if (!placed && mostInterferes != null) {
            g.swapLabel(mostInterferes, this, id, true);
            mostInterferes.selected = false;
            this.selected = true;
            // save the other label's state and try to move it elsewhere
            int x1 = mostInterferes.x;
            int y1 = mostInterferes.y;
            int width1 = mostInterferes.width;
            int height1 = mostInterferes.height;
            int offs1 = mostInterferes.offset;
            int len1 = mostInterferes.length;
            short mode1 = mostInterferes.mode;
            x = baseX + style.getX(textWidth, interferes);
            width = baseY + style.getY(textHeight, interferes);
            y = x + textWidth;
            height = width;
            // Passing depth -1 means the blocker relocates without displacing anything itself.
            if (!mostInterferes.handleEvent(id, g, -1)) {
                // restore coords and box position
                mostInterferes.x = x1;
                mostInterferes.width = width1;
                mostInterferes.y = y1;
                mostInterferes.height = height1;
                mostInterferes.offset = offs1;
                mostInterferes.length = len1;
                mostInterferes.mode = mode1;
                // Puts the blocker back into the placed state it had before.
                mostInterferes.enabled = false;
                mostInterferes.selected = true;
            } else {
                placed = true;
                stealSuccess = true;
            }
            // The final argument is true only when the blocker could not be moved.
            g.swapLabel(this, mostInterferes, id, !placed);
        }
        if (!placed) {
            x = baseX;
            width = baseY;
            y = x + textWidth;
            height = width;
            return false;
        }
        enabled = false;
        g.hideDuplicates(id, label);
        if (!stealSuccess) {
            // After a successful displacement, swapLabel has already handled this label, so it is
            // not placed again.
            g.placeLabel(this);
        }
        // Store real offset and length of occupied space
        offset = x;
        // Stores the left edge and the vertical anchor plus half the text height.
        length = width + textHeight / 2;
        mode = 0;
        return true;
    }

    public final boolean isInteractive() {
        // Single-position styles such as CENTER_FIX are never displaced, because findCollision
        // treats them as blocking.
        return (style.getCount() > 1);
    }
}
