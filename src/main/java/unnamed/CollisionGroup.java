/*
 * Gathers sorted nodes into items, resolves them once per cycle, and keeps a pending list of
 * placed nodes that new nodes are tested against. reset and resolve share the ready flag. resolve
 * works only while ready is true and then clears it, and reset empties both lists and sets it
 * again, so a cycle runs reset, then filling items, then resolve. minX to maxY form an open
 * rectangle used by isOutside.
 */
package unnamed;

/**
 * Collects sorted map items and tests them for overlap with the items already
 * placed.
 * 
 */
public final class CollisionGroup {
	ObjectList items = new ObjectList();
	private ObjectList pending = new ObjectList();
	private boolean ready = true;

	int minX;
	int minY;
	int maxX;
	int maxY;

	final void reset() {
		if (!ready) {
			items.clear();
			pending.clear();
			ready = true;
		}
	}

	final void resolve() {
		if (ready) {
			if (items.size != 0) {
				for (int i = 0; i < items.size; i++) {
					SortedNode centerNode = (SortedNode) items.items[i];
					centerNode.render(this);
				}

				// Items are sorted through a copy because heapSort takes an Interactive array; the
				// sorted order is written back so the later passes and the index given to accept
				// follow it.
				Interactive[] leftover = new Interactive[items.size];
				System.arraycopy(items.items, 0, leftover, 0, items.size);

				SlotTable.heapSort(leftover);

				System.arraycopy(leftover, 0, items.items, 0, items.size);

				for (int i = 0; i < items.size; i++) {
					SortedNode grid = (SortedNode) items.items[i];

					// visible is read for each item in turn, so a later item that markByName
					// marked before its turn is skipped here and reset in the next pass.
					if (!grid.visible) {
						grid.accept(i, this);
					}
				}

				for (int i = 0; i < items.size; i++) {
					SortedNode item = (SortedNode) items.items[i];
					if (item.visible) {
						item.reset();
					}
				}

				items.clear();
			}

			ready = false;
		}
	}

	final boolean overlaps(SortedNode center) {
		for (int i = 0; i < pending.size; i++) {
			SortedNode prev = (SortedNode) pending.items[i];

			int preX1 = center.priority;
			int preY1 = center.depth;
			int preX2 = center.sortKey;
			int preY2 = center.weight;
			int preH = ((Descriptor) center).y / 2;
			int preZ1 = center.state;

			int mainX1 = prev.priority;
			int mainY1 = prev.depth;
			int mainX2 = prev.sortKey;
			int mainY2 = prev.weight;
			int mainH = ((Descriptor) prev).y / 2;
			int mainZ1 = prev.state;

			boolean collides = false;

			// A cheap box test comes first: each whole segment's bounding box is widened by half
			// its y on every side.
			if (ComponentManager.rectsIntersect(
					Math.min(preX1, preX2) - preH,
					Math.min(preY1, preY2) - preH,
					Math.max(preX1, preX2) + preH,
					Math.max(preY1, preY2) + preH,
					Math.min(mainX1, mainX2) - mainH,
					Math.min(mainY1, mainY2) - mainH,
					Math.max(mainX1, mainX2) + mainH,
					Math.max(mainY1, mainY2) + mainH)) {
				int preDX = preX2 - preX1;
				int preDY = preY2 - preY1;

				int mainDX = mainX2 - mainX1;
				int mainDY = mainY2 - mainY1;

				// compare the segments piece by piece
				for (int j = 0; j < preZ1; j++) {
					int preSubX1 = preX1 + preDX * j / preZ1;
					int preSubY1 = preY1 + preDY * j / preZ1;
					int preSubX2 = preSubX1 + preDX / preZ1;
					int preSubY2 = preSubY1 + preDY / preZ1;

					for (int k = 0; k < mainZ1; k++) {
						int mainSubX1 = mainX1 + mainDX * k / mainZ1;
						int mainSubY1 = mainY1 + mainDY * k / mainZ1;
						int mainSubX2 = mainSubX1 + mainDX / mainZ1;
						int mainSubY2 = mainSubY1 + mainDY / mainZ1;

						if (ComponentManager.rectsIntersect(
								Math.min(preSubX1, preSubX2) - preH,
								Math.min(preSubY1, preSubY2) - preH,
								Math.max(preSubX1, preSubX2) + preH,
								Math.max(preSubY1, preSubY2) + preH,
								Math.min(mainSubX1, mainSubX2) - mainH,
								Math.min(mainSubY1, mainSubY2) - mainH,
								Math.max(mainSubX1, mainSubX2) + mainH,
								Math.max(mainSubY1, mainSubY2) + mainH)) {
							collides = true;
							break;
						}
					}
				}
			}

			if (collides) {
				return true;
			}
		}

		return false;
	}

	final void addPending(SortedNode in) {
		in.visible2 = true;

		pending.add(in);
	}

	final void markByName(int idx, String name) {
		for (int i = idx; i < items.size; i++) {
			Descriptor obj = (SortedNode) items.items[i];
			if (obj.label.equals(name)) {
				obj.visible = (true);
			}
		}
	}

	final boolean isOutside(int x, int y) {
		// Bounds are strict, so a point lying on an edge counts as outside.
		return !(x > minX && x < maxX && y > minY && y < maxY);
	}
}
