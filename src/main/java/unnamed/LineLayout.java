/*
 * Flows ScreenItems into lines of a fixed width, keeping all items in one flat array and the
 * cumulative item count of each line in lineEnds. append places each item after the previous one,
 * splits too-wide items with createOverflow and opens a new line when the item's state changes.
 * endLine measures the finished line, aligns it through alignRow and opens an empty one. While
 * rebuildFrom is at least 0, append only stores items, and justifyLines later positions those
 * lines as columns separated by ScreenItem.EMPTY items. Every layout change ends in invalidate,
 * which resets the cached values and notifies the listener.
 */
package unnamed;

public final class LineLayout {
  /**
   * Starts at 1 because the last line is always the open one being filled.
   */
  public int lineCount;
  ResultListener listener;
  /** The current content width */
  int width;
  int itemCount;
  ScreenItem[] items;
  /**
   * Cumulative: lines of 3 and 2 items give {3, 5}, so line i holds items[lineEnds[i-1]] up to
   * items[lineEnds[i]-1].
   */
  int[] lineEnds;
  int[] lineHeights;
  private StyleStack styles;
  /**
   * -1 selects normal flow; otherwise it is the first line that justifyLines will lay out, and
   * append skips positioning.
   */
  int rebuildFrom;
  int cachedIndex;
  /** Sum of the line heights, or -1 when it must be computed again. */
  int totalHeight = -1;

  /**
   * Leaves every array null; only the other constructor makes the layout usable.
   */
  public LineLayout() {
  }

  public LineLayout(int width, StyleStack styles) {
    itemCount = 0;
    lineCount = 1;
    rebuildFrom = -1;
    this.width = width;
    items = new ScreenItem[20];
    lineEnds = new int[10];
    lineHeights = new int[10];
    this.styles = styles;
    cachedIndex = 0;
    listener = null;
  }

  public final int lineItemCount(int line) {
    if (line == 0) {
      return lineEnds[0];
    }
    return lineEnds[line] - lineEnds[line - 1];
  }

  public final ScreenItem itemAt(int line, int index) {
    if (line == 0) {
      return items[index];
    }
    return items[lineEnds[line - 1] + index];
  }

  public final void append(ScreenItem newItem) {
    ScreenItem item = newItem;
    while (true) {
      if (rebuildFrom < 0) {
        int prevCount = lineItemCount(lineCount - 1);
        int availableWidth;
        if (prevCount == 0) {
          availableWidth = width;
        } else {
          ScreenItem last = itemAt(lineCount - 1, prevCount - 1);
          // The room left is measured from the right edge of the line's last item: width 100 and a
          // last item at x 40, width 30 leave 30.
          availableWidth = width - (last.getX() + last.getWidth());
        }
        // A change of state (the alignment mode that alignRow reads) always starts a new line, so
        // each line keeps a single alignment.
        if (lineItemCount(lineCount - 1) > 0
          && items[itemCount - 1].getState() != item.getState()) {
          endLine();
          availableWidth = width;
        }
        ScreenItem overflow = null;
        if (item.getWidth() > availableWidth) {
          // The last argument is true only when the line is empty, so the full width is on offer.
          // A returned item is placed on the following line by the loop below.
          overflow = item.createOverflow(
            availableWidth, styles, availableWidth == width);
          // If nothing could be split from a partly filled line, the item moves to a new line and
          // is split at full width only if it is wider than the whole line.
          if (overflow == null && availableWidth < width) {
            endLine();
            if (item.getWidth() > width) {
              overflow = item.createOverflow(width, styles, true);
            }
          }
        }
        // setX receives 0 on an empty line, else the previous item's getX() plus getWidth().
        if (lineItemCount(lineCount - 1) == 0) {
          item.setX(0);
        } else {
          ScreenItem previous = items[itemCount - 1];
          item.setX(previous.getX() + previous.getWidth());
        }
        if (itemCount == items.length) {
          // Grows by half plus one, e.g. 20 slots become 31.
          ScreenItem[] grown = new ScreenItem[items.length * 3 / 2 + 1];
          System.arraycopy(items, 0, grown, 0, items.length);
          items = grown;
        }
        items[itemCount++] = item;
        lineEnds[lineCount - 1]++;
        if (overflow == null) {
          return;
        }
        // The remainder starts a new line and goes through the same placement on the next pass.
        endLine();
        item = overflow;
      } else {
        // Rebuild mode stores the item without setting x; justifyLines positions it later.
        if (itemCount == items.length) {
          ScreenItem[] grown = new ScreenItem[items.length * 3 / 2 + 1];
          System.arraycopy(items, 0, grown, 0, items.length);
          items = grown;
        }
        items[itemCount++] = item;
        lineEnds[lineCount - 1]++;
        return;
      }
    }
  }

