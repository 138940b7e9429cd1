package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class FormFieldListener implements ItemCommandListener {
    private final Form form;
    private final TextInputItem settings;

    FormFieldListener(TextInputItem settings, Form form) {
        this.settings = settings;
        this.form = form;
    }

    public final void commandAction(Command command, Item item) {
        // The cast assumes this listener is attached only to TextField items; any other item
        // throws ClassCastException.
        final TextField textField = (TextField)item;
        AutomationFactory.getAutomation();
        TextInputItem.getItemValues(settings).get(textField);
        textField.getString();
        // Type 4 is Command.OK, so finishEditing learns whether the command that ended the edit
        // was an OK command.
        TextInputItem.finishEditing(settings, form, textField.getString(), command.getCommandType() == 4);
    }
}
