/*
 * Handles system broadcasts for the SDK. After boot it restarts the SDK with its stored
 * configuration. When a package is added or removed on a registered device, it runs a forced
 * competing-apps check and an interest upload. Package replacement and the locationpassive action
 * are received but do nothing.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import velverix.activitysdk.Api;
import velverix.context.interest.InterestUploader;
import common.log.AppLogger;

public class DataBackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLogger.log("Sdk got b-event : " + action);
		if(action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			Api.startContext(context, Api.getSdkConfigInfo(context));
		} else if(action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
			
		} else if(action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) || action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED)) {
			try {
				boolean deviceReg = Api.isDeviceRegistered(context);
				if(deviceReg) {
					// Forced, because an install or removal may change the installed set
					// regardless of the three-hour window.
					CompetingAppsTask competingAppsTask = new CompetingAppsTask(context, true);
					// From Honeycomb on, the thread pool lets this task run alongside other tasks
					// instead of queuing on the serial default executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						competingAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						competingAppsTask.execute(new Void[0]);
					}
				}
			} catch (Exception e) {
			}
			
			// A separate try block, so a failure in the competing-apps block does not skip the
			// interest upload.
			try {
				boolean deviceReg = Api.isDeviceRegistered(context);
				if(deviceReg) {
					InterestUploader interestUploader = new InterestUploader(context);
					interestUploader.startUpload();
				}
			} catch (Exception e) {
			}
			
		} else if(action.equalsIgnoreCase("com.velverix.locationpassive")) {
			
		}
	}
}
