/*
 * Wraps a page event handler for one screen. Each callback first reaches the optional delegate and
 * then does this screen's own work. A loaded or reloaded page becomes the owner's content and is
 * shown. A message instead raises an info dialog naming the tag and removes the owner screen.
 */
package unnamed;

final class ForwardingListener extends PageEventHandler {
    private final PageEventHandler delegate;
    private final String tag;
    private final PageModeScreen owner;

    ForwardingListener(PageModeScreen owner, PageLoader loader, PageEventHandler delegate, String tag) {
       super(loader);
        this.owner = owner;
        this.delegate = delegate;
        this.tag = tag;
    }

    public final void onPageLoaded(MapLayerController controller) {
        if(this.delegate != null) {
            this.delegate.onPageLoaded(controller);
        }

        this.owner.setContent(controller);
        this.owner.show();
    }

    public final void onPageReloaded(MapLayerController controller) {
        if(this.delegate != null) {
            this.delegate.onPageReloaded(controller);
        }

        this.owner.setContent(controller);
        this.owner.show();
    }

    public final void showMessage(String message, Object data) {
        if(this.delegate != null) {
            this.delegate.showMessage(message, data);
        }

        // The tag is the only argument formatted into the dialog; the message text itself goes
        // only to the delegate.
        String[] args = new String[]{this.tag};
        GuiCanvas.getInstance().showInfoDialog(5, args, 0);
        GuiCanvas.getInstance().removeScreen(this.owner);
    }

    public final void onIdocLayer(MapObject object) {
        if(this.delegate != null) {
            this.delegate.onIdocLayer(object);
        }

        // The superclass handling runs after the delegate, so the delegate sees the object before
        // the default behavior acts on it.
        super.onIdocLayer(object);
    }

    public final void onPageBuild(LineLayout layout, ObjectList actions) {
        if(this.delegate != null) {
            this.delegate.onPageBuild(layout, actions);
        }

        super.onPageBuild(layout, actions);
    }
}
