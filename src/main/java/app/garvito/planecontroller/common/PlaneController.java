/*
 * Runs the UDP link to the plane and turns the control screen's events into control datagrams.
 * handshake() opens the socket and starts a sender thread and a receiver thread. The receiver
 * treats the first non-JPEG reply as the plane's answer, which sets planeReady and switches the
 * sender from handshakes to control packets. JPEG datagrams go to onFrame, which keeps the newest
 * one in a pooled buffer, records it and shows it. ControlUIManager callbacks change the stick and
 * mode fields under this object's lock, and buildControlPacket reads them under the same lock; the
 * calls go constructor, handshake, resume/pause, then stop.
 */
package app.garvito.planecontroller.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.cv.HandRecognizer;
import app.garvito.planecontroller.util.FileUtil;
import app.garvito.planecontroller.util.MjpegAvi;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The link to the plane over UDP, and the listener of the control screen's UI.
 * <p>
 * One socket: the app sends to the plane's PLANE_PORT, and the plane answers to where that came
 * from. The app repeats HANDSHAKE about once a second until the plane answers with its version
 * text; from then on the plane sends its camera's JPEG frames, one per datagram, and while the
 * screen is resumed the app sends a control datagram every CONTROL_INTERVAL ms:
 * <pre>
 *  0     CONTROL_HEADER
 *  1..4  throttle, yaw, pitch, roll: 0..255, 128 centre
 *  5..7  yaw, pitch, roll trim: 1..47, 24 centre
 *  8     speed 0..2
 *  9     flags: bit 0 headless, 1 light, 2 altitude hold, 3 one-key return, 4 sticks on
 *  10    action (0 flip armed, 3 take off, 4 land, 5 stop, 6 gyro calibrate), NONE when none
 *  11    flip type (0 sideways, 1 forward/back), NONE when none
 *  12    flip direction: 0 or 255
 *  13    checksum: XOR of bytes 1..12
 * </pre>
 * An action or a flip is sent in ONE_SHOT_PACKETS packets, then cleared.
 */
public class PlaneController implements ControlUIManager.ControlListener {
    /**
     * The real plane, on its own Wi-Fi network. GlobalSettings may point the app elsewhere.
     */
    public static final String PLANE_ADDRESS = "192.168.4.1";
    public static final int PLANE_PORT = 8800;
    private static final byte[] HANDSHAKE = "HELLO".getBytes(StandardCharsets.US_ASCII);
    private static final int CONTROL_HEADER = 0x66;
    private static final int CONTROL_LENGTH = 14;
    private static final int NONE = 0xFF;
    /**
     * At CONTROL_INTERVAL 50 ms, 5 packets keep an action in the stream for about 250 ms.
     */
    static final int ONE_SHOT_PACKETS = 5;
    private static final int CONTROL_INTERVAL = 50;
    private static final int HANDSHAKE_INTERVAL = 1000;
    /**
     * Middle of the trim byte; a stored offset of -3 gives 21.
     */
    private static final int TRIM_CENTRE = 24;
    /**
     * At most one photo from hand recognition in this many ms.
     */
    private static final long HAND_PHOTO_INTERVAL = 3000;
    /**
     * Size of every pooled buffer and of every receive, enough for any UDP datagram.
     */
    private static final int MAX_DATAGRAM = 65536;
    private static final String TAG = "PlaneController";

    private final Activity activity;
    private final ControlUIManager uiManager;
    /**
     * Lets the two link threads hand work to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handed to FileUtil.savePhoto; every message it receives shows a toast on the UI thread.
     */
    private final Handler photoHandler;
    private final FrameBufferPool framePool = new FrameBufferPool(MAX_DATAGRAM);
    private final ImageView fpvView;
    private final ImageView fpvViewVr;

    private DatagramSocket socket;
    private Thread sender;
    /**
     * running ends both thread loops, resumed gates control packets, and planeReady switches the
     * sender from handshake to control; they are volatile because threads other than the writer
     * read them.
     */
    private volatile boolean running;
    private volatile boolean resumed;
    private volatile boolean planeReady;
    private volatile String fpvVersion;

    /**
     * Newest frame. This object holds one user count on it, dropped when a newer frame replaces it
     * or at stop(); it is guarded by this.
     */
    private FrameBufferPool.FrameBuffer latestFrame;
    private MjpegAvi.Writer recorder;
    private volatile boolean cameraReversed;
    private volatile boolean handRecognizeEnabled;
    /**
     * Time of the last hand photo, read and written only on the receiver thread.
     */
    private long lastHandPhoto;

