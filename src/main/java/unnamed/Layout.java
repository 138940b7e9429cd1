/*
 * Flows widgets into rows of a fixed line width, keeping them in one array with cumulative row end
 * indices. addItem places each item after the previous one and splits off an overflowing remainder
 * through findChild. endRow closes the open row and aligns it, unless pendingRow defers that to
 * layout, which treats Widget.EMPTY entries as column separators. Changes end in invalidate, which
 * resets cacheState and notifies the listener.
 */
package unnamed;

public final class Layout {

    Widget[] items;
    /**
     * rowEnds[i] is the exclusive end of row i in items, so row i starts at rowEnds[i-1]. The last
     * row is the open one being filled.
     */
    private short[] rowEnds;
    short[] rowHeights;
    short cacheState;
    int itemCount = 0;
    public int rowCount = 1;
    private short lineWidth;
    /**
     * -1 aligns rows as they end. A row index defers that row and later ones to layout and stops
     * addItem from positioning items.
     */
    short pendingRow = -1;
    private TextStyle provider;
    ResultListener listener;

    // Divides a by b, returning the quotient in 32.32 fixed point.
    public static long fixedDivide(long a, long b) {
        // Example: 1/2 has quotient 0 and remainder 1, giving (1 << 32) / 2, which is 0.5 in
        // 32.32. Remainders of 2^31 or more shift in two 16-bit steps so that r << 32 cannot
        // overflow.
        long r = (long) a % b;
        return ((a / b) << 32) + ((Math.abs(r) < 0x80000000L ? ((r << 32) / b) : ((r << 16) / b) << 16));
    }

    public Layout(short lineWidth, TextStyle provider) {
        this.lineWidth = lineWidth;
        this.items = new Widget[20];
        rowEnds = new short[10];
        rowHeights = new short[10];
        this.provider = provider;
        cacheState = 0;
        listener = null;
    }

    public final int getRowSize(int i) {
        return (i == 0) ? rowEnds[0] : rowEnds[i] - rowEnds[i - 1];
    }

    public final Widget getItem(int row, int index) {
        return (row == 0) ? items[index] : items[rowEnds[row - 1] + index];
    }

    public final void addItem(Widget item) {
        while (true) {
            Widget item2;
            int i, j, availWidth;
            item2 = null;
            if (pendingRow < 0) {
                // Free space is the full line for an empty row, else lineWidth minus the last
                // item's right end, getX plus getY. getY acts as the horizontal extent throughout.
                if ((j = getRowSize(rowCount - 1)) == 0) {
                    i = lineWidth;
                } else {
                    Widget item1 = getItem(rowCount - 1, j - 1);
                    i = lineWidth - (item1.getX() + item1.getY());
                }
                availWidth = i;
                // Items with different horizontal alignment are not placed in the same row.
                if (getRowSize(rowCount - 1) > 0
                        && items[itemCount - 1].getAlignH() != item.getAlignH()) {
                    endRow();
                    availWidth = lineWidth;
                }
                // If the item is too wide and findChild gives no remainder on a partly filled row,
                // the item moves to a fresh row and is split only if it is still wider than the
                // line.
                if (item.getY() > availWidth
                        && (item2 = item.findChild(availWidth, provider, availWidth == lineWidth)) == null
                        && availWidth < lineWidth) {
                    endRow();
                    if (item.getY() > lineWidth)
                        item2 = item.findChild(lineWidth, provider, true);
                }
                item.setX((short)
                        ((getRowSize(rowCount - 1) == 0) ? 0
                              : items[itemCount - 1].getX() + items[itemCount - 1].getY()));
            }
            if (itemCount == items.length) {
                // Grows by half plus one, for example from 20 to 31.
                Widget[] items2 = new Widget[items.length * 3 / 2 + 1];
                System.arraycopy(items, 0, items2, 0, items.length);
                items = items2;
            }
            items[itemCount++] = item;
            rowEnds[rowCount - 1]++;
            // A remainder from findChild goes onto a new row in the next pass of the loop.
            if (item2 == null) {
                break;
            }
            endRow();
            item = item2;
        }
    }

    public final void endRow() {
        rowEnds[rowCount - 1] = (short) itemCount;
        int j = getRowSize(rowCount - 1);
        short maxWidth = 0;
        short maxHeight = 0;
        short i = 0;
        Widget item;
        for (int k = 0; k < j; k++) {
            item = getItem(rowCount - 1, k);
            short s;
            if ((s = item.getWidth()) > maxWidth) {
                maxWidth = s;
            }
            if ((s = item.getHeight()) > maxHeight) {
                maxHeight = s;
            }
            // Sums the item extents. The largest getWidth becomes the row height (10 if all are
            // zero), and the largest getHeight goes to alignRow.
            i += item.getY();
        }
        if (maxWidth == 0) {
            maxWidth = 10;
        }
        rowHeights[rowCount - 1] = (short) Math.max(
                rowHeights[rowCount - 1], maxWidth);
        if (pendingRow == -1 && j > 0) {
            alignRow(rowCount - 1, j - 1, i, 0, lineWidth, maxWidth, maxHeight);
        }
        if (rowCount == rowEnds.length) {
            short[] rowEnds2 = new short[rowEnds.length * 3 / 2 + 1];
            System.arraycopy(rowEnds, 0, rowEnds2, 0, rowEnds.length);
            rowEnds = rowEnds2;
            short[] rowHeights2 = new short[rowEnds.length];
            System.arraycopy(rowHeights, 0, rowHeights2, 0, rowHeights.length);
            rowHeights = rowHeights2;
        }
        rowEnds[rowCount] = rowEnds[rowCount - 1];
        rowHeights[rowCount] = 0;
        rowCount++;
        invalidate();
    }

