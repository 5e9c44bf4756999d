/*
 * Handles two repeating alarms the same way. It records the next due time in preferences, then, if
 * no DM session is active, broadcasts the matching start action and schedules the alarm again at
 * the stored interval; otherwise it retries in five minutes.
 */
package com.samsung.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncmlAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("SyncmlAlarmReceiver", "onReceive "+ intent);
		String action = intent.getAction();


		if ("com.samsung.client.PRL_ALARM".equals(action)) {
			Log.v("SyncmlAlarmReceiver", "Resetting PRL ALARM");
			long interval = DMApp.getInstance().readFromPreference("prl_interval");
			// The due time is stored before the session check, so it advances even when the start
			// is deferred; an interval of 86400000 ms, for example, stores now plus one day.
			DMApp.getInstance().writeToPreferences("prl_next_time", (System.currentTimeMillis() + interval));
			if (DMApp.getInstance().isDMSessionNotActive()) {
				Intent i = new Intent("com.samsung.sprint.START_PRL");
				context.sendBroadcast(i);
				/*reset next timer only if start session is done*/
				DMApp.getInstance().setAlarm(interval, new Intent("com.samsung.client.PRL_ALARM"), "prl_interval");
			}
			else {
				Log.v("SyncmlAlarmReceiver", "Rescheduling PRL ALARM");
				// 300000 ms is five minutes.
				setAlarmWithOffset(300000L, new Intent("com.samsung.client.PRL_ALARM"), context);
			}
		}

		else if("com.samsung.client.FUMO_ALARM".equals(action)) {
			Log.v("SyncmlAlarmReceiver", "Resetting FUMO ALARM");
			long interval = DMApp.getInstance().readFromPreference("fumo_interval");
			DMApp.getInstance().writeToPreferences("fumo_next_time", (System.currentTimeMillis() + interval));
			if (DMApp.getInstance().isDMSessionNotActive()) {
				Intent i = new Intent("com.samsung.sprint.START_FUMO");
				context.sendBroadcast(i);
				DMApp.getInstance().setAlarm(interval, new Intent("com.samsung.client.FUMO_ALARM"), "fumo_interval");
			}
			else {
				Log.v("SyncmlAlarmReceiver", "Rescheduling FUMO ALARM");
				setAlarmWithOffset(300000L, new Intent("com.samsung.client.FUMO_ALARM"), context);
			}
		}
	}

	private void setAlarmWithOffset(long offset, Intent i, Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the matching pending intent for the same
		// action, so a second retry replaces the first instead of adding an alarm; RTC_WAKEUP
		// fires even while the device sleeps.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offset, pi);
	}
}
