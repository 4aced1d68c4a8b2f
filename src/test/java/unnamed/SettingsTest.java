package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mip.MIP;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends MidletTest {
    static TextField field(int i) throws Exception {
        return (TextField)((Form)current()).get(i);
    }

    @Test
    public void cityTextIsEncodedShownAndEncodedAgain() throws Exception {
        assertEquals("0J/RgNC40LLQtdGC", CityCodec.encode("Привет"));
        // Inputs of length 0 to 3 must decode back to themselves.
        for (String s : new String[] { "", "a", "ab", "abc" })
            assertEquals(s, CityCodec.decode(CityCodec.encode(s)));
        // Each of these inputs must be refused with IllegalArgumentException.
        for (String bad : new String[] { "abc", "a=bc", "ab$c" })
            try {
                CityCodec.decode(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
            }
        MainMenu.runAction(53);
        assertEquals("decode encode", rows());
        MainMenu.runAction(52);
        field(0).setString("ab");
        press("b2");
        // The encoding runs off the display thread, so the test polls for the alert with the
        // result.
        waitFor(() -> current() instanceof Alert);
        assertEquals("YWI=", ((Alert)current()).getString());
        press("yes");
        // Pressing yes encodes the shown result once more.
        waitFor(() -> "WVdJPQ==".equals(((Alert)current()).getString()));
        press("no");
        MainMenu.runAction(51);
        // Input that cannot be decoded ends the worker without an alert, leaving the main canvas
        // on screen.
        field(0).setString("%%");
        press("b2");
        waitFor(() -> MainMenu.worker == null);
        assertSame(MainMenu.mainCanvas, current());
    }

    @Test
    public void coloursArePickedAndPainted() throws Exception {
        MainMenu.runAction(33);
        assertEquals(10, MainMenu.mainCanvas.items.size());
        MainMenu.runAction(60);
        for (int i = 0; i < 3; i++)
            MIP.colorPicker.gauges[i].setValue(0x12 * (i + 1));
        press("M0");
        assertEquals(0x122436, Options.getInt(114));
        assertSame(MainMenu.mainCanvas, current());
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 200);
        MainMenu.mainCanvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        // The pixel at 50,150 must have the picked colour; the mask drops the alpha byte.
        image.getRGB(pixel, 0, 1, 50, 150, 1, 1);
        assertEquals(0x122436, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void journalAboutAndOwnDetails() throws Exception {
        login("1001", "pw1");
        MainMenu.runAction(20);
        ((NoteEditForm)current()).nameField.setString("Alice");
        press("I0");
        ContactListTest.done();
        Util.showUserInfo("1001", "");
        ContactListTest.done();
        // The user's own details come back as uin, nick and 1, one per line.
        assertEquals("1001\nAlice\n1\n", ((StringItem)((Form)current()).get(0)).getText());
        MainMenu.runAction(14);
        MainMenu.runAction(23);
        TextList journal = (TextList)current();
        // The second-to-last journal row reads Q1.
        assertEquals("Q1", journal.getView((ListNode)journal.items.elementAt(journal.getSize() - 2)).text);
        MainMenu.runAction(24);
        assertEquals("MIP IM v2.0 Beta 5", ((Alert)current()).getString());
    }

    @Test
    public void settingsPagesAreSavedAndKept() throws Exception {
        MainMenu.runAction(21);
        MainMenu.runAction(29);
        field(0).setString("2");
        press("I0");
        assertTrue(rows().contains("B"));
        MainMenu.runAction(54);
        assertEquals(10, ((Form)current()).size());
        press("H0");
        MainMenu.runAction(26);
        field(0).setString("1234");
        press("I0");
        // Blanking the uin and reloading from storage proves "1234" was saved.
        Options.setString(254, "");
        Options.load();
        assertEquals("1234", Options.getString(254));
        // The value 2 from the earlier settings page is kept as well.
        assertEquals(2, Options.getInt(83));
    }

    @Test
    public void whenExitIsConfirmedTheMidletEnds() throws Exception {
        login("1001", "pw1");
        MainMenu.runAction(25);
        press("no");
        assertTrue(Protocol.isConnected());
        MainMenu.runAction(25);
        // The option is changed just before confirming, and the later reload shows 4, so the exit
        // saved it.
        Options.setInt(91, 4);
        press("yes");
        assertTrue(Protocol.isDisconnected());
        // The MIDlet has ended once the bridge's current MIDlet is no longer MIP.instance.
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != MIP.instance);
        Options.load();
        assertEquals(4, Options.getInt(91));
    }
}
