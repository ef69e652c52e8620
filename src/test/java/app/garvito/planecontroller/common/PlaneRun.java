package app.garvito.planecontroller.common;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.garvito.planecontroller.activity.ControlActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInPlane;

/**
 * The control screen as a user opens it, talking to the stand-in plane on this machine.
 */
class PlaneRun implements AutoCloseable {
    /**
     * Every line the plane prints lands here, through an auto-flushing PrintStream, and awaitLine
     * reads it.
     */
    private final ByteArrayOutputStream planeOut = new ByteArrayOutputStream();
    private final StandInPlane plane;
    final ActivityController<ControlActivity> screen;
    final ControlActivity activity;

    /**
     * @param frames JPEGs for the plane to send, or none for generated ones; null: no plane.
     */
    PlaneRun(List<byte[]> frames) throws Exception {
        // The plane is created here but not started; startPlane starts it.
        plane = frames == null ? null : new StandInPlane(frames, new PrintStream(planeOut, true));
        // Has to run before the screen is built, because setup takes the screen through its start.
        pointAtThisMachine();
        screen = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = screen.get();
        // Runs tasks that are already due on the main looper without advancing its clock.
        idle(0);
    }

    /**
     * Starts the plane and waits until the app has its answer.
     */
    void startPlane() throws InterruptedException {
        // Needs a run built with a frame list; with null there is no plane to start.
        plane.start();
        await("the plane's answer", () -> controller().isPlaneReady());
    }

    static void pointAtThisMachine() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("plane_address", "127.0.0.1").commit();
    }

    PlaneController controller() {
        // Read by reflection from the activity's planeController field; if that field is missing,
        // the test fails through an AssertionError.
        return (PlaneController) field(activity, "planeController");
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s of real time; each round sleeps 20 ms and advances the looper by 20
        // ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
            idle(20);
        }
    }

    /**
     * Waits for a control line that the plane prints from now on and that holds every part.
     */
    String awaitLine(String... parts) throws InterruptedException {
        // Only output printed after this point counts, so a matching line printed earlier cannot
        // end the wait.
        final int from = planeOut.size();
        final String[] found = new String[1];
        await(String.join(" ", parts), () -> {
            for (String line : planeOut.toString().substring(from).split("\n")) {
                boolean all = true;
                // Padding with spaces matches whole space-separated parts, so "yaw=12" does not
                // match "yaw=128".
                for (String part : parts) all &= (" " + line + " ").contains(" " + part + " ");
                if (all) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Touches a stick panel at (x, y) of the panel with the given action.
     */
    void touch(int panelId, int action, int x, int y) {
        View panel = activity.findViewById(panelId);
        View joystick = (View) panel.getParent();
        // The point is the panel-relative x and y offset by the panel's and its parent's left and
        // top, which places it in the frame of the parent's parent.
        float rawX = joystick.getLeft() + panel.getLeft() + x;
        float rawY = joystick.getTop() + panel.getTop() + y;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, rawY, 0));
    }

    @Override
    public void close() throws InterruptedException {
        try {
            // The finally block still closes the plane if taking the screen down throws.
            screen.pause().stop().destroy();
        } finally {
            if (plane != null) plane.close();
        }
    }
}
