package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

//An error with its code; a critical one ends what was being done.
public final class ClientException extends RuntimeException {
    private int code;
    private int subCode;
    private boolean critical;

    public ClientException(int errorCode, int errorSubCode) {
        this(errorCode, errorSubCode, false);
    }

    public ClientException(int errorCode, int errorSubCode, boolean isCritical) {
        super("#" + errorCode + "." + errorSubCode);
        code = errorCode;
        subCode = errorSubCode;
        critical = isCritical;
    }

    public final boolean isCritical() {
        return critical;
    }

    //Keeps the error in the journal and tells it in a message box.
    public static void handle(ClientException e) {
        Screens.journal.add(Lang.getString("error") + " " + e.getMessage());
        Alert box = new Alert(Lang.getString("error"), e.getMessage(), null, AlertType.ERROR);
        box.setTimeout(Alert.FOREVER);
        Util.showAlert(box);
    }
}
