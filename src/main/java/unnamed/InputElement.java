/*
 * Exposes a UiNode to scripts as an ISObject. Looking up a name either reads the node's value, id
 * or action as a string, or runs an operation on the node and returns this object. Setting "value"
 * updates the node, and any other name falls through to ISObject.
 */
package unnamed;

final class InputElement extends ISObject {
	final UiNode element;

	InputElement(final UiNode element) {
		this.element = element;
	}

	public final ISObject lookup(final String name, final ISObject a1, final ISObject a2)
			throws CodedException {
		// Names are compared by reference, so only an identical String instance such as an
		// interned literal matches; any other name goes to ISObject.
		if (name == "value") {
			// Uses the display name when nothing is selected.
			return new StringValue(element.getSelectedName() == null ?  element.getDisplayName() : element.getSelectedName());
		}
		else if (name == "id") {
			return new StringValue(element.getName());
		}
		else if (name == "action") {
			return new StringValue(element.getTitle());
		}
		else if (name == "doAction") {
			element.dispatch(a1);
			return this;
		}
		else if (name == "addOption") {
			// Missing option fields default to empty strings, and the fourth addChild argument is
			// null.
			String id = a1.getString("value", "");
			String value = a1.getString("label", "");
			String action = a1.getString("action", "");
			element.addChild(id, value, action, null);
			return this;
		}
		else if (name == "removeOption") {
			element.removeChild(a1.toStringValue());
			return this;
		}
		else if (name == "clearOptions") {
			element.clearChildren();
			return this;
		}
		else if (name == "inputText") {
			element.onChange(element.getName());
			return this;
		}

		return super.lookup(name, a1, a2);
	}

	public final void setEntry(final String name, final ISObject value) {
		if (name == "value") {
			element.setValue(value.toStringValue());
		} else {
			super.setEntry(name, value);
		}
	}

	public final Object getValue() {
		return element;
	}

	protected final String toDebugString() {
		return new StringBuffer().append("ISInput: ").append(UiNode.nameOf(element)).toString();
	}
}
