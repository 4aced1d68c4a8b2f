// Stand-in for the OSCAR IM server the client talks to: a small working replacement, not the real server.
// Run: java stubs/ImServer.java PORT UIN:PASSWORD[:auth]...  (":auth" marks a user who needs authorisation)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * A small server bound to the loopback address that speaks OSCAR-style FLAP frames. Each
 * connection runs a Client on its own thread, which reads frames, logs in on channel 1 against the
 * accounts named on the command line, and handles channel 2 SNACs. Those SNACs relay status, away
 * messages, instant messages, buddy-list edits, authorisation requests and info lookups between
 * the accounts that are online, and every step is written to standard output.
 */
public class ImServer {
    static class Account {
        String uin, password;
        boolean auth;
        Client client;
        byte[] status = new byte[0];  // what the user sent with its status
        byte[] info = new byte[0];    // the TLVs the user saved
        Map<String, String> list = new LinkedHashMap<>(); // "g<gid>" or "b<iid>" -> name
    }

    static final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] p = args[i].split(":");
            Account a = new Account();
            a.uin = p[0];
            a.password = p[1];
            a.auth = p.length > 2;
            a.list.put("g0", "");
            accounts.put(a.uin, a);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + args[0] + " with " + accounts.keySet());
        while (true) {
            Socket s = server.accept();
            // Unlike a real OSCAR server, nothing is sent to a new connection on accept. There is
            // no channel 1 hello frame, so the stub waits for the client to send the first frame.
            new Thread(() -> new Client(s).run()).start();
        }
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static class Client {
        final DataInputStream in;
        final OutputStream out;
        final Socket socket;
        Account account;
        int sequence;

        Client(Socket s) {
            socket = s;
            try {
                in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        synchronized void send(int channel, byte[] body) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(42);
            b.write(channel);
            word(b, sequence++ & 0x7FFF);
            word(b, body.length);
            b.writeBytes(body);
            try {
                out.write(b.toByteArray());
                out.flush();
            } catch (IOException e) {
                // the reader sees the closed socket
            }
        }

        void snac(int family, int command, long reference, byte[] data) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            word(b, family);
            word(b, command);
            word(b, 0);
            word(b, (int) (reference >> 16));
            word(b, (int) reference);
            b.writeBytes(data);
            send(2, b.toByteArray());
        }

        void run() {
            try {
                while (true) {
                    byte[] head = new byte[6];
                    in.readFully(head);
                    byte[] body = new byte[u16(head, 4)];
                    in.readFully(body);
                    if (head[1] == 1)
                        login(body);
                    else if (head[1] == 2 && account != null)
                        handle(u16(body, 0), u16(body, 2), (long) u16(body, 6) << 16 | u16(body, 8),
                               Arrays.copyOfRange(body, (u16(body, 4) & 0x8000) != 0 ? 12 + u16(body, 10) : 10, body.length));
                }
            } catch (IOException e) {
                // connection closed
            }
            if (account != null && account.client == this) {
                account.client = null;
                log("offline " + account.uin);
                for (Account a : accounts.values())
                    if (a.client != null)
                        a.client.snac(3, 0x0C, 0, string(account.uin));
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void login(byte[] body) throws IOException {
            Map<Integer, String> tlv = tlvs(body, 4);
            Account a = accounts.get(tlv.get(1));
            // The whole login happens on this one connection, and the password from TLV 2 is
            // compared as sent. A real OSCAR login first goes through a separate authorisation
            // step, which hands back a cookie and the address of the server to use next.
            int error = a == null ? 4 : !a.password.equals(tlv.get(2)) ? 5 : 0;
            log("login " + tlv.get(1) + (error == 0 ? " ok" : " refused, error " + error));
            if (error != 0) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                word(b, 8);
                word(b, 2);
                word(b, error);
                send(4, b.toByteArray());
                throw new IOException("refused");
            }
            if (a.client != null)
                a.client.socket.close();
            account = a;
            a.client = this;
            a.status = new byte[0];
            // The stub sends SNAC 1/3 with an empty body. A real OSCAR server lists the families
            // it supports in this packet.
            snac(1, 3, 0, new byte[0]);
            for (Account other : accounts.values())
                if (other != a && other.client != null && other.status.length > 0)
                    snac(3, 0x0B, 0, concat(string(other.uin), other.status));
        }

        void handle(int family, int command, long reference, byte[] d) {
            Account a = account;
            switch (family << 8 | command) {
                case 0x11E -> {
                    a.status = d;
                    log("status " + a.uin + " " + u16(d, 0) + " xstatus " + (short) u16(d, 2) + " private " + u16(d, 4));
                    for (Account other : accounts.values())
                        if (other != a && other.client != null)
                            other.client.snac(3, 0x0B, 0, concat(string(a.uin), d));
                }
                case 0x205 -> {
                    String uin = str(d, 0);
                    Account other = accounts.get(uin);
                    String text = other == null || other.client == null || other.status.length < 10 ? "" : str(other.status, 8);
                    log("away message of " + uin + " for " + a.uin + ": " + text);
                    a.client.snac(2, 6, reference, concat(string(uin), string(text)));
                }
                case 0x406 -> {
                    int n = d[10];
                    String to = new String(d, 11, n, StandardCharsets.UTF_8);
                    Account other = accounts.get(to);
                    String text = new String(d, StandardCharsets.UTF_8);
                    int query = text.indexOf("<N><QUERY>");
                    log("message " + a.uin + " -> " + to + " channel " + u16(d, 8)
                        + (query >= 0 ? " xtraz query " + text.substring(query, text.indexOf("</N>") + 4) : "")
                        + (other == null || other.client == null ? " (offline)" : ""));
                    if (other == null || other.client == null) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        word(b, 4);
                        a.client.snac(4, 1, reference, b.toByteArray());
                        return;
                    }
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(d, 0, 10);
                    byte[] from = a.uin.getBytes(StandardCharsets.UTF_8);
                    b.write(from.length);
                    b.writeBytes(from);
                    b.write(d, 11 + n, d.length - 11 - n);
                    other.client.snac(4, 7, 0, b.toByteArray());
                }
                case 0x1308, 0x1309, 0x130A -> {
                    int o = 0;
                    while (o + 10 <= d.length) {
                        String name = str(d, o);
                        o += 2 + u16(d, o);
                        int gid = u16(d, o), iid = u16(d, o + 2), type = u16(d, o + 4);
                        o += 8 + u16(d, o + 6);
                        int code = edit(a, command, type == 1 ? "g" + gid : "b" + iid, name);
                        log("list " + a.uin + " " + (command == 8 ? "add" : command == 9 ? "update" : "delete")
                            + (type == 1 ? " group " + gid : " buddy " + iid + " in group " + gid) + " '" + name + "' -> " + code);
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        word(b, code);
                        a.client.snac(19, 0x0E, reference, b.toByteArray());
                    }
                }
                case 0x1311, 0x1312 -> log("list " + a.uin + (command == 0x11 ? " edit start" : " edit end"));
                case 0x1316 -> {
                    Account other = accounts.get(str(d, 0));
                    boolean removed = other != null && other.list.values().remove(a.uin);
                    log("remove me: " + a.uin + " from the list of " + str(d, 0) + (removed ? "" : " (not there)"));
                }
                case 0x1318 -> {
                    Account other = accounts.get(str(d, 0));
                    log("authorisation request " + a.uin + " -> " + str(d, 0));
                    if (other != null && other.client != null)
                        other.client.snac(19, 0x19, 0, concat(string(a.uin), Arrays.copyOfRange(d, 2 + u16(d, 0), d.length)));
                }
                case 0x1502 -> meta(a, reference, d);
                default -> log("ignored " + family + "/" + command + " from " + a.uin);
            }
        }

        // 0 ok, 2 not found, 3 exists
        int edit(Account a, int command, String key, String name) {
            boolean exists = a.list.containsKey(key) || (command == 8 && key.startsWith("b") && a.list.containsValue(name));
            if (command == 8 && exists)
                return 3;
            if (command != 8 && !exists)
                return 2;
            if (command == 0x0A)
                a.list.remove(key);
            else
                a.list.put(key, name);
            return 0;
        }

        void meta(Account a, long reference, byte[] d) {
            int subtype = u16le(d, 14);
            byte[] payload = Arrays.copyOfRange(d, 16, d.length);
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(subtype);
            r.write(subtype >> 8);
            if (subtype == 3130) {
                a.info = payload;
                log("save info " + a.uin + " " + tlvs(payload, 0).values());
                r.write(10);
                r.write(0);
            } else {
                String uin = tlvs(payload, 0).get(0x11C);
                Account found = accounts.get(uin);
                log((subtype == 0x569 ? "search " : "info ") + uin + " for " + a.uin + (found == null ? ": not found" : ""));
                r.write(found == null ? 50 : 10);
                r.write(found != null && found.auth ? 1 : 0);
                if (found != null) {
                    word(r, 0x11C);
                    r.writeBytes(string(found.uin));
                    r.writeBytes(found.info);
                }
            }
            byte[] p = r.toByteArray();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            word(b, 1);
            word(b, 10 + p.length);
            // little-endian: chunk length, uin, 0x7DA (meta reply), the request's sequence
            long[] le = {8 + p.length, Long.parseLong(a.uin), 0x7DA, u16le(d, 12)};
            int[] widths = {2, 4, 2, 2};
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < widths[i]; k++)
                    b.write((int) (le[i] >> (8 * k)));
            b.writeBytes(p);
            snac(21, 3, reference, b.toByteArray());
        }
    }

    static Map<Integer, String> tlvs(byte[] b, int o) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (; o + 4 <= b.length; o += 4 + u16(b, o + 2))
            m.put(u16(b, o), new String(b, o + 4, u16(b, o + 2), StandardCharsets.UTF_8));
        return m;
    }

    static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
    }

    static int u16le(byte[] b, int o) {
        return (b[o + 1] & 0xFF) << 8 | (b[o] & 0xFF);
    }

    static String str(byte[] b, int o) {
        return new String(b, o + 2, u16(b, o), StandardCharsets.UTF_8);
    }

    static void word(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    static byte[] string(String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        word(b, t.length);
        b.writeBytes(t);
        return b.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
