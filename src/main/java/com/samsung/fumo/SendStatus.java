/*
 * Shows an indeterminate wait dialog while a status report is sent, or, when the
 * "cancel_dld_status" extra is 1, a non-cancelable one for a download cancel. Outside code closes
 * it through removeUpdateStatus via DMApp's currentActivity. In the cancel case ctd also closes it
 * after 45 seconds, and the home key closes it at once.
 */
package com.samsung.fumo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.samsung.R;
import com.samsung.client.DMApp;

/**
 * Class to show Waiting dialogs
 * 
 */
public class SendStatus extends Activity{
	public ProgressDialog mPrgDlg;
	/**
	 * Runs 45000 ms with a tick every 15000 ms; ticks only log, and onFinish dismisses and
	 * finishes. It is started only in the cancel case.
	 */
	public CountDownTimer ctd = new CountDownTimer(45000, 15000){

		public void onTick(long millisUntilFinished) {
			Log.v("SendStatus","onTick");
		}
			
		public void onFinish() {
			Log.v("SendStatus","onFinish");
			mPrgDlg.dismiss();
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DMApp.mAppState = 2;
		DMApp.getInstance().currentActivity = this;
		int cancel_dld_status = getIntent().getIntExtra("cancel_dld_status", -1);
		if (1 == cancel_dld_status) {
			cancelDldStatus();
			ctd.start();
		}
		else
			updateStatus();
	}
	
	private void updateStatus() {
		Log.i("SendStatus", "updateStatus");
		ProgressDialog dialog = new ProgressDialog(this);

		dialog.setMessage(getString(R.string.fumo_send_status));
		dialog.setIndeterminate(true);
		mPrgDlg = dialog;
		// This dialog keeps the default cancelable setting, unlike the one in cancelDldStatus.
		dialog.show();
	}
	
	private void cancelDldStatus() {		
		Log.i("SendStatus", "updateStatus");
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.fumo_cancel_dld_status));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		mPrgDlg = dialog;
		dialog.show();
	}
	/**
	 * mPrgDlg is set on both onCreate paths, so this works any time after creation; it does not
	 * cancel ctd.
	 */
	public void removeUpdateStatus() {
		Log.i("SendStatus", "removeUpdateStatus");
		mPrgDlg.dismiss();
		finish();
	}
	
	//if user presses  home key
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.i("SendStatus", "onUserLeaveHint");
		// ctd is cancelled so its onFinish cannot dismiss and finish again after this.
		ctd.cancel();
		mPrgDlg.dismiss();
		finish();
	}
	
}