  final void measureLine(int line, int[] result) {
    int itemCountInLine = lineItemCount(line);
    int maxEdge = 0;
    int maxRight = 0;
    int totalWidth = 0;
    for (int i = 0; i < itemCountInLine; i++) {
      ScreenItem item = itemAt(line, i);
      maxEdge = Math.max(item.getHeight(), maxEdge);
      maxRight = Math.max(item.getBaseline(), maxRight);
      totalWidth += item.getWidth();
    }
    // result[0] is the tallest item height, or 10 for an empty or zero-height line; result[1] is
    // the largest baseline; result[2] is the summed width.
    result[0] = maxEdge != 0 ? maxEdge : 10;
    result[1] = maxRight;
    result[2] = totalWidth;
  }

  /** The summed width of the items of a line. */
  final int lineWidth(int line) {
    int[] lineMetrics = new int[3];
    measureLine(line, lineMetrics);
    return lineMetrics[2];
  }

  final byte kindAt(int index) {
    return items[index].getKind();
  }

  public final void endLine() {
    int[] lineMetrics = new int[3];
    measureLine(lineCount - 1, lineMetrics);
    // Keeps the larger of any height already recorded for the line and the measured one.
    lineHeights[lineCount - 1] = Math.max(
      lineHeights[lineCount - 1], lineMetrics[0]);
    int lineLength = lineItemCount(lineCount - 1);
    // Alignment happens only in normal flow and only for a non-empty line; it starts from the last
    // item and uses the full width.
    if (rebuildFrom == -1 && lineLength > 0) {
      alignRow(
        lineCount - 1, lineLength - 1, lineMetrics[2],
        0, width, lineMetrics[0], lineMetrics[1]);
    }
    if (lineCount == lineEnds.length) {
      int[] grownEnds = new int[lineEnds.length * 3 / 2 + 1];
      System.arraycopy(lineEnds, 0, grownEnds, 0, lineEnds.length);
      lineEnds = grownEnds;
      // Sized from the already grown lineEnds, so both arrays keep the same length.
      int[] grownHeights = new int[lineEnds.length];
      System.arraycopy(lineHeights, 0, grownHeights, 0, lineHeights.length);
      lineHeights = grownHeights;
    }
    // The new line starts empty, so its cumulative end equals the previous line's.
    lineEnds[lineCount] = lineEnds[lineCount - 1];
    lineHeights[lineCount] = 0;
    lineCount++;
    invalidate();
  }

  /**
   * Positions the items of a line from itemIndex back to the previous
   * separator, right to left, aligned by the item's alignment within
   * [minLeft, availableRight]. Returns the index before the separator, or -1.
   */
  final int alignRow(int lineIndex, int itemIndex, int totalGap,
                     int minLeft, int availableRight, int maxEdge, int maxRight) {
    byte state = itemAt(lineIndex, itemIndex).getState();
    // bias is the free space. State 0 sets pos to minLeft plus totalGap (left-aligned), state 1
    // centres, and any other state aligns right. Example: minLeft 0, right 100, items 60 wide give
    // bias 40 and end positions 60, 80 or 100.
    int bias = Math.max(availableRight - minLeft - totalGap, 0);
    int pos = state == 0
      ? availableRight - bias
      : state == 1
      ? availableRight - bias / 2
      : availableRight;
    // Walks from the right, so each item ends where the one after it begins; it stops at an EMPTY
    // separator and returns the index before it.
    for (int ii = itemIndex; ii >= 0; ii--) {
      ScreenItem item = itemAt(lineIndex, ii);
      if (item == ScreenItem.EMPTY) {
        return ii - 1;
      }
      int newRight = Math.max(pos - item.getWidth(), minLeft);
      if (newRight < 0) newRight = 0;
      item.setX(newRight);
      // The width actually granted, which is smaller than the item's width when the left clamp
      // moved it.
      int hint = Math.min(pos - newRight, item.getWidth());
      item.onLayout(hint, maxEdge, maxRight);
      pos = newRight;
    }
    return -1;
  }

