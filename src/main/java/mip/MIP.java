/*
 * Starts the application once: it keeps the Display and the MIDlet in static fields for the other
 * classes, loads the options and the saved contact list, builds the main menu, the colour picker
 * and the own-status menu, and shows root menu 0. On destroy it writes the options and the
 * contacts back before notifying the platform.
 */
package mip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ColorPicker;
import unnamed.ContactList;
import unnamed.DeferredCall;
import unnamed.MainMenu;
import unnamed.Options;
import unnamed.OwnStatus;

//The MIDlet: loads the options and the contact list, then shows the root menu.
public final class MIP extends MIDlet {
    public static Display display;
    public static MIP instance;
    public static int listMode;
    /**
     * Uin of the contact last picked in the contact list, as a decimal string, set by
     * ContactList.handleItemSelect before menu 1 opens.
     */
    public static String selectedContact;
    public static ColorPicker colorPicker;
    public static OwnStatus statusMenu;
    private static int screenId;

    protected void startApp() {
        // startApp runs again when a paused MIDlet resumes, so this check keeps the setup from
        // running twice.
        if (instance == this)
            return;
        instance = this;
        display = Display.getDisplay(this);
        DeferredCall.midlet = this;
        Options.load();
        ContactList.load();
        new MainMenu();
        colorPicker = new ColorPicker();
        statusMenu = new OwnStatus();
        MainMenu.showMenu(0);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Options.save();
        ContactList.saveList();
        notifyDestroyed();
    }

    public static void setScreenId(int id) {
        screenId = id;
    }
}
