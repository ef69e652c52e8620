/*
 * Album entry screen whose photos and videos buttons both open MediaListActivity, telling it which
 * list to show through the integer extra "type"; the back button closes the screen.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.garvito.planecontroller.R;

/**
 * Album entry: photos or videos, each opening MediaListActivity with its "type".
 */
public class MediaActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_layout);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.photos).setOnClickListener(this);
        findViewById(R.id.videos).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Photos and videos share one branch; only the value of the extra differs.
        switch (v.getId()) {
            case R.id.photos:
            case R.id.videos:
                Intent intent = new Intent(this, MediaListActivity.class);
                // The photos button gives 0 and the videos button gives 1.
                intent.putExtra("type", v.getId() == R.id.photos ? 0 : 1);
                startActivity(intent);
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
}