  /**
   * Lays out the lines from rebuildFrom up to the current line as columns
   * split by separator items, aligned according to the given mode.
   */
  final void justifyLines(int state) {
    // In the first pass, spaceBuffer[k] becomes the widest segment before the k-th separator over
    // all lines from rebuildFrom up to, but not including, the open last line. A segment after the
    // last separator of a line is not measured.
    IntList spaceBuffer = new IntList();
    int lastLineIndex = lineCount - 1;
    // Indexed relative to rebuildFrom; each slot holds that line's largest baseline.
    int[] lineMetrics = new int[lastLineIndex - rebuildFrom];
    for (int lineIndex = rebuildFrom; lineIndex < lastLineIndex; lineIndex++) {
      int segmentMetric = 0;
      int itemCountInLine = lineItemCount(lineIndex);
      int ii = 0;
      int spaceIndex = 0;
      // Starts at 10, the same minimum height that measureLine uses.
      int lineMax = 10;
      int lineMaxRight = 0;
      while (ii < itemCountInLine) {
        ScreenItem item = itemAt(lineIndex, ii++);
        if (item == ScreenItem.EMPTY) {
          if (spaceBuffer.size < spaceIndex + 1) {
            spaceBuffer.add(segmentMetric);
          } else {
            int oldSpaceSize = spaceBuffer.data[spaceIndex];
            int maxSpaceSize = Math.max(oldSpaceSize, segmentMetric);
            spaceBuffer.data[spaceIndex] = maxSpaceSize;
          }
          spaceIndex++;
          segmentMetric = 0;
        } else {
          lineMax = Math.max(item.getHeight(), lineMax);
          lineMaxRight = Math.max(item.getBaseline(), lineMaxRight);
          segmentMetric += item.getWidth();
        }
      }
      lineHeights[lineIndex] = Math.max(lineHeights[lineIndex], lineMax);
      lineMetrics[lineIndex - rebuildFrom] = lineMaxRight;
    }

    // Columns are 3 pixels apart unless their total width does not fit, in which case the gap
    // becomes 0 and the padding stays 0.
    int spaceSize = 3;
    int totalSpace = 0;
    for (int i = 0, length = spaceBuffer.size; i < length; i++) {
      totalSpace += spaceBuffer.data[i];
    }
    int gap = spaceBuffer.size - 1;
    // Example: columns 30, 40 and 20 with width 100 give 100 - 2*3 = 94 available for 90 of
    // content; state 1 then pads 2 on the left, any other non-zero state pads 4.
    int availableWidth = width - gap * spaceSize;
    int paddingLeft = 0;
    if (totalSpace > availableWidth) {
      spaceSize = 0;
    } else if (state != 0) {
      int paddingSize = availableWidth - totalSpace;
      paddingLeft = state == 1 ? paddingSize / 2 : paddingSize;
    }
    for (int lineIndex = rebuildFrom; lineIndex < lastLineIndex; lineIndex++) {
      int itemCountInLine = lineItemCount(lineIndex);
      int ii = 0;
      int spaceIndex = 0;
      int currentLineWidth = paddingLeft;
      int segmentStart = 0;
      boolean segmentEmpty = true;
      while (ii < itemCountInLine) {
        ScreenItem item = itemAt(lineIndex, ii++);
        if (item == ScreenItem.EMPTY) {
          int segmentWidth = spaceBuffer.data[spaceIndex];
          int total = currentLineWidth + segmentWidth;
          if (!segmentEmpty) {
            // ii has already moved past the separator, so ii - 1 is the separator and ii - 2 the
            // segment's last item.
            int segmentEnd = ii - 2;
            // A column closed by the line's final separator is clipped to the layout width when it
            // would overflow it.
            if (ii == itemCountInLine && total > width
              && currentLineWidth < width) {
              total = width;
            }
            // Aligns the segment inside its column: segmentStart is the segment's own width,
            // currentLineWidth the column's left edge and total its right edge.
            alignRow(
              lineIndex, segmentEnd, segmentStart, currentLineWidth, total,
              lineHeights[lineIndex],
              lineMetrics[lineIndex - rebuildFrom]);
          }
          segmentStart = 0;
          // The next column starts after the widest segment plus the gap, so columns line up
          // across all the lines.
          currentLineWidth = total + spaceSize;
          spaceIndex++;
          segmentEmpty = true;
        } else {
          segmentEmpty = false;
          segmentStart += item.getWidth();
        }
      }
    }
    // Returns the layout to normal flow for later appends.
    rebuildFrom = -1;
    invalidate();
  }

  final void invalidate() {
    // -1 drops the cached position and height; the listener hears of every layout change.
    cachedIndex = -1;
    totalHeight = -1;
    if (listener != null) {
      listener.event(null, null, null, null);
    }
  }

  public final UiNode findElement(String id) {
    try {
      // Linear scan that returns the first UiNode whose name equals id. With no match, the
      // Exception is thrown unchecked, and so is any Throwable from getName.
      for (int ii = 0; ii < itemCount; ii++) {
        if (items[ii] instanceof UiNode) {
          if (((UiNode) items[ii]).getName().equals(id)) {
            return (UiNode) items[ii];
          }
        }
      }
      throw new Exception("No element found with id " + id);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  final PropSet collectValues() {
    PropSet result = new PropSet();
    // Pairs each UiNode's name with its handler, in item order.
    for (int ii = 0; ii < itemCount; ii++) {
      if (items[ii] instanceof UiNode) {
        UiNode node = (UiNode) items[ii];
        result.add(node.getName(), node.getHandler());
      }
    }

    return result;
  }

  // Throws any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
