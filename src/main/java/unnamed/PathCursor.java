/*
 * Walks a route forward from a copy of the source cursor until it reaches or passes the source's
 * own position. Each step uses a fresh UrlCodec over the target. The walker's saved cursor is
 * copied into the sink, and previous keeps a snapshot of where the target stood. On crossing, the
 * source is moved back to that snapshot.
 */
package unnamed;

final class PathCursor implements Interactive {
    private final LinkedCursor source;
    private final RoutePosition          sink;
    private final LinkedCursor target;
    private UrlCodec walker;
    private LinkedCursor previous;

    PathCursor(LinkedCursor source, RoutePosition sink) {
        this.source         = source;
        this.target         = new LinkedCursor(((RoutePosition) this.source).route);
        this.previous       = new LinkedCursor(((RoutePosition) this.target).route);
        previous.copyFrom( target);
        this.sink           = sink;
        this.walker         = new UrlCodec(this.target, Integer.MAX_VALUE);
    }

    public final boolean isActive() {
        // The walker is advanced first; if it fails, the target is left where it is and the method
        // returns false.
        while (this.walker.advance() && this.target.advance()) {
            RoutePosition at   = this.target;
            RoutePosition stop = this.source;
            // Compares (segment, index) in that order, so a later segment counts as past the
            // source whatever its index.
            if ( at.segment >= stop.segment &&
                    ( at.segment > stop.segment || at.index >= stop.index ) )
            {
                // The source takes the last position before the crossing, not the crossing
                // position itself.
                this.source.copyFrom( this.previous );
                return true;
            }

            // A fresh cursor is taken each step so the snapshot stays fixed while target keeps
            // moving.
            this.previous = new LinkedCursor(((RoutePosition) this.target).route);
            previous.copyFrom( this.target );

            this.sink.copyFrom( this.walker.savedCursor );
            this.walker = new UrlCodec(this.target,Integer.MAX_VALUE);
        }

        return false;
    }
}
