/*
 * Shows a menu of four entries: firmware update, data provisioning, PRL update and the system
 * update screen, each gated on call state and DMApp checks. The menu starts disabled and is
 * enabled once DMApp reports its service connected, which svcConnectedTimer polls; if the service
 * never connects, an error dialog finishes the activity. Once connected, checksessionactive shows
 * a blocking progress dialog while a DM session runs, and sec10 re-checks until it ends. The root
 * screen and the progress dialog are static, so listeners and later instances reach the same
 * objects.
 */
package com.samsung.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.R;
import com.samsung.dataprovision.DataProvision;
import com.samsung.fumo.FirmwareUpdate;
import com.samsung.prlupdate.PRLUpdate;

/**
 * Displays the top level abstraction interface for the DM client.
 */
public class DeviceManagement extends PreferenceActivity {

	/**
	 * Screen instance for Device management view.
	 */
	public static PreferenceScreen root = null;
	
	/**
	 * Static, so a dialog left by an earlier instance is dismissed before checksessionactive
	 * replaces it; onStop also dismisses it.
	 */
	public static ProgressDialog mDlg = null;

	/**
	 * Instance for the DM client application.
	 */
	private DMApp mApp = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("DeviceManagement", "onCreate");
		mApp = DMApp.getInstance();
		// Disabled until the service connection is confirmed, so no entry can start a session
		// early.
		root = createPreferenceHierarchy();
		setPreferenceScreen(root);
		root.setEnabled(false);

