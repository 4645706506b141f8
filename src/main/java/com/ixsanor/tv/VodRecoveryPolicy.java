package com.ixsanor.tv;

/** Pure playback recovery schedule. */
final class VodRecoveryPolicy {
    static final int MAX_RETRIES = 2;

    private VodRecoveryPolicy() {}

    /**
     * Counts 0 and 1 allow a retry; negative counts never do.
     */
    static boolean shouldRetry(int priorRetryCount) {
        return priorRetryCount >= 0 && priorRetryCount < MAX_RETRIES;
    }

    /**
     * Retry 1 waits 1.8 s and retry 2 waits 5 s; any other count gets 0.
     */
    static long delayMillis(int nextRetryCount) {
        if (nextRetryCount < 1 || nextRetryCount > MAX_RETRIES) return 0L;
        return nextRetryCount == 1 ? 1_800L : 5_000L;
    }

    /** Resumes at the furthest known position, never below zero. */
    static long resumeAt(long currentPosition, long latestKnownPosition) {
        return Math.max(0L, Math.max(currentPosition, latestKnownPosition));
    }
}
