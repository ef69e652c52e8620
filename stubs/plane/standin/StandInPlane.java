/*
 * Stand-in plane. The real plane is a device on its own Wi-Fi network and is not here; this small
 * program plays its side of the app's UDP link on this machine. It is not part of the app.
 *
 *   java stubs/plane/standin/StandInPlane.java [frame.jpg ...]
 *
 * It listens on 127.0.0.1:8800, answers the app's handshake with its version, streams JPEG frames
 * to the app every FRAME_INTERVAL ms while the app keeps talking (generated frames that change
 * from frame to frame, or the given JPEG files in a loop), and prints each control datagram
 * decoded on one line. The datagram layout is the one written down in PlaneController.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class StandInPlane {
    public static final String VERSION = "StandIn-1.0";
    public static final int PORT = 8800;
    static final byte[] HANDSHAKE = "HELLO".getBytes(StandardCharsets.US_ASCII);
    static final int CONTROL_HEADER = 0x66;
    static final int CONTROL_LENGTH = 14;
    static final int NONE = 0xFF;
    static final int FRAME_INTERVAL = 50;
    /**
     * Frames stop when the app has said nothing for this many ms.
     */
    static final int SILENCE = 2000;

    private final DatagramSocket socket;
    private final List<byte[]> frames;
    private final PrintStream out;
    private final Thread listener = thread(this::listen);
    private volatile SocketAddress app;
    private volatile long lastHeard;
    private int frameNumber;

    public StandInPlane(List<byte[]> frames, PrintStream out) throws IOException {
        this.frames = frames;
        this.out = out;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        List<byte[]> frames = new ArrayList<>();
        for (String file : args) frames.add(Files.readAllBytes(Paths.get(file)));
        StandInPlane plane = new StandInPlane(frames, System.out);
        System.out.println("Stand-in plane " + VERSION + " on 127.0.0.1:" + PORT + ", "
                + (frames.isEmpty() ? "generated frames" : frames.size() + " JPEG files"));
        plane.start();
        plane.listener.join();
    }

    /**
     * Listens and streams on threads of its own, until close().
     */
    public void start() {
        listener.start();
        thread(this::stream).start();
    }

    /**
     * Closes the socket; the port is free again when this returns.
     */
    public void close() throws InterruptedException {
        socket.close();
        listener.join();
    }

    private Thread thread(Runnable body) {
        Thread t = new Thread(body, "stand-in plane");
        t.setDaemon(true);
        return t;
    }

    private void listen() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                lastHeard = System.currentTimeMillis();
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (Arrays.equals(data, HANDSHAKE)) {
                    app = packet.getSocketAddress();
                    byte[] version = VERSION.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(version, version.length, app));
                } else if (data.length == CONTROL_LENGTH && (data[0] & 0xFF) == CONTROL_HEADER) {
                    out.println(decode(data));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void stream() {
        while (!socket.isClosed()) {
            try {
                if (app != null && System.currentTimeMillis() - lastHeard < SILENCE) {
                    byte[] frame = frames.isEmpty() ? generateFrame(frameNumber) : frames.get(frameNumber % frames.size());
                    frameNumber++;
                    socket.send(new DatagramPacket(frame, frame.length, app));
                }
                Thread.sleep(FRAME_INTERVAL);
            } catch (IOException | InterruptedException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /**
     * A 320x240 sky-blue JPEG with a white bar that moves and the frame number.
     */
    static byte[] generateFrame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90 + n % 60, 200));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect(n * 8 % 320, 0, 16, 240);
        g.drawString("frame " + n, 10, 20);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    static String decode(byte[] p) {
        int checksum = 0;
        for (int i = 1; i < CONTROL_LENGTH - 1; i++) checksum ^= p[i] & 0xFF;
        int flags = p[9] & 0xFF;
        int action = p[10] & 0xFF;
        int flipType = p[11] & 0xFF;
        return String.format("throttle=%d yaw=%d pitch=%d roll=%d trim_yaw=%d trim_pitch=%d trim_roll=%d"
                        + " speed=%d headless=%d light=%d althold=%d return=%d sticks=%d action=%s flip=%s checksum=%s",
                p[1] & 0xFF, p[2] & 0xFF, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF, p[6] & 0xFF, p[7] & 0xFF, p[8] & 0xFF,
                flags & 1, flags >> 1 & 1, flags >> 2 & 1, flags >> 3 & 1, flags >> 4 & 1,
                action == NONE ? "-" : String.valueOf(action),
                flipType == NONE ? "-" : flipType + "/" + (p[12] & 0xFF),
                checksum == (p[CONTROL_LENGTH - 1] & 0xFF) ? "ok" : "bad");
    }
}
