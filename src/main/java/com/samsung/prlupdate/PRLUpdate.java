/*
 * Activity that runs a PRL update check behind a progress dialog and then shows one result dialog.
 * onCreate picks the first dialog from the prl_enable preference, the DUN check and airplane mode,
 * and gotoSuccess or gotoFailure later dismiss the progress dialog and show the outcome. While the
 * screen is in front, onResume turns the keyguard off, holds a bright wake lock and makes the end
 * button go home, and onPause undoes all three. sessionProgress is set true when the progress
 * dialog is built and false when any other dialog is, and onStop uses it to tell leaving
 * mid-session from leaving after a result.
 */
package com.samsung.prlupdate;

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

public class PRLUpdate extends Activity {

	/**
	 * Chooses the updated dialog with its restart timer or the no-update dialog in gotoSuccess,
	 * and setFumoAlarm or startFumoNoSlotChange in onStop.
	 */
	public boolean mUpdateAvailable = false;
	private DMApp mApp;
	/**
	 * Created only by gotoSuccess when an update is available; the OK button of dialog 2 cancels
	 * it so the radio reset and finish do not run a second time from the timer.
	 */
	private CountDownTimer ctd = null;

	private Dialog mUpdDlg = null;
	private Dialog mPrgDlg = null;
	/**
	 * Stored by gotoFailure before showDialog(1), because onCreateDialog reads it to fill in the
	 * error text.
	 */
	private int err_code = 0;
	/**
	 * Built only on the path that shows the progress dialog, which is also the only path that can
	 * lead to dialog 3, its other user.
	 */
	private OnBack mOnBack = null;
	private boolean sessionProgress = true;

	private KeyguardManager prl_km = null;

	private KeyguardManager.KeyguardLock prl_kl = null;

	private PowerManager prl_pm = null;

	private PowerManager.WakeLock prl_wl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DMApp.mAppState = 3;

		mApp = DMApp.getInstance();
		// userCancel is cleared so a cancel from an earlier session does not keep OnBack or onStop
		// from calling stopSession.
		mApp.currentActivity = this;
		mApp.userCancel = false;

		if (DeviceManagement.root != null) {
			DeviceManagement.root.setEnabled(true);
		}

