/*
 * Shows one page per layer below a tab bar and switches layers with a horizontal slide. Left and
 * right keys set currentLayer to a neighbouring layer and start an eased timer. While the timer
 * runs, drawContent paints the active page and the target page beside it, and it activates the
 * target once the timer finishes. Pages are built lazily per layer. renderedLayer records which
 * layer's page has had showPage called, so clearing it forces that call again on the next settled
 * frame.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The mode for a detail view of the adjacent layers.
 */
public final class LayerModeView extends MenuPanel {

	private final ResultListener listener;
	private final LayerTabBar toolbar;
	private final LayerManager layers;
	private final Hashtable pageCache = new Hashtable();

	private EasedTimer slide = EasedTimer.createEmpty();
	/**
	 * Target of the latest slide. It can differ from activeLayer until the slide ends or is
	 * interrupted.
	 */
	private LazyImage currentLayer = null;
	private LazyImage renderedLayer = null;
	/**
	 * True until the first show, so only that call requests an ad.
	 */
	private boolean titlePending = true;

	public LayerModeView( ServerClient client,
			StatusBar statusBar,
			LayerTabBar tabBar,
			ResultListener listener ) {
		super( client, statusBar );
		this.listener = listener;
		this.toolbar = tabBar;
		this.layers = tabBar.layers;
	}

	public final PageView getPage() {
		return activePage();
	}

	// for super class

	protected final int getLayoutHeight() {
		return 17;
	}

	protected final void onBack() {
		this.listener.event( "LayerMode left action event", this, null, null );
	}

	protected final void onKeyPressed( String type, int keyCode, int gameAction ) {
		// The type is compared by reference, so only the same string literal matches.
		if( type == "key pressed event" ) {
			if( gameAction == Canvas.LEFT ) {
				// A key pressed during a running slide first commits that slide's target, so the
				// target is not skipped.
				if( !this.slide.isFinished()) {
					this.layers.activate( this.currentLayer );
				}
				this.currentLayer = this.layers.layerAtOffset( -1 );
				// Mode 1 here and -1 for RIGHT decide on which side drawContent places the
				// incoming page.
				this.slide = EasedTimer.create( "horizontal slide", 1 );
			} else if( gameAction == Canvas.RIGHT ) {
				if( !this.slide.isFinished()) {
					this.layers.activate( this.currentLayer );
				}
				this.currentLayer = this.layers.layerAtOffset( 1 );
				this.slide = EasedTimer.create( "horizontal slide", -1 );
			} else if( gameAction == Canvas.UP ) {
				// Scroll keys are dropped while the page is still scrolling, so presses do not
				// stack.
				if( activePage().isScrolling() ) {
					return;
				}
				activePage().scrollUp();
			} else if( gameAction == Canvas.DOWN ) {
				if( activePage().isScrolling() ) {
					return;
				}
				activePage().scrollDown();
			}
		}
	}

	/**
	 * Acts on the page's selection if there is one, and otherwise leaves the mode as back does.
	 */
	protected final void onOptionTwo() {
		if( activePage().hasSelection() ) {
			activePage().activateSelected();
		} else {
			onBack();
		}
	}

	public final void onPointerPressed( String event, int x, int y ) {
		// When handleDrag returns true, the event is finished here.
		if( handleDrag( event, x, y ) ) {
			return;
		}

		// pass pointer events within the tab bar to the tab bar; a drag and its release go where
		// their press went
		if( this.pressY < this.toolbar.getBarHeight() ) {
			this.toolbar.onPointerReleased( event, x );
			return;
		}

		// Converts to page-local coordinates, since the page sits below the tab bar.
		int pagex = x - activePage().x;
		int pagey = y - activePage().y;
		int eventType = GuiCanvas.pointerEventType( event );
		activePage().onPointer( eventType, pagex, pagey );
	}

