/*
 * Stand-in for the game console device (not the device itself): a small program that plays one
 * console inside the test LAN, for tests and examples. UDP 987: answers the search datagram with
 * the console's text fields, wakes from standby on a WAKEUP datagram, counts LAUNCH datagrams.
 * TCP 997: the second-screen protocol as the library's packet classes and cipher streams define
 * it (hello and seed, RSA-OAEP session key, then AES/CBC; login with PIN and pass code rules,
 * app info, client/server status, boot and boot2, keyboard, standby, logout, bye, comment
 * viewer). It holds the private half of the key whose public half LoginProcessor carries.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One console on one address of the test LAN (a /24 on veth0). Several may run in one JVM, each
 * on its own address (see addAddress). Its name, host id, running app, standby state, PIN, pass
 * code and installed titles are set by the test; setSilent makes it ignore every request.
 */
public final class ConsoleStandIn implements Closeable {

    public static final int UDP_PORT = 987;
    public static final int TCP_PORT = 997;

    /** Error codes the console answers with (low bits of the library's ERROR_DETAIL codes). */
    public static final int ERROR_NOT_AUTHENTICATED = 0x0B;
    public static final int ERROR_NO_SUCH_GAME = 0x0C;
    public static final int ERROR_INVALID_PARAMETER = 0x0E;
    public static final int ERROR_OSK_USED_BY_ANOTHER_USER = 0x13;
    public static final int ERROR_PIN_IS_NEEDED = 0x14;
    public static final int ERROR_NO_LOCAL_ACCOUNT = 0x15;
    public static final int ERROR_PASSCODE_IS_NEEDED = 0x16;
    public static final int ERROR_PIN_IS_UNMATCHED = 0x17;
    public static final int ERROR_PASSCODE_IS_UNMATCHED = 0x18;
    public static final int ERROR_ALREADY_LOGGED_OUT = 0x1B;
    /** Boot answers: started, already running, confirm closing the running title. */
    public static final int BOOT_STARTED = 0;
    public static final int BOOT_ALREADY_RUNNING = 10;
    public static final int BOOT_CONFIRM = 31;

    private static final int HELLO = 1868784496;
    private static final int BYE = 4, LOGIN_REQUEST = 6, LOGIN_RESULT = 7, BOOT_REQUEST = 10,
            BOOT_RESULT = 11, OSK_START_REQUEST = 12, OSK_START_RESULT = 13, OSK_CHANGE_STRINGS = 14,
            OSK_CONTROL = 16, SERVER_STATUS = 18, CLIENT_STATUS = 20, HTTPD_STATUS = 22,
            SCREEN_STATUS = 24, STANDBY_REQUEST = 26, STANDBY_RESULT = 27, REMOTE_CONTROL_STATUS = 28,
            SESSION_KEY = 32, LOGOUT_REQUEST = 34, LOGOUT_RESULT = 35, BOOT_REQUEST2 = 36,
            BOOT_RESULT2 = 37, BOOT_DIALOG_CANCEL2 = 38, APP_INFO = 40, COMMENT_VIEWER_START = 42,
            COMMENT_VIEWER_START_RESULT = 43, COMMENT_VIEWER_NEW_COMMENT = 44,
            COMMENT_VIEWER_NEW_COMMENT_HALF = 46, COMMENT_VIEWER_EVENT = 48;
    private static final int SERVER_VERSION = 0x00020000;
    private static final int COMMENT_HALF_LENGTH = 60;
    private static final int STANDBY_DELAY_MS = 1000;
    private static final int LATENCY_MS = 50;

