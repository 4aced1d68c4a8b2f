/*
 * Shows a form of profile fields. On the apply command it copies them into slots of an info array,
 * sends a SaveInfoAction through Protocol and shows a progress screen while that action runs.
 * Cancel only returns to the screen given to the constructor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
   Details editing screen.
 */
public final class NoteEditForm extends Form
    implements CommandListener {

    /**
     * These fields are package-visible and read only in commandAction, so whatever they hold when
     * apply is chosen is what gets sent.
     */
    TextField nameField = new TextField(Lang.getString("43"), null, 15, TextField.ANY);
    TextField urlField = new TextField(Lang.getString("c2"), null, 15, TextField.ANY);
    TextField userField = new TextField(Lang.getString("H2"), null, 15, TextField.ANY);
    TextField emailField = new TextField(Lang.getString("T1"), null, 50 , TextField.EMAILADDR);
    TextField tagField = new TextField(Lang.getString("g1"), null, 15, TextField.ANY);
    TextField pinField = new TextField(Lang.getString("m1"), null, 15, TextField.ANY);
    ChoiceGroup optionGroup = new ChoiceGroup(Lang.getString("h2"), Choice.EXCLUSIVE);
    TextField bodyField = new TextField(Lang.getString("c3"), null, 1000, TextField.ANY);
    
    private Command cancelCommand = new Command(Lang.getString("G0"), Command.CANCEL, 0);
    private Command applyCommand = new Command(Lang.getString("I0"), Command.OK, 1);
    private Displayable returnScreen;

    public NoteEditForm(Displayable prevScreen) {
        super(Lang.getString("editform"));
	returnScreen = prevScreen;

        // populate options.
        optionGroup.append(Lang.getString("62"),null);
        optionGroup.append(Lang.getString("P2"),null);
        // compose form.
        this.append(nameField);
        this.append(urlField);
        this.append(userField);
        this.append(optionGroup);
        this.append(emailField);
        this.append(tagField);
        this.append(pinField);
        this.append(bodyField);
        this.addCommand(applyCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener( this );
    }

    /**
       Reaction on commands.
    */
    public final void commandAction( Command c, Displayable s ) {
	// Cancel only switches the display; nothing is sent and the entered values stay in the form.
	if( c == cancelCommand ) {
                MIP.display.setCurrent(returnScreen);
	}
        if (c == applyCommand) {
            String[] info = Util.createInfoArray();

            info[1] = nameField.getString();
            info[3] = emailField.getString();
            info[13] = tagField.getString();
            info[36] = urlField.getString();
            info[37] = userField.getString();
            info[4] = pinField.getString();
            // The selection is sent as a 1-based number string: the first option becomes "1".
            info[11] = Util.intToString(optionGroup.getSelectedIndex()+1);
            info[22] = bodyField.getString();

            ByteArrayOutputStream prologue = new ByteArrayOutputStream();
            Util.writeWord(prologue, SearchRequest.SAVE, false);
            Util.writeTlv(320, prologue,
                                                             info[36],false);
            SaveInfoAction action = new SaveInfoAction(info);
            // A critical error returns here without a progress screen; a non-critical one is
            // reported and the progress screen is still shown.
            try {
                Protocol.sendRequest(action);
            } catch (ClientException e) {
                ClientException.handle(e);
                if (e.isCritical())
                    return;
            }
            ProgressScreen.show("saveinfo", action, false);
        }
    }
}
