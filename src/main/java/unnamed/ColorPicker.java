/*
 * Lets the user edit a 0xRRGGBB colour with three gauges from 0 to 255. show loads the gauges from
 * the given colour and keeps the caller's listener. OK packs the gauges back into selectedColor
 * and passes the same command on to that listener, which can recognise it with isOkCommand. Any
 * other command returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/*
  Red, green and blue gauges; OK leaves the colour in selectedColor and reaches the listener.
*/
public final class ColorPicker implements CommandListener {
    private static Command okCommand = new Command(Lang.getString("M0"), Command.OK, 1);
    private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 2);
    public int selectedColor;
    Gauge[] gauges = new Gauge[3];
    private Form form = new Form(Lang.getString("90"));
    private CommandListener listener;

    public ColorPicker() {
        for (int i = 0; i < 3; i++)
            form.append(gauges[i] = new Gauge("RGB".substring(i, i + 1), true, 255, 0));
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public static boolean isOkCommand(Command c) {
        return c == okCommand;
    }

    public final void show(Displayable prev, CommandListener okListener, int color) {
        listener = okListener;
        for (int i = 0; i < 3; i++)
            gauges[i].setValue((color >> (16 - 8 * i)) & 0xFF);
        Util.show(form, 0);
        Util.previous = prev;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // selectedColor is set before the listener runs, so the listener can read it.
            selectedColor = gauges[0].getValue() << 16 | gauges[1].getValue() << 8 | gauges[2].getValue();
            listener.commandAction(c, d);
        }
        else
            Util.showPreviousScreen();
    }
}
