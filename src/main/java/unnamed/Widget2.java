/*
 * Base for widgets that report a preferred size and receive pointer callbacks, which do nothing by
 * default. requestRepaint sends a "Component Repaint Request" event with this widget as source to
 * the listener, and does nothing when the listener is null.
 */
package unnamed;

public abstract class Widget2
{
    private final EventSink listener;
    
    public Widget2(final EventSink listener) {
        this.listener = listener;
    }
    
    public final void requestRepaint() {
        if (this.listener != null) {
            this.listener.event("Component Repaint Request", this, null, null);
        }
    }
    
    public abstract int getPreferredWidth();
    
    public abstract int getPreferredHeight();
    
    public void onPointerPressed(final int n, final int n2) {
    }
    
    public void onPointerReleased(final int n, final int n2) {
    }
    
    public void onPointerDragged(final int n, final int n2) {
    }
}
