package unnamed;

//One row of a CustomCanvas.
public final class ListNode {
    public Object data;

    public ListNode(Object nodeData) {
        data = nodeData;
    }

    public final void setData(int value) {
        data = new Integer(value);
    }
}
