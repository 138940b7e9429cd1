package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws nothing itself. A loaded result is passed on through dispatch, and a failure opens a
 * dialog with the error text.
 */
public final class RouteOverlay extends UiNode implements ResultListener
{
    public RouteOverlay(final PageEventHandler pageEventHandler, final StyleStack styleStack) {
        super(pageEventHandler, styleStack);
    }
    
    @Override
    public final void paint(final Graphics graphics, final int n, final int n2) {
    }
    
    @Override
    public final void event(final Object o, final Object o2, final Object o3, final Object o4) {
        // A payload that is not an ISObject is dispatched as null.
        this.dispatch((o4 instanceof ISObject) ? ((ISObject)o4) : null);
    }
    
    @Override
    public final void error(final Object o, final Object o2, final Object o3, final String s) {
        GuiCanvas.getInstance().showQuestionDialog(2, 6, s, 1);
    }
}
