/*
 * Holds one contact's state and handles the screens opened for it as their command listener. Chat
 * text goes straight to the connection as a SNAC 4/6 packet. A rename or a group move changes the
 * local field first and then builds a SyncSession of mode 3, and deletion builds mode 2. Each
 * session is handed to Protocol.sendRequest and followed by ProgressScreen. ClientExceptions
 * raised in any branch are caught in commandAction and shown by ClientException.handle.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/*
  A contact: uin, nick, what its presence told, its numbered properties (64 item id,
  65 group id) and flags (2 not on the server list, 4 needs authorisation,
  16, 32, 64 the privacy lists). It answers its chat and the dialogs it is given.
*/
public final class Contact extends ContactListEntry implements CommandListener {
    private static Command sendCommand = new Command(Lang.getString("send"), Command.OK, 1);
    private static Command templatesCommand = new Command(Lang.getString("y4"), Command.ITEM, 2);
    private static Command okCommand = new Command(Lang.getString("M0"), Command.OK, 1);
    private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 3);
    public int uin;
    public String nick;
    /**
     * -1 is the value ContactList.setAllOffline restores, and each new contact starts with it; an
     * extraStatus of -1 picks no image in the list row.
     */
    public long status = -1;
    public int extraStatus = -1;
    int capabilities;
    int flags;
    /**
     * Messages not yet seen; openChat clears it, and the list row shows it as * followed by the
     * count.
     */
    int unread;
    private Hashtable properties = new Hashtable();
    private TextBox chatBox;
    private TextBox renameBox;
    /**
     * Group ids returned by Util.showGroupList; the group dialog takes the new id at the selected
     * row's index.
     */
    private int[] groupIds;

    public Contact(int contactUin, String contactNick) {
        uin = contactUin;
        nick = contactNick;
    }

    public final boolean hasCapability(int capability) {
        return (capabilities & capability) != 0;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setBooleanValue(int flag, boolean value) {
        // setBooleanValue(16, true) on flags 4 gives 20, and setBooleanValue(16, false) gives 4
        // again.
        flags = value ? flags | flag : flags & ~flag;
    }

    public final int getProperty(int key) {
        Object value = properties.get(new Integer(key));
        // A property never set reads as -1, so a contact without property 65 belongs to no group.
        return value == null ? -1 : ((Integer)value).intValue();
    }

    public final void setProperty(int key, int value) {
        properties.put(new Integer(key), new Integer(value));
    }

    //0 the uin, 1 the nick.
    public final String getStringProperty(int key) {
        return key == 0 ? String.valueOf(uin) : nick;
    }

    public final void openChat(String text) {
        // The counter is cleared and the list redrawn before the chat opens, so the row's mark
        // disappears.
        unread = 0;
        ContactList.refresh();
        chatBox = new TextBox(nick, text, 1000, TextField.ANY);
        chatBox.addCommand(sendCommand);
        chatBox.addCommand(templatesCommand);
        chatBox.addCommand(backCommand);
        chatBox.setCommandListener(this);
        MIP.display.setCurrent(chatBox);
    }

    //Sends a message of channel 1 with its text in TLV 2.
    private void sendMessage(String text) {
        // commandAction catches this critical exception and shows it; the typed text stays in the
        // chat box because setString("") is skipped.
        if (!Protocol.isConnected())
            throw new ClientException(112, 0, true);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] to = Util.stringToBytes(getStringProperty(0));
        // Layout: eight zero bytes, word 1, the uin's decimal digits after a one-byte length, then
        // the text TLV.
        b.write(new byte[8], 0, 8);
        Util.writeWord(b, 1, true);
        b.write(to.length);
        b.write(to, 0, to.length);
        Util.writeTlv(2, b, text, true);
        Protocol.connection.sendPacket(new SnacPacket(4, 6, Util.getRequestId(), new byte[0], b.toByteArray()));
    }

    public final void requestAwayMessage() {
        // Unlike sendMessage, this reports the missing connection itself and returns, so callers
        // need no catch.
        if (!Protocol.isConnected()) {
            ClientException.handle(new ClientException(112, 0, true));
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Util.writeString(b, getStringProperty(0), true);
        Protocol.connection.sendPacket(new SnacPacket(2, 5, Util.getRequestId(), new byte[0], b.toByteArray()));
    }

    public final void showRenameDialog() {
        // The limit is 30, or the nick's length if that is longer, because a TextBox rejects
        // starting text longer than its maximum.
        renameBox = new TextBox(Lang.getString("75"), nick, Math.max(30, nick.length()), TextField.ANY);
        renameBox.addCommand(okCommand);
        renameBox.addCommand(backCommand);
        renameBox.setCommandListener(this);
        MIP.display.setCurrent(renameBox);
    }

    public final void showGroupSelector() {
        groupIds = Util.showGroupList("G1", 4, this, 1, getProperty(65));
    }

    //Dialogs: 1 delete, 2 remove me from its list, 3 privacy lists, 4 group selector.
    public final void commandAction(Command c, Displayable d) {
        SyncSession session = null;
        try {
            if (c == sendCommand) {
                sendMessage(chatBox.getString());
                chatBox.setString("");
            }
            else if (c == templatesCommand)
                NoteListScreen.show(this, chatBox);
            else if (NoteListScreen.isOpenCommand(c)) {
                String text = NoteListScreen.getSelectedText();
                if (text != null)
                    chatBox.insert(text, chatBox.getCaretPosition());
                MIP.display.setCurrent(chatBox);
            }
            else if (c == okCommand) {
                // The nick changes locally before the session of mode 3 sends it.
                nick = renameBox.getString();
                session = new SyncSession(this, 3);
            }
            else if (Util.getDialogResult(c, 1) == 3)
                session = new SyncSession(this, 2);
            else if (Util.getDialogResult(c, 2) == 3) {
                Protocol.sendRequest(new ServiceRequest(new ServiceMessage(2, getStringProperty(0), true, null)));
                MainMenu.restoreScreen();
            }
            else if (Util.getDialogResult(c, 3) == 1) {
                // List rows 0, 1 and 2 map to flags 16, 32 and 64, and the list is saved at once
                // because saveList writes the flags.
                for (int i = 0; i < 3; i++)
                    setBooleanValue(16 << i, Util.list.isSelected(i));
                ContactList.saveList();
                MainMenu.showMain();
            }
            else if (Util.getDialogResult(c, 4) == 1) {
                // Property 65 takes the id at the selected row's index before the session of mode
                // 3 sends the change.
                setProperty(65, groupIds[Util.getSelectedIndex()]);
                session = new SyncSession(this, 3);
            }
            else
                MainMenu.showMain();
            // Only branches that need the server leave a session here; it is sent first, and then
            // ProgressScreen shows its progress.
            if (session != null) {
                Protocol.sendRequest(session);
                ProgressScreen.show("P4", session, false);
            }
        } catch (ClientException e) {
            ClientException.handle(e);
        }
    }
}
