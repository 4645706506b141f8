package com.ixsanor.tv;

import java.util.Map;

/** Decides whether a transient player overlay should be restored after refresh. */
final class TvResumePolicy {
    private TvResumePolicy() {}

    /** Resumes only when settings are hidden, media exists, and a channel, Quick Fox or test mode is active. */
    static boolean shouldResume(boolean settingsVisible, boolean hasMedia,
                                int playing, boolean quickFoxActive,
                                boolean testMode) {
        // Resumes only if settings are hidden and media exists. After that, any one of these is
        // enough: a playing index of 0 or more, Quick Fox active, or test mode.
        return !settingsVisible
                && hasMedia
                && (playing >= 0 || quickFoxActive || testMode);
    }

    /**
     * A refresh or source switch can reorder the list. Preserve the currently playing channel
     * by stable identity instead of trusting its old canonical position.
     */
    static int previousAfterRefresh(String selectedKey,
                                    Map<String, Integer> recreatedKeyToIndex,
                                    int recreatedSize) {
        // Returns -1 if the key or map is null, or if the key maps to no index in
        // 0..recreatedSize-1. For example, index 7 with size 5 gives -1.
        if (selectedKey == null || recreatedKeyToIndex == null) return -1;
        Integer recreated = recreatedKeyToIndex.get(selectedKey);
        return recreated != null && recreated >= 0 && recreated < recreatedSize
                ? recreated : -1;
    }
}