    /**
     * The stick fields hold packet bytes from 0 to 255; throttle starts at 0 and the other sticks
     * start centred at 128.
     */
    private int throttle = 0;
    private int yaw = 128;
    private int pitch = 128;
    private int roll = 128;
    private int yawTrim;
    private int pitchTrim;
    private int rollTrim;
    private int speed;
    private int headless;
    /**
     * Light starts on, so flag bit 1 is set from the first packet.
     */
    private int light = 1;
    private int altHold;
    private int oneKeyReturn;
    private boolean sticksOn;
    private int action;
    /**
     * Packets still to carry action; flipPackets does the same for the flip.
     */
    private int actionPackets;
    private int flipType;
    private int flipDirection;
    private int flipPackets;

    public PlaneController(Activity activity) {
        this.activity = activity;
        fpvView = activity.findViewById(R.id.fpv_view);
        fpvViewVr = activity.findViewById(R.id.fpv_view_vr);
        cameraReversed = GlobalSettings.isCameraReversed();
        showReversed();

        // The UI restores the stored trims itself but reports only changes, so they are read here too.
        boolean restore = GlobalSettings.isAutoSave();
        // Stored trims are offsets from the centre, so with auto-save off every trim starts at 24.
        yawTrim = TRIM_CENTRE + (restore ? GlobalSettings.getYawTrim() : 0);
        pitchTrim = TRIM_CENTRE + (restore ? GlobalSettings.getPitchTrim() : 0);
        rollTrim = TRIM_CENTRE + (restore ? GlobalSettings.getRollTrim() : 0);

        photoHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Toast.makeText(PlaneController.this.activity, "照片已保存", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Created last, after every field its callbacks may touch is set.
        uiManager = new ControlUIManager(activity);
        uiManager.setControlListener(this);
    }

    /**
     * Shows the waiting popup and starts talking to the plane; the popup goes when it answers.
     */
    public void handshake() {
        uiManager.showWaitingPop();
        try {
            // Unbound socket on a system-chosen local port.
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "no socket", e);
            // On failure no thread starts and the waiting popup stays up.
            return;
        }
        // Set before the threads start, otherwise both loops would exit at once.
        running = true;
        sender = new Thread("plane sender") {
            @Override
            public void run() {
                try {
                    // Resolved once per sender run; a stored address replaces the default.
                    InetAddress plane = InetAddress.getByName(GlobalSettings.getPlaneAddress(PLANE_ADDRESS));
                    while (running) {
                        // Until the plane answers, one handshake a second. After that, one tick
                        // every 50 ms with a control packet only while resumed, so a paused screen
                        // keeps the link without steering.
                        if (!planeReady) {
                            socket.send(new DatagramPacket(HANDSHAKE, HANDSHAKE.length, plane, PLANE_PORT));
                            Thread.sleep(HANDSHAKE_INTERVAL);
                        } else {
                            if (resumed) {
                                byte[] packet = buildControlPacket();
                                socket.send(new DatagramPacket(packet, packet.length, plane, PLANE_PORT));
                            }
                            Thread.sleep(CONTROL_INTERVAL);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Both an interrupt from stop() and a send on the closed socket end the sender
                    // here.
                    Log.d(TAG, "sender ends: " + e);
                }
            }
        };
        Thread receiver = new Thread("plane receiver") {
            @Override
            public void run() {
                while (running) {
                    // Each datagram gets its own pooled buffer, because a JPEG one may stay as
                    // latestFrame after the loop moves on.
                    FrameBufferPool.FrameBuffer buffer = framePool.obtain();
                    DatagramPacket packet = new DatagramPacket(buffer.bytes(), MAX_DATAGRAM);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        // The receive fails once stop() closes the socket; the unused buffer goes
                        // back to the pool and the thread ends.
                        buffer.free();
                        break;
                    }
                    buffer.setSize(packet.getLength());
                    if (isJpeg(buffer)) {
                        onFrame(buffer);
                    } else {
                        // Any non-JPEG datagram before the plane is ready counts as its answer,
                        // and the trimmed text becomes fpvVersion; later non-JPEG datagrams are
                        // dropped.
                        if (!planeReady) onPlaneAnswer(new String(buffer.bytes(), 0, buffer.size(), StandardCharsets.UTF_8).trim());
                        buffer.free();
                    }
                }
            }
        };
        sender.start();
        receiver.start();
    }

    public void resume() {
        resumed = true;
        uiManager.onResume();
    }

    public void pause() {
        resumed = false;
        uiManager.onPause();
        // Recording stops whenever the screen leaves the foreground, so the file's headers get
        // written.
        stopRecording();
    }

    /**
     * Ends the link: the closed socket ends the receiver, the interrupt ends the sender's wait.
     */
    public void stop() {
        // Cleared first so that both loops stop once their blocking call returns.
        running = false;
        stopRecording();
        uiManager.onDestroy();
        if (socket != null) {
            socket.close();
            // A non-null socket means handshake got past socket creation, so sender was started.
            sender.interrupt();
        }
        synchronized (this) {
            // Drops this object's hold on the last frame, so its buffer returns to the pool.
            if (latestFrame != null) latestFrame.free();
            latestFrame = null;
        }
    }

    public boolean isPlaneReady() {
        return planeReady;
    }

    public String getFpvVersion() {
        return fpvVersion;
    }

    private void onPlaneAnswer(String version) {
        fpvVersion = version;
        // fpvVersion is written before the volatile planeReady, so a thread that sees planeReady
        // true also sees the version.
        planeReady = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                uiManager.dismissWaitingPop();
            }
        });
    }

    private static boolean isJpeg(FrameBufferPool.FrameBuffer buffer) {
        // A JPEG starts with the SOI marker FF D8; datagrams of 2 bytes or fewer never count as
        // frames.
        return buffer.size() > 2 && (buffer.bytes()[0] & 0xFF) == 0xFF && (buffer.bytes()[1] & 0xFF) == 0xD8;
    }

    /**
     * Runs on the receiver thread, which owns the buffer until the next frame replaces it.
     */
    private void onFrame(FrameBufferPool.FrameBuffer buffer) {
        synchronized (this) {
            // Releases the previous frame, then the receiver's user count on the new buffer passes
            // to latestFrame.
            if (latestFrame != null) latestFrame.free();
            latestFrame = buffer;
            // Adding frames under the lock keeps stopRecording, which is also synchronized, from
            // closing the writer in the middle of a frame.
            if (recorder != null) {
                try {
                    recorder.addFrame(buffer.bytes(), buffer.size());
                } catch (IOException e) {
                    Log.e(TAG, "recording failed", e);
                }
            }
        }
        // Decoded outside the lock so UI callbacks don't wait on decoding; the bitmap owns its
        // pixels, so the views never read the pooled buffer.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer.bytes(), 0, buffer.size());
        // A frame that fails to decode is still kept and recorded, but it is not shown or checked
        // for a hand.
        if (bitmap == null) return;
        // Checks for a hand at most once per HAND_PHOTO_INTERVAL: a photo at t=10000 ms blocks the
        // next until after t=13000 ms.
        if (handRecognizeEnabled && System.currentTimeMillis() - lastHandPhoto > HAND_PHOTO_INTERVAL
                && HandRecognizer.isHand(bitmap)) {
            lastHandPhoto = System.currentTimeMillis();
            // Saves latestFrame, which is this frame unless a stop() came in between.
            onTakePhoto();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fpvView.setImageBitmap(bitmap);
                fpvViewVr.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Synchronized so it cannot close the writer while onFrame adds a frame; with no recording it
     * does nothing.
     */
    private synchronized void stopRecording() {
        if (recorder == null) return;
        try {
            recorder.close();
        } catch (IOException e) {
            Log.e(TAG, "recording not completed", e);
        }
        recorder = null;
    }

    private void showReversed() {
        fpvView.setRotation(cameraReversed ? 180 : 0);
        fpvViewVr.setRotation(cameraReversed ? 180 : 0);
    }

    /**
     * Takes every field in one locked read so the packet is consistent. Each call also counts down
     * the one-shot counters, and it runs only while resumed, so a pending action waits through a
     * pause.
     */
    synchronized byte[] buildControlPacket() {
        byte[] p = new byte[CONTROL_LENGTH];
        p[0] = (byte) CONTROL_HEADER;
        p[1] = (byte) throttle;
        p[2] = (byte) yaw;
        p[3] = (byte) pitch;
        p[4] = (byte) roll;
        p[5] = (byte) yawTrim;
        p[6] = (byte) pitchTrim;
        p[7] = (byte) rollTrim;
        p[8] = (byte) speed;
        // With headless 1, light 1, altitude hold and return 0 and sticks on, the flags are 1 | 2
        // | 16 = 0x13.
        p[9] = (byte) (headless | light << 1 | altHold << 2 | oneKeyReturn << 3 | (sticksOn ? 1 << 4 : 0));
        p[10] = (byte) (actionPackets > 0 ? action : NONE);
        p[11] = (byte) (flipPackets > 0 ? flipType : NONE);
        p[12] = (byte) (flipPackets > 0 ? flipDirection : 0);
        if (actionPackets > 0) actionPackets--;
        if (flipPackets > 0) flipPackets--;
        // Byte 13 starts at 0, so XOR-ing bytes 1 to 12 into it leaves their checksum there.
        for (int i = 1; i < CONTROL_LENGTH - 1; i++) p[CONTROL_LENGTH - 1] ^= p[i];
        return p;
    }

    /**
     * -1..1 to 0..255, 0 giving 128.
     */
    private static int stickByte(float value) {
        // -1 gives 0, 0 gives round(127.5) = 128, 0.5 gives 191 and 1 gives 255; the clamp holds
        // inputs outside -1..1 to the byte range.
        return Math.max(0, Math.min(255, Math.round((value + 1) * 127.5F)));
    }

    @Override
    public synchronized void onAction(int action) {
        this.action = action;
        // Arming again restarts the count, so a repeated action inside the window extends it
        // instead of queueing a second one.
        actionPackets = ONE_SHOT_PACKETS;
    }

    @Override
    public synchronized void onAltHoldModeChange(int mode) {
        altHold = mode;
    }

    @Override
    public synchronized void onYawTrimChange(int offset) {
        // Stored as the UI reports it and sent unchanged in byte 5.
        yawTrim = offset;
    }

    @Override
    public synchronized void onRollTrimChange(int offset) {
        rollTrim = offset;
    }

    @Override
    public synchronized void onPitchTrimChange(int offset) {
        pitchTrim = offset;
    }

    /**
     * ctrlMode is true when the control panel is hidden: the sticks are off.
     */
    @Override
    public synchronized void onVideoCtrlChange(boolean ctrlMode) {
        sticksOn = !ctrlMode;
    }

    @Override
    public synchronized void onThrottlePanelChange(float[] offset) {
        // Throttle panel: x drives yaw and y drives throttle.
        yaw = stickByte(offset[0]);
        throttle = stickByte(offset[1]);
    }

    @Override
    public synchronized void onDirectionPanelChange(float[] offset) {
        // Direction panel: x drives roll and y drives pitch.
        roll = stickByte(offset[0]);
        pitch = stickByte(offset[1]);
    }

    @Override
    public synchronized void onOneKeyReturnModeChange(int oneKeyReturn) {
        this.oneKeyReturn = oneKeyReturn;
    }

    @Override
    public void onVRModeChange(boolean mode) {
        // Only the second view is toggled; the first view always shows.
        fpvViewVr.setVisibility(mode ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the newest frame; false while no frame has come yet.
     */
    @Override
    public synchronized boolean onTakePhoto() {
        // Runs under the lock, so onFrame cannot swap latestFrame while it is handed over.
        if (latestFrame == null) return false;
        FileUtil.savePhoto(latestFrame, cameraReversed, photoHandler);
        return true;
    }

    /**
     * Starts recording the plane's frames, or stops it when it runs; false while no frame has
     * come yet.
     */
    @Override
    public synchronized boolean onTakeVideo() {
        if (latestFrame == null) return false;
        if (recorder != null) {
            stopRecording();
        } else {
            try {
                // The writer empties the target file and reserves its header space at once.
                recorder = new MjpegAvi.Writer(new File(FileUtil.VIDEO_PATH, FileUtil.generateFilename(1)));
            } catch (IOException e) {
                Log.e(TAG, "cannot record", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void onSpeedChange(int speed) {
        this.speed = speed;
    }

    @Override
    public void onCameraReverseChange(boolean reverse) {
        // Kept for this controller only; GlobalSettings is not written here.
        cameraReversed = reverse;
        showReversed();
    }

    @Override
    public void onHandRecognizeChange(boolean enable) {
        // Read on the receiver thread in onFrame, hence volatile.
        handRecognizeEnabled = enable;
    }

    @Override
    public synchronized void onHeadlessModeChange(int enable) {
        headless = enable;
    }

    @Override
    public synchronized void onFlip(int type, int direction) {
        flipType = type;
        flipDirection = direction;
        flipPackets = ONE_SHOT_PACKETS;
    }

    @Override
    public synchronized void onLightCtrlChange(int enable) {
        light = enable;
    }
}
