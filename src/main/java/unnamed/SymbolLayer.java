/*
 * Map layer that holds symbols, mostly MapLabel items built from CustomSymbol config children. It
 * draws and picks them only when the projection's resolution lies within minScale and maxScale.
 * draw tests each child's bounds against the projected viewport and posts an image load when a
 * label's title changes. pick collects the children that overlap a box around a point. onDetach
 * releases label icons and empties the layer.
 */
package unnamed;

import java.util.Vector;

/**
 * Provides functionality to draw icon-like symbols on the map.
 */
public final class SymbolLayer extends MapObject {

	private final Vector children = new Vector();
	private final GeoResources context;
	public final double scale;
	/**
	 * True only for the no-argument constructor, which creates its own context; onDetach then
	 * calls createEmpty on that context.
	 */
	private final boolean ownsContext;
	private boolean showBackground = false;
	/**
	 * Marks a layer whose symbols stand beside another layer's, as the address marker beside the
	 * position.
	 */
	boolean secondary = false;

	SymbolLayer( final XmlNode node, final GeoResources context ) throws ConfigException {
		super( node );
		this.context = context;
		this.ownsContext = false;
		// Config positions are divided by this factor and truncated to ints, so a position of
		// 0.0009 gives 399.
		this.scale = 2.2522522522522524e-06;
		this.showBackground = node.getBoolean( "background", this.showBackground );
		loadSymbols( node );
	}

	private void loadSymbols( final XmlNode node ) throws ConfigException {
		final XmlNode[] labels = node.getAllChildren();

		for( int i = 0; i < labels.length; i++ ) {
			// process only 'CustomSymbol' elements
			if( !labels[i].getName3().equals( "CustomSymbol" ) ) {
				continue;
			}

			// create and configure label
			final XmlNode labelNode = labels[i];
			final MapLabel label = new MapLabel();
			label.text = labelNode.getStringOr( "text", null );
			if( labelNode.hasProperty( "image" ) ) {
				label.title = labelNode.getString( "image" );
			}

			final PointBuffer points = ObjectLayer.parsePoints( labelNode, "position" );
			// Exactly one point is required; none or several abort the whole load with
			// ConfigException.
			if( points == null || points.getSize() != 1 ) {
				throw new ConfigException( "A CustomSymbol must be configured with a position attribute with x and y." );
			}

			final int xpos = (int) (points.getFirstX() / this.scale);
			final int ypos = (int) (points.getFirstY() / this.scale);
			label.setPosition( xpos, ypos );
			addChild( label );
		}
	}

	private SymbolLayer( final GeoResources context, byte dummy ) {
		// Shares the caller's context, so onDetach leaves that context alone.
		this( context, false );
	}

	private SymbolLayer( final GeoResources context, boolean ownsContext ) {
		this.context = context;
		this.ownsContext = ownsContext;
		this.scale = 2.2522522522522524e-06;
	}

	public SymbolLayer( final GeoResources context ) {
		this( context, (byte) 0 );
	}

	public SymbolLayer() {
		this( new GeoResources(), true );
	}

	public final void addChild( final MapItem symbol ) {
		this.children.addElement( symbol );
	}

	private boolean isInRange( final Projection2 view ) {
		// A missing projection counts as in range. The bounds are inclusive, so a resolution equal
		// to minScale or maxScale passes.
		if( view == null ) {
			return true;
		}
		final int res = view.getResolution();
		if( res < this.minScale || res > this.maxScale ) {
			return false;
		}
		return true;
	}

	public final void draw( final GraphicsPainter painter ) {
		final Projection2 view = this.projection;
		if( view == null ) {
			return;
		}

		// check resolution range
		if( !isInRange( view ) ) {
			return;
		}

		// compute bounds
		final int[] min = new int[] { 0, 0 };
		final int[] max = new int[] { 0, 0 };
		final int[] bounds = new int[] { 0, 0, 0, 0 };
		// The viewport bounds are fetched and then projected in place before the overlap test
		// against each child's bounds.
		view.getViewport( bounds );
		view.projectBounds( bounds );

		// draw all overlapping symbols
		for( int i = 0; i < this.children.size(); i++ ) {
			final MapItem symbol = (MapItem) this.children.elementAt( i );
			symbol.getBounds( min, max, view );

			// check if symbol is in view
			if( DatasetRegistry.rectOverlaps( bounds[0], bounds[1], bounds[2], bounds[3], min[0], min[1], max[0], max[1] ) ) {
				if( symbol instanceof MapLabel ) {
					MapLabel label = (MapLabel) symbol;
					final DataLoader loader = this.context.cache;
					// tag holds the last requested title, compared by reference, so a load is
					// posted once per title change rather than every frame, with the label passed
					// along.
					if( label.tag != label.title ) {
						label.tag = label.title;
						loader.post( label.title, label.title, (byte) 3, label, null );
					}
				}
				symbol.draw( painter, view );
			}
		}
	}

	public final void updateState( final boolean updated, final ResultListener resultTarget ) {
		// nothing to do
	}

	public final void pick( final int x, final int y,
			final int width, final int height,
			final ObjectList target ) {
		final Projection2 view = this.projection;
		if( this.pickable && view != null && isInRange( view ) ) {
			final int[] expectedMin = new int[] { 0, 0 };
			final int[] expectedMax = new int[] { 0, 0 };

			// For x 100, y 50, width 20 and height 10, min is (90, 55) and max is (110, 45) before
			// each is unprojected in place.
			expectedMin[0] = x - width / 2;
			expectedMin[1] = y + height / 2;
			view.unproject( expectedMin, expectedMin );
			expectedMax[0] = x + width / 2;
			expectedMax[1] = y - height / 2;
			view.unproject( expectedMax, expectedMax );

			final int[] actualMin = new int[] { 0, 0 };
			final int[] actualMax = new int[] { 0, 0 };
			for( int i = 0; i < this.children.size(); i++ ) {
				final MapItem label = (MapItem) this.children.elementAt( i );
				label.getBounds( actualMin, actualMax, view );

				// A child is added when its bounds overlap the box on both axes, touching edges
				// included.
				if( actualMax[0] >= expectedMin[0]
						&& actualMin[0] <= expectedMax[0]
						&& actualMax[1] >= expectedMin[1]
						&& actualMin[1] <= expectedMax[1] ) {
					target.add( label );
				}
			}
		}
	}

	public final boolean hasContent() {
		// Reports content only when the config set background.
		return this.showBackground;
	}

	// ////////////////////////////////////////////////////////////////////////
	// implementation of the superclasses

	public final double getZoomFactor() {
		return this.scale;
	}

	public final double getSizeFactor() {
		return this.scale;
	}

	public final void onDetach() {
		if( this.ownsContext ) {
			this.context.createEmpty();
		}

		for( int i = 0; i < this.children.size(); i++ ) {
			Object label = this.children.elementAt( i );
			if( label instanceof MapLabel ) {
				MapLabel geoLabel = (MapLabel) label;
				// Only labels that have both a title and an icon release it. The list is then
				// emptied, so a second detach finds nothing to release.
				if( geoLabel.title != null && geoLabel.icon != null ) {
					geoLabel.icon.release();
				}
			}
		}
		this.children.removeAllElements();
	}
}
