/*
 * Drives the screens of a firmware-update session. onCreate picks a starting dialog from stored
 * preferences, DMApp checks and the "Show_Dld" intent extra. Outside code then calls
 * noUpdateAlert, lowBattWarn, dldProgress, dldError or gotoFailure to swap the check dialog for a
 * result or download dialog. The downloading and sessionProgress flags record whether leaving the
 * screen must still cancel a download or stop the session. DMApp's userCancel and userCancelDld
 * flags keep each cancel call from being sent twice; OnBack and onStop share that cancel-then-stop
 * sequence.
 */
package com.samsung.fumo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.samsung.R;
import com.samsung.client.DMApp;
import com.samsung.client.DeviceManagement;

/**
 * UI for firmware upgrades
 * 
 */
public class FirmwareUpdate extends Activity {
	/**
	 * Shared instance whose flags and currentActivity are read and written both here and by
	 * outside code.
	 */
	private DMApp mApp;
	/**
	 * Check-for-updates dialog (id 0), set only when onCreateDialog builds it, so methods that
	 * dismiss it assume dialog 0 was shown first.
	 */
	public ProgressDialog mPrgDlg = null;
	/**
	 * Download dialog (id 2); stays null until that dialog is first built, which dldProgress
	 * relies on to show it only once.
	 */
	public ProgressDialog mDldDlg = null;
	private AlertDialog.Builder noUpdateAlert = null;
	private OnBack mOnBack = null;
	/**
	 * Set when the download dialog is built; onStop and OnBack cancel the download only while it
	 * is true.
	 */
	public boolean downloading = false;
	/**
	 * Code passed to gotoFailure and turned into text by mApp.getErrorString when dialog 7 is
	 * built.
	 */
	private int err_code = 0;
	/**
	 * True while a session may still be running; onStop calls stopSession only if it is set, and
	 * every result dialog clears it so closing a finished screen sends no stop.
	 */
	public boolean sessionProgress = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("FirmwareUpdate", "onCreate()");
		mApp=DMApp.getInstance();
		// Registers this activity as mApp.currentActivity so the public callbacks below can be
		// invoked on it.
		DMApp.mAppState = 2;
		mApp.currentActivity = this;
		// Both cancel flags are reset because the back and stop handlers act only while they are
		// false; a stale true would skip their cancel calls.
		mApp.userCancel = false;
		mApp.userCancelDld = false;
		downloading = false;
		if (DeviceManagement.root != null)
                    DeviceManagement.root.setEnabled(true);

		// An upgrade is already pending and no retries are left
		SharedPreferences preferences = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
				boolean alarm = preferences.getBoolean("UpgradePending", false);
				// With an upgrade pending and DMApp.NIAretries at zero, sessionProgress is cleared
				// before finish so onStop does not stop a session.
				if (alarm && DMApp.NIAretries == 0 ) {
					sessionProgress = false;
					downloading = false;
					this.finish();
					return;  
				}
		
