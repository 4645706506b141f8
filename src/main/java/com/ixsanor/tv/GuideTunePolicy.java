/*
 * Returns true only when the selection index is valid, the idle stop has not timed out, both URLs
 * are non-empty, and the player is ready or buffering. The selection must also match the
 * restorable index or, when there is none, play the same URL as the active stream.
 */
package com.ixsanor.tv;

import androidx.media3.common.Player;

final class GuideTunePolicy {
    private GuideTunePolicy() { }

    static boolean keepPlaying(int selectedIndex, int restorableIndex, String selectedUrl,
                               String activeUrl, int playbackState, boolean idleStopTimedOut) {
        if (selectedIndex < 0 || idleStopTimedOut || selectedUrl == null || selectedUrl.isEmpty()
                || activeUrl == null || activeUrl.isEmpty()) return false;
        if (playbackState != Player.STATE_READY
                && playbackState != Player.STATE_BUFFERING) return false;
        return selectedIndex == restorableIndex || (restorableIndex < 0 && selectedUrl.equals(activeUrl));
    }
}
