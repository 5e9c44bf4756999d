/*
 * Confirms a successful activation and then either reboots or just closes, chosen by
 * mApp.getChangedMdnMsid(). When that flag is false, the texts and button switch to alternate
 * strings, and onStop calls start_hfa_prl. A 10-second RetryTimer applies the same choice as the
 * button, and the button cancels that timer first so the choice is not applied twice.
 */
package com.samsung.handsfreeactivation;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.R;
import com.samsung.client.DMApp;

public class ActSuccess extends Activity {

	private Button restart = null;
	private CountDownTimer ctd = null;
	private TextView text1;
	private TextView text2;
	private DMApp mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = DMApp.getInstance();
		mApp.currentActivity = this;

		setContentView(R.layout.act_success);

		Log.i("ActSuccess", "onCreate");

        mApp.wl.acquire();		
		
		restart = (Button) findViewById(R.id.act_success_restart);
		text1 = ((TextView) findViewById(R.id.act_success_text2));
		text2 = ((TextView) findViewById(R.id.act_success_text3));

		if (mApp.getChangedMdnMsid() == false) {
			text1.setText(R.string.devactive_alt);
			text2.setText(R.string.press_alt);
			restart.setText(R.string.ok_button);
		}

		restart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling first keeps onFinish from rebooting or finishing again after the user
				// has acted.
				ctd.cancel();
				if (mApp.getChangedMdnMsid())
					reboot();
				else
					finish();
			}
		});

		// Ticks only log; the timer matters only for its finish after 10 seconds.
		ctd = new RetryTimer(10 * 1000, 1000);
		ctd.start();
	}

	private void reboot() {
        Log.i("ActSuccess", "Rebooting !!!");		
		mApp.rebootDevice();
	}

	private class RetryTimer extends CountDownTimer {

		public RetryTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			Log.i("ActSuccess", "1 second over");
		}

		public void onFinish() {
			if (mApp.getChangedMdnMsid())
				reboot();
			// Reached whether or not a reboot was requested just before.
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				Log.i("ActSuccess", "KEYCODE_HOME");
				break;
			case KeyEvent.KEYCODE_BACK:
				Log.i("ActSuccess", "KEYCODE_BACK");
				break;
			case KeyEvent.KEYCODE_CALL:
				Log.i("ActSuccess", "KEYCODE_CALL");
		}
		// Every key is swallowed, so this screen closes only through the button, the timer or
		// leaving it.
		return true;
	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.i("ActSuccess", "onUserLeaveHint:HOME KEY HANDLING");
		// Leaving with the flag set still applies the reboot; with it clear, onStop covers the
		// follow-up.
		if (mApp.getChangedMdnMsid())
			reboot();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("ActSuccess", "onStop");

		// Runs whenever the screen stops, whether it closed through the button, the timer or the
		// user leaving.
		if (mApp.getChangedMdnMsid() == false) {
			mApp.start_hfa_prl();
		}
	}
}
