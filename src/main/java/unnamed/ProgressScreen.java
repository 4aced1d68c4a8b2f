package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import mip.MIP;

/*
  Shows a gauge until an action ends, then the menu, and tells the action how it ended.
*/
public final class ProgressScreen implements Runnable {
    private Action action;
    private boolean ended;

    private ProgressScreen(Action watched) {
        action = watched;
    }

    public static void show(String titleKey, Action action, boolean cancelable) {
        Form form = new Form(Lang.getString(titleKey));
        form.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        MIP.display.setCurrent(form);
        new Thread(new ProgressScreen(action)).start();
    }

    //Waits on its own thread, then shows the menu and tells the action on the UI thread.
    public final void run() {
        if (ended) {
            action.onEvent(action.isFinished() ? 1 : 3);
            return;
        }
        try {
            while (!action.isFinished() && !action.isTimedOut())
                Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        ended = true;
        Protocol.actions.removeElement(action);
        MainMenu.showMain();
        MIP.display.callSerially(this);
    }

    //The connection state and the traffic so far.
    public static void showStatus() {
        String state = Protocol.isConnected() ? "connected" : Protocol.isDisconnected() ? "disconnected" : "connecting";
        InfoView.show(Lang.getString(state) + "\n" + Traffic.bytes + " B");
    }
}
