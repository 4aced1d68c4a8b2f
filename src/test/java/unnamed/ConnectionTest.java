/*
 * Checks connecting through the running MIDlet. A good login changes the main menu rows and counts
 * traffic, and a wrong password shows an alert and fills the journal. A request without a
 * connection throws, and status changes travel both ways with a second account. Raw frames either
 * parse into records or are refused.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import mip.MIP;

public class ConnectionTest extends MidletTest {
    @Test
    public void connectsShowsStatusAndDisconnects() throws Exception {
        login("1001", "pw1");
        assertTrue(Protocol.isConnected());
        // Main menu keys after login, joined as rows builds them; after action 14 they match the
        // set seen while disconnected.
        assertEquals("D2 Q1 s0 e1 z1 Q2 65 j3 E4 W0 W1", rows());
        MainMenu.runAction(15);
        String text = ((StringItem)InfoView.form.get(0)).getText();
        // Passes only if the status text starts with connected and the traffic counter is above 0.
        assertTrue(text, text.startsWith("connected\n") && Traffic.bytes > 0);
        MainMenu.runAction(14);
        assertEquals("t1 s0 e1 j3 E4 W0 W1", rows());
    }

    @Test
    public void wrongPasswordIsToldAndJournaled() throws Exception {
        login("1001", "bad");
        assertTrue(current() instanceof Alert);
        assertEquals("#111.5", ((Alert)current()).getString());
        Screens.journal.refresh(true);
        assertTrue(Screens.journal.displayable.getSize() > 0);
        // After the failed login the menu again starts with the row it shows while disconnected.
        assertTrue(rows().startsWith("t1 "));
    }

    @Test(expected = ClientException.class)
    public void actionsNeedAConnection() {
        Protocol.disconnect();
        Protocol.sendRequest(new SearchRequest(null, new String[1]));
    }

    @Test
    public void statusesAreKeptSentAndSeen() throws Exception {
        ContactList.addContact(new Contact(1002, "bob"));
        login("1001", "pw1");
        Peer bob = new Peer("1002", "pw2");
        bob.status(3, 5, "away text");
        // The peer's status arrives on another thread, so the test polls until the contact shows
        // it.
        waitFor(() -> ContactList.getContact("1002").status == 3);
        assertEquals(5, ContactList.getContact("1002").extraStatus);
        // Cleared so the awaits below see only packets sent after the user's changes.
        bob.packets.clear();
        MainMenu.runAction(47);
        MainMenu.runAction(16);
        ((List)current()).setSelectedIndex(2, true);
        press(List.SELECT_COMMAND);
        assertEquals(2, Options.getLong(192));
        // The peer gets a family 3, command 0x0B packet with the chosen value 2 as a big-endian
        // word at offset 6.
        assertEquals(2, Util.getWordBE(bob.await(3, 0x0B), 6));
        MainMenu.runAction(17);
        ((List)current()).setSelectedIndex(4, true);
        press(List.SELECT_COMMAND);
        assertSame(MainMenu.xtrazForm, current());
        MainMenu.nameField.setString("mood");
        press("I0");
        assertEquals(3, Options.getInt(95));
        // The next such packet carries 3 at offset 8, the value just stored in option 95.
        assertEquals(3, Util.getWordBE(bob.await(3, 0x0B), 8));
        MainMenu.runAction(18);
        ((List)current()).setSelectedIndex(2, true);
        press(List.SELECT_COMMAND);
        assertEquals(3, Options.getInt(115));
        MIP.selectedContact = "1002";
        MainMenu.showMenu(1);
        assertEquals("bob", MainMenu.mainCanvas.caption);
        bob.close();
        // Closing the peer's socket makes the contact drop to status -1.
        waitFor(() -> ContactList.getContact("1002").status == -1);
        MainMenu.runAction(14);
    }

    @Test
    public void recordsParseOrRefuse() {
        // Length word 40 at offset 4 covers the bytes after the 6-byte header, 46 in all; the
        // dword written at 12 is read back from toBytes.
        byte[] frame = new byte[46];
        Util.putWordBE(frame, 4, 40);
        Util.putWordBE(frame, 10, 0x8000);
        Util.putWordBE(frame, 16, 2);
        Util.putDWordBE(frame, 12, 0x12345678L);
        FileEntryRecord r = (FileEntryRecord)FileEntryRecord.parse(frame, 0, 46);
        assertEquals(12, r.getData().length);
        assertEquals(2, r.extData.length);
        assertEquals(0x12345678L, Util.getDWordBE(r.toBytes(), 12));
        assertEquals(2, ((RawPayload)RawPayload.parse(frame, 6, 2)).data.length);
        try {
            // Five bytes are too few to parse, so the call must throw with #137.0.
            FileEntryRecord.parse(new byte[5], 0, 5);
            fail();
        } catch (ClientException e) {
            assertEquals("#137.0", e.getMessage());
        }
    }
}
