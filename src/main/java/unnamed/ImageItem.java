/*
 * An image item inside a line layout, drawn as a grey outline until its image arrives, then as the
 * image, or as a red crossed box after a failed load. The first paint with a non-empty source
 * starts ImageLoader.loadSized with the item itself as the ResultListener. event stores the
 * delivered ImageBuffer, finds the item's row in the LineLayout, resizes the item to the image
 * and, when needed, re-measures and realigns that row. error clears the image and the loading
 * flag, so a later paint retries while fewer than three loads have been started; onHide releases
 * the buffer.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Displays an image loaded from its source */
public final class ImageItem extends UiNode implements ResultListener {

	private final LineLayout layout;
	private final boolean hideWhenEmpty;
	/**
	 * One 1x1 buffer shared by all items; paint compares by identity, so this means not loaded
	 * yet, while null means the load failed.
	 */
	private static final ImageBuffer PLACEHOLDER = ImageBuffer.create(1, 1);

	private ImageBuffer image = PLACEHOLDER;
	/**
	 * Height of the box used for vertical alignment in paint, taken from onLayout until an image
	 * arrives, then from the item's own height.
	 */
	private int imageHeight;
	private String source = null;
	/**
	 * Counts loads started; setSource does not reset it, so a source shares the budget of three
	 * starts with earlier sources.
	 */
	private volatile int retries = 0;
	/**
	 * Stays true after a successful load, so no further load starts; only setSource and error
	 * clear it.
	 */
	private volatile boolean loading = false;

	public ImageItem(PageEventHandler handler, int width, LineLayout layout,
			StyleStack style, boolean hideWhenEmpty) {
		super(handler, style);
		this.hideWhenEmpty = hideWhenEmpty;
		this.layout = layout;
		setWidth (width);
	}

	public final void setSource(String source) {
		this.source = source;
		loading = false;
	}
	
	@Override
	public final void onInit(StyleStack style) {
		// An item without a title cannot take focus.
		if (getTitle ().length() == 0)
			this.setFocused(false);
	}

	@Override
	public final void onLayout(int x, int width, int indent) {
		// The width passed in becomes the alignment box until a loaded image sets a real height.
		imageHeight = width;
		super.onLayout(x, width, indent);
	}

	@Override
	public final void onShow() {
		if (this.hasChildren()) {
			openPopup();
		} else {
			setValue ("true");
			dispatch(null);
			GuiCanvas.getInstance().requestRepaint();
		}
	}

	@Override
	public final void paint(Graphics g, int x0, int y0) {

		super.paint(g, x0, y0);

		if (!loading && retries < 3 && !StringUtil.isEmpty (source)) {
			loading = true;
			retries++;
			// Mode 4 for an unsized item or an area over 2500 pixels, otherwise 1: 40x40 = 1600
			// gives 1, 60x60 = 3600 gives 4.
			int loadMode = getWidth () * getHeight () == 0 || getWidth () * getHeight () > 50 * 50? 4 : 1;

			int wMax = ((Displayable) GuiCanvas.getCanvasInstance ()).getWidth ();
			int hMax = ((Displayable) GuiCanvas.getCanvasInstance ()).getHeight ();

				// A zero size falls back to the canvas size and a larger one is clamped to it:
				// width 300 on a 240-wide canvas requests 240.
				int	w = getWidth () > 0 ? Math.min (getWidth (), wMax) : wMax;
				int h = getHeight () > 0 ? Math.min (getHeight (), hMax) : hMax;
			ImageLoader.loadSized (source, source, w, h, loadMode, this);
		}
		
		// After a failure a hidden-when-empty item draws nothing, not even its focus.
		if (image == null && hideWhenEmpty)
			return;
		if (!"false".equals(getDisplayName()))
			setValue("false");
		if (image == PLACEHOLDER) {
			g.setColor(0xc8, 0xc8, 0xc8);
			// At least 5 pixels tall, so a zero-height item still shows an outline.
			g.drawRect(x0, y0, getWidth (), Math.max(getHeight (), 5));
		} else if (image != null) {
			final Image img = image.image;
			// Kind 0, or an image at least as tall as the box, draws at the top; kind 1 centres
			// and any other kind aligns to the bottom. Box 40 with image 30: kind 1 adds 5, kind 2
			// adds 10.
			y0 +=
				(imageHeight > img.getHeight() &&
				getKind() != 0)?
					(getKind() == 1)?
						(imageHeight - img.getHeight()) / 2 :	imageHeight - img.getHeight()
					: 0;
			g.drawImage(img, x0, y0, Graphics.TOP | Graphics.LEFT);
		} else {
			// Reached only with a null image after error: a red frame with two diagonals inset 5
			// pixels.
			g.setColor(255, 0, 0);
			g.drawRect(x0, y0, getWidth () - 1, getHeight () - 1);
			g.drawLine(x0 + 5, y0 + 5,
					x0 + getWidth () - 5, y0 + getHeight () - 5);
			g.drawLine(x0 + 5, y0 + getHeight () - 5,
					x0 + getWidth () - 5, y0 + 5);
		}
		
		paintFocus(g, x0, y0, false);
	}

	public final void event(Object sender, Object tag, Object eventId, Object info) {
		// Only image-loaded events are handled; other senders are ignored.
		if (sender == DataLoader.IMAGE_EVENT) {
			image = (ImageBuffer) info;
			ImageItem item = this;
			int layoutRow = -1;
			// Labelled break ends both loops at the first match; layoutRow stays -1 if the item is
			// not in the layout, and then no resize happens.
			row: for (int i = 0; i < item.layout.lineCount; i++) {
				for (int j = 0; j < item.layout.lineItemCount(i); j++)
					if (item == item.layout.itemAt(i, j)) {
						layoutRow = i;
						break row;
					}				
			}
			if (layoutRow >= 0 && item.image != PLACEHOLDER) {
				item.setWidth (item.image.image.getWidth ());

				item.setHeight (item.image.image.getHeight());
				int imageHeight = 0;
				imageHeight = item.image.image.getHeight();
				
				// relayout the row when the image is taller or alone in it
				if (imageHeight > item.layout.lineHeights[layoutRow] || item.layout.lineItemCount(layoutRow) <= 1) {
					item.imageHeight = item.getHeight ();
					// The row height is set to the image height before measuring, then raised to
					// the measured value, so a lone item shorter than its row can shrink it: row
					// 50, image 30, measured 30 gives 30.
					item.layout.lineHeights [layoutRow] = imageHeight;
					int [] rowData = new int [3];
					item.layout.measureLine (layoutRow, rowData);

					item.layout.lineHeights [layoutRow] = Math.max (item.layout.lineHeights [layoutRow], rowData [0]);
					// Realigns every item of the row from index 0 to the last, using the values
					// measureLine wrote into rowData.
					item.layout.alignRow(
							layoutRow, item.layout.lineItemCount (layoutRow) - 1, rowData [2], 0,
							item.layout.width,
							rowData [0], rowData [1]);
					item.layout.invalidate ();
				}
			}
			AutomationFactory.getAutomation();
			new StringBuffer().append("idoc image loaded: ").append(tag).toString();
		}
	}

	public final void error(Object sender, Object mediaTag, Object errorTag, String message) {
		// Null selects the red cross in paint, and clearing loading lets the next paint start
		// another attempt.
		image = null;
		loading = false;
	}

	public final void onHide() {
		// The image is null after a failed load, so only an existing buffer is released.
		if (image != null)
			image.release ();
	}

}
