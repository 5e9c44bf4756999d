/*
 * Shows the update description and offers install or cancel. The text comes from the "description"
 * preference, or DMApp.updateDescription when that is empty, placed into upd_text1. On install, a
 * low battery shows a warning that finishes the screen; otherwise a reset notice appears and
 * DMApp.updateSoftware runs. onCreate disables the key guard, and onStop re-enables it and
 * releases DMApp's wl if held.
 */
package com.samsung.fumo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.R;
import com.samsung.client.DMApp;

/**
 * UI for firmware update
 * 
 */
public class UpdateSoftware extends Activity {

	private TextView txtView;
	private Button install_button;
	private Button cancel_button;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_software);
		String msg = getString(R.string.upd_text1);
	    SharedPreferences preferences = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
	    String description =  preferences.getString("description", "");
	   
	    Log.v("UpdateSoftware",description);
	    // An empty stored value, which is also the default when the key is absent, falls back to
	    // DMApp.updateDescription.
	    if(description.equals(""))
	    {	 description = DMApp.updateDescription;
	    	Log.v("UpdateSoftware","dd: "+description);
	    }
	    
		Log.v("UpdateSoftware",description);
		// Every occurrence of the literal word "Description" in upd_text1 is replaced.
		msg = msg.replace("Description", description);
		txtView = (TextView)findViewById(R.id.update_description);
		txtView.setText(msg);
		
		install_button = (Button)findViewById(R.id.update_install);
		install_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				resetPhone();
				}
		});
		
		cancel_button = (Button)findViewById(R.id.update_cancel);
		cancel_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		DMApp.getInstance().disableKeyGuard();
	}

	private void resetPhone(){

		
		if(DMApp.getInstance().lowBattery())
		{
			new AlertDialog.Builder(this)
			.setTitle("Attention")
				.setIcon(17301667)
				.setMessage(getString(R.string.fumo_batt_check))
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								UpdateSoftware.this.finish();
								}
						})
				.show();
		}
		else
		{
			// The notice has no buttons, and updateSoftware is called right after it shows,
			// without waiting for the user.
			AlertDialog.Builder resetAlert = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.fumo_reset));
				
			resetAlert.show();
					DMApp.getInstance().updateSoftware();
		}
		
	}
	
	@Override
	protected void onStop() {
		// Pairs with disableKeyGuard in onCreate, so the key guard returns whenever the screen
		// stops.
		super.onStop();
		Log.v("UpdateSoftware", "onStop");
		if(DMApp.getInstance().wl.isHeld()){
			DMApp.getInstance().wl.release();
		}
		DMApp.getInstance().enableKeyGuard();
	}
	
}
