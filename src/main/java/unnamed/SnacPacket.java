/*
 * Builds and reads channel-2 bodies. toBytes lays out a 10-byte header, an optional extra block
 * flagged by 0x8000, then the data, and wraps the result with Protocol.flap. parse reads the same
 * layout back from a whole frame, skipping the 6-byte FLAP header.
 */
package unnamed;

/*
  Packet of channel 2: family, command, flags and request id, an optional block
  of extra bytes, then the data.
*/
public class SnacPacket extends Packet {
    protected int family;
    protected int command;
    protected long reference;
    protected byte[] extData;
    protected byte[] data;

    public SnacPacket(int argFamily, int argCommand, long argReference, byte[] ext, byte[] argData) {
        // This constructor, like the longer one, ignores sequence and flags.
        this(0, argFamily, argCommand, 0, argReference, ext, argData);
    }

    public SnacPacket(int sequence, int argFamily, int argCommand, int flags, long argReference,
                      byte[] ext, byte[] argData) {
        family = argFamily;
        command = argCommand;
        reference = argReference;
        extData = ext;
        data = argData;
    }

    public final int getFamily() {
        return family;
    }

    public final int getCommand() {
        return command;
    }

    public final byte[] getData() {
        return data;
    }

    public byte[] toBytes() {
        // The extra block is written only when non-empty, as a length word plus the bytes. For
        // example, 3 extra bytes and 4 data bytes make 10 + 5 + 4 = 19 bytes before flap adds 6.
        int ext = extData.length > 0 ? 2 + extData.length : 0;
        byte[] b = new byte[10 + ext + data.length];
        Util.putWordBE(b, 0, family);
        Util.putWordBE(b, 2, command);
        Util.putWordBE(b, 4, ext > 0 ? 0x8000 : 0);
        Util.putDWordBE(b, 6, reference);
        if (ext > 0) {
            Util.putWordBE(b, 10, extData.length);
            System.arraycopy(extData, 0, b, 12, extData.length);
        }
        System.arraycopy(data, 0, b, 10 + ext, data.length);
        return Protocol.flap(2, b);
    }

    //Reads a whole frame that starts at offset.
    public static Packet parse(byte[] msg, int offset, int len) {
        // Offsets count the 6-byte FLAP header: family at +6, command at +8, flags at +10, request
        // id at +12, data from +16.
        int flags = Util.getWordBE(msg, offset + 10);
        int start = offset + 16;
        byte[] ext = new byte[0];
        if ((flags & 0x8000) != 0) {
            ext = new byte[Util.getWordBE(msg, start)];
            System.arraycopy(msg, start + 2, ext, 0, ext.length);
            start += 2 + ext.length;
        }
        // The body is whatever remains of len after the header and any extra block.
        byte[] body = new byte[offset + len - start];
        System.arraycopy(msg, start, body, 0, body.length);
        return new SnacPacket(Util.getWordBE(msg, offset + 2), Util.getWordBE(msg, offset + 6),
                              Util.getWordBE(msg, offset + 8), flags,
                              Util.getDWordBE(msg, offset + 12), ext, body);
    }
}
