/*
 * Recycles fixed-size byte arrays for incoming frames, with a user count kept on each buffer.
 * Every count change and every pool access locks the pool object, so a buffer may be freed on a
 * thread other than the one that obtained it.
 */
package app.garvito.planecontroller.common;

import java.util.ArrayDeque;

/**
 * Buffers for the frames received from the plane. A buffer is taken with obtain() by its first
 * user; each further user calls use(), each user frees it once, and the last free() puts it back
 * in the pool for the next frame.
 */
public class FrameBufferPool {
    /**
     * Byte length of every buffer, not a number of buffers; the pool keeps as many freed buffers
     * as were ever out at once.
     */
    private final int capacity;
    private final ArrayDeque<FrameBuffer> pool = new ArrayDeque<>();

    public FrameBufferPool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized FrameBuffer obtain() {
        FrameBuffer buffer = pool.poll();
        if (buffer == null) buffer = new FrameBuffer(new byte[capacity]);
        // A recycled buffer starts over with its taker as the sole user and no content.
        buffer.users = 1;
        buffer.size = 0;
        return buffer;
    }

    public class FrameBuffer {
        private final byte[] data;
        private int size;
        private int users;

        private FrameBuffer(byte[] data) {
            this.data = data;
        }

        public void use() {
            synchronized (FrameBufferPool.this) {
                users++;
            }
        }

        public void free() {
            synchronized (FrameBufferPool.this) {
                // Only the drop to zero returns it, so a buffer still held by another user is not
                // handed out again.
                if (--users == 0) pool.push(this);
            }
        }

        public byte[] bytes() {
            return data;
        }

        public int size() {
            return size;
        }

        /**
         * Set by the receiver once a datagram lands, to the number of valid bytes in data.
         */
        void setSize(int size) {
            this.size = size;
        }
    }
}
