/*
 * Builds and reads one kind of SNAC record (family 21, command 3) inside a FLAP frame. Its body is
 * a type-1 TLV holding a little-endian block of length, numeric id, reply type and reply sequence,
 * followed by raw data. parse checks the declared FLAP length against the buffer, copies the
 * optional extra block when the flags word is exactly 0x8000, and builds the object; toBytes
 * writes the same layout back, so the offsets in both methods must stay in step.
 */
package unnamed;

/*
  Packet of family 21, command 3, with an optional block of extra bytes.
*/
public final class FileEntryRecord extends SnacPacket {
    /*
      constructor - creates object from ready data.
     */
    private FileEntryRecord(int sequence, long argReference,
                            int flags, int argReplySequence,
                            String uinDigits, int argReplyType,
                            byte[] ext, byte[] argData) {
        super(sequence, 21, 3, flags,
              argReference, ext,
              argData);
        replySequence = argReplySequence;
        // uin must hold only decimal digits, since toBytes turns it back into a number with
        // Long.parseLong.
        uin = new String(uinDigits);
        replyType = argReplyType;
    }

    public final int getReplyType() {
        return replyType;
    }

    /*
      Generate a packet.
    */
    public final byte[] toBytes() {
        byte[] b;
        // Total size is 6 bytes of FLAP header, 10 of SNAC header and 14 of TLV and inner fields,
        // then the data, plus 2 and the extra bytes when they are present: 4 data bytes and no
        // extra give 34.
        Util.putByte(b = new byte[30+data.length+
                     ((extData.length > 0) ? 
                      2+extData.length : 0)], 0, 42);
        Util.putByte(b, 1, 2);
        // The frame sequence comes from Protocol on each call, not from the sequence stored at
        // construction.
        Util.putWordBE(b, 2, Protocol.getFlapSequence());
        // The FLAP length excludes its own 6-byte header, so it is always the array length minus
        // 6: 28 in the example above.
        Util.putWordBE(b, 4, 10+14+data.length + ((extData.length>0) ? 2+extData.length : 0));
        Util.putWordBE(b, 6, super.family);
        Util.putWordBE(b, 8, super.command);
        // This 0x8000 flag is what makes parse look for the length-prefixed extra block at offset
        // 16.
        Util.putWordBE(b, 10, extData.length > 0 ? 0x8000 : 0);
        Util.putDWordBE(b, 12, reference);
        if (extData.length > 0) {
            Util.putWordBE(b, 16, extData.length);
            java.lang.System.arraycopy(extData, 0, b, 18, extData.length);
            Util.putWordBE(b, 18+extData.length, 1);
            Util.putWordBE(b, 20+extData.length, 10+data.length);
            // From here the fields are little-endian, unlike the big-endian headers; the inner
            // length counts the 8 bytes of id, reply type and reply sequence plus the data.
            Util.putWord(b, 22+extData.length, 8+data.length, false);
            Util.putDWord(b, 24+extData.length, Long.parseLong(uin), false);
            Util.putWord(b, 28+extData.length, replyType, false);
            Util.putWord(b, 30+extData.length, replySequence ,false);
            java.lang.System.arraycopy(data, 0, b, 32+extData.length, data.length);
        }
        else {
            Util.putWordBE(b, 16, 1);
            Util.putWordBE(b, 18, 10+data.length);
            Util.putWord(b, 20, 8+data.length, false);
            Util.putDWord(b, 22, Long.parseLong(uin), false);
            Util.putWord(b, 26, replyType, false);
            Util.putWord(b, 28, replySequence ,false);
            java.lang.System.arraycopy(data, 0, b, 30, data.length);
        }
        return b;
    }
    
    /*
      factory method.
    */
    public static Packet parse(byte[] msg, int offset,
                                        int len) {
        if (offset < 0 || len < 6)
            throw new ClientException(137, 0); //"Record is too short"
        int sequence = Util.getWordBE(msg, offset+2);
        int flapLength = Util.getWordBE(msg, offset+4);
        // 24 bytes covers the SNAC header plus the fixed TLV fields, the least a record can hold
        // with no data.
        if (flapLength < 8+16)
            throw new ClientException(137, 0); //"Record is too short"
        // len counts the 6 header bytes too, so the declared body must fit in what remains.
        if (flapLength > len - 6)
            throw new ClientException(137, 0); //"Record is too short"
        int flag = Util.getWordBE(msg, offset+10);
        long reference = Util.getDWordBE(msg, offset+12);
        FileEntryRecord packet;
        // Any other flags value, including other bits set together with 0x8000, takes the plain
        // layout.
        if (flag == 0x8000) {
            // the record carries a block of extra bytes.
            // check length.
            if (flapLength < 8+16+2+10) {
                throw new ClientException(137, 1); //"Extra block is too short"
            }

            int extLength = Util.getWordBE(msg, offset+6+10);
            
            // check that the length covers the extra block.
            if (flapLength < 8+16+2+10+extLength) {
                throw new ClientException(137, 2); //"Extra block is too short"
            }
            
            byte[] ext = new byte[extLength];
            java.lang.System.arraycopy(msg, offset+6+10+2, ext, 0, extLength);
            // Each offset here equals the plain-layout offset shifted by 2 plus the extra length:
            // with 4 extra bytes the id is read at offset+28 instead of offset+22.
            long uin = Util.getDWord(msg, offset + 6+10+2+2+extLength+4,
                                 false);
            
            int replyType = Util.getWord(msg, offset + 6+10+2+2+extLength+8,
                                   false) ;
            int replySequence = Util.getWord(msg, offset + 6+10+2+2+extLength+10,
                                         false);
            // Data length is what the frame declares beyond the fixed parts: a frame length of 40
            // with 4 extra bytes leaves 40-(26+4)=10.
            byte[] data = new byte[flapLength-(8+16+2+extLength)];
            java.lang.System.arraycopy(msg, offset+6+10+2+2+extLength+12,
                                       data, 0, flapLength-(8+16+2+extLength));
            packet = new FileEntryRecord(sequence, reference, flag, replySequence, String.valueOf(uin), replyType, ext, data);
        }
        else {
            long uin = Util.getDWord(msg, offset + 6+10+6, false);
            int replyType = Util.getWord(msg, offset + 6+10+10, false);
            int replySequence = Util.getWord(msg, offset + 6+10+12,
                                         false);
            byte[] data = new byte[flapLength-(8+16)];
            java.lang.System.arraycopy(msg, offset+6+10+14, data,0,
                                       flapLength-(8+16));
            packet = new FileEntryRecord(sequence, reference, flag, replySequence, String.valueOf(uin), replyType, new byte[0], data);
        }
        
        return packet;
    }
    
    private int replySequence;
    private String uin; // value kept as decimal digits.
    private int replyType;
}
