/*
 * Loads a StreamSource in the background for a PageLoader and counts as a repaint request while it
 * works. For IDOC_EVENT callbacks, the raw stream is posted as DATA_SERIAL_EVENT. All other
 * callbacks get the text decoded as UTF-8, delivered to the callback's owner as STRING_DATA_EVENT.
 * Failures are reported through the owner's error method.
 */
package unnamed;

import java.io.InputStream;

final class StreamLoadTask implements Runnable {

    private final StreamSource source;

    private final String key;

    private final MapElement callback;

    private final PageLoader owner;


    public StreamLoadTask(PageLoader owner, StreamSource source, String key, MapElement callback) {
        this.owner = owner;
        this.source = source;
        this.key = key;
        this.callback = callback;
    }

    public final void run() {
        try {
            GuiCanvas.getInstance().addRepaintRequest(this);
            if (callback.extra == PageLoader.IDOC_EVENT) {
                final InputStream is = source.openStream();
                // The stream is handed on still open; this task does not close it.
                DelayedEventCall.post(PageLoader.getCallback(owner), PageLoader.DATA_SERIAL_EVENT, key, callback, is);
            } else {
                final String text = TextReader.fromSource(source).readText("UTF-8");
                if (callback.owner != null) {
                    callback.owner.event(PageLoader.STRING_DATA_EVENT, callback.data, key, text);
                }
            }
        } catch (Exception ex) {
            // With no owner there is nobody to tell, so the failure is dropped.
            if (callback.owner == null) return;
            callback.owner.error(callback.extra, callback, key, ex.getMessage());
        } finally {
            // In finally so the repaint request is removed on success, on failure and on early
            // return.
            GuiCanvas.getInstance().removeRepaintRequest(this);
        }
    }
}
