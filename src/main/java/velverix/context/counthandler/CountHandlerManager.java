/*
 * Starts the periodic data sync and the profile download schedule together, stops both, and holds
 * a process-wide enabled flag.
 */
package velverix.context.counthandler;

import android.content.Context;

public class CountHandlerManager {
	 /**
	  * Static, so setEnabled on any instance changes it for all.
	  */
	 public static boolean enabled = false;
	 private Context context = null;
	 private ProfileSyncer syncer = null;
	 private DataSyncScheduler scheduler = null;
	 
	public CountHandlerManager(Context ctx) {
		context = ctx;
	}
	
	public void start() {
		scheduler = new DataSyncScheduler(context);
		scheduler.scheduleSync();
		syncer = new ProfileSyncer(context);
		syncer.scheduleDownloadIfDue();
	}
	
	public void setEnabled(boolean yes) {
		CountHandlerManager.enabled = yes;
	}
	
	/**
	 * Must follow start on the same instance; otherwise, or on a second stop, the null fields
	 * throw.
	 */
	public void stop() {
		scheduler.cancelSync();
		scheduler = null;
		syncer.stopTimer();
		syncer = null;
	}
}
