package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * GUI item that opens a text input form to edit its value.
 */
public final class TextInputItem extends UiNode {
    // Margins for where to draw the text relative to
    // the item bounds
    private static int margin = 2;

    // Horizontal padding around the text
    private static int padding = 4;

    // Whether to leave previously entered values out of the edit form
    private final boolean noHistory;

    // Color in which the text will be drawn
    private final int textColor;

    // Font to use when drawing the text
    private final Font font;

    // Keep a short history of the text values entered in this field
    private final Vector history;

    // Attribute names of the text fields in the open edit form
    private final Hashtable itemValues;

    // Temporary storage for a clip rectangle
    private final int[] clipBounds = new int[4];

    public TextInputItem(PageEventHandler handler, StyleStack style,
            boolean noHistory) {
        super(handler, style);
        margin = computeOffset(margin);
        padding = computeOffset(padding);
        this.noHistory = noHistory;
        textColor = style.getColor();
        font = style.getFont();
        history = new Vector();
        itemValues = new Hashtable();
    }

    /**
     * Sizes the item only when no width has been set. It takes the widest of the shown text and
     * every option label, then adds padding on both sides. With options it also adds the popup
     * icon allowance. For example, a widest text of 40 with no options and padding 4 gives 40 + 8
     * = 48.
     */
    public final void onInit(StyleStack style) {
        super.onInit(style);
        if (getWidth() == 0) {
            // Find the width of the longest option
            int minWidth = style.stringWidth(hasChildren() ?
                getSelectedLabel() : getDisplayName());
            if (hasChildren()) {
                for (int i = 0; i < children.size; ++i) {
                    final EditableFieldItem item =
                        (EditableFieldItem)children.elements[i];
                    minWidth = Math.max(minWidth, style.stringWidth(
                        item.getLabel()));
                }
            }

            // Add the padding, plus room for the popup icon when there
            // are options
            minWidth += (padding << 1) +
                (hasChildren() ? (padding << 1) + font.getSize() : 0);
            setWidth(minWidth);
        }
        // The height is the font height plus one margin above and one below. The baseline is placed
        // one margin below the font's baseline.
        setHeight(style.fontHeight() + (margin << 1));
        setBaseline(style.baseline() + margin);
    }

    public final void onShow() {
        if (hasChildren()) {
            // With options, open the popup list
            openPopup();
        } else {
            // Otherwise bring up the text edit form
            onChange(getName());
        }
    }

    /**
     * Append a new form field for editing a text attribute
     *
     * @param form the editor form to add this field to
     * @param value the initial value of the field
     * @param attributeName the name of the attribute
     * @param accept a Command to accept the change
     * @param reject a Command to reject the change
     * @param listener a listener to monitor commands
     */
    private void appendField(Form form, String value, String attributeName,
            Command accept, Command reject, ItemCommandListener listener) {
        // Without this, the toLowerCase call below would fail on a null name. It also gives the
        // field a non-null entry in itemValues.
        if (attributeName == null) {
            attributeName = "default"; // not "null"
        }

        // Default constraints for a text field: any input
        int constraints = TextField.ANY;

        // Matching ignores case and works on substrings, so a name such as "userPassword" gets the
        // password constraints. The checks run in this order: a name containing both "password"
        // and "phone" is treated as a password.
        String name = attributeName.toLowerCase();
        if (name.indexOf("password") >= 0) {
            constraints = TextField.PASSWORD | TextField.SENSITIVE |
                TextField.NON_PREDICTIVE;
        } else if (name.indexOf("phone") >= 0) {
            constraints = TextField.PHONENUMBER;
        } else if (name.endsWith("number") || name.equals("x") ||
                   name.equals("y") || name.equals("scale")) {
            constraints = TextField.DECIMAL;
        } else if (name.indexOf("mail") >= 0) {
            constraints = TextField.EMAILADDR;
        }

        // The initial value must fit in 200 characters and be valid for the chosen constraints.
        // Otherwise the TextField constructor throws IllegalArgumentException.
        TextField tf = new TextField(null, value, 200, constraints);

        // Attach the accept/reject commands to the text field itself
        tf.addCommand(accept);
        tf.addCommand(reject);
        tf.setDefaultCommand(accept);
        tf.setItemCommandListener(listener);
        form.append(tf);
        // Maps each field to the attribute it edits. The command listener reads this map, and
        // finishEditing clears it.
        itemValues.put(tf, attributeName);

        AutomationFactory.getAutomation();
    }

    /**
     * Shows the current value first, then one field per remembered value unless history is
     * disabled. History is newest first because finishEditing inserts at index 0. All fields share
     * the same commands and listener, so OK on any field submits that field's text.
     */
    public final void onChange(String attributeName) {
        // Create a form which will hold the string edit field.
        Form form = new Form("Input");
        form.setTitle("Enter text " + getName());

        // Create commands to accept and reject the change
        Command accept = new Command(UiStrings.getString(18),
                                     Command.OK, 1);
        Command reject = new Command(UiStrings.getString(19),
                                     Command.CANCEL, 1);

        // Add a text field to edit the current value
        FormFieldListener listener =
            new FormFieldListener(this, form);
        appendField(form, getDisplayName(), attributeName, accept, reject,
            listener);

        // If we have some history worth remembering, add a text field
        // for each previous value
        if (!noHistory && history.size() > 0) {
            // Add an item for displaying instructions
            StringItem instructions = new StringItem(
                UiStrings.getString(65), null);
            instructions.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
            form.append(instructions);

            for (int i = 0; i < history.size(); ++i) {
                String previousValue = (String)history.elementAt(i);
                // Names like "previous_0" match none of the keyword rules in appendField, so
                // history fields always take any input.
                appendField(form, previousValue, "previous_" + i,
                    accept, reject, listener);
            }
        }

        // The commands also on the form itself, for devices that show no item commands
        form.addCommand(accept);
        form.addCommand(reject);
        form.setCommandListener(listener);
        form.setItemStateListener(listener);

        AutomationFactory.getAutomation();

        // Display the form
        GuiCanvas.getInstance().setForm(form);
    }

