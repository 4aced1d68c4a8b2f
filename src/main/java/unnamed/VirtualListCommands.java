package unnamed;

//Told of what happens on a TextList.
public interface VirtualListCommands {
    void onKeyPress(CustomCanvas list, int index, int keyCode);
    void onCursorMove(CustomCanvas list);
    void onItemSelected(CustomCanvas list);
}
