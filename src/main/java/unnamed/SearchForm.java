/*
 * Without resultsOnly, the form reads a uin and sends a SearchRequest, which later calls addResult
 * with what it found. Add opens group list dialog 5. Its answer comes back through commandAction,
 * which builds the contact and sends a SyncSession. Every request goes through
 * Protocol.sendRequest with a progress screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/*
  Asks for a uin and searches it, or only shows results; a result can be added to a group.
*/
public final class SearchForm extends Form implements CommandListener {
    private static Command searchCommand = new Command(Lang.getString("41"), Command.OK, 1);
    private static Command addCommand = new Command(Lang.getString("L0"), Command.ITEM, 2);
    private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 3);
    private TextField uinField;
    private String[] result;
    private boolean authRequired;
    private int[] groupIds;

    public SearchForm(boolean resultsOnly) {
        super(Lang.getString("41"));
        // In results-only mode there is no uin field and no search command, so commandAction never
        // reads uinField.
        if (!resultsOnly) {
            append(uinField = new TextField("UIN", "", 12, TextField.NUMERIC));
            addCommand(searchCommand);
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final SearchForm getScreen() {
        return this;
    }

    public final void show(int screenId) {
        MIP.setScreenId(screenId);
        MIP.display.setCurrent(this);
    }

    /**
     * Each result is appended, but result and authRequired keep only the latest, which is what Add
     * uses.
     */
    final void addResult(String[] info, boolean needsAuthorisation) {
        result = info;
        authRequired = needsAuthorisation;
        append(new StringItem(info[0], info[1]));
        addCommand(addCommand);
        MIP.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        Action action;
        if (c == searchCommand) {
            // Only index 0 (TLV 0x11C) is filled; the null entries are not sent.
            String[] fields = new String[10];
            fields[0] = uinField.getString();
            action = new SearchRequest(this, fields);
        }
        else if (c == addCommand) {
            groupIds = Util.showGroupList("L0", 5, this, 1, -1);
            return;
        }
        else if (Util.getDialogResult(c, 5) == 1) {
            Contact contact = new Contact(Integer.parseInt(result[0]), result[1] == null ? result[0] : result[1]);
            contact.setProperty(65, groupIds[Util.getSelectedIndex()]);
            contact.setBooleanValue(4, authRequired);
            action = new SyncSession(contact, authRequired ? 5 : 1);
        }
        else {
            MainMenu.showMain();
            return;
        }
        // If sendRequest throws (not connected), no progress screen is shown.
        try {
            Protocol.sendRequest(action);
            ProgressScreen.show("P4", action, false);
        } catch (ClientException e) {
            ClientException.handle(e);
        }
    }
}
