package velverix.context.utility;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Resource lookups by name and the SDK's notifications.
 */
public class Notifications {

    /**
     * The id of the named resource of the app's package, or -1 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id != 0 ? id : -1;
    }

    public void showNotificationWithImages(Context context, String cmpId, String cmpData, Bitmap icon, Bitmap image) {
    }

    public void showNotification(Context context, String cmpId, String cmpData, String image, int notifId) {
    }
}
