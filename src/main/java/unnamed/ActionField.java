/*
 * Draws nothing and turns every event into a run of the inherited field script via activate,
 * passing the event argument only when it is a ScriptObject; errors are shown as an app message.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionField extends Field
implements EventSink {
	public ActionField(TextStyle context) {
		super(context);
	}
	/* Currently not drawn */
	public final void render(Graphics g, EventSink sink, short x, short y) {
	}
	public final void event(Object source, Object e1, Object e2, Object arg) {
		activate(arg instanceof ScriptObject ? (ScriptObject)arg : null);
	}
	public final void error(Object source, Object e1, Object e2, String error) {
		App.getInstance().showMessage(2, 6, error, 1);
	}
}