    private int alignRow(int row, int itemIndex, int width, int minAvail,
            int maxAvail, short baseline, short height) {
        byte h = getItem(row, itemIndex).getAlignH();
        int currentAvail;
        int currentX;
        if ((currentAvail = maxAvail - minAvail - width) < 0)
            currentAvail = 0;
        // Alignment 0 leaves the free space on the right, 1 splits it and any other value
        // right-aligns. Example: span 0 to 100, one item of extent 40 with alignment 1 gives 60
        // free, currentX 70 and the item at x 30.
        currentX = h == 0 ? (short) (maxAvail - currentAvail) : h == 1 ? (short) (maxAvail
              - currentAvail / 2)
              : (short) maxAvail;
        for (; itemIndex >= 0; itemIndex--) {
            Widget item;
            if ((item = getItem(row, itemIndex)) == Widget.EMPTY)
                return itemIndex - 1;
            short s;
            // Items are placed right to left, never left of minAvail or below 0, and each is laid
            // out with the width left up to currentX.
            if ((s = (short) Math.max(currentX - item.getY(), minAvail)) < 0) {
                s = 0;
            }
            item.setX(s);
            item.layout((short)
                    Math.min(currentX - s, item.getY()),
                    baseline, height);
            currentX = s;
        }
        return -1;
    }

    public final void layout(short anchor) {
        int currentWidth;
        IntList columnWidths = new IntList();
        int i = rowCount - 1;
        Widget item = null;
        // Covers the closed rows from pendingRow up to rowCount - 2, so pendingRow must be a valid
        // row index here.
        short[] heights = new short[i - pendingRow];
        int k;
        for (k = pendingRow; k < i; k++) {
            currentWidth = 0;
            int currentHeight = getRowSize(k);
            int iPart = 0;
            int j1 = 0;
            int heightPart = 10;
            short s1 = 0;
            for (int index = 0; index < currentHeight; index++) {
                // A column's width is the largest sum of item extents that any row gives it before
                // its separator. Items after a row's last separator do not count.
                if ((item = getItem(k, iPart++)) == Widget.EMPTY) {
                    if (columnWidths.size < j1 + 1) {
                        columnWidths.add(currentWidth);
                    } else {
                        int l2 = Math.max(columnWidths.items[j1], currentWidth);
                        columnWidths.items[j1] = l2;
                    }
                    currentWidth = 0;
                    j1++;
                    continue;
                }
                short w = 0;
                if ((w = item.getWidth()) > heightPart) {
                    heightPart = w;
                }
                short h;
                if ((h = item.getHeight()) > s1) {
                    s1 = h;
                }
                currentWidth = (short) (currentWidth + item.getY());
            }
            rowHeights[k] = (short) Math.max(rowHeights[k], heightPart);
            heights[k - pendingRow] = s1;
        }
        int totalWidth = 0;
        for (k = 0; k < columnWidths.size; k++) {
            totalWidth += columnWidths.items[k];
        }
        int pad = (short) 3;
        // Columns sit 3 apart, or pack with no gap from x 0 if they do not fit. Example: lineWidth
        // 100 and columns of 20 and 30 leave 97, and anchor 1 starts at (97 - 50) / 2 = 23.
        currentWidth = lineWidth - pad * (columnWidths.size - 1);
        int x = 0;
        if (totalWidth > currentWidth) {
            pad = 0;
        } else {
            x = anchor == 0 ? 0
                  : anchor == 1 ? (currentWidth - totalWidth) / 2
                  : currentWidth - totalWidth;
        }
        for (int rowItem = pendingRow; rowItem < i; rowItem++) {
            int j1 = getRowSize(rowItem);
            int k1 = 0;
            int column = 0;
            int fix = x;
            short xPart = 0;
            int minWidth = 1;
            while (k1 < j1) {
                Widget item2 = getItem(rowItem, k1++);
                if (item2 == Widget.EMPTY) {
                    int i2 = fix + columnWidths.items[column];
                    // minWidth stays 1 until an item follows a separator, so empty columns are
                    // skipped. k1 - 2 is the item just before the separator.
                    if (minWidth == 0) {
                        // The last column of a row is clipped to lineWidth when it starts inside
                        // the line but would run past it.
                        if (k1 == j1 && i2 > lineWidth && fix < lineWidth) {
                            i2 = lineWidth;
                        }
                        alignRow(rowItem, k1 - 2, xPart, fix, i2,
                                rowHeights[rowItem], heights[rowItem - pendingRow]);
                    }
                    xPart = 0;
                    fix = i2 + pad;
                    column++;
                    minWidth = 1;
                    continue;
                }
                minWidth = 0;
                xPart += item2.getY();
            }
        }
        pendingRow = -1;
        invalidate();

    }

    final void invalidate() {
        cacheState = -1;
        if (listener != null)
            listener.event(DataLoader.dataEvent, "size changed event", null,
                    null);
    }

    /**
     * Maps each Field's interned title to its handler, in item order.
     */
    public final PropSet collectProperties() {
        PropSet set = new PropSet();
        for (int i = 0; i < itemCount; i++)
            if (items[i] instanceof Field) {
                Field field = (Field) items[i];
                set.addProperty(field.title.intern(),
                        field.getHandler());
            }
        return set;
    }

    private Layout() {
    }

}
