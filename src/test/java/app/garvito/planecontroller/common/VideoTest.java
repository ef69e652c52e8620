/*
 * Checks the camera features of the control screen against frames that PlaneRun streams in, namely
 * photos, recordings, VR mode and hand-triggered photos, and then the helpers behind them: the
 * hand check, cropResize, the MJPEG AVI writer and reader, the frame buffer pool and savePhoto.
 * Each test starts with empty photo and video folders, and files() sorts by name so that array
 * indexes follow name order. Background work is awaited through run.await or fixed sleeps, and a
 * run is closed by try-with-resources, after which a recording left running is expected to be
 * complete on disk.
 */
package app.garvito.planecontroller.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.cv.HandRecognizer;
import app.garvito.planecontroller.cv.ImageUtil;
import app.garvito.planecontroller.util.FileUtil;
import app.garvito.planecontroller.util.MjpegAvi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Colour of the disc that jpeg() draws, which the hand check is expected to count as skin; SKY
     * is the background that it must not count.
     */
    private static final Color SKIN = new Color(224, 172, 140);
    private static final Color SKY = new Color(60, 120, 210);

    @Before
    public void emptyFolders() {
        // The folder must exist first, since listFiles gives null for a missing folder and the
        // loop would throw.
        FileUtil.checkAndCreateFolder();
        for (String folder : new String[] {FileUtil.PHOTO_PATH, FileUtil.VIDEO_PATH}) {
            for (File f : new File(folder).listFiles()) f.delete();
        }
    }

    @Test
    public void photoSavesTheShownFrameAt640x480AndNothingBeforeAFrameCame() throws Exception {
        try (PlaneRun run = new PlaneRun(Collections.emptyList())) {
            // No frame has arrived yet, so the photo button must write nothing.
            run.click(R.id.photo);
            assertEquals(0, files(FileUtil.PHOTO_PATH).length);
            run.startPlane();
            awaitFrame(run, R.id.fpv_view);

            run.click(R.id.photo);
            run.await("a photo", () -> ShadowToast.shownToastCount() == 1);
            assertEquals("照片已保存", ShadowToast.getTextOfLatestToast());
            // Saved at 640x480 whatever the size of the streamed frame.
            assertSize(640, 480, files(FileUtil.PHOTO_PATH)[0]);

            run.click(R.id.rev_camera);
            assertEquals(180, run.activity.findViewById(R.id.fpv_view).getRotation(), 0);
            assertTrue(GlobalSettings.isCameraReversed());
            Thread.sleep(1000);
            // The second photo must sort after the first in files(), as index 1 is read below.
            run.click(R.id.photo);
            run.await("a turned photo", () -> ShadowToast.shownToastCount() == 2);
            assertSize(640, 480, files(FileUtil.PHOTO_PATH)[1]);
        }
    }

    @Test
    public void videoPressedTwiceRecordsWhatWasStreamed() throws Exception {
        try (PlaneRun run = new PlaneRun(Collections.emptyList())) {
            run.startPlane();
            awaitFrame(run, R.id.fpv_view);
            run.click(R.id.video);
            long start = System.nanoTime();
            Thread.sleep(1000);
            run.click(R.id.video);
            // Measured between the two clicks, in ms, to compare with the duration stored in the
            // file.
            long elapsedMs = (System.nanoTime() - start) / 1000000;

            File[] videos = files(FileUtil.VIDEO_PATH);
            assertEquals(1, videos.length);
            // Only the first four characters are compared, so the rest of the name may differ from
            // the generated one.
            assertEquals(FileUtil.generateFilename(1).substring(0, 4), videos[0].getName().substring(0, 4));
            MjpegAvi.Reader reader = new MjpegAvi.Reader(videos[0].getPath());
            // The plane sends a frame every 50 ms.
            assertTrue(reader.getFrameCount() >= 14 && reader.getFrameCount() <= 22);
            assertTrue(Math.abs(reader.getDurationMs() - elapsedMs) < 250);
            assertNotNull(BitmapFactory.decodeByteArray(reader.readFrame(reader.getFrameCount() - 1), 0, 10000));
            reader.close();

            // Leaving the screen ends a recording too.
            run.click(R.id.video);
            Thread.sleep(300);
        }
        File[] videos = files(FileUtil.VIDEO_PATH);
        // The second recording sorts last, and it must hold frames although it was never stopped
        // with the button.
        assertTrue(new MjpegAvi.Reader(videos[videos.length - 1].getPath()).getFrameCount() > 0);
    }

    @Test
    public void vrModeShowsTheVideoTwiceAndItsButtonsWork() throws Exception {
        try (PlaneRun run = new PlaneRun(Collections.emptyList())) {
            run.startPlane();
            run.click(R.id.vr_mode_ctrl);
            assertEquals(View.VISIBLE, run.activity.findViewById(R.id.fpv_view_vr).getVisibility());
            assertEquals(View.VISIBLE, run.activity.findViewById(R.id.vr_mode_button_panel).getVisibility());
            assertEquals(View.INVISIBLE, run.activity.findViewById(R.id.button_panel).getVisibility());
            awaitFrame(run, R.id.fpv_view_vr);

            // The photo button on the right of the VR panel is expected to behave like the main
            // one.
            run.click(R.id.vr_mode_photo_right);
            run.await("a photo", () -> files(FileUtil.PHOTO_PATH).length == 1);
            // The left and right video buttons act as one toggle: left starts, right stops, giving
            // one file.
            run.click(R.id.vr_mode_video_left);
            Thread.sleep(200);
            run.click(R.id.vr_mode_video_right);
            assertEquals(1, files(FileUtil.VIDEO_PATH).length);

            run.click(R.id.vr_mode_ctrl_left);
            // Leaving VR removes the second video view from the layout but only shows the main
            // button panel again, which VR mode had merely hidden.
            assertEquals(View.GONE, run.activity.findViewById(R.id.fpv_view_vr).getVisibility());
            assertEquals(View.VISIBLE, run.activity.findViewById(R.id.button_panel).getVisibility());
        }
    }

    @Test
    public void handRecognitionTakesAPhotoOfAHandAtMostEveryFewSeconds() throws Exception {
        try (PlaneRun run = new PlaneRun(Collections.singletonList(jpeg(SKY, 0)))) {
            run.startPlane();
            run.click(R.id.hand_recognize);
            Thread.sleep(1000);
            // A frame with no skin at all must never trigger a photo.
            assertEquals(0, files(FileUtil.PHOTO_PATH).length);
        }
        try (PlaneRun run = new PlaneRun(Collections.singletonList(jpeg(SKY, 60)))) {
            run.startPlane();
            run.click(R.id.hand_recognize);
            run.await("a photo of the hand", () -> files(FileUtil.PHOTO_PATH).length == 1);
            Thread.sleep(2000);
            // Still one photo two seconds later, so hand photos are expected to be spaced wider
            // than that even while every frame shows a hand.
            assertEquals(1, files(FileUtil.PHOTO_PATH).length);
        }
    }

    @Test
    public void theHandCheckWantsALargeShareOfSkin() throws IOException {
        // The threshold lies between 20 and 45 percent of skin; the grey frame checks that a
        // skinless uniform colour is not taken as a hand.
        assertFalse(HandRecognizer.isHand(bitmap(jpeg(SKY, 0))));
        assertFalse(HandRecognizer.isHand(bitmap(jpeg(SKY, 20))));
        assertTrue(HandRecognizer.isHand(bitmap(jpeg(SKY, 45))));
        assertFalse(HandRecognizer.isHand(bitmap(jpeg(new Color(200, 200, 200), 0))));
    }

    @Test
    public void cropResizeAlwaysGivesANewBitmapOfTheAskedSize() {
        // Covers smaller, taller-than-wide, wider-than-tall and already 640x480 sources; even the
        // last must come back as a new bitmap.
        for (int[] size : new int[][] {{320, 240}, {100, 300}, {1280, 480}, {640, 480}}) {
            Bitmap source = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            Bitmap result = ImageUtil.cropResize(source, 640, 480);
            assertNotSame(source, result);
            assertEquals(640, result.getWidth());
            assertEquals(480, result.getHeight());
        }
    }

    @Test
    public void anAviKeepsItsFramesIndexAndInterval() throws Exception {
        File file = new File(FileUtil.VIDEO_PATH, "test.avi");
        // Arrays.copyOf cuts or zero-pads the JPEG to 1001 bytes, an odd length, since RIFF chunks
        // are padded to even sizes and the reader must still return exactly 1001 bytes.
        byte[] odd = Arrays.copyOf(jpeg(SKY, 0), 1001);
        List<byte[]> frames = Arrays.asList(odd, jpeg(SKIN, 0), jpeg(SKY, 30));
        MjpegAvi.Writer writer = new MjpegAvi.Writer(file);
        for (byte[] frame : frames) {
            writer.addFrame(frame, frame.length);
            // 100 ms between frames should give an interval in microseconds of at least 100000;
            // under 150000 allows for scheduling delay.
            Thread.sleep(100);
        }
        writer.close();

        MjpegAvi.Reader reader = new MjpegAvi.Reader(file.getPath());
        assertEquals(3, reader.getFrameCount());
        assertTrue(reader.getFrameInterval() >= 100000 && reader.getFrameInterval() < 150000);
        for (int i = 0; i < 3; i++) assertArrayEquals(frames.get(i), reader.readFrame(i));
        reader.close();
        byte[] header = java.nio.file.Files.readAllBytes(file.toPath());
        // Bytes 4 to 7 are the little-endian RIFF size, which counts everything after the first 8
        // bytes.
        assertEquals(file.length() - 8, java.nio.ByteBuffer.wrap(header, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        // Offset 48 is the low byte of the total frame count in the main AVI header, which starts
        // at offset 32.
        assertEquals(3, header[48]);

        // 300 zero bytes have no RIFF header, so the reader must refuse them with an IOException.
        java.nio.file.Files.write(file.toPath(), new byte[300]);
        try {
            new MjpegAvi.Reader(file.getPath());
            throw new AssertionError("read a file that is no AVI");
        } catch (IOException expected) {
            // The album's stand-in retriever turns this into IllegalArgumentException.
        }
    }

    @Test
    public void aFrameBufferReturnsToThePoolWhenItsLastUserFreesIt() {
        FrameBufferPool pool = new FrameBufferPool(16);
        FrameBufferPool.FrameBuffer first = pool.obtain();
        // use() adds a second user, so the single free() below leaves it held and the pool must
        // hand out another buffer.
        first.use();
        first.free();
        FrameBufferPool.FrameBuffer second = pool.obtain();
        assertNotSame(first, second);
        first.free();
        // The second free() drops the last user and the buffer goes back to the pool, which hands
        // it out again.
        assertSame(first, pool.obtain());
    }

    @Test
    public void aPhotoWhoseNameIsTakenWritesNothingAndFreesItsFrame() throws Exception {
        FrameBufferPool pool = new FrameBufferPool(16);
        FrameBufferPool.FrameBuffer frame = pool.obtain();
        // Takes the name that savePhoto is expected to choose, so that name already exists when
        // the photo is saved.
        File taken = new File(FileUtil.PHOTO_PATH, FileUtil.generateFilename(0));
        taken.createNewFile();
        FileUtil.savePhoto(frame, false, null);
        frame.free();
        // Gives savePhoto time to finish if it works in the background.
        Thread.sleep(300);
        assertEquals(0, taken.length());
        // Getting the same buffer back shows that savePhoto released any hold it took on the
        // frame, even though it wrote nothing.
        assertSame(frame, pool.obtain());
    }

    private static void awaitFrame(PlaneRun run, int viewId) throws InterruptedException {
        ImageView view = run.activity.findViewById(viewId);
        // A BitmapDrawable appears only once a decoded frame has been shown.
        run.await("a frame", () -> view.getDrawable() instanceof BitmapDrawable);
    }

    private static File[] files(String folder) {
        File[] files = new File(folder).listFiles();
        // Sorted by path, so within one folder, by name.
        Arrays.sort(files);
        return files;
    }

    private static void assertSize(int width, int height, File photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions from the file header, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    private static Bitmap bitmap(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * A 320x240 frame in the given colour, with a skin-coloured disc over the given share of it, in percent.
     */
    static byte[] jpeg(Color background, int skinPercent) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 320, 240);
        g.setColor(SKIN);
        // Radius of a disc covering skinPercent of 320x240: 45 gives sqrt(34560 / pi), about
        // 104.9, cut to 104; 60 gives 121, a 242-pixel disc slightly clipped by the 240-pixel
        // height.
        int r = (int) Math.sqrt(skinPercent / 100.0 * 320 * 240 / Math.PI);
        g.fillOval(160 - r, 120 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
