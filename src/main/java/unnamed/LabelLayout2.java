/*
 * A cursor filter that places labels for the features of a wrapped BaseCursor, then steps only
 * over features whose label slot is kept. layoutLabels runs at construction and again after
 * unwrapAndClose. It walks the inner cursor once, resolves each feature's text and projects either
 * a path or an anchor point into view space. It adds a PathSegment or TextLabel to the shared
 * LabelLayout buffer and records it, or null, in labelList at that feature's position. moveTo and
 * isReady first call buffer.layout, then advance index past skipped slots. getLastPosition returns
 * the item at the current index.
 */
package unnamed;

/** Label-priority filter layered over a base BaseCursor cursor. */

public final class LabelLayout2 extends LocationProvider2 {
	private final TextLayout labelText;
	private final Anchor labelStyle;
	private final Projection2 bounds;
	private final short labelType;
	private final boolean rotated;
	private final short priorityAttribute;
	private final double subPriorityScale;
	private LabelLayout buffer;
	private ObjectList labelList = new ObjectList();
	private int index = -1;
	private boolean includeHidden;

	public LabelLayout2(BaseCursor cursor, LabelLayout labelManager,
			TextLayout labelText, Anchor labelStyle, short type,
			Projection2 bounds, boolean rotated,
			short subPriorityAttribute, double subPriorityScale) throws DataFormatException {
		super(cursor);
		this.labelType = type;
		this.buffer = labelManager;
		this.labelText = labelText;
		this.labelStyle = labelStyle;
		this.bounds = bounds;
		this.rotated = rotated;
		this.priorityAttribute = subPriorityAttribute;
		this.subPriorityScale = subPriorityScale;
		layoutLabels();
	}

	public final void unwrapAndClose() throws DataFormatException {
		super.unwrapAndClose();
		layoutLabels();
	}

