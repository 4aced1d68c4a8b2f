/*
 * Builds a full-screen menu canvas, fills it with entries for one menu id at a time, and turns
 * each entry into an action. showMenu puts MenuItem objects in menuItems and hands them to
 * mainCanvas; the canvas calls populateItem to draw each one and handleItemSelect when one is
 * chosen, which passes the item's action code to runAction. runAction opens forms, option pages,
 * status menus and colour pickers, or sends protocol requests. commandAction handles the commands
 * that come back from those forms and dialogs, and relies on static state that runAction set
 * earlier: actionCode, pendingAction, selectedIds and currentEntry. The constructor has to run
 * before any static method, because they use instance and mainCanvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;

import mip.MIP;

/**
 * The single instance is the listener for the canvas, for both forms and for every dialog opened
 * here, so all their commands reach commandAction below.
 */
public final class MainMenu implements CanvasListener, Runnable, CommandListener, ItemProvider
{
	public static MenuCanvas mainCanvas;
	/**
	 * Set by the constructor. Static code passes it as the command listener for dialogs, the input
	 * form and the colour picker.
	 */
	public static MainMenu instance;
	public static Form xtrazForm;
	private static Form cityForm;
	private static Form inputForm;
	/**
	 * Holds the last code passed to runAction. When the colour picker's OK arrives, commandAction
	 * uses it to choose which option key gets the colour.
	 */
	public static int actionCode;
	/**
	 * previousScreen and savedMode are captured only when menu 1 opens, and restoreScreen puts
	 * them back.
	 */
	private static Displayable previousScreen;
	private static int savedMode;
	private static int menuId;
	/**
	 * Chooses which request the apply command on inputForm builds: action 41 sets 2 (new group)
	 * and action 42 sets 3 (rename group). commandAction resets it to 0 after each apply.
	 */
	private static int pendingAction = 0;
	/**
	 * Set only by showMenu(1). Every contact action in runAction reads it, so those actions assume
	 * menu 1 was shown first.
	 */
	private static Contact currentEntry;
	private Command saveCommand;
	private Command cityCommand;
	private static Command backCommand = new Command(Lang.getString("H0"), Command.BACK, 1);
	private static Command applyCommand = new Command(Lang.getString("M0"), Command.OK, 1);
	private static TextField cityField;
	/**
	 * Input for run(). It comes either from cityField or from the previous cityResult when the
	 * result dialog's repeat button is pressed.
	 */
	private String pendingCity;
	private static Vector menuItems;
	/**
	 * Group ids returned by Util.showGroupList. commandAction indexes it with
	 * Util.getSelectedIndex() to find the chosen group.
	 */
	private static int[] selectedIds;
	private static TextField inputField;
	public static TextField nameField;
	public static TextField valueField;
	/**
	 * 0 makes run() decode and any other value makes it encode. Action 51 sets 0, action 52 sets
	 * 1, and repeating from dialog 15 sets 1.
	 */
	public static int decodeMode = 1;
	public static String cityResult;
	
	/**
	 * Reset to false before each worker thread is started.
	 */
	public static boolean waiting = false;


    /**
     * Runs on the worker thread. decodeMode 0 decodes pendingCity, any other value encodes it, and
     * the result lands in cityResult and is shown in dialog 15.
     */
    public final void run()
    {
      // Any exception from the codec or the dialog is swallowed and worker is cleared. On success,
      // worker still points at the finished thread.
      try
      {

        if (decodeMode == 0)
          cityResult = CityCodec.decode(pendingCity);
        else
          cityResult = CityCodec.encode(pendingCity);
        Util.showMessageBox(Lang.getString("City"), cityResult, 1, this, 15);
        if (waiting) this.wait();
     }
     catch (Exception ex) { worker = null;  }
    }
    /**
     * Replaced by a new thread each time commandAction starts one.
     */
    public volatile static Thread worker;

	/**
	 * Replaces inputForm, so the apply branch of commandAction recognises this form by identity.
	 * title and label are Lang keys, and the field holds at most 16 characters, or the whole
	 * initial value when that is longer.
	 */
	private static void showInputForm(String title, String label, String initialValue, int maxLength)
	{
		inputForm = new Form(Lang.getString(title));
		inputField = new TextField(Lang.getString(label), initialValue,
			initialValue != null && initialValue.length() > 16 ? initialValue.length() : 16, TextField.ANY);
		inputForm.append(inputField);
		inputForm.addCommand(applyCommand);
		inputForm.addCommand(backCommand);
		// Commands from this form go to the shared instance, so the constructor must already have
		// run.
		inputForm.setCommandListener(instance);
		MIP.display.setCurrent(inputForm);
	}

