/*
 * Queues UI work from any thread. post wraps an opcode and an argument array in a DeferredCall and
 * hands it to Display.callSerially for the static midlet, and run later switches on the opcode to
 * call ContactList, Util or InfoView. The postSingle, postTraffic, postRefresh and postNotice
 * helpers build the argument arrays that their opcodes expect, while argInt, setArgInt and
 * argBoolean box and unbox the slots.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//Runs queued operations on the UI thread through Display.callSerially.
final public class DeferredCall implements Runnable {
    private int opcode;
    private Object[] args;
     
    private DeferredCall(int operation, Object[] operationArgs) {
        opcode = operation;
        args = operationArgs;
    }
    
    //Executes operation.
    final public  void run() {
        // Unlisted opcodes fall through and do nothing; opcodes 1, 10 and 12 all refresh the list,
        // and only 12 catches and drops exceptions from the refresh.
        switch (opcode) {
        case 1:
            ContactList.refresh();
            return;
        case 4:
            ContactList.findItem((String)args[0], -1);
            return;
        case 5: {
            String text = (String)args[0];
            int value = argInt(args, 1);
            argInt(args, 4);
            argInt(args, 5);
            argInt(args, 6);
            argInt(args, 7);
            argInt(args, 8);
            argInt(args, 9);
            argInt(args, 10);
            ContactList.showItem(text, value);
            return;
        }
        case 6:
            Util.showList((String[])args[0]);
            return;
        case 7:
            // Whole kilobytes, rounded down by integer division: 5000 bytes shows as 4.
            ContactList.showTraffic(Traffic.bytes / 1024);
            return;
        case 8:
            ContactList.addContact((Contact)args[0]);
            return;
        case 9:
            ContactList.showNotice((String)args[0], argBoolean(args, 1));
            return;
        case 10:
            ContactList.refresh();
            return;
        case 11:
            InfoView.show((String)args[0]);
            break;
        case 12:
            try {
                ContactList.refresh();
            } catch (Exception e) {
                
            }
            break;
        }
    }

    //Post operation.
    synchronized final public static void post(int opcode,
                             Object[] args) {
        // midlet must be set before the first post, since its Display does the scheduling; run
        // executes later on the UI thread, not inside this call.
        Display.getDisplay(midlet).callSerially(new DeferredCall(opcode, args));
    }
    
    final public static void postSingle(int opcode, Object arg) {
        Object[] args = new Object[1];
        args[0] = arg;
        DeferredCall.post(opcode, args);
    }
    
    final public static void postTraffic() {
        // Opcode 7 reads no arguments, so a null array is enough.
        DeferredCall.post(7, null);
    }
    
    final public static void postRefresh(Object list) {
        Object[] args = new Object[2];
        args[0] = list;
        args[1] = new Boolean(false);
        post(1,args);
        ContactList.refresh();
    }

    final public static void postNotice(String noticeText, 
                                        boolean isPush) {
        Object[] args = new Object[2];
        args[0] = noticeText;
        args[1] = new Boolean(isPush);
        DeferredCall.post(9, args);
    }

    // Always reads the flag from slot 1.
    private static boolean argBoolean(Object[] arr, int index) {
        // A null slot reads as false.
        if (arr[1] == null)
            return false;
        return ((Boolean)arr[1]).booleanValue();        
    }
    
    final public static void setArgInt(Object[] arr, int index, int val) {
        arr[index] = new Integer(val);
    }

    final public static int argInt(Object[] arr, int index) {
        // A null slot reads as 0, so unset positions need no boxing.
        if (arr[index] == null)
            return 0;
        return ((Integer)arr[index]).intValue();
    }
    
    public static MIDlet midlet;
}