		// The session dialog only appears when prl_enable is nonzero and checkDunEnabled is false;
		// airplane mode then gets dialog 5 instead.
		if (0 != mApp.readFromPreference("prl_enable")
				&& !mApp.checkDunEnabled()) {
			if (mApp.checkAirplaneMode()) {
				Log.v("PRLUpdate", "Airplane Mode Enabled");
				showDialog(5);
			} else {
				mOnBack = new OnBack();
				showDialog(0);
			}
		} else {
			Log.v("PRLUpdate", "DISABLED");
			showDialog(4);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("PRLUpdate", "onResume");

		prl_km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		prl_kl = prl_km.newKeyguardLock("lock");
		prl_kl.disableKeyguard();

		prl_pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		prl_wl = prl_pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK),
								"wake lock");
		prl_wl.acquire();
		// The end button goes home while this screen is in front, and back to sleep in onPause.
		Settings.System.putInt(getContentResolver(),
				Settings.System.END_BUTTON_BEHAVIOR, Settings.System.END_BUTTON_BEHAVIOR_HOME);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("PRLUpdate", "onPause hfa_prl_state" + DMApp.hfa_prl_state);

		// Checked first because releasing a wake lock that is not held throws.
		if (prl_wl.isHeld())
			prl_wl.release();

		prl_kl.reenableKeyguard();

		Settings.System.putInt(getContentResolver(),
				Settings.System.END_BUTTON_BEHAVIOR, Settings.System.END_BUTTON_BEHAVIOR_SLEEP);

	}

	// Dialog ids: 0 progress, 1 error, 2 update applied, 3 no update,
	// 4 disabled, 5 airplane mode
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1:
			sessionProgress = false;
			String errStr = getString(R.string.prl_update_error);
			// The error template holds a ### marker, replaced here with the app's text for
			// err_code.
			errStr = errStr.replace("###", mApp.getErrorString(err_code));
			dialog = new AlertDialog.Builder(PRLUpdate.this)
					.setMessage(errStr)
					.setTitle("Error")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			break;

		case 0:
			sessionProgress = true;
			CustomDialog m_ProgressDialog = new CustomDialog(PRLUpdate.this);

			// The prl_nicheck text shows when mNIAProgress is set or NIAretries is zero, otherwise
			// prl_check.
			if (DMApp.mNIAProgress || (DMApp.NIAretries == 0))
				m_ProgressDialog.setMessage(getString(R.string.prl_nicheck));
			else
				m_ProgressDialog.setMessage(getString(R.string.prl_check));

			m_ProgressDialog.setIndeterminate(true);
			m_ProgressDialog.setCancelable(true);
			// CustomDialog swallows every key, so without this button, as in restrict lock mode,
			// no key or button on the dialog ends the session.
			if(!mApp.isInRestrictLockMode()){
				m_ProgressDialog.setButton(getString(R.string.cancel), ExitListener);
			}
			m_ProgressDialog.setOnCancelListener(mOnBack);
			mPrgDlg = m_ProgressDialog;
			dialog = m_ProgressDialog;
			break;

		case 2:
			sessionProgress = false;
			// Kept in a field so RetryTimer.onFinish can dismiss it.
			mUpdDlg = new AlertDialog.Builder(PRLUpdate.this)
					.setMessage(R.string.prl_updated)
					.setTitle("Attention")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// ctd is set by gotoSuccess before showDialog(2), so it is not
									// null here.
									ctd.cancel();
									resetRadio();
									finish();
								}
							}).create();
			dialog = mUpdDlg;
			break;

		case 3:
			sessionProgress = false;
			dialog = new AlertDialog.Builder(PRLUpdate.this)
					.setMessage(R.string.prl_no_update)
					.setOnCancelListener(mOnBack).setTitle("Attention")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			break;

		case 4:
			sessionProgress = false;
			dialog = new AlertDialog.Builder(PRLUpdate.this)
					.setTitle("Attention")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.ciprl_blocked))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
			break;

		case 5:
			sessionProgress = false;
			dialog = new AlertDialog.Builder(PRLUpdate.this)
					.setTitle("Attention")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.prl_airplane_err))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();

			break;

		default:
			break;
		}
		return dialog;
	}

	public void gotoSuccess() {
		// mPrgDlg only exists once dialog 0 has been built, so these methods rely on onCreate
		// having taken the progress path.
		mPrgDlg.dismiss();
		if (mUpdateAvailable) {
			// 10000 ms with 1000 ms ticks: onTick only logs each second, and after about ten
			// seconds onFinish dismisses dialog 2, resets the radio and finishes, unless OK came
			// first.
			ctd = new RetryTimer(10000, 1000);
			showDialog(2);
			ctd.start();
		} else {
			showDialog(3);
		}
	}

	public void gotoFailure(int err) {
		mPrgDlg.dismiss();
		err_code = err;
		showDialog(1);
	}

	private void resetRadio() {
		mApp.resetRadio();
	}

	private class RetryTimer extends CountDownTimer {

		public RetryTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i("PRLUpdate", "1 second over");
		}

		@Override
		public void onFinish() {
			mUpdDlg.dismiss();
			Log.i("PRLUpdate", "RestartRadio");
			resetRadio();
			finish();
		}
	}

	private class OnBack implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dlg) {
			Log.i("PRLUpdate", "OnBack.onCancel");
			// The flag makes stopSession run once even when ExitListener or onStop already called
			// it; finish runs either way.
			if (mApp.userCancel == false) {
				mApp.userCancel = true;
				mApp.stopSession();
			}
			finish();
		}
	}

	private DialogInterface.OnClickListener ExitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			Log.i("PRLUpdate", "ExitListener.onClick");
			// Set before dialog.cancel, which fires OnBack, so OnBack skips a second stopSession.
			mApp.userCancel = true;
			mApp.stopSession();
			dialog.cancel();
			finish();
		}
	};

	protected void onStop() {
		super.onStop();
		Log.i("PRLUpdate", "onStop");
		Log.i("PRLUpdate", "onStop sessionProgress " + sessionProgress);

		// Leaving while the progress dialog is current without a user cancel, such as pressing
		// Home, stops the session.
		if (mApp.userCancel == false && sessionProgress) {
			Log.i("PRLUpdate", "User Pressed HOME KEY");
			mApp.userCancel = true;
			mApp.stopSession();
			finish();
		}

		else {
			Log.i("PRLUpdate", "onStop hfa_prl_state " + DMApp.hfa_prl_state);
			// hfa_prl_state is cleared so this hand-off happens once; with an update, mApp's wake
			// lock is taken if not held and the alarm set, otherwise startFumoNoSlotChange runs.
			if (DMApp.hfa_prl_state) {
				DMApp.hfa_prl_state = false;
				if (mUpdateAvailable) {
					Log.i("PRLUpdate", "onPause:updated");
					if (!mApp.wl.isHeld())
						mApp.wl.acquire();
					mApp.setFumoAlarm();
				} else
					mApp.startFumoNoSlotChange();
			}
			finish();
		}
	}

	private class CustomDialog extends ProgressDialog {
		public CustomDialog(Context context) {
			super(context);
		}

		/**
		 * Returning true consumes every key event, so Back never cancels the progress dialog.
		 */
		public boolean dispatchKeyEvent(KeyEvent event) {
			Log.i("PRLUpdate", "CustomDialog: dispatch key event");
			return true;
		}
	}
}
