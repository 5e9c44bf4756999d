/*
 * Shows a retry countdown after a failed activation attempt and tracks the attempts in the shared
 * mApp.numRetries counter. Each creation raises the counter. Up to five attempts, a 60-second
 * RetryTimer runs and then calls mApp.retrySession(); past five, the counter is reset and a dialog
 * appears instead. The cancel and manual buttons, the timer's finish and the dialog all set
 * mAppCancel, so that onUserLeaveHint does not run a second exit. mApp.wl is acquired in onCreate
 * and released on these exit paths.
 */
package com.samsung.handsfreeactivation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.R;
import com.samsung.client.DMApp;


public class ActFail extends Activity {
	private DMApp mApp;
	private Button cancel;
	private Button manual;
	private AlertDialog.Builder noUpdateAlert;

	private ProgressBar pb = null;
	private TextView tv = null;
	private TextView tv2 = null;
	private CountDownTimer ctd = null;
	/**
	 * Attempt limit: with the counter at 5 the timer still runs, and at 6 the dialog is shown.
	 */
	private final int mRetries = 5;
	private final int mSeconds = 60;

	private boolean mAppCancel = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAppCancel = false;

		mApp = DMApp.getInstance();
		mApp.currentActivity = this;
		mApp.disableKeyGuard();

		setContentView(R.layout.act_fail);

		cancel = (Button) findViewById(R.id.act_fail_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this button resets the attempt count, so a later failure starts again at 1;
				// the manual button keeps the count.
				mApp.numRetries = 0;
				mAppCancel = true;
				if (mApp.wl.isHeld())
					mApp.wl.release();
				mApp.gotoDailer();
			}
		});

		manual = (Button) findViewById(R.id.act_fail_manual);
		manual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAppCancel = true;
				if (mApp.wl.isHeld())
					mApp.wl.release();
				mApp.gotoDailer();
				mApp.launchDSAapp();
			}
		});

		pb = (ProgressBar) findViewById(R.id.act_fail_progressBar);
		pb.setMax(mSeconds);

		tv = (TextView) findViewById(R.id.act_fail_text3);
		tv2 = (TextView) findViewById(R.id.act_fail_retry_number);

		tv.setText(mSeconds + " : seconds");
		pb.setProgress(0);

		// The timer is built on every creation but started only while under the limit.
		ctd = new RetryTimer((mSeconds * 1000), 1000);
		mApp.numRetries++;
		Log.i("ActFail", "Tries Finished" + mApp.numRetries);
		if (mApp.numRetries > mRetries) {
			// The reset comes before the label is built, so the label reads 0 when the dialog is
			// shown.
			mApp.numRetries = 0;
			setupDialog();
		} else
			ctd.start();

		String retry = getString(R.string.retry_number);
		// The "xx" placeholder becomes the current attempt number, for example 3 on the third
		// failure.
		retry = retry.replace("xx", "" + mApp.numRetries);

		tv2.setText(retry);

		mApp.wl.acquire();

	}

	protected void onUserLeaveHint() {
		Log.i("ActFail", "onUserLeaveHint");
		super.onUserLeaveHint();

		// Stops the countdown so that retrySession is not fired after the screen has been left.
		ctd.cancel();

		// Runs only when no button, dialog or timer has already chosen an exit.
		if (mAppCancel == false) {
			Log.i("ActFail", "onUserLeaveHint:HOME KEY HANDLING");
			if (mApp.wl.isHeld())
				mApp.wl.release();
			mApp.gotoDailer();
		}
	}

	private class RetryTimer extends CountDownTimer {

		public RetryTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onTick(long millisUntilFinished) {
			long secs = millisUntilFinished / 1000;
			tv.setText(secs + ": seconds");
			// Progress counts up as the seconds count down: 42500 ms left gives secs 42 and
			// progress 60 - 42 = 18.
			pb.setProgress(mSeconds - (int) secs);
		}

		public void onFinish() {
			// Set before retrySession so that leaving this screen for the next attempt does not
			// also go to the dialer.
			mAppCancel = true;
			tv.setText(" 0 : seconds");
			pb.setProgress(mSeconds);
			mApp.wl.release();
			mApp.retrySession();

		}

	}

	private void setupDialog() {
		noUpdateAlert = new AlertDialog.Builder(this)
				.setMessage(R.string.retry_failed)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {
								mAppCancel = true;
								mApp.wl.release();
								mApp.gotoDailer();
								mApp.launchDSAapp();
							}
						});

		noUpdateAlert.show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				Log.i("ActFail", "KEYCODE_HOME");
				break;
			case KeyEvent.KEYCODE_BACK:
				Log.i("ActFail", "KEYCODE_BACK");
				break;
			case KeyEvent.KEYCODE_CALL:
				Log.i("ActFail", "KEYCODE_CALL");
		}
		// Every key is consumed, not only the three that are logged, so Back cannot close this
		// screen.
		return true;
	}

}
