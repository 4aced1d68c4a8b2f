/*
 * Base for the tests. The first test class to run starts the server script as a child process and
 * the MIDlet headless with in-memory record stores; later classes reuse both because MIP.instance
 * is set, so options, contacts and storage carry over between tests. The helpers act through the
 * real display: current waits until pending screen changes apply, press calls the screen's
 * listener as a user's choice would, and rows reads the main menu keys. Peer logs a second account
 * in over a raw socket and keeps the packets it receives for await.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;

import mip.MIP;

//Starts the stand-in on port 5191 and the MIDlet headless in MicroEmulator, once for all tests.
public abstract class MidletTest {
    @BeforeClass
    public static void start() throws Exception {
        // Once the MIDlet is running, later test classes skip the whole start-up.
        if (MIP.instance != null)
            return;
        // Each account is given as uin:password, with a third part auth on the one that needs
        // authorisation.
        final Process server = new ProcessBuilder("java", "stubs/ImServer.java", "5191", "1001:pw1", "1002:pw2",
                                                  "1003:pw3:auth")
            .redirectErrorStream(true).redirectOutput(new java.io.File("target/stand-in.log")).start();
        // The shutdown hook stops the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "mip.MIP" });
        // Start-up is complete once the main canvas is the current screen.
        waitFor(() -> MIP.display != null && MIP.display.getCurrent() == MainMenu.mainCanvas);
        Options.setString(Options.OPTION_SERVER, "localhost:5191");
        // Polls until the server port accepts a connection, so the first login does not race the
        // server start.
        waitFor(() -> { try { new Socket("localhost", 5191).close(); return true; } catch (Exception e) { return false; } });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition every 50 ms and fails with "timed out" after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    //The current screen once the screens set so far are shown.
    static Displayable current() throws Exception {
        // The one-element array lets the lambda set a flag. callSerially runs it after pending
        // screen changes, so getCurrent afterwards sees the applied screen.
        final boolean[] done = new boolean[1];
        MIP.display.callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
        return MIP.display.getCurrent();
    }

    static Object call(String method) throws Exception {
        // Looks the no-argument method up by name on Displayable and makes it accessible, since
        // MIDP has no public getter for a screen's listener or commands.
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(current());
    }

    //What the user's command does on the current screen.
    static void press(Command c) throws Exception {
        ((CommandListener)call("getCommandListener")).commandAction(c, current());
    }

    //The current screen's command with that label.
    static void press(String label) throws Exception {
        // The first command with the label wins; if none matches, the test fails naming the label
        // and the screen.
        for (Object c : (Vector<?>)call("getCommands"))
            if (((Command)c).getLabel().equals(label)) {
                press((Command)c);
                return;
            }
        throw new AssertionError(label + " not on " + current());
    }

    static String rows() {
        StringBuffer b = new StringBuffer();
        // Each menu item's ListNode holds a MenuItem, and their title keys are joined by single
        // spaces.
        for (int i = 0; i < MainMenu.mainCanvas.items.size(); i++)
            b.append(((MenuItem)((ListNode)MainMenu.mainCanvas.items.elementAt(i)).data).titleKey).append(' ');
        return b.toString().trim();
    }

    static void login(String uin, String password) throws Exception {
        // Disconnecting first makes every login start fresh; the uin is stored in option 254 and
        // the password in the password option.
        Protocol.disconnect();
        Options.setString(254, uin);
        Options.setString(Options.OPTION_PASSWORD, password);
        MainMenu.runAction(13);
        current();
    }

    //The other account, as a plain socket client.
    static class Peer implements Runnable {
        Socket socket = new Socket("localhost", 5191);
        OutputStream out = socket.getOutputStream();
        Vector<SnacPacket> packets = new Vector<SnacPacket>();

        Peer(String uin, String password) throws Exception {
            // Login body: words 0 and 1, then TLV 1 with the uin and TLV 2 with the password,
            // wrapped by Protocol.flap(1, ...).
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            Util.writeWord(b, 0, true);
            Util.writeWord(b, 1, true);
            Util.writeTlv(1, b, uin, true);
            Util.writeTlv(2, b, password, true);
            out.write(Protocol.flap(1, b.toByteArray()));
            // The reader thread starts before the wait, so the constructor returns only after a
            // family 1, command 3 packet has arrived.
            new Thread(this).start();
            await(1, 3);
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // Reads the 6-byte header, then the body sized by the length word at offset 4;
                    // a length of 40 gives a 46-byte frame.
                    byte[] frame = new byte[6];
                    in.readFully(frame);
                    frame = java.util.Arrays.copyOf(frame, 6 + Util.getWordBE(frame, 4));
                    in.readFully(frame, 6, frame.length - 6);
                    // The loop runs until any exception, such as the socket being closed, ends the
                    // thread.
                    packets.add((SnacPacket)SnacPacket.parse(frame, 0, frame.length));
                }
            } catch (Exception e) {
            }
        }

        void send(int family, int command, java.io.ByteArrayOutputStream data) throws Exception {
            out.write(new SnacPacket(family, command, 0, new byte[0], data.toByteArray()).toBytes());
        }

        void status(int status, int xstatus, String text) throws Exception {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            // Status body: status, extra status, 1 and 2 | 8, which is 10, each as a big-endian
            // word, then the word-prefixed text.
            for (int w : new int[] { status, xstatus, 1, 2 | 8 })
                Util.writeWord(b, w, true);
            Util.writeString(b, text, true);
            send(1, 0x1E, b);
        }

        byte[] await(int family, int command) throws Exception {
            final SnacPacket[] found = new SnacPacket[1];
            waitFor(() -> {
                // Scans a copy, since the reader thread adds packets meanwhile, and keeps the
                // first match.
                for (SnacPacket p : new Vector<SnacPacket>(packets))
                    if (found[0] == null && p.getFamily() == family && p.getCommand() == command)
                        found[0] = p;
                return found[0] != null;
            });
            // Removing the match makes the next await for the same family and command wait for a
            // new packet.
            packets.remove(found[0]);
            return found[0].getData();
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
