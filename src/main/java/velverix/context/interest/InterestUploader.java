package velverix.context.interest;

import android.content.Context;

/**
 * Sends the installed apps to the server.
 */
public class InterestUploader {

    private final Context context;

    public InterestUploader(Context context) {
        this.context = context;
    }

    public void startUpload() {
    }
}
