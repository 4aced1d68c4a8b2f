/*
 * Shows text rows whose appearance is kept in the lines vector beside the canvas items. addLine
 * appends to both, getView looks a node's row up by its item position, and clear empties both.
 * Selection, cursor moves and key presses go to the VirtualListCommands, if one is set.
 */
package unnamed;

import java.util.Vector;

/*
  A CustomCanvas of text lines; its VirtualListCommands are told of keys, cursor moves
  and selection.
*/
public final class TextList extends CustomCanvas {
    /**
     * Parallel to items: entry i describes item i, so both must grow and clear together.
     */
    private Vector lines = new Vector();
    private VirtualListCommands commands;
    private int textColor;

    public TextList(String caption) {
        setCaption(caption);
    }

    public final void setCommands(VirtualListCommands listCommands) {
        commands = listCommands;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final int getSize() {
        return items.size();
    }

    public final int getCurrentIndex() {
        return cursor;
    }

    public final void lock() {
        beginUpdate();
    }

    public final void unlock() {
        endUpdate();
    }

    public final void clear() {
        lines.removeAllElements();
        removeAllItems();
    }

    public final ListNode addLine(String text, int color, int fontStyle, int id) {
        ItemView line = new ItemView();
        line.text = text;
        line.textColor = color;
        line.fontStyle = fontStyle;
        line.imageSet = line.extraImageSet = -1;
        lines.addElement(line);
        // The line is appended first, so indexOf of the new node finds its own entry.
        ListNode node = addItem(null, null);
        node.setData(id);
        return node;
    }

    protected final ItemView getView(ListNode node) {
        // Relies on lines and items keeping the same order.
        return (ItemView)lines.elementAt(items.indexOf(node));
    }

    protected final void select(ListNode node) {
        if (commands != null)
            commands.onItemSelected(this);
    }

    protected final void cursorMoved() {
        if (commands != null)
            commands.onCursorMove(this);
    }

    protected final void keyPressed(int keyCode) {
        // The canvas handles the key first, so commands see the updated cursor.
        super.keyPressed(keyCode);
        if (commands != null)
            commands.onKeyPress(this, cursor, keyCode);
    }
}
