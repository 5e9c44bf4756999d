/*
 * Brings the UI to the foreground on the first user interaction, and again when the screen comes
 * back on after going off. Screen-off is watched from onCreate and onRestart, screen-on only from
 * onPause, and onStop unregisters both. A screen-on therefore counts only when a screen-off was
 * seen first.
 */
package com.samsung.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class UserTouch extends Activity {
	/**
	 * Static, so it is shared across instances; onCreate resets it so each new instance brings the
	 * UI forward once.
	 */
	private static boolean touched = false;
	BroadcastReceiver off = null;
	BroadcastReceiver on = null;
	private boolean offAfterCreated = false;

	public void onCreate(Bundle b) {
		Log.v("UserTouch", "onCreate");
		super.onCreate(b);
		DMApp.getInstance().currentActivity = this;
		touched = false;
		on = new OnReceiver();
		off = new OffReceiver();
		registerReceiver(off, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	public void receiveShow() {
		/* Bring the UI back to the foreground */
		DMApp.getInstance().bringUItoForeground(this);
	}

	public void onUserInteraction() {
		Log.v("UserTouch", "onUserInteraction");
		if (!touched)
		{
			DMApp.getInstance().bringUItoForeground(this);
			touched = true;
		}
	}

	public void onStop()
	{
		Log.i("UserTouch", "onStop");
		super.onStop();
		// on is always registered by this point, because onPause runs before onStop in the
		// activity lifecycle.
		unregisterReceiver(on);
		unregisterReceiver(off);
	}

	// onStop unregistered the screen-off receiver: a screen that comes back takes it again.
	public void onRestart() {
		super.onRestart();
		registerReceiver(off, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	public void onPause() {
		Log.i("UserTouch", "onPause");
		super.onPause();
		registerReceiver(on, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	private class OffReceiver extends BroadcastReceiver
	{
		public void onReceive(Context ctxt, Intent intent)
		{
			if( ! intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				return;
			Log.v("UserTouch", intent+"");
			offAfterCreated = true;
		}
	}

	private class OnReceiver extends BroadcastReceiver
	{
		public void onReceive(Context ctxt, Intent intent)
		{
			if( ! intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				return;
			Log.v("UserTouch", intent+"");
			if(offAfterCreated) {
				receiveShow();
				offAfterCreated = false;
			}
		}
	}
}
