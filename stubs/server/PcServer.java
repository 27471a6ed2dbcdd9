/*
 * Stand-in for the PC-side server, a host program that is not rebuilt here. It speaks the app's
 * wire protocol (little-endian; see shared/PROJECT.md): registration into a fixed number of device
 * slots, the PC's screen size, input records and disconnect, and prints each thing it receives.
 * For streaming it renders a synthetic PC screen and encodes the region asked for as VP8 frames
 * with Debian's vpxenc.
 *
 * Run: java stubs/server/PcServer.java <port> [<width>x<height>]
 * Tests use it in-process (port 0 takes any free port) and can hand serve() any stream pair,
 * such as a Bluetooth socket's.
 */
package com.daldevan.server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PcServer implements Closeable {
    private static final String[] TOUCH = { "", "down", "move", "up" };

    private final ServerSocket listener;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private final int width, height, slots;
    private int used;
    /** Every line printed, for tests to wait on. */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public PcServer(int port, int width, int height, int slots) throws IOException {
        this.width = width;
        this.height = height;
        this.slots = slots;
        listener = new ServerSocket(port);
        Thread t = new Thread(this::acceptLoop, "pc-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = listener.accept();
                links.add(s);
                Thread t = new Thread(() -> {
                    try (s) {
                        serve(s.getInputStream(), s.getOutputStream());
                    } catch (IOException e) {
                        print("link lost: " + e.getMessage());
                    } finally {
                        links.remove(s);
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    /** Serves one connection: the header, then what its device id and action ask for. */
    public void serve(InputStream is, OutputStream os) throws IOException {
        DataInputStream in = new DataInputStream(is);
        DataOutputStream out = new DataOutputStream(os);
        byte[] head = new byte[5];
        in.readFully(head);
        if (head[0] != 'W' || head[1] != 'C' || head[2] != 'S' || head[3] != 0x65) {
            print("bad header");
            return;
        }
        if (head[4] == 0) {
            boolean accepted;
            synchronized (this) {
                accepted = used < slots;
                if (accepted) used++;
            }
            print(accepted ? "register: accepted" : "register: full");
            out.write(accepted ? 1 : 0);
            out.flush();
            return;
        }
        int action = in.readUnsignedByte();
        switch (action) {
        case 1:
            screen(in, out);
            break;
        case 2:
            input(in);
            break;
        case 3:
            synchronized (this) {
                if (used > 0) used--;
            }
            print("disconnect");
            break;
        default:
            print("unknown action " + action);
        }
    }

    private void screen(DataInputStream in, DataOutputStream out) throws IOException {
        byte[] req = new byte[4];
        in.readFully(req);
        print(String.format("screen: stream=%d quality=%d refresh=%d filter=%d", req[0], req[1], req[2], req[3]));
        boolean stream = req[0] == 1;
        out.write(stream ? 1 : 0);
        out.writeShort(Short.reverseBytes((short) width));
        out.writeShort(Short.reverseBytes((short) height));
        out.flush();
        if (stream) stream(in, out);
    }

    /** The capture loop: a frame of the region asked for, or 0 while the request is the last one sent. */
    private void stream(DataInputStream in, DataOutputStream out) throws IOException {
        String last = null;
        while (true) {
            out.write(0);
            out.flush();
            int[] r = new int[6];
            for (int i = 0; i < 6; i++) r[i] = Short.reverseBytes(in.readShort()) & 0xFFFF;
            String request = String.format("frame: %dx%d region %d,%d %dx%d", r[0], r[1], r[2], r[3], r[4], r[5]);
            print(request);
            if (request.equals(last)) {
                out.writeInt(0);
                continue;
            }
            last = request;
            byte[] frame = encode(render(r[0], r[1], r[2], r[3], r[4], r[5]), r[0], r[1]);
            out.writeInt(Integer.reverseBytes(frame.length));
            out.write(frame);
        }
    }

    /**
     * The stand-in's PC screen, as an I420 picture of fw x fh showing the region rx, ry, rw, rh:
     * brightness rises to the right and the blue difference downwards, so each region differs.
     */
    private byte[] render(int fw, int fh, int rx, int ry, int rw, int rh) {
        int cw = (fw + 1) / 2, ch = (fh + 1) / 2;
        byte[] picture = new byte[fw * fh + 2 * cw * ch];
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                picture[y * fw + x] = (byte) (255L * (rx + (long) x * rw / fw) / width);
            }
        }
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                picture[fw * fh + y * cw + x] = (byte) (255L * (ry + 2L * y * rh / fh) / height);
                picture[fw * fh + cw * ch + y * cw + x] = (byte) 128;
            }
        }
        return picture;
    }

    private void input(DataInputStream in) {
        print("input: open");
        try {
            while (true) {
                int act = in.readUnsignedByte();
                if (act >= 1 && act <= 3) {
                    int id = in.readUnsignedByte();
                    short x = Short.reverseBytes(in.readShort());
                    short y = Short.reverseBytes(in.readShort());
                    int s1 = Short.reverseBytes(in.readShort()) & 0xFFFF;
                    int s2 = Short.reverseBytes(in.readShort()) & 0xFFFF;
                    print(String.format("input: %s id=%d x=%d y=%d size=%d,%d", TOUCH[act], id, x, y, s1, s2));
                } else if (act == 4) {
                    print("input: home");
                } else if (act == 5) {
                    print("input: keep-alive");
                } else {
                    print("input: unknown " + act);
                }
            }
        } catch (IOException end) {
            print("input: closed");
        }
    }

    private void print(String line) {
        System.out.println(line);
        events.add(line);
    }

    /** Waits up to ms for a printed line that starts with prefix; lines before it are dropped. */
    public String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String line = events.poll(left, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) return line;
        }
        return null;
    }

    /** Stops listening and drops every open link. */
    @Override
    public void close() throws IOException {
        listener.close();
        for (Socket s : links) s.close();
    }

    /**
     * One VP8 frame of a w x h I420 picture, from Debian's vpxenc. Its IVF output has a 32-byte
     * file header, then a 12-byte frame header whose first 4 bytes are the frame's size.
     */
    public static byte[] encode(byte[] i420, int w, int h) throws IOException {
        Process p = new ProcessBuilder("vpxenc", "--codec=vp8", "--ivf", "-w", "" + w, "-h", "" + h,
                "--limit=1", "-q", "-y", "--disable-warnings", "--rt", "--cpu-used=16", "--threads=1", "-o", "-", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(i420);
        }
        byte[] ivf = p.getInputStream().readAllBytes();
        if (ivf.length <= 44) throw new IOException("vpxenc gave no frame");
        int len = ByteBuffer.wrap(ivf, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return Arrays.copyOfRange(ivf, 44, 44 + len);
    }

    public static void main(String[] args) throws Exception {
        String[] size = (args.length > 1 ? args[1] : "1920x1080").split("x");
        PcServer server = new PcServer(Integer.parseInt(args[0]), Integer.parseInt(size[0]), Integer.parseInt(size[1]), 4);
        System.out.println("listening on port " + server.getPort() + ", screen " + server.width + "x" + server.height);
        Thread.currentThread().join();
    }
}
