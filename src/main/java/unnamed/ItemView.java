package unnamed;

//What a row shows, filled in just before it is painted.
public final class ItemView {
    public String text;
    public String extraText;
    public int imageIndex;
    public int imageSet;
    public int extraImageIndex;
    public int extraImageSet;
    public int textColor;
    public int fontStyle;
}
