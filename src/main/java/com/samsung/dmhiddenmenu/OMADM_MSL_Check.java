/*
 * Gates a settings screen behind a code that the user types. OK sends a raw OEM request to the
 * default phone. The handler takes the first six bytes of the reply as a string, and notifyResult
 * compares it with the typed text, ignoring case. A match opens the OMADM_Settings intent action
 * in a new task and closes this screen; a mismatch shows a toast. The system show-password setting
 * is switched off while the screen is in front and restored on pause.
 */
package com.samsung.dmhiddenmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.samsung.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OMADM_MSL_Check extends Activity implements View.OnClickListener
{
    private EditText mInputPwd;
    /**
     * Captured when OK is pressed and compared later, when the asynchronous reply reaches
     * notifyResult.
     */
    String userInput = "";
    private Phone mPhone = null;
    
    /**
     * Records whether show-password was on at onResume, so onPause writes 1 back only in that
     * case.
     */
    private boolean visilePasswordsInitialStatus = false;


    /**
     * Sends a three-byte request whose third byte is fileSize. The reply goes to mHandler under
     * OPERATION_READ_MSL_ENTER_DATA; if writing the bytes fails, no request is sent.
     */
    private void checkMSLCode() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int fileSize = 3;

        try {
            dos.writeByte(0x09);
            dos.writeByte(0x02);
            dos.writeByte(fileSize);
        } catch (IOException e) {
           return;
        }

        mPhone.invokeOemRilRequestRaw(bos.toByteArray(), mHandler.obtainMessage(OPERATION_READ_MSL_ENTER_DATA));
    }

    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

            case OPERATION_READ_MSL_ENTER_DATA:
                {
                    AsyncResult ar;
                    ar = (AsyncResult)msg.obj;

                    // Acts only when the reply has no exception and carries data; otherwise the
                    // user gets no feedback.
                    if((ar.exception == null) && (ar.result != null))
                    {
                        byte[] buf = (byte[])ar.result;
                        String str = "";
                        // Each of the first six reply bytes is cast to a char and appended.
                        for(int i = 0; i < 6; i++) {
                        	str += (char)buf[i];
                        }
                        notifyResult(str);
                    }
                }
                break;


            default:
                break;
            }
        }
    };

    /**
     * Message code that ties the OEM request in checkMSLCode to its case in mHandler.
     */
    private final static int OPERATION_READ_MSL_ENTER_DATA        = 0x07CE;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text);

        mPhone = PhoneFactory.getDefaultPhone();

        mInputPwd = (EditText) findViewById(R.id.input_pwd);
        mInputPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        View ok_button = findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        View cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);
    }

    protected void onResume()
    {
    	super.onResume();

    	// An unset value defaults to 1, so it counts as visible and is forced off.
    	visilePasswordsInitialStatus  = Settings.System.getInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 1) != 0;

        // Hide typed passwords while this screen is shown
        if(visilePasswordsInitialStatus){
    	    Settings.System.putInt(getContentResolver(),Settings.System.TEXT_SHOW_PASSWORD, 0);
        }
    }

    protected void onPause()
    {
        super.onPause();
        
        // Restore the initial visible password setting.
        if(visilePasswordsInitialStatus){
    	    Settings.System.putInt(getContentResolver(),Settings.System.TEXT_SHOW_PASSWORD, 1);
    	}
    }

    public void onClick(View v) {

        String inputStr = mInputPwd.getText().toString();

        switch(v.getId()) {
        case R.id.ok_button:
            // The input is read when OK is pressed, before the request goes out.
            userInput = mInputPwd.getText().toString();
            checkMSLCode();
            break;
        case R.id.cancel_button:
            finish();
            break;
        }

    }


    public void notifyResult(String MSLstr) {
        if (userInput.equalsIgnoreCase(MSLstr)) {

            Intent i = new Intent("com.samsung.intent.OMADM_Settings")
            .addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK starts the settings screen in its own task, so it can outlive this one,
            // which finishes next.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);

            finish();
        }else {

            Toast.makeText(this, "Invalid Lock Code!", Toast.LENGTH_SHORT).show();
        }
    }
}
