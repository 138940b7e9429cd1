package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * A full-width list row: a page section (tag 78), a menu entry or a popup option. It shows an icon
 * and a label on the left, and the value, the chosen option or the hint on the right.
 */
public final class EditableFieldItem extends UiNode implements ResultListener, ItemCommandListener {
    // Horizontal padding between the row edges, the icon and the texts
    private static final int padding = 4;

    private String label = "";
    private String hint = "";
    private String defaultValue = null;
    private boolean editable = false;

    private String iconPath = null;
    private ImageBuffer icon = null;
    private boolean iconRequested = false;

    // Color and font of the label, taken from the style when the row is created
    private final int textColor;
    private final Font font;
    private final Font hintFont;

    // The open edit form, or null
    private Form editForm = null;

    // Temporary storage for a clip rectangle
    private final int[] clipBounds = new int[4];

    public EditableFieldItem(PageEventHandler owner, StyleStack styles) {
        super(owner, styles);
        textColor = styles.getColor();
        font = styles.getFont();
        hintFont = Font.getFont(font.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The row takes the full width until a width is set (tag 39); onLayout narrows it to the
        // line.
        setWidth(GuiCanvas.getCanvasInstance().getWidth());
        int height = getPreferredHeight();
        setHeight(height);
        // The label is centred vertically in the row.
        setBaseline((height - font.getHeight()) / 2 + font.getBaselinePosition());
    }

    /**
     * Row height: room for an icon and a margin, and on larger screens a tenth of the canvas
     * height, but at most 50. The status bar and the layer tab bar use it too.
     */
    public static int getPreferredHeight() {
        int tenth = Math.min(50, GuiCanvas.getCanvasInstance().getHeight() / 10);
        return Math.max(getIconSize() + 8, tenth);
    }

    /**
     * Icons are as high as a line of the default text.
     */
    public static int getIconSize() {
        return GuiCanvas.getInstance().getSettings().fontHeight();
    }

    public final void setLabel(String label) {
        this.label = (label == null) ? "" : label;
    }

    public final String getLabel() {
        return label;
    }

    public final void setHint(String hint) {
        this.hint = (hint == null) ? "" : hint;
    }

    /**
     * The hint is also the title of the popup list that a row with options opens.
     */
    public final String getHint() {
        return hint;
    }

    /**
     * Shown, and edited, while no value is set.
     */
    public final void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * path is a resolved image URL. The icon is requested on the first paint.
     */
    public final void setIconPath(String path) {
        this.iconPath = path;
        this.iconRequested = false;
        this.icon = null;
    }

    private String getValueText() {
        String value = getDisplayName();
        if (value == null || value.length() == 0) {
            value = defaultValue;
        }
        return value;
    }

    public final void onLayout(int maxWidth, int lineHeight, int baseline) {
        offsetX = 0;
        offsetY = baseline;
        if (maxWidth < getWidth()) {
            setWidth(maxWidth);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        int width = getWidth();
        int height = getHeight();

        if (iconPath != null && !iconRequested) {
            iconRequested = true;
            int size = getIconSize();
            ImageLoader.loadSized(iconPath, this, size, size, 1, this);
        }

        if (isSelected()) {
            g.setColor(Palette.LIGHT_STEEL);
            g.fillRect(x, y, width, height);
        }
        g.setColor(Palette.PALE_BLUE);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

        GuiCanvas.saveClip(g, clipBounds);
        g.clipRect(x, y, width, height);

        int textX = padding;
        if (iconPath != null) {
            // The space is kept while the icon loads, so the label does not move.
            if (icon != null && icon.image != null) {
                g.drawImage(icon.image, x + padding, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            textX += getIconSize() + padding;
        }

        // With options the chosen option is shown, else the value, else the hint.
        String right = hasChildren() ? getSelectedLabel() : getValueText();
        if (right == null || right.length() == 0) {
            right = hint;
        }
        drawText(g, x, y, textX, label, font, textColor);

        // The right-hand text takes the room the label leaves and is cut off at the row's end.
        if (right != null && right.length() > 0) {
            int rightX = Math.max(width - padding - hintFont.stringWidth(right),
                    textX + font.stringWidth(label) + padding);
            g.setFont(hintFont);
            g.setColor(isSelected() ? textColor : Palette.STEEL);
            g.drawString(right, x + rightX, y + offsetY, Graphics.LEFT | Graphics.BASELINE);
        }

        GuiCanvas.restoreClip(g, clipBounds);
    }

    public final void onShow() {
        if (editable && !isReadOnly()) {
            onChange(getName());
        } else if (hasChildren()) {
            openPopup();
        } else {
            // Runs the row's action, e.g. app.menuReply('i') in a menu
            dispatch(null);
            GuiCanvas.getInstance().requestRepaint();
        }
    }

    /**
     * Opens a form with one text field holding the value.
     */
    public final void onChange(String attributeName) {
        Form form = new Form(label);
        Command accept = new Command(UiStrings.getString(18), Command.OK, 1);
        Command reject = new Command(UiStrings.getString(19), Command.CANCEL, 1);
        TextField field = new TextField(null, getValueText(), 200, TextField.ANY);
        field.addCommand(accept);
        field.addCommand(reject);
        field.setDefaultCommand(accept);
        field.setItemCommandListener(this);
        form.append(field);
        editForm = form;
        GuiCanvas.getInstance().setForm(form);
    }

    /**
     * OK stores the text and then runs the row's action; any other command only closes the form.
     */
    public final void commandAction(Command command, Item item) {
        boolean accept = command.getCommandType() == Command.OK;
        if (accept) {
            setValue(((TextField)item).getString());
        }

        GuiCanvas.getInstance().setForm((Form)null);
        GuiCanvas.getInstance().requestRepaint();
        if (editForm != null) {
            editForm.deleteAll();
            editForm = null;
        }

        if (accept) {
            dispatch(null);
        }
    }

    public final void event(Object sender, Object id, Object eventId, Object info) {
        if (sender == DataLoader.IMAGE_EVENT && id == this) {
            icon = (ImageBuffer)info;
            GuiCanvas.getInstance().requestRepaint();
        }
    }

    /**
     * A failed icon leaves its space empty; it is not requested again.
     */
    public final void error(Object sender, Object id, Object errorTag, String message) {
        icon = null;
    }

    public final void onHide() {
        if (icon != null) {
            icon.release();
            icon = null;
            // Requested again if the row is painted again.
            iconRequested = false;
        }
    }
}
