/*
 * Creates the folders for saved photos and videos under external storage, lists their files newest
 * first, builds timestamped names for them and writes captured frames to disk as JPEG. Both path
 * fields are set once when the class loads, and every other method uses them. savePhoto takes its
 * name from generateFilename, holds a pooled frame, then decodes, reshapes and writes it on a
 * background thread and reports success through the caller's handler.
 */
package app.garvito.planecontroller.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import app.garvito.planecontroller.common.FrameBufferPool;
import app.garvito.planecontroller.cv.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utilities for file saving/loading.
 *
 */
public class FileUtil {
    //Folder roots
    public static String PHOTO_PATH;
    public static String VIDEO_PATH;

    /**
     * Second-resolution pattern shared by every generated name, so names sort by time as plain
     * strings and two names made in the same second are identical.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA);

    static {
        // Both roots hang off the external storage directory read when the class loads, sharing
        // one HTFPV parent.
        PHOTO_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "HTFPV" + File.separator + "photo";
        VIDEO_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "HTFPV" + File.separator + "video";
    }

    /**
     * Check folders and create them if needed.
     */
    public static void checkAndCreateFolder(){
        File photoDir = new File(PHOTO_PATH);
        File videoDir = new File(VIDEO_PATH);

        // mkdirs also creates the HTFPV parent when it is missing, so either branch may create it
        // first.
        if(!photoDir.exists()){
            Log.e("photo folder", "not exist");
            photoDir.mkdirs();
        } else {
            Log.e("photo folder", "already exist");
        }

        if(!videoDir.exists()){
            Log.e("video folder", "not exist");
            videoDir.mkdirs();
        } else {
            Log.e("video folder", "already exist");
        }
    }

    /**
     * Type 0 selects photos (.jpg or .jpeg) and any other value selects videos (.avi). Returns
     * null when the folder does not exist, otherwise full paths joined with "/".
     */
    public static String[] getFilesInFolder(int type){
        String[] res;
        String root = "";
        if(type == 0) {
            root = PHOTO_PATH;
        } else {
            root = VIDEO_PATH;
        }
        File dir = new File(root);
        if(!dir.exists()) {
            res = null;
        } else {
            String[] resArr;
            if(type == 0) {
                resArr = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.endsWith(".jpg") || s.endsWith(".jpeg");
                    }
                });
            } else {
                resArr = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.endsWith(".avi");
                    }
                });
            }
            List<String> list = Arrays.asList(resArr);
            // Plain string order; generated names share a prefix and a zero-padded timestamp, so
            // ascending order is oldest first, e.g. ..._10-00-05 before ..._10-00-09.
            Collections.sort(list, new Comparator<String>(){
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            resArr = list.toArray(new String[0]);
            res = new String[resArr.length];

            // Newest first: reverse the ascending order
            for(int i = resArr.length - 1, index = 0; i >= 0; i--, index++) {
                res[index] = root + "/" + resArr[i];
            }
        }

        return res;
    }

    /**
     * Generate file name according to type.
     * @param type 0 for photo, 1 for video.
     * @return name of the file.
     */
    public static String generateFilename(int type){
        StringBuilder res = new StringBuilder();
        // A type other than 0 or 1 matches no case and appends nothing, so the result is an empty
        // string.
        switch(type) {
            case 0: {
                res.append("PIC_");
                res.append(dateFormat.format(new Date()));
                res.append(".jpg");

                break;
            }

            case 1: {
                res.append("REC_");
                res.append(dateFormat.format(new Date()));
                res.append(".avi");

                break;
            }
        }
        return res.toString();
    }

    /**
     * Write photo to storage.
     * @param photo photo to save.
     * @param reverse whether to rotate the photo by 180 degrees.
     */
    public static void savePhoto(final FrameBufferPool.FrameBuffer photo, final boolean reverse, final Handler handler){
        // The name is fixed on the caller's thread before the worker starts; a second save within
        // the same second gets the same name and is skipped below.
        final String filename = generateFilename(0);

        // Taken on the caller's thread so the buffer stays held until the worker frees it.
        photo.use();

        new Thread(){

            @Override
            public void run(){

                File f = new File(PHOTO_PATH + File.separator + filename);

                // An existing file with the same name is left untouched and nothing is written;
                // the buffer is freed all the same.
                if(!f.exists()){
                    FileOutputStream outputStream = null;
                    try{

                        f.createNewFile();

                        outputStream = new FileOutputStream(f);

                        // Decodes only the first size() bytes of the pooled buffer as a compressed
                        // image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(photo.bytes(), 0, photo.size());
                        Bitmap res;

                        if(reverse) {

                            //Reverse image
                            Matrix m = new Matrix();
                            m.postRotate(180);
                            // Rotates the whole frame by 180 degrees with filtering; the rotated
                            // copy is then cropped and resized to 640x480 and recycled.
                            Bitmap reversed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                            res = ImageUtil.cropResize(reversed, 640, 480);
                            reversed.recycle();

                        } else {
                            res = ImageUtil.cropResize(bitmap, 640, 480);
                        }

                        // Quality 100 gives maximum JPEG quality; the stream closed here is closed
                        // again in finally, where any error is ignored.
                        res.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();

                        // Only reached after the image was fully written, so the handler gets
                        // message 0 just for a successful save.
                        res.recycle();
                        bitmap.recycle();

                        //Finish
                        handler.obtainMessage(0).sendToTarget();

                    } catch (IOException ioe){

                        ioe.printStackTrace();
                        // A partly written file is removed so it is not listed later; no message
                        // is sent on failure.
                        if(f.exists()) {
                            f.delete();
                        }

                    } finally {
                        // Runs on every exit from the try, balancing the use() taken before the
                        // thread started.
                        photo.free();
                        if(outputStream != null) {
                            try { outputStream.close(); } catch (IOException ignored) { }
                        }
                    }
                } else {
                    // The skip path must free the buffer too, or the hold taken by use() would
                    // never be released.
                    photo.free();
                }
            }
        }.start();
    }


}
