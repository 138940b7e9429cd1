/*
 * Describes a placement candidate that draws nothing but claims space on a collision canvas.
 * accept tries each offset that kind lists, moving priority by x times the offset over four and
 * depth by y in the same way. It stops at the first position the canvas reports free, then marks
 * the label and queues itself; if no position is free, the base values are restored.
 */
package unnamed;

public final class TiledRectangle extends SortedNode {

	public TiledRectangle(int priority, int depth, short x, short y,
			String label, short size, int index, IndexTable kind) {
		this.x = x;
		this.y = y;
		this.label = label;
		this.size = size;
		this.kind = kind;
		this.index = index;
		this.priority = priority;
		this.depth = depth;
		// sortKey and weight mirror priority and depth and are recomputed whenever those two
		// change.
		sortKey = this.priority + x;
		weight = this.depth;
	}

	public final void render(CollisionGroup canvas) {
		// Nothing to draw for this node
	}

	public final boolean accept(
			int visibleLayers, CollisionGroup canvas) {
		visible = true;
		boolean rendering = false;
		int basePriority = priority;
		int baseDepth = depth;
		byte[] position = kind.xIndices;
		byte[] depths = kind.yIndices;
		for(int i = 0; i < position.length; i++) {
			// Try rendering every relative position specified by kind
			priority = basePriority + x
					* kind.xs[position[i]] / 4;
			depth = baseDepth + y
					* kind.ys[depths[i]] / 4;
			sortKey = priority + x;
			weight = depth;
			if(!canvas.overlaps(this)) {
				rendering = true;
				break;
			}
		}
		if(!rendering) {
			priority = basePriority;
			depth = baseDepth;
			sortKey = priority + x;
			weight = depth;
		}
		if(rendering) {

			visible = false;

			canvas.markByName(visibleLayers + 1, label);
			canvas.addPending(this);
			return true;
		}
		return false;
	}
}
