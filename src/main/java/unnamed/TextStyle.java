/*
 * Keeps text styling as a stack of key and value entries; a lookup scans down from the top, so the
 * latest push of a key wins, and truncate pops back to an earlier depth. Keys 12 to 14 give font
 * size, style and face, key 10 gives the colour, and keys 15 and 16 give the alignments. The Font
 * built from them is cached until a key from 10 to 29 is pushed or popped. Named snapshots let a
 * run of entries be saved once and pushed again later by load.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextStyle
{
  public static final int[] ALIGNMENT_FLAGS = { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT };

  public static final int[] ALIGNMENT_MASKS = { Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM };

  /**
   * These parallel arrays hold the stack, with at most 32 entries; further pushes are dropped with
   * a message.
   */
  private short[] styleKeys = new short[32];
  private Object[] styleValues = new Object[32];

  private int depth = 0;
  private int baseDepth = 0;
  /**
   * This is the number of snapshots made in the constructor; restore trims the saved lists back to
   * it, so "link" survives.
   */
  private int checkpoint = 0;

  private ObjectList names = new ObjectList();
  private ObjectList savedValues = new ObjectList();
  private ObjectList savedKeys = new ObjectList();
  private Font font = null;
  private static Graphics measureGraphics;

  public TextStyle()
  {
    if (measureGraphics == null) {
      measureGraphics = Image.createImage(1, 1).getGraphics();
    }

    push((short)10, new Integer(0));
    push((short)11, new Integer(16777215));

    push((short)12, new Short((short)12));
    push((short)13, new Short((short)0));
    push((short)14, new String("proportional"));
    push((short)15, new Short((short)0));
    push((short)16, new Short((short)0));

    this.baseDepth = this.depth;

    push((short)10, new Integer(5263584));
    push((short)13, new Short((short)0));
    // Only the two entries above baseDepth are saved, so loading "link" overrides colour and style
    // on top of whatever is current.
    save("link", this.baseDepth);
    truncate(this.baseDepth);

    this.checkpoint = this.names.size;
  }

  public final void restoreBase() {
    truncate(this.baseDepth);
  }

  public final void push(short paramShort, Object paramObject) {
    if (this.depth >= this.styleKeys.length) {
      System.err.println("Style stack max depth reach, style ignored");
      return;
    }

    if (isFontStyle(paramShort)) {
      this.font = null;
    }
    this.styleKeys[this.depth] = paramShort;
    this.styleValues[(this.depth++)] = paramObject;
  }

  private static boolean isFontStyle(short paramShort) {
    return (paramShort >= 10) && (paramShort < 30);
  }

  /**
   * Returns null when the key is absent; the getters cast the result directly, so they depend on
   * the defaults below baseDepth staying on the stack.
   */
  private Object find(short paramShort) {
    for (int i = this.depth - 1; i >= 0; i--) {
      if (this.styleKeys[i] != paramShort)
        continue;
      return this.styleValues[i];
    }

    return null;
  }

  public final int getDepth() {
    return this.depth;
  }

  public final void truncate(int paramInt) {
    for (int i = paramInt; i < this.depth; i++) {
      if (isFontStyle(this.styleKeys[i])) {
        this.font = null;
      }
      // Clearing the popped slots drops their references to the value objects.
      this.styleValues[i] = null;
    }
    this.depth = paramInt;
  }

  public final short stringWidth(String paramString) {
    ensureFont();
    return (short)this.font.stringWidth(paramString);
  }

  public final short substringWidth(String paramString, short paramShort) {
    ensureFont();
    return (short)this.font.substringWidth(paramString, 0, paramShort);
  }

  public final short getHeight() {
    ensureFont();
    return (short)this.font.getHeight();
  }

  public final short getBaseline() {
    ensureFont();
    return (short)this.font.getBaselinePosition();
  }

  private void ensureFont() {
    if (this.font != null) {
      return;
    }
    String name = (String)find((short)14);

    int face = Font.FACE_PROPORTIONAL;

    if (name.equals("monospace")) face = Font.FACE_MONOSPACE;

    if (name.equals("system")) face = Font.FACE_SYSTEM;

    // The style short is passed straight to Font.getFont as its style bits.
    short style = ((Short)find((short)13)).shortValue();

    int size = Font.SIZE_SMALL;
    short fontSize = ((Short)find((short)12)).shortValue();
    // Size 14 or more maps to large, 11 to 13 to medium, and 10 or less to small, so the default
    // 12 gives a medium font.
    if (fontSize >= 14) size = Font.SIZE_LARGE; else if (fontSize > 10) {
      size = Font.SIZE_MEDIUM;
    }
    this.font = Font.getFont(face, style, size);
  }

  public final Font getFont() {
    ensureFont();
    return this.font;
  }

  public final int getColor() {
    return ((Integer)find((short)10)).intValue();
  }

  public final byte getAlignX() {
    return (byte)((Short)find((short)15)).shortValue();
  }

  public final byte getAlignY() {
    return (byte)((Short)find((short)16)).shortValue();
  }

  public final void save(String paramString, int paramInt)
  {
    // Copies the entries from the given depth up to the top, bottom first, so load pushes them
    // back in the same order.
    Object[] arrayOfObject = new Object[this.depth - paramInt];
    short[] arrayOfShort = new short[this.depth - paramInt];
    for (int i = paramInt; i < this.depth; i++) {
      arrayOfObject[(i - paramInt)] = this.styleValues[i];
      arrayOfShort[(i - paramInt)] = this.styleKeys[i];
    }
    this.savedValues.add(arrayOfObject);
    this.savedKeys.add(arrayOfShort);

    this.names.add(paramString);
  }

  public final void restore() {
    this.savedValues.setSize(this.checkpoint);
    this.savedKeys.setSize(this.checkpoint);
    this.names.setSize(this.checkpoint);
  }

  /**
   * Every snapshot with a matching name is pushed, in save order, so a later save under the same
   * name overrides an earlier one.
   */
  public final void load(String paramString) {
    for (int i = 0; i < this.names.size; i++) {
      if (!paramString.equals(this.names.elements[i])) {
        continue;
      }
      Object[] arrayOfObject = (Object[])this.savedValues.elements[i];
      short[] arrayOfShort = (short[])this.savedKeys.elements[i];
      for (int j = 0; j < arrayOfObject.length; j++)
        push(arrayOfShort[j], arrayOfObject[j]);
    }
  }
}
