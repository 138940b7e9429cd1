/*
 * Shows a busy indicator while any thread has reported work. onEvent adds or removes the calling
 * thread in a shared list, and paint stops the indicator, hides the panel and re-lays out the
 * parent once that list is empty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContentPanel
    extends Widget3 {

    private Vector threads = new Vector();
 
    public ContentPanel() {
        content = new BusyIndicator(0, null, this);
        setWidth((short) 16);
        setHeight((short) 16);
    }
    public synchronized void paint(Graphics g) {
    	if ( threads.size() > 0 ) {
    		content.paint(g, 0, 0, 20);
    	} else {
    		content.stop( false );
    		setVisible( false );
    		getParent().layout();
    	}
    }

    public boolean isVisible() {
        return super.isVisible() && content.task != null;
    }

    public synchronized void onEvent(Object type, Object data1, Object data2) {
    	Thread t = Thread.currentThread( );
    	boolean start;
    	// A busy event counts as a start only when data2 is the Boolean.TRUE instance. A progress
    	// event with non-null data1 also starts, and every other event removes the calling thread.
    	if ( type == TileLoader.busyEvent ) {
    		start = data2 == Boolean.TRUE;
    	} else if ( type == DataLoader.progressEvent && data1 != null ) {
    		start = true;
    	} else {
    		start = false;
    	}
    	if ( start ) {
    		if ( ! threads.contains( t ) ) {
    			threads.addElement( t );
    		}
    	} else {
    		threads.removeElement( t );
    	}
		if ( threads.size() > 0 ) {
            setVisible(true);
            content.start();
		}
    }

    public BusyIndicator content;
}
