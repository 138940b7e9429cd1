/*
 * Draws and hit-tests a list of interactive items against the map scene last passed to `update`,
 * but only while that scene's zoom percent lies between `priority` and `maxWidth`. `paint` and
 * `handlePointer` both read the stored scene, so `update` sets what they act on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuLayer extends Component {
    private final Vector items;
    private GeoMap currentScene;

    public MenuLayer() {
        this.items = new Vector();
        this.currentScene = null;
    }

    public final void addItem(Interactive item) {
        this.items.addElement(item);
    }

    /**
     * A null scene counts as visible. The bounds are inclusive: with `priority` 50 and `maxWidth`
     * 200, zoom 200 is shown and 201 is hidden.
     */
    private final boolean isSceneVisible() {
        if (this.currentScene == null) {
            return true;
        }
        int zoom = this.currentScene.getZoomPercent();
        return zoom >= this.priority && zoom <= this.maxWidth;
    }

    @Override
    public final void paint(Graphics g) {
        if (!this.isSceneVisible()) {
            return;
        }
        for (int i = 0; i < this.items.size(); i++) {
            ((Interactive) this.items.elementAt(i)).drawTo(g, this.currentScene);
        }
    }

    @Override
    public final void update(boolean active, GeoMap scene, EventSink sink) {
        this.currentScene = scene;
    }

    @Override
    public final void handlePointer(int x, int y, int event, int flags, ObjectList results) {
        // Input is ignored when the layer is not focusable, has no scene yet, or is outside its
        // zoom range. Every item reporting a hit is added, so overlapping items can all be
        // collected.
        if (!this.focusable || this.currentScene == null || !this.isSceneVisible()) {
            return;
        }
        for (int i = 0; i < this.items.size(); i++) {
            Interactive item = (Interactive) this.items.elementAt(i);
            if (item.handleInput(x, y, this.currentScene)) {
                results.add(item);
            }
        }
    }

    @Override
    public final boolean isTopLevel() {
        return false;
    }
}
