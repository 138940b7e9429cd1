/*
 * Draws a carousel of child widgets in a 30-pixel header split into three equal slots: the current
 * item sits in the middle, with its wrapped previous and next neighbours on either side. The
 * current child fills the area below the header. A swipe is driven by swipeStartTime, pendingIndex
 * and swipeLeft. For 300 ms each paint shifts the items by a growing offset, and the first paint
 * after that hides the old child, makes pendingIndex current and lays out again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarouselPanel extends ViewGroup
{
  public int currentIndex = 0;
  public int pendingIndex = 0;
  /**
   * Zero means no swipe is in progress; any other value is the millisecond time the swipe began,
   * compared against now on each paint.
   */
  public long swipeStartTime = 0L;
  public boolean swipeLeft = false;

  public final void paint(Graphics g)
  {
    if (this.items.size > 0)
    {
      int third = this.width / 3;
      int swipeOffset = 0;
      if (this.swipeStartTime > 0L)
      {
        long now = System.currentTimeMillis();
        if (now - this.swipeStartTime > 300L)
        {
          this.swipeStartTime = 0L;

          Widget3 oldItem = getChild(this.currentIndex);
          if (oldItem != null) {
            oldItem.setVisible(false);
          }

          this.currentIndex = this.pendingIndex;

          layout();

          AutomationProvider.getAutomation();
        } else {
          // The offset grows linearly up to one slot width. For example, width 240 gives third 80,
          // and 150 ms in gives 150 * 80 / 300 = 40 pixels, negated when not swiping left.
          swipeOffset = (int)(now - this.swipeStartTime) * third / 300;
          if (!this.swipeLeft)
            swipeOffset = -swipeOffset;
          layoutAt((short)0, (short)0, this.width, (short)30);
        }
      }

      // currentIndex can point past the last child after removals, so it is clamped for drawing.
      int index = this.currentIndex;
      if (index >= this.items.size) {
        index = this.items.size - 1;
      }
      Widget3 item;
      if ((item = getChild(index)) == null)
        return;
      Painter.drawButton(g, (short)0, (short)0, this.width, (short)30);

      if (this.swipeStartTime == 0L)
        Painter.drawFocusedButton(g, Painter.GRAY_150, (short)third, (short)0, (short)third, (short)30);

      if (this.height > 30) {
        Widget3 content = getChild(index);
        content.setWidth(this.width);
        content.setHeight((short)(this.height - 30));
        content.left = 0;
        content.top = 30;
        content.setVisible(true);
      }

      // This is the centre of the middle slot, e.g. 80 + 0 + 40 = 120 with third 80 and no swipe;
      // the neighbours use one slot less and one slot more.
      drawItem(g, item, third + swipeOffset + third / 2);

      int previous;
      // The previous index wraps around, e.g. (0 + 3 - 1) % 3 = 2. With a single item both
      // neighbours equal index and are skipped.
      if ((previous = (index + this.items.size - 1) % this.items.size) != index) {
        drawItem(g, getChild(previous), swipeOffset + third / 2);
      }

      int next;
      if ((next = (index + 1) % this.items.size) != index)
        drawItem(g, getChild(next), third + third + swipeOffset + third / 2);
    }
    super.paint(g);
  }

  private static void drawItem(Graphics g, Widget3 item, int centerX) {
    if (item.getIcon() == null)
    {
      // Anchor 65 is BASELINE | HCENTER, so the text is centred on centerX with its baseline at y
      // 22; icons use HCENTER | VCENTER instead.
      g.drawString(item.getName(), centerX, 22, 65);
      return;
    }

    g.drawImage(item.getIcon(), centerX, 15, 3);
  }

  public final void removeChild(Widget3 child) {
    // Removing the current child cancels any swipe and steps the index back one, but not below 0.
    if (child == getChild(this.currentIndex)) {
      this.swipeStartTime = 0L;
      this.currentIndex -= 1;
      if (this.currentIndex < 0) {
        this.currentIndex = 0;
      }
    }
    super.removeChild(child);
  }

  public final Widget3 getCurrent()
  {
    if (this.items.size == 0) {
      return null;
    }

    return getChild(this.currentIndex);
  }

  public final Widget3 getPending() {
    if (this.items.size == 0) {
      return null;
    }

    return getChild(this.pendingIndex);
  }

  public final String getSelectedLabel() {
    if (this.items.size == 0) return null;
    return getChild(Math.min(this.currentIndex, this.items.size - 1)).getName();
  }

  public final void select(String name) {
    for (int i = 0; i < this.items.size; i++) {
      if (getChild(i).getName().equals(name)) {
        getChild(this.currentIndex).setVisible(false);
        this.currentIndex = i;
        getChild(this.currentIndex).setVisible(true);
        return;
      }
    }
  }

  public final String getName() {
    Widget3 current;
    if ((current = getChild(this.currentIndex)) != null) {
      return current.getName();
    }

    return "";
  }
}
