/*
 * Crops the centre of an image to a target aspect ratio and scales the crop into a new ARGB
 * bitmap.
 */
package app.garvito.planecontroller.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageUtil {
    /**
     * Crops the centre of the image to the ratio width:height, then scales it to width x height.
     * The result is always a new bitmap, so the caller may recycle the source.
     */
    public static Bitmap cropResize(Bitmap source, int width, int height) {
        int cropWidth = source.getWidth();
        int cropHeight = source.getHeight();
        // Compares the aspect ratios by cross-multiplying in long, which keeps large sizes from
        // overflowing int; for 640x480 into 100x100, 64000 > 48000, so the width is cut to 480 and
        // left becomes 80.
        if ((long) cropWidth * height > (long) cropHeight * width) {
            cropWidth = cropHeight * width / height;
        } else {
            // A taller source is cut in height: 480x640 into 320x240 gives cropHeight 360 and top
            // 140.
            cropHeight = cropWidth * height / width;
        }
        int left = (source.getWidth() - cropWidth) / 2;
        int top = (source.getHeight() - cropHeight) / 2;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
