/*
 * Keeps a growing list of event strings and shows them in a TextList. add only appends to the
 * vector, so nothing new appears until refresh rebuilds every row inside lock and unlock. Each row
 * takes option 118 as its colour and the event's index as its id. Any command returns to the main
 * screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

//The events so far: connect, disconnect, errors.
public final class JournalScreen implements CommandListener {
    private Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 1);
    private Vector events = new Vector();
    public TextList displayable = new TextList(Lang.getString("E4"));

    public JournalScreen() {
        displayable.addCommand(backCommand);
        displayable.setCommandListener(this);
    }

    public final void add(String event) {
        events.addElement(event);
    }

    public final void refresh(boolean toLast) {
        displayable.lock();
        displayable.clear();
        for (int i = 0; i < events.size(); i++)
            displayable.addLine((String)events.elementAt(i), Options.getInt(118), Font.STYLE_PLAIN, i);
        // With no events, max keeps the cursor at 0 rather than -1.
        if (toLast)
            displayable.cursor = Math.max(events.size() - 1, 0);
        displayable.unlock();
    }

    public final void commandAction(Command c, Displayable d) {
        MainMenu.showMain();
    }
}
