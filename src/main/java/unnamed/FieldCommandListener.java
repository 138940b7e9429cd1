/*
 * Handles a command issued on a text field. An OK command stores the text on the owning InputField
 * and, unless the title mentions a password, records it at the front of a saved history. Every
 * command then closes the form and clears it, and after OK the owner is activated.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

final class FieldCommandListener
  implements ItemCommandListener
{
  private final Form form;
  private final InputField owner;

  FieldCommandListener(InputField paramInputField, Form paramForm)
  {
    this.owner = paramInputField;
    this.form = paramForm;
  }

  public final void commandAction(Command paramCommand, Item paramItem)
  {
    TextField localTextField = (TextField)paramItem;

    AutomationProvider.getAutomation();
    this.owner.replyMap.get(localTextField);
    localTextField.getString();

    String str = localTextField.getString();
    // Command type 4 is Command.OK; any other type closes the form without keeping the text.
    boolean bool = paramCommand.getCommandType() == 4;

    if (bool) {
      this.owner.setName(str);

      if (this.owner.title.toLowerCase().indexOf("password") < 0)
      {
        this.owner.history.removeElement(str);
        this.owner.history.insertElementAt(str, 0);

        // The history is kept most recent first, without duplicates, and capped at eight entries.
        if (this.owner.history.size() > 8) {
          this.owner.history.removeElementAt(this.owner.history.size() - 1);
        }

        Account.getInstance().saveLayers(this.owner.title, this.owner.history);
      }

    }

    App.getInstance().setDisplay((Form)null);
    App.getInstance().getCanvas().refresh();
    this.owner.replyMap.clear();
    this.form.deleteAll();
    System.gc();

    if (bool) {
      this.owner.activate((ScriptObject)null);
    }
  }
}
