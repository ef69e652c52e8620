/*
 * Exercises the album screens against real files in the photo and video folders. The chooser
 * starts the list screen with type 0 for photos or 1 for videos. The list shows matching files
 * newest first with thumbnails, and opens a preview or a frame-by-frame replay. In edit mode it
 * selects files and deletes them after a confirming dialog. Before each test the folders are
 * emptied and refilled with three small JPEGs and two files the photo list must skip. Some results
 * arrive later, so the tests advance the main looper, and the thumbnail wait also sleeps in real
 * time.
 */
package app.garvito.planecontroller.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.activity.MediaActivity;
import app.garvito.planecontroller.activity.MediaListActivity;
import app.garvito.planecontroller.activity.PreviewActivity;
import app.garvito.planecontroller.activity.ReplayActivity;
import app.garvito.planecontroller.util.FileUtil;
import app.garvito.planecontroller.util.MjpegAvi;
import app.garvito.planecontroller.util.TransformUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * The array order differs from the names' sort order, and one photo uses the .jpeg extension,
     * so the list must both sort them and accept either extension.
     */
    private static final String[] PHOTOS = {"PIC_2026-12-01_10-00-00.jpg", "PIC_2026-12-03_10-00-00.jpg", "PIC_2026-12-02_10-00-00.jpeg"};
    private static final String[] VIDEOS = {"REC_2026-12-01_10-00-00.avi", "REC_2026-12-02_10-00-00.avi"};

    @Before
    public void fillFolders() throws Exception {
        // Makes sure both folders exist, so listFiles below returns an array rather than null.
        FileUtil.checkAndCreateFolder();
        for (String folder : new String[] {FileUtil.PHOTO_PATH, FileUtil.VIDEO_PATH}) {
            for (File f : new File(folder).listFiles()) f.delete();
        }
        for (int i = 0; i < PHOTOS.length; i++) {
            // Photo i gets red level i × 100, giving 0, 100 and 200, so a displayed image can be
            // traced back to its file.
            Files.write(new File(FileUtil.PHOTO_PATH, PHOTOS[i]).toPath(), VideoTest.jpeg(new java.awt.Color(i * 100, 0, 0), 0));
        }
        // A text file and an .avi in the photo folder must be left out of the photo list, as the
        // count of 3 below checks.
        new File(FileUtil.PHOTO_PATH, "notes.txt").createNewFile();
        new File(FileUtil.PHOTO_PATH, "REC_2026-12-04_10-00-00.avi").createNewFile();
    }

    @Test
    public void theAlbumButtonsOpenPhotosOrVideos() throws Exception {
        // With null, PlaneRun starts no plane; only the control screen's album buttons are needed
        // here.
        try (PlaneRun run = new PlaneRun(null)) {
            // The normal album button and both VR-mode ones must all open MediaActivity.
            for (int button : new int[] {R.id.album, R.id.vr_mode_album_left, R.id.vr_mode_album_right}) {
                run.click(button);
                assertEquals(MediaActivity.class.getName(), shadowOf(run.activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
        MediaActivity media = Robolectric.setupActivity(MediaActivity.class);
        media.findViewById(R.id.photos).performClick();
        // A default of -1 makes a missing type extra fail instead of passing as 0.
        assertEquals(0, shadowOf(media).getNextStartedActivity().getIntExtra("type", -1));
        media.findViewById(R.id.videos).performClick();
        Intent videos = shadowOf(media).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals(1, videos.getIntExtra("type", -1));
        media.findViewById(R.id.back).performClick();
        assertTrue(media.isFinishing());
    }

    @Test
    public void photosAreListedNewestFirstWithThumbnailsAndOpen() throws Exception {
        MediaListActivity list = openList(0);
        GridView grid = list.findViewById(R.id.list_holder);
        assertEquals(3, grid.getCount());
        // Newest first is the reverse of the names' sort order, giving the second, third, then
        // first array entry.
        assertArrayEquals(new String[] {PHOTOS[1], PHOTOS[2], PHOTOS[0]},
                new String[] {name(grid, 0), name(grid, 1), name(grid, 2)});
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.image);
        // Polls at most 50 times, sleeping 50 ms each time, until the first cell's image becomes a
        // loaded bitmap.
        for (int i = 0; i < 50 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        PreviewActivity preview = (PreviewActivity) open(list, grid, 0, PreviewActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Position 0 holds PHOTOS[1], written with red 100; the tolerance of 12 allows for JPEG
        // loss.
        assertEquals(320, shown.getWidth());
        assertEquals(100, Color.red(shown.getPixel(160, 120)), 12);
        preview.findViewById(R.id.back).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void videosShowTheirFirstFrameAndLengthAndPlayFrameByFrame() throws Exception {
        for (String video : VIDEOS) {
            // Each video gets 12 frames whose red level rises by 20, from 0 to 220, so each
            // replayed frame can be identified.
            MjpegAvi.Writer writer = new MjpegAvi.Writer(new File(FileUtil.VIDEO_PATH, video));
            for (int i = 0; i < 12; i++) {
                byte[] frame = VideoTest.jpeg(new java.awt.Color(i * 20, 0, 0), 0);
                writer.addFrame(frame, frame.length);
                // The pauses space the frames in real time; the list below expects a shown length
                // of 00:01.
                Thread.sleep(100);
            }
            writer.close();
        }
        // An unreadable video is listed without a frame or length.
        Files.write(new File(FileUtil.VIDEO_PATH, "REC_2026-11-30_10-00-00.avi").toPath(), new byte[300]);
        MediaListActivity list = openList(1);
        GridView grid = list.findViewById(R.id.list_holder);
        // The newer of the two real videos comes first, and the unreadable file is still listed,
        // making three cells.
        assertEquals(VIDEOS[1], name(grid, 0));
        assertEquals(3, grid.getCount());
        View cell = grid.getChildAt(0);
        assertEquals("00:01", ((TextView) cell.findViewById(R.id.video_length)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.video_entry).getVisibility());
        assertTrue(((ImageView) cell.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        MjpegAvi.Reader reader = new MjpegAvi.Reader(new File(FileUtil.VIDEO_PATH, VIDEOS[1]).getPath());
        // The frame interval stored in the file, divided by 1000, is the number of milliseconds
        // the looper is advanced for each frame.
        int interval = reader.getFrameInterval() / 1000;
        reader.close();
        ReplayActivity replay = (ReplayActivity) open(list, grid, 0, ReplayActivity.class);
        ImageView image = replay.findViewById(R.id.image);
        for (int i = 0; i < 12; i++) {
            // The first frame must show with no time passed, and each later step brings the next
            // frame, with red level i × 20 within 12.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : interval));
            Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(i * 20, Color.red(frame.getPixel(160, 120)), 12);
        }
    }

    @Test
    public void editSelectsAndDeletesJustTheChosenFiles() {
        MediaListActivity list = openList(0);
        GridView grid = list.findViewById(R.id.list_holder);
        TextView selected = list.findViewById(R.id.selected);
        // In edit mode, tapping a cell toggles its selection instead of opening it, and the
        // counter shows selected over total.
        list.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.edit_bar).getVisibility());
        tap(grid, 0);
        tap(grid, 2);
        assertEquals("2/3", selected.getText().toString());
        // Select all toggles: the first press selects all three and the second clears them.
        list.findViewById(R.id.select_all).performClick();
        assertEquals("3/3", selected.getText().toString());
        list.findViewById(R.id.select_all).performClick();
        assertEquals("0/3", selected.getText().toString());

        // Nothing selected: nothing goes, and edit mode stays.
        confirmDelete(list);
        // Counting names that end in g counts the .jpg and .jpeg photos and ignores the .txt and
        // .avi files.
        assertEquals(3, new File(FileUtil.PHOTO_PATH).list((dir, name) -> name.endsWith("g")).length);
        // Cell 1 is tapped twice, so only cell 0 stays selected.
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 1);
        confirmDelete(list);
        // Only PHOTOS[1], the newest at position 0, is removed, and a delete that removes files
        // leaves edit mode.
        assertEquals(2, grid.getCount());
        assertTrue(!new File(FileUtil.PHOTO_PATH, PHOTOS[1]).exists());
        assertTrue(new File(FileUtil.PHOTO_PATH, PHOTOS[2]).exists());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.edit_bar).getVisibility());
    }

    @Test
    public void lengthsShowAsMinutesAndSeconds() {
        // Anything under a full second rounds down to 00:00, and 3661000 ms shows as 61 minutes
        // rather than rolling into hours.
        assertEquals("00:00", TransformUtil.ms2sec("999"));
        assertEquals("01:23", TransformUtil.ms2sec("83500"));
        assertEquals("61:01", TransformUtil.ms2sec("3661000"));
    }

    /**
     * The type extra picks photos or videos, and idling afterwards runs the pending main-looper
     * work before the grid is read.
     */
    private static MediaListActivity openList(int type) {
        Intent intent = new Intent().putExtra("type", type);
        MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Grid items are full paths held as strings, and only the file name is compared.
     */
    private static String name(GridView grid, int position) {
        return new File((String) grid.getItemAtPosition(position)).getName();
    }

    /**
     * The position is passed as the item id as well.
     */
    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * Accepts the confirmation dialog with its positive button, then idles the main looper so the
     * work that follows can finish.
     */
    private static void confirmDelete(MediaListActivity list) {
        list.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a cell in browse mode and starts the screen that it asks for.
     */
    private static Activity open(MediaListActivity list, GridView grid, int position, Class<? extends Activity> screen) {
        tap(grid, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The started intent must carry the tapped cell's path under the key "path".
        assertEquals(grid.getItemAtPosition(position), intent.getStringExtra("path"));
        // Robolectric only records the start, so the recorded intent is used to build and set up
        // the next screen here.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
