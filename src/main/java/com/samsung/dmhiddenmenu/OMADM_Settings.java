/*
 * Shows and edits seven account and server fields held by the phone layer. onStart registers
 * mHandler for incoming data under OPERATION_READ_OMADM and sends a GET request. The handler reads
 * a type byte, an id byte and a four-byte length, then a run of ASCII hex digits. It decodes them
 * and splits the text on newlines into the form fields. OK joins the fields with newlines, puts a
 * four-byte length in front, hex-encodes the whole, sends it with the SET code and finishes.
 * onStop unregisters the handler, and the camera key opens a second hidden menu.
 */
package com.samsung.dmhiddenmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.samsung.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class OMADM_Settings extends Activity
{
    /**
     * READ is the code registered for incoming data; WRITE is attached to each send, and its
     * completion falls to the handler's default case.
     */
    private final static int OPERATION_READ_OMADM  = 2009;
    private final static int OPERATION_WRITE_OMADM = 2010;
    /**
     * Command codes passed as the first argument of OmaDmSendData; ENCODING_VERSION goes with both
     * requests.
     */
    private final static int GET_OMADM_SETTINGS    = 15;
    private final static int SET_OMADM_SETTINGS    = 16;
    private final static int ENCODING_VERSION      = 12;

    private EditText mAccName;              // acc name
    private EditText mSrvrAddr;             // server adress
    private Spinner mSrvrAddrType; // server adress type
    private EditText mSrvrPort;             // server port
    private EditText mSrvrID;               // server id

    private EditText mClientName;           // client name
    private Spinner mAuthPref;     // auth prefences

    private Button mOk = null;
    private Button mCancel = null;

    private Phone mPhone = null;

    /**
     * Spinner entries; processRilResponse matches reply text against them to set the selection,
     * and commitSettings sends the selected text.
     */
    private static final String[] mSrvrAddrTypeStrings =
    {
        "URI",
        "IPv4",
        "IPv6"
    };

    private static final String[] mAuthPrefStrings =
    {
        "NONE",
        "BASIC",
        "DIGEST",
        "HMAC"
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("OMADM_Settings", "handleMessage before switch "+msg.what);

            switch (msg.what) {
            case OPERATION_READ_OMADM:
                Log.i("OMADM_Settings", "OMADM Response incoming!!");
                AsyncResult ar;
                ar = (AsyncResult)msg.obj;

                // The exception is only logged; a non-null result is still parsed.
                if(ar.exception != null) {
                    Log.i("OMADM_Settings", "AsyncResult Exception Occur!!!");
                    Log.e("OMADM_Settings", ar.exception.getMessage(), ar.exception);
                }

                if(ar.result == null) {
                    Log.i("OMADM_Settings", "ar.result == NULL!");
                    break;
                }

                byte[] buf = (byte[])ar.result;

                Log.i("OMADM_Settings", "buf length = "+buf.length);

                for(int i = 0; i < buf.length; i++) {
                    Log.i("OMADM_Settings", ""+buf[i]);
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    Log.i("OMADM_Settings", "type= "+ dis.readByte());

                    byte id = dis.readByte();
                    Log.i("OMADM_Settings", "id= "+ id);

                    // readInt is big-endian and counts hex digits, so len/2 bytes follow decoding;
                    // e.g. len 8 yields 4 bytes.
                    int len = dis.readInt();
                    Log.i("OMADM_Settings", "len= "+ len);

                    byte[] irr = new byte[len];
                    dis.read(irr);

                    for(int i = 0; i < irr.length; i++) {
                        Log.i("OMADM_Settings", "data= "+ irr[i]);
                    }

                    irr = HexBytes2Bytes(irr);
                    processRilResponse(id, irr,len/2);

                } catch (Exception e) {
                    Log.e("OMADM_Settings", e.getMessage(), e);
                }
                break;

            default:
                Log.i("OMADM_Settings", "INVALID MESSAGE TYPE: "+msg.what);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oma_dm);

        mAccName = (EditText)findViewById(R.id.edit_acc_name);
        mSrvrAddr = (EditText)findViewById(R.id.edit_srvr_addr);
        mSrvrAddrType = (Spinner)findViewById(R.id.spinner_srvr_addr_type);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item,mSrvrAddrTypeStrings);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSrvrAddrType.setAdapter(adapter);

        mSrvrPort = (EditText)findViewById(R.id.edit_srvr_port);
        mSrvrID = (EditText)findViewById(R.id.edit_srvr_id);
        mClientName = (EditText)findViewById(R.id.edit_client_name);
        mAuthPref = (Spinner)findViewById(R.id.spinner_auth_pref);
        adapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item,mAuthPrefStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAuthPref.setAdapter(adapter);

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
    protected  void onStart() {
        super.onStart();

        mPhone = PhoneFactory.getDefaultPhone();

        mPhone.registerForOmaDmSendData(mHandler, OPERATION_READ_OMADM, null);

        Log.d("OMADM_Settings", "Get OMADM Settings");
        // The GET payload is the single GET code byte, and the length string is one byte of value
        // 1, both turned into Strings with the default charset.
        byte[] byteMsg = {(byte)GET_OMADM_SETTINGS};
        String data  = new String(byteMsg);
        byte[] msgLen = {0x01};
        String len  = new String(msgLen);

        mPhone.OmaDmSendData(
                 GET_OMADM_SETTINGS,
                 ENCODING_VERSION,
                 data,
                 len,
                 mHandler.obtainMessage(OPERATION_WRITE_OMADM));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;

        // The camera key opens the second menu and is consumed; every other key gets default
        // handling.
        if(keyCode==KeyEvent.KEYCODE_CAMERA)
        {
            Log.d("OMADM_Settings", "Going to OMADM Hidden Menu 2");

            Intent i = new Intent("com.samsung.intent.OMADM_Settings_2")
            .addCategory(Intent.CATEGORY_DEFAULT);

            startActivity(i);
        } else {
            ret = super.onKeyDown( keyCode, event );
        }
        return ret;
    }

    private void commitSettings()
    {
        Log.d("OMADM_Settings", "Set OMADM Settings");

        // emptyCheck turns a blank field into one space, so every line is non-empty and
        // String.split keeps all seven positions when the text is read back.
        String settings = emptyCheck(mAccName.getText().toString().trim()) + "\n";
        settings += emptyCheck(mSrvrAddr.getText().toString().trim()) + "\n";
        settings += emptyCheck(mSrvrAddrType.getSelectedItem().toString().trim()) + "\n";
        settings += emptyCheck(mSrvrPort.getText().toString().trim()) + "\n";
        settings += emptyCheck(mSrvrID.getText().toString().trim()) + "\n";
        settings += emptyCheck(mClientName.getText().toString().trim()) + "\n";
        settings += emptyCheck(mAuthPref.getSelectedItem().toString().trim()) + "\n";

        Log.d("OMADM_Settings", "Settings String : " + settings);

        byte[] data_settings = settings.getBytes();
        // The prefix is the byte count doubled, the number of hex digits the settings part
        // becomes, written big-endian. For example, 20 bytes gives 00 00 00 28 (40), and the whole
        // 24 bytes becomes 48 hex characters.
        byte[] data_len = convertInt2Bytes(data_settings.length*2);
        byte[] data_bytes = new byte[data_settings.length+data_len.length];

        System.arraycopy(data_len, 0, data_bytes, 0, data_len.length);
        System.arraycopy(data_settings, 0, data_bytes, data_len.length, data_settings.length);

        String data = Bytes2HexString(data_bytes);
        // The SET request's length string is a single zero byte.
        byte[] len_byte = {0x00};
        String len = new String(len_byte);
        Log.d("OMADM_Settings", "Settings String length: " + data_settings.length*2);
        mPhone.OmaDmSendData(
                SET_OMADM_SETTINGS,
                ENCODING_VERSION,
                data,
                len,
                mHandler.obtainMessage(OPERATION_WRITE_OMADM));

        // Finishes right after sending, without waiting for a reply.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the registration made in onStart, so data arriving after stop is not delivered to
        // this handler.
        mPhone.unregisterForOmaDmSendData(mHandler);
    }

    /**
     * Decodes the first len bytes with the default charset and splits on newlines, expecting at
     * least seven lines. A spinner keeps its current selection when the value matches none of its
     * entries, ignoring case.
     */
    private void processRilResponse(byte id, byte[] arr, int len)
    {
        byte[] str = new byte[len];

        System.arraycopy(arr, 0, str, 0, len);

        String acc_info = new String(str);
        String[] info;
        Log.d("OMADM_Settings",acc_info);
        info = acc_info.split("\n");
        mAccName.setText(info[0]);
        mSrvrAddr.setText(info[1]);

        int i = 0;

        for (i=0; i<mSrvrAddrTypeStrings.length;i++){
            if(mSrvrAddrTypeStrings[i].equalsIgnoreCase(info[2]))
            {
                mSrvrAddrType.setSelection(i);
                break;
            }
        }

        mSrvrPort.setText(info[3]);
        mSrvrID.setText(info[4]);
        mClientName.setText(info[5]);

        for (i=0; i<mAuthPrefStrings.length;i++){
            if(mAuthPrefStrings[i].equalsIgnoreCase(info[6]))
            {
                mAuthPref.setSelection(i);
                break;
            }
        }
    }

    // Decodes pairs of ASCII hex digits into bytes.
    private byte[] HexBytes2Bytes(byte[] hex)
    {
        // Character.getNumericValue maps 0-9, a-f and A-F to 0-15, so "4a" gives 4*16+10 = 74. An
        // even digit count is expected.
        int num = hex.length;
        byte[] bytes = new byte[num/2];
        for(int i=0;i<num;i+=2){
            bytes[i/2] = (byte)((Character.getNumericValue(hex[i] & 0xff) * 16
                    + Character.getNumericValue(hex[i+1] & 0xff)) & 0xff);
        }
        return bytes;
    }

    /**
     * Big-endian split of an int into four bytes, e.g. 40 gives {0, 0, 0, 40}.
     */
    private byte[] convertInt2Bytes(int i)
    {
        byte[] b ={
        (byte)((i>>24)&0x000000ff),
        (byte)((i>>16)&0x000000ff),
        (byte)((i>>8)&0x000000ff),
        (byte)(i&0x000000ff)
        };
        return b;
    }

    private String emptyCheck(String str)
    {
        if(str.length() == 0){
            return " " ;
        }else{
            return str;
        }
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first. Masking keeps sign-extended
     * bytes correct: -1 gives "ff", 10 gives "0a", the inverse of HexBytes2Bytes.
     */
    private String Bytes2HexString(byte[] array)
    {
        String str="";
        for(int i : array){
            str += Integer.toHexString(0x0f&(i>>4));
            str += Integer.toHexString(0x0f&i);
        }
        return str;
    }
}
