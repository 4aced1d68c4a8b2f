package unnamed;

/*
  A request to the server that may take several packets; Protocol hands it the packets
  and ProgressScreen watches it until it ends.
*/
public abstract class Action {
    private long started = System.currentTimeMillis();

    protected Action(boolean isExclusive, boolean hasProgress) {
    }

    protected abstract void runStep();

    protected abstract boolean onPacket(Packet packet);

    public abstract boolean isFinished();

    //1 done, 3 failed.
    public abstract void onEvent(int event);

    //10 seconds without an end.
    public boolean isTimedOut() {
        return !isFinished() && started + 10000L < System.currentTimeMillis();
    }
}
