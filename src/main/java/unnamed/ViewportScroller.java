/*
 * Keeps the scroll position of a CanvasPanel in step with the selection in a MapLayerController.
 * updateScroll finds the vertical bounds of the target row, either through the controller or by
 * searching backwards for a selectable item. computeScrollPosition turns those bounds into a
 * position with a margin. The offset is then clamped to the scrollable range, and an EasedTimer is
 * started to apply it.
 */
package unnamed;

public final class ViewportScroller {
	CanvasPanel map;
	MapLayerController range;
	int scrollOffset;
	int appliedSize;
	int requestedSize;
	int position;
	EasedTimer pendingUpdate = null;

	public ViewportScroller(CanvasPanel map, MapLayerController route) {
		this.map = map;
		setRange(route);
	}

	public final void setRange(MapLayerController route) {
		scrollOffset = requestedSize = position = 0;
		range = route;
	}

	static int computeScrollPosition(int start, int end, boolean reverse,
									 int appliedSize, int position, int size) {
		// Example: with appliedSize 0 and size 100, a row spanning 20 to 60 fits in the view, so
		// the position is kept.
		if (appliedSize <= start && appliedSize + size >= end) {
			return position;
		}

		// the area is not fully visible: scroll to it, keeping a quarter of the view as margin
		int extra = size / 4;
		// Example: with size 100 the margin is 25; a forward row starting at 300 gives 275, and a
		// reverse row ending at 300 gives 225.
		int position2 = reverse ? end + extra - size : start - extra;

		return Math.max(position2, 0);
	}

	final void updateScroll(boolean reverse) {
		if (range == null) return;

		int height = map.height;

		int[] bounds;
		if (reverse) {
			bounds = range.findRange(requestedSize, position, height);
		} else {
			int top = requestedSize;
			MapLayerController ctrl = range;
			boolean wrapped = false;
			search:
			while (true) {
				int offset = 0;
				// offset starts at the top of the current row, as the sum of the heights of all
				// rows above it.
				for (int k = 0; k < ctrl.row; k++) {
					offset += ctrl.layers.lineHeights[k];
				}
				for (int n = ctrl.row; n >= 0; n--) {
					int count = ctrl.layers.lineItemCount(n);
					// The search starts at the item left of the current column on the current row,
					// and covers whole rows above it.
					for (int item = (n == ctrl.row ? ctrl.column - 1 : count - 1); item >= 0; item--) {
						if (ctrl.selectItem(n, item)) {
							int end = offset + ctrl.layers.lineHeights[n];
							bounds = new int[]{offset, end};
							break search;
						}
					}
					// Once a row starts above the requested top, the search stops with an empty
					// range at that row's top.
					if (offset < top) {
						bounds = new int[]{offset, offset};
						break search;
					}
					if (n > 0) offset -= ctrl.layers.lineHeights[n - 1];
				}
				// With wrapAround the search wraps to the end of the last row. Otherwise the
				// selection is cleared and the range is 0..0.
				if (ctrl.wrapAround && !wrapped) {
					wrapped = true;
					ctrl.row = ctrl.layers.lineCount - 1;
					ctrl.column = ctrl.layers.lineItemCount(ctrl.row);
				} else {
					ctrl.row = 0;
					ctrl.column = -1;
					if (ctrl.selected != null) {
						ctrl.selected.setSelected(false);
					}
					ctrl.selected = null;

					bounds = new int[]{0, 0};
					break;
				}
			}
		}

		int position2 = computeScrollPosition(bounds[0], bounds[1],
				reverse, requestedSize, position, height);

		position = position2;
		scrollOffset = Math.max(position2, 0);

		// force bounds recheck
		scrollOffset = Math.min(scrollOffset, range.countItems() - height);

		scrollOffset = Math.max(scrollOffset, 0);

		appliedSize = requestedSize;

		pendingUpdate = EasedTimer.create(this, 2);
	}

	private ViewportScroller() { }

	public static RouteOverlay findHandler(ISObject uiHandlers) throws CodedException {
		final ISObject handlerObj = uiHandlers.lookup("handler", null, null);
		// Returns the value of "handler" only when it is a RouteOverlay; any other value gives
		// null.
		if (handlerObj != null && handlerObj.getValue() != null && handlerObj.getValue() instanceof RouteOverlay) {
			return (RouteOverlay) handlerObj.getValue();
		}

		return null;
	}

	public static UrlBuilder copyAttributes(PropSet props, UrlBuilder builder) {
		// With null props the builder is returned unchanged; otherwise each name is added with its
		// value's string form.
		if (props != null) {
			for (int i = 0, size = props.size; i < size; i++) {
				builder.param(props.names[i], props.values[i].toStringValue());
			}
		}
		
		return builder;
	}
}
