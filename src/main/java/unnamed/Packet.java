package unnamed;

//Anything that goes over the connection.
public abstract class Packet {
    public abstract byte[] toBytes();
}