    /** PKCS#8 private key of the console; the public half is in LoginProcessor. */
    private static final String PRIVATE_KEY = ""
            + "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDD8l3b2XnXBYGfjxewoPYtIeJkY/EmSvCh8Y9aWNkQtNlK"
            + "ebD0daecCxU39Eh/Yr/PyM89i+R6XqqW2LbKpZtyFU8dWXIoGEeEJjfZ63tcwNfzJEiFR922R3DlEMdfeZDwy/slkDwHmBNZ"
            + "yuXY+SsZsk9PqyfDKxergokZZoaH+9srars3UrJ1rpwlhVkC8aDZE2PRQ53h5GjqyvYuPsTWLySpG867rI/xjoxCnqaGZD5Y"
            + "O/ISw8rEicxDl4GYcTsBfbIjCzXLzCrgZpcG2R1smoDvyzR+VpoXJyHxc3d4S2UR3AEEXGHgRZsTG/rmAMWMfYbDjvSpTWMh"
            + "2xC867fXAgMBAAECggEAKUbNgcn6shJtX1zHy0PlB9Xa+HXbL0tbDGoz3f7YXv4RxfADmEOOlr747cwOV5NIP6+YBGmLLEHz"
            + "4ontW5vuNmaJv29/rjWLHynj2wqRdpUDCKuMgVMFv+elvwM9VH3py+fUVHHhS2I8NU6aA45dh3C551jxK9pQhqcdVVX1IgDL"
            + "zEMucWCiVDWZcJcNcfX+1rHvbnD6s9O3I/DU4RaEWIRpdOWN0gl1JxOYMjXAzB/k1kpJAdiVHCCFuEj+pI5pfp1X0H85o1VT"
            + "FYFc7mDU/3qZs+N2003/O+gP5J8e0WavGF9hm1m1dSBe7Pl0DavXxmr01lLzMQ8E0CP2OZk3MQKBgQD0qq2+r9Y45plmFArh"
            + "+qJZmTDZzltim3jM9VclJzHGrKhH+1weZMRr5jzpXBq9YXyU5FxUQXmLuG69AeNq92c+e5SkhZeIu/u8J5y1UMuXd74adz5z"
            + "BAbU+IT7XAj3MPxpQoXr4iFpletSoIjiTaUHrpizKKqWdw7a+0M4IBYYMQKBgQDNBfQ0ZjMTlS9YY3MHR+L4bXWYPIOAYWJF"
            + "87D5y+sBDek3YxC4G4HhS/5TScwXK8WNWycpEPdXAFsl8FAThaikaff0PdBaZP5iaYaui60qRcEhAf1rzXaUmlI7j+FuDNBE"
            + "kEoTfQM9z/0HEQ60lrD+4lcHvmNQuXCXiey4sszWhwKBgQDl9h5D4kV5SdTYivIHoGlDyaaOsVRXhEWwbtCvzP0N/W5V6b2V"
            + "m6S6vbZ2p+lCIwTTdSgK0VeKqZj78XBtM4hIxCLb1+yryfQ7zweNrBkPjq6RdY6u0BQTzFpBXynWHKbB0JLLOMmq0gxSpyzB"
            + "d7UrWUGQ8yITNmgyDoQJlq7toQKBgQCGlcr5/sC2sS70OcxP0jvHUqtoNQkp5EOLoe3h/J+XAJfAmRJnmP8Ic0dPS1ljOIOl"
            + "SFoLliyXew9ad0dJmWrcCwgO1+kG/dcTqSwVNnGFF2cxEMpX0vdtk2Q53zhfcp/g8kr+Qgk3sWnrEqJxn54uo0v4NF2jpyen"
            + "Ao5XrF/UzwKBgHWAWdLveXTnmwkP1hh8laLPpwkZVUt4fQOXE+KZroO6T5eZQqM/Hg2MLGC3WBNZhTGGWYh1l+ZB88ylrVdQ"
            + "L65PKDwSYhcUkdImYDPhn07FK/AH7umgS8INiv/pvCtFOAo/UbAhq7W3oFFb0F7AryMtzHFEWrsKbL28o+RDBeub";

    private final String address;
    private final DatagramSocket unicast;
    private final DatagramSocket broadcast;
    private final ServerSocket server;
    private final List<Thread> threads = new ArrayList<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final PrivateKey privateKey;

    private volatile String hostId;
    private volatile String name;
    private volatile String systemVersion = "07020001";
    private volatile String runningAppTitleId = null;
    private volatile String runningAppName = null;
    private volatile boolean standby = false;
    private volatile String pin = "";
    private volatile String passCode = "";
    private volatile boolean silent = false;
    private volatile boolean closed = false;
    private final Map<String, String> titles = new ConcurrentHashMap<>();
    private final Set<String> registeredUsers = ConcurrentHashMap.newKeySet();

    // console-side state seen by tests
    private volatile int wakeupCount = 0;
    private volatile int launchCount = 0;
    private volatile String appInfo = null;
    private volatile int pendingDialogId = 0;
    private volatile String pendingBootTitleId = null;
    private volatile boolean keyboardOpen = false;
    private volatile String keyboardText = "";
    private volatile int keyboardMaxLength = 0;
    private volatile String committedText = null;
    private volatile Connection keyboardHolder = null;
    private volatile boolean commentViewerOnAir = false;
    private final List<String> receivedComments = new CopyOnWriteArrayList<>();

