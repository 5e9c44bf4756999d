/*
 * Runs a data-connection check session inside a chain of dialogs, then reports the result.
 * onCreate picks one of three dialogs: a blocked notice when the "dc_enable" preference reads 0 or
 * checkDunEnabled is true, an airplane-mode notice, or a progress dialog while the session runs.
 * The public gotoSuccess and gotoFailure report the outcome. Both dismiss the progress dialog, so
 * they need the progress path to have run. Success with mUpdated set shows an update notice and
 * starts a ten-second timer that reboots the device unless OK reboots first. The keyguard and a
 * bright wake lock are held from onResume to onPause, and onStop always finishes the activity.
 */
package com.samsung.dataprovision;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.samsung.R;
import com.samsung.client.DMApp;
import com.samsung.client.DeviceManagement;

public class DataProvision extends Activity {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_CID_PROGRESS = 0;
	private static final int DIALOG_CID_COMPLETE = 1;
	private static final int DIALOG_UPDATE_COMPLETE = 2;
	private static final int DIALOG_CIDC_DISABLED = 3;
	private static final int DIALOG_AIRPLANE_MODE = 4;

	String TAG = "DataProvision";

	private DMApp mApp;
	/**
	 * Read by gotoSuccess to choose between the reboot path and simply finishing; public and
	 * starts true.
	 */
	public boolean mUpdated = true;

	/**
	 * Created only in gotoSuccess; the update dialog's OK handler cancels it, so that dialog must
	 * come from gotoSuccess.
	 */
	private CountDownTimer ctd = null;
	private Dialog mUpdDlg = null;
	private Dialog mPrgDlg = null;
	/**
	 * Built only on the progress path and attached to the progress dialog as its cancel listener.
	 */
	private OnBack mOnBack = null;

	/**
	 * Keyguard lock and wake lock are created and taken in onResume and released in onPause.
	 */
	private KeyguardManager dp_km = null;
	private KeyguardManager.KeyguardLock dp_kl = null;
	private PowerManager dp_pm = null;
	private PowerManager.WakeLock dp_wl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    DMApp.mAppState = 4;
		
		mApp = DMApp.getInstance();
		// Clears userCancel so the new session starts uncancelled; ExitListener, OnBack and onStop
		// all test it before stopping.
		mApp.currentActivity = this;
		mApp.userCancel = false;

        if(DeviceManagement.root != null) {
        	DeviceManagement.root.setEnabled(true);
        }

		// Either condition shows the blocked notice and starts no session; the airplane check runs
		// only when neither holds.
		if((0L == mApp.readFromPreference("dc_enable")) || (mApp.checkDunEnabled()) ) {
			
			Log.v(TAG, "DISABLED");
			showDialog(DIALOG_CIDC_DISABLED);
		} else {
			if(mApp.checkAirplaneMode()) {
				
				Log.v(TAG, "Airplane Mode Enabled");
				showDialog(DIALOG_AIRPLANE_MODE);
			} else {
	            // Must exist before showDialog, because onCreateDialog attaches it to the progress
	            // dialog.
	            mOnBack = new OnBack();
	            showDialog(DIALOG_CID_PROGRESS);
	        }
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

		dp_km = (KeyguardManager)getSystemService(this.KEYGUARD_SERVICE);
	    dp_kl = dp_km.newKeyguardLock("lock");

	    // While in the foreground, the keyguard stays off and the screen stays bright; onPause
	    // undoes both.
	    dp_kl.disableKeyguard();

	    dp_pm = (PowerManager)getSystemService(this.POWER_SERVICE);
	    dp_wl = dp_pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wake lock");

	    dp_wl.acquire();
        
        // onPause sets the end button back to sleep.
        Settings.System.putInt(getContentResolver(), Settings.System.END_BUTTON_BEHAVIOR, Settings.System.END_BUTTON_BEHAVIOR_HOME);

    }

	private int err_code = 0;
	/**
	 * True only while the progress dialog is the latest one built; onStop uses it to decide
	 * whether a session is still running.
	 */
	private boolean sessionProgress = true;

