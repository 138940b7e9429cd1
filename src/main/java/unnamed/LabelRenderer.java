/*
 * Draws map feature labels onto a Graphics, either as horizontal text with a device Font or as
 * rotated strokes with a FontTable laid along each label's segment. update lets the base layer
 * refresh, then, under MapLayer.LOCK, builds a FeatureIterator from the base iterator, the cache
 * store, the label source, the alignment, the spacing and font-derived metrics. render takes the
 * same lock, walks that iterator once and sets it back to null, so each update feeds at most one
 * render pass. The setters change values that are only read when the next update builds the
 * iterator.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A map layer for drawing labels on top of a map.
 *
 */
public final class LabelRenderer extends MapLayer {

    /** the color used for the labels */
    private final int color;
    /** true if labels are drawn with a Hershey font, which allows rotated texts */
    private final boolean useHershey;
    /** the font used for the labels */
    private final Font font;
    /** Hershey font */
    private final FontTable hersheyFont;

    /**
     * Cache store taken from the resources and handed to each FeatureIterator built in update.
     */
    private final CacheStore style;

    /** spacing passed to the label filter */
    short spacing = 10;

    private boolean visible3 = true;

    /** label attribute which will be shown for each label */
    private LabelFormatter labelSource;

    /** label alignment */
    IndexTable alignment;

    /**
     * Placed-label iterator built by update and consumed by render; null means there is nothing to
     * draw. It is only read and written while holding MapLayer.LOCK.
     */
    private AbstractDataSource filter2;

    /**
     * Device-font variant: a null font falls back to the default font, and the label source reads
     * the member named by label from the type found via name2.
     */
    public LabelRenderer(final GeoDatabase geodata,
                         final String parent,
                         final String type,
                         final LookupTable resources,
                         final String label,
                         final int rgb,
                         final Font font) {

        super(geodata, parent, type, resources);

        useHershey = false;

        if (useHershey) {
            throw new Error("Only Hershey fonts are supported for rotated texts");
        }

        super.enabled = false;

        this.color = rgb;
        this.font = font != null ? font : Font.getDefaultFont();
        this.hersheyFont = null;
        this.style = resources.getCacheStore();
        this.labelSource =
            new ClassCodeAttribute(super.data.findType(name2).indexOfMember(label));
        this.alignment = IndexTable.TABLE_A;
    }

    /**
     * Stroke-font variant: font is left null, so render never calls setFont and draws every label
     * through the FontTable path.
     */
    public LabelRenderer(final GeoDatabase geodata,
                         final String parent,
                         final String type,
                         final LookupTable resources,
                         final String label,
                         final int rgb,
                         final FontTable font) {

        super(geodata, parent, type, resources);

        useHershey = true;
        if (!useHershey) {
            throw new Error("Hershey fonts only supported for rotated texts");
        }

        super.enabled = false;

        this.color = rgb;
        this.hersheyFont = font;
        this.font = null;
        this.style = resources.getCacheStore();
        this.labelSource =
            new ClassCodeAttribute(super.data.findType(name2).indexOfMember(label));
        this.alignment = IndexTable.TABLE_A;
    }

    /**
     * Updates the spatial map data which will be used in the next render
     * call.
     *
     * @param resets      true for a full update of all map data objects
     * @param landscape   the spatial map (landscape)
     * @param listener    an optional update progress listener
     */
    public final void update(boolean resets,
                             final GeoMap landscape,
                             final ResultListener listener) {

        // Cleared before the base update so that a render running meanwhile finds null and draws
        // nothing rather than an iterator built for the previous data.
        synchronized (MapLayer.LOCK) {
            filter2 = null;
        }
        super.update(resets, landscape, listener);
        // When the base layer is not paintable, filter2 stays null and render returns at once.
        if (!super.paintable) {
            return;
        }

        synchronized (MapLayer.LOCK) {
            try {
                // A full reset or a missing base iterator also leaves filter2 null, so labels
                // reappear only after a later non-reset update.
                if (resets || this.iterator == null) {
                    return;
                }

                // Ascent and baseline for the iterator: with a stroke font of size 20 they are 20
                // and (20<<3)/10 = 16; with a device font of height 20 they are 14 and 10.
                short ascent = hersheyFont != null ?
                                    (short) hersheyFont.getSize() :
                                	(short) (font.getHeight() * 7 / 10);

                short baseline = hersheyFont != null ? 
                                 (short) ((hersheyFont.getSize() << 3) / 10) :
                                 (short) (font.getHeight() * 5 / 10);

                filter2 = new FeatureIterator(this.iterator,
                                             this.style,
                                             labelSource,
                                             this.alignment,
                                             spacing,
                                             ascent,
                                             baseline,
                                             this.projection,
                                             useHershey); 
            } catch (ServiceException se) {
                // The failure is logged and rethrown as an Error, so it escapes update, with
                // filter2 still null.
                Logger.error("failed to setup label filter", se);
                throw new Error(se.getMessage());
            }
        }
    }

