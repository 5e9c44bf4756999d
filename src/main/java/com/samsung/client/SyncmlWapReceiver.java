/*
 * Accepts WAP push broadcasts, plus a debug push action only when the app is built debuggable,
 * logs the push fields and bytes, and parses the payload as a SAN message with TslcmnSan. A parsed
 * message is appended to SANStorage, a partial wake lock kept in the static SanService.mSanWl is
 * acquired, and SanService is started. The wake lock is taken before startService so the CPU stays
 * awake while the service starts. Parse failures are only logged, and nothing is stored or
 * started.
 */
package com.samsung.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.util.Log;

public class SyncmlWapReceiver extends BroadcastReceiver {
	public void onReceive(Context ctxt, Intent intent) {
		Log.d("SyncmlWAPReceiver",  "onReceive "+intent);
		if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")
		|| (intent.getAction().equals("DEBUG_WAP_PUSH_RECEIVED") && isDebuggable(ctxt))) {
			/* TODO: should we verify a content type(application/vnd.syncml-notification) of MSG ? */
			String mimetype;
			int transactionId;
			int pduType;
			byte[] data;

			Log.i("SyncmlWAPReceiver", "onWAPPUSHReceiveIntent: ");
			mimetype = intent.getType();
			// -1 marks an absent transactionId or pduType extra; both values are only logged.
			transactionId = intent.getIntExtra("transactionId", -1);
			pduType = intent.getIntExtra("pduType", -1);
			
			data = intent.getByteArrayExtra("data");
			Log.v("SyncmlWAPReceiver", "WAP DATA received");
			if(null != mimetype)
				Log.v("SyncmlWAPReceiver", "mimetype "+mimetype);
			Log.v("SyncmlWAPReceiver", "transactionId "+transactionId);
			Log.v("SyncmlWAPReceiver", "pduType "+pduType);
			if(null != data) {
				Log.v("SyncmlWAPReceiver", "data array");
				for(int i=0; i<data.length; i++)
					Log.v("SyncmlWAPReceiver", " "+Integer.toHexString(0xFF&data[i]));
			}

			TslcmnSan.TslSanMsg msg = new TslcmnSan.TslSanMsg();
			// A null data array is passed with length 0, which the parser rejects by returning 0,
			// so it takes the failure branch.
			if(com.samsung.client.TslcmnSan.TslCmnSanParser(data, data == null ? 0 : data.length, msg) <= 0) {
				/* Failed to parse, ignore */
				Log.e("SyncmlWAPReceiver", "SAN parsing failure");
			} else {
				Log.v("SyncmlWAPReceiver", "San data received");
				Log.v("SyncmlWAPReceiver", ""+msg.ui_mode);
				Log.v("SyncmlWAPReceiver", ""+msg.session_id);
				Log.v("SyncmlWAPReceiver", new String(msg.srvr_id));
				Log.v("SyncmlWAPReceiver", ""+msg.initiator);
				Log.v("SyncmlWAPReceiver", ""+msg.version);
				/* Append this message to the SAN list */
				Log.v("SyncmlWAPReceiver", "Storing SAS message");
				// A storage failure is logged, but the service is still started.
				if(SANStorage.append_san_msg(ctxt, msg) < 0)
					Log.e("SyncmlWAPReceiver", "SAS data storage failure");
				/* Start the Service */
				if (SanService.mSanWl == null) {
					PowerManager pm = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
					SanService.mSanWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SANPowerLock");
					SanService.mSanWl.acquire();
				} else {
					// Acquiring only when not held keeps a single hold, since a reference-counted
					// wake lock would otherwise need one release per acquire.
					if (!SanService.mSanWl.isHeld())
						SanService.mSanWl.acquire();
				}

				Log.v("SyncmlWAPReceiver", "Start SAN service");
				ctxt.startService(new Intent("com.samsung.client.SAN_SERVICE"));
			}
		}
	}

	/**
	 * A null ApplicationInfo counts as not debuggable.
	 */
	private static boolean isDebuggable(Context ctxt) {
		ApplicationInfo info = ctxt.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
