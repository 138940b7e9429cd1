/*
 * Holds an image with its name and an index starting at zero.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageCell {

    Image image;
    String name;
    int index;

    ImageCell() {
        this.index = 0;
    }
}
