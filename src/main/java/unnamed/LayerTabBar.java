package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The toolbar with tabs for the layer mode.
 */
public final class LayerTabBar implements ResultListener {

	public final LayerManager layers;
	private final Font font;

	/**
	 * barHeight sizes the caption strip drawn below the bar; height is the bar itself and is what
	 * getBarHeight returns.
	 */
	private final int barHeight;
	private final int height;
	private volatile Image background = null;
	private volatile boolean loadingStarted = false;
	private volatile int viewWidth = 0;

	private volatile long lastMoveTime = 0l;
	private static final int[] clipBuffer = new int[4];

	public LayerTabBar( final LayerManager model ) {
		this.layers = model;
		this.height = EditableFieldItem.getPreferredHeight();
		this.font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		// E.g. a font 16 high gives a caption strip 24 high.
		this.barHeight = (int) (1.5 * this.font.getHeight());
	}

	public final void paint( final Graphics gc, final int width, final EasedTimer slide, final boolean overlay ) {

		// show text for maximum 2 seconds
		final boolean drawText = System.currentTimeMillis() - this.lastMoveTime < 2000;

		// save width for moved check
		this.viewWidth = width;

		// draw background
		if( overlay ) {
			// shade around bar
			if( Session.isShadowEnabled() ) {
				GuiCanvas.drawShadowRect( gc, 0, 0, width, this.height, 1 );
			}
		} else {
			// background
			gc.setColor( Palette.PALE_BLUE );
			gc.fillRect( 0, 0, width, this.height );
			// top line
			gc.setColor( 0x00ffffff );
			gc.drawLine( 0, 0, width, 0 );
			// bottom line
			gc.setColor( 0x00a0b4c8 );
			gc.drawLine( 0, this.height - 1, width, this.height - 1 );
		}

		// load symbols
		if( !this.loadingStarted ) {
			// Set before the load starts, so the symbols are requested only once even if the load
			// fails.
			this.loadingStarted = true;
			// Background is loaded at 1.5 times the bar height; e.g. 30 gives 45.
			final int factor = (int) (1.5 * this.height);
			ImageLoader.loadSized( AppScriptHandler.getSymbolsUrl() + "/iconbg.svg", null, factor, factor, 1, this );
		}

		// draw background image
		if( this.background != null ) {
			// clip to header
			GuiCanvas.saveClip( gc, clipBuffer );
			gc.clipRect( 0, 1, width, this.height - 2 );
			gc.drawImage( this.background, width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER );
			GuiCanvas.restoreClip( gc, clipBuffer );
		}

		// paint icons
		paintLayerTabs( gc, width, slide );

		// draw rect around bar
		GuiCanvas.drawShadow( gc, width, this.height );

		// remember time of last motion
		if( !slide.isFinished() ) {
			// Refreshed every frame of a slide, so the caption stays for two seconds after the
			// slide ends.
			this.lastMoveTime = System.currentTimeMillis();
		}

		// bottom text
		if( drawText ) {
			final int height = this.barHeight;
			final String text = this.layers.activeLayer.getCaption();
			int state = overlay ? 2 : 3;
			GuiCanvas.drawShadowRect( gc, 0, this.height, this.viewWidth, height, state );
			gc.setColor( 0xffffff );
			// Centres the text in the strip; e.g. strip 24, font 16, baseline 13 gives 17.
			int ypos = (height - this.font.getHeight()) / 2 + this.font.getBaselinePosition();
			gc.setFont( this.font );
			GuiCanvas.drawEmbossedString( gc, text, this.viewWidth / 2, this.height + ypos, Graphics.BASELINE | Graphics.HCENTER );
		}

		if( slide.isFinished() && drawText ) {
			GuiCanvas.getInstance().requestRepaint();
		}
	}

	private void paintLayerTabs( Graphics gc, int canvasWidth, EasedTimer slide ) {
		final boolean withSlide = (slide.value == "horizontal slide" && !slide.isFinished());
		// Tabs are a quarter of the width apart, with offset 0 in the centre; e.g. width 240 puts
		// offsets -2, 0 and 2 at 0, 120 and 240.
		int tabWidth = canvasWidth / 4;
		int tabOffset = withSlide ? (int) (slide.getProgress() * tabWidth) : 0;

		// start draw tab offset based on affected tab offset
		int startOffset = (withSlide && slide.mode > 0) ? -3 : -2;
		int endOffset = (withSlide && slide.mode < 0) ? 3 : 2;
		for( int offset = startOffset; offset <= endOffset; offset++ ) {

			// compute layer/position/image/text
			LazyImage current = this.layers.layerAtOffset( offset );
			int imagex = canvasWidth / 2 + offset * tabWidth + tabOffset;
			int size = Math.min( this.viewWidth / 4 - 4, EditableFieldItem.getIconSize() );
			Image icon = current != null ? current.getImage( size ) : null;

			// draw icon or fallback to title text
			if( icon != null ) {
				// draw icon
				gc.drawImage( icon, imagex, this.height / 2, Graphics.VCENTER | Graphics.HCENTER );
			} else {
				// draw title or dots
				String title = current != null && current.source.getLayerPage() != null ? current.source.getLayerPage().description : null;
				// Tabs with no icon and no title show "...".
				if( title == null || title.length() == 0 ) {
					title = "...";
				}
				gc.drawString( title, imagex, this.height * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER );
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// public implementation

	/**
	 * Processes a pointer event on the tab bar. If a released event is
	 * processed, the tab under the pointer is made active. The event is
	 * ignored otherwise.
	 * 
	 * @param type Type of the event ('pointer pressed' or 'pointer released')
	 * @param x X-position of the event
	 */
	public final void onPointerReleased( final String type, final int x ) {
		// Only released events act; the type is compared by reference.
		if( type == "pointer released event" ) {
			final int tabWidth = this.viewWidth / 4;
			// Rounds x to the nearest tab; e.g. width 240, x 200 gives (200 + 30) / 60 - 2 = 1.
			final int offset = (x + tabWidth / 2) / tabWidth - 2;
			// Offset 0 is the active tab, so tapping it does nothing.
			if( offset != 0 ) {
				// set active layer and remember as last active layer
				this.layers.activate( this.layers.layerAtOffset( offset ) );
			}
		}
	}

	public final int getBarHeight() {
		return this.height;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Implementation of the 'ResultListener' interface

	public final void error( Object arg0, Object arg1, Object arg2, String arg3 ) {
		// ignore
	}

	public final void event( Object arg0, Object arg1, Object arg2, Object arg3 ) {
		// Painted from the next frame on.
		this.background = ((ImageBuffer) arg3).image;
	}
}
