package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Implements loading of large maps-images divided into a fixed number of tiles.
 */
public final class TiledImage implements ResultListener {
	// ////////////////////////////////////////////////////////////////////////
	// constants

	public static final Image placeholder = Image.createImage( 1, 1 );

	// ////////////////////////////////////////////////////////////////////////
	// members

	private final String url;
	/**
	 * Shown until a tile arrives: the fallback file, the 1x1 placeholder, or the image given
	 * directly.
	 */
	private final Image loadedImage;
	private final int numTiles;

	private Image image;
	private int lastX;
	private int lastY;

	// ////////////////////////////////////////////////////////////////////////
	// constructor

	public TiledImage( Image image ) {
		this.url = null;
		this.image = image;
		this.loadedImage = image;
		// With no url, loadTile never loads; an image 200 wide gives tiles 100 wide.
		this.numTiles = 2;
	}

	public TiledImage( String fileName, String fallbackFile, int numTiles ) {
		// numTiles must be positive because getTileWidth divides by it.
		if( numTiles <= 0 ) {
			throw new IllegalArgumentException( "numTiles must be > 0" );
		}
		this.loadedImage = fallbackFile != null ? PlatformUtils.loadImage( fallbackFile ) : placeholder;
		this.numTiles = numTiles;
		this.url = fileName;
		this.lastX = Integer.MIN_VALUE;
	}

	// ////////////////////////////////////////////////////////////////////////
	// implementation

	public final int getNumTiles() {
		return this.numTiles;
	}

	public final synchronized void loadTile( int offsetX, int offsetY ) {
		if( this.url == null ) {
			return;
		}

		// schedule load if required
		if( isPositionChanged( offsetX, offsetY ) ) {
			// The x offset is scaled by numTiles before reaching the loader; e.g. offsetX 3 with 4
			// tiles gives 12.
			ImageLoader.loadSized( this.url, null, offsetX * this.numTiles, offsetY, 1, this );
			// Recorded when a load is scheduled, so a repeated position is not requested again;
			// lastX starts at Integer.MIN_VALUE, so the first request always schedules a load.
			this.lastX = offsetX;
			this.lastY = offsetY;
		}
	}

	private synchronized boolean isPositionChanged( int offsetX, int offsetY ) {
		if( this.lastX != offsetX )
			return true;

		if( this.lastY != offsetY )
			return true;

		return false;
	}

	public final Image getImage() {
		// Order: loaded tile, then the fallback image, then the placeholder.
		if( this.image != null ) {
			return this.image;
		} else if( this.loadedImage != null ) {
			return this.loadedImage;
		} else {
			return placeholder;
		}
	}

	public final int getTileHeight() {
		return getImage().getHeight();
	}

	public final int getTileWidth() {
		// Integer division; e.g. an image 250 wide with 4 tiles gives 62.
		return getImage().getWidth() / this.numTiles;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Implementation of the 'ResultListener' interface

	public final void event( Object obj1, Object obj2, Object obj3, Object obj4 ) {
		final ImageBuffer result = (ImageBuffer) obj4;
		// A loaded tile replaces whatever was shown; errors leave the fallback in place.
		this.image = result.image;
		GuiCanvas.getInstance().requestRepaint();
	}

	public final void error( Object obj1, Object obj2, Object obj3, String error ) {
		// ignore
	}
}
