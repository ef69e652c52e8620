/*
 * Decides whether a frame shows a hand by sampling 1200 points, counting those that pass a fixed
 * RGB skin test, and answering true when at least 30 % pass.
 */
package app.garvito.planecontroller.cv;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Tells whether an open hand is held before the camera: a hand that close fills a large share of
 * the frame with skin colour.
 */
public class HandRecognizer {
    /**
     * The frame is looked at on a grid of GRID_WIDTH x GRID_HEIGHT points, a small copy of it.
     */
    private static final int GRID_WIDTH = 40;
    private static final int GRID_HEIGHT = 30;
    /**
     * Share of skin-coloured points that counts as a hand.
     */
    private static final float HAND_SHARE = 0.3F;

    public static boolean isHand(Bitmap frame) {
        int skin = 0;
        for (int gy = 0; gy < GRID_HEIGHT; gy++) {
            for (int gx = 0; gx < GRID_WIDTH; gx++) {
                // Samples the centre of each cell: in a 640x480 frame the cells are 16x16, x runs
                // 8, 24, …, 632 and y runs 8, 24, …, 472.
                int pixel = frame.getPixel(gx * frame.getWidth() / GRID_WIDTH + frame.getWidth() / GRID_WIDTH / 2,
                        gy * frame.getHeight() / GRID_HEIGHT + frame.getHeight() / GRID_HEIGHT / 2);
                if (isSkin(Color.red(pixel), Color.green(pixel), Color.blue(pixel))) skin++;
            }
        }
        // 0.3 × 40 × 30 means 360 of the 1200 points must be skin.
        return skin >= HAND_SHARE * GRID_WIDTH * GRID_HEIGHT;
    }

    /**
     * The usual RGB skin rule for daylight: red leads, with enough spread between the channels.
     */
    static boolean isSkin(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // (200, 120, 90) passes every test, while (120, 120, 100) fails because red must exceed
        // green.
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }
}
