/*
 * Holds the app's settings as static fields, loaded once by init() from a private
 * SharedPreferences file. Getters read only the fields. The switch setters update a field and
 * write it through, while the trim setters change memory only until saveFlightArguments() stores
 * all three. init() must run first, because every write and getPlaneAddress use the preferences
 * object it sets.
 */
package app.garvito.planecontroller.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings, kept in SharedPreferences. Switches are written at once; the trims are kept
 * in memory and written by saveFlightArguments.
 */
public class GlobalSettings {
    private static final String PREFERENCES = "settings";
    private static final String RIGHT_HAND_MODE = "right_hand_mode";
    private static final String AUTO_SAVE = "auto_save";
    private static final String RINGTONE = "ringtone";
    private static final String CAMERA_REVERSED = "camera_reversed";
    private static final String YAW_TRIM = "yaw_trim";
    private static final String ROLL_TRIM = "roll_trim";
    private static final String PITCH_TRIM = "pitch_trim";
    /**
     * Address of the plane. Unset, the app talks to the real plane at PlaneController.PLANE_ADDRESS.
     */
    private static final String PLANE_ADDRESS = "plane_address";

    /**
     * Null until init(), so any write or getPlaneAddress before then fails.
     */
    private static SharedPreferences preferences;

    private static boolean rightHandMode;
    private static boolean autoSave;
    private static boolean ringtoneOn;
    private static boolean cameraReversed;
    private static int yawTrim;
    private static int rollTrim;
    private static int pitchTrim;

    /**
     * Defaults when nothing is stored: right-hand mode and camera reversal off, auto-save and
     * ringtone on, all trims 0.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        rightHandMode = preferences.getBoolean(RIGHT_HAND_MODE, false);
        autoSave = preferences.getBoolean(AUTO_SAVE, true);
        ringtoneOn = preferences.getBoolean(RINGTONE, true);
        cameraReversed = preferences.getBoolean(CAMERA_REVERSED, false);
        yawTrim = preferences.getInt(YAW_TRIM, 0);
        rollTrim = preferences.getInt(ROLL_TRIM, 0);
        pitchTrim = preferences.getInt(PITCH_TRIM, 0);
    }

    public static boolean isRightHandMode() {
        return rightHandMode;
    }

    public static void setRightHandMode(boolean on) {
        rightHandMode = on;
        // apply() writes in the background, but the field already holds the new value, so readers
        // in this process see it at once.
        preferences.edit().putBoolean(RIGHT_HAND_MODE, on).apply();
    }

    public static boolean isAutoSave() {
        return autoSave;
    }

    public static void setAutoSave(boolean on) {
        autoSave = on;
        preferences.edit().putBoolean(AUTO_SAVE, on).apply();
    }

    public static boolean isRingtoneOn() {
        return ringtoneOn;
    }

    public static void setRingtoneOn(boolean on) {
        ringtoneOn = on;
        preferences.edit().putBoolean(RINGTONE, on).apply();
    }

    public static boolean isCameraReversed() {
        return cameraReversed;
    }

    public static void changeCameraReverseSetting(boolean reversed) {
        cameraReversed = reversed;
        preferences.edit().putBoolean(CAMERA_REVERSED, reversed).apply();
    }

    public static int getYawTrim() {
        return yawTrim;
    }

    public static void setYawTrim(int trim) {
        // Memory only; the value is lost at exit unless saveFlightArguments() runs.
        yawTrim = trim;
    }

    public static int getRollTrim() {
        return rollTrim;
    }

    public static void setRollTrim(int trim) {
        rollTrim = trim;
    }

    public static int getPitchTrim() {
        return pitchTrim;
    }

    public static void setPitchTrim(int trim) {
        pitchTrim = trim;
    }

    /**
     * Writes the three trims, so that the next start reads them back.
     */
    public static void saveFlightArguments() {
        // One editor stores all three trims together.
        preferences.edit()
                .putInt(YAW_TRIM, yawTrim)
                .putInt(ROLL_TRIM, rollTrim)
                .putInt(PITCH_TRIM, pitchTrim)
                .apply();
    }

    public static String getPlaneAddress(String defaultAddress) {
        // Read from preferences on every call, not cached; nothing in this class writes this key,
        // so the default passed in is used unless the key was set some other way.
        return preferences.getString(PLANE_ADDRESS, defaultAddress);
    }
}
