/*
 * Opens an activation session and lets the user abort it. onCreate marks the app state as 1,
 * acquires mApp.wl and starts the session. The cancel button, or leaving the screen, runs
 * doCancel, which flags the cancel, stops the session and goes to the dialer. mAppCancel keeps
 * onUserLeaveHint from cancelling a second time. gotoFailure stores an error code, which dialog id
 * 1 later formats, and shows a dialog whose OK goes to the dialer and launches launchDSAapp.
 */
package com.samsung.handsfreeactivation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.samsung.R;
import com.samsung.client.DMApp;


public class StartUp extends Activity {

	private DMApp mApp;
	private Button cancel;
	public boolean mAppCancel = false;
	private AlertDialog.Builder noUpdateAlert;
	private int err_code = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("StartUp", "onCreate");
		super.onCreate(savedInstanceState);
		
		// application state: start-up screen shown
		DMApp.mAppState = 1;
		mApp = DMApp.getInstance();
		mApp.currentActivity = this;
		mApp.disableKeyGuard();
		mApp.wl.acquire();

		setContentView(R.layout.main_hfa);
		mApp.userCancel = false;
		mAppCancel = false;

		cancel = (Button) findViewById(R.id.hands_free_act_cancel);
		cancel.setEnabled(true);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled at once so that repeated taps cannot cancel twice; if mApp.wl is not
				// held, nothing further happens and the button stays disabled.
				cancel.setEnabled(false);
				if (mApp.wl != null)
					if (mApp.wl.isHeld()) {
						mApp.wl.release();
						doCancel();
					}
			}
		});

		mApp.hfaStartSession();
	}

	private void doCancel() {
		Log.i("StartUp", "doCancel()");
		// userCancel is set on the shared app object, unlike mAppCancel, which only this screen
		// reads.
		mApp.userCancel = true;
		mAppCancel = true;
		mApp.stopSession();
		mApp.gotoDailer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				Log.i("StartUp", "KEYCODE_HOME");
				break;
			case KeyEvent.KEYCODE_BACK:
				Log.i("StartUp", "KEYCODE_BACK");
				break;
			case KeyEvent.KEYCODE_CALL:
				Log.i("StartUp", "KEYCODE_CALL");
		}
		// Every key is consumed, so Back cannot leave the session screen without cancelling it.
		return true;
	}

	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.i("StartUp", "onUserLeaveHint() " + mAppCancel);
		// mAppCancel is false only if no cancel or failure dialog has run, so leaving mid-session
		// aborts it.
		if (mAppCancel == false) {
			Log.i("StartUp", "onUserLeaveHint:HOME KEY HANDLING");
			mApp.wl.release();
			doCancel();
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
			case 1:
				String errStr = getString(R.string.dc_update_error);
				// "###" is replaced with the text for the code stored by gotoFailure, so that call
				// must come first for the message to be right.
				errStr = errStr.replace("###", mApp.getErrorString(err_code));

				dlg = new AlertDialog.Builder(this)
						.setMessage(errStr)
						.setTitle("Error")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Log.i("StartUp", "onClick: finish()");
										finish();
									}
								}).create();

				// An AlertDialog also dismisses after its button is pressed, so this path to the
				// dialer runs for OK as well as for any other close.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.i("StartUp", "onDismiss: gotoDialer()");
						mApp.gotoDailer();
						finish();
					}
				});
				break;
			default:
				// Any id other than 1 yields no dialog.
				dlg = null;
				break;
		}

		return dlg;
	}

	public void gotoFailure(int errCode) {
		Log.i("StartUp", "gotoFailure(): " + errCode);
		err_code = errCode;


		noUpdateAlert = new AlertDialog.Builder(this)
				.setMessage(R.string.retry_failed)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {
								// Marks the screen as exited so the leave hint that follows
								// launching another screen does not run doCancel.
								mAppCancel = true;
								mApp.gotoDailer();
								mApp.launchDSAapp();
							}
						});

		noUpdateAlert.show();

	}
}