	public MainMenu() {
		// Later static calls reach this object through instance, so it is stored before anything
		// else.
		instance = this;
		menuItems = new Vector();
		mainCanvas = new MenuCanvas("MIP IM v2.0 Beta 5", false);
		mainCanvas.setListener(this);
		mainCanvas.owner = this;
		mainCanvas.setImageList(ContactList.menuImages);

		// Option 135 selects canvas style 8; otherwise the style is 0.
		mainCanvas.setStyle(Options.getBoolean(135) ? 8 : 0);
		// Shifts the canvas up by half an item height; for example, an item height of 20 gives an
		// offset of -10.
		mainCanvas.setOffset(-mainCanvas.getItemHeight() / 2);
		mainCanvas.setFullScreenMode(true);

		saveCommand = new Command(Lang.getString("I0"), Command.OK, 1);
		cityCommand = new Command(Lang.getString("b2"), Command.OK, 1);

		// The name field takes at most 30 characters and the value field 500. The save command
		// writes them to options 39 and 7 in commandAction.
		xtrazForm = new Form("Xtraz");
		nameField  = new TextField(Lang.getString("n0"), "", 30, TextField.ANY);
		valueField = new TextField(Lang.getString("80"), "", 500, TextField.ANY);
		xtrazForm.append(nameField);
		xtrazForm.append(valueField);
		xtrazForm.addCommand(saveCommand);
		xtrazForm.setCommandListener(this);

		// This form carries only cityCommand, which starts the codec worker.
		cityForm = new Form("City");
		cityField = new TextField(Lang.getString("City"), "", 30, TextField.ANY);
		cityForm.append(cityField);
		cityForm.addCommand(cityCommand);
		cityForm.setCommandListener(this);
	}

