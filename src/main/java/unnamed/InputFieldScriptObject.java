/*
 * Exposes a Field to script code. callMethod picks an action by method name: it reads the field's
 * value, id or action text, runs its action, or edits its option list. setMember writes the
 * displayed value. Unknown names go to the base class.
 */
package unnamed;

final class InputFieldScriptObject extends ScriptObject {

    final Field owner;

    InputFieldScriptObject(Field field) {
        this.owner = field;
    }

    public final ScriptObject callMethod(String name, ScriptObject arg1, ScriptObject arg2) {
        // The value is the selected option's title when one is set, otherwise the field's name.
        if (name == "value") {
            return new StringValue(this.owner.getSelectedTitle() == null ? this.owner.name : this.owner.getSelectedTitle());
        } else if (name == "id") {
            return new StringValue(this.owner.title);
        } else if (name == "action") {
            return new StringValue(this.owner.script);
        } else if (name == "doAction") {
            this.owner.activate(arg1);
            return this;
        } else if (name == "addOption") {
            // Any member missing from the argument defaults to an empty string for value, label
            // and action.
            this.owner.addItem(arg1.getStringMember("value", ""), arg1.getStringMember("label", ""), arg1.getStringMember("action", ""));
            return this;
        } else if (name == "removeOption") {
            final Field field = this.owner;
            String optionId = arg1.toStr();
            // Finds the first option whose title equals the argument's string form; -1 means no
            // match, and nothing is removed.
            int index = -1;
            if (field.options != null) {
                for (int i = 0; i < field.options.size; i++) {
                    if (optionId.equals(((Field) field.options.data[i]).title)) {
                        index = i;
                        break;
                    }
                }
            }
            if (index >= 0) {
                // Options and their views are removed at the same index, so the two lists must
                // stay parallel.
                field.options.removeAt(index);
                field.optionViews.removeAt(index);
            }
            return this;
        } else if (name == "clearOptions") {
            final Field field = this.owner;
            if (field.options != null) {
                field.options.clear();
                field.optionViews.clear();
            }
            return this;
        } else if (name == "inputText" && this.owner instanceof InputField) {
            ((InputField)this.owner).showForm();
            return this;
        } else {
            // Any other name, including inputText on a field that is not an InputField, falls
            // through to the base class.
            return super.callMethod(name, arg1, arg2);
        }
    }

    public final void setMember(String name, ScriptObject value) {
        if (name == "value") {
            this.owner.setName(value.toStr());
        } else {
            super.setMember(name, value);
        }
    }

    /**
     * The wrapped field itself is the script value.
     */
    public final Object getValue() {
        return this.owner;
    }

    protected final String describe() {
        return "ISInput: " + this.owner.title;
    }
}
