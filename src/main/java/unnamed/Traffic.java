package unnamed;

//Bytes sent and received since the start.
public final class Traffic {
    public static int bytes;
}