	/**
	 * Rebuilds whichever menu id the canvas currently shows.
	 */
	public static void refreshMain() {
		instance.showMenu(mainCanvas.getMenuId());
	}
	/**
	 * With false, shows exit dialog id 1, adding a warning text when unread messages exist;
	 * commandAction calls back with true on result 3. With true, it disconnects, saves the list
	 * and destroys the application.
	 */
	private static void confirmExit(boolean isDestroyApp) {
		if (!isDestroyApp) {
			String msg = Lang.getString("n2") + '\n';
			if (ContactList.getUnreadCount() > 0) msg += Lang.getString("unread");
			Util.showMessageBox(Lang.getString("b1"), msg, 1, instance, 1);
		}
		else {
			Protocol.disconnect();

			// Errors while saving or during the 400 ms pause are ignored, so destroyApp still
			// runs.
			try {
				ContactList.saveList();
				Thread.sleep(400L);
			}
			catch (Exception ex) {}
			try {
				MIP.instance.destroyApp(true);
			}
			catch (MIDletStateChangeException cannotHappen) { }
		}
	}
	/**
	 * Each MenuItem is built from a Lang key and three numbers, and the second number is the code
	 * handled by runAction; for example, 13 connects and 14 disconnects. The items are rebuilt
	 * from scratch on every call, so conditions such as connection state are re-evaluated each
	 * time.
	 */
	public static void showMenu(int menuId) {
		menuItems.removeAllElements();
		mainCanvas.setCaption("MIP IM v2.0 Beta 5");
		MainMenu.menuId = menuId;
		mainCanvas.setMenuId(menuId);
		switch (menuId) {
			case 0:
				// A disconnected session offers only connect. Otherwise the menu offers the
				// progress view (15) and disconnect (14).
				if (Protocol.isDisconnected())
					menuItems.addElement(new MenuItem("t1", 13, 16, 0));
				else {
					menuItems.addElement(new MenuItem("D2", 15, 0, 0));
					menuItems.addElement(new MenuItem("Q1", 14, 17, 0));
				}
				menuItems.addElement(new MenuItem("s0", 47, Util.getStatusImageIndex(Options.getLong(192)), 1));
				menuItems.addElement(new MenuItem("e1", 48, Options.getInt(94), 4));
				// The contact list, notes and group items appear only while connected.
				if (Protocol.isConnected()) {
					menuItems.addElement(new MenuItem("z1", 44, 1, 0));
					menuItems.addElement(new MenuItem("Q2", 19, 30, 0));
					menuItems.addElement(new MenuItem("65", 20, 31, 0));
				}
				menuItems.addElement(new MenuItem("j3", 21, 3, 0));
				menuItems.addElement(new MenuItem("E4", 23, 22, 0));

				menuItems.addElement(new MenuItem("W0", 24, 4, 0));
				menuItems.addElement(new MenuItem("W1", 25, 26, 0));
				MIP.setScreenId(0);
				break;
			case 1:
				// The current screen and list mode are saved before the canvas replaces them, so
				// restoreScreen can return to them later.
				previousScreen = MIP.display.getCurrent();
				savedMode = MIP.listMode;
				currentEntry = ContactList.getContact(MIP.selectedContact);
				int i;
				mainCanvas.setCaption(currentEntry.nick);
				// The caption shows the contact's status tile, plus its extra-status tile when
				// extraStatus is not -1; otherwise the second image is null.
				mainCanvas.setCaptionImages(ContactList.getStatusImages().getTile(Util.getStatusImageIndex(currentEntry.status)),
					   (i = currentEntry.extraStatus) != -1 ? ContactList.getExtraStatusImages().getTile(i) : null);
				menuItems.addElement(new MenuItem("X3", 0, 14, 1));
				// Some entries depend on capability or flag bits of the contact, so the menu
				// length varies from contact to contact.
				if (currentEntry.hasCapability(8))
					menuItems.addElement(new MenuItem("41", 71, 41, 0));
				if (currentEntry.hasCapability(2))
					menuItems.addElement(new MenuItem("N3", 4, 16, 1));
				if (currentEntry.hasFlag(4))
					menuItems.addElement(new MenuItem("j2", 72, 16, 1));
				// In list mode 1, the entries with codes 36, 34, 37 and 38 are left out.
				if (MIP.listMode != 1) {
					menuItems.addElement(new MenuItem("w1", 36, 39, 0));
					menuItems.addElement(new MenuItem("v1", 34, 38, 0));
				}
				if (currentEntry.extraStatus != -1)
					menuItems.addElement(new MenuItem("O3", 6, currentEntry.extraStatus, 2));
				if (Util.getClipboard() != null)
					menuItems.addElement(new MenuItem("C3", 49, 18, 0));
				menuItems.addElement(new MenuItem("w0", 50, 35, 0));
				menuItems.addElement(new MenuItem("t2", 1, 9, 0));
				menuItems.addElement(new MenuItem("75", 7, 33, 0));
				if (MIP.listMode != 1)
					menuItems.addElement(new MenuItem("M", 37, 37, 0));
				menuItems.addElement(new MenuItem("V", 12, 7, 0));
				menuItems.addElement(new MenuItem("L3", 11, 11, 0));
				// The move-to-group entry appears only when property 192 is not -1 and property 73
				// is at least 8.
				if (currentEntry.getProperty(192) != -1  &&  currentEntry.getProperty(73) >= 8)
					menuItems.addElement(new MenuItem("e2", 2, 8, 0));
				menuItems.addElement(new MenuItem("G3", 9, 34, 0));
				menuItems.addElement(new MenuItem("H3", 10, 40, 0));
				menuItems.addElement(new MenuItem("G1", 8, 10, 0));
				if (MIP.listMode != 1)
					menuItems.addElement(new MenuItem("I1", 38, 36, 0));
				MIP.setScreenId(16);

				break;
			case 2:
				menuItems.addElement(new MenuItem("k3", 26, 12, 0));
				menuItems.addElement(new MenuItem("q3", 27, 13, 0));

				// Option 83 equal to 2 adds the entry that opens options page 8.
				if (Options.getInt(83) == 2) {
					menuItems.addElement(new MenuItem("B", 54, 19, 0));
				}
				menuItems.addElement(new MenuItem("o3", 28, 14, 0));
				menuItems.addElement(new MenuItem("p3", 29, 20, 0));
				menuItems.addElement(new MenuItem("s3", 46, 15, 0));
				menuItems.addElement(new MenuItem("m3", 30, 23, 0));
				menuItems.addElement(new MenuItem("A4", 32, 24, 0));
				menuItems.addElement(new MenuItem("l3", 31, 9, 0));
				menuItems.addElement(new MenuItem("90", 33, 29, 0));
				menuItems.addElement(new MenuItem("k0", 53, 32, 0));
				MIP.setScreenId(2);
				break;
			// Menu 3 handles groups: code 40 searches, 41 asks for a new group name, and 42 and 43
			// open group lists.
			case 3:
				menuItems.addElement(new MenuItem("L0", 40, 2,  0));
				menuItems.addElement(new MenuItem("31", 41, 28, 0));
				menuItems.addElement(new MenuItem("M3", 42, 11, 0));
				menuItems.addElement(new MenuItem("H1", 43, 6, 0));
				break;
			// Ten colour entries, codes 60 to 69. Each opens the colour picker for option 114 or
			// one of 116 to 124.
			case 4:
				menuItems.addElement(new MenuItem("a0", 60, 29, 0));
				menuItems.addElement(new MenuItem("b0", 61, 29, 0));
				menuItems.addElement(new MenuItem("c0", 62, 29, 0));
				menuItems.addElement(new MenuItem("d0", 63, 29, 0));
				menuItems.addElement(new MenuItem("e0", 64, 29, 0));
				menuItems.addElement(new MenuItem("f0", 65, 29, 0));
				menuItems.addElement(new MenuItem("g0", 66, 29, 0));
				menuItems.addElement(new MenuItem("h0", 67, 29, 0));
				menuItems.addElement(new MenuItem("i0", 68, 29, 0));
				menuItems.addElement(new MenuItem("j0", 69, 29, 0));
				break;
			case 5:
				menuItems.addElement(new MenuItem("decode", 51, 32, 0));
				menuItems.addElement(new MenuItem("encode", 52, 32, 0));
				break;
			// For the extra status item, option 95 equal to -1 gives image 0. The third item's
			// image is option 115 minus one.
			case 6:
				MIP.setScreenId(13);
				menuItems.addElement(new MenuItem("14", 16, Util.getStatusImageIndex(Options.getLong(192)), 1));
				menuItems.addElement(new MenuItem("24", 17, (i = Options.getInt(95)) == -1 ? 0 : i, 2));
				menuItems.addElement(new MenuItem("34", 18, Options.getInt(115) - 1, 3));
				break;
			default:
				break;
		}
		// Every menu except the contact menu shows the user's own status and extra status in the
		// caption.
		if (menuId != 1)
			mainCanvas.setCaptionImages(ContactList.getStatusImages().getTile(Util.getStatusImageIndex(Protocol.getStatus())), OwnStatus.getExtraStatusImage());

		// The canvas item list is replaced between beginUpdate and endUpdate, in the same order as
		// menuItems.
		mainCanvas.beginUpdate();
		mainCanvas.removeAllItems();
		for (int i1 = 0; i1 < menuItems.size(); i1++)
			mainCanvas.addItem(null, menuItems.elementAt(i1));
		// Only the main menu gets the "r0" soft key; submenus get "H0", the same key as
		// backCommand.
		if (MainMenu.menuId == 0)
			CustomCanvas.setSoftKeys("r0", "E0");
		else
			CustomCanvas.setSoftKeys("H0", "E0");
		mainCanvas.endUpdate();
		// The canvas is made current even if it is already showing.
		showMain();
	}
	public static void showMain() {
		MIP.display.setCurrent(mainCanvas);
	}
	/**
	 * The tests run in order, and the final else returns to the canvas. Dialog ids: 1 is exit, 2
	 * is the group chosen for rename, 3 is the group chosen for a mode-2 sync, and 15 is the city
	 * result.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == saveCommand) {
			Options.setString(39, nameField.getString());
			Options.setString(7, valueField.getString());
			// After saving, a connected session re-sends the online status from option 94. A
			// critical ClientException returns before menu 0 is redrawn.
			if (Protocol.isConnected()) {
				try {
					Protocol.setOnlineStatus(Options.getInt(94));
				}
				catch (ClientException ex) {
					ClientException.handle(ex);
					if (ex.isCritical())
						return;
				}
			}
			showMenu(0);
		}
		else if (Util.getDialogResult(command, 2) == 1) {
			// Group list 2 was opened by action 42, which also set pendingAction to 3. The form is
			// prefilled with the current group name, so apply becomes a rename.
			String groupName = ContactList.getGroupById(selectedIds[Util.getSelectedIndex()]).getName();
			showInputForm("M3", "l2", groupName, 0);
		}
		else if (Util.getDialogResult(command, 3) == 1)  {

			ContactGroup selectedGroup = ContactList.getGroupById(selectedIds[Util.getSelectedIndex()]);
			// A SyncSession with mode 2 for the chosen group. On failure the error is handled and
			// no progress screen is shown.
			SyncSession session = new SyncSession(selectedGroup, 2);
			try {
				Protocol.sendRequest(session);
				ProgressScreen.show("P4", session, false);
			}
			catch (ClientException err) {
				ClientException.handle(err);
				return;
			}

		}
		else if (command == applyCommand && displayable == inputForm) {
			// request stays null when pendingAction is not 1, 2 or 3.
			Action request = null;
			// Case 1 searches with the input in the first of ten fields. Case 2 creates a new
			// group. Case 3 renames the group locally and refreshes the list before sending mode
			// 3.
			switch (pendingAction) {
				case 1:
					SearchForm form = new SearchForm(true);
					String[] fields = new String[10];
					fields[0] = inputField.getString();
					request = new SearchRequest(form, fields);
					break;
				case 2:
					request = new SyncSession(new ContactGroup(inputField.getString()), 1);
					break;
				case 3:
					ContactGroup group = ContactList.getGroupById(selectedIds[Util.getSelectedIndex()]);
					group.name = new String(inputField.getString());
					ContactList.refresh();
					request = new SyncSession(group, 3);
					break;
			}
			// Cleared before sending, so a later apply does nothing until an action sets a mode
			// again.
			pendingAction = 0;
			try {
				Protocol.sendRequest(request);
			}
			catch (ClientException ex) {
				ClientException.handle(ex);
				if (ex.isCritical())
					return;
			}
			// Also reached after a non-critical ClientException.
			ProgressScreen.show("P4", request, false);
		}
		else if (ColorPicker.isOkCommand(command)) {
			// Codes 61 to 69 map to option keys 116 to 124 (code plus 55), and 60 maps to 114. For
			// example, 63 stores into 118, the text colour that populateItem uses.
			switch (actionCode) {
				case 60:
					Options.setInt(114, MIP.colorPicker.selectedColor);
					break;
				case 61:
					Options.setInt(116, MIP.colorPicker.selectedColor);
					break;
				case 62:
					Options.setInt(117, MIP.colorPicker.selectedColor);
					break;
				case 63:
					Options.setInt(118, MIP.colorPicker.selectedColor);
					break;
				case 64:
					Options.setInt(119, MIP.colorPicker.selectedColor);
					break;
				case 65:
					Options.setInt(120, MIP.colorPicker.selectedColor);
					break;
				case 66:
					Options.setInt(121, MIP.colorPicker.selectedColor);
					break;
				case 67:
					Options.setInt(122, MIP.colorPicker.selectedColor);
					break;
				case 68:
					Options.setInt(123, MIP.colorPicker.selectedColor);
					break;
				case 69:
					Options.setInt(124, MIP.colorPicker.selectedColor);
					break;
			}
			// Returns to the previous screen first, then persists the options.
			Util.showPreviousScreen();
			Options.save();
		}
		else if (command == cityCommand) {
			  // The menu is redrawn before the thread starts. run() later shows dialog 15 with the
			  // result.
			  waiting = false;
			  pendingCity = cityField.getString();
			  showMenu(0);
			  worker = new Thread(this);
			  worker.start();
		}
		else if (Util.getDialogResult(command, 1) == 3) {
			confirmExit(true);
		}
		else if (Util.getDialogResult(command, 1) == 4) {
			showMain();
		}
		else if (Util.getDialogResult(command, 15) == 3)  {
		  decodeMode = 1;
		  pendingCity = cityResult;
		  waiting = false;
		  worker = new Thread(this);
		  worker.start();
		}
		else if (Util.getDialogResult(command, 15) == 4) {
		  showMenu(0);

		}
		else
			showMain();

	}
	public final void onShow(CustomCanvas canvas) {
	}
	public final void onHide(CustomCanvas canvas) {
	}
	public final void onSizeChanged(CustomCanvas canvas, int width, int height) {
	}
	/**
	 * Every entry uses option 118 as its text colour, a plain font, and no extra image or extra
	 * text.
	 */
	public final void populateItem(ListNode node, ItemView view) {
		MenuItem item = (MenuItem)node.data;
		view.text = Lang.getString(item.titleKey);
		view.imageIndex = item.imageIndex;
		view.textColor = Options.getInt(118);
		view.fontStyle = Font.STYLE_PLAIN;
		view.extraImageIndex = -1;
		view.extraImageSet = -1;
		view.imageSet = item.imageSet;
		view.extraText = null;
	}
	public final void handleItemSelect(ListNode node) {
		// A null node does nothing.
		if (node == null) return;
		MenuItem item = (MenuItem)node.data;
		runAction(item.action);
	}
	/**
	 * Returns 1 for every pair of nodes.
	 */
	public final int compareItems(ListNode node1, ListNode node2)
	{ return 1; }
	/**
	 * Reads the selected contact fresh, independent of the cached currentEntry.
	 */
	public static Contact loadCurrentContact() {
	  return ContactList.getContact(MIP.selectedContact);
	}
	/**
	 * Meaningful only after showMenu(1) has stored previousScreen and savedMode.
	 */
	public static void restoreScreen() {
		MIP.listMode = savedMode;
		MIP.display.setCurrent(previousScreen);
	}
	public static void runAction(int code) {
		ServiceMessage message;
		ServiceRequest request;
		byte[] msg;
		// Stored first, so that commandAction can later tell which colour entry opened the picker.
		actionCode = code;
		switch (code) {
			case 0:
				currentEntry.openChat(null);
				break;
			case 1:
				Util.showUserInfo(currentEntry.getStringProperty(0), currentEntry.nick);
				break;
			// Codes 2, 5 and 11 do nothing here.
			case 2:
			case 5:
				break;
			case 4:
				currentEntry.requestAwayMessage();
				break;
			case 6:
				// Ask the contact for its away status through a plugin message
				try {
					String uin = currentEntry.getStringProperty(0);
					String infoid = "cAwaySrv";
					String qry = "<Q><PluginID>srvMng</PluginID></Q>";
					String queryXml = "<N><QUERY>" + Util.escapeXml(qry) +
						"</QUERY><NOTIFY>" +
						Util.escapeXml("<srv><id>" + infoid + "</id><req><id>AwayStat</id><trans>1") +
						Util.escapeXml("</trans><senderId>" + Options.getString(254) + "</senderId></req></srv>")
						+ "</NOTIFY></N>";
					// The request id and the time-based cookie are each written twice into the
					// message.
					int requestId = Util.nextSequence();
					long cookie = System.currentTimeMillis();
					int pluginLength = 92 + queryXml.length();
					// The buffer is 11 header bytes, the uin, 95 fixed bytes, the plugin block and
					// 4 trailing bytes. For example, a 9-character uin and a 300-character
					// queryXml give pluginLength 392 and a 511-byte message.
					msg = new byte[11 + uin.length() + 95 + pluginLength + 4];
						Util.putDWord(msg, 0, cookie, false);
						Util.putDWord(msg, 4, 0L, false);
						Util.putWordBE(msg, 8, 2);
						// The uin length is stored in a single byte.
						Util.putByte(msg, 10, uin.length());
						// Exactly uin.length() bytes are copied, so the sizes and offsets here
						// count one byte per character.
						System.arraycopy(Util.stringToBytes(uin), 0, msg, 11, uin.length());
						int len = uin.length() + 11;
						Util.putWordBE(msg, len, 5);
						len += 2;
						// A big-endian length of pluginLength plus 91; with pluginLength 392 it is
						// 483.
						Util.putWordBE(msg, len, pluginLength + 55 + 36);
						len += 2;
						Util.putWordBE(msg, len, 0);
						len += 2;
						Util.putDWord(msg, len, cookie, false);
						len += 4;
						Util.putDWord(msg, len, 0L, false);
						len += 4;
						Util.putDWordBE(msg, len, 155587401L);
						Util.putDWordBE(msg, len + 4, 1283396049L);
						Util.putDWordBE(msg, len + 8, -2111683515L);
						Util.putDWordBE(msg, len + 12, 1398013952L);
						len += 16;
						Util.putDWordBE(msg, len, 655362L);
						len += 4;
						Util.putDWordBE(msg, len, 0L);
						len += 2;
						Util.putDWordBE(msg, len, 983040L);
						len += 4;
						Util.putWordBE(msg, len, 10001);
						len += 2;
						// A big-endian length of pluginLength plus 51; with pluginLength 392 it is
						// 443.
						Util.putWordBE(msg, len, pluginLength + 51);
						len += 2;
						Util.putWord(msg, len, 27, false);
						len += 2;
						Util.putByte(msg, len, 8);
						len++;
						Util.putDWordBE(msg, len, 0L);
						Util.putDWordBE(msg, len + 4, 0L);
						Util.putDWordBE(msg, len + 8, 0L);
						Util.putDWordBE(msg, len + 12, 0L);
						len += 16;
						Util.putDWordBE(msg, len, 3L);
						len += 4;
						Util.putDWordBE(msg, len, 0L);
						len += 4;
						Util.putWord(msg, len, requestId, false);
						len += 2;
						Util.putWord(msg, len, 14, false);
						len += 2;
						Util.putWord(msg, len, requestId, false);
						len += 2;
						Util.putDWordBE(msg, len, 0L);
						len += 4;
						Util.putDWordBE(msg, len, 0L);
						len += 4;
						Util.putDWordBE(msg, len, 0L);
						len += 4;
						Util.putByte(msg, len, 26);
						len++;
						Util.putByte(msg, len, 0);
						len++;
						Util.putWord(msg, len, 0, false);
						len += 2;
						Util.putWordBE(msg, len, 256);
						len += 2;
						// BlockWriter writes a header and then a body starting at len, and returns
						// the offset after them, which the XML writes below continue from.
						len = BlockWriter.writeBody(msg, BlockWriter.writeHeader(msg, len));
						// Both lengths are little-endian words, the first being the XML length
						// plus 4. The offset advances by four after each one.
						Util.putWord(msg, len, queryXml.length() + 4, false);
						len += 4;
						Util.putWord(msg, len, queryXml.length(), false);
						len += 4;
						// The XML bytes follow the lengths, and a big-endian dword is written
						// right after them.
						System.arraycopy(Util.stringToBytes(queryXml), 0, msg, len, queryXml.length());
						Util.putDWordBE(msg, len + queryXml.length(), 196608L);
					// msg becomes the data of a SnacPacket with an empty second buffer, sent
					// directly on the connection rather than through sendRequest.
					SnacPacket packet = new SnacPacket(4, 6, 0L,
														new byte[0],
														msg);
					Protocol.connection.sendPacket(packet);
					restoreScreen();
				}
				catch (Exception exception) {
					// Exceptions other than ClientException are reported as ClientException(112,
					// 0).
					ClientException.handle(exception instanceof ClientException ? (ClientException)exception : new ClientException(112, 0));
				}
				break;
			case 7:
				currentEntry.showRenameDialog();
				break;
			case 8:
				currentEntry.showGroupSelector();
				break;
			case 9:
				Util.showMessageBox(Lang.getString("G3") + '?', Lang.getString("G3") + ' ' + currentEntry.nick + '?', 2,
								 currentEntry, 1);
				break;
			case 10:
				Util.showMessageBox(Lang.getString("H3") + '?', Lang.getString("I3") +
								 currentEntry.nick + '?', 2,
								 currentEntry, 2);
				break;
			case 11:
				break;
			case 12:
				MIP.setScreenId(8);
				ContactDetails.show(currentEntry.getStringProperty(0), currentEntry.nick);
				break;
			case 13:
				// Option 91 sets the status used on connect, and all contacts are marked offline
				// before connecting.
				Protocol.initialStatus = Options.getInt(91);
				ContactList.setAllOffline();
				Protocol.connect();
				break;
			case 14:
				// After disconnecting, marking contacts offline and pausing 500 ms, menu 0 is
				// rebuilt from the new protocol state.
				Protocol.disconnect();
				Thread.yield();
				ContactList.setAllOffline();
				try {
					Thread.sleep(500L);
				}
				catch (InterruptedException ex1) {}
				showMenu(0);
				break;
			case 15:
				MIP.setScreenId(12);
				ProgressScreen.showStatus();
				break;
			// Codes 16, 17 and 18 open status menu pages 0, 1 and 3; code 48 opens page 2.
			case 16:
				MIP.setScreenId(4);
				MIP.statusMenu.show(0);
				break;
			case 17:
				MIP.setScreenId(5);
				MIP.statusMenu.show(1);
				break;
			case 18:
				MIP.setScreenId(6);
				MIP.statusMenu.show(3);
				break;
			case 19:
				showMenu(3);
				break;
			case 20:
				MIP.display.setCurrent(new NoteEditForm(mainCanvas));
				break;
			case 21:
				// The options form is initialised before menu 2, whose entries open its pages.
				MIP.setScreenId(2);
				Options.initOptionsForm();
				showMenu(2);
				break;
			case 23:
				MIP.setScreenId(3);
				JournalScreen screen = Screens.journal;
				screen.refresh(true);
				MIP.display.setCurrent(screen.displayable);
				break;
			case 24:
				MIP.setScreenId(3);
				Util.showAbout(mainCanvas);
				break;
			case 25:
				confirmExit(false);
				break;
			case 26:
				Options.optionsForm.showPage(0);
				break;
			case 27:
				Options.optionsForm.showPage(1);
				break;
			case 28:
				Options.optionsForm.showPage(2);
				break;
			case 29:
				Options.optionsForm.showPage(3);
				break;
			case 30:
				Options.optionsForm.showPage(4);
				break;
			// Page order differs from code order: 31 opens page 7, 32 opens 6, 46 opens 5 and 54
			// opens 8.
			case 31:
				Options.optionsForm.showPage(7);
				break;
			case 32:
				Options.optionsForm.showPage(6);
				break;
			case 33:
				showMenu(4);
				break;
			case 34:
				History.show(currentEntry.getStringProperty(0), currentEntry.nick);
				restoreScreen();
				break;
			case 36:
				Util.setClipboard(History.getLastMessage(currentEntry.getStringProperty(0)));
				restoreScreen();
				break;
			case 37:
				History.clear(currentEntry.getStringProperty(0), currentEntry.nick);
				restoreScreen();
				break;
			case 38:
				Util.showOptionList("I1", Util.optionList, currentEntry, 3, true);
				break;
			case 40:
				SearchForm searchForm = new SearchForm(false);
				searchForm.getScreen().show(2);
			break;
			case 41:
				// pendingAction 2 makes apply on the empty form create a new group.
				pendingAction = 2;
				showInputForm("31", "l2", null, 0);
				break;
			case 42:
				// List id 2 leads to the rename form in commandAction, and pendingAction 3 makes
				// its apply rename the group.
				pendingAction = 3;
				selectedIds = Util.showGroupList("M3", 2, instance, 1, -1);
				break;
			case 43:
				// List id 3 leads to a mode-2 SyncSession for the chosen group in commandAction.
				selectedIds = Util.showGroupList("H1", 3, instance, 2, -1);
				break;
			case 44:
				MIP.setScreenId(1);
				ContactList.show();
				break;
			case 46:
				Options.optionsForm.showPage(5);
				break;
			case 47:
				MIP.setScreenId(13);
				showMenu(6);
				break;
			case 48:
				MIP.setScreenId(14);
				MIP.statusMenu.show(2);
				break;
			case 49:
				currentEntry.openChat(Util.getClipboard());
				break;
			case 50:
				Util.setClipboard(Integer.toString(currentEntry.uin));
				restoreScreen();
				break;
		        case 51:
                                // The mode is set before the city form is shown, because the
                                // worker reads decodeMode only when it runs.
                                decodeMode = 0;
                                MIP.display.setCurrent(cityForm);
		          break;
		        case 52:
                                decodeMode = 1;
                                MIP.display.setCurrent(cityForm);
		          break;
			case 53:
				showMenu(5);
				break;
		        case 54:
                                Options.optionsForm.showPage(8);
		          break;
			case 60:
                                // Each colour entry opens the picker at the currently stored
                                // colour of its option key.
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(114));
				break;
			case 61:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(116));
				break;
			case 62:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(117));
				break;
			case 63:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(118));
				break;
			case 64:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(119));
				break;
			case 65:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(120));
				break;
			case 66:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(121));
				break;
			case 67:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(122));
				break;
			case 68:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(123));
				break;
			case 69:
                                MIP.colorPicker.show(mainCanvas, instance, Options.getInt(124));
				break;
			case 71:
				// Searches by the contact's uin in the first field. The progress screen is shown
				// even when sending throws.
				SearchForm resultForm = new SearchForm(true);
				String[] searchFields = new String[10];
				searchFields[0] = String.valueOf(currentEntry.uin);
				SearchRequest searchRequest = new SearchRequest(resultForm, searchFields);
				try {
					Protocol.sendRequest(searchRequest);
				}
				catch (ClientException err) {
					ClientException.handle(err);
				}
				ProgressScreen.show("P4", searchRequest, false);
				break;
			case 72:
				// Property 70 is lowered by one before the type-4 service message is sent. A
				// critical error returns before the contact list is shown.
				currentEntry.setProperty(70, currentEntry.getProperty(70) - 1);
				message = new ServiceMessage(4, currentEntry.getStringProperty(0), true, "");
				request = new ServiceRequest(message);
				try {
					Protocol.sendRequest(request);
				}
				catch (ClientException err) {
					ClientException.handle(err);
					if (err.isCritical()) {
						return;
					}
				}
				ContactList.show();
				break;
		}
	}
}