	private void layoutLabels() throws DataFormatException {
		// Resetting here means labelList and index are rebuilt on each layout. With no innermost
		// cursor the list stays empty, so the next moveTo or isReady returns false at once.
		this.index = -1;
		this.labelList = new ObjectList();
		if (getInnermost() == null) return;
		int[] vp = new int[4];
		this.bounds.getViewport(vp);
		int gvx = vp[0];
		int gvy = vp[1];
		int gvx2 = vp[2];
		int gvy2 = vp[3];
		// The buffer bounds come from the viewport. Y is ordered with min and max because the two
		// Y values may arrive in either order; X is copied as given.
		this.buffer.minX = gvx;
		this.buffer.minY = Math.min(gvy, gvy2);
		this.buffer.maxX = gvx2;
		this.buffer.maxY = Math.max(gvy, gvy2);
		if (this.rotated) {
			final LabelLayout2 filter = this;
			BaseCursor base = filter.inner;
			filter.includeHidden = true;
			filter.buffer.invalidate();
			Projection fz3 = base.getEntry();
			int[] start = new int[2];
			int[] end = new int[2];
			PointArray full = new PointArray();
			// One slot is added for each feature visited, including null for empty text, so slot n
			// matches the n-th feature of the inner cursor.
			while (base.moveTo(fz3)) {
				final String label = filter.labelText.resolveText(fz3);
				if (label.length() == 0) {
					filter.labelList.add(null);
				} else {
					fz3.transformBuffer(full);
					// A path with fewer than two points stops the whole layout with an exception.
					if (full.getCount() < 2)
						throw new DataFormatException("Rotated labels must have more than one point");
					PointArray projected = new PointArray(full.getCount());
					for (int n = 0; n < full.getCount(); n++) {
						filter.bounds.project(full.getPoint(n, start), start);
						projected.setX(n, start[0]);
						projected.setY(n, start[1]);
					}
					// A two-point path whose projected ends coincide has no length for text, so it
					// gets a null slot.
					if (projected.getCount() == 2
							&& projected.getX(0) == projected.getX(projected.getCount() - 1)
							&& projected.getY(0) == projected.getY(projected.getCount() - 1)) {
						filter.labelList.add(null);
					} else {
						// The two values measureText writes into end are passed to the PathSegment
						// as shorts.
						filter.labelText.measureText(label, end);
						filter.buffer.visibleLabels.add(new PathSegment(projected, (short) end[0], (short) end[1], label,
								filter.labelType, filter.labelStyle));
						PathSegment segment = (PathSegment) filter.buffer.visibleLabels.last();
						filter.labelList.add(segment);
					}
				}
			}
			base.next();
		} else {
			final LabelLayout2 filter = this;
			BaseCursor base = filter.inner;
			filter.includeHidden = true;
			TypeDescriptor type = base.getKey();
			// Type flags 1 and 4 take the single-point branch, where the coordinate is transformed
			// straight into start. All other flags gather points into a PointArray.
			boolean multiPoint = type.flags != 1 && type.flags != 4;
			PointArray full = multiPoint ? new PointArray() : null;
			filter.buffer.invalidate();
			Projection fz3 = base.getEntry();
			int[] start = new int[base.getStore().getTileDepth()];
			int[] end = new int[base.getStore().getTileDepth()];
			// The field type is looked up from the first labelled feature and reused for the rest
			// of the pass.
			short attributeType = -1;
			while (base.moveTo(fz3)) {
				final String label = filter.labelText.resolveText(fz3);
				if (label.length() == 0) {
					filter.labelList.add(null);
				} else {
					int priority = 0;
					if (multiPoint) {
						fz3.transformBuffer(full);
						int i;
						// Empty geometry gets priority 0, and start is not updated for it.
						if (full.getCount() == 0) {
							i = 0;
						} else if (type.flags == 5 || type.flags == 2) {
							start[0] = full.getX(full.getCount() / 2);
							start[1] = full.getY(full.getCount() / 2);
							i = Math.max(Math.abs(full.getX(0) - full.getX(full.getCount() - 1)),
									Math.abs(full.getY(0) - full.getY(full.getCount() - 1)));
						} else {
							int n = full.getCount();
							// n equals the point count, so e is 1 and idx is just j; every point
							// feeds the bounding box.
							float e = full.getCount() / n;
							int minX = Integer.MAX_VALUE;
							int minY = Integer.MAX_VALUE;
							int maxX = Integer.MIN_VALUE;
							int maxY = Integer.MIN_VALUE;
							for (int j = 0; j < n; j++) {
								int idx = (int) (j * e + 0.01F);
								int x = full.getX(idx);
								int y = full.getY(idx);
								if (x < minX) minX = x;
								if (x > maxX) maxX = x;
								if (y < minY) minY = y;
								if (y > maxY) maxY = y;
							}
							int midX = (minX + maxX) / 2;
							int midY = (minY + maxY) / 2;
							// With viewOptimization, the box is clipped to the projected viewport,
							// so the extent reflects only the visible part.
							if (filter.buffer.viewOptimization) {
								int[] gvp = new int[4];
								filter.bounds.getViewport(gvp);
								filter.bounds.projectBounds(gvp);
								minX = Math.max(minX, gvp[0]);
								minY = Math.max(minY, gvp[1]);
								maxX = Math.min(maxX, gvp[2]);
								maxY = Math.min(maxY, gvp[3]);
							}
							// Priority is the shorter side of the box; for example, a 40 by 10 box
							// gives 10.
							int max = Math.min(maxX - minX, maxY - minY);
							// The anchor is the mean of the clipped and unclipped box centres. For
							// example, X from 0 to 100 clipped to 20 to 100 gives centres 50 and
							// 60 and an anchor of 55. Without clipping, both centres are the same.
							start[0] = ((minX + maxX) / 2 + midX) / 2;
							start[1] = ((minY + maxY) / 2 + midY) / 2;
							i = max;
						}
						priority = i;
					} else {
						fz3.transformInPlace(start);
					}
					// Short.MAX_VALUE turns off the attribute bonus.
					if (filter.priorityAttribute != Short.MAX_VALUE) {
						if (attributeType == -1) {
							attributeType = base.getKey().fields[filter.priorityAttribute].type;
						}
						double attributeValue;
						// Codes 4, 2, 0, 9 and 10 are read as byte, short, int, float and double;
						// any other code stops layout with an exception.
						switch (attributeType) {
						case 4:
							attributeValue = fz3.getByte(filter.priorityAttribute);
							break;
						case 2:
							attributeValue = fz3.getShort(filter.priorityAttribute);
							break;
						case 0:
							attributeValue = fz3.getInt(filter.priorityAttribute);
							break;
						case 9:
							attributeValue = fz3.getFloat(filter.priorityAttribute);
							break;
						case 10:
							attributeValue = fz3.getDouble(filter.priorityAttribute);
							break;
						default:
							throw new DataFormatException("Unsupported subPriorityAttribute type!");
						}
						// The result is truncated to int; for example, an extent of 10, an
						// attribute of 3 and a scale of 2.5 give 17.
						priority = (int) (priority + attributeValue * filter.subPriorityScale);
					}
					// The anchor in data coordinates is projected into end, which gives the
					// label's screen position.
					filter.bounds.project(start, end);
					filter.buffer.visibleLabels.add(new TextLabel(end[0], end[1], filter.labelText, label,
							filter.labelType, priority, filter.labelStyle));
					TextLabel textLabel = (TextLabel) filter.buffer.visibleLabels.last();
					filter.labelList.add(textLabel);
				}
			}
			base.next();
		}
	}

	public final boolean moveTo(Projection fz2) throws DataFormatException {
		this.buffer.layout();
		// The buffer is laid out before any enabled flag is read. Each skipped slot also advances
		// the inner cursor, so the final inner.moveTo lands on the feature of the kept slot.
		this.index++;
		while (this.index < this.labelList.size
				&& (this.labelList.elements[this.index] == null
					|| (this.includeHidden
						&& ((SceneItem) this.labelList.elements[this.index]).enabled))) {
			this.index++;
			this.inner.moveTo(fz2);
		}
		if (this.index >= this.labelList.size) return false;
		return this.inner.moveTo(fz2);
	}

	public final boolean isReady() {
		this.buffer.layout();
		this.index++;
		// Uses the same skip rule as moveTo but never moves the inner cursor. It only reports
		// whether another kept slot exists, and it advances index while doing so.
		while (this.index < this.labelList.size
				&& (this.labelList.elements[this.index] == null
					|| (this.includeHidden
						&& ((SceneItem) this.labelList.elements[this.index]).enabled))) {
			this.index++;
		}
		if (this.index >= this.labelList.size) return false;
		return true;
	}

	public final void next() {
		super.next();
		// Setting index to -1 makes the next moveTo start again at slot 0.
		this.index = -1;
	}

	public final LayoutParams getLastPosition() {
		// Valid only after moveTo or isReady has returned true, when index points at a kept,
		// non-null slot.
		return (SceneItem) this.labelList.elements[this.index];
	}
}
