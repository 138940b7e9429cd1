/*
 * Loads an ImageBuffer for a key on a worker thread. Threads share the loader's entries table and
 * pending list, and both are guarded by the entries object's monitor. run first waits while
 * another thread has the same key pending. It then either reuses and retains the cached buffer, or
 * marks the key pending and fetches it through CachingResource, stores it and wakes the waiters.
 * The result or the failure message goes to the listener under IMAGE_EVENT.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class ResourceLoader implements Runnable {

    private ResultListener listener;
    private Object source;
    private final DataLoader loader;
    private String key;
    private String path;
    private int flags;

    ResourceLoader(final DataLoader loader, final Object source, final String path, int flags,
            final ResultListener listener, final String key) {
        this.loader = loader;
        this.listener = listener;
        this.source = source;
        this.path = path;
        this.key = key;
        this.flags = flags;
    }

    public final void run() {
        ImageBuffer buffer;

        try {
            if ((buffer = this.awaitCachedEntry()) == null) {
                buffer = this.fetchResource();
            } else {
                buffer.retain();
            }

            // Both the cached path and the fetched path report here. Any Throwable, including an
            // interrupted wait, reaches error with only its message.
            this.listener.event(DataLoader.IMAGE_EVENT, this.source, this.key, buffer);
        } catch (final Throwable e) {
            this.listener.error(DataLoader.IMAGE_EVENT, this.source, this.key, e.getMessage());
        }
    }

    private ImageBuffer awaitCachedEntry() throws InterruptedException {
        // The pending check and the pending insert run under one lock, so only one thread fetches
        // a given key. The others block in wait until the buffer is stored or the fetch is
        // abandoned.
        synchronized (DataLoader.entriesOf(this.loader)) {
            while (DataLoader.pendingOf(this.loader).contains(this.key)) {
                DataLoader.entriesOf(this.loader).wait();
            }

            ImageBuffer buffer;

            if ((buffer = (ImageBuffer) DataLoader.entriesOf(this.loader).get(this.key)) != null) {
                return buffer;
            } else {
                DataLoader.pendingOf(this.loader).addElement(this.key);

                return null;
            }
        }
    }

    private ImageBuffer fetchResource() throws IOException {
        DataLoader.clearUnused(this.loader);
        Url url = Url.parse(this.key);
        StreamSource streamSource = StreamSource.wrap(url);
        StorageBase sink = DataLoader.sinkOf(this.loader);
        InputStream stream = null;
        boolean stored = false;

        try {
            stream = CachingResource.wrap(streamSource, sink, this.path, this.flags).openStream();
            ImageBuffer buffer = new ImageBuffer(stream);
            synchronized (DataLoader.entriesOf(this.loader)) {
                DataLoader.pendingOf(this.loader).removeElement(this.key);
                // The fetched buffer is retained once before it is cached, matching the single
                // retain that run performs on a cache hit.
                buffer.retain();
                DataLoader.entriesOf(this.loader).put(this.key, buffer);
                DataLoader.entriesOf(this.loader).notifyAll();
                stored = true;
                return buffer;
            }
        } finally {
            // If opening or decoding threw, the key still leaves the pending list and waiters are
            // woken. Otherwise they would loop in awaitCachedEntry forever, and the next waiter
            // retries the fetch.
            if (!stored) {
                synchronized (DataLoader.entriesOf(this.loader)) {
                    DataLoader.pendingOf(this.loader).removeElement(this.key);
                    DataLoader.entriesOf(this.loader).notifyAll();
                }
            }
            if (stream != null) {
                stream.close();
            }
        }
    }
}
