/*
 * Lays out scene labels inside a rectangle. It collects visible labels and draws each one, then
 * sorts them and hands each still-unhidden one a placement attempt in sorted order, using tryMode.
 * Attempts call back into overlapsAny, placeLabel, hideDuplicates, isOutside and swapLabel. Labels
 * never placed are hidden afterwards. The dirty flag makes invalidate and layout run only once per
 * change.
 */
package unnamed;

public final class LabelLayout extends Visitor {
    /**
     * Labels taking part in the current pass; after setLabels their order is the sorted order, and
     * indices passed to callbacks refer to it.
     */
    final ObjectList visibleLabels = new ObjectList();

    /**
     * Labels accepted so far in this pass; new candidates are tested for overlap only against
     * these.
     */
    final ObjectList placedLabels = new ObjectList();

    private boolean dirty = true;

    /**
     * minX, minY, maxX and maxY bound the layout rectangle used by isOutside, isOutsideRect and
     * the duplicate-distance limit.
     */
    int minX;

    int minY;

    int maxX;

    int maxY;

    boolean viewOptimization = true;

    boolean strictlyInside = false;

    private int borderWidth = 0;

    private int borderHeight = 0;

    int labelCount = 0;

    int tryMode = 5;

    public final void visit(XmlNode node) {
        super.visit(node);
        tryMode = node.getInt("tryMode", tryMode);
        viewOptimization = node.getBoolean("viewOptimization", viewOptimization);
        // Turning strictlyInside on forces viewOptimization on, whatever the node says for it.
        boolean strict = node.getBoolean("strictlyInside", strictlyInside);
        strictlyInside = strict;
        if (strict) {
            viewOptimization = true;
        }
        borderWidth = node.getInt("borderWidth", borderWidth);
        borderHeight = node.getInt("borderHeight", borderHeight);
    }

    /**
     * Begin a pass to layout labels and mark them as hidden/visible.
     */
    private void setLabels(Sortable[] labels, int length) {
        Tile.heapSort(labels, length);
        // Writes the sorted order back into visibleLabels so later index-based callbacks see
        // sorted positions; only layout calls this, with length equal to the list size.
        System.arraycopy(labels, 0, visibleLabels.elements, 0, visibleLabels.size);
        for (int i = 0; i < length; i++) {
            SceneItem label;
            // A label whose enabled flag is already set has been hidden, for example by
            // hideDuplicates, and gets no placement attempt.
            if (((label = ((SceneItem) (visibleLabels.elements[i]))).enabled) == true) {
                continue;
            }
            label.handleEvent(i, this, tryMode);
        }
    }

    /**
     * Mark labels as dirty (i.e. require re-layout).
     */
    final void invalidate() {
        // Clearing happens only on the first call after a layout; repeated calls while dirty do
        // nothing.
        if (!dirty) {
            visibleLabels.clear();
            placedLabels.clear();
            dirty = true;
        }
    }

    /**
     * Perform layout of all invalidated labels.
     */
    final void layout() {
        if (dirty) {
            Sortable[] labels;
            placedLabels.clear();
            // With no visible labels the pass just clears placed labels and marks itself clean.
            if (visibleLabels.size != 0) {
                for (int i = 0; i < visibleLabels.size; i++) {
                    ((SceneItem) (visibleLabels.elements[i])).draw(this);
                }
                labels = new Sortable[visibleLabels.size];
                // Any positive borderWidth ends layout with an Error, and only when at least one
                // label is visible.
                if (borderWidth > 0) {
                    throw new Error("Border in labeler not supported on small devices!");
                }
                System.arraycopy(visibleLabels.elements, 0, labels, 0, visibleLabels.size);
                labelCount = visibleLabels.size;
                setLabels(labels, visibleLabels.size);
                // Labels not marked selected by placeLabel during the pass are hidden here by
                // setting enabled.
                for (int i = 0; i < visibleLabels.size; i++) {
                    SceneItem label = (SceneItem) (visibleLabels.elements[i]);
                    if (!label.selected) {
                        label.enabled = true;
                    }
                }
            }
            dirty = false;
        }
    }

