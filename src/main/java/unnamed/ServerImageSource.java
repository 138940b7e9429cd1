/*
 * Image source that turns paths into requests to the server's GetImage servlet. loadImage first
 * rewrites "i:" icon references onto the icon base path, and resolvePath then builds the request
 * URL.
 */
package unnamed;

/**
 * Loads images through the server's GetImage servlet.
 */
public final class ServerImageSource extends SymbolLayer2 {

	public ServerImageSource( final String name, final GeoResources context ) {
		super( name, context );
	}

	public ServerImageSource( final XmlNode config, final GeoResources context ) throws DataFormatException, ConfigException, SkipLayerException {
		super( config, context );
	}

	public final void loadImage( final String path ) {
		if( path != null && path.startsWith( "i:" ) ) {
			String icon = path;
			// A name without a dot gets .svg and substring(2) drops the prefix, so "i:pin" becomes
			// the icon base path plus "pin.svg".
			if( icon.indexOf( '.' ) == -1 ) {
				icon = icon + ".svg";
			}
			icon = getIconBasePath() + icon.substring( 2 );

			super.loadImage( icon );
			return;
		}
		super.loadImage( path );
	}

	protected final String resolvePath( final String path ) {
		// The scale factor is at least 1, and skipCache is added only when the session asks for
		// it.
		final double scale = Math.max( GuiCanvas.getInstance().getScaleFactor(), 1d );
		final String url = AppScriptHandler.getServerUrl() + "/GetImage";
		return UrlBuilder.fromBase( url )
				.param( "url", path )
				.paramIf( "skipCache", "", Session.isSkipCache() )
				.param( "scaleFactor", new Double( scale ) )
				.toString();
	}
}
