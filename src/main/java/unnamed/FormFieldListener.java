package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

final class FormFieldListener implements ItemCommandListener, CommandListener, ItemStateListener {
    private final Form form;
    private final TextInputItem settings;
    // The field last typed into; the form's own commands act on it (the first field until then)
    private Item changed;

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
        TextInputItem.finishEditing(settings, form, textField.getString(), command.getCommandType() == Command.OK);
    }

    /**
     * The same OK and Cancel as the form's commands, for devices that show no item commands on
     * the soft keys (MicroEmulator).
     */
    public final void commandAction(Command command, Displayable displayable) {
        commandAction(command, changed != null ? changed : form.get(0));
    }

    public final void itemStateChanged(Item item) {
        changed = item;
    }
}
