package velverix.context.voting;

import android.content.Context;

import common.log.AppLogger;
import velverix.activitysdk.Api;

/**
 * Hands each context change (a ProfileField's string) on to the rule manager, the caller's own
 * String instance, until stopped.
 */
public class VotingManager {

    private final Context context;
    private boolean enabled = false;
    private boolean stopped = false;

    public VotingManager(Context context) {
        this.context = context;
    }

    /** Logging only. */
    public void setEnabled(boolean yes) {
        enabled = yes;
    }

    /** A field whose value was just computed anew, such as the profile's interests. */
    public void startVoting(String field) {
        handOn(field);
    }

    /** A field whose value is already known, such as a custom variable that was set. */
    public void markAlreadyVoted(String field) {
        handOn(field);
    }

    private void handOn(String field) {
        if (stopped) {
            return;
        }
        if (enabled) {
            AppLogger.log("VotingManager context change : " + field);
        }
        Api.getInstance().dispatchEvent("rulemgr_context_change_event", "votingmgr_voting_type", field);
    }

    public void stop() {
        stopped = true;
    }
}
