package unnamed;

/**
 * Serves scrolled views on a list that really is too long to paint at once.
 */
public final class Scroller {

    /**
     * The list to paint.
     */
    private ListView model;

    /**
     * The window to paint the list into.
     */
    private Widget3 view;

    /**
     * The top edge paint offset for the list.
     */
    short offset;

    /**
     * The top edge view position on the whole list.
     */
    short anchor;

    /**
     * The virtual next renderer top position for optimizing updates.
     */
    private short position;


    /**
     * Creates a new scroller.
     *
     * @param view  the window to paint the list into
     * @param model the list to paint
     */
    public Scroller(Widget3 view, ListView model) {
        // store the window
        this.view = view;

        // store the model
        setModel(model);
    }

    /**
     * Tells the scroller to show a new list.
     *
     * @param model the new list
     */
    public final void setModel(ListView model) {
        // set offset and positions to 0
        offset = 0;
        // A new model always starts at the top with no stored renderer position.
        anchor = 0;
        position = 0;

        // store new model
        this.model = model;
    }

    /**
     * Changes the top edge of the area the list is drawn from by a given delta into south direction.
     *
     * @param north true if the scroll direction is north, otherwise it is south
     */
    public final void scroll(boolean north) {
        // is there a list to scroll?
        if (model == null) return;

        // height of the view port
        short left = view.height;

        // parse the whole list, the heigth may have changed meanwhile
        short[] limits = north ? model.seekForward(anchor, position, left) : model.seekBackward(anchor, position, left);

        // on which vertical positions do we now have the further views?
        short top = limits[0];
        short bottom = limits[1];

        // are all points visible?
        boolean populated = anchor <= top && (short) (anchor + left) >= bottom;

        // if yes, we simply don't change the renderer position
        short cursor;
        // If the range from top to bottom fits in the view starting at anchor, the stored position
        // is kept unchanged.
        if (populated) {
            cursor = position;
        } else {
            // point the next renderer about 1/4 of the view further to the area of the other one
            int middle = left / 4;
            // Otherwise step a quarter view past the range edge. Example: view 200, north, bottom
            // 500 gives 500 + 50 - 200 = 350; south with top 100 gives 50; never below 0. The
            // offset is then capped at totalHeight - view and is 0 for a list shorter than the
            // view.
            cursor = (short) Math.max(north ? bottom + middle - left : top - middle, 0);
        }

        // remember the renderer position for the next scrolling operation
        position = cursor;

        // cut the overall position inside (a zero left hand side)
        cursor = (short) Math.max(cursor, 0);

        // make sure the final offset is non-negative and will only be positive if the renderer won't show the end of the
        // list
        offset = (short) Math.max(Math.min(cursor, model.getTotalHeight() - left), 0);
    }

    private Scroller() {
    }

    /**
     * Sanitize the string for use in a file name.
     *
     * @param name the name string to be sanitized
     * @return the result
     */
    public static String sanitizeName(String name) {
        // Only ASCII letters, digits and '.' are kept; every other character, including path
        // separators and non-ASCII letters, becomes '_' and the length is unchanged. Example: "a
        // b/c.gpx" gives "a_b_c.gpx". A null name throws.
        String result = name;

        // convert to character array
        char[] chars = result.toCharArray();

        // replace all wrong characters by underscores
        for (int i = 0; i < chars.length; i++) {
            // get the character
            char c = chars[i];

            // replace another character ?
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '.') chars[i] = '_';
        }

        // recreate string
        result = new String(chars);

        // return the new name
        return result;
    }

}
