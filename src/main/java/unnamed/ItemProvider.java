package unnamed;

//Fills and selects the rows of a MenuCanvas.
public interface ItemProvider {
    void populateItem(ListNode node, ItemView view);
    void handleItemSelect(ListNode node);
}
