/*
 * A screen that shows and edits four OMA DM credential fields. onStart registers mHandler for
 * event 2009 and then sends request 17. The reply arrives at mHandler as a byte frame, is
 * hex-decoded and, for id 110, split into the four EditText fields. OK packs the fields into a
 * length-prefixed, hex-encoded string, sends it as request 18 and closes the screen; Cancel closes
 * without sending. onStop unregisters the handler.
 */
package com.samsung.dmhiddenmenu;

import android.app.Activity;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.samsung.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class PasswordNonceSettings extends Activity {

	private EditText mSrvrPwd;
	private EditText mSrvrNonce;
	private EditText mCliPwd;
	private EditText mCliNonce;
	private Button mOk = null;
	private Button mCancel = null;
	private Phone mPhone = null;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("PasswordNonceSettings", "handleMessage before switch " + msg.what);
			switch (msg.what) {
			case 2009:
				Log.i("PasswordNonceSettings", "OMADM Response incoming!!");
				// An exception is only logged and processing continues to the result check, so a
				// result that comes with an exception is still parsed.
				AsyncResult ar = (AsyncResult) msg.obj;
				if (ar.exception != null) {
					Log.i("PasswordNonceSettings", "AsyncResult Exception Occur!!!");
					Log.e("PasswordNonceSettings", ar.exception.getMessage(), ar.exception);
				}
				if (ar.result == null) {
					Log.i("PasswordNonceSettings", "ar.result == NULL!");
					break;
				}
				{
					// Frame layout read here: one type byte, one id byte, a big-endian four-byte
					// length, then that many ASCII hex digits. Any read or parse failure,
					// including a short frame, is caught below and logged.
					byte[] buf = (byte[]) ar.result;
					Log.i("PasswordNonceSettings", "buf length = " + buf.length);
					ByteArrayInputStream bais = new ByteArrayInputStream(buf);
					DataInputStream dis = new DataInputStream(bais);
					try {
						byte type = dis.readByte();
						Log.i("PasswordNonceSettings", "type= " + type);
						byte id = dis.readByte();
						Log.i("PasswordNonceSettings", "id= " + id);
						int len = dis.readInt();
						Log.i("PasswordNonceSettings", "len= " + len);
						byte arr[] = new byte[len];
						dis.read(arr);
						// payload arrives as hex digits, two per byte
						arr = HexBytes2Bytes(arr);
						// Example: len 8 means eight hex digits, which decode to four bytes, so
						// processRilResponse gets 4.
						processRilResponse(id, arr, len/2);
					} catch (Exception e) {
						Log.e("PasswordNonceSettings", e.getMessage(), e);
					}
				}
				break;
			default:
				Log.i("PasswordNonceSettings", "INVALID MESSAGE TYPE: " + msg.what);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pns);
		mSrvrPwd = (EditText) findViewById(R.id.edit_srvr_pwd);
		mSrvrNonce = (EditText) findViewById(R.id.edit_srvr_nonce);
		mCliPwd = (EditText) findViewById(R.id.edit_client_pwd);
		mCliNonce = (EditText) findViewById(R.id.edit_client_nonce);
		mOk = (Button) findViewById(R.id.omadm_ok);
		mOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commitSettings();
			}
		});
		mCancel = (Button) findViewById(R.id.omadm_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The handler is registered before the request so that it is subscribed when the reply to
		// request 17 arrives. The request data is the single raw byte 15, and len is the single
		// raw byte 1.
		mPhone = PhoneFactory.getDefaultPhone();
		mPhone.registerForOmaDmSendData(mHandler, 2009, null);
		Log.d("PasswordNonceSettings", "Get OMADM Settings");
		byte[] byteMsg = new byte[] { 15 };
		String data = new String(byteMsg);
		byte[] msgLen = new byte[] { 1 };
		String len = new String(msgLen);
		mPhone.OmaDmSendData(17, 12, data, len,
				mHandler.obtainMessage(2010));
	}

	private void commitSettings() {
		Log.d("PasswordNonceSettings", "Set OMADM Settings");
		// Trimming plus emptyCheck keeps every line non-empty. The reader's split on "\n"
		// therefore still yields four entries when trailing fields are blank, since String.split
		// drops trailing empty strings.
		String settings = emptyCheck(mSrvrPwd.getText().toString().trim()) + "\n";
		settings += emptyCheck(mSrvrNonce.getText().toString().trim()) + "\n";
		settings += emptyCheck(mCliPwd.getText().toString().trim()) + "\n";
		settings += emptyCheck(mCliNonce.getText().toString().trim()) + "\n";
		Log.d("PasswordNonceSettings", "Settings String prepared");
		// 4-byte length prefix (hex digit count) followed by the settings text, all hex encoded
		byte[] data_settings = settings.getBytes();
		byte[] data_len = convertInt2Bytes(data_settings.length * 2);
		byte[] data_bytes = new byte[data_settings.length + data_len.length];
		System.arraycopy(data_len, 0, data_bytes, 0, data_len.length);
		System.arraycopy(data_settings, 0, data_bytes, data_len.length,
				data_settings.length);
		// Example with fields a, b, c, d: settings is "a\nb\nc\nd\n", 8 bytes, and the prefix is
		// 00 00 00 10 (16). The 12 bytes become "00000010610a620a630a640a". Unlike the other
		// requests, len here is the raw byte 0.
		String data = Bytes2HexString(data_bytes);
		byte[] len_byte = new byte[] { 0 };
		String len = new String(len_byte);
		Log.d("PasswordNonceSettings",
				"Settings String length: " + data_settings.length * 2);
		mPhone.OmaDmSendData(18,
				12, data, len,
				mHandler.obtainMessage(2010));
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPhone.unregisterForOmaDmSendData(mHandler);
	}

	/**
	 * Only id 110 is handled; other ids are ignored. The text needs at least four
	 * newline-separated lines, or indexing info throws and the handler's catch logs it.
	 */
	private void processRilResponse(byte id, byte[] arr, int len) {
		switch (id) {
		case 110:
			byte[] str = new byte[len];
			System.arraycopy(arr, 0, str, 0, len);
			String acc_info = new String(str);
			Log.d("PasswordNonceSettings", "acc_info length = " + acc_info.length());
			String[] info = acc_info.split("\n");
			mSrvrPwd.setText(info[0]);
			mSrvrNonce.setText(info[1]);
			mCliPwd.setText(info[2]);
			mCliNonce.setText(info[3]);
			break;
		}
	}

	/**
	 * Expects an even count of hex digits. Character.getNumericValue maps '0'-'9' to 0-9 and
	 * 'a'-'f' or 'A'-'F' to 10-15, so "4F" gives 0x4F. An odd count indexes past the end and
	 * throws.
	 */
	private byte[] HexBytes2Bytes(byte hex[]) {
		int num = hex.length;
		byte[] bytes = new byte[num / 2];
		for (int i = 0; i < num; i += 2)
			bytes[i / 2] = (byte)((Character.getNumericValue(hex[i] & 0xFF) * 16 
					+ Character.getNumericValue(hex[i + 1] & 0xFF)) & 0xFF);
		return bytes;
	}

	/**
	 * Big-endian, e.g. 16 becomes 00 00 00 10.
	 */
	private byte[] convertInt2Bytes(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) ((value >> 24) & 0xFF);
		b[1] = (byte) ((value >> 16) & 0xFF);
		b[2] = (byte) ((value >> 8) & 0xFF);
		b[3] = (byte) (value & 0xFF);
		return b;
	}

	/**
	 * Masking after the shift stops sign extension, so each byte gives exactly two lowercase
	 * digits; for example, -1 gives "ff" and 10 gives "0a".
	 */
	private String Bytes2HexString(byte[] a) {
		String str = "";
		for (byte b: a) {
			str += Integer.toHexString((b >> 4) & 0xF);
			str += Integer.toHexString(b & 0xF);
		}
		return str;
	}

	/**
	 * Turns an empty field into a single space so that its line in the settings text is never
	 * empty.
	 */
	private String emptyCheck(String str) {
		if (str.length() == 0)
			return " ";
		return str;
	}

}