		if (!mApp.isServiceConnected()) {
			svcConnectedTimer.start();
		} else {
			// When already connected, the menu is enabled unless DMApp.mNIAProgress is set; the
			// session check then runs from onResume, which follows onCreate.
			root.setEnabled(!DMApp.mNIAProgress);
		}
	}

	/**
	 * Runs for 4 s with 2 s ticks, polling the service during the countdown before onFinish gives
	 * a last check.
	 */
	public CountDownTimer svcConnectedTimer = new CountDownTimer(4000, 2000) {

		public void onTick(long millisUntilFinished) {
			boolean isViewEnabled = root.isEnabled();
			boolean isServiceReady = mApp.isServiceConnected();
			Log.v("DeviceManagement", " svcConnectedTimer onTick "
					+ isViewEnabled + isServiceReady);
			// Only a tick that finds the view disabled and the service ready acts, and cancelling
			// keeps onFinish from enabling the menu a second time.
			if (isViewEnabled == false) {
				if (isServiceReady == true) {
					svcConnectedTimer.cancel();
					root.setEnabled(true);
					checksessionactive();
				}
			}
		}

		public void onFinish() {
			boolean isViewEnabled = root.isEnabled();
			boolean isServiceReady = mApp.isServiceConnected();
			Log.v("DeviceManagement", "svcConnectedTimer:onFinish "
					+ isViewEnabled + isServiceReady);
			if (isViewEnabled == false) {
				if (isServiceReady == true) {
					root.setEnabled(true);
					checksessionactive();
				} else {
					// The service is still not connected after 4 s. The dialog's OK button only
					// logs, but any dismissal, including the one after OK, runs the listener below
					// and finishes the activity.
					AlertDialog dialog = new AlertDialog.Builder(
							DeviceManagement.this)
							.setMessage(
									getString(R.string.err_service))
							.setTitle(R.string.err_general)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													// Finished with dialog.  Proceed
									                Log.i("DeviceManagement", "onCreateDialog DIALOG_ERROR_KEY onClick..... "+whichButton);
												}

											}).create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						public void onDismiss(DialogInterface dialog) {
		                    finish();
						}
						});	
										
					dialog.show();
				}
			}
		}
	};
	@Override
	protected void onResume() {

		super.onResume();
		Log.i("DeviceManagement", "onResume... ");
		// Skipped until the service is connected; svcConnectedTimer then calls checksessionactive
		// itself.
		if (mApp.isServiceConnected())
			checksessionactive();
	}

	private void checksessionactive() {

		// isDMSessionNotActive is negated, so true here means a session is running.
		boolean isSessionActive = !mApp.isDMSessionNotActive();
		Log.i("DeviceManagement", "checksessionactive...isSessionActive : "+ isSessionActive);
		if (isSessionActive == true) {
			if (mDlg != null)
				mDlg.dismiss();
			// Not cancelable, so the user cannot leave the dialog while the session runs; only
			// sec10 or onStop dismisses it.
			mDlg = new ProgressDialog(this);
			mDlg.setMessage(getString(R.string.base_active));
			mDlg.setIndeterminate(true);
			mDlg.setCancelable(false);
			mDlg.show();
			sec10.start();
		}
	}

	/**
	 * onTick only logs. Each 10 s onFinish dismisses the dialog once the session has ended, or
	 * else restarts the timer, so polling continues as long as the session stays active.
	 */
	public CountDownTimer sec10 = new CountDownTimer(10000, 1000) {

		public void onTick(long millisUntilFinished) {
			
			Log.v("DeviceManagement", "onTick");
		}
		public void onFinish() {
			Log.v("DeviceManagement", "sec10:onFinish "+mApp.isDMSessionNotActive());
			if( mApp.isDMSessionNotActive() ) {
				mDlg.dismiss();
			} else {
				sec10.start();
			}	
		}
	};	
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// Inline preferences
		PreferenceScreen inlinePrefCat = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent fumo = new Intent(this, FirmwareUpdate.class);
		fumo.putExtra("dm_menu_start", 1);
		inlinePrefCat.setIntent(fumo);
		inlinePrefCat.setTitle(R.string.base_fumo);

		root.addPreference(inlinePrefCat);
		// Returning false lets the PreferenceScreen launch its FirmwareUpdate intent. Returning
		// true, as on a non-idle call, consumes the click so nothing starts.
		inlinePrefCat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
					
						if(DMApp.mCallState != TelephonyManager.CALL_STATE_IDLE){
							showCallError();
							return true;
						}
						// The menu is disabled before the enable, airplane-mode and DUN checks, so
						// each early return below still leaves it disabled as the intent opens.
						DeviceManagement.root.setEnabled(false);
						// mAppState takes a value per entry: 2 here, 4 for data provisioning and 3
						// for PRL update.
						DMApp.mAppState = 2;
						mApp.userCancel = false;
						mApp.userCancelDld = false;
						// A stored 0 skips starting the session but still opens the screen through
						// the intent.
						if (0 == mApp.readFromPreference("fumo_enable"))
				        {
				   			return false;
				  		}
						if (mApp.checkAirplaneMode()){
							return false;
						}
						if(mApp.checkDunEnabled()){
							return false;
						}
						mApp.fumoStartSession();	
						
						return false;
					}
				});
		
		PreferenceScreen inlinePrefCat1 = getPreferenceManager().createPreferenceScreen(this);
		Intent dp = new Intent(this, DataProvision.class);
		dp.putExtra("dm_menu_start", 1);
		inlinePrefCat1.setIntent(dp);
		inlinePrefCat1.setTitle(R.string.base_dc);

		root.addPreference(inlinePrefCat1);

		// Same gating as the firmware entry, using dc_enable and dpStartSession; unlike it,
		// userCancelDld is left unchanged.
		inlinePrefCat1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
												
						if(DMApp.mCallState != TelephonyManager.CALL_STATE_IDLE){
							showCallError();
								return true;
						}

						DeviceManagement.root.setEnabled(false);
						DMApp.mAppState = 4;
						mApp.userCancel = false;
						if (0 == mApp.readFromPreference("dc_enable"))
						{
				   			return false;
				  		}
						if (mApp.checkAirplaneMode()){
							return false;
						}
						if(mApp.checkDunEnabled()){
							return false;
						}
						mApp.dpStartSession();
						return false;
					}
				});
		
		
		PreferenceScreen inlinePrefCat2 = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent prl = new Intent(this, PRLUpdate.class);
		prl.putExtra("dm_menu_start", 1);
		inlinePrefCat2.setIntent(prl);
		inlinePrefCat2.setTitle(R.string.base_prl);
		root.addPreference(inlinePrefCat2);
		// Same gating again, with prl_enable and prlStartSession.
		inlinePrefCat2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				if (DMApp.mCallState != TelephonyManager.CALL_STATE_IDLE) {
					showCallError();
					return true;
				}

				DeviceManagement.root.setEnabled(false);
				DMApp.mAppState = 3;
				mApp.userCancel = false;
				if (0 == mApp.readFromPreference("prl_enable")) {
		  			return false;
		  		}
				if (mApp.checkAirplaneMode()){
					return false;
				}
				if(mApp.checkDunEnabled()){
					return false;
				}
				mApp.prlStartSession();
				return false;
			}
		});
		

		PreferenceScreen inlinePrefCat3 = getPreferenceManager()
		.createPreferenceScreen(this);

		// This entry has no intent, so its listener starts the activity itself and returns true to
		// mark the click handled.
		inlinePrefCat3.setTitle(R.string.update_android);
		root.addPreference(inlinePrefCat3);

		inlinePrefCat3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent gIntent = new Intent(Intent.ACTION_MAIN);
				gIntent.setClassName("com.google.android.gsf", "com.google.android.gsf.update.SystemUpdateActivity");
				DeviceManagement.this.startActivity(gIntent);
				return true;
			}
		});
		
		return root;
	}

	/**
	 * Shown when DMApp.mCallState is not idle; the OK button only closes the dialog.
	 */
	private void showCallError() {

		new AlertDialog.Builder(DeviceManagement.this)
				.setTitle("Attention")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(
						getString(R.string.base_call_err))
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Finished with dialog.  Proceed
						dialog.dismiss();
					}

				})
				.show();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("DeviceManagement", "onStop");
	    if ( mDlg != null )
	        mDlg.dismiss();
	    // Cancelling sec10 stops it from restarting while the activity is hidden; onResume runs
	    // the check again.
	    sec10.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling timer so it cannot touch root or show a dialog after the activity is
		// gone.
		svcConnectedTimer.cancel();
	}

}
