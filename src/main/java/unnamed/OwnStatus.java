/*
 * show fills an implicit list from the tile sheet for the chosen kind and preselects the row for
 * the option's current value. commandAction maps the chosen row back to an option value and saves
 * it. It then either opens the xtraz form (for xstatus) or resends the online status when
 * connected, and finally refreshes the main screen.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mip.MIP;

/*
  The user's own status and the list that chooses it: kinds 0 and 2 the online status
  (options 192 and 94), 1 the xstatus (95, -1 for none), 3 the private status (115, from 1).
*/
public final class OwnStatus implements CommandListener {
    private static final int[] COUNTS = { 7, 25, 7, 5 };
    private static final String[] NAMES = { "status", "xstatus", "status", "private" };
    private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 1);
    private List list;
    private int kind;

    /**
     * Gives null when option 95 is -1 (none) or lies past the end of the sheet.
     */
    public static Image getExtraStatusImage() {
        int x = Options.getInt(95);
        return x < 0 || x >= ContactList.extraStatusImages.images.size() ? null : ContactList.extraStatusImages.getTile(x);
    }

    public final void show(int statusKind) {
        kind = statusKind;
        list = new List(Lang.getString(NAMES[kind]), Choice.IMPLICIT);
        TileSheet sheet = kind == 1 ? ContactList.extraStatusImages : kind == 3 ? ContactList.privateImages : ContactList.statusImages;
        for (int i = 0; i < COUNTS[kind]; i++) {
            // The xstatus list is shifted by one: row 0 is image -1, with no icon, and row i shows
            // image i-1.
            int image = kind == 1 ? i - 1 : i;
            list.append(Lang.getString(NAMES[kind] + image), image < 0 || image >= sheet.images.size() ? null : sheet.getTile(image));
        }
        // Option value to row for each kind. For example, xstatus -1 becomes row 0 and private
        // status 1 becomes row 0. A value out of range leaves the list's own default selection.
        int[] selected = { Options.getInt(192), Options.getInt(95) + 1, Options.getInt(94), Options.getInt(115) - 1 };
        if (selected[kind] >= 0 && selected[kind] < COUNTS[kind])
            list.setSelectedIndex(selected[kind], true);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        MIP.display.setCurrent(list);
    }

    //Keeps the chosen value in its option and sends it when connected.
    public final void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int i = list.getSelectedIndex();
            int[] keys = { 192, 95, 94, 115 };
            // Reverse of the row mapping: xstatus row 0 stores -1, and private row 0 stores 1.
            Options.setInt(keys[kind], kind == 1 ? i - 1 : kind == 3 ? i + 1 : i);
            Options.save();
            // An xstatus is not sent here. The xtraz form is filled from options 39 and 7, and the
            // return skips refreshMain.
            if (kind == 1) {
                MainMenu.nameField.setString(Options.getString(39));
                MainMenu.valueField.setString(Options.getString(7));
                MIP.display.setCurrent(MainMenu.xtrazForm);
                return;
            }
            if (Protocol.isConnected())
                Protocol.setOnlineStatus(kind == 3 ? (int)Protocol.getStatus() : i);
        }
        MainMenu.refreshMain();
    }
}