	@Override
	protected void onPause() {
        super.onPause();
        Log.i(TAG, "onResume");

	    // The lock is only released if still held, so a second pause does not release it twice.
	    if(dp_wl.isHeld() == true){
	    	dp_wl.release();
	    }
	    dp_kl.reenableKeyguard();

        Settings.System.putInt(getContentResolver(), Settings.System.END_BUTTON_BEHAVIOR, Settings.System.END_BUTTON_BEHAVIOR_SLEEP);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

        // Sets userCancel before stopSession; the cancel() call then fires OnBack, which sees the
        // flag and does not stop the session again.
        DialogInterface.OnClickListener ExitListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int id) {
                Log.i(TAG, "ExitListener.onClick");
                mApp.userCancel = true;
				mApp.stopSession();
                v.cancel();
 		        finish();
            }
        };

        switch(id) {
		case DIALOG_CID_PROGRESS:

				sessionProgress = true;

				// The key-swallowing subclass keeps key presses from dismissing the dialog; it
				// closes through ExitListener or a cancel() call.
				CustomDialog dialog2 = new CustomDialog(this);

				dialog2.setMessage(getString(R.string.dc_check));
				dialog2.setIndeterminate(true);
				dialog2.setCancelable(true);
				// In restrict lock mode no Cancel button is added, so the dialog offers no way to
				// leave.
				if(mApp.isInRestrictLockMode() == false) {
                    dialog2.setButton(getString(R.string.cancel),ExitListener);
                    
                }
				dialog2.setOnCancelListener(mOnBack);
				mPrgDlg = dialog2;

			dialog = dialog2;
			break;

		case DIALOG_CID_COMPLETE:
			sessionProgress = false;

			String mesg = getString(R.string.dc_update_error);
			// Replaces the "###" placeholder with the text for err_code, which gotoFailure sets
			// before showDialog.
			mesg = mesg.replace("###", mApp.getErrorString(err_code));
			
			dialog = new AlertDialog.Builder(this)
			.setMessage(mesg)
				.setTitle("Error")
				.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					finish();
				}
			}).create();
			break;

		case DIALOG_UPDATE_COMPLETE:
			sessionProgress = false;

			// Kept in a field so RetryTimer.onFinish can dismiss it when time runs out.
			mUpdDlg =  new AlertDialog.Builder(this)
			.setMessage(R.string.dc_updated)
				.setTitle("Attention")
				.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Cancelling first stops the timer's onFinish from calling reboot a second
					// time.
					ctd.cancel();
					reboot();
					finish();
				}
			})
			.create();

			dialog = mUpdDlg;
			break;

		case DIALOG_CIDC_DISABLED:
			sessionProgress = false;

			dialog = new AlertDialog.Builder(this)
			.setTitle("Attention")
				.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.cidc_blocked))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					finish();
				}
			})
			.create();
			break;
			
		case DIALOG_AIRPLANE_MODE:
			sessionProgress = false;

			dialog = new AlertDialog.Builder(this)
			.setTitle("Attention")
				.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.dc_airplane_err))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					finish();
				}
			})
			.create();
			break;
		}
		return dialog;
	}

	/**
	 * Progress dialog that consumes every key event by returning true without passing it on.
	 */
	private class CustomDialog extends ProgressDialog {

		public CustomDialog(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			Log.i(TAG, "CustomDialog: dispatch key event");
			return true;
		}
	}

	/**
	 * Cancel listener of the progress dialog: stops the session unless userCancel is already set,
	 * then always finishes.
	 */
	private class OnBack implements DialogInterface.OnCancelListener {

		public void onCancel(DialogInterface dlg) {
			Log.i(TAG, "OnBack.onCancel");
			if(mApp.userCancel == false) {
				mApp.userCancel = true;
				mApp.stopSession();
			}
            finish();
		}
	}
	
	/**
	 * Dismisses the progress dialog, then either starts the reboot countdown with its notice or
	 * just finishes when mUpdated is false.
	 */
	public void gotoSuccess(){
		mPrgDlg.dismiss();
		if(mUpdated){
			
			// 10000 ms with 1000 ms ticks: onTick logs about once a second, and after ten seconds
			// onFinish reboots.
			ctd = new RetryTimer(10000, 1000);
			ctd.start();
			showDialog(DIALOG_UPDATE_COMPLETE);
		} else {
			
			finish();
		}
	}

	/**
	 * Stores the error code before showDialog, so the error dialog's message is built from it.
	 */
	public void gotoFailure(int err){
		
		mPrgDlg.dismiss();
		err_code = err;
		showDialog(DIALOG_CID_COMPLETE);
	}

	private void reboot() {
		mApp.rebootDevice();
	}

    @Override
    protected void onStop() {
        super.onStop();
		Log.i(TAG, "onStop");
		// Stops the session only if the user has not cancelled and the progress dialog is current,
		// e.g. on a HOME press mid-session.
		if(mApp.userCancel == false && sessionProgress) {

			Log.i(TAG, "User Pressed HOME KEY");
			mApp.userCancel = true;
			mApp.stopSession();
		}
		// The activity finishes on every stop, so a later return starts over in onCreate.
		finish();
    }

    /**
     * Countdown that only logs each tick and, when it ends, closes the update notice and reboots.
     */
    private class RetryTimer extends CountDownTimer
	{
		public RetryTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i(TAG, "1 second over");
		}

		@Override
		public void onFinish() {

			mUpdDlg.dismiss();
			Log.i(TAG, "Reboot");
			reboot();
			finish();
		}
	}
}