    public final void paint(Graphics g, int parentX, int parentY) {
        if (isHidden()) return;

        super.paint(g, parentX, parentY);

        // onLayout stores padding in offsetX. Subtracting it here puts the border at the item's
        // left edge.
        int x = parentX + offsetX - padding;
        int y = parentY;

        // Draw background, if it's not a selected node
        // being drawn as part of an expanded list
        int textX = x + 2;
        // The fill and clip area sit 2 pixels inside the item on every side, and the border sits 1
        // pixel inside.
        int textY = y + 2;
        int textWidth = getWidth() - 4;
        int textHeight = getHeight() - 4;
        if (!isReadOnly()) {
            g.setColor(isSelected() ?
                       Palette.LIGHT_STEEL : Palette.LIGHT_LAVENDER);
            g.fillRect(textX, textY, textWidth, textHeight);

            // Draw the border
            g.setColor(isSelected() ?
                       3364215 : Palette.MID_SLATE);
            Palette.drawBorder(g, x + 1, y + 1,
                               getWidth() - 2, getHeight() - 2);
        }

        // Clip the drawing area to just the inside of the border so that
        // long text does not overflow
        GuiCanvas.saveClip(g, clipBounds);
        // clipRect intersects with the clip saved above, so the text also stays inside any clip
        // the parent set.
        g.clipRect(textX, textY, textWidth, textHeight);

        String text = getDisplayName();

        // Show passwords as * * *
        if (getName().toLowerCase().indexOf("password") >= 0) {
            String ct = "";

            for (int i = 0; i < text.length(); i++) {
                ct += "*";
            }

            text = ct;
        }

        // With options, the selected label is drawn instead, and the masking does not apply to it.
        drawText(g, parentX, parentY, 0, hasChildren() ? getSelectedLabel() : text,
                 font, textColor);

        // Restore the clip parameters before drawing the popup icon
        GuiCanvas.restoreClip(g, clipBounds);

        // Draw popup-list icon
        if (hasChildren()) {
            int imageSize = EditableFieldItem.getIconSize();
            // Draws a triangle pointing down, half the icon size wide and about 0.87 of that high.
            // For an icon size of 16 this gives a width of 8 and a height of 8 * 87 / 100 = 6,
            // with the tip at y + 16.
            int xp = parentX + getWidth() - margin - (imageSize / 2);
            int yp = y + imageSize;
            int triWidth = imageSize / 2;
            int triHeight = (imageSize / 2) * 87 / 100;
            g.setColor(0);
            g.fillTriangle(xp, yp, xp + (triWidth / 2), yp - triHeight,
                xp - (triWidth / 2), yp - triHeight);
        }
    }

    /**
     * Shrinks the item to the container width but never widens it.
     */
    public final void onLayout(final int containingWidth,
                       final int containingHeight, final int y) {
        offsetX = padding;
        offsetY = y;
        if (containingWidth < getWidth()) {
            setWidth(containingWidth);
        }
    }

    /**
     * Logs when the text field gains focus.
     *
     * @param selected whether the item should be selected or not.
     */
    public final void setSelected(boolean selected) {
        if (selected) {
            TestLog.log("focusing text field");
        }
        super.setSelected(selected);
    }

    public final void setName(String name) {
        super.setName(name);
        // Hands the history vector to the canvas under the new name. finishEditing stores it back
        // under the same name.
        GuiCanvas.getInstance().getTextFieldEntries(name, history);
    }

    /**
     * The item is focused only while this state is not set.
     */
    public final void setReadOnly(boolean readOnly) {
        setFocused(!readOnly);
        super.setReadOnly(readOnly);
    }

    static Hashtable getItemValues(TextInputItem textInputItem) {
        return textInputItem.itemValues;
    }

    static void finishEditing(TextInputItem textInputItem,
             Form form, String value, boolean accept) {
        if (accept) {
            textInputItem.setValue(value);
            // Password values are kept out of the history
            if (textInputItem.getName().toLowerCase().indexOf("password") < 0) {
                // Removing the value first keeps each value once. Re-entering an older value moves
                // it to the front instead of duplicating it. The match is case-sensitive.
                textInputItem.history.removeElement(value);
                textInputItem.history.insertElementAt(value, 0);
                // Values are added one at a time, so history is at most one over the cap. Dropping
                // the last, oldest entry keeps it at 8.
                if (textInputItem.history.size() > 8) {
                    textInputItem.history.removeElementAt(
                        textInputItem.history.size() - 1);
                }
                GuiCanvas.getInstance().setTextFieldEntries(
                    textInputItem.getName(), textInputItem.history);
            }
        }

        // Release the form
        GuiCanvas.getInstance().setForm((Form)null);
        GuiCanvas.getInstance().requestRepaint();
        // The form and the field map are released on both accept and reject. Clearing the map
        // drops the references to the closed form's fields.
        textInputItem.itemValues.clear();
        form.deleteAll();
        System.gc();

        if (accept) {
            // Runs only on accept, and only after the form has been taken off the canvas.
            textInputItem.dispatch(null);
        }
    }
}