    /**
     * Renders the map layer onto the given graphics.
     *
     * @param painter   the map graphics
     * @param ignored   the map cursor (unused for rendering)
     */
    public final void render(final Graphics painter,
                             final AbstractCursor ignored) {

        synchronized (MapLayer.LOCK) {
            if (filter2 == null) {
                return;
            }
            
            try {
                // Color and font are set once for the whole pass rather than per label.
                painter.setColor(this.color);
                if (this.font != null) {
                    painter.setFont(this.font);
                }
                if (useHershey) {
                    // pad 1 picks a vertical fraction of one half below, and spacing 0 centres
                    // each label horizontally on its anchor.
                    hersheyFont.pad = 1;  // center
                    hersheyFont.spacing = 0;
                }
                while (this.filter2.hasData()) {
                    SortedNode placemark =
                        (SortedNode) filter2.getSource();
                    String text = placemark.label;

                    if (useHershey) {
                        // determine text orientation
                        int dx = placemark.sortKey - placemark.priority;
                        int dy = placemark.weight - placemark.depth;
                        int l;
                        if ((l = FixedMath.toInt(FixedMath.quickSqrt((long) dx * dx + (long) dy * dy))) != 0) {
                            int cos = (dx << 16) / l;
                            int sin = (dy << 16) / l;
                            hersheyFont.baseline = cos;
                            hersheyFont.descent = sin;

                            // The segment midpoint is both the text anchor and the centre of
                            // rotation.
                            int px = (placemark.priority + placemark.sortKey) / 2;
                            int py = (placemark.depth + placemark.weight) / 2;

                            // display text as a series of lines
                            int xPos = px;
                            int xAlignOffset = 0;
                            int yAlignOffset = 0;
                            // Rotation is skipped only when the stored cosine equals 1, so a
                            // horizontal segment (cos 65536) still goes through the rotation step.
                            boolean transform =
                                hersheyFont.baseline != 1;
                            if (transform) {
                                xAlignOffset = px;
                                yAlignOffset = py;
                            }

                            // compute top left placement
                            int vc;
                            // vc is the fraction of the glyph height, in 16.16, by which the text
                            // is raised above the anchor: 0, one half, one quarter or the full
                            // height.
                            switch (hersheyFont.pad) {
                                case 0 :
                                    vc = 0;
                                    break;

                                case 1 :
                                    vc = 32768;
                                    break;

                                case 2 :
                                    vc = 16384;
                                    break;

                                case 3 :
                                    vc = 65536;
                                    break;

                                default :
                                    vc = 0;
                                    break;
                            }

                            // Both factors are shifted down by 8 first so the product stays in int
                            // range. With vc 32768, vScale 65536 and a glyph height of 20: 128 *
                            // (256 * 20) >> 16 = 10, so yTop is py - 10.
                            int yTop = py -
                              ((vc >> 8) * ((hersheyFont.vScale >> 8) *
                                                (hersheyFont.maxY -
                                                 hersheyFont.minY)) >> 16);

                            // The total width is needed only to shift the start: spacing 0 centres
                            // the text on px, any other value except 1 ends it at px, and 1 starts
                            // it at px.
                            if (hersheyFont.spacing != 1) {
                                int pixelWidth = 0;
                                for (int i = 0; i < text.length(); i++) {
                                    // get the array number of the glyph
                                    int glyphNum = text.charAt(i) - 32;

                                    // if this is not a defined glyph,
                                    // use glyph 0 instead
                                    if (glyphNum >= hersheyFont.glyphCount) {
                                        // Glyph index is the character code minus 32; codes at or
                                        // beyond glyphCount fall back to glyph 0.
                                        glyphNum = 0;
                                    }

                                    // increment the pixel width by the
                                    // window of the character
                                    pixelWidth += (hersheyFont.maxRight[glyphNum] - hersheyFont.minLeft[glyphNum]) * hersheyFont.hScale >> 16;
                                }

                                if (hersheyFont.spacing == 0) {
                                    xPos = px - pixelWidth / 2;
                                } else {
                                    xPos = px - pixelWidth;
                                }
                            }

                            // now walk through each character of the string
                            // and draw it
                            for (int i = 0; i < text.length(); i++) {
                                // get the array number of the glyph
                                int glyphNum = text.charAt(i) - 32;

                                // if this is not a defined glyph, use glyph 0 instead
                                if (glyphNum >= hersheyFont.glyphCount) {
                                    // The same glyph lookup as in the width pass, so the measured
                                    // and drawn advances match.
                                    glyphNum = 0;
                                }

                                // now we have the array number of the glyph
                                // to write, so we write it
                                char[] tempXPlot =
                                    hersheyFont.xChars[glyphNum];
                                char[] tempYPlot =
                                    hersheyFont.yChars[glyphNum];
                                int charPoints =
                                    hersheyFont.xChars[glyphNum].length;

                                // now walk through each of the glyph
                                // elements and draw it
                                int lastX = 0;
                                int lastY = 0;
                                boolean lift = true;
                                // Stroke points start at index 1; an x value of ' ' lifts the pen,
                                // so the next point begins a new polyline without a line joining
                                // it to the previous one.
                                for (int i2 = 1; i2 < charPoints; i2++) {
                                    if (tempXPlot[i2] == ' ') {
                                        lift = true;
                                    } else {
                                        // first put the glyph onto the
                                        // string's baseline
                                        int dispX = xPos +
                                                ((tempXPlot[i2] -
                                          hersheyFont.minLeft[glyphNum]) *
                                          hersheyFont.hScale >> 16);
                                        // Glyph coordinates are offset by the glyph's left edge
                                        // and the font's minY, then scaled by the 16.16 factors.
                                        int dispY = yTop +
                                                ((tempYPlot[i2] - hersheyFont.minY) *
                                          hersheyFont.vScale >> 16);

                                        if (transform) {
                                            // now apply the rotation
                                            int di = dispX - xAlignOffset;
                                            int dj = dispY - yAlignOffset;
                                            // Rotates the offset from the anchor by cos and sin,
                                            // adding 32768 to round before the shift. With di 10,
                                            // dj 0, cos 39321 and sin 52428, the offsets become
                                            // 425978 >> 16 = 6 and 557048 >> 16 = 8.
                                            dispX = xAlignOffset +
                                                    (di * hersheyFont.baseline -
                                                     dj * hersheyFont.descent +
                                              32768 >> 16);
                                            dispY = yAlignOffset +
                                                    (di * hersheyFont.descent +
                                                     dj * hersheyFont.baseline +
                                              32768 >> 16);
                                        }

                                        // draw the line
                                        if (!lift) {
                                            // A line is drawn only when an earlier point of the
                                            // same stroke exists.
                                            painter.drawLine(lastX, lastY, dispX,
                                             dispY);
                                        }
                                        lift = false;
                                        lastX = dispX;
                                        lastY = dispY;
                                    }
                                }
                                // now increment the pixel width by the
                                // window of the character
                                xPos +=
                                        (hersheyFont.maxRight[glyphNum] -
                                         hersheyFont.minLeft[glyphNum]) *
                                        hersheyFont.hScale >> 16;
                            }
                        }
                    } else {
                        // Device-font labels are drawn horizontally, anchored bottom-left at the
                        // left coordinate and half of y below depth, and only for placemarks whose
                        // visible flag is false.
                        int xPos = placemark.priority;
                        int yPos = placemark.depth + placemark.y / 2;
                        if (!placemark.visible) {
                            painter.drawString(text, xPos, yPos,
                                                     Graphics.BOTTOM |
                                                     Graphics.LEFT);
                        }
                    }
                }

            } catch (ServiceException se) {
                Logger.error("Failed to draw labels", se);
            }
            // Cleared after the pass, including after a ServiceException, so another update is
            // needed before labels are drawn again.
            filter2 = null;
        }
    }

    /**
     * Read only when update builds the label iterator, so the change shows after the next
     * non-reset update.
     */
    public final void setSpacing(final short spacing) {
        this.spacing = spacing;
    }

    /**
     * Replaces the label source set by the constructor; a null value is passed on unchanged to the
     * next iterator.
     */
    public final void setLabelSource(final LabelFormatter labelSource) {
        this.labelSource = labelSource;
    }

    /**
     * Replaces the default IndexTable.TABLE_A alignment for iterators built from the next update
     * on.
     */
    public final void setAlignment(final IndexTable alignment) {
        this.alignment = alignment;
    }

}
