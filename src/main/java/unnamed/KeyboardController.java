/*
 * Turns key presses and pointer drags into pans and zooms of a MapView's GeoMap, and draws a key
 * guide as an overlay registered in the constructor. The legacyDevice flag, also passed to the
 * view as its alt mode, picks the path: animated moves through AnimationManager.startAnimation, or
 * direct changes to the model followed by a repaint. While an animation runs, new moves start from
 * the current frame's values, so repeated presses build on each other. A string split helper sits
 * alongside.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyboardController implements Interactive {
  private MapView view;
  private AnimationManager animator;

  private Image hint;
  private int margin; private int edge;

  private boolean legacyDevice; public boolean
    visible;

  private int pressX = 0; private int pressY = 0;

  public KeyboardController(MapView v, AnimationManager a, boolean v0, boolean small) {
    view = v; animator = a;
    hint = loadHintImage();
    // The guide image sits the same distance from the left and bottom edges.
    margin = 2; edge = margin;
    visible = v0;
    view.addOverlay(this);
    setKeyboardMode(small);
  }

  public final void setKeyboardMode(boolean mode) {
    legacyDevice = mode;
    view.setAltMode(legacyDevice);
  }

  private static Image loadHintImage() {
    try {
      return Image.createImage("/res/keyboardguide.png");
    } catch (Exception ex) {
      Logger.error("Failed to load keyboard guide image", ex);
      return null;
    }
  }

  public final boolean isVisibleIn(Graphics g) {
    if (!visible) return false;
    if (hint == null) return false;
    // Example: preferred height 320, image height 40, margin 2 gives y = 278.
    int y = view.getPreferredHeight() - hint.getHeight() - margin;
    g.drawImage(hint, edge, y, Graphics.TOP | Graphics.LEFT);
    return false;
  }

  /**
   * The third argument is the target zoom percent, not a delta; the target rotation is the negated
   * current rotation of the animated view's model. With an animation running but no current frame,
   * the start point is that model's centre.
   */
  private void moveTo(GeoMap m, int dx, int dy, int dz) {
    int x;
    if (animator.hasAnimation()) {
      AnimationFrame f = animator.currentFrame();
      GeoMap cur = animator.view.getModel();
      x = f != null ? f.values[0] : cur.centerX;
    } else x = m.centerX;
    x += dx;
    int y;
    if (animator.hasAnimation()) {
      AnimationFrame f = animator.currentFrame();
      GeoMap cur = animator.view.getModel();
      y = f != null ? f.values[1] : cur.centerY;
    } else y = m.centerY;
    y += dy;
    animator.startAnimation(x, y, dz, -animator.view.getModel().rotation);
  }

  private void moveBy(GeoMap m, int dx, int dy) {
    moveTo(m, dx, dy, m.getZoomPercent());
  }

  private void pan(GeoMap m, boolean horizontal, boolean positive) {
    m.setRotation(0);
    int sign = positive ? 1 : -1;
    // The step is a third of the extent on legacy devices and a quarter otherwise: zoomExtent 1200
    // gives dx 400 or 300; the vertical step uses zoomValue instead.
    int divisor = legacyDevice ? 3 : 4;
    int dy = sign * m.zoomValue / divisor;
    int dx = sign * m.zoomExtent / divisor;
    // The legacy path animates the move; the other path shifts the centre at once and repaints.
    if (legacyDevice) { moveBy(m, horizontal ? dx : 0, horizontal ? 0 : dy); return; }
    int offsetY = horizontal ? 0 : dy;
    int offsetX = horizontal ? dx : 0;
    if (offsetX != 0) m.setCenterX(m.centerX + offsetX);
    if (offsetY != 0) m.setCenterY(m.centerY + offsetY);
    view.repaint();
  }

  // id 2 zooms in, any other value zooms out
  private void zoom(GeoMap m, int id) {
    boolean in = id == 2;
    int z;
    if (animator.hasAnimation()) {
      AnimationFrame f = animator.currentFrame();
      GeoMap cur = animator.view.getModel();
      // Starting from the frame's zoom lets presses made during an animation compound.
      z = f != null ? f.values[2] : cur.getZoomPercent();
    } else z = m.getZoomPercent();
    // Percent 100 becomes 200 when zooming in and 50 when zooming out; zoomValue 300 becomes 400
    // or 225.
    int dz = in? z << 1 : z / 2;
    int dval = in? (m.zoomValue << 2) / 3 : m.zoomValue * 3 / 4;
    if (legacyDevice) moveTo(m, 0, 0, dz);
    else { m.setZoomValue(dval); view.repaint(); }
  }

  /**
   * Keys come in pairs: 1/a zooms in, 7/g zooms out, 2/b and 8/h pan vertically, 4/d and 6/f pan
   * horizontally; any other key returns false.
   */
  public final boolean isFocusable(int event) {
    GeoMap m = view.getModel();
    switch (event) {
      case '1':
      case 'a': zoom(m, 2); return true;
      case '2':
      case 'b': pan(m, false, true); return true;
      case '4':
      case 'd': pan(m, true, false); return true;
      case '6':
      case 'f': pan(m, true, true); return true;
      case '7':
      case 'g': zoom(m, 1); return true;
      case '8':
      case 'h': pan(m, false, false); return true;
    }
    return false;
  }

  public final boolean isHit(int x, int y) {
    // Stores the press point that isInside measures the drag from; returns true for every point.
    pressX = x; pressY = y;
    return true;
  }

  public final boolean isInside(int x, int y) {
    int dx = x - pressX; int dy = y - pressY;
    // Ignore drags shorter than 20 pixels
    dx = Math.abs(dx) < 20 ? 0 : dx;
    dy = Math.abs(dy) < 20 ? 0 : dy;
    GeoMap m = view.getModel();
    // Drags left of zoomFactorX - 20 pan; elsewhere a downward drag zooms out and any other drag,
    // including none, zooms in.
    boolean left = x < (m.zoomFactorX - 20);
    if (left) {
      int divisor = legacyDevice? 3 : 4;
      // Each moved axis becomes one fixed step, with the vertical sign flipped: zoomValue 300,
      // non-legacy, a 50-pixel drag down gives dy -75.
      if (dx < 0) dx = -m.zoomExtent / divisor;
      else if (dx > 0) dx = m.zoomExtent / divisor;
      if (dy < 0) dy = m.zoomValue / divisor;
      else if (dy > 0) dy = -m.zoomValue / divisor;
      moveBy(m, dx, dy);
    } else zoom(m, dy > 0 ? 1 : 2);
    return true;
  }

  public KeyboardController() {}

  /**
   * Empty fields between separators are kept, but a trailing empty field is dropped: "a,,b," gives
   * ["a", "", "b"], while a string with no separator, even "", comes back as its only element.
   */
  public static String[] split(String s, char separator, int reserved) {
    Vector parts = new Vector();
    int index = s.indexOf(separator);
    if (index == -1) parts.addElement(s);
    else {
      while (index != -1) {
        parts.addElement(s.substring(0, index));
        s = index + 1 < s.length() ? s.substring(index + 1) : "";
        index = s.indexOf(separator);
      }
      if (!s.equals("")) parts.addElement(s);
    }
    String[] result = new String[parts.size()];
    for (int i = 0; i < result.length; i++) result[i] = (String)parts.elementAt(i);
    return result;
  }

}
