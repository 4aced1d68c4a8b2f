/*
 * Keeps the groups and contacts in two static Vectors, whose order is both the save order and the
 * display order, and writes them to the record "contacts". It also loads the four image sheets
 * that canvases pick by set number. The list screen is one MenuCanvas, built on first show. Its
 * owner, a ContactList instance, fills each row in populateItem and opens menu 1 for a selected
 * contact. refresh rebuilds every row between beginUpdate and endUpdate, so no half-built list is
 * painted.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;

import mip.MIP;

/*
  The groups and contacts, kept in RMS, the image sheets, and the contact-list screen.
*/
public final class ContactList implements ItemProvider {
    public static TileSheet menuImages;
    public static TileSheet statusImages;
    public static TileSheet extraStatusImages;
    public static TileSheet privateImages;
    static Vector groups = new Vector();
    static Vector contacts = new Vector();
    static MenuCanvas canvas;

    /**
     * A sheet that fails to load is still returned, so the image lookups get an empty sheet rather
     * than null.
     */
    private static TileSheet loadSheet(String path) {
        TileSheet sheet = new TileSheet();
        try {
            sheet.load(path, -1, -1);
        } catch (Exception e) {
        }
        return sheet;
    }

    public static void load() {
        menuImages = loadSheet("/menu.png");
        statusImages = loadSheet("/status.png");
        extraStatusImages = loadSheet("/xstatus.png");
        privateImages = loadSheet("/private.png");
        // Both lists are emptied first, so loading again does not duplicate entries.
        groups.removeAllElements();
        contacts.removeAllElements();
        try {
            // Layout: group count, then id and UTF name for each group; contact count, then uin,
            // UTF nick, flags and properties 64, 65 and 70 as ints. Any exception ends reading and
            // keeps the entries read before it.
            DataInputStream in = Util.readRecord("contacts");
            for (int n = in.readInt(); n > 0; n--) {
                int id = in.readInt();
                ContactGroup group = new ContactGroup(in.readUTF());
                // The constructor generates a fresh id, so the stored one is put back afterwards.
                group.id = id;
                groups.addElement(group);
            }
            for (int n = in.readInt(); n > 0; n--) {
                Contact c = new Contact(in.readInt(), in.readUTF());
                c.flags = in.readInt();
                c.setProperty(64, in.readInt());
                c.setProperty(65, in.readInt());
                c.setProperty(70, in.readInt());
                contacts.addElement(c);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same layout load reads; a property that was never set is stored as -1, and write
     * errors are dropped.
     */
    public static void saveList() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(groups.size());
            for (int i = 0; i < groups.size(); i++) {
                ContactGroup group = (ContactGroup)groups.elementAt(i);
                out.writeInt(group.id);
                out.writeUTF(group.name);
            }
            out.writeInt(contacts.size());
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact)contacts.elementAt(i);
                out.writeInt(c.uin);
                out.writeUTF(c.nick);
                out.writeInt(c.flags);
                out.writeInt(c.getProperty(64));
                out.writeInt(c.getProperty(65));
                out.writeInt(c.getProperty(70));
            }
            Util.writeRecord("contacts", bytes);
        } catch (Exception e) {
        }
    }

    public static TileSheet getStatusImages() {
        return statusImages;
    }

    public static TileSheet getExtraStatusImages() {
        return extraStatusImages;
    }

    public static Contact getContact(String uin) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact)contacts.elementAt(i);
            // Uins are compared as decimal strings; null when no contact matches.
            if (c.getStringProperty(0).equals(uin))
                return c;
        }
        return null;
    }

    public static ContactGroup getGroupById(int id) {
        for (int i = 0; i < groups.size(); i++)
            if (((ContactGroup)groups.elementAt(i)).id == id)
                return (ContactGroup)groups.elementAt(i);
        return null;
    }

    public static ContactGroup[] getGroups() {
        ContactGroup[] result = new ContactGroup[groups.size()];
        groups.copyInto(result);
        return result;
    }

    public static Contact[] getGroupItems(ContactGroup group) {
        Vector items = new Vector();
        for (int i = 0; i < contacts.size(); i++)
            if (((Contact)contacts.elementAt(i)).getProperty(65) == group.id)
                items.addElement(contacts.elementAt(i));
        Contact[] result = new Contact[items.size()];
        items.copyInto(result);
        return result;
    }

    public static int getUnreadCount() {
        int count = 0;
        for (int i = 0; i < contacts.size(); i++)
            count += ((Contact)contacts.elementAt(i)).unread;
        return count;
    }

    //Takes the place of a contact with the same uin.
    public static void addContact(Contact c) {
        // When no contact has that uin, getContact gives null and nothing is removed; the new
        // contact always goes to the end of the order.
        contacts.removeElement(getContact(c.getStringProperty(0)));
        contacts.addElement(c);
        refresh();
    }

    public static void removeContact(Contact c) {
        // Neither removal redraws the screen or saves the list.
        contacts.removeElement(c);
    }

    public static void addGroup(ContactGroup group) {
        groups.addElement(group);
    }

    public static void removeGroup(ContactGroup group) {
        groups.removeElement(group);
    }

    //Everyone offline; the list is redrawn on the UI thread.
    public static void setAllOffline() {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact)contacts.elementAt(i);
            c.status = -1;
            c.extraStatus = -1;
        }
        DeferredCall.post(10, null);
    }

    public static void show() {
        // The canvas is created only once, and later calls reuse it with its cursor.
        if (canvas == null) {
            canvas = new MenuCanvas(Lang.getString("z1"), true);
            canvas.owner = new ContactList();
            canvas.setImageList(menuImages);
            canvas.setFullScreenMode(true);
        }
        refresh();
        MIP.display.setCurrent(canvas);
    }

    //Rebuilds the rows: each group, then its contacts; contacts of no group last.
    public static void refresh() {
        if (canvas == null)
            return;
        canvas.beginUpdate();
        canvas.removeAllItems();
        // The extra last pass has no group and collects contacts whose group id matches no group,
        // -1 included. Groups A (id 5) and B (id 7) with contacts x (5), y (-1) and z (7) give the
        // rows A, x, B, z, y.
        for (int i = 0; i <= groups.size(); i++) {
            ContactGroup group = i < groups.size() ? (ContactGroup)groups.elementAt(i) : null;
            ListNode node = group == null ? null : canvas.addItem(null, group);
            for (int j = 0; j < contacts.size(); j++) {
                Contact c = (Contact)contacts.elementAt(j);
                if (group == null ? getGroupById(c.getProperty(65)) == null : c.getProperty(65) == group.id)
                    canvas.addItem(node, c);
            }
        }
        canvas.endUpdate();
    }

    public final void populateItem(ListNode node, ItemView view) {
        view.textColor = Options.getInt(118);
        // Cleared on every fill so that a row without unread messages shows no counter.
        view.extraText = null;
        if (node.data instanceof ContactGroup) {
            view.text = ((ContactGroup)node.data).getName();
            view.fontStyle = Font.STYLE_BOLD;
            // Group rows take image 30 from set 0, the canvas's own sheet (menu.png here), and set
            // -1 draws no second image.
            view.imageSet = 0;
            view.imageIndex = 30;
            view.extraImageSet = -1;
            return;
        }
        Contact c = (Contact)node.data;
        view.text = c.nick;
        view.fontStyle = Font.STYLE_PLAIN;
        view.imageSet = 1;
        // Set 1 is the status sheet; set 2 is the extra-status sheet, where -1 draws nothing.
        view.imageIndex = Util.getStatusImageIndex(c.status);
        view.extraImageSet = 2;
        view.extraImageIndex = c.extraStatus;
        if (c.unread > 0)
            view.extraText = "*" + c.unread;
    }

    public final void handleItemSelect(ListNode node) {
        // The canvas passes null when the list is empty, and selecting a group row does nothing.
        if (node != null && node.data instanceof Contact) {
            MIP.selectedContact = ((Contact)node.data).getStringProperty(0);
            MainMenu.showMenu(1);
        }
    }

    public static void findItem(String uin, int group) {
        // With an unknown uin, getContact gives null, no row holds null, and the cursor stays.
        if (canvas != null)
            canvas.selectData(getContact(uin));
    }

    public static void showItem(String uin, int group) {
        // findItem runs before show, so it moves the cursor only when the canvas already exists.
        findItem(uin, group);
        show();
    }

    public static void showNotice(String text, boolean isPush) {
        // Pushed notices also vibrate for 200 milliseconds.
        if (isPush)
            MIP.display.vibrate(200);
        Util.showAlert(new Alert(null, text, null, AlertType.INFO));
    }

    public static void showTraffic(int kilobytes) {
        Screens.journal.add(kilobytes + " KB");
    }
}
