/*
 * Tracks a position on a route as a page, an item within that page and an offset in
 * ten-thousandths of that item. From the loaded page it derives distance, time, headings, type and
 * text. Pages come from Route.getSegment and may not be loaded yet; isReady reports this, and
 * getters that need the page throw IllegalStateException when it is missing. A PathPoint for the
 * position is computed lazily and cleared on every move.
 */
package unnamed;

public final class Cursor {
	final Route store;

	private PathPoint currentRange = null;
	int pageIndex;
	int itemIndex;
	int offset;

	public Cursor(Route store) {
		this.store = store;
		moveTo(0, 0, 0);
	}

	Cursor(Cursor other) {
		this.store = other.store;
		moveTo(0, 0, 0);
		copyFrom(other);
	}

	public final boolean isReady() {
		return (getPage(pageIndex) != null);
	}

	public final void copyFrom(Cursor other) {
		moveTo(other.pageIndex, other.itemIndex, other.offset);
	}

	public final void moveTo(int page, int item, int subpos) {
		currentRange = null;
		pageIndex = page;
		itemIndex = item;
		offset = subpos;
	}

	/**
	 * Moves to the next item, or to the first item of the next page. On the last item it sets the
	 * offset to 10000, the item's end, which is what isAtEnd checks. Returns whether the resulting
	 * page is loaded.
	 */
	final boolean advance() {
		if (!isReady()) {
			return false;
		}
		currentRange = null;
		offset = 0;
		if (itemIndex + 1 < requirePage().getPointCount()) {
			itemIndex++;
		} else if (pageIndex < store.getSegmentCount(0) - 1) {
			itemIndex = 0;
			pageIndex++;
		} else {
			if (offset < 10000L) {
				offset = 10000;
			}
		}
		return isReady();
	}

	private RoutePart requirePage() {
		RoutePart routePart = getPage(pageIndex);
		if (routePart == null) {
            throw new IllegalStateException("Position is not ready.");
		}
		return routePart;
	}

	private RoutePart getPage(int idx) {
		return store.getSegment(0, idx, true);
	}

	public final short getItemType() {
		if (!isReady()) {
			return -1;
		}
		// Column 3 of the page data holds one short type per item.
		return ((short[]) requirePage().data.arrays[3])[itemIndex];
	}

	public final String getText() {
		RoutePart routePart = requirePage();
		return DataObject.create(routePart.data, (short) 6, null,
				itemIndex + 1).getString();
	}

	public final boolean isAtEnd() {
        if (pageIndex >= store.getSegmentCount(0) - 1
                && itemIndex >= requirePage().getPointCount() - 1
                && offset == 10000L) {
			return true;
        }

		return false;
	}

	public final boolean isAtStart() {
		return pageIndex == 0 && itemIndex == 0 && offset == 0;
	}

	public final int getDistance() {
		// Example: an accumulated length of 500 before this page, items of length 100 and 40,
		// itemIndex 1 and offset 2500 give 500 + 100 + 10 = 610.
		int position = pageIndex == 0 ? 0 : store.getAccLength(pageIndex - 1);
		RoutePart RoutePart = requirePage();
		for (int i = 0; i < itemIndex; ++i) {
			position += RoutePart.getLength(i);
		}
		return position + (int) (0.5 + RoutePart.getLength(itemIndex) *
				offset / 10000.0);
	}

	/**
	 * Works like getDistance but with times, and the fraction is truncated rather than
	 * rounded.
	 */
	public final int getTime() {
		// Example: an item time of 30 with offset 5000 adds 15 to the time before the item.
		int position = pageIndex == 0 ? 0 : store.getAccTime(pageIndex - 1);
		RoutePart RoutePart = requirePage();
		for (int i = 0; i < itemIndex; ++i) {
			position += RoutePart.getTime(i);
		}
		return (int) (position +
				RoutePart.getTime(itemIndex) * offset / 10000L);
	}
	
    /**
     * Columns 4 and 5 of the page data hold each item's start and end heading.
     */
    final int getStartHeading() {
        return ((short[]) requirePage().data.arrays[4])[itemIndex];
    }

    /**
     * The route's direction where the item starts, in degrees.
     */
    final int getHeading() {
        return getStartHeading();
    }

    public final int getEndHeading() {
        return ((short[]) requirePage().data.arrays[5])[itemIndex];
    }

    public final PathPoint getRange() {
        if (!isReady()) {
            throw new IllegalStateException("Position not ready.");
        }
        if (currentRange == null) {
            // Cached until the next moveTo or advance, which both reset it.
            currentRange = PathPoint.locate(store, pageIndex, itemIndex, offset);
        }
        return currentRange;
    }

	public final String toString() {
	    return new StringBuffer().append(pageIndex).append(", ")
	            .append(itemIndex).append(", ")
	            .append(offset).append(", ")
	            .append(getStartHeading()).append(", ")
	            .append(getEndHeading()).toString();
	}
}
