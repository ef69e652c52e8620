/*
 * Home screen with three buttons that launch the control, settings and help screens. On creation
 * it makes sure storage read and write permission is held, then has FileUtil create the app's
 * folder. On Android 6.0 and later, missing permissions are requested at runtime and the folder is
 * created only once every one is granted. A refusal shows a toast and closes the screen, while
 * older versions create the folder at once.
 */
package app.garvito.planecontroller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that matches onRequestPermissionsResult back to the requestPermissions call
     * below.
     */
    static final int RequestPermission = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each known button sets its target class on this one intent, which is started after the
        // switch.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.power:
                intent.setClass(this, ControlActivity.class);
                break;
            case R.id.settings:
                intent.setClass(this, SettingsActivity.class);
                break;
            case R.id.help:
                intent.setClass(this, HelpActivity.class);
                break;
            default:
                break;
        }

        startActivity(intent);
    }

    private void init() {
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.power).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);

        requestPermission();
    }


    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> ungrantedPermissions = new ArrayList<>();
            String[] neededPermissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                neededPermissions = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            } else {
                neededPermissions = new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
            }
            // Only permissions not already held are collected, so the system dialog asks for just
            // those. If all are held, the folder is created right away.
            for (String permission: neededPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    ungrantedPermissions.add(permission);
            }
            if (!ungrantedPermissions.isEmpty()) {
                requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), RequestPermission);
            } else {
                FileUtil.checkAndCreateFolder();
            }
        } else {
            FileUtil.checkAndCreateFolder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == RequestPermission) {
            // The toast asks the user to enable storage permission in settings, then the activity
            // closes because the app cannot continue without it.
            if (verifyPermissions(grantResults)) {
                FileUtil.checkAndCreateFolder();
            } else {
                Toast.makeText(this, "本应用需要读写存储权限，请在设置中打开授权", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // Other request codes are passed to the framework unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean verifyPermissions(int[] grantResults) {
        // Any single denial fails the check. An empty array yields true, since no element fails.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
