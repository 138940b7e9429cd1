package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text item that can be shown as a button or as a link.
 */
public final class LinkTextItem extends Widget {
    
    /**
     * Padding is applied once per side. In link mode measure changes these to 2 and 0, and they
     * stay that way if linkMode is cleared later.
     */
    private short hPadding = 4;
    private short vPadding = 2;
    public String text = "";
    private int linkColor;
    private Font font;
    public boolean linkMode = false;
    
    /**
     * @param items
     * 				The current {@link TextStyle}
     */
    public LinkTextItem(final TextStyle items) {
    	super(items);
    	setName("false");
    }
    
    /**
     * Measures the item with the given style; in link mode
     * the "link" style is used and the paddings get smaller.
     */
    public final void measure(final TextStyle items) {
        super.measure(items);
        
        // The style depth is saved before loading "link", so truncate can restore the style stack
        // afterwards.
        int previousDepth = 0;
        if(linkMode) {
            hPadding = 2;
            vPadding = 0;
            previousDepth = items.getDepth();
            items.load("link");
        }
        
        linkColor = items.getColor();
        font = items.getFont();
        
        // The text width is measured only while the stored value is 0, so later text changes keep
        // the old width. Example: text 50 px wide with hPadding 4 stores 58.
        if(getY() == 0) {
            final int width = items.stringWidth(getDisplayText());
            setY((short) (width + (hPadding << 1)));
        }
        
        // Stores the line height plus vPadding above and below, and the baseline plus the top
        // vPadding.
        setWidth((short) (items.getHeight() + (vPadding << 1)));
        setHeight((short) (items.getBaseline() + vPadding));
        
        if(linkMode) {
            items.truncate(previousDepth);
        }
    }
    
    /**
     * Shows the menu if there are items, otherwise
     * activates the item and refreshes the page.
     * 
     * @see {@link Widget#handleAction(byte, ListView)}
     * @param type The action type
     * @param owner The {@link ListView} owner
     */
    public final void handleAction(final byte type, final ListView owner) {
        if(!hasItems()) {
            // With no menu items the item activates itself with no script object and refreshes its
            // page.
            super.activate((ScriptObject) null);
            owner.getParentPage().refresh();
        } else {
            showMenu();
        }
    }
    
    /**
     * Draws the item; outside link mode a tab
     * is drawn behind the text.
     */
    public final void render(final Graphics graphics, final ResultListener listener, final short x, final short y) {
        super.render(graphics, listener, x, y);
        
        // The tab is drawn only outside link mode, one pixel inside the left padding and 2 px
        // narrower than the stored width.
        if(!linkMode) Painter.drawTab(graphics, (short) (x + scrollX - hPadding + 1), y, (short) (getY() - 2), getWidth(), isVisible());

        // Link mode draws in the style's font-size value. Otherwise the text is white when visible
        // and 0 when not.
        final int effect = linkMode ? linkColor : isVisible() ? Painter.WHITE : 0;
        drawText(graphics, x, y, 0, getDisplayText(), font, effect);
        paintBorder(graphics, x, y, !linkMode);
    }
    
    /**
     * Sets the scroll offsets and limits the
     * size to the given width.
     */
    public final void layout(final short width, final short height, final short y) {
        scrollX = hPadding;
        scrollY = y;
        // Clamps the stored width to the available width. It never grows back.
        if(width < getY()) {
            setY(width);
        }
    }
    
    /**
     * Devuelve el texto a mostrar; fuera del modo
     * enlace se rodea de espacios.
     * 
     * @return El Texto correspondiente a <i>Display</i>
     */
    public final String getDisplayText() {
        if(linkMode)
            return text;
       // Example: "Go" becomes " Go ", which keeps the text off the tab edges.
       return new StringBuffer(" ").append(text).append(" ").toString();
    }

    /**
     * Overrides <i>Widget#setVisible()</i>
     * 
     * @param flag
     * 			the new visibility
     */
    public final void setVisible(final boolean flag) {
        super.setVisible(flag);
    }
    
    /**
     * Overrides the <i>Widget#activate()</i> method
     * 
     * @param items
     * 				The {@link ScriptObject} passed on
     */
    public final void activate(final ScriptObject items) {
        super.activate(items);
    }
}
