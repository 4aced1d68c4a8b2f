/*
 * Exercises groups and contacts through menu actions on a logged-in account. Groups are added,
 * renamed and deleted, with a reload from storage confirming each change. A contact is added to a
 * group and edited from its own menu, a user flagged for authorisation is asked for it, and
 * failing or silent sessions are checked. The helpers fill forms and press commands as a user
 * would, and done lets each step finish before the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import mip.MIP;

public class ContactListTest extends MidletTest {
    //Waits for the actions in progress to end.
    static void done() throws Exception {
        waitFor(() -> Protocol.actions.isEmpty());
        // current() then also waits until the screens set by the finished actions are shown.
        current();
    }

    static ContactGroup group(String name) {
        // Returns the first group with that name, or null once it is deleted.
        for (ContactGroup g : ContactList.getGroups())
            if (g.name.equals(name))
                return g;
        return null;
    }

    static void choose(String name) throws Exception {
        // Marks every row with that label, so the last match wins, then presses select; Util.list
        // must be the list on screen.
        for (int i = 0; i < Util.list.size(); i++)
            if (Util.list.getString(i).equals(name))
                Util.list.setSelectedIndex(i, true);
        press(Util.selectCommand);
    }

    static void addGroup(String name) throws Exception {
        // The new group's name goes into the form's first item before M0 confirms it.
        MainMenu.runAction(41);
        ((TextField)((Form)current()).get(0)).setString(name);
        press("M0");
        done();
    }

    static void addContact(String uin, String group) throws Exception {
        // After the uin is entered and checked with 41, L0 opens the group list and the group is
        // chosen from it.
        MainMenu.runAction(40);
        ((TextField)((Form)current()).get(0)).setString(uin);
        press("41");
        done();
        press("L0");
        choose(group);
        done();
    }

    @Test
    public void groupsAreAddedRenamedDeletedAndKept() throws Exception {
        login("1001", "pw1");
        MainMenu.runAction(19);
        assertEquals("L0 31 M3 H1", rows());
        addGroup("Work");
        // Reloading from storage proves the new group was saved, not only kept in memory.
        ContactList.load();
        assertNotNull(group("Work"));
        MainMenu.runAction(42);
        choose("Work");
        ((TextField)((Form)current()).get(0)).setString("Office");
        press("M0");
        done();
        ContactList.load();
        assertNotNull(group("Office"));
        MainMenu.runAction(43);
        choose("Office");
        done();
        assertNull(group("Office"));
        // A session is sent directly to create a group with a long name, which the rename form
        // then shows in full.
        SyncSession session = new SyncSession(new ContactGroup("Colleagues from work"), 1);
        Protocol.sendRequest(session);
        ProgressScreen.show("P4", session, false);
        done();
        MainMenu.runAction(42);
        choose("Colleagues from work");
        assertEquals("Colleagues from work", ((TextField)((Form)current()).get(0)).getString());
        // H0 leaves the rename form without saving and returns to the main canvas.
        press("H0");
        assertSame(MainMenu.mainCanvas, current());
    }

    @Test
    public void contactsAreAddedAndEditedFromTheirMenu() throws Exception {
        login("1001", "pw1");
        addGroup("Friends");
        addGroup("Others");
        addContact("1002", "Friends");
        Contact bob = ContactList.getContact("1002");
        // Property 65 of a contact holds the id of its group.
        assertEquals(group("Friends").id, bob.getProperty(65));
        MainMenu.runAction(44);
        current();
        ContactList.findItem("1002", -1);
        // Key -5 on the found item opens the contact's menu captioned with its uin, and -6 returns
        // to the list.
        ContactList.canvas.keyPressed(-5);
        assertEquals("1002", MainMenu.mainCanvas.caption);
        MainMenu.mainCanvas.keyPressed(-6);
        assertSame(ContactList.canvas, current());
        ContactList.canvas.keyPressed(-5);
        MainMenu.runAction(7);
        ((TextBox)current()).setString("Bob");
        press("M0");
        done();
        MainMenu.runAction(8);
        choose("Others");
        done();
        ContactList.load();
        bob = ContactList.getContact("1002");
        assertEquals("Bob", bob.nick);
        assertEquals(group("Others").id, bob.getProperty(65));
        MIP.selectedContact = "1002";
        MainMenu.showMenu(1);
        MainMenu.runAction(38);
        // Row 1 of the option list is flag 16 << 1, which is 32, so choosing it sets that flag on
        // the contact.
        Util.list.setSelectedIndex(1, true);
        press(Util.selectCommand);
        assertTrue(bob.hasFlag(32));
        MainMenu.runAction(12);
        assertTrue(((StringItem)InfoView.form.get(0)).getText().contains("Others"));
        MainMenu.runAction(50);
        // Action 50 copies the contact's uin to the clipboard.
        assertEquals("1002", Util.getClipboard());
        MainMenu.runAction(71);
        done();
        assertEquals("1002", ((StringItem)((Form)current()).get(0)).getLabel());
        MainMenu.runAction(10);
        press("yes");
        MainMenu.runAction(9);
        press("yes");
        done();
        // After both confirmations the contact is gone from the list.
        assertNull(ContactList.getContact("1002"));
    }

    @Test
    public void usersWhoNeedAuthorisationAreAskedForIt() throws Exception {
        login("1001", "pw1");
        Peer carol = new Peer("1003", "pw3");
        addGroup("Auth");
        addContact("1003", "Auth");
        // The server script was started with 1003:pw3:auth, so adding that user sets flag 4.
        assertTrue(ContactList.getContact("1003").hasFlag(4));
        MIP.selectedContact = "1003";
        MainMenu.showMenu(1);
        assertTrue(rows().contains("j2"));
        MainMenu.runAction(72);
        // Carol receives a family 19, command 0x19 packet whose first string is the asking user's
        // uin.
        assertEquals("1001", Util.readString(carol.await(19, 0x19), 0));
        carol.close();
    }

    @Test
    public void listErrorsAndSilenceFailTheAction() throws Exception {
        login("1001", "pw1");
        // A type 3 session on a group the server does not know ends with the #154.0 alert.
        SyncSession session = new SyncSession(new ContactGroup("ghost"), 3);
        Protocol.sendRequest(session);
        ProgressScreen.show("P4", session, false);
        done();
        assertEquals("#154.0", ((Alert)current()).getString());
        session = new SyncSession(new ContactGroup("late"), 3);
        assertFalse(session.isTimedOut());
        // Setting lastActivity to 0 by reflection makes the session look long idle, so isTimedOut
        // turns true without waiting.
        Field f = SyncSession.class.getDeclaredField("lastActivity");
        f.setAccessible(true);
        f.setLong(session, 0);
        assertTrue(session.isTimedOut());
    }
}
