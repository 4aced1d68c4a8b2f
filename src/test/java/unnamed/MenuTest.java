/*
 * Walks the root menu while disconnected: three presses of DOWN and one of FIRE open menu 2 with
 * its own rows, and key -6 brings back the root rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest extends MidletTest {
    @Test
    public void rootMenuOpensSettingsAndGoesBack() throws Exception {
        Protocol.disconnect();
        MainMenu.showMenu(0);
        assertEquals("t1 s0 e1 j3 E4 W0 W1", rows());
        for (int i = 0; i < 3; i++)
            MainMenu.mainCanvas.keyPressed(MainMenu.mainCanvas.getKeyCode(Canvas.DOWN));
        MainMenu.mainCanvas.keyPressed(MainMenu.mainCanvas.getKeyCode(Canvas.FIRE));
        assertEquals(2, MainMenu.mainCanvas.getMenuId());
        assertEquals("k3 q3 o3 p3 s3 m3 A4 l3 90 k0", rows());
        MainMenu.mainCanvas.keyPressed(-6);
        assertEquals("t1 s0 e1 j3 E4 W0 W1", rows());
    }
}
