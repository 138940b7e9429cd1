/*
 * When the intro page loads, puts it in the owner's view, wakes threads waiting on the owner, and
 * on keyboard-only devices with no pointer shows a key navigation hint.
 */
package unnamed;

final class HintOnLoadListener extends PageEventHandler {
    
    private final IntroMode owner;

    HintOnLoadListener(IntroMode owner, PageLoader loader) {
        super(loader);
        this.owner = owner;
    }

    public final void onPageLoaded(MapLayerController page) {
        this.owner.view.setPage(page);
        // notifyAll needs the owner's monitor. setPage runs first so the woken threads find the
        // page already set.
        synchronized (this.owner) {
            this.owner.notifyAll();
        }
        if (Session.isKeyboardMode() && !GuiCanvas.getCanvasInstance().hasPointerEvents()) {
            final String[] message = { "To navigate the app menus, use keys q, w, e, a, s, d, z (left-handed) or i, o, p, k, l, backspace, $ (right-handed). To navigate the map, use keys r, t, y, f, g, h, c, v, b.Press q or i to continue." };
            GuiCanvas.getInstance().showInfoDialog(0, message, 0);
        }
    }
}
