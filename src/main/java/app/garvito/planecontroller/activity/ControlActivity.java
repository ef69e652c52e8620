/*
 * Runs the flight-control screen: it picks a left- or right-handed layout from GlobalSettings,
 * wires buttons that leave the screen or open the media album, and adds a long-press dialog
 * showing the FPV version. It then creates a PlaneController and queues its handshake on the root
 * view, so the handshake runs after onCreate finishes. The lifecycle pairs a screen-bright wake
 * lock with controller resume and pause, stops the controller on destroy, and saves flight
 * arguments on pause when auto-save is on.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.common.GlobalSettings;
import app.garvito.planecontroller.common.PlaneController;

public class ControlActivity extends Activity implements View.OnClickListener {

    private PlaneController planeController;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private AlertDialog fpvInfoDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalSettings.isRightHandMode()) setContentView(R.layout.control_layout_right);
        else setContentView(R.layout.control_layout);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 600000 ms (ten minute) timeout caps how long the screen is held bright per resume,
        // even if it is never released.
        wakeLock.acquire(600000L);
        planeController.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the lock is not reference counted, this single release undoes however many
        // acquires came before it.
        wakeLock.release();
        planeController.pause();

        if (GlobalSettings.isAutoSave()) GlobalSettings.saveFlightArguments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        planeController.stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means this screen can only be left through the back_home button,
        // which calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_home:
                finish();
                break;
            case R.id.album:
            // The album button and both VR-mode album buttons all open MediaActivity.
            case R.id.vr_mode_album_left:
            case R.id.vr_mode_album_right:
                Intent intent = new Intent(this, MediaActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void init() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PlaneController: UDP lock");
        // Without reference counting, each onResume can call acquire again without needing a
        // matching release.
        wakeLock.setReferenceCounted(false);

        findViewById(R.id.back_home).setOnClickListener(this);
        findViewById(R.id.album).setOnClickListener(this);

        findViewById(R.id.vr_mode_album_left).setOnClickListener(this);
        findViewById(R.id.vr_mode_album_right).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fpv_info);
        fpvInfoDialog = builder.create();

        findViewById(R.id.fpv_info).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The dialog only appears once the plane is ready, but the long press is consumed
                // either way because the method returns true.
                if (planeController.isPlaneReady()) {
                    fpvInfoDialog.setMessage("Ver: " + planeController.getFpvVersion());
                    fpvInfoDialog.show();
                }
                return true;
            }
        });

        // The listener above reads planeController only when a long press happens, which is after
        // this assignment, so it is non-null by then.
        planeController = new PlaneController(this);
        findViewById(R.id.root).post(new Runnable() {
            @Override
            public void run() {
                planeController.handshake();
            }
        });
    }
}
