/*
 * Shows the program's pages as a full-screen canvas. It keeps a stack of pages and, above it, a
 * stack of dialogs whose top (a dialog if any, else a page) takes all key and pointer input, and
 * it paints lower pages shifted right behind a shadow. Painting can go through a cached back
 * buffer that is redrawn only when needsRedraw is set, which every push, pop and removal does.
 * Events from DelayedEventCall posts, a once-a-minute clock timer and the EventBus all arrive in
 * event(). Most repaint requests there end in requestRepaint, which lets only one repaint through
 * per finished paint. create must run before anything that reads the static instance, such as
 * drawShadowRect. Recent text field entries are also kept here and stored through PlatformUtils.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GuiCanvas extends GameCanvas implements ResultListener {
  /**
   * The event tokens are matched in event() with ==, so a token counts only when it is this very
   * object.
   */
  private static final Object repaintEvent;
  private final DelayedEventCall dispatcher;
  private static final Object updateClockEvent;
  private static final Object restoreTextFieldEvent;
  private static final Object changeDisplayableEvent;
  /**
   * Guards the page and dialog stacks during paint, peeks and screen switches.
   */
  private final Object lock = new Object();
  /**
   * Text field names, most recent first, capped at 20 by setTextFieldEntries.
   */
  private final Vector textFieldHistory;
  /**
   * Maps a text field name to its entries joined with '|'.
   */
  private final Hashtable textFieldValues;
  private final StyleStack settings;
  private final StatusBar viewport;
  private final MIDlet midlet;
  private final Stack pageStack;
  private final Stack dialogStack;
  /**
   * One {firstItem, lastItem} pair of the status bar per open dialog, saved at push time and kept
   * index-aligned with dialogStack.
   */
  private final Stack positionStack;
  private final Hashtable pageMap;
  private final Timer timer;
  /**
   * Distinct tokens; the throttle indicator runs while this is non-empty.
   */
  private final Vector repaintRequests;
  private final BusyIndicator throttle;
  private final Object paintLock;
  /**
   * Set by paint and cleared by requestRepaint, so at most one repaint is requested between two
   * paints; false at start, so requests before the first paint are dropped.
   */
  private boolean repaintPending;
  private static Image shadowStrip = null;
  private static Image shadowGradient = null;
  private Image backBuffer;
  private boolean needsRedraw;
  /**
   * Hidden-gesture progress 0 to 3; reaching 4 switches the display to fallbackScreen.
   */
  private int inputState;
  /**
   * One shared scratch array for drawShadowRect's saved clip.
   */
  private static int[] clipState = new int[4];
  private static GuiCanvas instance;
  private final DebugCanvas fallbackScreen;
  /**
   * Starts true, so paint and sizeChanged do nothing until the first setForm(null), which every
   * push and pop calls.
   */
  private boolean inForm;
  /**
   * The screen that took the last press; later key, drag and release events are dropped when the
   * top screen is no longer this one.
   */
  private Screen focusedPage;
  /**
   * Presses not yet matched by a release, never below zero.
   */
  private int overlayCount;

  static {
    repaintEvent = "repaint event";
    updateClockEvent = "update clock event";
    restoreTextFieldEvent = "restore textfield entries event";
    changeDisplayableEvent = "change displayable";
    String[] icons = {"/info.png", "/warning.png", "/question.png"};
  }

  /**
   * Caches a canvas-wide, 32-row strip of one translucent color and rebuilds it when the width
   * changes; on any failure it returns null and shadows are skipped.
   */
  private static Image getShadowStrip() {
    try {
        int width = ((Displayable)instance).getWidth();
        if (shadowStrip == null || shadowStrip.getWidth() != width) {
            shadowStrip = null;
            int x, y;
            // width << 5 is width * 32 pixels, one int per pixel.
            int[] p = new int[width << 5];
            for (x = 0; x < width; x++) for (y = 0; y < 32; y++) p[y * width + x] = 0x55002244;
            shadowStrip = Image.createRGBImage(p, width, 32, true);
        }
    } catch (Throwable e) {
        DebugCanvas.logWarning("failed to create shadow image");
        shadowStrip = null;
    }
    return shadowStrip;
  }

  /**
   * Tiles the strip down the rectangle, clipped to it, and draws each tile alpha times so that
   * every extra pass darkens it more. For a height of 100, nGroups is 100 / 32 + 1 = 4, which
   * covers 128 rows, and the clip cuts the last 28 rows off.
   */
  public static void drawShadowRect(Graphics g, int x, int y, int width, int height, int alpha) {
    Image img;
    if ((img = getShadowStrip()) == null) return;
    saveClip(g, clipState);
    g.clipRect(x, y, width, height);
    g.translate(x, y);
    int nGroups = (height / 32) + 1;
    for (int a = 0; a < nGroups; a++)
      for (int b = 0; b < alpha; b++)
        g.drawImage(img, 0, a << 5, 20);
    g.translate(-x, -y);
    // The clip saved before clipRect is put back, so callers keep their own clip.
    restoreClip(g, clipState);
  }

  public static void drawShadow(Graphics g, int width, int height) {
    if (Session.useSimplePainting()) return;
    Image img;
    if ((img = createShadowGradient(width, height)) == null) return;
    g.drawImage(img, 0, 0, 20);
  }

  /**
   * Gives each column an alpha of (1 - sin(pi * x / width)) * 180 over a fixed RGB, so the edges
   * are darkest and the middle is clear. For a width of 240, x = 0 gives 180, x = 60 gives 52 and
   * x = 120 gives 0. The image is cached per size.
   */
  private static Image createShadowGradient(int p_width, int p_height) {
    if (shadowGradient == null || shadowGradient.getWidth() != p_width || shadowGradient.getHeight() != p_height) {
        try {
            int[] p = new int[p_width * p_height];
            int SHADOW_COLOR = 0x00446688;
            int x, y;
            int level;
            for (x = 0; x < p_width; x++) {
              level = (int)((1 - Math.sin(x * Math.PI / p_width)) * 180.0);
              // Shifts the alpha into the top byte of the ARGB pixel.
              level = (level << 24) + SHADOW_COLOR;
              for (y = 0; y < p_height; y++) p[y * p_width + x] = level;
            }
            shadowGradient = Image.createRGBImage(p, p_width, p_height, true);
        } catch (Throwable e) {
            DebugCanvas.logWarning("failed to create shadow image");
            shadowGradient = null;
        }
    }
    return shadowGradient;
  }

  /**
   * Stores the clip as {x, y, width, height} for restoreClip.
   */
  public static void saveClip(Graphics g, int[] clip) {
    clip[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();
  }

  public static void restoreClip(Graphics g, int[] clip) {
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  /**
   * Draws a gray copy one pixel down and right, then the text in the caller's color on top of it.
   */
  public static void drawEmbossedString(Graphics g, String text, int x, int y, int anchor) {
    int c = g.getColor();
    g.setGrayScale(75);
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(c);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Sets the static instance that getInstance and the shadow helpers read.
   */
  public static GuiCanvas create(MIDlet midlet, DebugCanvas fallbackScreen) {
    instance = new GuiCanvas(midlet, fallbackScreen);
    return instance;
  }

  public static GuiCanvas getInstance() {
    return instance;
  }

  public static Canvas getCanvasInstance() {
    return instance;
  }

  private GuiCanvas(MIDlet midlet, DebugCanvas fallbackScreen) {
    // false keeps the normal keyPressed/keyReleased calls coming to this canvas.
    super(false);
    this.dispatcher = new DelayedEventCall(this, repaintEvent, null, null, null);
    this.textFieldHistory = new Vector();
    this.textFieldValues = new Hashtable();
    this.settings = new StyleStack();
    this.pageStack = new Stack();
    this.dialogStack = new Stack();
    this.positionStack = new Stack();
    this.pageMap = new Hashtable();
    this.timer = new Timer();
    this.repaintRequests = new Vector();
    this.throttle = new BusyIndicator(200);
    this.paintLock = new Object();
    this.repaintPending = false;
    this.backBuffer = null;
    this.needsRedraw = true;
    this.inputState = 0;
    this.inForm = true;
    this.focusedPage = null;
    this.overlayCount = 0;
    this.fallbackScreen = fallbackScreen;
    setFullScreenMode(true);
    this.midlet = midlet;
    this.viewport = new StatusBar(this, this.throttle);
    int width = getWidth();
    int height = getHeight();
    resizeViewport(width, height);
    // Loading is posted, so the stored entries are read later in event().
    DelayedEventCall.post(this, restoreTextFieldEvent, null, null, null);
    // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 16 are HH:mm
    // and 17 to 19 are the seconds.
    String date = new Date().toString();
    this.viewport.setStatusText(date.substring(11, 16));
    int seconds = Integer.parseInt(date.substring(17, 19));
    // The first tick comes one second after the next minute starts: at 45 seconds the delay is (60
    // - 45 + 1) * 1000 = 16000 ms, then every 60000 ms.
    long millis = (60 - seconds + 1) * 1000;
    TimerEventTask task = new TimerEventTask(this, updateClockEvent);
    this.timer.scheduleAtFixedRate(task, millis, 60000);
    // EventBus events arrive in event() and end in requestRepaint.
    EventBus.setListener(this);
  }

  protected final void sizeChanged(int width, int height) {
    // While a form is shown, the canvas size is not its own, so it is ignored.
    if (this.inForm) return;
    this.resizeViewport(width, height);
    // The bar's reset items blank a page's own labels (on return from a text form): lay them out again.
    Screen page = peekTopScreen();
    if (page instanceof MenuPanel) ((MenuPanel)page).relayout();
  }

  private void resizeViewport(int width, int height) {
    this.viewport.setWidth(width);
    this.viewport.x = 0;
    // Pins the bar to the bottom edge.
    this.viewport.y = height - this.viewport.height;
    this.viewport.setFirstItem(39);
    this.viewport.setLastItem(15);
  }

  public final void registerScreen(String id, Screen page) {
    this.pageMap.put(id, page);
  }

  /**
   * Looks only at the page stack, so an open dialog does not change the answer.
   */
  public final PageView getCurrentPageState() {
    Screen page = peekScreen(this.pageStack);
    return (page == null) ? null : page.getPage();
  }

  public final StatusBar getViewport() { return this.viewport; }

  public final StyleStack getSettings() { return this.settings; }

  /**
   * Writes the names in history order with their joined entries; a failed save is ignored.
   */
  public final void saveTextFieldEntries() {
    if (this.textFieldHistory.size() == 0) return;
    PropSet data = new PropSet();
    for (int a = 0; a < this.textFieldHistory.size(); a++) {
      String key = (String)this.textFieldHistory.elementAt(a);
      String text = (String)this.textFieldValues.get(key);
      data.add(key, new StringValue(text));
    }
    try {
      PlatformUtils.saveSettings("TextFieldEntries", data);
    } catch (Exception ex) {}
  }

  /**
   * Each loaded key is appended, so the history keeps the stored order, most recent first.
   */
  private void loadTextFieldEntries() {
    PropSet data;
    // Nothing stored leaves both collections as they are.
    if ((data = PlatformUtils.loadSettings("TextFieldEntries", null)) == null)
      return;
    for (int a = 0; a < data.size; a++) {
      String key = data.names[a];
      String texts = data.getString(key, "");
      this.textFieldValues.put(key, texts);
      this.textFieldHistory.addElement(key);
    }
  }

  /**
   * Appends to result without clearing it. Splits on '|' and skips blank pieces: "ab| |cd" adds
   * "ab" and "cd".
   */
  public final void getTextFieldEntries(String id, Vector result) {
    if (id == null) return;
    String text;
    if ((text = (String)this.textFieldValues.get(id)) == null ||
        text.length() == 0) return;
    int start = 0;
    for (int a = 0; a < text.length(); a++) {
      if (text.charAt(a) == '|') {
        String entry;
        if ((entry = text.substring(start, a)).trim().length() > 0)
          result.addElement(entry);
        start = a + 1;
      }
    }
    String entry;
    if ((entry = text.substring(start, text.length())).trim().length() > 0)
      result.addElement(entry);
  }

  /**
   * Moves the name to the front; a 21st name pushes out the oldest together with its value. The
   * values are joined with '|': ["a", "b"] gives "a|b".
   */
  public final void setTextFieldEntries(String name, Vector values) {
    this.textFieldHistory.removeElement(name);
    this.textFieldHistory.insertElementAt(name, 0);
    if (this.textFieldHistory.size() > 20) {
      String key = (String)this.textFieldHistory.lastElement();
      this.textFieldValues.remove(key);
      this.textFieldHistory.removeElement(key);
    }
    StringBuffer sb = new StringBuffer();
    for (int a = 0; a < values.size(); a++) {
      if (a > 0) sb.append('|');
      sb.append(values.elementAt(a));
    }
    this.textFieldValues.put(name, sb.toString());
  }

  /**
   * null returns to the canvas. The switch is posted serially and takes place in event() under
   * changeDisplayableEvent.
   */
  public final void setForm(Form form) {
    this.inForm = (form != null);
    Displayable overlay = this.inForm ? (Displayable)form : (Displayable)this;
    DelayedEventCall.postSerially(this, changeDisplayableEvent, null, form, overlay);
  }

  public final boolean isFormShown() { return this.inForm; }

  public final void showInfoDialog(int id, String[] texts, int buttonId) {
    String transaction = "info dialog id";
    // The "info dialog id" transaction is what event() checks on a dialog reply.
    Hashtable params = DialogScreen.buildDialogParams(transaction, UiStrings.getString(id), texts, buttonId, 18, 39);
    pushDialog(new DialogScreen(this.viewport, params, this));
  }

  public final void showQuestionDialog(int dialogId,int textId,String extraText,int buttonId) {
    String text = UiStrings.getString(textId);
    // The dialog shows the text, plus extraText as a second line when given.
    String[] texts = (extraText == null) ? new String[] { text } : new String[] { text, extraText };
    showInfoDialog(dialogId, texts, buttonId);
  }

  /**
   * Picks the case by token identity. A reply to the info dialog pops it only for the first or
   * second option; any other reply falls out with no effect.
   */
  public final void event(Object token, Object seq, Object p_item, Object result) {
    String date = null;
    if (token == "Dialog reply event") {
      if (seq != "info dialog id") {
        DebugCanvas.logInfo("Gui: unexpected dialog reply " + seq);
        return;
      }
      if (result == "first option reply" || result == "second option reply") {
          popDialog();
          return;
      }
    } else if (token == changeDisplayableEvent) {
      Displayable displayable = (Displayable)result;
      Form form = (Form)p_item;
      Display.getDisplay(this.midlet).setCurrent(displayable);
      // Full-screen only while the canvas itself is current.
      setFullScreenMode(form == null);
      return;
    } else if (token == updateClockEvent) {
      date = new Date().toString();
      // Same HH:mm slice of Date.toString as in the constructor.
      this.viewport.setStatusText(date.substring(11, 16));
      requestRepaint();
      return;
    } else if (token == TileLoader2.BUSY_EVENT) {
        // nothing
    } else if (token == EventBus.eventToken) {
        requestRepaint();
        return;
    } else if (token == restoreTextFieldEvent) {
        loadTextFieldEntries();
    } else if (token == repaintEvent) {
        requestRepaint();
    } else DebugCanvas.logInfo("Gui: unexpected callback " + token);
  }

  public final void error(Object token, Object seq, Object p_item, String message) {
    DebugCanvas.logInfo("Gui: unexpected error callback " + token);
  }

  /**
   * Replaces each "[PARAM]" in turn with the next param by recursion on the rest of the text: "Go
   * [PARAM] to [PARAM]" with {"a", "b"} gives "Go a to b". Markers beyond the last param stay as
   * they are.
   */
  public static String formatParams(String text, String[] params, int index) {
    if (params == null || index >= params.length) return text;
    String marker = "[PARAM]";
    int pos;
    if ((pos = text.indexOf(marker)) == -1) return text;
    String head = text.substring(0, pos);
    String param = params[index];
    String tail = text.substring(pos + marker.length());
    return head + param + formatParams(tail, params, index + 1);
  }

  /**
   * Draws nothing while a form is shown, when no page exists or while an active dialog is on top.
   * Each lower page is shifted right by height / 20 more than the one below it: on a 320-pixel
   * screen, three pages get 0 and 16 before the top page. A shadow covers the result.
   */
  private void paintStack(Graphics g) {
    if (this.inForm) return;
    if (this.pageStack.empty()) return;
    Screen overlay;
    if ((overlay = peekScreen(this.dialogStack)) != null && overlay.isActive()) return;
    int xOffset = 0;
    Screen screen = peekScreen(this.pageStack);
    int increment = this.getHeight() / 20;
    for (int a = 0; a < this.pageStack.size() - 1; a++) {
      Screen env = (Screen)this.pageStack.elementAt(a);
      paintPageOffset(g, env, xOffset);
      xOffset += increment;
    }
    if (screen != null) screen.paint(g);
    if (overlay == null) {
      drawShadowRect(g, 0, 0, this.getWidth(), this.getHeight(), 2);
      return;
    }
    // With an inactive dialog open, the top page is also drawn at the next offset, under a second
    // shadow.
    paintPageOffset(g, screen, xOffset);
    drawShadowRect(g, 0, 0, this.getWidth(), this.getHeight(), 2);
  }

  public final void paint(Graphics g) {
    try {
      synchronized (this.paintLock) {
        // Marks that a paint ran, so the next requestRepaint asks for another.
        this.repaintPending = true;
      }
      synchronized (lock) {
        if (this.inForm) return;
        if (this.pageStack.empty()) {
          // With no pages, only the finished hidden gesture (state 4) paints anything.
          if (this.inputState == 4) this.fallbackScreen.paint(g);
          return;
        }
        this.viewport.setHeight(EditableFieldItem.getPreferredHeight());
        try {
          if (Session.useSimplePainting()) {
            paintStack(g);
          } else {
              // The buffer is rebuilt when the canvas size changes, and the stack is redrawn into
              // it only when needsRedraw is set.
              Image rowBuffer = this.backBuffer;
              if (rowBuffer == null ||
              rowBuffer.getWidth() != this.getWidth() ||
              rowBuffer.getHeight() != this.getHeight()) {
                rowBuffer = Image.createImage(this.getWidth(), this.getHeight());
                this.backBuffer = rowBuffer;
                this.needsRedraw = true;
              }
              if (this.needsRedraw) {
                this.paintStack(rowBuffer.getGraphics());
                this.needsRedraw = false;
              }
              g.drawImage(this.backBuffer, 0, 0, 20);
          }
        } finally {
          // Runs even when painting the stack throws. The top screen, a dialog if one is open, is
          // painted live over the buffer each time at height / 20 * (pages - 1).
          Screen screen;
          if ((screen = peekTopScreen()) != null) {
              paintPageOffset(g, screen, this.getHeight() / 20 * (this.pageStack.size() - 1));
              screen.paint(g);
          }
        }
      }
    } catch (Exception e) {
      DebugCanvas.logInfo("Gui.paint: " + e.getMessage());
    }
  }

  private static void paintPageOffset(Graphics g, Screen page, int offset) {
    // Any Throwable is logged, so one failing page does not stop the rest of the paint.
    try { if (page != null) page.paintWithOffset(g, offset); } catch (Throwable e) {
           DebugCanvas.logException("Gui.paintMode " + page, e); }
  }

  protected final void keyPressed(int keyCode) {
    dispatchKeyInput(keyCode, "key pressed event");
  }

  protected final void keyReleased(int keyCode) {
    dispatchKeyInput(keyCode, "key released event");
  }

  protected final void keyRepeated(int keyCode) {
    dispatchKeyInput(keyCode, "key repeated event");
  }

  /**
   * Turns key names such as "soft1" and "soft2" into -6 and -7. On QWERTY and desktop keyboards,
   * letters stand in for keypad codes: r t y f g h give '1' to '6', u gives '*' and j gives '#'.
   */
  private synchronized void dispatchKeyInput(int keyCode, String eventName) {
    String keyLabel = "";
    // getKeyName throws for codes it does not know, and the label then stays "".
    try { keyLabel = getKeyName(keyCode); }
    catch (IllegalArgumentException ex) {}
    if (keyLabel.toLowerCase().startsWith("soft")) {
      if (keyLabel.indexOf("1") != -1) keyCode = -6;
      else if (keyLabel.indexOf("2") != -1) keyCode = -7;
    }
    if (Session.hasQwertyKeypad() || Session.hasDesktopKeyboard()) {
        if (matchesKey(keyCode, keyLabel, "r", 82)) {
          keyCode = 49;
        }
        else if (matchesKey(keyCode, keyLabel, "t", 84)) keyCode = 50;
        else if (matchesKey(keyCode, keyLabel, "y", 89)) keyCode = 51;
        else if (matchesKey(keyCode, keyLabel, "f", 70)) keyCode = 52;
        else if (matchesKey(keyCode, keyLabel, "g", 71)) keyCode = 53;
        else if (matchesKey(keyCode, keyLabel, "h", 72)) keyCode = 54;
        else if (matchesKey(keyCode, keyLabel, "u", 85)) keyCode = 42;
        else if (matchesKey(keyCode, keyLabel, "j", 74)) keyCode = 35;
    }
    if (Session.hasQwertyKeypad()) {
        // On QWERTY v b n give '7' to '9' and k gives '0'. On a desktop keyboard c v b n do this
        // instead, q and i act as -6, and e and p act as -7.
        if (matchesKey(keyCode, keyLabel, "v", 86)) keyCode = 55;
        else if (matchesKey(keyCode, keyLabel, "b", 66)) keyCode = 56;
        else if (matchesKey(keyCode, keyLabel, "n", 78)) keyCode = 57;
        else if (matchesKey(keyCode, keyLabel, "k", 75)) keyCode = 48;
    } else if (Session.hasDesktopKeyboard()) {
        if (matchesKey(keyCode, keyLabel, "c", 67)) keyCode = 55;
        else if (matchesKey(keyCode, keyLabel, "v", 86)) keyCode = 56;
        else if (matchesKey(keyCode, keyLabel, "b", 66)) keyCode = 57;
        else if (matchesKey(keyCode, keyLabel, "n", 78)) keyCode = 48;
        else if (matchesKey(keyCode, keyLabel, "q", 81)) keyCode = -6;
        else if (matchesKey(keyCode, keyLabel, "e", 69)) keyCode = -7;
        else if (matchesKey(keyCode, keyLabel, "i", 73)) keyCode = -6;
        else if (matchesKey(keyCode, keyLabel, "p", 80)) keyCode = -7;
    }
    int action = (Session.hasDesktopKeyboard()) ? mapKeyboardGameAction(keyCode, keyLabel) : getGameAction(keyCode);
    // When a soft-key code also has a game action, the code is zeroed so that the screen acts on
    // the action alone.
    if (action != 0 && (keyCode == -6 || keyCode == -7)) keyCode = 0;
    dispatchKeyEvent(keyCode, action, eventName);
  }

  // Letter keys of a full keyboard used as direction and fire keys
  private int mapKeyboardGameAction(int keyCode, String keyLabel) {
    // Returns Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Keys with no entry here
    // fall back to getGameAction.
    if (matchesKey(keyCode, keyLabel, "w", 87)) return 1;
    else if (matchesKey(keyCode, keyLabel, "a", 65)) return 2;
    else if (matchesKey(keyCode, keyLabel, "s", 83)) return 8;
    else if (matchesKey(keyCode, keyLabel, "d", 68)) return 5;
    else if (matchesKey(keyCode, keyLabel, "z", 90)) return 6;
    else if (matchesKey(keyCode, keyLabel, "o", 79)) return 1;
    else if (matchesKey(keyCode, keyLabel, "k", 75)) return 2;
    else if (matchesKey(keyCode, keyLabel, "l", 76)) return 8;
    else if (matchesKey(keyCode, keyLabel, "backspace", 8)) return 5;
    else if (matchesKey(keyCode, keyLabel, "$", 36)) return 6;
    return getGameAction(keyCode);
  }

  /**
   * Only a press records the focused page and moves the hidden key sequence * # # *: states 0, 1,
   * 2, 3, 4. Any other key resets it to 0.
   */
  private synchronized void dispatchKeyEvent(int keyCode, int action, String eventName) {
    Screen screen = this.peekTopScreen();
    if (eventName == "key pressed event") {
        AutomationFactory.getAutomation();
        this.focusedPage = screen;
        if (keyCode == 42) {
          if (this.inputState == 0)
            this.inputState = 1;
          else if (this.inputState == 3)
            this.inputState = 4;
          else if (this.inputState != 4)
            this.inputState = 0;
          if (this.inputState == 4)
            Display.getDisplay(Session.getMidlet()).setCurrent(this.fallbackScreen);
        } else if (keyCode == 35) {
          if (this.inputState == 1) this.inputState = 2;
          else if (this.inputState == 2) this.inputState = 3;
          else this.inputState = 0;
        } else this.inputState = 0;
    }
    // Drops the event if the top screen changed since the press, e.g. after the press opened a
    // dialog.
    if (this.focusedPage != screen) return;
    try {
      peekTopScreen().handleKey(eventName, keyCode, action);
    } catch (Throwable e) {
      DebugCanvas.logException("" + screen + " " + eventName + " " + keyCode, e);
    }
    this.repaint();
  }

  /**
   * Always resets the gesture, then a press in the bottom 20 rows within the left tenth starts it.
   * On 240x320 that is y > 300 and x < 24.
   */
  protected final void pointerPressed(int x, int y) {
    this.inputState = 0;
    if (y > getHeight() - 20 && x < getWidth() / 10 && this.inputState == 0)
      this.inputState = 1;
    this.adjustOverlayCount(true);
    Screen screen = peekTopScreen();
    this.focusedPage = screen;
    dispatchPointerEvent(screen, "pointer pressed event", x, y);
    this.repaint();
  }

  protected final void pointerReleased(int x, int y) {
    // A release back in the bottom-left corner after the drag step completes the gesture. It shows
    // fallbackScreen, and the release is not passed on.
    if (y > getHeight() - 20 && x < getWidth() / 10 && this.inputState == 2)
      this.inputState = 4;
    if (this.inputState == 4) {
      Display.getDisplay(Session.getMidlet()).setCurrent(this.fallbackScreen);
      return;
    }
    Screen screen;
    if (this.focusedPage != (screen = peekTopScreen())) return;
    dispatchPointerEvent(screen, "pointer released event", x, y);
    this.repaint();
    this.adjustOverlayCount(false);
  }

  protected final void pointerDragged(int x,int y) {
    // The second step: dragging into the bottom-right tenth of the bottom strip.
    if (y > getHeight() - 20 &&
        x > getWidth() - (getWidth() / 10) && this.inputState == 1)
      this.inputState = 2;
    Screen screen;
    if (this.focusedPage != (screen = peekTopScreen())) return;
    dispatchPointerEvent(screen, "pointer dragged event", x, y);
    this.repaint();
  }

  private void dispatchPointerEvent(Screen instance, String eventName, int x, int y) {
    try {
      // Passes (pages - 1) * height / 20 as the offset: 32 for three pages on a 320-pixel screen.
      instance.handlePointer(eventName, x, y, (this.pageStack.size() - 1) * this.getHeight() / 20);
    } catch (Exception ex) {
        DebugCanvas.logException("" + instance + " " + eventName, ex);
    }
  }

  public final void showScreen(String id) { switchToScreen(getScreen(id)); }

  public final Screen getScreen(String id) {
    synchronized (this.lock) { return (Screen)this.pageMap.get(id); }
  }

  /**
   * If the screen is already on top, it is only shown again. Otherwise every page is popped and
   * hidden, and then it is pushed; dialogs stay open.
   */
  public final void switchToScreen(Screen screen) {
    synchronized (this.lock) {
        Screen topMost;
        if ((topMost = peekTopScreen()) == screen) {
            screen.show();
            return;
        }
        while (!this.pageStack.empty())
            ((Screen)this.pageStack.pop()).hide();
        pushScreen(screen);
    }
  }

  /**
   * Leaves form mode and marks the buffer stale before pushing, so the next paint redraws the
   * whole stack.
   */
  public final void pushScreen(Screen screen) {
    synchronized (this.lock) {
        setForm(null);
        this.needsRedraw = true;
        AutomationFactory.getAutomation();
        screen.toString();
        this.pageStack.push(screen);
        screen.show();
        this.repaint();
    }
  }

  public final void closeTopScreen() {
    synchronized (this.lock) { removeScreen(peekTopScreen()); }
  }

  /**
   * Removes the screen from whichever stack holds it; for a dialog, it drops the bar positions at
   * the same index without restoring them. Only when it was on top is it hidden and the new top
   * shown.
   */
  public final void removeScreen(Screen closeScreen) {
    synchronized (closeScreen) {
        setForm(null);
        Screen screen = peekTopScreen();
        this.pageStack.removeElement(closeScreen);
        int index = this.dialogStack.indexOf(closeScreen);
        if (index >= 0) {
          this.dialogStack.removeElementAt(index);
          this.positionStack.removeElementAt(index);
        }
        if (screen == closeScreen) {
          Screen oldScreen = screen;
          screen = peekTopScreen();
          AutomationFactory.getAutomation();
          if (screen != null) screen.toString();
          oldScreen.hide();
          if (screen != null) screen.show();
        }
        this.needsRedraw = true;
        this.repaint();
    }
  }

  /**
   * Saves the bar's first and last items so that popDialog can put them back.
   */
  public final void pushDialog(Screen dialog) {
    synchronized (this.lock) {
        setForm(null);
        this.needsRedraw = true;
        int[] positions = new int[2];
        positions[0] = this.viewport.getFirstItem();
        positions[1] = this.viewport.getLastItem();
        this.positionStack.push(positions);
        this.dialogStack.push(dialog);
        AutomationFactory.getAutomation();
        dialog.toString();
        dialog.show();
        this.repaint();
    }
  }

  public final void popDialog() {
    synchronized (this.lock) {
        setForm(null);
        synchronized (this.lock) {
          this.needsRedraw = true;
          // Stack.pop throws EmptyStackException when no dialog is open, so a dialog must be
          // showing.
          Screen oldDialog = (Screen)this.dialogStack.pop();
          int[] position;
          if (oldDialog != null) oldDialog.hide();
          position = (int[])this.positionStack.pop();
          this.viewport.setFirstItem(position[0]);
          this.viewport.setLastItem(position[1]);
          if (this.peekTopScreen() != null) {
            AutomationFactory.getAutomation();
            this.peekTopScreen().toString();
            this.peekTopScreen().show();
          }
          this.repaint();
        }
    }
  }

  /**
   * Dialogs take precedence over pages.
   */
  private Screen peekTopScreen() {
    synchronized (lock) {
        if (!dialogStack.isEmpty())
            return (Screen)dialogStack.peek();
        if (!this.pageStack.empty())
            return (Screen)this.pageStack.peek();
        return null;
    }
  }

  private Screen peekScreen(Stack stack) {
    synchronized (lock) { return stack.isEmpty() ? null : (Screen)stack.peek(); }
  }

  private static boolean matchesKey(int key, String keyName, String reqKeyName, int altKey) {
    // Matches the code, that code + 32 (lower-case ASCII, e.g. 82 'R' or 114 'r') or the key name,
    // ignoring case.
    if (key == altKey || key == altKey + ('a' - 'A') || keyName.equalsIgnoreCase(reqKeyName)) {
        return true;
    }
    return false;
  }

  public final void sendMenuReply(String text) {
    if (peekTopScreen() != null) peekTopScreen().setTitle(text);
    else DebugCanvas.logInfo("unhandled menu reply " + text);
    this.repaint();
  }

  /**
   * Event names are compared by reference; anything that is neither a press nor a release, e.g. a
   * drag, gives 2.
   */
  public static int pointerEventType(String eventName) {
    if (eventName == "pointer pressed event") return 0;
    if (eventName == "pointer released event") return 1;
    return 2;
  }

  /**
   * The codes MapComponent.onPointer takes: pressed 2, dragged 1, released 0. Any other name gives
   * -1, which the map ignores.
   */
  public static int toMapEvent(String eventName) {
    if (eventName == "pointer pressed event") return 2;
    if (eventName == "pointer dragged event") return 1;
    if (eventName == "pointer released event") return 0;
    return -1;
  }

  public final void onPageLoadFailed(String url) {
    String id = PlatformUtils.parseDocId(url);
    DebugCanvas.logWarning("Failed to load page " + id);
    // Keeps the last path segment: "a/b/page" gives "page"; an id without '/' is kept whole.
    String pageName = (id != null) ? id.substring(id.lastIndexOf('/') + 1) : "";
    this.showQuestionDialog(2, 6, pageName, 1);
  }

  public final double getScaleFactor() {
    // Scales against a 240x320 base and takes the smaller ratio: 480x640 gives 2.0, 320x240 gives
    // min(1.33, 0.75) = 0.75.
    return Math.min(this.getWidth() / 240.0, this.getHeight() / 320.0);
  }

  public final int scaleToScreen(int p_value) {
    // Truncates: 10 at a factor of 0.75 gives 7.
    return (int)(p_value * Math.min(this.getWidth() / 240.0, this.getHeight() / 320.0));
  }

  public final void adjustOverlayCount(boolean b) {
    this.overlayCount = Math.max(this.overlayCount + (((b) ? 1 : -1)), 0);
  }

  public final boolean isOverlayActive() {
    return (this.overlayCount > 0) ? true : false;
  }

  /**
   * The dispatcher was built with repaintEvent, which event() answers with requestRepaint.
   */
  public final void releaseDispatcher() { this.dispatcher.schedule(); }

  /**
   * A token already present is ignored; each new one starts the throttle.
   */
  public final void addRepaintRequest(Object token) {
    synchronized (this.repaintRequests) {
        if (this.repaintRequests.contains(token))
          return;
        this.repaintRequests.addElement(token);
        this.throttle.start();
    }
  }

  public final void removeRepaintRequest(Object token) {
    synchronized (this.repaintRequests) {
        this.repaintRequests.removeElement(token);
        // The throttle stops only after the last token is removed.
        if (this.repaintRequests.isEmpty())
          this.throttle.stop(false);
    }
  }

  /**
   * Coalesces requests: after one repaint() call, further calls do nothing until paint runs and
   * sets repaintPending again.
   */
  public final void requestRepaint() {
    synchronized (this.paintLock) {
      if (!this.repaintPending)
          return;
      this.repaintPending = false;
    }
    this.repaint();
  }
}
