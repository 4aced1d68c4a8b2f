/*
 * Draws a flat list of ListNode rows and moves a cursor over it. Subclasses supply each row's view
 * and the select action, and may add back and cursor-move hooks. Rows change either one at a time,
 * each repainting, or between beginUpdate and endUpdate, during which paint draws nothing and
 * after which the cursor is pulled back into range. Soft-key labels are static, so setSoftKeys
 * changes them for every canvas at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
  A caption with up to two images, rows with a cursor, and soft-key labels at the bottom.
  Up and Down move, Fire and the right soft key select, the left soft key goes back.
  Each painted element has its colour option: 114 background, 116 caption, 117 caption
  text, 119 cursor, 120 cursor text, 121 soft-key bar, 122 soft-key text, 123 scroll bar,
  124 extra text; the row text colour comes with the row.
*/
public abstract class CustomCanvas extends Canvas {
    private static String leftSoftKey = "";
    private static String rightSoftKey = "";
    protected Vector items = new Vector();
    /**
     * Index into items of the highlighted row; top is the first row drawn, and paint moves top to
     * keep the cursor visible.
     */
    protected int cursor;
    private int top;
    String caption;
    private Image[] captionImages = new Image[2];
    private TileSheet imageList;
    private int fontSize;
    /**
     * Pixels added to where the first row starts.
     */
    private int offset;
    private boolean updating;

    public static void setSoftKeys(String left, String right) {
        leftSoftKey = Lang.getString(left);
        rightSoftKey = Lang.getString(right);
    }

    //What the row shows.
    protected abstract ItemView getView(ListNode node);

    protected abstract void select(ListNode node);

    protected void back() {
    }

    protected void cursorMoved() {
    }

    /**
     * This also clears the caption images, so setCaptionImages must come after setCaption.
     */
    public final void setCaption(String text) {
        caption = text;
        captionImages[0] = captionImages[1] = null;
        repaint();
    }

    public final void setCaptionImages(Image first, Image second) {
        captionImages[0] = first;
        captionImages[1] = second;
        repaint();
    }

    public final void setImageList(TileSheet sheet) {
        imageList = sheet;
    }

    //The font size: Font.SIZE_SMALL (8) or SIZE_MEDIUM (0).
    public final void setStyle(int style) {
        fontSize = style;
    }

    public final void setOffset(int pixels) {
        offset = pixels;
    }

