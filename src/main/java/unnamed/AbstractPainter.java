/*
 * Painter contract that takes coordinates, x and y coordinate pairs, and point-array styles,
 * optionally for a single row.
 */
package unnamed;

public abstract class AbstractPainter extends DataObject
{
	protected AbstractPainter()
	{
	}

	public abstract void setCoordinates( int[] parts );

	public abstract void setStyle( PointArray style );

	public abstract void setStyleFor( PointArray style, IntList row );

	public abstract void setCoordinatePairs( int[] xs, int[] ys );
}
