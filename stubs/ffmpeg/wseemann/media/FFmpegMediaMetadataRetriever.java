/*
 * Stand-in for wseemann.media.FFmpegMediaMetadataRetriever. The real one is served as an AAR whose
 * native FFmpeg code is built for Android devices only and cannot load here. This replacement has
 * only the members the app calls, and reads the MJPEG .avi files that the app records.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.garvito.planecontroller.util.MjpegAvi;

import java.io.IOException;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";

    private long durationMs;
    private byte[] firstFrame;

    /**
     * Reads the file's length and first frame, and closes it again.
     * @throws IllegalArgumentException when the file is no video this can read.
     */
    public void setDataSource(String path) throws IllegalArgumentException {
        try {
            MjpegAvi.Reader reader = new MjpegAvi.Reader(path);
            durationMs = reader.getDurationMs();
            firstFrame = reader.getFrameCount() > 0 ? reader.readFrame(0) : null;
            reader.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the first frame, or null when the video has none.
     */
    public Bitmap getFrameAtTime() {
        return firstFrame == null ? null : BitmapFactory.decodeByteArray(firstFrame, 0, firstFrame.length);
    }

    /**
     * @return the duration in ms as text for METADATA_KEY_DURATION, else null.
     */
    public String extractMetadata(String key) {
        // Every key but duration gives null in this stub, while the real retriever also answers
        // keys such as the title when the file holds it.
        return METADATA_KEY_DURATION.equals(key) ? String.valueOf(durationMs) : null;
    }

    /**
     * Lets go of what the last file left here.
     */
    public void release() {
        firstFrame = null;
    }
}
