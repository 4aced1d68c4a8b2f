/*
 * Appends each message as one record in a store named after the uin. Reading returns either all
 * records, one per line, or only the last. Store errors are swallowed, so a failed read gives an
 * empty result and a failed write drops the message.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/*
  The messages of each contact, one record store a contact.
*/
public final class History {
    private static String storeName(String uin) {
        return "h" + uin;
    }

    public static void add(String uin, String text) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(uin), true);
            byte[] b = Util.stringToBytes(text);
            store.addRecord(b, 0, b.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String read(String uin, boolean lastOnly) {
        StringBuffer text = new StringBuffer();
        try {
            // Opening with create set means reading a contact that has no history leaves an empty
            // store behind.
            RecordStore store = RecordStore.openRecordStore(storeName(uin), true);
            int next = store.getNextRecordID();
            // Record ids start at 1 and the newest is next - 1, so lastOnly reads just that one
            // record.
            for (int id = lastOnly ? next - 1 : 1; id > 0 && id < next; id++) {
                byte[] b = store.getRecord(id);
                text.append(Util.bytesToString(b, 0, b.length)).append(lastOnly ? "" : "\n");
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return text.toString();
    }

    //Shown once the current command is done.
    public static void show(String uin, String nick) {
        DeferredCall.postSingle(11, read(uin, false));
    }

    public static String getLastMessage(String uin) {
        String text = read(uin, true);
        // An empty read, whether from no history or an error, comes back as null.
        return text.length() == 0 ? null : text;
    }

    public static void clear(String uin, String nick) {
        try {
            RecordStore.deleteRecordStore(storeName(uin));
        } catch (Exception e) {
        }
    }
}
