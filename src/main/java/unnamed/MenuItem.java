/*
 * Holds a menu entry's title key, action code, and image index within an image set, all set once
 * by the constructor.
 */
package unnamed;

public final class MenuItem {
    public String titleKey;
    public int action;
    public int imageIndex;
    public int imageSet;

    public MenuItem(String title, int actionCode, int image, int images) {
        titleKey = title;
        action = actionCode;
        imageIndex = image;
        imageSet = images;
    }
}
