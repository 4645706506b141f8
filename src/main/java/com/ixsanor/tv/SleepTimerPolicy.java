package com.ixsanor.tv;

/**
 * One sleep timer for the whole process, shared by the live and on-demand screens. Times are
 * SystemClock.elapsedRealtime() values. After expiry the timer stays triggered until a new title
 * clears it.
 */
final class SleepTimerPolicy {
    private static long deadline;
    private static boolean triggered;

    private SleepTimerPolicy() {}

    /** 0 or less cancels. */
    static synchronized void setMinutes(int minutes, long now) {
        deadline = minutes > 0 ? now + minutes * 60_000L : 0L;
        triggered = false;
    }

    static synchronized long remaining(long now) {
        return deadline == 0L ? 0L : Math.max(0L, deadline - now);
    }

    static synchronized boolean active() {
        return deadline != 0L;
    }

    /** True once when the deadline has passed; the timer is then off and triggered. */
    static synchronized boolean consumeExpired(long now) {
        if (deadline == 0L || now < deadline) return false;
        deadline = 0L;
        triggered = true;
        return true;
    }

    static synchronized boolean wasTriggered() {
        return triggered;
    }

    static synchronized void clearTrigger() {
        triggered = false;
    }
}
