/*
 * Drives the settings screen and the control screen under Robolectric to check that three switches
 * and the yaw trim survive a restart, and that the ringtone switch mutes the control screen.
 * restart() stands for a new launch, and every control screen must come from openControlScreen so
 * it is pointed at this machine first. The packet and the sound pool are reached through
 * PlaneRun.field by field name, so renaming those fields breaks these tests.
 */
package app.garvito.planecontroller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.activity.ControlActivity;
import app.garvito.planecontroller.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachSwitchIsKeptAcrossARestartAndRightHandModeMovesTheThrottle() {
        // Robolectric gives each test fresh preferences, so these are the defaults: right-hand
        // mode off, auto save and ringtone on.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Switch rightHand = settings.findViewById(R.id.right_hand_mode);
        Switch autoSave = settings.findViewById(R.id.auto_save);
        Switch ringtone = settings.findViewById(R.id.ringtone);
        assertFalse(rightHand.isChecked());
        assertTrue(autoSave.isChecked());
        assertTrue(ringtone.isChecked());
        rightHand.performClick();
        autoSave.performClick();
        ringtone.performClick();
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());

        restart();
        settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((Switch) settings.findViewById(R.id.right_hand_mode)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.auto_save)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.ringtone)).isChecked());

        ControlActivity control = openControlScreen().get();
        assertTrue(control.findViewById(R.id.throttle_panel_holder).getLeft()
                > control.findViewById(R.id.direction_panel_holder).getLeft());
    }

    @Test
    public void trimsComeBackAfterARestartOnlyWithAutoSave() {
        // The expected values fit byte 5 being 24 plus the trim: two presses from 0 send 26, then
        // the saved 2 plus one press sends 27, leaving 3 stored.
        assertEquals(26, changeYawTrim(2));
        restart();
        assertEquals(27, changeYawTrim(1));
        restart();
        assertEquals(3, GlobalSettings.getYawTrim());

        GlobalSettings.setAutoSave(false);
        // With auto save off the screen is expected to start from trim 0 rather than the stored 3,
        // so one press sends 25, and the stored 3 is untouched by the restart.
        assertEquals(25, changeYawTrim(1));
        restart();
        assertEquals(3, GlobalSettings.getYawTrim());
        GlobalSettings.setAutoSave(true);
        assertEquals(26, changeYawTrim(-1));
        restart();
        assertEquals(2, GlobalSettings.getYawTrim());
    }

    @Test
    public void ringtoneOffSilencesTheControlScreen() {
        GlobalSettings.setRingtoneOn(false);
        ActivityController<ControlActivity> screen = openControlScreen();
        // While the ringtone is off, neither the takeoff nor the trim press may reach the sound
        // pool.
        screen.get().findViewById(R.id.takeoff).performClick();
        screen.get().findViewById(R.id.yaw_trim_plus).performClick();
        Object soundPool = PlaneRun.field(PlaneRun.field(PlaneRun.field(screen.get(), "planeController"), "uiManager"), "soundPool");
        assertFalse(shadowOf((android.media.SoundPool) soundPool).wasResourcePlayed(R.raw.ding));
        assertFalse(shadowOf((android.media.SoundPool) soundPool).wasResourcePlayed(R.raw.btn_turn));

        // The switch changes on the screen that is already open, so the ding must follow the
        // current setting, not one read when the screen opened.
        GlobalSettings.setRingtoneOn(true);
        screen.get().findViewById(R.id.takeoff).performClick();
        assertTrue(shadowOf((android.media.SoundPool) soundPool).wasResourcePlayed(R.raw.ding));
        screen.pause().stop().destroy();
    }

    /**
     * Opens the control screen, presses a trim button, and leaves, as a user does.
     * @return the yaw trim then sent to the plane.
     */
    private static int changeYawTrim(int presses) {
        ActivityController<ControlActivity> screen = openControlScreen();
        // The sign of presses picks the button and its size the count; zero presses only opens and
        // leaves the screen.
        for (int i = 0; i < Math.abs(presses); i++) {
            screen.get().findViewById(presses > 0 ? R.id.yaw_trim_plus : R.id.yaw_trim_minus).performClick();
        }
        int sent = ((PlaneController) PlaneRun.field(screen.get(), "planeController")).buildControlPacket()[5];
        // Leaving through pause, stop and destroy before the caller's restart() means the tests
        // read only what outlived the screen.
        screen.pause().stop().destroy();
        return sent;
    }

    private static ActivityController<ControlActivity> openControlScreen() {
        PlaneRun.pointAtThisMachine();
        // setup() runs create, start and resume at once, so the address must already be set above.
        return Robolectric.buildActivity(ControlActivity.class).setup();
    }

    /**
     * What the app does when it starts again.
     */
    private static void restart() {
        // Runs GlobalSettings.init again on the same application; what was saved must be read
        // back, and unsaved changes are expected to be gone.
        GlobalSettings.init(RuntimeEnvironment.getApplication());
    }
}
