/*
 * Writes and reads MJPEG AVI files in little-endian RIFF form. Writer reserves the header space,
 * appends each JPEG as a chunk and collects index entries in memory; close() appends idx1 and goes
 * back to fill in the headers, so a file can be played only after close(). Reader checks three
 * fourccs, finds idx1 through the movi list size and turns the index entries into absolute frame
 * offsets.
 */
package app.garvito.planecontroller.util;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Motion-JPEG AVI files: one video stream whose frames are the plane's JPEGs as they came.
 * <p>
 * Layout: RIFF 'AVI ' { LIST 'hdrl' { avih, LIST 'strl' { strh, strf } }, LIST 'movi' { '00dc'
 * chunks }, idx1 }. The headers take the first HEADER_SIZE bytes; the 'movi' fourcc stands at
 * MOVI, and idx1 offsets count from it.
 */
public class MjpegAvi {
    /**
     * 12 for RIFF, 12 for the hdrl LIST, 64 for avih, 12 for the strl LIST, 64 for strh, 48 for
     * strf and 12 for the movi LIST make 224.
     */
    private static final int HEADER_SIZE = 224;
    /**
     * The movi LIST opens at 212, and its fourcc follows the 8-byte chunk header at 220.
     */
    private static final int MOVI = 220;
    private static final int AVIF_HASINDEX = 0x10;
    /**
     * Every chunk is flagged as a keyframe, since each JPEG stands alone.
     */
    private static final int AVIIF_KEYFRAME = 0x10;

    /**
     * Writes frames as they come; close() completes the headers (frame count and the real frame
     * interval) and the index.
     */
    public static class Writer {
        private final RandomAccessFile file;
        private final ByteArrayOutputStream index = new ByteArrayOutputStream();
        private int frames;
        private int width;
        private int height;
        /**
         * Size of the largest chunk, written into both headers as the suggested buffer size.
         */
        private int largestFrame;
        private long firstFrameNanos;
        private long lastFrameNanos;

        public Writer(File f) throws IOException {
            file = new RandomAccessFile(f, "rw");
            // Drops any old content, then writes a zero-filled placeholder, so the first chunk
            // starts at 224.
            file.setLength(0);
            file.write(new byte[HEADER_SIZE]);
        }

        public void addFrame(byte[] jpeg, int length) throws IOException {
            lastFrameNanos = System.nanoTime();
            // The first frame sets the start time and the size; the bounds-only decode reads the
            // dimensions without decoding pixels.
            if (frames == 0) {
                firstFrameNanos = lastFrameNanos;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, length, options);
                width = options.outWidth;
                height = options.outHeight;
            }
            // Position of this chunk's header; the index offset counts from the movi fourcc, so
            // the first frame gets 224 − 220 = 4.
            long position = file.getFilePointer();
            file.write(le(8).put(fourcc("00dc")).putInt(length).array());
            file.write(jpeg, 0, length);
            // Chunks start on even offsets.
            if (length % 2 == 1) file.write(0);
            // Each 16-byte entry holds the chunk id, the flags, the offset and the unpadded
            // length.
            index.write(le(16).put(fourcc("00dc")).putInt(AVIIF_KEYFRAME).putInt((int) (position - MOVI)).putInt(length).array());
            largestFrame = Math.max(largestFrame, length);
            frames++;
        }