    public final int getItemHeight() {
        // At least 16 pixels plus 2: a 14-pixel font gives 18 and a 20-pixel font gives 22.
        return Math.max(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize).getHeight(), 16) + 2;
    }

    public final void beginUpdate() {
        updating = true;
    }

    public final void endUpdate() {
        updating = false;
        // With 5 rows a cursor of 7 becomes 4; with no rows it becomes 0.
        if (cursor >= items.size())
            cursor = Math.max(items.size() - 1, 0);
        repaint();
    }

    public final void removeAllItems() {
        items.removeAllElements();
        if (!updating)
            endUpdate();
    }

    public final ListNode addItem(ListNode parent, Object data) {
        ListNode node = new ListNode(data);
        items.addElement(node);
        if (!updating)
            repaint();
        return node;
    }

    //Moves the cursor to the row that holds data.
    public final void selectData(Object data) {
        // Rows are compared by identity and the last match wins; with no match the cursor stays.
        for (int i = 0; i < items.size(); i++)
            if (((ListNode)items.elementAt(i)).data == data)
                cursor = i;
        repaint();
    }

    //Images by set: 0 this canvas's sheet, 1 and 4 status, 2 xstatus, 3 private status.
    final Image getImage(int set, int index) {
        TileSheet sheet = set == 0 ? imageList : set == 1 || set == 4 ? ContactList.statusImages
            : set == 2 ? ContactList.extraStatusImages : set == 3 ? ContactList.privateImages : null;
        // A missing sheet, a negative index such as an extra status of -1, or an index past the
        // sheet gives no image.
        if (sheet == null || index < 0 || index >= sheet.images.size())
            return null;
        return sheet.getTile(index);
    }

    /**
     * Returns where the next element starts: the image width plus a 2-pixel gap, or 0 when there
     * is no image.
     */
    private static int drawImage(Graphics g, Image image, int x, int y) {
        if (image == null)
            return 0;
        g.drawImage(image, x, y + 1, Graphics.TOP | Graphics.LEFT);
        return image.getWidth() + 2;
    }

    protected void paint(Graphics g) {
        if (updating)
            return;
        int w = getWidth();
        int height = getHeight();
        int h = getItemHeight();
        g.setColor(Options.getInt(114));
        g.fillRect(0, 0, w, height);
        // The list starts half an item below the caption, moved by the offset.
        int y = h + h / 2 + offset;
        // With 18-pixel rows, no offset and a 320-pixel screen, rows start at 27 and (320 - 18 -
        // 27) / 18 = 15 of them fit; at least one is always drawn.
        int rows = Math.max((height - h - y) / h, 1);
        // top follows the cursor only as far as needed to keep it among the visible rows.
        if (cursor < top)
            top = cursor;
        if (cursor >= top + rows)
            top = cursor - rows + 1;
        for (int i = top; i < items.size() && i < top + rows; i++, y += h) {
            ItemView view = getView((ListNode)items.elementAt(i));
            if (i == cursor) {
                g.setColor(Options.getInt(119));
                g.fillRect(0, y, w, h);
            }
            int x = 2 + drawImage(g, getImage(view.imageSet, view.imageIndex), 2, y);
            x += drawImage(g, getImage(view.extraImageSet, view.extraImageIndex), x, y);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, view.fontStyle, fontSize));
            g.setColor(i == cursor ? Options.getInt(120) : view.textColor);
            g.drawString(view.text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            if (view.extraText != null) {
                g.setColor(Options.getInt(124));
                g.drawString(view.extraText, w - 5, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The thumb runs between the two bars: with 30 rows, top 15 and 15 visible rows on that
        // screen, the 284-pixel track gives a thumb at y 160 that is 142 pixels long.
        if (items.size() > rows) {
            g.setColor(Options.getInt(123));
            g.fillRect(w - 3, h + top * (height - 2 * h) / items.size(), 3, rows * (height - 2 * h) / items.size());
        }
        // The caption and soft-key bars are painted after the rows, so they cover any row that
        // reaches into them.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize));
        g.setColor(Options.getInt(116));
        g.fillRect(0, 0, w, h);
        int x = 2 + drawImage(g, captionImages[0], 2, 0);
        x += drawImage(g, captionImages[1], x, 0);
        g.setColor(Options.getInt(117));
        g.drawString(caption == null ? "" : caption, x, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(Options.getInt(121));
        g.fillRect(0, height - h, w, h);
        g.setColor(Options.getInt(122));
        g.drawString(leftSoftKey, 2, height - h + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightSoftKey, w - 2, height - h + 1, Graphics.TOP | Graphics.RIGHT);
    }

    //-6 and -7 are the left and right soft keys.
    protected void keyPressed(int keyCode) {
        // getGameAction is not asked about the soft keys, so their action stays 0 and only the key
        // code decides.
        int action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        // select receives null when there are no rows, so implementations must accept null.
        if (keyCode == -6)
            back();
        else if (keyCode == -7 || action == FIRE)
            select(cursor < items.size() ? (ListNode)items.elementAt(cursor) : null);
        else if ((action == UP || action == DOWN) && items.size() > 0) {
            // Adding size - 1 steps back with wraparound: with 5 rows, Up from 0 goes to 4 and
            // Down from 4 goes to 0.
            cursor = (cursor + (action == UP ? items.size() - 1 : 1)) % items.size();
            cursorMoved();
            repaint();
        }
    }
}
