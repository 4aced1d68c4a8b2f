/*
 * Option values live in a Hashtable of Integer keys to strings, and each option falls back to a
 * built-in default until it is set. load and save move that table to and from the "options"
 * record. The typed getters all read through getString. The form shows one page of PAGES at a
 * time. showPage must run before commandAction, which writes the page's fields back in the same
 * order and saves.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/*
  Numbered options kept in RMS, and the form that edits them a page at a time.
*/
public final class Options implements CommandListener {
    public static final int OPTION_PASSWORD = 253;
    public static final int OPTION_SERVER = 252;
    /**
     * KEYS and DEFAULTS are parallel: the default of KEYS[i] is DEFAULTS[i], so both arrays must
     * keep the same length and order.
     */
    private static final int[] KEYS = { 7, 39, 83, 91, 94, 95, 115, 135, 192, 252, 253, 254,
                                        114, 116, 117, 118, 119, 120, 121, 122, 123, 124 };
    private static final String[] DEFAULTS = { "", "", "0", "0", "0", "-1", "1", "0", "0",
                                               "localhost:5190", "", "",
                                               "16777215", "128", "16777215", "0", "10526975",
                                               "0", "12632256", "0", "8421504", "6316128" };
    //The options of each page of the form.
    private static final int[][] PAGES = { { 254, OPTION_PASSWORD }, { OPTION_SERVER, 91 }, { 135 },
                                           { 83 }, { 39, 7 }, { 94, 95 }, { 115 }, { 192 },
                                           { 114, 116, 117, 118, 119, 120, 121, 122, 123, 124 } };
    /**
     * Holds only options that were set or loaded, never the defaults.
     */
    private static Hashtable values = new Hashtable();
    public static Options optionsForm;
    private Command saveCommand = new Command(Lang.getString("I0"), Command.OK, 1);
    private Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 2);
    private TextField[] fields;
    private int page;

    /**
     * Lookup order is the stored value, then the default, then "". For example, with nothing
     * stored, option 95 is found at index 5 and gives "-1".
     */
    public static String getString(int key) {
        Object value = values.get(new Integer(key));
        if (value != null)
            return (String)value;
        for (int i = 0; i < KEYS.length; i++)
            if (KEYS[i] == key)
                return DEFAULTS[i];
        return "";
    }

    public static int getInt(int key) {
        return (int)getLong(key);
    }

    /**
     * A value that is not a whole number, such as the empty default of option 7, gives 0 instead
     * of throwing.
     */
    public static long getLong(int key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(int key) {
        return getLong(key) != 0;
    }

    public static void setString(int key, String value) {
        values.put(new Integer(key), value);
    }

    public static void setInt(int key, int value) {
        setString(key, String.valueOf(value));
    }

    /**
     * The record is a count followed by that many (int key, UTF value) pairs. Any failure,
     * including a missing record, keeps the pairs read so far; the earlier clear means old values
     * never survive.
     */
    public static void load() {
        values.clear();
        try {
            DataInputStream in = Util.readRecord("options");
            for (int n = in.readInt(); n > 0; n--)
                setString(in.readInt(), in.readUTF());
        } catch (Exception e) {
        }
    }

    /**
     * Only set options are written, in Hashtable enumeration order. Defaults are left out, so they
     * still apply after load. Failures are dropped silently.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                Integer key = (Integer)e.nextElement();
                out.writeInt(key.intValue());
                out.writeUTF((String)values.get(key));
            }
            Util.writeRecord("options", bytes);
        } catch (Exception e) {
        }
    }

    public static void initOptionsForm() {
        optionsForm = new Options();
    }

    //A field for each option of page n.
    public final void showPage(int n) {
        page = n;
        Form form = new Form(Lang.getString("j3"));
        fields = new TextField[PAGES[n].length];
        for (int i = 0; i < fields.length; i++) {
            int key = PAGES[n][i];
            // Option 253 gets a password field, options 7, 39 and 252 free text, and every other
            // option digits only.
            int constraints = key == OPTION_PASSWORD ? TextField.PASSWORD
                : key == 7 || key == 39 || key == OPTION_SERVER ? TextField.ANY : TextField.NUMERIC;
            // The label is the option number. Option 7 may hold up to 500 characters, every other
            // option 30.
            fields[i] = new TextField(String.valueOf(key), getString(key), key == 7 ? 500 : 30, constraints);
            form.append(fields[i]);
        }
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        MIP.display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // fields[i] was built from PAGES[page][i], so index i maps back to the same option.
            for (int i = 0; i < fields.length; i++)
                setString(PAGES[page][i], fields[i].getString());
            save();
        }
        // Save and Back both end in menu 2; Back discards the edits.
        MainMenu.showMenu(2);
    }
}
