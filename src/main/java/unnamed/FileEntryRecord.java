package unnamed;

/*
  Packet of family 21, command 3, with an optional block of extra bytes.
*/
public final class FileEntryRecord extends SnacPacket {
    /*
      constructor - creates object from ready data.
     */
    private FileEntryRecord(int versionNeeded1UByte, long cdate4Bytes,
                            int flag2Bytes, int compression2Bytes,
                            String compressedSize8Bytes, int crc322Bytes,
                            byte[] extra_LE_values2Bytes, byte[] data_nbytes) {
        super(versionNeeded1UByte, 21, 3, flag2Bytes,
              cdate4Bytes, extra_LE_values2Bytes,
              data_nbytes);
        compressionMethod = compression2Bytes;
        sizeDigits = new String(compressedSize8Bytes);
        crc32 = crc322Bytes;
    }

    public final int getCrc32() {
        return crc32;
    }

    /*
      Generate a packet.
    */
    public final byte[] toBytes() {
        byte[] b;
        Util.putByte(b = new byte[30+data.length+
                     ((extData.length > 0) ? 
                      2+extData.length : 0)], 0, 42);
        Util.putByte(b, 1, 2);
        Util.putWordBE(b, 2, Protocol.getFlapSequence());
        Util.putWordBE(b, 4, 10+14+data.length + ((extData.length>0) ? 2+extData.length : 0));
        Util.putWordBE(b, 6, super.family);
        Util.putWordBE(b, 8, super.command);
        Util.putWordBE(b, 10, extData.length > 0 ? 0x8000 : 0);
        Util.putDWordBE(b, 12, reference);
        if (extData.length > 0) {
            Util.putWordBE(b, 16, extData.length);
            java.lang.System.arraycopy(extData, 0, b, 18, extData.length);
            Util.putWordBE(b, 18+extData.length, 1);
            Util.putWordBE(b, 20+extData.length, 10+data.length);
            Util.putWord(b, 22+extData.length, 8+data.length, false);
            Util.putDWord(b, 24+extData.length, Long.parseLong(sizeDigits), false);
            Util.putWord(b, 28+extData.length, crc32, false);
            Util.putWord(b, 30+extData.length, compressionMethod ,false);
            java.lang.System.arraycopy(data, 0, b, 32+extData.length, data.length);
        }
        else {
            Util.putWordBE(b, 16, 1);
            Util.putWordBE(b, 18, 10+data.length);
            Util.putWord(b, 20, 8+data.length, false);
            Util.putDWord(b, 22, Long.parseLong(sizeDigits), false);
            Util.putWord(b, 26, crc32, false);
            Util.putWord(b, 28, compressionMethod ,false);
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
        int version = Util.getWordBE(msg, offset+2);
        int entryLength = Util.getWordBE(msg, offset+4);
        if (entryLength < 8+16)
            throw new ClientException(137, 0); //"Record is too short"
        if (entryLength > len - 6)
            throw new ClientException(137, 0); //"Record is too short"
        int flag = Util.getWordBE(msg, offset+10);
        long cdate = Util.getDWordBE(msg, offset+12);
        FileEntryRecord packet;
        if (flag == 0x8000) {
            // the record carries a block of extra bytes.
            // check length.
            if (entryLength < 8+16+2+10) {
                throw new ClientException(137, 1); //"Refference record is too short"
            }

            int refsLength = Util.getWordBE(msg, offset+6+10);
            
            // check length to see contain refs.
            if (entryLength < 8+16+2+10+refsLength) {
                throw new ClientException(137, 2); //"Refference record is too short"
            }
            
            byte[] refs = new byte[refsLength];
            java.lang.System.arraycopy(msg, offset+6+10+2, refs, 0, refsLength);
            long csize = Util.getDWord(msg, offset + 6+10+2+2+refsLength+4,
                                 false);
            
            int crc32 = Util.getWord(msg, offset + 6+10+2+2+refsLength+8,
                                   false) ;
            int compression = Util.getWord(msg, offset + 6+10+2+2+refsLength+10,
                                         false);
            byte[] data = new byte[entryLength-(8+16+2+refsLength)];
            java.lang.System.arraycopy(msg, offset+6+10+2+2+refsLength+12,
                                       data, 0, entryLength-(8+16+2+refsLength));
            packet = new FileEntryRecord(version, cdate, flag, compression, String.valueOf(csize), crc32, refs, data);
        }
        else {
            long csize = Util.getDWord(msg, offset + 6+10+6, false);
            int crc32 = Util.getWord(msg, offset + 6+10+10, false);
            int compression = Util.getWord(msg, offset + 6+10+12,
                                         false);
            byte[] data = new byte[entryLength-(8+16)];
            java.lang.System.arraycopy(msg, offset+6+10+14, data,0,
                                       entryLength-(8+16));
            packet = new FileEntryRecord(version, cdate, flag, compression, String.valueOf(csize), crc32, new byte[0], data);
        }
        
        return packet;
    }
    
    private int compressionMethod;
    private String sizeDigits; // value kept as decimal digits.
    private int crc32;
}
