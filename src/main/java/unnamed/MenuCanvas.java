package unnamed;

/*
  A CustomCanvas whose rows its owner fills and selects; it keeps the id of the menu it shows.
*/
public final class MenuCanvas extends CustomCanvas {
    public ItemProvider owner;
    private int menuId;
    private CanvasListener listener;
    private ItemView view = new ItemView();

    public MenuCanvas(String caption, boolean isList) {
        setCaption(caption);
    }

    public final void setListener(CanvasListener canvasListener) {
        listener = canvasListener;
    }

    public final int getMenuId() {
        return menuId;
    }

    //Another menu starts at its first row.
    public final void setMenuId(int id) {
        if (id != menuId)
            cursor = 0;
        menuId = id;
    }

    protected final ItemView getView(ListNode node) {
        owner.populateItem(node, view);
        return view;
    }

    protected final void select(ListNode node) {
        owner.handleItemSelect(node);
    }

    //The contact menu goes back to the screen it was opened from, the others to the root.
    protected final void back() {
        if (menuId == 1)
            MainMenu.restoreScreen();
        else
            MainMenu.showMenu(0);
    }

    protected final void showNotify() {
        if (listener != null)
            listener.onShow(this);
    }

    protected final void hideNotify() {
        if (listener != null)
            listener.onHide(this);
    }

    protected final void sizeChanged(int w, int h) {
        if (listener != null)
            listener.onSizeChanged(this, w, h);
    }
}
