package unnamed;

/*
  Packet that carries its bytes as they are, prefixed with their length.
*/
public final class RawPayload extends Packet {
    /*
      Init with array of params.
    */
    public RawPayload(byte[] params) {
        data = params;
    }

    byte[] data;

    /*
      Routine generates a packet.
    */
    final public byte[] toBytes() {
        byte[] b = new byte[data.length+2];
        Util.putWord(b, 0, data.length, false);
        java.lang.System.arraycopy(data, 0, b, 2, data.length);
        return b;
    }

    /*
      Packet generation factory.
    */
    public static Packet parse(byte[] msg, int offset,
                                               int len) {
        byte[] data = new byte[len];
        java.lang.System.arraycopy(msg, offset, data, 0, len);
        return new RawPayload(data);
    }
}
