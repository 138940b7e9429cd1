package unnamed;

/**
 * A stretch of route steps, given by the cursor at its first step.
 */
final class SegmentRange {
    final Cursor start;

    SegmentRange(Cursor start) {
        this.start = start;
    }
}
