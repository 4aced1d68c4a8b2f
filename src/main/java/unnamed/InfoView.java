/*
 * Each call builds a fresh Form and a fresh listener that remembers the screen current at that
 * moment. The static field always holds the latest form, and the one-argument call takes its title
 * from Lang key "V".
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import mip.MIP;

//Shows a text over the current screen; Back brings that screen again.
public final class InfoView implements CommandListener {
    private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 1);
    private Displayable returnScreen;
    static Form form;

    public static void show(String text) {
        show(Lang.getString("V"), text);
    }

    public static void show(String title, String text) {
        InfoView view = new InfoView();
        view.returnScreen = MIP.display.getCurrent();
        form = new Form(title);
        form.append(new StringItem(null, text));
        form.addCommand(backCommand);
        form.setCommandListener(view);
        MIP.display.setCurrent(form);
    }

    /**
     * The form carries only Back, so every command here returns to the remembered screen.
     */
    public final void commandAction(Command c, Displayable d) {
        MIP.display.setCurrent(returnScreen);
    }
}
