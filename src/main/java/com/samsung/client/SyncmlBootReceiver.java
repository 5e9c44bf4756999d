/*
 * Handles this client's broadcasts. On the Sprint extension start it starts the SyncML service and
 * re-arms the PRL and FUMO alarms from stored preferences. On each of the three START actions it
 * records an app state in DMApp, and, when the feature is enabled, airplane mode is off, the call
 * state is idle and DUN is not enabled, it starts the matching session and launches its activity.
 * Screen on and off toggle SanService.needCheckHomeScreen. Shared state lives in static fields of
 * DMApp and SanService.
 */
package com.samsung.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SyncmlBootReceiver extends BroadcastReceiver {
	/**
	 * Set from DMApp.getInstance() at the start of every onReceive, so it is always set before
	 * that call reads it.
	 */
	private DMApp mApp = null;

	public void onReceive(Context ctxt, Intent intent) {
		Log.d("SyncmlBootReceiver", "onReceive "+intent);
		String action = intent.getAction();
		mApp = DMApp.getInstance();
		if("com.sprint.android.SPRINTEXTENSION_STARTED".equals(action)) {
			Log.d("SyncmlBootReceiver", "BOOT_COMPLETED ");
			ctxt.startService(new Intent("com.samsung.client.SYNCML_SERVICE"));
			long interval = DMApp.getInstance().readFromPreference("prl_interval");
			long next_time = DMApp.getInstance().readFromPreference("prl_next_time");
			// PRL and FUMO use different fallback offsets, 300000 ms and 600000 ms, so when both
			// stored times have passed the two alarms fire apart rather than together.
			checkAndResetAlarm(interval, next_time, new Intent("com.samsung.client.PRL_ALARM"), ctxt, 300000L);
			interval = DMApp.getInstance().readFromPreference("fumo_interval");
			next_time = DMApp.getInstance().readFromPreference("fumo_next_time");
			checkAndResetAlarm(interval, next_time, new Intent("com.samsung.client.FUMO_ALARM"), ctxt, 600000L);
		} else
		if("com.samsung.sprint.START_PRL".equals(action)) {
			// mAppState is written before the checks, so it changes even when no session starts: 3
			// here, 4 for DP and 2 for FUMO.
			DMApp.mAppState = 3;
			mApp.userCancel = false;
			// Any nonzero preference value counts as enabled; all three conditions must hold, and
			// DUN is checked only after them.
			if(0 != mApp.readFromPreference("prl_enable") && !mApp.checkAirplaneMode() && DMApp.mCallState == TelephonyManager.CALL_STATE_IDLE) {
				if(mApp.checkDunEnabled() == false) {
					Log.d("SyncmlBootReceiver", "IN PRL");
					mApp.prlStartSession();
					Intent i = new Intent("com.samsung.intent.START_CIPRL").addCategory(Intent.CATEGORY_DEFAULT);
					// A receiver context has no task of its own, so the activity needs
					// FLAG_ACTIVITY_NEW_TASK to start from here.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					ctxt.startActivity(i);
				}
			}
		} else
		if("com.samsung.sprint.START_DP".equals(action)) {
			DMApp.mAppState = 4;
			mApp.userCancel = false;
			if(0 != mApp.readFromPreference("dc_enable") && !mApp.checkAirplaneMode() && DMApp.mCallState == TelephonyManager.CALL_STATE_IDLE) {
				if(mApp.checkDunEnabled() == false) {
					Log.d("SyncmlBootReceiver", "IN DP");
					mApp.dpStartSession();
					Intent i = new Intent("com.samsung.intent.START_CIDC").addCategory(Intent.CATEGORY_DEFAULT);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					ctxt.startActivity(i);
				}
			}
		} else
		if("com.samsung.sprint.START_FUMO".equals(action)) {
			DMApp.mAppState = 2;
			mApp.userCancel = false;
			// Only the FUMO path also clears userCancelDld.
			mApp.userCancelDld = false;
			if(0 != mApp.readFromPreference("fumo_enable") && !mApp.checkAirplaneMode() && DMApp.mCallState == TelephonyManager.CALL_STATE_IDLE) {
				if(mApp.checkDunEnabled() == false) {
					Log.d("SyncmlBootReceiver", "IN FUMO");
					mApp.fumoStartSession();
					Intent i = new Intent("com.samsung.intent.START_CIFUMO").addCategory(Intent.CATEGORY_DEFAULT);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					ctxt.startActivity(i);
				}
			}
		} else
		if(Intent.ACTION_SCREEN_OFF.equals(action)) {
			Log.d("SyncmlBootReceiver", "SCREEN OFF");
			com.samsung.client.SanService.needCheckHomeScreen = false;
		} else
		if(Intent.ACTION_SCREEN_ON.equals(action)) {
			Log.d("SyncmlBootReceiver", "SCREEN ON");
			com.samsung.client.SanService.needCheckHomeScreen = true;
		}
	}

	/**
	 * An interval of -1 skips re-arming entirely. Otherwise the alarm fires at the stored
	 * next_time if it is still ahead, or else at now plus offset; for example, a next_time 1000 ms
	 * in the past with offset 300000 gives an alarm 300000 ms from now. Request code 0 with
	 * FLAG_UPDATE_CURRENT reuses the PendingIntent for the same action, so a later call replaces
	 * the earlier alarm instead of adding a second one.
	 */
	private void checkAndResetAlarm(long interval, long next_time, Intent i, Context ctxt, long offset) {
		if(-1 != interval) {
			Log.v("SyncmlBootReceiver", "ReSetting alarm for "+i.getAction());
			long current_time = System.currentTimeMillis();
			if(next_time > current_time) {
				Log.v("SyncmlBootReceiver", "Time not yet passed");
				/* Wait till the next interval time */
				AlarmManager am = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i,
									PendingIntent.FLAG_UPDATE_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, next_time, pi);
			} else {
				/* Add the given offset to the current time and set an alarm */
				Log.v("SyncmlBootReceiver", "Time already passed, give an offset and set alarm");
				AlarmManager am = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i,
									PendingIntent.FLAG_UPDATE_CURRENT);
				am.set(AlarmManager.RTC_WAKEUP, current_time+offset, pi);
			}
		}
	}
}
