/*
 * Handles commands fired on a text field of the edit form: the field's current text is handed back
 * to the owning TextInputItem, which stores it only for an OK command and then closes the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Callback for the text edit field displayed when editing
 * a text element.
 */

final class TextFieldCommandListener implements ItemCommandListener {
    private final TextInputItem item;
    /**
     * finishEditing empties this form and removes it from the canvas.
     */
    private final Form form;

    TextFieldCommandListener(final TextInputItem item,
            final Form form) {
        this.item = item;
        this.form = form;
    }

    public final void commandAction(Command action, Item i) {
        TextField t = (TextField)i;
        int id = action.getCommandType();
        AutomationFactory.getAutomation();
        TextInputItem.getItemValues(item).get(t);
        t.getString();
        // Any command type other than OK, such as the CANCEL reject command, still closes the form
        // but keeps the old value.
        TextInputItem.finishEditing(item, form, t.getString(),
            id == Command.OK);
    }
}
