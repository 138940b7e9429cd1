/*
 * Builds one placed label per feature from a cursor, then steps through those labels in step with
 * the cursor. On release and at construction, one pass over the cursor asks the label source for
 * each feature's text. Clipped mode projects the feature's points into a Segment; otherwise a
 * TiledRectangle is built at a projected anchor. Each placement is added to the canvas's shared
 * label list, and the cursor is rewound afterwards. accepts and hasData call canvas.resolve, then
 * skip cells that are null, or already drawn when outlined.
 */
package unnamed;

public final class FeatureIterator extends AbstractDataSource
{
	/**
	 * One entry per feature in cursor order, null where no label was placed, so positions stay
	 * aligned with the cursor.
	 */
	private ObjectList         cells            = new ObjectList();
	private CollisionGroup     canvas;
	private boolean            outlined;
	/**
	 * Starts at -1 because accepts and hasData increment before reading.
	 */
	private int                index            = -1;

	private final short               fontSize, iconSize, lineWidth;

	private final BoundsTransform     projection;
	private final LabelFormatter      labelSource;
	private final boolean             clipped;
	private final IndexTable          style;

	public FeatureIterator(final AbstractCursor cursor, final CollisionGroup canvas,
			final LabelFormatter labelSource, final IndexTable style, final short lineWidth,
			final short iconSize, final short fontSize, final BoundsTransform projection,
			final boolean clipped)
	{
		super(cursor);

		this.lineWidth = lineWidth;
		this.canvas = canvas;
		this.labelSource = labelSource;
		this.style = style;
		this.fontSize = fontSize;
		this.iconSize = iconSize;
		this.projection = projection;
		this.clipped = clipped;

		// Builds the cells at once, so the iterator works right after construction.
		onRelease();
	}

