/*
 * Symbol layer whose resolvePath turns a layer name into a GetImage request on the app URL,
 * sending the name as the url parameter and width and height as 0.
 */
package unnamed;

public final class MapImageRequest extends SymbolLayer
{
	public MapImageRequest( GeoDatabase source, String layerName, String path, LookupTable defaultDecoration )
	{
		super( source, layerName, path, defaultDecoration );
	}

	public MapImageRequest( String path, LookupTable defaultDecoration )
	{
		super( path, defaultDecoration );
	}

	protected final String resolvePath( String layerName )
	{
		QueryBuilder builder;
		(builder = new QueryBuilder( App.getAppUrl() + "/GetImage" )).setParam( "url", layerName, true );

		builder.setIntParam( "width", 0 );
		builder.setIntParam( "height", 0 );

		return builder.toString();
	}
}
