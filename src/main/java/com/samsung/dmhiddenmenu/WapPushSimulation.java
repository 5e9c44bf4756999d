/*
 * Builds a fixed binary notification carrying a chosen UI mode and session id, then broadcasts it
 * with the WAP push received action. Both values are read from two text fields when the button is
 * pressed; generateWapMsg is static and needs no activity state.
 */
package com.samsung.dmhiddenmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.samsung.R;

public class WapPushSimulation extends Activity {

	private EditText mUImode;
	private EditText mSesId;
	private Button simulate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wap_push);
		mUImode = (EditText) findViewById(R.id.edit_ui_mode);
		mSesId = (EditText) findViewById(R.id.edit_ses_id);
		simulate = (Button) findViewById(R.id.omadm_wappush);
		simulate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendWapPush();
			}
		});
		
	}

	private void sendWapPush() {
		String ui = mUImode.getText().toString().trim();
		String ses = mSesId.getText().toString().trim();
		// Empty or non-numeric input sends nothing.
		byte[] msg;
		try {
			msg = generateWapMsg(Integer.parseInt(ui), Integer
					.parseInt(ses));
		} catch (NumberFormatException e) {
			return;
		}
		// The broadcast carries the message as the "data" extra, with fixed transaction id 10 and
		// PDU type 2, typed as a SyncML notification.
		Toast.makeText(getBaseContext(),
				"Broadcasting WAP PUSH message", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		intent.setType("application/vnd.syncml.notification");
		intent.putExtra("transactionId", 10);
		intent.putExtra("pduType", 2);
		intent.putExtra("data", msg);
		sendBroadcast(intent);
	}

	// Fills the UI mode into bits 4-5 of byte 17 and the session id into bytes 21-22
	static public byte[] generateWapMsg(int ui_mode, int ses_id) {
		// Fixed template. A fresh array is built on each call, so the edits below never carry over
		// between calls.
		byte seg[] = new byte[] { 0x01, 0x06, 0x03, (byte) 0xC4,
				(byte) 0xAF, (byte) 0x87, (byte) 0xBB, (byte) 0xC2,
				(byte) 0xC9, (byte) 0xA7, (byte) 0xD3, 0x65, 0x52,
				0x13, 0x56, 0x26, 0x02, (byte) 0xF0, 0x00, 0x00, 0x00,
				0x04, (byte) 0xE0, 0x06, 0x73, 0x70, 0x72, 0x69, 0x6E,
				0x74 };
		final byte ui_mode_mask = (byte) 0xCF;
		// 0xCF clears only bits 4 and 5. With ui_mode 2, 0xF0 becomes 0xC0, and OR-ing 2<<4 = 0x20
		// gives 0xE0.
		seg[17] = (byte) ((seg[17] & 0xFF) & (ui_mode_mask & 0xFF));
		// Only the low four bits of ui_mode survive the shift and mask, so values above 3 also
		// reach bits 6 and 7.
		seg[17] = (byte) ((seg[17] & 0xFF) | ((((byte) ui_mode) & 0xFF) 
				<< 4 & 0xFF));
		// Big-endian, and only the low 16 bits are kept: 300 (0x012C) gives 0x01 and 0x2C, and
		// 70000 (0x11170) gives 0x11 and 0x70.
		seg[21] = (byte) ((ses_id >> 8) & 0xFF);
		seg[22] = (byte) (ses_id & 0xFF);
		return seg;
	}
}
