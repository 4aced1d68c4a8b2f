/*
 * Lets the user pick, add or delete short text notes kept in a record store, then hands the chosen
 * text back to the caller's listener. show records the screen and listener to return to, builds a
 * TextList and fills it from the store. All state is static, so one list is active at a time, and
 * the single instance only relays events. Choosing a line stores its text in selectedText and
 * calls the caller's listener with openCommand, which the caller can recognise with isOpenCommand
 * and read with getSelectedText.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import mip.MIP;

public final class NoteListScreen implements CommandListener,VirtualListCommands {
    private static Command openCommand = new Command(Lang.getString("E0"), Command.OK, 1);
    private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 6);
    private static Command newCommand = new Command(Lang.getString("Z0"), Command.ITEM, 3);
    static {
        new Command(Lang.getString("O1"), Command.ITEM, 4);
    }
    private static Command deleteCommand = new Command(Lang.getString("o1"), Command.ITEM, 5);

    private static Command saveCommand = new Command(Lang.getString("Z0"), Command.OK, 1);
    private static Command cancelCommand = new Command(Lang.getString("H0"), Command.BACK, 2);

    private static TextList listForm;
    private static Displayable returnScreen;
    private static CommandListener returnListener;    
    private static String selectedText;
    private static NoteListScreen instance = new NoteListScreen();
    
    
    /**
     * Must run before any command arrives, since commandAction and saveSelection use the screen,
     * listener and list it stores.
     */
    public static void show(CommandListener moduleListener, Displayable prevScreen) {
	returnScreen = prevScreen;
	returnListener = moduleListener;

	//Create list.
	listForm = new TextList(null);
	Util.initList(listForm);
	listForm.setCaption(Lang.getString("y4"));
	//Add commands.
	listForm.addCommand(openCommand);
	listForm.addCommand(backCommand);
	listForm.addCommand(newCommand);
	listForm.addCommand(deleteCommand);
	//Fill list.
	reloadList();
	//Show list.
	listForm.setCommandListener(instance);
	listForm.setCommands(instance);
	MIP.display.setCurrent(listForm);
    }

    public static String getSelectedText() {
	return selectedText;
    }
    
    public static boolean isOpenCommand(Command command) {
	if (command == openCommand)
	    return true;
	return false;
    }

    public final void onKeyPress(CustomCanvas list, int index, int command) {
    }
    public final void onCursorMove(CustomCanvas list) {
    }
    public final void onItemSelected(CustomCanvas list) {
	saveSelection();
    }
    public final void commandAction( Command c, Displayable d ) {
	//Back.
	if( c == backCommand ) {
	    MIP.display.setCurrent(returnScreen);
	    listForm = null;
	}

	//Open.
	if (c == openCommand) {
	    saveSelection();
	}

	//Create.
	if (c == newCommand) {
	    editBox = new TextBox(Lang.getString("33"), 
                                  null, 
                                  1000, TextField.ANY);
	    editBox.addCommand(saveCommand);
	    editBox.addCommand(cancelCommand);
	    editBox.setCommandListener(instance);
	    
	    MIP.display.setCurrent(editBox);
	}

	//Save the note.
	if (c == saveCommand) {
	    String noteText = editBox.getString();
	    // openStore creates the store on first use; the record is the text written with writeUTF,
	    // which readRecord decodes with readUTF.
	    openStore();
	    try {
		//Write new record.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(noteText);
		byte[] rawData = baos.toByteArray();
		store.addRecord(rawData, 0, rawData.length);
		// Closing and clearing store here means the next openStore reopens it.
		store.closeRecordStore();
		store = null;
		System.gc();
	    }
	    catch (Exception e) {
		//Tell it and stay on the note, so it isn't lost.
		ClientException.handle(new ClientException(138, 0));
		// Returning here leaves the edit box on screen with the typed text still in it.
		return;
	    }
	    reloadList();

	    //Go back.
	    MIP.display.setCurrent(listForm);
	    editBox = null;
	}

	if (c == cancelCommand) {
	    //Return back.
	    MIP.display.setCurrent(listForm);
	    editBox = null;
	}

	//Delete the record.
	if( c == deleteCommand ) {
	    //Confirm.
	    Util.showMessageBox(Lang.getString("b1"), 
                                Lang.getString("o1")+"?", 
                                1, 
                                instance, 2);
	 }

	// Dialog id 2 is the delete confirmation. Result 3 removes the whole store, not only the
	// selected note, and any failure while closing or deleting is ignored before returning to the
	// caller's screen; result 4 goes back to the list.
	if (Util.getDialogResult(c,2) == 3) {
	    try {
		store.closeRecordStore();
		store = null;
		System.gc();
		RecordStore.deleteRecordStore("y4");
	    }
	    catch (Exception e) {
		//Do nothing.
	    }
	    //Return back.
	    MIP.display.setCurrent(returnScreen);
	    listForm = null;
	}

        if (Util.getDialogResult(c, 2) == 4) {
            MIP.display.setCurrent(listForm);
        }

    }

    private static void saveSelection() {
	// An empty list yields a null selection, so the caller must accept null text.
	if (listForm.getSize() == 0) {
	    selectedText = null;
	}
	else {
	    selectedText = readRecord(listForm.getCurrentIndex());
	}
	MIP.display.setCurrent(returnScreen);
	listForm = null;
	// listForm was cleared just above, so the caller's listener receives openCommand with a null
	// Displayable.
	returnListener.commandAction(openCommand, listForm);	
    }

    private static void reloadList() {
	listForm.lock();

	listForm.clear();

	// countRecords runs on every pass but opens the store only once, because openStore does
	// nothing while store is set.
	for (int i=0; i < countRecords(); i++) {
	    //Create new option line.
	    ListNode option = listForm.addLine(readRecord(i), listForm.getTextColor(), Font.STYLE_PLAIN, i);
	    //Keep record index.
	    option.setData(i);
	}
	//Update list.
	listForm.unlock();
    }

    //Notes.
    private static RecordStore store = null;
    private static void openStore() {
	//Open store, if needed.
	if (store == null) {
	    try {
		store = RecordStore.openRecordStore("y4", 
                                                    true); 
		//Open with auto create.
	    }
	    catch (Exception e) {
		//Do nothing. Cannot open.
	    }
	}
    }

    /**
     * Returns 0 when the store can't be opened or read, which leaves the list empty.
     */
    private static int countRecords() {
	int result=0;
	openStore();
	try {
	    result = store.getNumRecords();
	}
	catch (Exception e) {
	    //Do nothing.
	}
	return result;
    }

    private static String readRecord(int index) {
	openStore();
	try{
	    // Record ids are taken as list position plus one. This holds because records are only ever
	    // appended and the store is only deleted as a whole; a read that fails gives null.
	    byte[] rawData = store.getRecord(index+1);
	    ByteArrayInputStream bais = new ByteArrayInputStream(rawData,0,
                                                                 rawData.length);
	    DataInputStream dis = new DataInputStream(bais);
	    return dis.readUTF();
	}
	catch (Exception e) {
	    //Do nothing.
	    return null;
	}
    }
    { instance = this;}
    private static TextBox editBox;
}
