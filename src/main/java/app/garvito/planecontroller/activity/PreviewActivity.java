/*
 * Full-screen viewer for the one photo file named by the "path" extra; the back button closes it.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.garvito.planecontroller.R;

/**
 * Shows the photo given as extra "path".
 */
public class PreviewActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_layout);
        findViewById(R.id.back).setOnClickListener(this);
        ((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
    }

    @Override
    public void onClick(View v) {
        // Back is the only view given this listener, so every click closes the screen.
        finish();
    }
}