	@Override
	protected final void onRelease()
	{
		index = -1;

		if (getData() == null) return;

		final int corner[] = new int[2];
		final int rotated[] = new int[2];
		// X bounds run from corner to rotated, while Y takes min and max because rotation may put
		// either value on top.
		projection.rotate(corner, rotated);

		canvas.minX = corner[0];
		canvas.minY = Math.min(corner[1], rotated[1]);
		canvas.maxX = rotated[0];
		canvas.maxY = Math.max(corner[1], rotated[1]);

		if (clipped)
		{
			final AbstractCursor cursor = super.cursor;

			outlined = true;
			canvas.reset();

			final AbstractPainter painter = cursor.getCurrent();

			final int point[] = new int[2];
			final int pos[] = new int[2];
			final PointArray style = new PointArray();
			PointArray proj;
			Segment cell;
			String label;

			while (cursor.accepts(painter))
			{
				// An empty label still adds null, keeping cells aligned with cursor positions.
				if ((label = labelSource.getLabel(painter)).length() == 0) this.cells
						.add(null);
				else
				{
					painter.setStyle(style);
					proj = new PointArray(style.getCount());
					for (int i = 0; i < style.getCount(); i++)
					{
						projection.project(style.getPoint(i, point), point);
						proj.setX(i, point[0]);
						proj.setY(i, point[1]);
					}

					// A two-point line with equal endpoints has zero length, so it gets no label.
					if (proj.getCount() == 2
							&& proj.getX(0) == proj.getX(proj.getCount() - 1)
							&& proj.getY(0) == proj.getY(proj.getCount() - 1))
					{
						this.cells.add(null);
						continue;
					}

					// pos receives the measured width and height of the text.
					LabelFormatter.measureText(label, iconSize, fontSize, pos);

					// No new labels once the canvas holds more than 400
					if (canvas.labels.size > 400) cell = null;
					else
					{
						canvas.labels.add(new Segment(proj, (short) pos[0], (short) pos[1], label,
								lineWidth, this.style));
						cell = (Segment) canvas.labels.last();
					}
					this.cells.add(cell);
				}
			}

			// Rewinds the cursor so iteration after the build pass starts at the first feature.
			cursor.reset();
			return;
		}

		final AbstractCursor cursor = super.cursor;
		outlined = true;

		final short kind = cursor.getBounds().getKind();
		// Kinds 1 and 4 take the painter's coordinates directly, while every other kind derives
		// the anchor from the point list.
		final boolean fitToArea = kind != 1 && kind != 4;
		final PointArray style = fitToArea ? new PointArray() : null;

		canvas.reset();

		final AbstractPainter painter = cursor.getCurrent();

		final int coords[] = new int[cursor.getNode().dimension];
		final int projected[] = new int[cursor.getNode().dimension];
		final int minRad[] = new int[2];
		TiledRectangle cell;
		String label;

		int radius;

		while (cursor.accepts(painter))
		{
			if ((label = labelSource.getLabel(painter)).length() == 0) this.cells
					.add(null);
			else
			{
				radius = 0;

				if (fitToArea)
				{
					painter.setStyle(style);
					if (style.getCount() == 0) ;
					else if (kind != 5 && kind != 2)
					{

						int sx = Integer.MAX_VALUE, ex = Integer.MIN_VALUE, sy = Integer.MAX_VALUE, ey = Integer.MIN_VALUE;
						// Samples at least three points, or about one in five for long lists; with
						// 21 points, steps = max(3, 20/5) = 4, reading indices 0, 5, 10 and 15.
						final int steps = Math.max(3, (style.getCount() - 1) / 5);
						final int groupSize = style.getCount();
						int xi;
						for (int j = 0; j < steps; j++)
						{
							xi = j * groupSize / steps;
							int x = style.getX(xi);
							int y = style.getY(xi);

							if (x < sx) sx = x;
							if (x > ex) ex = x;
							if (y < sy) sy = y;
							if (y > ey) ey = y;
						}

						// Radius is the shorter side of the sampled box, and the anchor is the box
						// centre.
						radius = Math.min(ex - sx, ey - sy);
						coords[0] = (sx + ex) / 2;
						coords[1] = (sy + ey) / 2;
					}
					else
					{
						// Anchor is the middle point, so 7 points give index 3; radius is the
						// larger axis span between the first and last points.
						coords[0] = style.getX(style.getCount() / 2);
						coords[1] = style.getY(style.getCount() / 2);

						radius = Math.max(Math.abs(style.getX(0)
								- style.getX(style.getCount() - 1)), Math.abs(style.getY(0)
								- style.getY(style.getCount() - 1)));
					}
				}
				else painter.setCoordinates(coords);

				projection.project(coords, projected);
				LabelFormatter.measureText(label, iconSize, fontSize, minRad);

				// No new labels once the canvas holds more than 400
				if (canvas.labels.size > 400) cell = null;
				else
				{
					// Shifting up by half the text height centres the label vertically on the
					// anchor.
					canvas.labels.add(new TiledRectangle(projected[0], projected[1] - minRad[1] / 2,
							(short) minRad[0], (short) minRad[1], label, lineWidth, radius,
							this.style));
					cell = (TiledRectangle) canvas.labels.last();
				}
				this.cells.add(cell);
			}
		}

		cursor.reset();
	}

	public final boolean accepts(final AbstractPainter into)
	{
		// Resolves the canvas before the drawn flags below are read.
		canvas.resolve();

		// Skip empty cells and, when outlined, the ones already drawn
		index++;
		while (index < cells.size
				&& (cells.items[index] == null || (outlined && ((SortedNode) cells.items[index]).drawn)))
		{
			cells.items[index] = null;
			index++;
			// Advances the cursor once per skipped cell so it stays on the same feature as index.
			super.cursor.accepts(into);
		}

		// Succeeds only when a cell remains and the cursor also advances.
		if (index < cells.size && super.cursor.accepts(into)) return true;

		return false;
	}

	public final boolean hasData()
	{
		canvas.resolve();

		// Skip empty cells and, when outlined, the ones already drawn
		index++;
		// Same skipping as accepts, but the cursor is not moved.
		while (index < cells.size
				&& (cells.items[index] == null || (outlined && ((SortedNode) cells.items[index]).drawn)))
		{
			cells.items[index] = null;
			index++;
		}

		if (index < cells.size) return true;

		return false;
	}

	public final void reset()
	{
		super.reset();
		index = -1;
	}

	public final Descriptor getSource()
	{
		// Valid only after accepts or hasData has returned true.
		return (SortedNode) cells.items[index];
	}
}
