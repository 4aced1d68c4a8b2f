/*
 * connect runs the login on the caller's thread. On success it starts this object as a reader
 * thread, which parses each frame and hands it to dispatch. dispatch offers each packet to the
 * pending actions in actions, then handles presence, messages, offline notices and away texts. UI
 * work goes out through DeferredCall. Shared static state (connection, state, status) is cleared
 * by disconnect, either by the user or when the reader fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/*
  The connection to the server: login, status, the actions in progress, and a reader
  thread that hands each packet on and reaches the UI through DeferredCall.
*/
public final class Protocol implements Runnable {
    //Capabilities this client offers: 2 away message, 8 search by uin.
    private static final int CAPABILITIES = 2 | 8;
    public static Protocol connection;
    public static int initialStatus;
    static Vector actions = new Vector();
    //0 offline, 1 connecting, 2 online.
    private static int state;
    /**
     * Stays -1 until the first setOnlineStatus, and getStatus hides it whenever not connected.
     */
    private static long status = -1;
    private static int flapSequence;
    private StreamConnection socket;
    private DataInputStream in;
    private OutputStream out;

    //Logs in with the options' uin and password, then sends the initial status.
    public static void connect() {
        // State 1 means connecting; ProgressScreen.showStatus reports it while neither connected
        // nor disconnected.
        state = 1;
        Protocol c = new Protocol();
        try {
            c.socket = (StreamConnection)Connector.open("socket://" + Options.getString(Options.OPTION_SERVER));
            c.in = c.socket.openDataInputStream();
            c.out = c.socket.openOutputStream();
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            // Login body: two words, 0 and 1, then TLV 1 with the uin (option 254) and TLV 2 with
            // the password.
            Util.writeWord(login, 0, true);
            Util.writeWord(login, 1, true);
            Util.writeTlv(1, login, Options.getString(254), true);
            Util.writeTlv(2, login, Options.getString(Options.OPTION_PASSWORD), true);
            c.write(flap(1, login.toByteArray()));
            byte[] reply = c.readFrame();
            // Channel 4 carries the error code in its last word.
            if (reply[1] != 2)
                throw new ClientException(111, Util.getWordBE(reply, reply.length - 2), true);
            // connection and state 2 must be set before setOnlineStatus, which throws unless
            // connected and sends through connection.
            connection = c;
            state = 2;
            Screens.journal.add(Lang.getString("t1") + " " + Options.getString(254));
            new Thread(c).start();
            setOnlineStatus(initialStatus);
        } catch (Exception e) {
            c.close();
            state = 0;
            MainMenu.showMenu(0);
            ClientException.handle(e instanceof ClientException ? (ClientException)e : new ClientException(110, 0, true));
            return;
        }
        MainMenu.showMenu(0);
    }

    public static void disconnect() {
        // connection is cleared first, so a reader thread ending afterwards sees connection !=
        // this and does not disconnect twice.
        Protocol c = connection;
        connection = null;
        state = 0;
        if (c != null) {
            c.close();
            Screens.journal.add(Lang.getString("Q1"));
            DeferredCall.postTraffic();
        }
        ContactList.setAllOffline();
    }

    public static boolean isConnected() {
        return state == 2;
    }

    public static boolean isDisconnected() {
        return state == 0;
    }

    public static long getStatus() {
        return isConnected() ? status : -1;
    }

    public static int getFlapSequence() {
        // Counts 1, 2, ..., 32767, then wraps to 0.
        return flapSequence = (flapSequence + 1) & 0x7FFF;
    }

    //Status, xstatus, private status, capabilities and the text the contacts may ask for.
    public static void setOnlineStatus(int newStatus) {
        if (!isConnected())
            throw new ClientException(112, 0, true);
        status = newStatus;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Util.writeWord(b, newStatus, true);
        Util.writeWord(b, Options.getInt(95), true);
        Util.writeWord(b, Options.getInt(115), true);
        Util.writeWord(b, CAPABILITIES, true);
        Util.writeString(b, Options.getString(7), true);
        connection.sendPacket(new SnacPacket(1, 0x1E, Util.getRequestId(), new byte[0], b.toByteArray()));
    }

    /**
     * The action is listed before runStep so that a reply arriving on the reader thread can find
     * it. An action finished right away, such as ServiceRequest, is removed at once.
     */
    public static void sendRequest(Action action) {
        if (!isConnected())
            throw new ClientException(112, 0, true);
        actions.addElement(action);
        action.runStep();
        if (action.isFinished())
            actions.removeElement(action);
    }

