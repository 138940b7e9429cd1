package unnamed;

/**
 * Renders the actions for an object as a menu. The action that adds a
 * favorite is left out when an anchor is named "nofavorite".
 */
final class FavoriteActions extends Renderer {

    FavoriteActions(ResourceLoader loader) {
        super(loader);
    }

    /**
     * A single anchor named "nofavorite" anywhere in the stack, in any letter case, switches to
     * the three route actions. Otherwise the four favorite actions are used, so labels and scripts
     * stay the same length.
     */
    public void renderMenu(TextBuffer buffer, ObjectStack anchorStack) {
        boolean isFavorite = true;
        for (int i = 0; i < anchorStack.size; i++) {
            Anchor anchor = (Anchor) anchorStack.items[i];
            if ("nofavorite".equalsIgnoreCase(anchor.getName())) {
                isFavorite = false;
                break;
            }
        }
        String[] labels = isFavorite
                ? MapMode.searchLabels()
                : MapMode.plainLabels();
        String[] contexts = isFavorite
                ? MapMode.favoriteScriptsList()
                : MapMode.routeScriptsList();
        DocumentBuilder.appendMenu(this, labels, contexts, MapMode.iconPathsList(), GuiCanvas.getInstance().getSettings(), buffer);
    }
}
