package unnamed;

/*
  The parts of the xtraz message between its fixed header and the XML: the empty message
  text (3 bytes) and the plugin header (81 bytes), 84 bytes in all.
*/
public final class BlockWriter {
    private static final String PLUGIN_NAME = "Script Plug-in: Remote Notification Arrive";
    private static final long[] PLUGIN_ID = { 0x3B60B3EFL, 0xD82A6C45L, 0xA4E09C5AL, 0x5E67E865L };

    //The empty message text: its length 1 and a zero byte.
    public static int writeHeader(byte[] msg, int offset) {
        Util.putWord(msg, offset, 1, false);
        Util.putByte(msg, offset + 2, 0);
        return offset + 3;
    }

    //Header length, plugin id, function, name and 15 bytes of flags.
    public static int writeBody(byte[] msg, int offset) {
        Util.putWord(msg, offset, 79, false);
        for (int i = 0; i < 4; i++)
            Util.putDWordBE(msg, offset + 2 + 4 * i, PLUGIN_ID[i]);
        Util.putWord(msg, offset + 18, 8, false);
        Util.putDWord(msg, offset + 20, PLUGIN_NAME.length(), false);
        System.arraycopy(Util.stringToBytes(PLUGIN_NAME), 0, msg, offset + 24, PLUGIN_NAME.length());
        offset += 24 + PLUGIN_NAME.length();
        for (int i = 0; i < 15; i++)
            Util.putByte(msg, offset + i, i == 2 ? 1 : 0);
        return offset + 15;
    }
}
