package velverix.ruleengine.gather;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Fetches the app's campaigns into the database.
 */
public class RuleGatherTask extends AsyncTask<Void, Void, Void> {

    private final Intent intent;
    private final Context context;

    public RuleGatherTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
