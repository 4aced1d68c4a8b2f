package unnamed;

import java.io.ByteArrayOutputStream;

/*
  A meta request (21/2) whose answer comes as 21/3: search by uin for a SearchForm, or,
  with no form, the info the user saved, shown in an InfoView. The fields go as TLVs,
  index i as type 0x11C + i (so 36 is 0x140).
*/
public class SearchRequest extends Action {
    static final int SEARCH = 0x569;
    static final int INFO = 0x4B2;
    static final int SAVE = 3130;
    private SearchForm form;
    private String[] fields;
    private int subtype;
    private boolean done;
    private boolean found;
    private boolean authRequired;

    public SearchRequest(SearchForm searchForm, String[] searchFields) {
        this(searchForm, searchFields, searchForm == null ? INFO : SEARCH);
    }

    protected SearchRequest(SearchForm searchForm, String[] values, int requestType) {
        super(false, true);
        form = searchForm;
        fields = values;
        subtype = requestType;
    }

    //TLV 1: chunk length, own uin, 2000 and a sequence, little-endian, then the subtype and the fields.
    protected final void runStep() {
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++)
            if (fields[i] != null)
                Util.writeTlv(0x11C + i, tlvs, fields[i], true);
        byte[] b = new byte[16 + tlvs.size()];
        Util.putWordBE(b, 0, 1);
        Util.putWordBE(b, 2, 12 + tlvs.size());
        Util.putWord(b, 4, 10 + tlvs.size(), false);
        Util.putDWord(b, 6, Options.getLong(254), false);
        Util.putWord(b, 10, 2000, false);
        Util.putWord(b, 12, Util.nextSequence(), false);
        Util.putWord(b, 14, subtype, false);
        System.arraycopy(tlvs.toByteArray(), 0, b, 16, tlvs.size());
        Protocol.connection.sendPacket(new SnacPacket(21, 2, Util.getRequestId(), new byte[0], b));
    }

    //The answer: subtype, 10 found or 50 not, the authorisation flag, then the fields.
    protected final boolean onPacket(Packet packet) {
        if (!(packet instanceof FileEntryRecord))
            return false;
        byte[] d = ((FileEntryRecord)packet).getData();
        if (Util.getWord(d, 0, false) != subtype)
            return false;
        found = d[2] == 10;
        authRequired = d[3] != 0;
        fields = Util.createInfoArray();
        for (int o = 4; o + 4 <= d.length; o += 4 + Util.getWordBE(d, o + 2)) {
            int i = Util.getWordBE(d, o) - 0x11C;
            if (i >= 0 && i < fields.length)
                fields[i] = Util.readString(d, o + 2);
        }
        done = true;
        return true;
    }

    public final boolean isFinished() {
        return done;
    }

    public final void onEvent(int event) {
        if (event != 1 || subtype == SAVE)
            return;
        if (!found)
            ClientException.handle(new ClientException(130, 0));
        else if (form != null)
            form.addResult(fields, authRequired);
        else {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < fields.length; i++)
                if (fields[i] != null && fields[i].length() > 0)
                    text.append(fields[i]).append('\n');
            InfoView.show(text.toString());
        }
    }
}