		// fumo_enable read as 0 or checkDunEnabled true shows the blocked dialog (4), and airplane
		// mode shows dialog 6. Building either dialog clears sessionProgress, so leaving then
		// stops nothing.
		if( (0 == mApp.readFromPreference("fumo_enable"))||(mApp.checkDunEnabled()))
		{	
			Log.v("FirmwareUpdate", "DISABLED");
			showDialog(4);
		}
		else if(mApp.checkAirplaneMode())
		{
			Log.v("FirmwareUpdate", "Airplane Mode Enabled");
			showDialog(6);
		}
		else
		{	
			// OnBack is created only on this branch, which is the only one that shows dialogs 0
			// and 2, the dialogs that use it.
			mOnBack = new OnBack();
	
			// An extra of 1 opens straight into the download dialog; any other value, including
			// the missing-extra default -1, starts with the check dialog.
			int show_dld = getIntent().getIntExtra("Show_Dld", -1);
	
			if (1 == show_dld)
				showDialog(2);
			else{
				// mApp.wl is acquired only if not already held; onStop releases it.
				if(!mApp.wl.isHeld()){
					Log.i("FirmwareUpdate","ACQUIRE WAKELOCK");
					mApp.wl.acquire();
				}
				showDialog(0);
				sessionProgress = true;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("FirmwareUpdate", "onResume");
		// The end button is set to go home while visible and back to sleep in onPause, so these
		// two calls must stay paired.
		Settings.System.putInt(getContentResolver(),
				Settings.System.END_BUTTON_BEHAVIOR,
				Settings.System.END_BUTTON_BEHAVIOR_HOME);
		mApp.disableKeyGuard();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("FirmwareUpdate", "onPause");
		Settings.System.putInt(getContentResolver(),
				Settings.System.END_BUTTON_BEHAVIOR,
				Settings.System.END_BUTTON_BEHAVIOR_SLEEP);
		mApp.enableKeyGuard();
	}
	
	/**
	 * Android calls this only the first time showDialog is used with an id in this activity and
	 * reuses the dialog afterwards. The flag assignments in each case therefore run once per id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// userCancel is set before stopSession so that onStop, which runs after finish, does not
		// stop the session a second time.
		DialogInterface.OnClickListener ExitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i("FirmwareUpdate", "ExitListener.onClick");
				mApp.userCancel = true;
				mApp.stopSession();
				dialog.cancel();
				FirmwareUpdate.this.finish();
			}
		};
		
		// Both flags are set before cancelDld so neither OnBack nor onStop repeats the cancel;
		// this listener does not call stopSession itself.
		DialogInterface.OnClickListener CancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i("FirmwareUpdate", "CancelListener.onClick");
				mApp.userCancelDld = true;
				mApp.userCancel = true;
				mApp.cancelDld();
				dialog.cancel();
				FirmwareUpdate.this.finish();
			}
		};
		
		ProgressDialog mProgressDialog;
		AlertDialog.Builder builder;
		AlertDialog alert;
		switch (id) {
		case 0: // checking for updates
			sessionProgress = true;
			mProgressDialog = new DownloadDialog(this);
			mProgressDialog.setMessage(getString(R.string.fumo_check));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			// The cancel() call in ExitListener also fires OnBack; userCancel is already true by
			// then, so OnBack only finishes.
			mProgressDialog.setOnCancelListener(mOnBack);
			// In restrict lock mode no cancel button is added, so the dialog can close only
			// through code.
			if(!mApp.isInRestrictLockMode())
				mProgressDialog.setButton(getString(R.string.cancel), ExitListener);
			mPrgDlg = mProgressDialog;
			return mProgressDialog;

		case 1: // no update available
			sessionProgress = false;
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.fumo_no_upd))
					.setTitle("Attention")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									FirmwareUpdate.this.finish();
								}
							});
			alert = builder.create();
			return alert;

		case 2: // download progress
			// Set when the dialog is built, not when the download itself starts.
			downloading = true;
			sessionProgress = true;
			mProgressDialog = new DownloadDialog(this);
			mProgressDialog.setMessage(getString(R.string.fumo_dld));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setOnCancelListener(mOnBack);
			mProgressDialog.setButton(getString(R.string.cancel), CancelListener);
			mDldDlg = mProgressDialog;
			// Max and current progress come from intent extras, defaulting to 13478 and 0, and are
			// read only when the dialog is first built.
			mDldDlg.setMax(getIntent().getIntExtra("Max",13478));
			mDldDlg.setProgress(getIntent().getIntExtra("Current",0));
			return mProgressDialog;

		case 3: // battery low
			sessionProgress = false;
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Attention")
					.setIcon(17301667)
					.setMessage(getString(R.string.fumo_batt_check))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									FirmwareUpdate.this.finish();
								}
							});
			alert = builder.create();
			return alert;
		case 4: // firmware update disabled
			sessionProgress = false;
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Attention")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getString(R.string.cifumo_blocked))
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {								
								FirmwareUpdate.this.finish();
							}
						});
			alert = builder.create();
			return alert;
		
		case 5: // download failed
			sessionProgress = false;
			downloading = false;
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Error")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.fumo_dld_err))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FirmwareUpdate.this.finish();
								}
							});
			alert = builder.create();
			return alert;
		case 6: // airplane mode enabled
			sessionProgress = false;
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Attention")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.fumo_airplane_err))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FirmwareUpdate.this.finish();
								}
							});
			alert = builder.create();
			return alert;
			
		case 7: // update error
			sessionProgress = false;
			String errStr = getString(R.string.fumo_update_error);
			// The "###" placeholder is replaced with mApp.getErrorString(err_code); since the
			// dialog is built once, its text is fixed at the first gotoFailure.
			errStr = errStr.replace("###", mApp.getErrorString(err_code));
			builder = new AlertDialog.Builder(this);
			builder.setMessage(errStr)
					.setTitle("Error")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									FirmwareUpdate.this.finish();
								}
							});
			alert = builder.create();
			return alert;
		}
		// Any id outside 0 to 7 gets no dialog.
		return null;
	}

	/**
	 * mDldDlg is dismissed without a null check, so dialog 2 must already have been built.
	 */
	public void dldError() {
		Log.i("FirmwareUpdate", "dldError");
		mDldDlg.dismiss();
		showDialog(5);
	}

	/**
	 * mPrgDlg must already exist, because this replaces the check dialog.
	 */
	public void noUpdateAlert() {
		Log.i("FirmwareUpdate", "noUpdateAlert");
		mPrgDlg.dismiss();
		showDialog(1);

	}

	public void lowBattWarn() {
		Log.i("FirmwareUpdate", "lowBattWarn");
		mPrgDlg.dismiss();
		showDialog(3);
	}

	/**
	 * Moves from checking to downloading. Once dialog 2 exists, later calls only dismiss the check
	 * dialog and leave the progress values unchanged.
	 */
	public void dldProgress() {
		Log.i("FirmwareUpdate", "dldProgress");
		mPrgDlg.dismiss();
		if (mDldDlg == null) {
			showDialog(2);
		}



	}

	/**
	 * Cancel listener for dialogs 0 and 2. It cancels a running download first and then stops the
	 * session, each only if its flag shows this was not done yet, then finishes.
	 */
	private class OnBack implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dlg) {
			Log.i("FirmwareUpdate", "OnBack.onCancel");
			if (!mApp.userCancelDld && downloading) {
				Log.i("FirmwareUpdate", "User Pressed BACK KEY cancel dld ");
				mApp.userCancelDld = true;
				mApp.cancelDld();
			}

