/*
 * Checks chat through a logged-in account and a peer socket for contact 1002. Messages go out and
 * in, and unread counts, alerts, history, quoting and offline sends are checked. Templates are
 * written, picked and deleted, and an away text and a query reach the peer.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import mip.MIP;

public class MessagesTest extends MidletTest {
    static Peer bob() throws Exception {
        // Adds the contact only if it is missing, since the MIDlet and its contact list outlive
        // each test.
        if (ContactList.getContact("1002") == null)
            ContactList.addContact(new Contact(1002, "bob"));
        login("1001", "pw1");
        Peer bob = new Peer("1002", "pw2");
        MIP.selectedContact = "1002";
        MainMenu.showMenu(1);
        return bob;
    }

    static String shown() throws Exception {
        // Polls until a form whose first item is a StringItem is on screen, then returns that
        // item's text.
        waitFor(() -> current() instanceof Form && ((Form)current()).get(0) instanceof StringItem);
        return ((StringItem)((Form)current()).get(0)).getText();
    }

    @Test
    public void messagesArriveAndAreKept() throws Exception {
        Peer bob = bob();
        String nick = ContactList.getContact("1002").nick;
        MainMenu.runAction(0);
        ((TextBox)current()).setString("hi bob");
        press("send");
        byte[] d = bob.await(4, 7);
        assertEquals("1001", Util.bytesToString(d, 11, d[10]));
        // Byte 10 is the uin length, so for "1001" the uin fills 11 to 14, two bytes follow, and
        // the word-prefixed message starts at 17.
        assertEquals("hi bob", Util.readString(d, 11 + d[10] + 2));
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Incoming message: ten bytes, a length byte 4 with the uin 1001, then TLV type 2 holding
        // the text.
        m.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 4, '1', '0', '0', '1' });
        Util.writeTlv(2, m, "hello", true);
        bob.send(4, 6, m);
        // The reply is handled on another thread, so the test polls for both the unread count and
        // the alert.
        waitFor(() -> ContactList.getUnreadCount() == 1 && current() instanceof Alert);
        assertEquals(nick + ": hello", ((Alert)current()).getString());
        press(Alert.DISMISS_COMMAND);
        MainMenu.runAction(25);
        assertEquals("n2\nunread", ((Alert)current()).getString());
        press("no");
        MainMenu.runAction(0);
        assertEquals(0, ContactList.getUnreadCount());
        // Action 34 is run through callSerially on the display thread, and shown waits for its
        // form.
        MIP.display.callSerially(() -> MainMenu.runAction(34));
        assertTrue(shown().endsWith(nick + ": hello\n"));
        MainMenu.runAction(36);
        MainMenu.showMenu(1);
        // While the clipboard holds text, the contact menu has the C3 row.
        assertTrue(rows().contains("C3"));
        MainMenu.runAction(49);
        assertEquals(nick + ": hello", ((TextBox)current()).getString());
        MainMenu.runAction(37);
        // After action 37 the history has no last message for the contact.
        assertNull(History.getLastMessage("1002"));
        bob.close();
        waitFor(() -> ContactList.getContact("1002").status == -1);
        MainMenu.runAction(0);
        press("send");
        waitFor(() -> current() instanceof Alert && ((Alert)current()).getString().equals("offline"));
        Util.setClipboard(null);
        MainMenu.showMenu(1);
        // With the clipboard cleared, the C3 row is gone.
        assertFalse(rows().contains("C3"));
    }

    @Test
    public void templatesAreWrittenPickedAndDeleted() throws Exception {
        // Only the contact menu is needed here, so the peer is closed at once.
        bob().close();
        MainMenu.runAction(0);
        TextBox chat = (TextBox)current();
        press("y4");
        ((TextList)current()).keyPressed(-5);
        assertSame(chat, current());
        assertEquals("", chat.getString());
        press("y4");
        press("Z0");
        ((TextBox)current()).setString("see you");
        press("Z0");
        assertEquals(1, ((TextList)current()).getSize());
        press("E0");
        assertEquals("see you", chat.getString());
        press("y4");
        // o1 and then yes delete the selected template and return to the chat.
        press("o1");
        press("yes");
        assertSame(chat, current());
        press("y4");
        assertEquals(0, ((TextList)current()).getSize());
    }

    @Test
    public void awayMessageAndXtrazRequestReachTheContact() throws Exception {
        Peer bob = bob();
        // Status 0 with extra status 5 and an away text makes the menu offer both the N3 and O3
        // rows.
        bob.status(0, 5, "out for lunch");
        waitFor(() -> ContactList.getContact("1002").extraStatus == 5);
        MainMenu.showMenu(1);
        assertTrue(rows().contains("N3") && rows().contains("O3"));
        MainMenu.runAction(4);
        assertEquals("out for lunch", shown());
        MainMenu.runAction(6);
        byte[] d = bob.await(4, 7);
        // The query packet carries 2 as a word at offset 8, and its body holds the escaped <Q>
        // inside the XML.
        assertEquals(2, Util.getWordBE(d, 8));
        assertTrue(Util.bytesToString(d, 0, d.length).contains("<N><QUERY>&lt;Q&gt;"));
        bob.close();
    }
}
