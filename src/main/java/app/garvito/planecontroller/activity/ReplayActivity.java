/*
 * Plays an MJPEG AVI once. onCreate opens a MjpegAvi.Reader on the "path" extra. The nextFrame
 * runnable then reads, decodes and shows one frame per run, posting itself again on the main
 * handler until the last frame. onDestroy cancels the pending run before it closes the reader.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.util.MjpegAvi;

import java.io.IOException;

/**
 * Plays the video given as extra "path" once, frame by frame at the file's frame interval.
 */
public class ReplayActivity extends Activity implements View.OnClickListener {

    private final Handler handler = new Handler();
    private MjpegAvi.Reader reader;
    private ImageView image;
    /**
     * Index of the next frame to show; it only grows, so playback runs once and then stays on the
     * last frame.
     */
    private int frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] jpeg = reader.readFrame(frame);
                image.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            } catch (IOException e) {
                Log.e("replay", "frame " + frame, e);
                return;
            }
            frame++;
            // The interval is stored in microseconds, and dividing by 1000 gives the delay in ms:
            // 100000 µs becomes 100 ms, or 10 frames a second.
            if (frame < reader.getFrameCount()) handler.postDelayed(this, reader.getFrameInterval() / 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_layout);
        findViewById(R.id.back).setOnClickListener(this);
        image = findViewById(R.id.image);
        try {
            reader = new MjpegAvi.Reader(getIntent().getStringExtra("path"));
        } catch (IOException e) {
            Toast.makeText(this, "无法播放该视频", Toast.LENGTH_SHORT).show();
            finish();
            // Returns so that no frame is posted with a null reader.
            return;
        }
        // The first frame shows at once; a file with no frames shows nothing.
        if (reader.getFrameCount() > 0) handler.post(nextFrame);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending run first keeps it from reading after the reader is closed.
        handler.removeCallbacks(nextFrame);
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("replay", "close", e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