        public void close() throws IOException {
            int moviEnd = (int) file.getFilePointer();
            file.write(le(8).put(fourcc("idx1")).putInt(index.size()).array());
            file.write(index.toByteArray());
            int end = (int) file.getFilePointer();
            // Mean microseconds between the first and last arrival: 11 frames over 1 s give
            // 1000000000 ns / 1000 / 10 = 100000 µs; one frame or none gives 0.
            int frameInterval = frames > 1 ? (int) ((lastFrameNanos - firstFrameNanos) / 1000 / (frames - 1)) : 0;

            ByteBuffer h = le(HEADER_SIZE);
            // The RIFF size leaves out its own 8-byte header.
            h.put(fourcc("RIFF")).putInt(end - 8).put(fourcc("AVI "));
            // hdrl size runs from the hdrl fourcc at 20 to the movi LIST at 212, which is 192
            // bytes.
            h.put(fourcc("LIST")).putInt(MOVI - 8 - 20).put(fourcc("hdrl"));
            // avih fields: microseconds per frame, the has-index flag, the total frames, one
            // stream, the suggested buffer size and the frame size.
            h.put(fourcc("avih")).putInt(56).putInt(frameInterval).putInt(0).putInt(0).putInt(AVIF_HASINDEX)
                    .putInt(frames).putInt(0).putInt(1).putInt(largestFrame).putInt(width).putInt(height)
                    .putInt(0).putInt(0).putInt(0).putInt(0);
            // 116 = 4 for the strl fourcc + 64 for strh + 48 for strf.
            h.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
            // Rate 1000000 over scale frameInterval gives frames per second, so 100000 µs gives
            // 10.
            h.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putInt(0)
                    .putInt(0).putInt(frameInterval).putInt(1000000).putInt(0).putInt(frames).putInt(largestFrame)
                    .putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
            // strf is a 40-byte bitmap header with 24 bits per pixel and MJPG compression, and its
            // image size is width × height × 3.
            h.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
                    .putShort((short) 24).put(fourcc("MJPG")).putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
            // The movi size counts from the movi fourcc to the start of idx1.
            h.put(fourcc("LIST")).putInt(moviEnd - MOVI).put(fourcc("movi"));
            // The headers are written last because the sizes and counts are known only now; the
            // file is closed after, so the writer takes no more frames.
            file.seek(0);
            file.write(h.array());
            file.close();
        }
    }

    /**
     * Reads the frames of a file made by Writer, through its index.
     */
    public static class Reader {
        private final RandomAccessFile file;
        private final int frameInterval;
        private final int[] offsets;
        private final int[] sizes;

        public Reader(String path) throws IOException {
            file = new RandomAccessFile(path, "r");
            try {
                byte[] header = new byte[HEADER_SIZE];
                file.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                if (!"RIFF".equals(text(header, 0)) || !"AVI ".equals(text(header, 8))
                        || !"movi".equals(text(header, MOVI))) {
                    throw new IOException("Not an MJPEG AVI file: " + path);
                }
                // avih data begins at 32, and its first field is microseconds per frame.
                frameInterval = h.getInt(32);
                // MOVI plus the movi list size lands on idx1, right after the last chunk.
                file.seek(MOVI + h.getInt(MOVI - 4));
                byte[] indexHeader = new byte[8];
                file.readFully(indexHeader);
                if (!"idx1".equals(text(indexHeader, 0))) throw new IOException("No index in " + path);
                byte[] entries = new byte[ByteBuffer.wrap(indexHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(4)];
                file.readFully(entries);
                ByteBuffer index = ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN);
                offsets = new int[entries.length / 16];
                sizes = new int[offsets.length];
                for (int i = 0; i < offsets.length; i++) {
                    // Adding MOVI makes the entry's offset absolute, and adding 8 skips the chunk
                    // header, so the first frame's data is at 220 + 4 + 8 = 232.
                    offsets[i] = MOVI + index.getInt(i * 16 + 8) + 8;
                    sizes[i] = index.getInt(i * 16 + 12);
                }
            } catch (IOException e) {
                // Closes the file before rethrowing, so a rejected file leaves no open handle.
                file.close();
                throw e;
            }
        }

        public int getFrameCount() {
            return offsets.length;
        }

        /**
         * @return time between frames in microseconds.
         */
        public int getFrameInterval() {
            return frameInterval;
        }

        public long getDurationMs() {
            // 100000 µs × 50 frames / 1000 = 5000 ms; the long product keeps long files from
            // overflowing int.
            return (long) frameInterval * offsets.length / 1000;
        }

        /**
         * i must lie from 0 to getFrameCount() − 1; each call seeks and reads the whole chunk
         * again.
         */
        public byte[] readFrame(int i) throws IOException {
            byte[] jpeg = new byte[sizes[i]];
            file.seek(offsets[i]);
            file.readFully(jpeg);
            return jpeg;
        }

        public void close() throws IOException {
            file.close();
        }
    }

    private static ByteBuffer le(int size) {
        // RIFF fields are little-endian, and a fresh buffer is zero-filled, so any field not put
        // stays 0.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] fourcc(String code) {
        // Four ASCII bytes, as RIFF chunk ids require.
        return code.getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
