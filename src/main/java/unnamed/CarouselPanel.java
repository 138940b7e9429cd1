package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 30 px bar shows the current item in the middle third with its neighbours on either side. The
 * current item fills the area below the bar.
 */
public final class CarouselPanel extends ViewGroup
{
  public int currentIndex = 0;
  public int pendingIndex = 0;
  public long swipeStartTime = 0L;
  public boolean swipeLeft = false;

  public final void paint(Graphics paramGraphics)
  {
    if (this.items.size > 0)
    {
      int i = this.width / 3;
      int j = 0;
      if (this.swipeStartTime > 0L)
      {
        long l1 = System.currentTimeMillis();
        // A swipe animates for 300 ms. It then hides the old item and commits pendingIndex.
        if (l1 - this.swipeStartTime > 300L)
        {
          this.swipeStartTime = 0L;

          Widget3 localWidget32 = getChild(this.currentIndex);
          if (localWidget32 != null) {
            localWidget32.setVisible(false);
          }

          this.currentIndex = this.pendingIndex;

          layout();

          AutomationProvider.getAutomation();
        } else {
          // The offset grows linearly up to one third of the width. At width 240 and 150 ms
          // elapsed it is 40 px; its sign follows swipeLeft.
          j = (int)(l1 - this.swipeStartTime) * i / 300;
          if (!this.swipeLeft)
            j = -j;
          layoutAt((short)0, (short)0, this.width, (short)30);
        }
      }

      int k = this.currentIndex;
      // Clamps an index left past the end after removals.
      if (k >= this.items.size) {
        k = this.items.size - 1;
      }
      Widget3 localWidget3;
      if ((localWidget3 = getChild(k)) == null)
        return;
      Painter.drawButton(paramGraphics, (short)0, (short)0, this.width, (short)30);

      // The middle highlight appears only while no swipe is running.
      if (this.swipeStartTime == 0L)
        Painter.drawFocusedButton(paramGraphics, Painter.GRAY_150, (short)i, (short)0, (short)i, (short)30);

      if (this.height > 30) {
        Widget3 localWidget31 = getChild(k);
        localWidget31.setWidth(this.width);
        localWidget31.setHeight((short)(this.height - 30));
        localWidget31.left = 0;
        localWidget31.top = 30;
        localWidget31.setVisible(true);
      }

      drawItem(paramGraphics, localWidget3, i + j + i / 2);

      int m;
      // The previous index wraps around, e.g. (0 + 3 - 1) % 3 = 2. With a single item both
      // neighbours equal k and are skipped.
      if ((m = (k + this.items.size - 1) % this.items.size) != k) {
        drawItem(paramGraphics, getChild(m), j + i / 2);
      }

      int n;
      if ((n = (k + 1) % this.items.size) != k)
        drawItem(paramGraphics, getChild(n), i + i + j + i / 2);
    }
    super.paint(paramGraphics);
  }

  private static void drawItem(Graphics paramGraphics, Widget3 paramWidget3, int paramInt) {
    if (paramWidget3.getIcon() == null)
    {
      // Anchor 65 is HCENTER|BASELINE, and 3 below is HCENTER|VCENTER.
      paramGraphics.drawString(paramWidget3.getName(), paramInt, 22, 65);
      return;
    }

    paramGraphics.drawImage(paramWidget3.getIcon(), paramInt, 15, 3);
  }

  public final void removeChild(Widget3 paramWidget3) {
    // Removing the current item steps back one (not below 0) and cancels any swipe.
    if (paramWidget3 == getChild(this.currentIndex)) {
      this.swipeStartTime = 0L;
      this.currentIndex -= 1;
      if (this.currentIndex < 0) {
        this.currentIndex = 0;
      }
    }
    super.removeChild(paramWidget3);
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

  public final void select(String paramString) {
    for (int i = 0; i < this.items.size; i++) {
      if (getChild(i).getName().equals(paramString)) {
        getChild(this.currentIndex).setVisible(false);
        this.currentIndex = i;
        getChild(this.currentIndex).setVisible(true);
        return;
      }
    }
  }

  public final String getName() {
    Widget3 localWidget3;
    if ((localWidget3 = getChild(this.currentIndex)) != null) {
      return localWidget3.getName();
    }

    // Returns an empty string when there is no current item.
    return "";
  }
}