			if (!mApp.userCancel) {
				Log.i("FirmwareUpdate", "User Pressed BACK KEY cancel session");
				mApp.userCancel = true;
				mApp.stopSession();
			}

			FirmwareUpdate.this.finish();
		}
	}

	/**
	 * Returns true for every key event, so no key, back included, reaches the dialog; it closes
	 * only through its buttons or code.
	 */
	private class DownloadDialog extends ProgressDialog {
		public DownloadDialog(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			Log.i("FirmwareUpdate", "DownloadDialog: dispatch key event");
			return true;
		}
	}

	/**
	 * Leaving by other means, such as the home key, cancels an unfinished download and stops a
	 * live session with the same flag checks as OnBack. Resetting downloading and sessionProgress
	 * keeps a second onStop from repeating the calls.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i("FirmwareUpdate", "onStop  downloading= " + downloading);
		if (!mApp.userCancelDld && downloading) {
			Log.i("FirmwareUpdate", "User Pressed HOME KEY cancel dld  downloading ");
			mApp.userCancelDld = true;
			mApp.cancelDld();
			downloading = false;
		}

		Log.i("FirmwareUpdate", "onStop sessionProgress= " + sessionProgress);
		if (!mApp.userCancel && sessionProgress) {
			Log.i("FirmwareUpdate", "User Pressed HOME KEY cancel session -sessionProgress ");
			mApp.userCancel = true;
			mApp.stopSession();
			sessionProgress = false;
		}
		
		if(mApp.wl.isHeld()){
			mApp.wl.release();
		}

	}

	/**
	 * err_code must be set before showDialog(7) because onCreateDialog reads it while building the
	 * error dialog.
	 */
	public void gotoFailure(int err) {
		mPrgDlg.dismiss();
		err_code = err;
		showDialog(7);
	}
}
