/*
 * Walks a HeadingTracker forward from a start cursor and merges positions into one route step
 * while the heading stays within 15 degrees of straight, item types stay compatible and the text
 * before the first '/' matches the start cursor's. The constructor puts the tracker at the start
 * and advances it once; isBusy then advances it further until something breaks the step.
 */
package unnamed;

public final class SegmentIterator implements RouteStep {
    // external heading tracker
    private final HeadingTracker source;
    
    private final Cursor cursor;
    private final int maxGap;
    
    /**
     * The start position is copied into this object's own cursor and into the tracker, and the
     * tracker then advances once.
     */
    public SegmentIterator(HeadingTracker source, Cursor initPosition, int maxGap) {
        this.source = source;
        this.maxGap = maxGap;
        this.cursor = new Cursor(initPosition);

        source.position.copyFrom(initPosition);
        source.advance();
    }

    /**
     * Loops while the tracker is settled and the cursor is ready. It returns true at the end of
     * the route, or when the time gap from the start exceeds maxGap, in which case tracker.active
     * is cleared. On the first position that breaks the step it returns whether the tracker is
     * settled, and it returns false when the loop ends because the tracker or the cursor is not
     * ready.
     */
    public final boolean isBusy() {
        while (source.isSettled() && cursor.isReady()) {
            source.active = true;

            if (source.position.isAtEnd()) {
                return true;
            }

            if (source.position.getTime() - cursor.getTime() > maxGap) {
                source.active = false;
                return true;
            }

            final boolean straight = Math.abs(source.getHeading()) < 15;
            final Cursor ac = source.anchor;
            final Cursor pc = source.position;
            final short at = ac.getItemType();
            final short pt = pc.getItemType();

            final boolean sameType;

            // The check is one-sided: anchor type 5 with position type 12 is a different type, but
            // anchor type 12 with position type 5 counts as the same, since 12 is tested only on
            // the position side.
            if (at != pt) {
                if ((pt == 12) || (pt == 10) ||
                        (pt == 11) || (pt == 13)) {
                    sameType = false;
                } else {
                    if ((at == 10) || (at == 11) ||
                        (at == 13)) {
                        sameType = false;
                    } else {
                        sameType = true;
                    }
                }
            } else {
                sameType = true;
            }
            
            // compare texts up to the first '/'
            final boolean sameCity;

            String n;
            String other;

            n = pc.getText();
            other = cursor.getText();

            // Only the part before the first '/' is compared, so "A/B" and "A/C" match, while "A"
            // and "B/A" do not.
            final int index2 = n.indexOf('/');
            final int index3 = other.indexOf('/');
            if (index2 >= 0) {
                n = n.substring(0, index2);
            }

            if (index3 >= 0) {
                other = other.substring(0, index3);
            }

            sameCity = n.equals(other);

            if (straight && sameType && sameCity) {
                source.advance();
            } else {
                return source.isSettled();
            }
        }

        return false;
    }
}
