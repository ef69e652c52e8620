/*
 * Covers how the start screen handles the two storage permissions. If both are held, it creates
 * the photo and video folders without asking, and its three buttons start the control, settings
 * and help screens. If they are not held, it requests both under request code 1 and creates the
 * folders only after a result that grants both. A result with a refusal shows a toast and finishes
 * the screen. Each test first deletes the folders, so creating them can be observed.
 */
package app.garvito.planecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import app.garvito.planecontroller.activity.ControlActivity;
import app.garvito.planecontroller.activity.HelpActivity;
import app.garvito.planecontroller.activity.MainActivity;
import app.garvito.planecontroller.activity.SettingsActivity;
import app.garvito.planecontroller.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same pair is granted in the first test and echoed back as the permissions in the result
     * handler calls.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void withPermissionsHeldItCreatesTheFoldersAndItsButtonsOpenTheScreens() {
        // With the folders gone, the isDirectory checks below can only pass if the screen created
        // them.
        removeFolders();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertTrue(new File(FileUtil.PHOTO_PATH).isDirectory());
        assertTrue(new File(FileUtil.VIDEO_PATH).isDirectory());
        ShadowActivity shadow = shadowOf(main);
        // No recorded request means the screen treated the granted permissions as enough and never
        // asked.
        assertEquals(null, shadow.getLastRequestedPermission());
        // Buttons and the screens they must start are paired by index.
        int[] buttons = {R.id.power, R.id.settings, R.id.help};
        Class<?>[] screens = {ControlActivity.class, SettingsActivity.class, HelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            View button = main.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutPermissionsItAsksAndAGrantCreatesTheFolders() {
        removeFolders();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        assertFalse(new File(FileUtil.PHOTO_PATH).exists());

        // Calls the result handler directly, as the system would after the user answers the
        // request.
        main.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(FileUtil.PHOTO_PATH).isDirectory());
        assertTrue(new File(FileUtil.VIDEO_PATH).isDirectory());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRefusalShowsTheToastAndCloses() {
        removeFolders();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Only the second entry is denied, and that alone must be treated as a refusal.
        main.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("本应用需要读写存储权限，请在设置中打开授权", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(new File(FileUtil.PHOTO_PATH).exists());
    }

    /**
     * Deletes each folder's files and then the folder, since File.delete fails on a folder that is
     * not empty; listFiles returns null when the folder is missing.
     */
    static void removeFolders() {
        for (String folder : new String[] {FileUtil.PHOTO_PATH, FileUtil.VIDEO_PATH}) {
            File[] files = new File(folder).listFiles();
            if (files != null) for (File f : files) f.delete();
            new File(folder).delete();
        }
    }
}
