/*
 * Filter base that reports whether it has data and exposes a source geometry.
 */
package unnamed;

public abstract class AbstractDataSource extends FilterBase
{
	public abstract boolean hasData();

	public abstract Geometry getSource();

	protected AbstractDataSource( Source source )
	{
		super( source );
	}
}
