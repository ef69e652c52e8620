/*
 * Settings screen with three switches that mirror GlobalSettings. Each change goes straight
 * through the matching setter, so there is no save step, and back just finishes.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.common.GlobalSettings;

/**
 * Switches for right-hand mode, auto-save of the trims and the ringtone, each stored at once.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        findViewById(R.id.back).setOnClickListener(this);
        initSwitch(R.id.right_hand_mode, GlobalSettings.isRightHandMode());
        initSwitch(R.id.auto_save, GlobalSettings.isAutoSave());
        initSwitch(R.id.ringtone, GlobalSettings.isRingtoneOn());
    }

    /**
     * The state is set before the listener is attached, so showing the stored value does not fire
     * onCheckedChanged and write the same value back.
     */
    private void initSwitch(int id, boolean on) {
        Switch s = findViewById(id);
        s.setChecked(on);
        s.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the switch id to its setter; any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.right_hand_mode:
                GlobalSettings.setRightHandMode(isChecked);
                break;
            case R.id.auto_save:
                GlobalSettings.setAutoSave(isChecked);
                break;
            case R.id.ringtone:
                GlobalSettings.setRingtoneOn(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