    /**
     * Determine if two labels overlap.
     * This is used as part of the label positioning.
     * 
     * @return <tt>true</tt> if the labels overlap within
     * the layout space; <tt>false</tt> otherwise.
     */
    static boolean labelsOverlap(SceneItem label1, SceneItem label2) {
        // Each label is treated as a segment from (x, width) to (y, height), padded by half its
        // endRow plus one; for example, endRow 10 gives a pad of 6.
        int pad1 = label1.endRow / 2 + 1;
        int pad2 = label2.endRow / 2 + 1;
        // With visibility 1 the segment's horizontal ends are pulled in by the pad on each side.
        int shift1 = label1.visibility == 1 ? pad1 : 0;
        int shift2 = label2.visibility == 1 ? pad2 : 0;
        int pl1 = label1.x + shift1;
        int pw1 = label1.width;
        int pr1 = label1.y - shift1;
        int ph1 = label1.height;
        byte pv1 = label1.visibility;
        int l2 = label2.x + shift2;
        int w2 = label2.width;
        int r2 = label2.y - shift2;
        int h2 = label2.height;
        byte vis2 = label2.visibility;
        // Compare the whole bounding boxes first, then each pair of segments.
        if (DatasetRegistry.rectOverlaps(Math.min(pl1, pr1) - pad1, Math.min(pw1, ph1) - pad1,
        Math.max(pl1, pr1) + pad1,
        Math.max(pw1, ph1) + pad1,
        Math.min(l2, r2) - pad2,
        Math.min(w2, h2) - pad2,
        Math.max(l2, r2) + pad2,
        Math.max(w2, h2) + pad2)) {
            // visibility gives how many equal pieces each segment is cut into; a visibility of 0
            // skips the loops, so such a label never overlaps.
            int dx1 = pr1 - pl1;
            int dy1 = ph1 - pw1;
            int dx2 = r2 - l2;
            int dy2 = h2 - w2;
            for(int k1 = 0; k1 < pv1; k1++) {
                // Integer division splits the span; with dx1 100 and pv1 2, the pieces start at
                // offsets 0 and 50 and each covers 50.
                int sx1 = pl1 + dx1 * k1 / pv1;
                int sy1 = pw1 + dy1 * k1 / pv1;
                int ex1 = sx1 + dx1 / pv1;
                int ey1 = sy1 + dy1 / pv1;
                for(int k2 = 0; k2 < vis2; k2++) {
                    int sx2 = l2 + dx2 * k2 / vis2;
                    int sy2 = w2 + dy2 * k2 / vis2;
                    int ex2 = sx2 + dx2 / vis2;
                    int ey2 = sy2 + dy2 / vis2;
                    // The padded boxes of one piece from each label are compared; the first
                    // intersecting pair decides overlap.
                    if (DatasetRegistry.rectOverlaps(Math.min(sx1, ex1) - pad1, Math.min(sy1, ey1) - pad1,
                    Math.max(sx1, ex1) + pad1,
                    Math.max(sy1, ey1) + pad1,
                    Math.min(sx2, ex2) - pad2,
                    Math.min(sy2, ey2) - pad2,
                    Math.max(sx2, ex2) + pad2,
                    Math.max(sy2, ey2) + pad2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear scan, so cost grows with the number of labels already placed.
     */
    final boolean overlapsAny(SceneItem label) {
        for (int i = 0; i < placedLabels.size; i++) {
            if (labelsOverlap(label, (SceneItem) (placedLabels.elements[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selected flag set here is what keeps this label from being hidden at the end of layout.
     */
    final void placeLabel(SceneItem label) {
        label.selected = true;
        placedLabels.add(label);
    }

    /**
     * Hide the following labels with the same text unless they are far
     * enough from the label at the given index.
     */
    final void hideDuplicates(int index, String name) {
        int min;
        SceneItem first = (SceneItem) (visibleLabels.elements[index]);
        // The larger side of the layout rectangle caps how far apart duplicates must be.
        int max = Math.max(maxX - minX, maxY - minY);
        for (int i = index + 1; i < visibleLabels.size; i++) {
            SceneItem current;
            if ((current = ((SceneItem) (visibleLabels.elements[i]))).label.equals(name)) {
                // The smaller style priority of the two labels serves as a required distance; for
                // example, priorities 30 and 50 grow the first label's box by 30 on every side. A
                // later duplicate stays only if that distance is below the cap and it falls
                // outside the grown box.
                boolean keep = ((min = Math.min(first.style.getPriority(), current.style.getPriority())) < max
                                   && !DatasetRegistry.rectOverlaps(first.x - min,
                                           Math.min(first.width, first.height) - first.endRow / 2 - min,
                                           first.y + min,
                                           Math.max(first.width, first.height) + first.endRow / 2 + min,
                                           current.x,
                                           Math.min(current.width, current.height) - current.endRow / 2,
                                           current.y,
                                           Math.max(current.width, current.height) + current.endRow / 2)) ? true : false;
                if (keep == false) {
                    current.enabled = true;
                }
            }
        }
    }
    
    /**
     * Returns true if the point falls outside the layout rectangle.
     * 
     * @param x Device x coordinate
     * @param y Device y coordinate
     * @return <tt>true</tt> if the point is outside
     */
    final boolean isOutside(int x, int y) {
        // Strict comparisons mean a point lying exactly on the rectangle edge counts as outside.
        if (x > minX && x < maxX && y > minY && y < maxY) {
            return false;
        } else {
            return true;
        }
    }

    final boolean isOutsideRect(int x1, int y1, int x2, int y2) {
        // Only the x1/y1 corner is tested against the minimum and the x2/y2 corner against the
        // maximum, so callers must pass x1 <= x2 and y1 <= y2.
        if (x1 > minX && x2 < maxX && y1 > minY && y2 < maxY) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Swap a label with the label at the given index, and replace it
     * in the placed labels list if requested.
     */
    final void swapLabel(SceneItem oldLabel, SceneItem newLabel, int oldLabelId,
                                 boolean makeVisible) {
        int labelIndex = -1;
        for (int i = 0, size = visibleLabels.size; i < size; i++) {
            if (visibleLabels.elements[i] == oldLabel) {
                labelIndex = i;
                break;
            }
        }
        if (labelIndex == -1) {
            throw new Error("Internal Error: Label not found in labels list.");
        }
        // This is a true exchange only when newLabel sat at oldLabelId beforehand; whatever was at
        // oldLabelId is overwritten.
        visibleLabels.elements[labelIndex] = newLabel;
        visibleLabels.elements[oldLabelId] = oldLabel;
        if (!makeVisible) {
            return;
        }
        int plIndex = -1;
        for (int i = 0; i < placedLabels.size; i++) {
            if (placedLabels.elements[i] == oldLabel) {
                plIndex = i;
                break;
            }
        }
        if (plIndex == -1) {
            throw new Error("Internal Error: Label not found in placed labels list.");
        }
        // newLabel takes oldLabel's slot in the placed list, so later overlap tests use it
        // instead.
        placedLabels.elements[plIndex] = newLabel;
    }
}
