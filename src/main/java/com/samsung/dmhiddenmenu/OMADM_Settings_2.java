/*
 * A debug settings screen for OMA DM. It lists two entries that open other screens by intent
 * action, two checkboxes whose state is saved in the "DMAPP_STATE_SYSTEM" shared preferences and
 * sent to the phone through OmaDmSendData, and two entries that ask for confirmation before
 * sending a one-shot command. onCreate builds the list, onStart fetches the default Phone and
 * registers mHandler, and onStop unregisters it. Every send goes through mPhone, so clicks depend
 * on onStart having run. Completions (what 2010) and registered events (what 2009) both reach
 * mHandler, which only logs them.
 */
package com.samsung.dmhiddenmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

public class OMADM_Settings_2 extends PreferenceActivity {

	/**
	 * Null until onStart; the click handlers of the inner preferences dereference it without a
	 * check.
	 */
	private Phone mPhone = null;
	private DialogInterface dlg = null;
	/**
	 * Activity context that the inner preferences use for dialogs and shared preferences; it is
	 * set in onCreate, before any click can reach them.
	 */
	Context myCtx = null;

	private final String[] list_name = new String[] { "Slot 0", "Slot 1" };
    private final String[] list_value = new String[] { "0", "1" };

	/**
	 * No case is handled, so each message, whether a 2010 completion or a 2009 event, goes to the
	 * default branch and is only logged.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("OMADM_Settings_2", "handleMessage before switch " + msg.what);
			switch (msg.what) {
			default:
				Log.i("OMADM_Settings_2", "INVALID MESSAGE TYPE: " + msg.what);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		myCtx = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPhone = PhoneFactory.getDefaultPhone();
		// Registering here and unregistering in onStop keeps the handler subscribed only between
		// start and stop.
		mPhone.registerForOmaDmSendData(mHandler, 2009, null);

	}

	@Override
	protected void onStop() {
		super.onStop();
		mPhone.unregisterForOmaDmSendData(mHandler);
	}

	/**
	 * Adds six preferences in display order: credentials, logging, NIA simulation, credential
	 * generation, restore and proxy. The two checkboxes take their starting state from flags in
	 * "DMAPP_STATE_SYSTEM", and their own clicks write those flags back.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen settingsPrefs = getPreferenceManager()
				.createPreferenceScreen(this);
		SharedPreferences sp = getSharedPreferences("DMAPP_STATE_SYSTEM",
				Context.MODE_PRIVATE);
		PreferenceScreen cred = getPreferenceManager()
				.createPreferenceScreen(this);
		// Implicit intent: tapping the entry starts whatever activity answers this action in the
		// default category.
		Intent intent = new Intent(
				"com.samsung.intent.PasswordNonceSettings").addCategory(
						Intent.CATEGORY_DEFAULT);
		cred.setIntent(intent);
		cred.setTitle("Credential Settings");
		cred.setSummary("View/Edit Server/Client Password/Nonce");
		settingsPrefs.addPreference(cred);

		DMLogger togglePref = new DMLogger(this);
		togglePref.setKey("toggle_preference");
		togglePref.setTitle("DM Logging");
		togglePref.setSummary("Enable/Disable Logging in DM Core");
		// A missing flag reads as false, so on first use the box starts unchecked.
		if (sp.getBoolean("Log_Enabled", false))
			togglePref.setChecked(true);
		settingsPrefs.addPreference(togglePref);

		PreferenceScreen wap = getPreferenceManager()
				.createPreferenceScreen(this);
		Intent p_intent = new Intent("com.samsung.intent.WapPushSimulation")
		.addCategory(Intent.CATEGORY_DEFAULT);
		wap.setIntent(p_intent);
		wap.setTitle("Simulate NIA");
		wap.setSummary("Set UI mode & Session Id and simulate WAP PUSH");
		settingsPrefs.addPreference(wap);


		GenerateCreds genCred = new GenerateCreds(this);
		genCred.setTitle("Generate Credentials");
		genCred.setSummary("Press to Generate Credentials");
		settingsPrefs.addPreference(genCred);

		Restore restore = new Restore(this);
		restore.setTitle("Restore");
		restore.setSummary("Press to restore default OMADM settings");
		settingsPrefs.addPreference(restore);

		ProxyEnabler prxy = new ProxyEnabler(this);
		prxy.setKey("proxy_preference");
		prxy.setTitle("Disable Proxy");
		prxy.setSummary("Enable/Disable Connection to Sprint Proxy Server");
		if (sp.getBoolean("Proxy_Enabled", false))
			prxy.setChecked(true);
		settingsPrefs.addPreference(prxy);
		return settingsPrefs;
	}

	private void generateCredIPC() {
		Log.d("OMADM_Settings_2", "generateCredIPC()");
		// Sends command 20 with 12 as the second argument; data and len are each a one-character
		// string built from the raw byte 1, not the digit "1". The completion returns to mHandler
		// as what 2010.
		byte[] byteMsg = new byte[] { 1 };
		String data = new String(byteMsg);
		byte[] msgLen = new byte[] { 1 };
		String len = new String(msgLen);
		mPhone.OmaDmSendData(20, 12, data, len,
				mHandler.obtainMessage(2010));
	}

	private void restoreIPC() {
		Log.d("OMADM_Settings_2", "restoreIPC()");
		// Same request shape as generateCredIPC, but with command 21.
		byte[] byteMsg = new byte[] { 1 };
		String data = new String(byteMsg);
		byte[] msgLen = new byte[] { 1 };
		String len = new String(msgLen);
		mPhone.OmaDmSendData(21, 12, data, len,
				mHandler.obtainMessage(2010));
	}

	class Restore extends Preference {
		public Restore(Context ctx) {
			super(ctx);
		}

		/**
		 * A confirmation dialog follows the base click. Only the positive button calls restoreIPC,
		 * the negative one just dismisses, and nothing is stored locally either way.
		 */
		protected void onClick() {
			super.onClick();
			dlg = new AlertDialog.Builder(myCtx)
			.setTitle("Attention")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(
					"Press 'OK' to Restore Default OMADM Settings. Press 'Cancel to quit.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							restoreIPC();
						}
							})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
									}).show();
		}

	}

	class GenerateCreds extends Preference {
		public GenerateCreds(Context ctx) {
			super(ctx);
		}

		/**
		 * Same confirmation flow as Restore, except the positive button calls generateCredIPC.
		 */
		protected void onClick() {
			super.onClick();
			dlg = new AlertDialog.Builder(myCtx)
			.setTitle("Attention")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(
					"Press 'OK' to Generate Credentials. Press 'Cancel to quit.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							generateCredIPC();
						}
							})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
									}).show();
		}

	}

	class ProxyEnabler extends CheckBoxPreference {
		public ProxyEnabler(Context ctx) {
			super(ctx);
		}

		/**
		 * super.onClick flips the checked state first, so isChecked below already gives the new
		 * value. Checked sends byte 1 and unchecked sends byte 2, both with command 22, and the
		 * flag saved under "Proxy_Enabled" matches what was sent.
		 */
		protected void onClick() {
			super.onClick();
			Log.v("OMADM_Settings_2", "Proxy Enabling : " + isChecked());
			SharedPreferences sp = myCtx.getSharedPreferences(
					"DMAPP_STATE_SYSTEM", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			if (isChecked()) {
				Log.d("OMADM_Settings_2", "Enable Proxy");
				byte[] byteMsg = new byte[] { 1 };
				String data = new String(byteMsg);
				byte[] msgLen = new byte[] { 1 };
				String len = new String(msgLen);
				mPhone.OmaDmSendData(22, 12, data,
						len, mHandler.obtainMessage(2010));
				edit.putBoolean("Proxy_Enabled", true);
			} else if (!isChecked()) {
				Log.d("OMADM_Settings_2", "Disable Proxy");
				byte[] byteMsg = new byte[] { 2 };
				String data = new String(byteMsg);
				byte[] msgLen = new byte[] { 1 };
				String len = new String(msgLen);
				mPhone.OmaDmSendData(22, 12, data,
						len, mHandler.obtainMessage(2010));
				edit.putBoolean("Proxy_Enabled", false);
			}
			// commit writes synchronously and runs whether or not a phone reply arrives, so the
			// stored flag records the request rather than its outcome.
			edit.commit();
		}

	}

	class DMLogger extends CheckBoxPreference {
		public DMLogger(Context ctx) {
			super(ctx);
		}

		/**
		 * Same pattern as ProxyEnabler, with command 19 and the "Log_Enabled" flag: byte 1 when
		 * the box turns on, byte 2 when it turns off.
		 */
		protected void onClick() {
			super.onClick();
			Log.v("OMADM_Settings_2", "DM Logging : " + isChecked());
			SharedPreferences sp = myCtx.getSharedPreferences(
					"DMAPP_STATE_SYSTEM", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			if (isChecked()) {
				Log.d("OMADM_Settings_2", "Enable DM Logging");
				byte[] byteMsg = new byte[] { 1 };
				String data = new String(byteMsg);
				byte[] msgLen = new byte[] { 1 };
				String len = new String(msgLen);
				mPhone.OmaDmSendData(19,
						12, data, len,
						mHandler.obtainMessage(2010));
				edit.putBoolean("Log_Enabled", true);
			} else if (!isChecked()) {
				Log.d("OMADM_Settings_2", "Disable DM Logging");
				byte[] byteMsg = new byte[] { 2 };
				String data = new String(byteMsg);
				byte[] msgLen = new byte[] { 1 };
				String len = new String(msgLen);
				mPhone.OmaDmSendData(19,
						12, data, len,
						mHandler.obtainMessage(2010));
				edit.putBoolean("Log_Enabled", false);
			}
			edit.commit();
		}

	}

}
