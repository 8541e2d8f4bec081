/*
 * Stand-in for the desktop server that the apps control (see README.md): a small working server on loopback. It
 * answers discovery, connect, PIN, version and screenshot requests as the apps expect, and prints every command it
 * receives, decoded into words. It moves no real mouse and presses no real key.
 */
package desktopserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class DesktopServer {

    public static final int PORT_TCP = 1925;
    public static final int PORT_UDP = 1926;
    public static final int PORT_APP = 1927;
    /** The width of this server's screen in pixels; a screenshot is never wider. */
    public static final int SCREEN_WIDTH = 640;

    private static final String[] MEDIA = {"play", "stop", "previous", "next", "volume up", "volume down", "mute",
            "launch player"};
    private static final String[] ACTIONS = {"up", "down", "click", "process"};
    private static final String[] BUTTONS = {"cursor", "pointers", "pad", "left", "right", "presenter"};

    private final String name;
    private final String pin;
    private volatile int version = 20;
    private final List<String> received = new ArrayList<>();
    private final Set<InetAddress> authorized = new HashSet<>();
    private ServerSocket tcp;
    private DatagramSocket udp;
    private volatile boolean running;
    private int cursorX = 16383;
    private int cursorY = 16383;

    /** A server with this name; with a PIN, it asks each connecting app for it. */
    public DesktopServer(String name, String pin) {
        this.name = name;
        this.pin = pin;
    }

    public static void main(String[] args) throws Exception {
        DesktopServer server = new DesktopServer(args.length > 0 ? args[0] : "Desktop", args.length > 1 ? args[1] : null);
        if (args.length > 2) {
            server.setVersion(Integer.parseInt(args[2]));
        }
        server.start();
        System.out.println("Desktop server \"" + server.name + "\" listening on 127.0.0.1, TCP " + PORT_TCP + ", UDP "
                + PORT_UDP + (server.pin != null ? ", PIN " + server.pin : ""));
        Thread.currentThread().join();
    }

    public DesktopServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new java.net.InetSocketAddress(loopback, PORT_TCP));
        udp = new DatagramSocket(new java.net.InetSocketAddress(loopback, PORT_UDP));
        running = true;
        thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try (Socket client = tcp.accept()) {
                        handle(readAll(client.getInputStream()), client.getInetAddress());
                    } catch (IOException ex) {
                        if (running) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65536];
                while (running) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        handle(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress());
                    } catch (IOException ex) {
                        if (running) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        return this;
    }

    public void stop() {
        running = false;
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** What the server has received so far, decoded into words, oldest first. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits until a received command, decoded, starts with the prefix; false after the timeout. */
    public boolean awaitReceived(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (String line : received) {
                    if (line.startsWith(prefix)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
        }
    }

    void handle(byte[] data, InetAddress sender) throws IOException {
        if (data.length == 0) {
            return;
        }
        String line = decode(data);
        System.out.println("[desktop server] " + line);
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
        if (data[0] != 0x7F || data.length < 3) {
            return;
        }
        int group = data[1], sub = data[2];
        if (group == 10 && sub == 0) {
            reply(sender, concat(new byte[]{0x7F, 19, 2}, utf8(name)));
        } else if (group == 10 && sub == 2) {
            boolean connected = pin == null || authorized.contains(sender);
            reply(sender, connected ? new byte[]{0x7F, 10, 2} : concat(new byte[]{0x7F, 10, 1}, utf8(name)));
        } else if (group == 10 && sub == 3) {
            authorized.remove(sender);
        } else if (group == 17 && sub == 0 && pin != null) {
            boolean right = pin.equals(text(data, 3));
            if (right) {
                authorized.add(sender);
            }
            reply(sender, new byte[]{0x7F, 10, (byte) (right ? 2 : 3)});
        } else if (group == 19 && sub == 1) {
            reply(sender, new byte[]{0x7F, 19, 1, (byte) version});
        } else if (group == 19 && sub == 5 && data.length >= 5) {
            reply(sender, concat(new byte[]{0x7F, 19, 5, data[3]}, screenshot(Math.min(SCREEN_WIDTH, Math.max(1, data[3]) * 100))));
        } else if (group == 20 && (sub == 0 || sub == 5) && data.length >= 7) {
            cursorX = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
            cursorY = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        }
    }

    /**
     * Sends one command to the app: a connection of its own to the app's port, which the app closes once it has read
     * the command. The app opens its port anew after each command and drops connections that wait meanwhile, so a
     * refused or dropped connection is tried again for a while. Replies go out one at a time.
     */
    private synchronized void reply(InetAddress app, byte[] data) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try (Socket socket = new Socket(app, PORT_APP)) {
                socket.getOutputStream().write(data);
                socket.shutdownOutput();
                socket.setSoTimeout(10000);
                while (socket.getInputStream().read() >= 0) {
                }
                return;
            } catch (java.net.SocketException lost) {
                if (attempt == 40) {
                    throw lost;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw lost;
                }
            }
        }
    }

    static String decode(byte[] data) {
        int group = data.length > 1 ? data[1] : -1;
        int sub = data.length > 2 ? data[2] : -1;
        if (data[0] == (byte) 0x80 && group == 20 && sub >= 0 && sub < MEDIA.length) {
            return "media " + MEDIA[sub];
        }
        if (data[0] == (byte) 0x80 && group == 27) {
            return sub == 2 ? "next screen" : "screen request " + sub;
        }
        if (data[0] != 0x7F) {
            return "unknown " + hex(data, 0);
        }
        switch (group) {
            case 10:
                return sub == 0 ? "reachable check from " + text(data, 3)
                        : sub == 2 ? "connect from " + text(data, 3) : sub == 3 ? "disconnect" : "connection " + hex(data, 2);
            case 17:
                String[] info = {"pin", "app version", "app name", "os", "", "device name"};
                return sub >= 0 && sub < info.length ? info[sub] + " \"" + text(data, 3) + "\"" : "info " + hex(data, 2);
            case 18:
                return "open \"" + text(data, 3) + "\"";
            case 19:
                return sub == 1 ? "get server version" : sub == 5 && data.length >= 5
                        ? "get screenshot width " + data[3] * 100 + " quality " + data[4]
                        : sub == 7 ? "get full screenshot" : "get " + hex(data, 2);
            case 20:
                if (sub == 1 && data.length >= 7) {
                    StringBuilder pointers = new StringBuilder("mouse pointers down " + number(data, 3) + " move " + number(data, 5));
                    for (int i = 7; i + 3 < data.length; i += 4) {
                        pointers.append(" (").append(number(data, i)).append(",").append(number(data, i + 2)).append(")");
                    }
                    return pointers.toString();
                }
                if ((sub == 0 || sub == 5) && data.length >= 7) {
                    return "mouse " + BUTTONS[sub] + " " + number(data, 3) + "," + number(data, 5);
                }
                if (sub >= 2 && sub <= 4 && data.length >= 4 && data[3] >= 0 && data[3] < ACTIONS.length) {
                    return "mouse " + BUTTONS[sub] + " " + ACTIONS[data[3]];
                }
                return "mouse " + hex(data, 2);
            case 21:
                if (sub == 1) {
                    return "keyboard text \"" + text(data, 3) + "\"";
                }
                if (sub == 2 && data.length >= 8 && data[3] >= 0 && data[3] < 3) {
                    return "keyboard key " + ByteBuffer.wrap(data, 4, 4).getInt() + " " + ACTIONS[data[3]];
                }
                return "keyboard " + hex(data, 2);
            case 22:
                if (sub >= 2 && sub <= 4 && data.length >= 4 && data[3] >= 0 && data[3] < ACTIONS.length) {
                    return "presenter " + BUTTONS[sub] + " " + ACTIONS[data[3]];
                }
                return sub == 0 ? "speech \"" + text(data, 3) + "\"" : "presenter " + hex(data, 2);
            default:
                return "unknown " + hex(data, 0);
        }
    }

    /** A picture of what the server has received: the cursor as a white square on a blue screen, 16:9. */
    byte[] screenshot(int width) throws IOException {
        int height = width * 9 / 16;
        int size = Math.max(4, width / 25);
        int left = (int) ((long) cursorX * width / 32768), top = (int) ((long) cursorY * height / 32768);
        int shade;
        synchronized (received) {
            shade = 40 + received.size() % 40;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            for (int x = 0; x < width; x++) {
                boolean cursor = x >= left && x < left + size && y >= top && y < top + size;
                pixels.write(cursor ? 255 : shade);
                pixels.write(cursor ? 255 : shade + 50);
                pixels.write(cursor ? 255 : 200);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            pixels.writeTo(deflater);
        }
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "desktop-server");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static int number(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static String text(byte[] data, int offset) {
        return data.length > offset ? new String(data, offset, data.length - offset, StandardCharsets.UTF_8) : "";
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] data, int offset) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < data.length; i++) {
            hex.append(String.format("%02X", data[i])).append(i + 1 < data.length ? " " : "");
        }
        return hex.toString();
    }

    private static byte[] concat(byte[] one, byte[] two) {
        byte[] result = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, result, one.length, two.length);
        return result;
    }
}
