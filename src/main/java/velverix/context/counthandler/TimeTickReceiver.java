package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import velverix.activitysdk.Api;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.TargetRule;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;
import velverix.model.Types;

public class TimeTickReceiver extends BroadcastReceiver {

	/**
	 * The intent and request code 100 must match scheduleTimeTick exactly, or cancel will not find
	 * the pending alarm.
	 */
	private static void cancelTimeTick(Context ctx) {
		try {
			Intent intent = new Intent(ctx, TimeTickReceiver.class);
			PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pIntent);
			// No tick is set now, so the next setup must not take the old interval as scheduled.
			SharedPrefs.putLong("pushMinLastDiffTime", -1, ctx);
		} catch (Exception e) {
		}
	}

	private static void scheduleTimeTick(Context ctx, long interval) {
		try {
			Intent intent = new Intent(ctx, TimeTickReceiver.class);
			final PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			// The alarm fires one second from now and then every interval. It also wakes the
			// device.
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, interval, pIntent);
		} catch (Exception e) {

		}
	}

	/**
	 * Schedules the tick at the shortest interval among active PUSH campaigns, and only when that
	 * is under 15 minutes (900,000 ms). If alwaysSet is true, any old alarm is cancelled and a new
	 * one is always set. Otherwise the stored interval decides.
	 */
	public static void setupTimeTickReceiver(Context ctx, boolean alwaysSet) {
		try {
			if (alwaysSet) {
				cancelTimeTick(ctx);
			}
			ContextDatabase db = ContextDatabase.getInstance(ctx);
			List<UsageRecord> uRecords = db.getRecords(ContextDatabase.CacheTable.EAppPushCmpTbl, 0L, "");
			if (uRecords != null && uRecords.size() > 0) {
				long minInterval = 15 * 60 * 1000;
				for (UsageRecord u : uRecords) {
					if (u == null)
						continue;
					try {
						TargetRule target = new TargetRule(u.getData());
						boolean expired = target.isExpired();
						int showCount = u.getShowCount();
						int showLimit = target.getShowLimit();
						// A limit of -1 means unlimited. Campaigns that are done or have reached
						// their limit are ignored.
						if (!expired && (showLimit == -1 || showCount < showLimit)) {
							if (target.getType().equalsIgnoreCase("PUSH")) {
								long interval = target.getIntervalMillis();
								if (interval < minInterval) {
									minInterval = interval;
								}
							}
						}
					} catch (Exception e) {
					}
				}

				long lastDiffTime = SharedPrefs.getLong("pushMinLastDiffTime", ctx);

				if (minInterval < 15 * 60 * 1000) {
					boolean setAlarm = false;
					if (!alwaysSet) {
						if (lastDiffTime == minInterval) {
							// Nothing to do as already scheduled with right
							// interval
							setAlarm = false;
						} else if (lastDiffTime > minInterval) {
							// Cancel existing and re-schedule new one...
							cancelTimeTick(ctx);
							setAlarm = true;
						} else {
							// Last interval is shorter than the new minimum,
							// so re-schedule
							setAlarm = true;
						}
					} else {
						// Always set
						setAlarm = true;
					}
					if (setAlarm) {
						scheduleTimeTick(ctx, minInterval);
						// The interval is stored only when an alarm is set. The cancel paths clear
						// it.
						SharedPrefs.putLong("pushMinLastDiffTime", minInterval, ctx);
					}
				} else {
					// Nothing to do, but make sure there is not alarm set..
					// just cancel
					cancelTimeTick(ctx);
				}
			} else {
				cancelTimeTick(ctx);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String profileField = Types.ProfileFields.ProfileField.TIME.toString();
			Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", profileField);
		} catch (Exception e) {
		}
	}

}
