package velverix.context.voting;

import android.content.Context;

/**
 * Hands context changes on to the rule manager.
 */
public class VotingManager {

    private final Context context;
    private boolean enabled = false;

    public VotingManager(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean yes) {
        enabled = yes;
    }

    public void startVoting(String field) {
    }

    public void markAlreadyVoted(String field) {
    }

    public void stop() {
    }
}