    public static byte[] flap(int channel, byte[] body) {
        // FLAP header: byte 42, channel, sequence word, body length word. A 10-byte body becomes a
        // 16-byte frame.
        byte[] b = new byte[6 + body.length];
        Util.putByte(b, 0, 42);
        Util.putByte(b, 1, channel);
        Util.putWordBE(b, 2, getFlapSequence());
        Util.putWordBE(b, 4, body.length);
        System.arraycopy(body, 0, b, 6, body.length);
        return b;
    }

    public final void sendPacket(Packet packet) {
        try {
            // Write errors are dropped; a broken socket ends the reader thread, which disconnects.
            write(packet.toBytes());
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized because the UI thread and the reader thread both send.
     */
    private synchronized void write(byte[] b) throws Exception {
        out.write(b);
        out.flush();
        Traffic.bytes += b.length;
    }

    private byte[] readFrame() throws Exception {
        byte[] b = new byte[6];
        in.readFully(b);
        // The total size is the 6-byte header plus the length word at offset 4.
        byte[] frame = new byte[6 + Util.getWordBE(b, 4)];
        System.arraycopy(b, 0, frame, 0, 6);
        in.readFully(frame, 6, frame.length - 6);
        Traffic.bytes += frame.length;
        return frame;
    }

    private void close() {
        try {
            in.close();
            out.close();
            socket.close();
        } catch (Exception e) {
        }
    }

    public final void run() {
        try {
            while (true) {
                byte[] frame = readFrame();
                Packet packet;
                // Frames not on channel 2 become RawPayload. Family 21, command 3 (read just after
                // the header) becomes FileEntryRecord, which SearchRequest waits for. Everything
                // else becomes SnacPacket.
                if (frame[1] != 2)
                    packet = RawPayload.parse(frame, 0, frame.length);
                else if (Util.getWordBE(frame, 6) == 21 && Util.getWordBE(frame, 8) == 3)
                    packet = FileEntryRecord.parse(frame, 0, frame.length);
                else
                    packet = SnacPacket.parse(frame, 0, frame.length);
                dispatch(packet);
            }
        } catch (Exception e) {
        }
        // The loop only ends through an exception.
        if (connection == this)
            disconnect();
    }

    //Pending actions first, then presence, messages and away texts.
    private static void dispatch(Packet packet) {
        // The first unfinished action that accepts the packet consumes it; the rest of dispatch is
        // skipped.
        for (int i = 0; i < actions.size(); i++) {
            Action action = (Action)actions.elementAt(i);
            if (!action.isFinished() && action.onPacket(packet))
                return;
        }
        if (!(packet instanceof SnacPacket))
            return;
        SnacPacket snac = (SnacPacket)packet;
        byte[] d = snac.getData();
        switch (snac.getFamily() << 8 | snac.getCommand()) {
        case 0x30B:
        case 0x30C: {
            Contact c = ContactList.getContact(Util.readString(d, 0));
            if (c == null)
                return;
            // Skips the uin's length word and bytes. A 5-byte uin gives o = 7, with status at 7,
            // xstatus at 9 and capabilities at 13.
            int o = 2 + Util.getWordBE(d, 0);
            boolean online = snac.getCommand() == 0x0B;
            c.status = online ? Util.getWordBE(d, o) : -1;
            c.extraStatus = online ? (short)Util.getWordBE(d, o + 2) : -1;
            c.capabilities = online ? Util.getWordBE(d, o + 6) : 0;
            DeferredCall.post(10, null);
            return;
        }
        case 0x407: {
            // The uin length is at byte 10 and the uin starts at 11. A word at 8 other than 1
            // drops the message.
            String uin = Util.bytesToString(d, 11, d[10]);
            if (Util.getWordBE(d, 8) != 1)
                return;
            String text = Util.readString(d, 11 + d[10] + 2);
            Contact c = ContactList.getContact(uin);
            if (c == null) {
                // An unknown sender gets a new contact with flag 2 set, posted as event 8.
                c = new Contact(Integer.parseInt(uin), uin);
                c.setBooleanValue(2, true);
                DeferredCall.postSingle(8, c);
            }
            c.unread++;
            History.add(uin, c.nick + ": " + text);
            DeferredCall.postNotice(c.nick + ": " + text, true);
            DeferredCall.postSingle(4, uin);
            return;
        }
        case 0x401:
            DeferredCall.postNotice(Lang.getString("offline"), false);
            return;
        case 0x206:
            DeferredCall.postSingle(11, Util.readString(d, 2 + Util.getWordBE(d, 0)));
            return;
        }
    }
}