    /**
     * Starts a running console on address (already on veth0), answering at once.
     */
    public ConsoleStandIn(String address, String hostId, String name) throws IOException {
        this.address = address;
        this.hostId = hostId;
        this.name = name;
        try {
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        InetAddress own = InetAddress.getByName(address);
        byte[] b = own.getAddress();
        b[3] = (byte) 255;
        unicast = new DatagramSocket(new InetSocketAddress(own, UDP_PORT));
        broadcast = new DatagramSocket(null);
        broadcast.setReuseAddress(true);
        broadcast.bind(new InetSocketAddress(InetAddress.getByAddress(b), UDP_PORT));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(own, TCP_PORT));
        start(() -> udpLoop(unicast));
        start(() -> udpLoop(broadcast));
        start(this::acceptLoop);
    }

    /**
     * Adds address (/24) to veth0 of the test LAN unless it is there; the test JVM runs as root in
     * its own network namespace.
     */
    public static void addAddress(String address) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ip", "addr", "add", address + "/24", "dev", "veth0")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 && !out.contains("exists") && !out.contains("already assigned")) {
            throw new IOException("ip addr add " + address + ": " + out);
        }
    }

    // ---- settings ----
    public String getAddress()                       { return address; }
    public void setName(String name)                 { this.name = name; }
    public void setHostId(String hostId)             { this.hostId = hostId; }
    public void setSystemVersion(String version)     { this.systemVersion = version; }
    /** Null or empty pin / pass code: none asked. */
    public void setPin(String pin)                   { this.pin = (pin == null) ? "" : pin; }
    public void setPassCode(String passCode)         { this.passCode = (passCode == null) ? "" : passCode; }
    public void setSilent(boolean silent)            { this.silent = silent; }
    public boolean isStandby()                       { return standby; }
    public void installTitle(String titleId, String titleName) { titles.put(titleId, titleName); }
    public String getRunningAppTitleId()             { return runningAppTitleId; }

    /** Runs the title (null: none, the home screen), as if started on the console itself. */
    public void setRunningApp(String titleId, String titleName) {
        runningAppTitleId = titleId;
        runningAppName = titleName;
    }

    /** Standby closes every connection and the running app; leaving it needs nothing more. */
    public void setStandby(boolean standby) {
        this.standby = standby;
        if (standby) {
            setRunningApp(null, null);
            closeConnections();
        }
    }

    public int getWakeupCount()          { return wakeupCount; }
    public int getLaunchCount()          { return launchCount; }
    /** "package/version" of the last app info, or null. */
    public String getAppInfo()           { return appInfo; }
    public List<String> getReceivedComments() { return receivedComments; }

    // ---- the console's own keyboard ----
    /** A game on the console opens its keyboard with text; clients may take it over. */
    public void openKeyboard(String text, int maxLength) {
        keyboardText = text;
        keyboardMaxLength = maxLength;
        committedText = null;
        keyboardOpen = true;
    }

    public boolean isKeyboardOpen()      { return keyboardOpen; }
    public String getKeyboardText()      { return keyboardText; }
    /** The text the keyboard was closed with by a return, or null. */
    public String getCommittedText()     { return committedText; }

    /** Typing on the console itself; the client holding the keyboard is told. */
    public void typeOnConsole(String text) {
        keyboardText = text;
        Connection holder = keyboardHolder;
        if (holder != null) {
            holder.send(packet(OSK_CHANGE_STRINGS, text));
        }
    }

    /** Closing the keyboard on the console itself (a cancel); the holder is told. */
    public void closeKeyboardOnConsole() {
        Connection holder = keyboardHolder;
        keyboardOpen = false;
        keyboardHolder = null;
        if (holder != null) {
            holder.send(packet(OSK_CONTROL, 1));
        }
    }

    // ---- comment viewer ----
    public void setCommentViewerOnAir(boolean onAir) {
        commentViewerOnAir = onAir;
        if (!onAir) {
            for (Connection c : connections) {
                if (c.commentViewer) {
                    c.commentViewer = false;
                    c.send(packet(COMMENT_VIEWER_EVENT, 0));
                }
            }
        }
    }

    /** A viewer's comment reaches every client that started the comment viewer. */
    public void postComment(String user, String comment) {
        for (Connection c : connections) {
            if (c.commentViewer) {
                if (comment.length() > COMMENT_HALF_LENGTH) {
                    c.send(packet(COMMENT_VIEWER_NEW_COMMENT_HALF, user, comment.substring(0, COMMENT_HALF_LENGTH)));
                } else {
                    c.send(packet(COMMENT_VIEWER_NEW_COMMENT, user, comment));
                }
            }
        }
    }

    /** The console drops every TCP connection. */
    public void closeConnections() {
        for (Connection c : connections) {
            c.close();
        }
    }

    @Override
    public void close() {
        closed = true;
        unicast.close();
        broadcast.close();
        try {
            server.close();
        } catch (IOException e) {
            // closing
        }
        closeConnections();
        List<Thread> all;
        synchronized (threads) {
            all = new ArrayList<>(threads);
        }
        for (Thread t : all) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void start(Runnable r) {
        Thread t = new Thread(r, "console-" + address);
        t.setDaemon(true);
        synchronized (threads) {
            threads.add(t);
        }
        t.start();
    }

    // ---- UDP 987 ----
    private void udpLoop(DatagramSocket socket) {
        byte[] buf = new byte[1024];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (silent) {
                    continue;
                }
                if (text.startsWith("SRCH * HTTP/1.1")) {
                    byte[] reply = searchReply().getBytes(StandardCharsets.UTF_8);
                    unicast.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } else if (text.startsWith("WAKEUP * HTTP/1.1")) {
                    wakeupCount++;
                    if (!field(text, "user-credential:").isEmpty()) {
                        standby = false;
                    }
                } else if (text.startsWith("LAUNCH * HTTP/1.1")) {
                    launchCount++;
                }
            } catch (IOException e) {
                // socket closed, or a bad datagram
            }
        }
    }

    private static String field(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.startsWith(key)) {
                return line.substring(key.length()).trim();
            }
        }
        return "";
    }

    private String searchReply() {
        StringBuilder s = new StringBuilder(standby ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n");
        s.append("host-id:").append(hostId).append('\n');
        s.append("host-name:").append(name).append('\n');
        s.append("host-request-port:").append(TCP_PORT).append('\n');
        String titleId = runningAppTitleId;
        if (!standby && titleId != null) {
            s.append("running-app-name:").append(runningAppName).append('\n');
            s.append("running-app-titleid:").append(titleId).append('\n');
        }
        s.append("device-discovery-protocol-version:00020020\n");
        s.append("system-version:").append(systemVersion).append('\n');
        return s.toString();
    }

    // ---- TCP 997 ----
    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                if (standby) {
                    s.close();
                    continue;
                }
                Connection c = new Connection(s);
                connections.add(c);
                start(c::run);
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private static byte[] packet(int id, Object... fields) {
        ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        b.position(8);
        for (Object f : fields) {
            if (f instanceof Integer) {
                b.putInt((Integer) f);
            } else if (f instanceof byte[]) {
                b.put((byte[]) f);
            } else {
                byte[] s = (f == null) ? new byte[0] : f.toString().getBytes(StandardCharsets.UTF_8);
                b.putInt(s.length).put(s);
            }
        }
        int size = b.position();
        b.putInt(0, size).putInt(4, id);
        return Arrays.copyOf(b.array(), size);
    }

    private static String string(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private static List<String> strings(ByteBuffer b) {
        int n = b.getInt();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(string(b));
        }
        return list;
    }

    /** The installed title whose id starts like one of the ids (first 9 characters), or null. */
    private String findTitle(List<String> ids) {
        for (String id : ids) {
            for (String installed : titles.keySet()) {
                if (id.length() >= 9 && installed.startsWith(id.substring(0, 9))) {
                    return installed;
                }
            }
        }
        return null;
    }

    /** One client link. */
    private final class Connection {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private Cipher sendCipher = null;
        private Cipher recvCipher = null;
        private boolean loggedIn = false;
        private String userId = "";
        volatile boolean commentViewer = false;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] data) {
            try {
                if (sendCipher != null) {
                    out.write(sendCipher.update(Arrays.copyOf(data, (data.length + 15) / 16 * 16)));
                } else {
                    out.write(data);
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            if (keyboardHolder == this) {
                keyboardHolder = null;
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        /** One whole packet, decrypted once the session key is in. */
        ByteBuffer read() throws IOException {
            byte[] head = new byte[recvCipher != null ? 16 : 4];
            in.readFully(head);
            if (recvCipher != null) {
                head = recvCipher.update(head);
            }
            int size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            if (size < 8 || size > 65536) {
                throw new IOException("bad size " + size);
            }
            byte[] rest = new byte[(recvCipher != null ? (size + 15) / 16 * 16 : size) - head.length];
            in.readFully(rest);
            if (recvCipher != null && rest.length > 0) {
                rest = recvCipher.update(rest);
            }
            byte[] all = Arrays.copyOf(head, head.length + rest.length);
            System.arraycopy(rest, 0, all, head.length, rest.length);
            ByteBuffer b = ByteBuffer.wrap(all, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            b.position(8);
            return b;
        }

        void run() {
            try {
                byte[] seed = new byte[16];
                random.nextBytes(seed);
                while (!closed) {
                    ByteBuffer p = read();
                    int id = p.getInt(4);
                    if (silent) {
                        continue;
                    }
                    if (!handle(id, p, seed)) {
                        break;
                    }
                }
            } catch (Exception e) {
                // link closed or broken
            }
            close();
        }

        /** @return false when the link ends */
        boolean handle(int id, ByteBuffer p, byte[] seed) throws Exception {
            // a console on a real network answers after some time; the library sets its wait
            // states just after sending, which an instant answer could outrun
            Thread.sleep(LATENCY_MS);
            switch (id) {
            case HELLO:
                send(packet(HELLO, SERVER_VERSION, 0, seed));
                break;
            case SESSION_KEY: {
                byte[] key = new byte[p.getInt()];
                p.get(key);
                byte[] echo = new byte[16];
                p.get(echo);
                if (!Arrays.equals(echo, seed)) {
                    return false;
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] localKey = rsa.doFinal(key);
                sendCipher = aes(Cipher.ENCRYPT_MODE, seed, localKey);
                recvCipher = aes(Cipher.DECRYPT_MODE, seed, localKey);
                break;
            }
            case LOGIN_REQUEST:
                login(p);
                break;
            case LOGOUT_REQUEST:
                send(packet(LOGOUT_RESULT, loggedIn ? 0 : ERROR_ALREADY_LOGGED_OUT));
                loggedIn = false;
                break;
            case APP_INFO:
                appInfo = string(p) + "/" + string(p);
                break;
            case CLIENT_STATUS:
                send(packet(SERVER_STATUS, (keyboardOpen ? 1 : 0) | (commentViewerOnAir ? 2 : 0)));
                break;
            case REMOTE_CONTROL_STATUS:
                send(packet(SCREEN_STATUS, runningAppTitleId == null ? 0 : 1));
                break;
            case BOOT_REQUEST:
                send(packet(BOOT_RESULT, boot(0, strings(p), false)[0]));
                break;
            case BOOT_REQUEST2: {
                int dialogId = p.getInt();
                p.getInt();
                Object[] r = boot(dialogId, strings(p), true);
                send(packet(BOOT_RESULT2, r));
                break;
            }
            case BOOT_DIALOG_CANCEL2:
                if (p.getInt() == pendingDialogId) {
                    pendingDialogId = 0;
                    pendingBootTitleId = null;
                }
                break;
            case OSK_START_REQUEST:
                if (!loggedIn) {
                    send(packet(OSK_START_RESULT, ERROR_NOT_AUTHENTICATED, 0, ""));
                } else if (!keyboardOpen) {
                    send(packet(OSK_START_RESULT, ERROR_INVALID_PARAMETER, 0, ""));
                } else if (keyboardHolder != null && keyboardHolder != this) {
                    send(packet(OSK_START_RESULT, ERROR_OSK_USED_BY_ANOTHER_USER, 0, ""));
                } else {
                    keyboardHolder = this;
                    send(packet(OSK_START_RESULT, 0, keyboardMaxLength, keyboardText));
                }
                break;
            case OSK_CHANGE_STRINGS:
                if (keyboardHolder == this) {
                    String text = string(p);
                    keyboardText = text.length() > keyboardMaxLength ? text.substring(0, keyboardMaxLength) : text;
                }
                break;
            case OSK_CONTROL:
                if (keyboardHolder == this) {
                    if (p.getInt() == 0) {
                        committedText = keyboardText;
                    }
                    keyboardHolder = null;
                    keyboardOpen = false;
                }
                break;
            case STANDBY_REQUEST:
                if (!loggedIn) {
                    send(packet(STANDBY_RESULT, ERROR_NOT_AUTHENTICATED));
                    break;
                }
                send(packet(STANDBY_RESULT, 0));
                // like a console, it takes a moment to go to rest, then drops its links
                start(() -> {
                    try {
                        Thread.sleep(STANDBY_DELAY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    setStandby(true);
                });
                break;
            case COMMENT_VIEWER_START:
                commentViewer = loggedIn && commentViewerOnAir;
                send(packet(COMMENT_VIEWER_START_RESULT, !loggedIn ? ERROR_NOT_AUTHENTICATED
                        : commentViewerOnAir ? 0 : ERROR_INVALID_PARAMETER));
                break;
            case COMMENT_VIEWER_NEW_COMMENT:
                string(p);
                if (commentViewer) {
                    receivedComments.add(userId + ":" + string(p));
                }
                break;
            case COMMENT_VIEWER_EVENT:
                if (p.getInt() == 0) {
                    commentViewer = false;
                }
                break;
            case BYE:
                return false;
            default:
                break;
            }
            return true;
        }

        private Cipher aes(int mode, byte[] key, byte[] iv) throws Exception {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c;
        }

        /** PIN first (once per user: a right PIN registers the user), then the pass code. */
        private void login(ByteBuffer p) {
            p.getInt();
            String user = string(p);
            string(p);
            string(p);
            string(p);
            String givenPassCode = string(p);
            String givenPin = string(p);
            int result = 0;
            if (user.isEmpty()) {
                result = ERROR_NO_LOCAL_ACCOUNT;
            } else if (!pin.isEmpty() && !registeredUsers.contains(user)) {
                if (givenPin.isEmpty()) {
                    result = ERROR_PIN_IS_NEEDED;
                } else if (!givenPin.equals(pin)) {
                    result = ERROR_PIN_IS_UNMATCHED;
                } else {
                    registeredUsers.add(user);
                }
            }
            if (result == 0 && !passCode.isEmpty()) {
                if (givenPassCode.isEmpty()) {
                    result = ERROR_PASSCODE_IS_NEEDED;
                } else if (!givenPassCode.equals(passCode)) {
                    result = ERROR_PASSCODE_IS_UNMATCHED;
                }
            }
            loggedIn = (result == 0);
            userId = user;
            send(packet(LOGIN_RESULT, result, 0));
            if (loggedIn) {
                // second-screen web server off; language 1, other display settings default
                send(packet(HTTPD_STATUS, 0, 0, 0, 0, 1, 0, 0, 0, 0));
            }
        }

        /**
         * @return the fields of a boot result 2 (the first alone for a boot result)
         */
        private Object[] boot(int dialogId, List<String> ids, boolean confirm) {
            if (!loggedIn) {
                return new Object[] {ERROR_NOT_AUTHENTICATED, 0, 0, "", "", "", ""};
            }
            String titleId = findTitle(ids);
            if (titleId == null) {
                return new Object[] {ERROR_NO_SUCH_GAME, 0, 0, "", "", "", ""};
            }
            String titleName = titles.get(titleId);
            if (titleId.equals(runningAppTitleId)) {
                return new Object[] {BOOT_ALREADY_RUNNING, 0, 0, "", "", titleId, titleName};
            }
            if (confirm && runningAppTitleId != null) {
                if (dialogId == 0) {
                    pendingDialogId = 1 + random.nextInt(0x7ffffffe);
                    pendingBootTitleId = titleId;
                    return new Object[] {BOOT_CONFIRM, 1, pendingDialogId, runningAppName, "", titleId, titleName};
                }
                if (dialogId != pendingDialogId || !titleId.equals(pendingBootTitleId)) {
                    return new Object[] {ERROR_INVALID_PARAMETER, 0, 0, "", "", titleId, titleName};
                }
            }
            pendingDialogId = 0;
            pendingBootTitleId = null;
            setRunningApp(titleId, titleName);
            return new Object[] {BOOT_STARTED, 0, 0, "", "", titleId, titleName};
        }
    }
}
