package com.applovin.mediation.adapters.obyr;

import android.os.SystemClock;

/**
 * The hidden gesture that opens the debug panel: taps in the four screen corners, clockwise from
 * the top left, within a few seconds. Any other touch starts the sequence over.
 */
final class ObyrCornerGesture {

    private static final long WINDOW_MS = 3000L;
    private static final int CORNERS = 4;

    /** The corner the next tap must hit: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    private int step;
    private long startedAt;

    /** Returns true when this touch completes the sequence. */
    boolean onTouchDown(float x, float y, int width, int height, float cornerPx) {
        final int corner = corner(x, y, width, height, cornerPx);
        final long now = SystemClock.uptimeMillis();
        if (corner != step || now - startedAt > WINDOW_MS) {
            step = 0;
        }
        if (corner != step) {
            return false;
        }
        if (step == 0) {
            startedAt = now;
        }
        step++;
        if (step < CORNERS) {
            return false;
        }
        step = 0;
        return true;
    }

    private static int corner(float x, float y, int width, int height, float cornerPx) {
        final boolean left = x < cornerPx;
        final boolean right = x > width - cornerPx;
        final boolean top = y < cornerPx;
        final boolean bottom = y > height - cornerPx;
        if (top && left) return 0;
        if (top && right) return 1;
        if (bottom && right) return 2;
        if (bottom && left) return 3;
        return -1;
    }
}
