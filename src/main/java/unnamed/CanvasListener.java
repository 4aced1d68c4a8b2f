/*
 * Lets another object hear when a CustomCanvas is shown, hidden or resized.
 */
package unnamed;

public interface CanvasListener {
    void onShow(CustomCanvas canvas);
    void onHide(CustomCanvas canvas);
    void onSizeChanged(CustomCanvas canvas, int width, int height);
}
