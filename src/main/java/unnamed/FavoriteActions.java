package unnamed;

/**
 * Renders the actions for an object as a menu. The action that adds a
 * favorite is left out when a page action is named "nofavorite".
 */
final class FavoriteActions extends PageEventHandler {

    FavoriteActions(PageLoader loader) {
        super(loader);
    }

    /**
     * A single anchor named "nofavorite" anywhere in the stack, in any letter case, switches to
     * the three route actions. Otherwise the four favorite actions are used, so labels and scripts
     * stay the same length.
     */
    public void onPageBuild(LineLayout buffer, ObjectList anchorStack) {
        boolean isFavorite = true;
        for (int i = 0; i < anchorStack.size; i++) {
            UiNode anchor = (UiNode) anchorStack.elements[i];
            if ("nofavorite".equalsIgnoreCase(anchor.getName())) {
                isFavorite = false;
                break;
            }
        }
        String[] labels = isFavorite
                ? MapMode.favoriteLabelsList()
                : MapMode.routeLabelsList();
        String[] contexts = isFavorite
                ? MapMode.favoriteScriptsList()
                : MapMode.routeScriptsList();
        ComponentFactory.addOptions(this, labels, contexts, MapMode.iconPathsList(), GuiCanvas.getInstance().getSettings(), buffer);
    }
}
