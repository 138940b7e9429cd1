/*
 * Route listener node that paints nothing itself; it dispatches an event's info when that info is
 * an ISObject and null otherwise, and shows each error message in a question dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RouteOverlay extends UiNode implements ResultListener
{
    public RouteOverlay(final PageEventHandler pageEventHandler, final StyleStack styleStack) {
        super(pageEventHandler, styleStack);
    }
    
    @Override
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
    }
    
    @Override
    public final void event(final Object sender, final Object tag, final Object eventId, final Object info) {
        this.dispatch((info instanceof ISObject) ? ((ISObject)info) : null);
    }
    
    @Override
    public final void error(final Object sender, final Object tag, final Object errorId, final String message) {
        GuiCanvas.getInstance().showQuestionDialog(2, 6, message, 1);
    }
}