	protected final synchronized void drawContent( Graphics gc, int width, int height ) {
		// remember whether the slide had finished before this frame
		boolean finished = this.slide.isFinished();

		// handle status transitions
		this.slide.update();
		// Only the frame on which the timer turns finished commits currentLayer and clears
		// renderedLayer, so showPage runs for that layer below.
		if( !finished && this.slide.isFinished() ) {
			if( this.currentLayer != this.layers.activeLayer ) {
				this.layers.activate( this.currentLayer );
				this.renderedLayer = null;
			}
		}

		// view offsets from slide transitions
		boolean slideTab = ( this.slide.value == "horizontal slide" && !this.slide.isFinished() );
		int viewOffset = slideTab ? (int) ( this.slide.getProgress() * ((Displayable) GuiCanvas.getCanvasInstance()).getWidth() ) : 0;
		int tabsHeaderHeight = this.toolbar.getBarHeight();

		try{
			// signal loading activity
			if( !finished ) {
				// The finally block lowers the count under the same condition, so the count stays
				// balanced even if painting throws.
				GuiCanvas.getInstance().adjustOverlayCount( true );
			}

			// paint active page
			int offsetY = tabsHeaderHeight;
			final int pageWidth = width;
			final int pageHeight = height - offsetY;
			gc.translate( viewOffset, 0 );
			this.layers.activeLayer.source.reloadIfInvalidated();
			PageView activePage = activePage();
			activePage.showHint();
			activePage.onPointerPressed( pageWidth, pageHeight );

			activePage.paint( gc );
			gc.translate( -viewOffset, 0 );

			if( this.slide.isFinished() && this.renderedLayer != this.layers.activeLayer ) {
				activePage.showPage();
				this.renderedLayer = this.layers.activeLayer;
			}

			// paint other page
			if( slideTab ) {
				// Places the incoming page one canvas width beside the active one: with mode -1,
				// viewOffset -60 and a 240-wide canvas, it draws at 180.
				final int otherOffset = viewOffset - this.slide.mode * ((Displayable) GuiCanvas.getCanvasInstance()).getWidth();
				gc.translate( otherOffset, 0 );
				PageView otherView = getPageFor( this.currentLayer );
				// A cached page whose size differs from the area gets a white background first.
				if( width != otherView.width || pageHeight != otherView.height ) {
					gc.setColor( 0xffffff );
					gc.fillRect( 0, 0, pageWidth, pageHeight );
				}
				otherView.paint( gc );
				gc.translate( -otherOffset, 0 );
			}

			// paint toolbar tabs
			this.toolbar.paint( gc, width, this.slide, false );
		} finally{
			if( !finished ) {
				GuiCanvas.getInstance().adjustOverlayCount( false );
			}

			// request full repaints for animations
			if( !finished ) {
				// Requests further frames only while the slide was running at the start of this
				// frame.
				startAnimation();
			}
		}
	}

	protected final void drawOverlay( Graphics gc, int canvasWidth, int canvasHeight ) {
		drawScrollBar( gc, this.layers.layers.size(), this.layers.indexOfLayer( this.currentLayer ), canvasWidth, canvasHeight );
	}

	public final synchronized void show() {
		super.show();

		// request ad
		if( this.titlePending ) {
			// With no current layer, the ad is requested with an empty name.
			String name = this.currentLayer != null ? this.currentLayer.source.getName2() : "";
			AdListener.getInstance().requestAd( name );
		}

		this.renderedLayer = null;
		this.titlePending = false;
	}

	public final void hide() {
		// Hiding mid-slide commits the target layer before the timer is replaced.
		if( !this.slide.isFinished() ) {
			this.layers.activate( this.currentLayer );
		}
		this.slide = EasedTimer.createEmpty();
	}

	public final String toString() {
		return "Layer mode";
	}

	// ////////////////////////////////////////////////////////////////////////
	// non-public implementation

	private PageView activePage() {
		return getPageFor( this.layers.activeLayer );
	}

	private PageView getPageFor( LazyImage element ) {
		PageView page = (PageView) this.pageCache.get( element );
		if( page == null ) {
			// New pages span the canvas width and the height left after the layout and the tab
			// bar, and they are placed just below the bar.
			int width = ((Displayable) GuiCanvas.getCanvasInstance()).getWidth();
			// Height leaves room for the tab bar and the status bar.
			int height = ((Displayable) GuiCanvas.getCanvasInstance()).getHeight() - this.layout.height - this.toolbar.getBarHeight();
			page = new PageView( null, width, height );
			page.x = 0;
			page.y = this.toolbar.getBarHeight();
			this.pageCache.put( element, page );
		}
		// When the layer's page object has changed, the view is rebound and renderedLayer is
		// cleared so showPage runs again.
		if( page.getPage() != element.source.getLayerPage() ) {
			page.setPage( element.source.getLayerPage() );
			this.renderedLayer = null;
		}
		return page;
	}
}
