/*
 * Drives the control screen through PlaneRun and checks the control packets it builds. Full
 * flights against StandInPlane are checked through the lines the plane prints. The other tests run
 * without a plane and call PlaneController.buildControlPacket directly. The tests cover the
 * waiting popup, the version dialog, stick mapping and dead band, and trim limits. They also cover
 * toggles, actions and flips that last ONE_SHOT_PACKETS packets, one-key return ending on user
 * input, and tilt control that needs two sensors.
 */
package app.garvito.planecontroller.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import app.garvito.planecontroller.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * Byte offsets in the array returned by buildControlPacket; FLIP and FLIP + 1 are two adjacent
     * flip bytes.
     */
    private static final int THROTTLE = 1, YAW = 2, PITCH = 3, ROLL = 4, YAW_TRIM = 5, PITCH_TRIM = 6, FLAGS = 9, ACTION = 10, FLIP = 11;
    /**
     * The value an action or flip byte holds when nothing is pending, read unsigned with & 0xFF.
     */
    private static final int NONE = 0xFF;

    @Test
    public void theControlScreenFliesTheStandInPlane() throws Exception {
        // An empty frame list gives a plane that makes up its own frames, and that plane is not
        // started until startPlane.
        try (PlaneRun run = new PlaneRun(Collections.emptyList())) {
            PopupWindow waiting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The popup must still be up after 1.5 s of real time and 1.5 s of looper time without
            // a plane answering.
            Thread.sleep(1500);
            run.idle(1500);
            assertTrue(waiting.isShowing());
            run.startPlane();
            run.await("the plane's answer", () -> !waiting.isShowing());
            // A long press on the info area shows the version that the plane reported.
            run.activity.findViewById(R.id.fpv_info).performLongClick();
            assertEquals("Ver: StandIn-1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // The first packets show sticks centred at 128, throttle 0, yaw trim 24, light on and
            // no action.
            run.awaitLine("throttle=0", "yaw=128", "pitch=128", "roll=128", "trim_yaw=24", "speed=0", "light=1", "sticks=0", "action=-", "checksum=ok");
            run.click(R.id.control_panel_ctrl);
            run.awaitLine("sticks=1");
            View stick = run.activity.findViewById(R.id.throttle_panel_holder);
            int w = stick.getWidth(), h = stick.getHeight();
            // The top centre of the throttle panel gives full throttle while yaw stays centred.
            run.touch(R.id.throttle_panel_holder, MotionEvent.ACTION_DOWN, w / 2, 0);
            run.awaitLine("throttle=255", "yaw=128");
            // The direction panel is touched using the throttle panel's size; the right edge at
            // mid-height gives full roll.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, w, h / 2);
            run.awaitLine("roll=255", "pitch=128");
            // Releasing the direction stick recentres roll, while throttle stays where it was
            // left.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_UP, w, h / 2);
            run.awaitLine("roll=128", "pitch=128", "throttle=255");

            // Each trim press moves its trim by one from 24, up for plus and down for minus.
            run.click(R.id.yaw_trim_plus);
            run.click(R.id.pitch_trim_minus);
            run.click(R.id.roll_trim_plus);
            run.awaitLine("trim_yaw=25", "trim_pitch=23", "trim_roll=25");
            // Each of these toggles flips its current state: speed 0 to 1, light 1 to 0, headless
            // and altitude hold on.
            run.click(R.id.speed_ctrl);
            run.click(R.id.light_ctrl);
            run.click(R.id.headless_ctrl);
            run.click(R.id.althold_ctrl);
            run.awaitLine("speed=1", "light=0", "headless=1", "althold=1");
            // Buttons and the action numbers the plane must report are paired by index.
            int[] buttons = {R.id.takeoff, R.id.land, R.id.stop, R.id.adjust_gyroscope};
            String[] actions = {"action=3", "action=4", "action=5", "action=6"};
            for (int i = 0; i < buttons.length; i++) {
                run.click(buttons[i]);
                run.awaitLine(actions[i]);
            }
            run.click(R.id.one_key_return);
            run.awaitLine("return=1");
            // Any touch on the direction stick, even at its centre, ends one-key return.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, w / 2, h / 2);
            run.awaitLine("return=0");
            // Arming a flip sends action 0 and no flip direction until the stick moves.
            run.click(R.id.flip);
            run.awaitLine("action=0", "flip=-");
            // A forward push fires the armed flip and also sends full pitch.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_MOVE, w / 2, 0);
            run.awaitLine("flip=1/255", "pitch=255");

            // A full back-key press must not close the screen; only the home button does.
            run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(run.activity.isFinishing());
            run.click(R.id.back_home);
            assertTrue(run.activity.isFinishing());
        }
    }

    @Test
    public void sticksAndTrimsKeepToTheirRanges() throws Exception {
        try (PlaneRun run = new PlaneRun(null)) {
            PlaneController plane = run.controller();
            int w = run.activity.findViewById(R.id.throttle_panel_holder).getWidth();
            // Sideways drift within the dead band leaves yaw centred; a push far outside stops at the rim.
            run.touch(R.id.throttle_panel_holder, MotionEvent.ACTION_DOWN, w / 2 + w / 20, w / 2);
            // The touch was w / 20, a twentieth of the width, right of centre, and yaw must still
            // read 128.
            byte[] p = plane.buildControlPacket();
            assertEquals(128, p[YAW] & 0xFF);
            assertEquals(128, p[THROTTLE] & 0xFF);
            // Ten widths beyond the panel clamps throttle at 0 instead of wrapping round.
            run.touch(R.id.throttle_panel_holder, MotionEvent.ACTION_MOVE, w / 2, 10 * w);
            assertEquals(0, plane.buildControlPacket()[THROTTLE] & 0xFF);
            run.touch(R.id.throttle_panel_holder, MotionEvent.ACTION_MOVE, -10 * w, w / 2);
            assertEquals(0, plane.buildControlPacket()[YAW] & 0xFF);
            // A drag that the system cancels recentres the stick as a release does.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, w, w / 2);
            // A touch at the right edge at mid-height gives full roll before the cancel.
            assertEquals(255, plane.buildControlPacket()[ROLL] & 0xFF);
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_CANCEL, w, w / 2);
            assertEquals(128, plane.buildControlPacket()[ROLL] & 0xFF);

            // Thirty presses from 24 stop at 47 going up and 1 going down, so the packet trims
            // stay within 1 to 47.
            for (int i = 0; i < 30; i++) run.click(R.id.yaw_trim_plus);
            for (int i = 0; i < 30; i++) run.click(R.id.pitch_trim_minus);
            p = plane.buildControlPacket();
            assertEquals(47, p[YAW_TRIM]);
            assertEquals(1, p[PITCH_TRIM]);
            // The stored yaw trim reads 23 while the packet carries 47, which is 24 higher.
            assertEquals(23, GlobalSettings.getYawTrim());
        }
    }

    @Test
    public void actionsAndFlipsAreSentInAFewPacketsThenCleared() throws Exception {
        try (PlaneRun run = new PlaneRun(null)) {
            PlaneController plane = run.controller();
            run.click(R.id.stop);
            // Each buildControlPacket call uses up one of the ONE_SHOT_PACKETS packets that carry
            // stop as 5; the next packet is back to NONE.
            for (int i = 0; i < PlaneController.ONE_SHOT_PACKETS; i++) assertEquals(5, plane.buildControlPacket()[ACTION]);
            assertEquals(NONE, plane.buildControlPacket()[ACTION] & 0xFF);

            int w = run.activity.findViewById(R.id.direction_panel_holder).getWidth();
            // Pushing the stick without arming a flip sends no flip.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, 0, w / 2);
            assertEquals(NONE, plane.buildControlPacket()[FLIP] & 0xFF);
            // Once a flip is armed, a push to the left sends action 0 and 0 in both flip bytes.
            run.click(R.id.flip);
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_MOVE, 0, w / 2);
            byte[] p = plane.buildControlPacket();
            assertEquals(0, p[ACTION]);
            assertEquals(0, p[FLIP]);
            assertEquals(0, p[FLIP + 1]);
            // The packet above was the first of the ONE_SHOT_PACKETS flip packets; the loop uses
            // up the rest.
            for (int i = 1; i < PlaneController.ONE_SHOT_PACKETS; i++) plane.buildControlPacket();
            assertEquals(NONE, plane.buildControlPacket()[FLIP] & 0xFF);
            // One flip per arming.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_MOVE, w, w / 2);
            // A push after the flip has been sent, without arming again, sends nothing.
            assertEquals(NONE, plane.buildControlPacket()[FLIP] & 0xFF);
        }
    }

    @Test
    public void oneKeyReturnEndsWhenTheUserSteersOrActs() throws Exception {
        try (PlaneRun run = new PlaneRun(null)) {
            PlaneController plane = run.controller();
            int w = run.activity.findViewById(R.id.direction_panel_holder).getWidth();
            // With one-key return on, throttle input keeps the flag bit with mask 8 set in the
            // flags byte.
            run.click(R.id.one_key_return);
            run.touch(R.id.throttle_panel_holder, MotionEvent.ACTION_DOWN, w / 2, 0);
            assertEquals(8, plane.buildControlPacket()[FLAGS] & 8);
            // A touch on the direction stick clears the return flag.
            run.touch(R.id.direction_panel_holder, MotionEvent.ACTION_DOWN, w / 2, w / 2);
            assertEquals(0, plane.buildControlPacket()[FLAGS] & 8);
            // With return switched on again, pressing another action such as land also clears it.
            run.click(R.id.one_key_return);
            run.click(R.id.land);
            assertEquals(0, plane.buildControlPacket()[FLAGS] & 8);
        }
    }

    @Test
    public void tiltControlNeedsBothSensorsAndSteersByThem() throws Exception {
        try (PlaneRun run = new PlaneRun(null)) {
            // With neither a gravity nor a magnetic sensor present, turning on tilt control is
            // refused with a toast.
            run.click(R.id.gyroscope_ctrl);
            assertEquals("您的设备未配备重力传感器或地磁传感器,请使用手动操作", ShadowToast.getTextOfLatestToast());
        }
        // The sensors are added to the shadow sensor manager before the second PlaneRun, so the
        // new screen finds them.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(gravity);
        sensors.addSensor(magnetic);
        try (PlaneRun run = new PlaneRun(null)) {
            PlaneController plane = run.controller();
            run.click(R.id.gyroscope_ctrl);
            // Gravity entirely along z, with the device lying flat, leaves roll and pitch centred.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0, 20, -40}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.8F}).build());
            byte[] p = plane.buildControlPacket();
            assertEquals(128, p[ROLL] & 0xFF);
            assertEquals(128, p[PITCH] & 0xFF);
            // Gravity of 4.9 along x and 8.5 along z is a tilt of about 30 degrees, which must
            // move pitch off centre.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {4.9F, 0, 8.5F}).build());
            assertNotEquals(128, plane.buildControlPacket()[PITCH] & 0xFF);
        }
    }
}
