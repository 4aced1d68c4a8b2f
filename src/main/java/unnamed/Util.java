/*
 * Holds static helpers shared across the MIDlet. The dialog flow works through show, which
 * remembers the screen to return to and the dialog id, so getDialogResult maps a later command to
 * yes, no or a chosen row only for that dialog. The list pickers leave their list in a static
 * field, where getSelectedIndex reads the choice. Other helpers pack 16- and 32-bit words in
 * either byte order, write UTF-8 strings and type-length-value fields with a word prefix, keep one
 * record per record store, and count sequence and request ids. All state sits in static fields, so
 * each new dialog replaces the id, list and return screen of the one before.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import mip.MIP;

//Dialogs, byte helpers, ids and the clipboard.
public final class Util {
    /**
     * Shared Command instances, so getDialogResult can tell yes, no and select apart by identity
     * on any screen that carries them.
     */
    static Command yesCommand = new Command(Lang.getString("yes"), Command.OK, 1);
    static Command noCommand = new Command(Lang.getString("no"), Command.BACK, 2);
    static Command selectCommand = new Command(Lang.getString("E0"), Command.OK, 1);
    public static String[] optionList = { "visible", "invisible", "ignore" };
    /**
     * The list built by the last showOptionList call, which getSelectedIndex reads; it is null
     * until a list has been shown.
     */
    static List list;
    /**
     * The screen a dialog returns to; show never stores an Alert here.
     */
    static Displayable previous;
    private static int dialogId;
    private static String clipboard;
    /**
     * Last value handed out by nextSequence, starting from 0.
     */
    private static int sequence;
    private static long requestId;
    private static Random random = new Random();

    //Shows a dialog in place of the current screen, which showPreviousScreen brings back.
    static void show(Displayable dialog, int id) {
        // An Alert on screen is skipped as a return target, so a dialog opened over an alert goes
        // back to the screen beneath that alert.
        if (!(MIP.display.getCurrent() instanceof Alert))
            previous = MIP.display.getCurrent();
        // From here on, commands from an older dialog get 0 from getDialogResult.
        dialogId = id;
        MIP.display.setCurrent(dialog);
    }

    public static void showPreviousScreen() {
        MIP.display.setCurrent(previous);
    }

    public static void showMessageBox(String title, String text, int type, CommandListener listener, int id) {
        // Type 2 gives a warning alert and any other value a confirmation.
        Alert box = new Alert(title, text, null, type == 2 ? AlertType.WARNING : AlertType.CONFIRMATION);
        // The box stays until the user picks yes or no, and those commands go to the listener.
        box.setTimeout(Alert.FOREVER);
        box.addCommand(yesCommand);
        box.addCommand(noCommand);
        box.setCommandListener(listener);
        show(box, id);
    }

    //3 yes, 4 no, 1 a row chosen in the list of dialog id, else 0.
    public static int getDialogResult(Command command, int id) {
        if (id != dialogId)
            return 0;
        if (command == yesCommand)
            return 3;
        if (command == noCommand)
            return 4;
        // List.SELECT_COMMAND is what an IMPLICIT list sends when a row is picked with the select
        // key, so it counts like the select command.
        return command == selectCommand || command == List.SELECT_COMMAND ? 1 : 0;
    }

    public static int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    public static void showOptionList(String title, String[] options, CommandListener listener, int id,
                                      boolean multiple) {
        list = new List(Lang.getString(title), multiple ? Choice.MULTIPLE : Choice.IMPLICIT);
        for (int i = 0; i < options.length; i++) {
            list.append(Lang.getString(options[i]), null);
            // With a Contact as listener in multiple mode, row i starts checked when flag 16 << i
            // is set: row 0 is flag 16, row 1 flag 32, row 2 flag 64.
            if (multiple && listener instanceof Contact)
                list.setSelectedIndex(i, ((Contact)listener).hasFlag(16 << i));
        }
        list.addCommand(selectCommand);
        list.addCommand(noCommand);
        list.setCommandListener(listener);
        show(list, id);
    }

    //Lists the groups but the one excluded and returns their ids in row order.
    public static int[] showGroupList(String title, int id, CommandListener listener, int type, int excludedId) {
        ContactGroup[] groups = ContactList.getGroups();
        int count = 0;
        // The first pass counts the kept groups to size both arrays; if no group has excludedId,
        // every group is listed.
        for (int i = 0; i < groups.length; i++)
            if (groups[i].id != excludedId)
                count++;
        int[] ids = new int[count];
        String[] names = new String[count];
        count = 0;
        for (int i = 0; i < groups.length; i++)
            if (groups[i].id != excludedId) {
                // ids[k] is the group shown in row k, so the caller maps getSelectedIndex to a
                // group id through the returned array.
                ids[count] = groups[i].id;
                names[count++] = groups[i].getName();
            }
        showOptionList(title, names, listener, id, false);
        return ids;
    }

    public static void showList(String[] lines) {
        StringBuffer text = new StringBuffer();
        // Each line ends with a newline, the last one too; an empty array shows empty text.
        for (int i = 0; i < lines.length; i++)
            text.append(lines[i]).append('\n');
        InfoView.show(text.toString());
    }

    public static void initList(TextList textList) {
        textList.setTextColor(Options.getInt(118));
    }

    public static void showAbout(Displayable prev) {
        Alert about = new Alert(Lang.getString("W0"), "MIP IM v2.0 Beta 5", null, AlertType.INFO);
        about.setTimeout(Alert.FOREVER);
        MIP.display.setCurrent(about, prev);
    }

    //Shows an alert, once the screens set before it are shown, over the current one, which comes back after it.
    public static void showAlert(final Alert alert) {
        // callSerially runs after the screen changes already requested, so getCurrent sees the
        // screen that is really coming.
        MIP.display.callSerially(new Runnable() {
            public void run() {
                Displayable next = MIP.display.getCurrent();
                // With no screen or another alert as the next one, the main canvas is shown once
                // this alert is dismissed.
                MIP.display.setCurrent(alert, next == null || next instanceof Alert ? MainMenu.mainCanvas : next);
            }
        });
    }

    //Asks the server for what the user told of himself.
    public static void showUserInfo(String uin, String nick) {
        // Only the first of the ten search fields is set, to the uin.
        String[] fields = new String[10];
        fields[0] = uin;
        SearchRequest request = new SearchRequest(null, fields);
        try {
            Protocol.sendRequest(request);
        } catch (ClientException e) {
            // On a send failure the error is handled and no progress screen is shown.
            ClientException.handle(e);
            return;
        }
        ProgressScreen.show("P4", request, false);
    }

    public static String[] createInfoArray() {
        return new String[40];
    }

    public static String getClipboard() {
        return clipboard;
    }

    public static void setClipboard(String text) {
        clipboard = text;
    }

    //Status -1 is offline, image 7.
    public static int getStatusImageIndex(long status) {
        // A negative status maps to image 7, and any other status is its own index, so 3 gives 3.
        return status < 0 ? 7 : (int)status;
    }

    public static int nextSequence() {
        // Counts 1, 2, up to 0x7FFF, then wraps, because (0x7FFF + 1) & 0x7FFF is 0.
        return sequence = (sequence + 1) & 0x7FFF;
    }

    public static long getRequestId() {
        // Starts at 1 and only grows while the MIDlet runs.
        return ++requestId;
    }

    public static int generateId() {
        // nextInt(0x7FFE) gives 0 to 0x7FFD, so the id runs from 1 to 0x7FFE and is never 0.
        return random.nextInt(0x7FFE) + 1;
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    public static String escapeXml(String text) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The character's position in this string picks the entity at the same position, so
            // '<' at 1 gives &lt;. Each input character is mapped once, so the & of an added
            // entity is not escaped again, and <Q> becomes &lt;Q&gt;.
            int k = "&<>\"'".indexOf(c);
            b.append(k < 0 ? String.valueOf(c) : new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" }[k]);
        }
        return b.toString();
    }

    public static byte[] stringToBytes(String text) {
        try {
            // Falls back to the platform default encoding if UTF-8 is unsupported; bytesToString
            // falls back the same way.
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    public static String bytesToString(byte[] b, int offset, int length) {
        try {
            return new String(b, offset, length, "UTF-8");
        } catch (Exception e) {
            return new String(b, offset, length);
        }
    }

    public static void putByte(byte[] b, int offset, int value) {
        b[offset] = (byte)value;
    }

    public static void putWord(byte[] b, int offset, int value, boolean bigEndian) {
        // Only the low 16 bits are kept: 0x1234 big-endian is 12 34 at offset, little-endian 34
        // 12.
        b[offset + (bigEndian ? 0 : 1)] = (byte)(value >> 8);
        b[offset + (bigEndian ? 1 : 0)] = (byte)value;
    }

    public static void putWordBE(byte[] b, int offset, int value) {
        putWord(b, offset, value, true);
    }

    public static void putDWord(byte[] b, int offset, long value, boolean bigEndian) {
        // Big-endian puts the high word first. Little-endian puts the low word first, with each
        // word also little-endian, so 0x12345678 is 12 34 56 78 or 78 56 34 12.
        putWord(b, offset + (bigEndian ? 0 : 2), (int)(value >> 16), bigEndian);
        putWord(b, offset + (bigEndian ? 2 : 0), (int)value, bigEndian);
    }

    public static void putDWordBE(byte[] b, int offset, long value) {
        putDWord(b, offset, value, true);
    }

    public static int getWord(byte[] b, int offset, boolean bigEndian) {
        // Masking with 0xFF stops sign extension, so bytes FF FF read 65535, not -1; results run
        // from 0 to 65535.
        int hi = b[offset + (bigEndian ? 0 : 1)] & 0xFF;
        return (hi << 8) | (b[offset + (bigEndian ? 1 : 0)] & 0xFF);
    }

    public static int getWordBE(byte[] b, int offset) {
        return getWord(b, offset, true);
    }

    public static long getDWord(byte[] b, int offset, boolean bigEndian) {
        // hi is a long, so the shift cannot overflow an int; FF FF FF FF reads as 4294967295.
        long hi = getWord(b, offset + (bigEndian ? 0 : 2), bigEndian);
        return (hi << 16) | getWord(b, offset + (bigEndian ? 2 : 0), bigEndian);
    }

    public static long getDWordBE(byte[] b, int offset) {
        return getDWord(b, offset, true);
    }

    public static void writeWord(ByteArrayOutputStream out, int value, boolean bigEndian) {
        byte[] b = new byte[2];
        putWord(b, 0, value, bigEndian);
        out.write(b, 0, 2);
    }

    public static void writeString(ByteArrayOutputStream out, String text, boolean bigEndian) {
        byte[] b = stringToBytes(text);
        // The prefix counts UTF-8 bytes, not characters: big-endian "hi" is 00 02 68 69.
        writeWord(out, b.length, bigEndian);
        out.write(b, 0, b.length);
    }

    public static void writeTlv(int type, ByteArrayOutputStream out, String value, boolean bigEndian) {
        // Type word first, then the value as writeString writes it: type 2 with "hello" is 00 02
        // 00 05 followed by the five bytes.
        writeWord(out, type, bigEndian);
        writeString(out, value, bigEndian);
    }

    //The one record of a record store, written or read whole.
    static void writeRecord(String name, ByteArrayOutputStream bytes) throws Exception {
        byte[] b = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        // In a new store the first record gets id 1, and later calls overwrite that id with
        // setRecord, so the store keeps one record holding the latest bytes.
        if (store.getNumRecords() == 0)
            store.addRecord(b, 0, b.length);
        else
            store.setRecord(1, b, 0, b.length);
        store.closeRecordStore();
    }

    static DataInputStream readRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // getRecord returns a copy, so the stream still reads after the store closes. A store
            // never written has no record 1, and that exception goes to the caller; finally closes
            // the store either way.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    //A word-length string at offset.
    public static String readString(byte[] b, int offset) {
        // Reads what big-endian writeString writes: the word at offset is the byte count, and the
        // bytes start at offset + 2, so 00 02 68 69 gives "hi".
        return bytesToString(b, offset + 2, getWordBE(b, offset));
    }
}
