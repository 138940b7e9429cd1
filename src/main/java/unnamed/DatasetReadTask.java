/*
 * Background job that sends a "DatasetRead" request with the query on the loader's session, then
 * attaches the opened stream to the loader under the tile key's second part. IOExceptions are
 * logged and not rethrown.
 */
package unnamed;

import java.io.IOException;

final class DatasetReadTask implements Runnable {

    private final RemoteTileLoader loader;
    private final CacheKey tile;
    private final String query;

    private DatasetReadTask(RemoteTileLoader loader, CacheKey request, String query, byte unused) {
        this.loader = loader;
        this.tile = request;
        this.query = query;
    }

    DatasetReadTask(RemoteTileLoader loader, CacheKey request, String query) {
        this(loader, request, query, (byte) 0);
    }

    public final void run() {
        // Only queries longer than 200 characters set the builder's useCache flag: a query of 201
        // characters sets it true, one of exactly 200 leaves it false.
        final boolean useCache = query.length() > 200;
        try {
            final UrlStreamBuilder builder = RemoteTileLoader.getSessionOf(loader).newRequest("DatasetRead", query);
            builder.useCache = useCache;
            final StreamHandle handle = builder.open();
            final DelegatingInputStream stream = new DelegatingInputStream(handle);
            RemoteTileLoader.attachStream(loader, tile.second, stream);
        } catch (IOException e) {
            RemoteTileLoader.getLog().log("Failed to load tile job.", e);
        }
    }
}
