/*
 * Turns a profile's staged outbox record, plus the server's current revision and state, into a
 * Plan. The Plan says to push the staged fields as they are, to push a three-way merge built by
 * CloudSyncReconciler, or to hold off and give a reason. evaluate only reads preferences; the
 * caller pushes nextState when canPush is true and applies it locally when requiresLocalApply is
 * set. Failures become blocked or conflict plans rather than exceptions.
 */
package com.ixsanor.tv;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Decides whether staged local state can be pushed as is, merged with remote state, or conflicts. */
final class CloudSyncPlanner {
    enum Status { DISABLED, NOTHING_PENDING, READY, MERGED, CONFLICT, STALE_REMOTE, UNSAFE_STATE }

    /** Immutable result of local/remote reconciliation. */
    static final class Plan {
        final Status status;
        final long remoteRevision;
        final String nonce;
        final JSONObject nextState;
        final List<String> conflicts;
        /**
         * Set only on MERGED plans, because the merged state carries remote changes that the
         * device has not applied yet.
         */
        final boolean requiresLocalApply;

        Plan(Status status, long remoteRevision, String nonce, JSONObject nextState,
             List<String> conflicts, boolean requiresLocalApply) {
            this.status = status;
            this.remoteRevision = remoteRevision;
            this.nonce = nonce;
            this.nextState = nextState;
            this.conflicts = Collections.unmodifiableList(conflicts);
            this.requiresLocalApply = requiresLocalApply;
        }

        /**
         * CONFLICT and blocked plans carry a null nextState, so only READY or MERGED plans with a
         * state and no conflicts pass.
         */
        boolean canPush() {
            return (status == Status.READY || status == Status.MERGED)
                    && nextState != null && conflicts.isEmpty();
        }
    }

    private CloudSyncPlanner() {}

    /**
     * A revision of -1 and an empty nonce mark plans that point at no server revision or staged
     * record.
     */
    private static Plan blocked(Status status) {
        return new Plan(status, -1, "", null, new ArrayList<>(), false);
    }

    /** Builds a plan without touching the network or mutating any local preference. */
    static Plan evaluate(SharedPreferences preferences, String profileId,
                         boolean optedIn, long remoteRevision, JSONObject remoteState) {
        if (!optedIn) return blocked(Status.DISABLED);
        CloudSyncOutbox.Pending pending =
                CloudSyncOutbox.pending(preferences, profileId);
        if (pending == null) return blocked(Status.NOTHING_PENDING);
        try {
            JSONObject local = new JSONObject(pending.body);
            if (!CloudSyncOutbox.allowedState(local)
                    || !CloudSyncOutbox.allowedState(remoteState)) {
                return blocked(Status.UNSAFE_STATE);
            }
            // The server reports a revision older than the one the staged change was built on, for
            // example base 7 and remote 5, so nothing is pushed.
            if (remoteRevision < pending.baseRevision) {
                return blocked(Status.STALE_REMOTE);
            }
            // No other write has happened since the base, for example base 7 and remote 7, so the
            // staged changed fields are pushed on their own without a merge.
            if (remoteRevision == pending.baseRevision) {
                return new Plan(Status.READY, remoteRevision, pending.nonce,
                        local, new ArrayList<>(), false);
            }
            // Records written by CloudSyncOutbox.stage carry no base_state, and a three-way merge
            // cannot run without the common ancestor.
            if (pending.baseBody == null) {
                return new Plan(Status.CONFLICT, remoteRevision, pending.nonce,
                        null, new ArrayList<>(Arrays.asList("missing_base_snapshot")),
                        false);
            }
            JSONObject base = new JSONObject(pending.baseBody);
            // The staged payload holds only the changed fields; every other local field is still
            // the base's.
            JSONObject mine = new JSONObject(pending.baseBody);
            for (Iterator<String> keys = local.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mine.put(key, local.get(key));
            }
            // Example: the base theme is classic, local changed only favorites and remote changed
            // the theme to dark; the merge keeps both changes and the status becomes MERGED.
            CloudSyncReconciler.Result merged =
                    CloudSyncReconciler.reconcile(base, mine, remoteState);
            if (!merged.safeToUpload()) {
                return new Plan(Status.CONFLICT, remoteRevision, pending.nonce,
                        null, new ArrayList<>(merged.conflicts), false);
            }
            return new Plan(Status.MERGED, remoteRevision, pending.nonce,
                    merged.merged, new ArrayList<>(), true);
        } catch (Exception ignored) {
            return blocked(Status.UNSAFE_STATE);
        }
    }
}
