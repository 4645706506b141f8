/*
 * Counts back presses and returns how many more are needed, with 3 in total; on the third press it
 * returns 0 and resets. Each press must come within 4.5 s of the previous one; a longer gap or a
 * clock going backwards restarts the count. Example: presses at 0, 2000 and 4000 ms return 2, 1,
 * 0.
 */
package com.ixsanor.tv;

final class LiveTvExitPolicy {
    static final long WINDOW_MS = 4500;
    private long lastPress = -1;
    private int count = 0;
    int back(long now) {
        if (lastPress < 0 || now < lastPress || now - lastPress > WINDOW_MS) count = 0;
        count++;
        lastPress = now;
        int pending = Math.max(0, 3 - count);
        if (pending == 0) reset();
        return pending;
    }
    void reset() { count = 0; lastPress = -1; }
    /**
     * Returns presses counted so far.
     */
    int presses() { return count; }
}
