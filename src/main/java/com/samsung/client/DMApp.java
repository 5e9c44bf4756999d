/*
 * Runs device-management sessions for handset activation, firmware update, PRL update and data
 * provisioning through the bound ISyncmlService, and keeps their shared state in one Application
 * object. The service reports progress through mCallback, whose methods only store values in
 * fields and post numbered messages to mHandler; the handler then sends each message to a progress
 * method chosen by mAppState and mNIAProgress. A session starts in two steps: a start method saves
 * the current data profile and calls restoreSlot(101), and later, when the data-state receiver
 * sees DISCONNECTED, the 5-second delayStart timer opens the session that fits mAppState. End
 * paths call restoreSlot(0), which releases the profile and restarts the SAN service.
 * Network-initiated sessions arrive through postNIASession and are retried by the ctd timer.
 */
package com.samsung.client;

import java.util.List;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.R;
import com.samsung.dataprovision.DataProvision;
import com.samsung.fumo.FirmwareUpdate;
import com.samsung.fumo.SendStatus;
import com.samsung.fumo.UpdateSoftware;
import com.samsung.handsfreeactivation.ActFail;
import com.samsung.handsfreeactivation.ActSuccess;
import com.samsung.handsfreeactivation.StartUp;
import com.samsung.prlupdate.PRLUpdate;
import com.sprint.internal.ConnectionManager;

/**
 * Acts as a singleton: the constructor stores itself in mApp, and activities reach the session
 * state through getInstance and the many public static fields, so all flows share one set of
 * fields.
 */
public class DMApp extends Application {

    /**
     * Set by the constructor; getInstance returns null until the Application object exists.
     */
    private static DMApp mApp = null;
    /**
     * Stays null until onServiceConnected runs and again after a disconnect. Some callers check
     * for null and rebind through reconnectSyncmlService; others call it directly inside a try
     * block.
     */
    private static ISyncmlService mService = null;

    /**
     * Counts attempts at the current network-initiated session. startNIASession sets it to 1,
     * handleNIAretry raises it, and removeSanMessage_startService resets it to 0. A non-zero value
     * tells stopSession and sec1 that a SAN message is still being worked on.
     */
    public static int NIAretries = 0;
    /**
     * Fallback text for the update dialog, used when the "description" preference is empty.
     */
    public static String updateDescription = "";
    /**
     * In-memory copy of the persisted HFA_PRL flag, taken by prlStartSession. While it is true,
     * prlProgress keeps the data profile requested and marks HFA_FUMO.
     */
    public static boolean hfa_prl_state = false;
    /**
     * Selects the session type: 1 goes to hfaProgress, 2 to firmware, 3 to PRL and 4 to data
     * provisioning. The same value is passed as the first argument of startDMSession and decides
     * which branch delayStart takes.
     */
    public static int mAppState = 0;
    /**
     * True while a network-initiated session is running. Message 1 then routes to the ni*Progress
     * methods and the retry logic. It also keeps restoreSlot(0) from restarting the SAN service.
     */
    public static boolean mNIAProgress = false;
    /**
     * False when a network-initiated session starts and true after bringUItoForeground. The ni
     * progress methods either update the visible activity or close everything with clearActivity,
     * depending on this flag.
     */
    public static boolean foreground = false;
    /**
     * Starts at 1. fumoProgress raises it only while it is below 3, which allows two retries of a
     * failed status session before it drops back to 1.
     */
    private static int sendStatusRetries = 1;
    /**
     * Updated by mListener. checkRadioState_DisplayError refuses to start a session when this is
     * STATE_POWER_OFF or STATE_OUT_OF_SERVICE.
     */
    public static int mPhoneState = ServiceState.STATE_POWER_OFF;
    public static int mCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set by AirplaneModeReceiver. sec1 and cancelDld read it to skip UI work while airplane mode
     * is on.
     */
    public static boolean mAirModeState = false;
    public static boolean mIPCavailable = true;

    /**
     * Static, so onInit binds and registers its receivers only once per process, however often it
     * is called.
     */
    private static boolean isInitialized = false;
    

    private TelephonyManager mTelManager;
    
    /* Screen lock disable */
    private PowerManager pm = null;
    /**
     * Screen wake lock created in onCreate. send_status and startNIASession acquire it;
     * removeStatus, hfaProgress, removeSanMessage_startService and onTerminate release it after
     * checking isHeld.
     */
    public PowerManager.WakeLock wl = null;

    private KeyguardManager km = null;
    public KeyguardManager.KeyguardLock kl = null;

    /**
     * Pairs disableKeyGuard with enableKeyGuard so the keyguard lock is never disabled or
     * re-enabled twice in a row.
     */
    private boolean keyGuardDisabled = false;

    public int numRetries = 0;
    /**
     * Id of the open DM session, from setupDMSession or set_instance_id. Every shutdownDMSession
     * call resets it to 0 afterwards.
     */
    private int inst_id = 0;
    /**
     * sess_status, err_code and sess_update are written together, by the service callbacks or by
     * local failure paths, and then read together when message 1 is handled.
     */
    private int sess_status = 0;
    private int err_code = 0;
    private int sess_update = 0;

    /**
     * Once the user cancels, failure screens and network-initiated retries are suppressed.
     */
    public boolean userCancel = false;
    public boolean userCancelDld = false;

    public Activity currentActivity = null;
    /**
     * Last value from fumo_pending_response, passed to handleFumoRunStatus by message 6.
     */
    private int fumo_run_status = 0;
    /**
     * False means the firmware session was started by the service (send_status or status 1 at
     * boot); true means a user or network start. fumoProgress and handleFumoRunStatus take
     * different branches on it.
     */
    private boolean fumoUserStart = false;
    private boolean bootStartDld = true;
    /**
     * Makes sure FirmwareUpdate is launched from UserTouch only once per network-initiated
     * download, on the first progress message; startNIASession clears it.
     */
    private boolean niaDldStarted = false;
    
    /**
     * Set after a successful fumoRun restarts the session for downloading, and cleared by every
     * download progress callback. If the session then ends with no update bit and no progress
     * seen, fumoProgress shows failure 6 instead of "no update".
     */
    private boolean replace = false;
    /**
     * True while download progress is arriving. If the data connection then drops, the receiver
     * posts FUMO abort messages.
     */
    private boolean dld = false;
    
    // Return Values of each UI application
    private int dataProvisioned = -1;
    private int prlUpdated = -1;

    /**
     * Byte counts from fumo_dl_progress, shown as max and progress of the download dialog.
     */
    private int total = 0;
    private int current = 0;

    /**
     * Profile returned by storeSlot before a session switches to profile 101; it is -1 when the
     * query fails.
     */
    private int slot = -1;
    /**
     * Copy of the command bytes from at_omadm_commands. Byte 0 picks DC, PRL or FUMO, and byte 1
     * picks the action in handleATCommands.
     */
    private byte[] at_cmds = null;

    // Fields to hold the details of each field
    private int mdn = 0;
    private int msid = 0;
    private int nai = 0;

    /**
     * SAN message of the current network-initiated session; delayStart sends its msg to the
     * service when mNIAProgress is set.
     */
    private TslcmnSan.TslSanMsg mSan = null;
    
    /**
     * Data-state receiver: restoreSlot(101) registers it, and it unregisters itself on
     * DISCONNECTED; stopSession also unregisters it.
     */
    private final BroadcastReceiver mReceiver = new DMAppBroadcastReceiver();
    /**
     * Guards against registering mReceiver twice or unregistering it when not registered. The
     * receiver also ignores broadcasts once this flag is false.
     */
    private boolean isRegistered = false;
    /**
     * True while delayStart is counting down, so stopSession knows to cancel it.
     */
    private boolean mStartCntrRunning = false;
    /**
     * Two-event latch shared by the sst timer and the end of a status session in fumoProgress: the
     * first event sets it, and the second calls removeStatus and clears it, in either order.
     */
    private boolean mRemoveStatus = false;
    
    /**
     * Created in onInit; wimaxProcessRilResponse passes RIL responses to it.
     */
    private GenericExternalHandler mWimaxHandler = null;
    
    /**
     * Screen-off, screen-on and airplane-mode receivers, registered in onInit.
     */
    BroadcastReceiver offReceiver = null;
    BroadcastReceiver onReceiver = null;
    BroadcastReceiver airModeReceiver = null;

    
    /**
     * Binding callbacks for ISyncmlService. On connect the callback object is registered and the
     * service is told its resources are in use.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("DMApp", "onServiceConnected");

            // Wraps the binder in the AIDL proxy; stored in the static field so getSyncmlService
            // and every session method share it.
            mService = ISyncmlService.Stub.asInterface(service);
            try {
				// A failure to register or to set the resource state is ignored; mService stays
				// set and callbacks may simply not arrive.
				mService.registerDMCallback(mCallback);
                mService.setResourcesState(true);
            } catch (Exception e) { }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("DMApp", "onServiceDisConnected");

            try {
                // Any failure while unregistering is ignored; mService is then cleared, so
                // isServiceConnected and reconnectSyncmlService will bind again.
                mService.unregisterDMCallback(mCallback);
            } catch (Exception e) { }

            mService = null;
        }
    };
    
    /**
     * Service-to-app callbacks. Each one stores its arguments in fields and posts a numbered
     * message, so UI and session logic run on mHandler's thread rather than in the binder call.
     */
    private ISyncmlServiceDMCallback mCallback = new ISyncmlServiceDMCallback.Stub() {
        /**
         * This method is called by the DMClient service to notify the
         * application about the progress
         */
        public void app_session_prog_cb(int status, int error_code, int update) {

            Log.i("DMApp", "app_session_prog_cb : " + status + " "
                    + error_code + " " + update);

            // The three values are read together when message 1 is handled; a later callback
            // overwrites them before the earlier message is handled if messages queue up.
            sess_status = status;
            err_code =  error_code;
            sess_update = update;

            // Message 1 acts only when status is 5, 6 or 7; any other progress status is logged
            // and otherwise ignored.
            mHandler.sendMessage(mHandler.obtainMessage(1, 0, 0));
        }
        
        public void fumo_dl_progress(int id, int cur_sz, int total_sz) {
            Log.i("DMApp", "fumo_dl_progress " + cur_sz + "/" + total_sz);

            // Each progress report marks a download as running and clears replace, so fumoProgress
            // no longer treats a later "no update" as failure 6.
            total = total_sz;
            current = cur_sz;
            dld = true;
            replace = false;
            
            // Message 5 updates or launches the download dialog.
            mHandler.sendMessage(mHandler.obtainMessage(5, 0, 0)); 
        }
        
        public void fumo_update_fw(int id, String description) {
            Log.i("DMApp", "fumo_update_fw id=" + id);
            dld = false;
            Log.i("DMApp", "fumo_update_fw  description =" + description);
      
           // The description is persisted before message 12 reads it back, so the update screen
           // gets the text even when the process later starts fresh.
           SharedPreferences data = getSharedPreferences(
                    "DMAPP_STATE_SYSTEM",
                    MODE_PRIVATE);
            SharedPreferences.Editor edit = data.edit();
            edit.putString("description", description);
            edit.commit();
            
            // arg1 carries the id: 1 goes to gotoBootUpdate, and any other value to gotoUpdate.
            mHandler.sendMessage(mHandler.obtainMessage(12, id, 0));
        }

        /**
         * This method is called by the DMClient service to notify the
         * application about the setup Instance ID
         */
        public void set_instance_id(int id) {
            Log.i("DMApp", "set_instance_id " + id);
            // Stored only; it is not posted, since no UI depends on it.
            inst_id = id;
        }
        public void fumo_pending_response(int status) throws RemoteException {
            Log.i("DMApp", "fumo_pending_response " + status);
            // Handled by handleFumoRunStatus through message 6.
            fumo_run_status = status;
            boolean msg = mHandler.sendMessage(mHandler.obtainMessage(6, 0, 0));
            Log.i("DMApp", "Msg queued " + msg);
        }
        
        public void device_reboot() throws RemoteException {
            Log.i("DMApp", "device_reboot");
            // Reboots immediately from inside the callback; no message is posted and no state is
            // saved first.
            rebootFotaDevice();
        }
        
        public void at_omadm_commands(byte commands[]) throws RemoteException {
            Log.i("DMApp", "at_omadm_commands");
            // The bytes are copied into at_cmds before message 7 is handled, so handleATCommands
            // reads the copy held in this object.
            at_cmds = new byte[commands.length];
            System.arraycopy(commands, 0, at_cmds, 0, commands.length);
            mHandler.sendMessage(mHandler.obtainMessage(7, 0, 0));
        }
        
        public void ipc_layer_unavailable() throws RemoteException {
            Log.v("DMApp", "ipc_layer_unavailable");
            
            // Makes up an end-of-session status 7 with error -1, which getErrorString turns into
            // the IPC message. Message 1 then tears down the session as usual.
            sess_status = 7;
            err_code = -1;
            sess_update = 0;
            mHandler.sendMessage(mHandler.obtainMessage(1, 0, 0));
        }
        
        public void send_status() throws RemoteException {
            Log.v("DMApp", "send_status");
            
            // Acts only for service-started status sessions. It starts the 7-second sst half of
            // the mRemoveStatus latch, wakes the screen, disables the keyguard and opens the
            // SEND_STATUS screen in a new task.
            if (!fumoUserStart) {
                sst.start();
                wl.acquire();
                disableKeyGuard();
                
                // Launch FUMO activity to start session
                Intent intent = new Intent("com.samsung.intent.SEND_STATUS").addCategory("android.intent.category.DEFAULT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        }
        
        public void san_auth_err() throws RemoteException {
            Log.v("DMApp", "san_auth_err");

            /* Error Condition */
            err_code = 5;
            sess_status = 7;
            sess_update = 0;
            
            /* This is just to make sure other code is not executed */
            NIAretries = 5;
            
            mHandler.sendMessage(mHandler.obtainMessage(1, 0, 0));
        }
        
        public void wimaxProcessRilResponse(byte service_id, byte arr[], int length) throws RemoteException {
            Log.v("DMApp", "wimaxProcessRilResponse");
            
            // Runs on the calling thread, not through mHandler; mWimaxHandler exists only after
            // onInit.
            mWimaxHandler.processRilRequest(service_id, arr, length);
        }
    };

    /**
     * This is the handler used by the DeviceManagement UI application to handle
     * the messages send from the mCallback service.
     */
    public Handler mHandler = new Handler() {        
        // A Handler built without a Looper attaches to the thread that creates DMApp, the main
        // thread, so every case can touch activities directly.
        @Override 
        public void handleMessage(Message msg) {
        // One try around the whole switch catches ClassCastException or NullPointerException from
        // the currentActivity casts when the expected screen is not showing.
        try {
           Log.i("DMApp", "Handling Message " + msg.what);

            switch (msg.what) {
                case 1: // session progress
                    
                    /* End and Stop Session with Server */
                    if ((sess_status == 5)
                        || (sess_status == 6)
                        || (sess_status == 7)) {                        
                        // Firmware sessions (state 2) are not shut down here because fumoProgress
                        // and nifumoProgress shut them down themselves on the paths that end the
                        // session.
                        if (null != mService && mAppState != 2) {
 
                           try {
                               Log.i("DMApp", "shutdownDMSession()");
                               mService.shutdownDMSession(inst_id);
                               inst_id = 0;
                           } catch (Exception e) {
                               Log.e("DMApp", e.getMessage(), e);
                           }
                        }

                        // Each end of session goes to exactly one progress method: user-started
                        // flows use state 1 to 4, and network-initiated flows use state 2 to 4
                        // (there is no network-initiated activation).
                        if (!mNIAProgress) {
                            if (mAppState == 1)
                                hfaProgress();
                            else if (mAppState == 2)
                                fumoProgress(); 
                            else if(mAppState == 3)
                                prlProgress(); 
                            else if(mAppState == 4)
                                dpProgress();
                        }
                        else {
                            if (mAppState == 2)  
                                nifumoProgress();
                            else if(mAppState == 3)
                                niprlProgress();
                            else if(mAppState == 4)
                                nidpProgress();
                            
                            // Only network-initiated sessions retry, and a user cancel stops
                            // further retries.
                            if (!userCancel)
                                handleNIAretry();
                        }
                         // Cleared after every end status. A retry sets it again through
                         // retryNIASession when the ctd timer fires.
                         mNIAProgress = false;
                    }
                    break;
                    
                case 2: // PRL result
             	   
            	   // Assumes the current screen is PRLUpdate; prlUpdated is reset to -1 so a stale
            	   // result cannot be shown by a later message.
            	   if (prlUpdated == 1)
            		   ((PRLUpdate)currentActivity).mUpdateAvailable = true;
            	   else 
            		   ((PRLUpdate)currentActivity).mUpdateAvailable = false;
            	   prlUpdated = -1;
            	   ((PRLUpdate)currentActivity).gotoSuccess();
            	   break;
                   
            case 3: // data provisioning result
            	
            	// Same pattern for DataProvision, using dataProvisioned.
            	if (dataProvisioned == 1)
            		((DataProvision)currentActivity).mUpdated = true;
            	else
            		((DataProvision)currentActivity).mUpdated = false;
            	dataProvisioned = -1;
            	((DataProvision)currentActivity).gotoSuccess();
            	break;
                
            case 5: // download progress
            	// Three cases: no screen at all, so the download is aborted; UserTouch of a
            	// network-initiated download, so FirmwareUpdate is launched once; otherwise the
            	// FirmwareUpdate dialog is updated.
            	Log.i("DMApp", "DL_PROG_MSG :" + bootStartDld + " " + currentActivity + " "+ niaDldStarted);
            	
            	// With no activity to show progress, the download is aborted and the profile
            	// released. fumoUserStart is set so that later status callbacks take the user
            	// branches.
            	if (true == bootStartDld && null == currentActivity) {    
            	  fumoUserStart = true;
            	  try {
                 	  Log.i("DMApp", "CLEAN UP FUMO");
                 	  mService.fumoAbort();
                   } catch (Exception e) {
                 	  Log.e("DMApp", e.getMessage(), e);
                   }
            	  restoreSlot(0);             	  
            	} 
            	else {
            	   // The first progress message of a network-initiated download replaces UserTouch
            	   // with FirmwareUpdate and passes the current sizes as extras; niaDldStarted
            	   // stops a second launch.
            	   if ((null != currentActivity) && (true == currentActivity.getClass().getName().equals("com.samsung.client.UserTouch")) && 
                           (false == niaDldStarted)) {
                   
                  	  Log.i("DMApp", "LAUNCH NIFUMO DLD");
                   
                  	  niaDldStarted = true;   
                   
                  	  Intent intent_nifumo = new Intent(mApp, FirmwareUpdate.class);
                  	  intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                  	  intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                      intent_nifumo.putExtra("Show_Dld", 1);
                      intent_nifumo.putExtra("Max", total);
                      intent_nifumo.putExtra("Current", current);

                      currentActivity.startActivity(intent_nifumo);
                      currentActivity.finish();
                   
            	   } 
            	   else {
            	         try {
            	    	    // The dialog is created lazily on the first report, then max and
            	    	    // progress are set. For example, total 2000000 and current 500000 show
            	    	    // a quarter done.
            	    	    if (null == ((FirmwareUpdate)currentActivity).mDldDlg) {
            	              ((FirmwareUpdate)currentActivity).dldProgress(); 
            	    	    }
           	                       
                           ((FirmwareUpdate)currentActivity).mDldDlg.setMax(total);
                           ((FirmwareUpdate)currentActivity).mDldDlg.setProgress(current);
                         }
            	          catch(Exception e) {
            	              // A current screen that is not FirmwareUpdate throws
            	              // ClassCastException here, and this progress update is skipped.
            	              e.printStackTrace();
            		   }
            	    }
            	}
            	break;
                    
            case 6: // FUMO run status
                // fumo_run_status was set by fumo_pending_response before this message was posted.
                handleFumoRunStatus(fumo_run_status);
                break;
                
            case 7: // AT commands
                handleATCommands();
                break;
                
            case 9: // start NIA session
                // msg.obj carries the SAN message from postNIASession.
                startNIASession((TslcmnSan.TslSanMsg)msg.obj);
                break;
                
            case 12: // update dialog
                int id = msg.arg1;
                Log.i("DMApp", "Handling Message id " + msg.arg1);
                // Reads what fumo_update_fw persisted, with updateDescription as fallback when the
                // stored text is empty.
                String description = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE).getString("description", "");
                Log.v("DMApp", description);
                if (description.equals("")) {
                    description = DMApp.updateDescription;
                    Log.v("DMApp", "dd: =" + description); 
                }
                Log.v("DMApp", "  dd =" + description); 
                if (1 == id)
                    gotoBootUpdate(description);
                else
                   gotoUpdate(description);
                break;
                
            case 10: // low battery
                ((FirmwareUpdate)currentActivity).lowBattWarn();
                break;
                
            // Posted twice by the data-state receiver when the connection drops during a download.
            case 11: // FUMO abort
            	try {
                    Log.i("DMApp", "CLEAN UP FUMO");
                    mService.fumoAbort();
                } catch (Exception e) {
                    Log.e("DMApp", e.getMessage(), e);
                }
            	break;
            }
            }
            catch(Exception e) {
              e.printStackTrace();
            }
        }
    };
    
    /**
     * Retry timer for network-initiated sessions: 60 seconds long, ticking every 30 seconds.
     * handleNIAretry starts it and stopSession cancels it.
     */
    public CountDownTimer ctd = new CountDownTimer(60000L, 30000L) {

    	     public void onTick(long millisUntilFinished) {
    	          Log.v("DMApp", "onTick");               
    	     }
    	 
    	         public void onFinish() {
    	              Log.v("DMApp", "onFinish");
    	              
    	              /* Get the first message which is to be processed */
    	              TslcmnSan.TslSanMsg san_msg = next_san_msg();
    	              // Only rearms the session state and switches the profile; the session itself
    	              // starts when DISCONNECTED fires delayStart with mNIAProgress set.
    	              retryNIASession(san_msg);
    	         }
    };
    
    /**
     * One-second delay so that an activity finished just before (by bringUItoForeground or
     * airplane mode) is gone before the next screen is chosen.
     */
    public CountDownTimer sec1 = new CountDownTimer(1000L, 1000L) {

	     public void onTick(long millisUntilFinished) {
	              Log.v("DMApp", "onTick");               
	     }
	 
	         public void onFinish() {
	              Log.v("DMApp", "sec1:onFinish");
	              try {
                      // In airplane mode only DeviceManagement.root is re-enabled; the receiver
                      // had disabled it.
                      if (mAirModeState == true) {
	                      DeviceManagement.root.setEnabled(true);
                      }
                      else if ((mAppState == 3) && (NIAretries != 0)) {
	                      Intent intent_prl = new Intent(mApp, PRLUpdate.class);
	                      intent_prl.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	                      intent_prl.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	                      currentActivity.startActivity(intent_prl);
                      }
                      else if ((mAppState == 2) && (NIAretries != 0) && (true == currentActivity.getClass().getName().equals("com.samsung.client.UserTouch"))) {
                      	      Log.v("DMApp", "DOWNLOAD NOT YET STARTED");
                              Intent intent_nifumo = new Intent(mApp, FirmwareUpdate.class);
                              intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                              intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                              currentActivity.startActivity(intent_nifumo);
                      }
	              }
	              catch(Exception e) {
	            	  e.printStackTrace();
	              }
	         }
    };
    
    /**
     * Keeps mPhoneState and mCallState current for the radio check and for other classes that read
     * the static fields.
     */
    private final PhoneStateListener mListener = new PhoneStateListener() {

        public void onServiceStateChanged(ServiceState serviceState) {
            Log.d("DMApp", "*******************************************");
            Log.d("DMApp", "DM App Phone Service State - " + serviceState.getState());
            Log.d("DMApp", "*******************************************");
            mPhoneState = serviceState.getState();
        }
        
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d("DMApp", "*******************************************");
            Log.d("DMApp", "DM App Phone Call State - " + state);
            Log.d("DMApp", "*******************************************");
            mCallState = state;    
        }
    };
    
      /**
       * Starts the actual session 5 seconds after the data connection drops, or after
       * radioResetTimer, or directly from startFumoNoSlotChange. The branch order matters: a
       * service-started firmware check comes first, then a network-initiated message, then
       * mAppState.
       */
      public CountDownTimer delayStart = new CountDownTimer(5000L, 5000L) {
        
         public void onTick(long arg0) { }

         public void onFinish() {
             Log.v("DMApp", "delayStart:onFinish");
             Log.d("DMApp", "mStartCntrRunning - " + mStartCntrRunning);
             mStartCntrRunning = false;
             
             // Firmware state without a user start means a boot or status session, so the download
             // state machine is resumed with fumoRun(1).
             if ((false == fumoUserStart) && (mAppState == 2)) {
                 if (mService != null) {
                     try {
                          mService.fumoRun(1);
                     } catch (RemoteException e) {
                         Log.e("DMApp", e.getMessage(), e);
                         reconnectSyncmlService();
                     }
                 }
             }
             else if(mNIAProgress) {
            	 Log.v("DMApp", "delayStart:onFinish: NIA Start");
            	 try {
                     mService.setupDMSession(mCallback, null);
                     mService.sendNIAmessage(mSan.msg);	  
            	 } 
                 catch (Exception e) {
                     e.printStackTrace();
                     reconnectSyncmlService();  
            	 }             	 
             }
             else if (mAppState == 1) {
                 
                 // Activation, PRL (state 3) and data provisioning (state 4) use the same option
                 // block and differ only in the session type passed to startDMSession, which
                 // equals mAppState.
                 try {
                     if(null != mService) {
                         Tsldm_ses_opt_binder obj = new Tsldm_ses_opt_binder();
                         obj.enc = 1;
                         obj.ver = 1;                  
                         obj.max_msg_sz = 6144;
                         obj.max_obj_sz = 35840;
                         obj.cookie = 0;
                         obj.disp_name = "Device";
                         inst_id = mService.setupDMSession(mCallback, obj);
                         mService.startDMSession(1, inst_id, null);
                     }
                 } catch (Exception e) {
                     Log.e("DMApp", e.getMessage(), e);
                     reconnectSyncmlService();
                 }  
             }
             else if (mAppState == 3) {
                 
                 try {
                     if(null != mService) {
                         Tsldm_ses_opt_binder obj = new Tsldm_ses_opt_binder();
                         obj.enc = 1;
                         obj.ver = 1;                  
                         obj.max_msg_sz = 6144;
                         obj.max_obj_sz = 35840;
                         obj.cookie = 0;
                         obj.disp_name = "Device";
                         inst_id = mService.setupDMSession(mCallback, obj);
                         mService.startDMSession(3, inst_id, null);
                     }
                 } catch (Exception e) {
                     Log.e("DMApp", e.getMessage(), e);
                     reconnectSyncmlService();
                 }  
             }
             else if (mAppState == 2) {
            	 
            	 // A user-started firmware session first asks the service whether a firmware job
            	 // is pending; the answer returns through fumo_pending_response, then message 6,
            	 // then handleFumoRunStatus.
            	 try {
                     mService.registerDMCallback(mCallback);
                     mService.fumo_pending_check();
                 } 
            	 catch (Exception e) {
            		// reconnectSyncmlService rebinds only when mService is null; when the call
            		// failed on a live binder, nothing more happens.
            		e.printStackTrace();
                    reconnectSyncmlService();
                 }
             }
             else if (mAppState == 4) {
            	 
                 try {
                     if(null != mService) {
                         Tsldm_ses_opt_binder obj = new Tsldm_ses_opt_binder();
                         obj.enc = 1;
                         obj.ver = 1;                  
                         obj.max_msg_sz = 6144;
                         obj.max_obj_sz = 35840;
                         obj.cookie = 0;
                         obj.disp_name = "Device";
                         inst_id = mService.setupDMSession(mCallback, obj);
                         mService.startDMSession(4, inst_id, null);
                     }
                 	 } catch (Exception e) {
                           Log.e("DMApp", e.getMessage(), e);
                           reconnectSyncmlService();
            	}  
           }
       }
    };
    
    /**
     * The 7-second half of the mRemoveStatus latch, started by send_status. Example: if the status
     * session ends at 3 s, fumoProgress sets the latch, and removeStatus runs when this fires at 7
     * s; if the session ends after 7 s, fumoProgress runs it instead.
     */
    public CountDownTimer sst = new CountDownTimer(7000L, 7000L) {
        
        public void onTick(long arg0) { }

        public void onFinish() {
            Log.v("DMApp", "sendstatus:onFinish " + mRemoveStatus);
            if (mRemoveStatus) {
                removeStatus();
                mRemoveStatus = false;
            }
            else
                mRemoveStatus = true;
        }
    };
    
    /**
     * Waits 15 seconds, then opens a new firmware-status session (type 2, enc 0) after a failed
     * status report; fumoProgress counts the attempts.
     */
    public CountDownTimer sendStatusRetry = new CountDownTimer(15000L, 5000L) {
        
        public void onTick(long arg0) { }

        public void onFinish() {
            Log.v("DMApp", "sendStatusRetry:onFinish");
            
            mAppState = 2;
            
            try {
                if(null != mService) {
                    Tsldm_ses_opt_binder obj = new Tsldm_ses_opt_binder();
                    obj.enc = 0;
                    obj.ver = 1;                  
                    obj.max_msg_sz = 6144;
                    obj.max_obj_sz = 35840;
                    obj.cookie = 0;
                    obj.disp_name = "Device";
                    inst_id = mService.setupDMSession(mCallback, obj);
                    mService.startDMSession(2, inst_id, null);
                }
            } 
         	catch (RemoteException e) {
        		e.printStackTrace();
            }
        }
    };
    
    /**
     * Watchdog of 180 seconds started by restoreSlot(101). The DISCONNECTED receiver and
     * stopSession cancel it; if it runs out while a screen is showing, the session is ended with
     * status 7 and error -2 after two more seconds.
     */
    public CountDownTimer hangedTimer = new CountDownTimer(180 * 1000, 30 * 1000) {
        
        public void onTick(long arg0) { Log.v("DMApp", "hangedTimer:onTick " + arg0); }

        public void onFinish() {
            if (null != currentActivity ) {
                sess_status = 7;
                err_code = -2;
                sess_update = 0;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 0, 0), 2 * 1000);
            }
        }
        
    };
    
    /**
     * Used by setFumoAlarm: after 15 seconds it starts delayStart, so the firmware check begins
     * about 20 seconds after the alarm.
     */
    public CountDownTimer radioResetTimer = new CountDownTimer(15000, 1000) {
        
        public void onTick(long arg0) { Log.v("DMApp", "1 second over"); }

        public void onFinish() {
            Log.v("DMApp", "radioResetTimer:onFinish");
            mStartCntrRunning = true;
            delayStart.start();
        }
        
    };
    
    /**
     * This is used for implementing a singleton.
     */
    public DMApp() {
        // Runs before onCreate, so getInstance returns this object as soon as it is constructed.
        Log.i("DMApp", "Constructor()");
        mApp = this;
    }
    
    /**
     * @return This application object.
     */
    public static DMApp getInstance() {
        return mApp;
    }
    
    /**
     * Initializes the application.
     */
    public void onCreate() {
        // Prepares the wake lock, keyguard lock and phone listener, then starts the init service.
        // Binding to ISyncmlService and registering receivers are left to onInit.
        Log.i("DMApp", "onCreate() " + this);       

        pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The flag set makes acquire turn the screen on at full brightness and keeps it on briefly
        // after release.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "My PowerLock");
        
        km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("My Keyguard Lock");
        
        mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelManager.listen(mListener,  PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);  
        
        /* Start the Service */
        Intent intent = new Intent("com.samsung.client.INIT_SERVICE");
        startService(intent);
    }
    
    /**
     * Binds the service if needed, registers the screen and airplane-mode receivers and creates
     * the wimax handler. The static isInitialized flag makes repeated calls return early.
     */
    public void onInit() {
        Log.i("DMApp", "onInit() " + this);
        Log.i("DMApp", "onInit() isInitialized " + isInitialized);
        
        if (isInitialized) {
            Log.i("DMApp", "onInit(): Already Initialized return");
            return;
        }
        
        if(null == mService) {
            // The service is bound by an Intent whose action is the interface class name;
            // BIND_AUTO_CREATE starts it if needed.
            Intent i = new Intent(ISyncmlService.class.getName());
            bindService(i, mConnection, BIND_AUTO_CREATE);
        }
        
        offReceiver = new OffReceiver();
        registerReceiver(offReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        
        onReceiver = new OnReceiver();
        registerReceiver(onReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        
        airModeReceiver = new AirplaneModeReceiver();
        registerReceiver(airModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        new ConnectionManager(this);
        isInitialized = true;
        mWimaxHandler = new GenericExternalHandler();
    }

    /**
     * Android calls onTerminate only in emulated process environments. mConnection is nulled here,
     * so later reconnect attempts would bind with a null connection.
     */
    public void onTerminate() {
        try {
           mService.unregisterDMCallback(mCallback);
        } catch (Exception e) {
           Log.e("DMApp", e.getMessage(), e);
        }
        unbindService(mConnection);
        mService = null;
        mConnection = null;
        if (true == wl.isHeld()) {
            wl.release();
        }
        pm = null;
        mTelManager = null;
        mWimaxHandler = null;
        unregisterReceiver(onReceiver);
        unregisterReceiver(offReceiver);
    }
    
    /**
     * @return The reference to the SyncMl Service.
     */
    public static ISyncmlService getSyncmlService() {
        return mService;
    }
    
    /**
     * Activation does not open a session here: a failed radio check schedules an error end status,
     * and a passed check switches to profile 101 and waits for the data-state receiver.
     */
    public void hfaStartSession() {
        
        Log.i("DMApp", "hfaStartSession()");
        
        /* Check for Radio State, check airplane mode */
        if (checkRadioState_DisplayError()) {
            /* Store the initial slot */
            slot = storeSlot();
            restoreSlot(101);
        }        
    }
    
    /**
     * Besides switching the profile, turns the persisted HFA_PRL flag (written by gotoSuccess)
     * into hfa_prl_state, so a PRL session right after activation goes on to firmware.
     */
    public void prlStartSession() {
        
        Log.i("DMApp", "prlStartSession()");
        
        /* Check for Radio State, check airplane mode */
        if (checkRadioState_DisplayError()){
            /* Store the initial slot */
            slot = storeSlot();
            restoreSlot(101);
        
            /* Check if PRL is started from HFA */
            SharedPreferences data = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
            boolean hfa_prl = data.getBoolean("HFA_PRL", false);
            Log.i("DMApp", "hfa_prl " + hfa_prl);
            if (true == hfa_prl) {
                SharedPreferences.Editor edit = data.edit();
                edit.putBoolean("HFA_PRL", false);   /* Clean it up */
                edit.commit();
                hfa_prl_state = true;
            }
        }
    }
    
    /**
     * Same two-step start as activation, for data provisioning.
     */
    public void dpStartSession() {
    	
    	Log.i("DMApp", "dpStartSession()");
        
        /* Check for Radio State, check airplane mode */
        if (checkRadioState_DisplayError()) {
            /* Store the initial slot */
            slot = storeSlot();
            restoreSlot(101);
        }
    }
    
    /**
     * Marks the flow as user-started and checks three things first: battery (message 10 two
     * seconds later), radio, and a pending upgrade. A pending upgrade skips the session and shows
     * the install screen. With mService null nothing happens.
     */
    public void fumoStartSession() {
        
        Log.i("DMApp", "fumoStartSession()");
        fumoUserStart = true;
        replace = false;
        
        try {
            if(null != mService) {
                
                /* Check for Battery if low, then alert it */
                if(mService.isBatteryLow()) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(10, 0, 0), 2 * 1000);
                }
                else {
                    /* Check for Radio State, check airplane mode */
                    if (checkRadioState_DisplayError()){
                       
                        /* Check for pending Update */
                        SharedPreferences data = getSharedPreferences("DMAPP_STATE_SYSTEM",MODE_PRIVATE);
                        if (true == data.getBoolean("UpgradePending", false)) {
                            Log.i("DMApp", "Upgrade Pending");
                            gotoUpdate(data.getString("description","Firmware Update Package"));
                        } else {
                            /* Store the initial slot */
                            slot = storeSlot();
                            restoreSlot(101);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DMApp", e.getMessage(), e);
            reconnectSyncmlService();
        }
    }
    
    /**
     * Ends an activation session: releases the wake lock and profile and stops the StartUp screen.
     * Errors 0, 4 and 8 are read as finished sessions whose result bits decide success.
     */
    private void hfaProgress() {

        Log.i("DMApp", "hfaProgress()");

        try {
        	if (wl.isHeld())
                wl.release();
        	
            restoreSlot(0);
            
            try {
            	((StartUp) currentActivity).mAppCancel  = true;
            } catch (Exception e) {
                Log.e("DMApp", e.getMessage(), e);
            }
            
            if ((err_code == 0) || (err_code == 4) ||
    					(err_code == 8)) {
            	// The byte cast keeps the low 8 bits, and checkSet masks with 0xff again, so a
            	// sign-extended byte still reads correctly; for example 0x80 becomes -128 and then
            	// 128.
            	byte checkSet = (byte) (sess_update & 0xFF);
                // Find the bits which are set

                mdn = checkSet(0, checkSet);
                msid = checkSet(1, checkSet);
                nai = checkSet(2, checkSet);
                Log.i("DMApp","hfaProgress() mdn = " + mdn);
                Log.i("DMApp","hfaProgress() msid = " + msid);
                Log.i("DMApp","hfaProgress() nai = " + nai);

                // Any of MDN, MSID or NAI set counts as success. Example: sess_update 0x04 gives
                // nai 1, so success; 0x08 sets only bit 3, so failure.
                if ((mdn != 1) && (msid != 1)
                        && (nai != 1)) {
                    /* Error Condition */
                    gotoFailure();
                } 
                else {
                	gotoSuccess();
                }
            }
            else if (!userCancel) {
            	((StartUp) currentActivity).gotoFailure(err_code);
            }
        
        } catch (Exception e) {
            e.printStackTrace();
            restoreSlot(0);
        }
    }
    
    /**
     * Handles the end of a user or boot firmware session. Checks run in order: service-started
     * status session, user-cancelled download, error during download, then the update-available
     * bit.
     */
    private void fumoProgress() {
        
        try {
            /* Session Status */
            Log.i("DMApp", "fumoProgress() " + fumoUserStart);
            
            if (!fumoUserStart) {
            	
            	Log.i("DMApp", "sendstatusfumoProgress() " + err_code + sendStatusRetries);
            	// Example: a failed status session with sendStatusRetries 1 retries and raises it
            	// to 2, then to 3; on the third failure 3 < 3 is false, so it resets to 1 and the
            	// failure goes to the latch.
            	if ((err_code != 0) && (sendStatusRetries < 3)) {   
            	    sendStatusRetries++;

            	    sendStatusRetry.start();
                } else {
                	sendStatusRetries = 1;
                	if (mRemoveStatus) {
                        removeStatus();
                        mRemoveStatus = false;
                    }
                    else
                        mRemoveStatus = true;
                }
           }
           else if (userCancelDld) {
        	   Log.i("DMApp", "fumoProgress() userCancelDld " + userCancelDld);
               try {
              	   Log.i("DMApp", "FUMOshutdownDMSession()");
              	   mService.shutdownDMSession(inst_id);
              	   inst_id = 0;
               } catch (Exception e) {
              	   Log.e("DMApp", e.getMessage(), e);
               }
              	  
               restoreSlot(0);
               ((SendStatus)currentActivity).removeUpdateStatus();
           }
           else if (((FirmwareUpdate)currentActivity).downloading) {
        	   Log.i("DMApp", "fumoProgress(): Download error " + sess_status + " " + err_code);
        	   ((FirmwareUpdate)currentActivity).dldError();
        	   try {
            	   Log.i("DMApp", "FUMOshutdownDMSession()");
               	   mService.shutdownDMSession(inst_id);
                   inst_id = 0;
               } catch (Exception e) {
              	   Log.e("DMApp", e.getMessage(), e);
               }
            	   
               restoreSlot(0);
           }
            
           else {
                if (err_code == 0){
                    
                	// Bit 4 of sess_update is the update-available bit; for example 0x10 gives
                	// fumo 1 and restarts the service's firmware run.
                	byte checkSet = (byte) (sess_update & 0xFF);
                	int fumo = checkSet(4, checkSet);
                	Log.i("DMApp", "fumoProgress() fumo = " + fumo);                	
                
                	/* Restart the Session for Downloading */
                	if ((fumo == 1) && (mService != null)) {
               	
                  	    try {
                            mService.registerDMCallback(mCallback);
                            mService.fumoRun(1);
                            replace = true;
                  		} 
                  		catch (RemoteException e) {
                  		    e.printStackTrace();
                  		}             	
                	}
                	else if (fumo == 0) {

                	    // replace is still true only when no download progress came after the
                	    // restart, so that case is reported as failure 6.
                	    if (replace)
                	        ((FirmwareUpdate) currentActivity).gotoFailure(6);
                	    else
                	        ((FirmwareUpdate) currentActivity).noUpdateAlert();
                	    
        	            try {
                           Log.i("DMApp", "FUMOshutdownDMSession()");
                           mService.shutdownDMSession(inst_id);
                           inst_id = 0;
                        } catch (Exception e) {
                      	    Log.e("DMApp", e.getMessage(), e);
                        }
                        restoreSlot(0);
                   }
                }
                else {
                	
                	// Any other error shows its code unless the user cancelled, and the session
                	// and profile are always released.
                	if (!userCancel)
                	    ((FirmwareUpdate) currentActivity).gotoFailure(err_code);
                	
                	try {
	                	Log.i("DMApp", "FUMOshutdownDMSession()");
	               	    mService.shutdownDMSession(inst_id);
	                    inst_id = 0;
                	} catch (Exception e) {
              	        Log.e("DMApp", e.getMessage(), e);
               	    }
	               
	            	restoreSlot(0);
                }
           } 
        } catch (Exception e) {
            e.printStackTrace();
            restoreSlot(0);
        }
    }
    
    /**
     * Reads bit 3 (for example 0x08 sets it) and hands the result to message 2. When it follows
     * activation, it marks HFA_FUMO and leaves the profile requested instead of releasing it.
     */
    private void prlProgress() {

        Log.i("DMApp", "prlProgress()");
        
        try {
            if (err_code == 0) {
                
                byte checkSet = (byte) (sess_update & 0xFF);
                // Find the bits which are set
                
                int prl = checkSet(3, checkSet);
                Log.i("DMApp","prlProgress() prl = " + prl);

                if (prl == 1)
               	      prlUpdated = 1;
                else
               	      prlUpdated = 0;
                
                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
                
               	Log.i("DMApp", "hfa_prl_state : " + hfa_prl_state);
               	if (hfa_prl_state) {
               		SharedPreferences data = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
           			SharedPreferences.Editor edit = data.edit();
           			edit.putBoolean("HFA_FUMO", true);
           			edit.commit();
               	}
            } else {
            	if (!userCancel)
            	    ((PRLUpdate) currentActivity).gotoFailure(err_code);
            	// On error the HFA state is cleared, which also makes hfa_prl_state false, so the
            	// restoreSlot(0) below runs.
            	clearHFAstate();
            }
    		
    		if (!hfa_prl_state)
    		    restoreSlot(0);
    		
        } catch (Exception e) {
            e.printStackTrace();
            restoreSlot(0);
        }
    }
    
    /**
     * Releases profile 101 first. Success here needs MDN or MSID; NAI alone gives dataProvisioned
     * 0. On success it requests profile 1.
     */
    private void dpProgress() {
    	
    	Log.i("DMApp", "dpProgress()");

        try {
        	restoreSlot(0);

            if (err_code == 0) {
            	byte checkSet = (byte) (sess_update & 0xFF);
                // Find the bits which are set
        	   
        	    mdn = checkSet(0, checkSet);
                msid = checkSet(1, checkSet);
                nai = checkSet(2, checkSet);
           
                Log.i("DMApp","dpProgress() mdn = " + mdn);
                Log.i("DMApp","dpProgress() msid = " + msid);
                Log.i("DMApp","dpProgress() nai = " + nai);
               
                 if ((mdn == 1) || (msid == 1)) {
                      dataProvisioned = 1;
                      restoreSlot(1);
                 } else {
                	  dataProvisioned = 0;
                 }
            	
            	mHandler.sendMessage(mHandler.obtainMessage(3, 0, 0));
            } else if (!userCancel) {

            	((DataProvision) currentActivity).gotoFailure(err_code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            restoreSlot(0);
        }
    }
    
    /**
     * User cancel path. It unregisters the data-state receiver, stops delayStart, the retry timer
     * and both watchdogs, drops any network-initiated message, stops the DM session, releases the
     * profile and clears the HFA flags.
     */
    public void stopSession() {
        
        Log.i("DMApp", "stopSession()");
        
        Log.d("DMApp", "isRegistered - " + isRegistered);
        if (isRegistered) {
        try {
        	unregisterReceiver(mReceiver);
        	}
        	catch(Exception e) {
        	    Log.e("DMApp", e.getMessage(), e);
        	}
        	isRegistered = false;
        	Log.d("DMApp", "isRegistered - " + isRegistered);
        }
        
        Log.d("DMApp", "mStartCntrRunning - " + mStartCntrRunning);
        if (mStartCntrRunning) {
           delayStart.cancel();
           mStartCntrRunning = false;
           Log.d("DMApp", "mStartCntrRunning - " + mStartCntrRunning);
        }
        
        ctd.cancel();
        // A non-zero retry count means a SAN message is still stored, so it is removed and the SAN
        // service restarted.
        if (DMApp.NIAretries != 0)
        	removeSanMessage_startService();
        Log.d("DMApp", "Hanged Timer StopSession");
        try {
            hangedTimer.cancel();
            radioResetTimer.cancel();
        }
        catch (Exception e) {
            
        }
        try {
            if(null != mService) {
                mService.stopDMSession(inst_id, 0);
            }
        } catch (Exception e) {
            Log.e("DMApp", e.getMessage(), e);
            reconnectSyncmlService();
        }
		restoreSlot(0);
        clearHFAstate();
    }
    
    /**
     * Method to show the success page after successful Provisioning.
     */
    public void gotoSuccess() {
        Log.i("DMApp", "gotoSuccess()");
        
        /* Mark PRL update as pending after activation */
        SharedPreferences data = getSharedPreferences(
        		"DMAPP_STATE_SYSTEM", MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        edit.putBoolean("HFA_PRL", true);
        edit.commit();
        
     	NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
     	notificationManager.cancel(77);
     	
    	Intent intent = new Intent(this, ActSuccess.class);
     	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        currentActivity.startActivity(intent);
        currentActivity.finish();
    }

    /**
     * Method to show the failure page after failed Provisioning.
     */
    public void gotoFailure() {
        Log.i("DMApp", "gotoFailure()");

        Intent intent2 = new Intent(this, ActFail.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        currentActivity.startActivity(intent2);
        currentActivity.finish();
    }
    
    /**
     * Moves to the home screen and leaves a retry notification.
     */
    public void gotoDailer() {
        Log.i("DMApp", "gotoDailer()");
        
        setNotification();
        enableKeyGuard();
        
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentActivity.startActivity(intent);
        currentActivity.finish();
    }
    
    /**
     * Restarts activation by replacing the current screen with StartUp.
     */
    public void retrySession() {
        Log.i("DMApp", "retrySession()");

        Intent intent = new Intent(this, StartUp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        currentActivity.startActivity(intent);
        currentActivity.finish();
    }
    
    /**
     * Posts an ongoing notice with id 77 that cannot be swiped away; tapping it opens StartUp in a
     * new task. gotoSuccess cancels it by the same id.
     */
    public void setNotification() {
    	numRetries = 0;
		NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.nerva_popup_50x50_02;
		CharSequence tickerText = getString(R.string.activate_device);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);		
		
		CharSequence contentTitle = getString(R.string.notification_not_completed);
        CharSequence contentText =  getString(R.string.notification_select_retry);

        Intent notificationIntent = new Intent(this, StartUp.class).addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so posting again only
        // refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, contentTitle, contentText,
                contentIntent);
        
        notification.flags |= Notification.FLAG_NO_CLEAR;  


        final int HELLO_ID = 77;

		notificationManager.notify(HELLO_ID, notification);
    }
    
    /**
     * Action, MIME type and extra name all come from string resources; the extra value is fixed to
     * "HFA".
     */
    public void launchDSAapp() {
    	// Launch the DSA Activity
		Intent intent = new Intent();
		intent.setAction(getString(R.string.dsa_intent_name));
		intent.setType(getString(R.string.dsa_intent_mimeType));
		intent.putExtra(getString(R.string.dsa_intent_extra_name),
				"HFA");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);    	
    }
    
    /**
     * Reacts to fumo_pending_response according to status and fumoUserStart. Status 0 without a
     * user start does nothing. Status 1 at boot switches profile and waits. Status 1 for a user
     * re-runs fumoRun. Status 0 for a user opens a type-2 session. Other status values fall
     * through with no effect.
     */
    private void handleFumoRunStatus(int status) {
        Log.i("DMApp", "handleFumoRunStatus() " + status + " " + fumoUserStart);
        
        if ((status == 0) && (!fumoUserStart)){
        	// Do Nothing
        	return;
        }
        
        if ((status == 1) && (!fumoUserStart)) {
        	Log.i("DMApp", "handleFumoRunStatus():Bootstart");
        	// A boot-time pending job changes the state to firmware so the later delayStart and
        	// message 1 take the firmware branches.
        	mAppState = 2;
        	  
        	/* Store the initial slot if only fumo check is not running */
        	slot = storeSlot();
        	restoreSlot(101);
        }
        else if ((status == 1) && fumoUserStart) {
            /* Fumo Run again for FUMO update */
      	    if(mService != null) {
             try {
                 mService.fumoRun(1);
            } catch (RemoteException e) {
                Log.e("DMApp", e.getMessage(), e);
            }
      	    }
        }
        else if ((status == 0) && fumoUserStart) {
            /* Session Created for update */
            
            try {
                if(null != mService) {
                    Tsldm_ses_opt_binder obj = new Tsldm_ses_opt_binder();
                    obj.enc = 0;
                    obj.ver = 1;                  
                    obj.max_msg_sz = 6144;
                    obj.max_obj_sz = 35840;
                    obj.cookie = 0;
                    obj.disp_name = "Device";
                    inst_id = mService.setupDMSession(mCallback, obj);
                    mService.startDMSession(2, inst_id, null);
                }
            } 
            catch (RemoteException e) {
        		e.printStackTrace();
            }
            
        }
    }
    
    /**
     * userCancelDld is set only when the service accepted the cancel. Outside airplane mode the
     * SEND_STATUS screen is opened with cancel_dld_status 1 to report it.
     */
    public void cancelDld() {
    	Log.i("DMApp", "cancelDld()");
    	try {
    		mService.cancelDownload(1);
    		userCancelDld = true;
    	} 
    	catch (RemoteException e) {
        	e.printStackTrace();
        }
    	
    	if (!mAirModeState) {
        	Intent intent = new Intent("com.samsung.intent.SEND_STATUS").addCategory("android.intent.category.DEFAULT");
        	intent.putExtra("cancel_dld_status", 1);
        	currentActivity.startActivity(intent);
        }
    }
	
    /**
     * Persists the description and UpgradePending, so a later fumoStartSession goes straight here.
     * It resets the FirmwareUpdate flags and dialog, shows UpdateSoftware, and releases the
     * profile whether or not this fails.
     */
    public void gotoUpdate(String description) {
        Log.i("DMApp", "gotoUpdate()");
        try {
            SharedPreferences data = getSharedPreferences("DMAPP_STATE_SYSTEM",MODE_PRIVATE);
            SharedPreferences.Editor edit = data.edit();
        	edit.putString("description", description);
        	edit.putBoolean("UpgradePending", true);
        	edit.commit();
    	   
        	DMApp.updateDescription = description;

        	ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        	// The running-task query is used only for logging.
        	List list = am.getRunningTasks(1);

        	if (!list.isEmpty()) {
        	    ActivityManager.RunningTaskInfo ar = (ActivityManager.RunningTaskInfo)list.remove(0);

        	    Log.d("DMApp", "Current activity is " + ar.topActivity.getClassName());
        	}
        	Log.d("DMApp", "Current activity is " + currentActivity);
        	if (currentActivity instanceof FirmwareUpdate ) {
        		((FirmwareUpdate)currentActivity).sessionProgress = false;
        		((FirmwareUpdate)currentActivity).downloading = false; 
        		if (((FirmwareUpdate)currentActivity).mDldDlg != null) {
            		((FirmwareUpdate)currentActivity).mDldDlg.dismiss();
            		((FirmwareUpdate)currentActivity).mDldDlg = null;
        		}
        		Log.d("DMApp", "currentActivity.sessionProgress =" + ((FirmwareUpdate)currentActivity).sessionProgress);
        		Log.d("DMApp", "currentActivity.downloading = " + ((FirmwareUpdate)currentActivity).downloading);	
        	}
        
        	Intent intent = new Intent(this, UpdateSoftware.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	// From the menu of a new process no screen of the app is current yet.
        	if (currentActivity == null) {
        	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    startActivity(intent);
        	} else {
        	    currentActivity.startActivity(intent);
        	    currentActivity.finish();
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        restoreSlot(0);
   }
    
    /**
     * Opens the firmware-update screen by action in a new task and releases the profile; unlike
     * gotoUpdate it does not persist UpgradePending.
     */
    public void gotoBootUpdate(String description) {
        Log.i("DMApp", "gotoBootUpdate()");
        DMApp.updateDescription = description;
        
        // Launch the Update Software
		Intent intent = new Intent("com.samsung.intent.UPDATE_FIRMWARE").addCategory("android.intent.category.DEFAULT");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		restoreSlot(0);
    }
    
    /**
     * UpgradePending is cleared before updateFw is called, so the pending flag is gone even if the
     * call fails.
     */
    public void updateSoftware() {
        Log.i("DMApp", "updateSoftware()");
        
 		/* Clear the pending upgrade state */
        SharedPreferences data = getSharedPreferences(
        		"DMAPP_STATE_SYSTEM", MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        edit.putBoolean("UpgradePending", false);   /* Clean it up */
        edit.commit();

        try {
		    mService.registerDMCallback(mCallback);
		    mService.updateFw(1);
		} catch (RemoteException e) {
	        e.printStackTrace();
	    }

        
    }
    
    /**
     * Second half of the mRemoveStatus latch. It closes the status screen, shuts down the session,
     * releases the wake lock and keyguard, then either starts a user firmware check on the same
     * profile (error 0) or releases the profile.
     */
    private void removeStatus() {
        Log.i("DMApp", "removeStatus()");
        try {
            ((SendStatus)currentActivity).removeUpdateStatus();
        } catch (Exception e) {
            Log.e("DMApp", e.getMessage(), e);
        }
       try {
   	       Log.i("DMApp", "FUMOshutdownDMSession()");
           mService.shutdownDMSession(inst_id);
           inst_id = 0;
       } catch (Exception e) {
      	   Log.e("DMApp", e.getMessage(), e);
       }

       if (true == wl.isHeld()) {
           wl.release();
       }
       enableKeyGuard();
       if (err_code == 0)
           startFumoNoSlotChange();
       else 
           restoreSlot(0);
    }
    
    /**
     * Errors 6 and 7 are retried every 60 seconds. Starting at 1, failures raise the count 2, 3,
     * 4, 5, and the failure seen at 5 drops the message, giving five attempts. Success or any
     * other error drops it at once.
     */
    private void handleNIAretry() {
        Log.i("DMApp", "handleNIAretry()");
        /* Check if session was success */
        if (err_code == 0) {
            Log.i("DMApp", "handleNIAretry(): session success, removing message");
            removeSanMessage_startService();
        }
        /* If session failed due to poor radio conditions, retry */
        else if ((err_code == 6) || (err_code == 7)) {
            
            /* check if retries is over then remove san message */
            if (DMApp.NIAretries >= 5){
                Log.i("DMApp", "handleNIAretry(): session error, retries over, removing message");
                removeSanMessage_startService();
            }
            /* Re-Try and Wait for the timer */
            else {
                DMApp.NIAretries++;
                
                /* Next trigger when the retry timer expires */
                ctd.start();
                Log.i("DMApp", "handleNIAretry(): session error, retrying again:start Timer" + DMApp.NIAretries);   
            }
        }
        else {
            Log.i("DMApp", "handleNIAretry():error_code " + err_code);
            removeSanMessage_startService();
        }
    }
    
    /**
     * Called by ctd. It does not open a session; mNIAProgress makes the next delayStart take the
     * NIA branch once the profile switch drops the data connection.
     */
    public void retryNIASession(TslcmnSan.TslSanMsg san_msg) {
        Log.i("DMApp", "retryNIASession()");
        
        /* Store the initial slot */
        slot = storeSlot();
        restoreSlot(101);
        
        mNIAProgress = true;
        userCancel = false;
        mSan = san_msg;	
    }
    
    private TslcmnSan.TslSanMsg next_san_msg() {
        // Returns the first stored SAN message; SANStorage keeps the queue.
        return SANStorage.next_san_msg(DMApp.this);
    }
    
    /**
     * This method can be blocked for all types of preffered session like
     * dataceonfiguration, prlupdate, fota
     */
    private boolean NIASessionBlocked(TslcmnSan.TslSanMsg san_msg) {
        
        Log.v("DMApp", "NIASessionBlocked()");
        
        /* Check preferred session type: 2 = DC, 1 = PRL, 3 = FOTA update */
        if (san_msg.ui_mode == 2) {
            
            /* Just check if the flag for this is enabled or disabled */
            if (0 == readFromPreference("dc_enable")) {
                return true;
            }
        }
        else if (san_msg.ui_mode == 1) {
            /* Just check if the flag for this is enabled or disabled */
            if (0 == readFromPreference("prl_enable")) {
                return true;
            }
        }
        else if (san_msg.ui_mode == 3) {
            
            /* Just check if the flag for this is enabled or disabled */
            if (0 == readFromPreference("fumo_enable")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Message 9 moves the start onto mHandler's thread, so this may be called from any thread.
     */
    public void postNIASession(TslcmnSan.TslSanMsg san_msg) {
        Log.i("DMApp", "postNIASession()");
        mHandler.sendMessage(mHandler.obtainMessage(9, san_msg));
    }
    
    /**
     * A blocked type drops the message at once. Otherwise it takes the screen and keyguard,
     * switches profile, resets the per-session counters and opens the screen for the type. PRL and
     * firmware start with UserTouch, data provisioning goes straight to DataProvision, and other
     * ui_mode values open no screen.
     */
    private void startNIASession(TslcmnSan.TslSanMsg san_msg) {
        Log.i("DMApp", "startNIASession()");

        /* Check if the requested session type is enabled */
        if (NIASessionBlocked(san_msg)) {
            
            /* Remove the message from storage and Start SAN service */
            removeSanMessage_startService();
        }
        else {
            
            // Release before acquire keeps a single hold, since wake locks are reference-counted
            // by default and every release path calls release only once.
            if (true == wl.isHeld())
                wl.release();
            wl.acquire();
            disableKeyGuard();

        	/* Store the initial slot */
            slot = storeSlot();
            restoreSlot(101);
            mNIAProgress = true;
            NIAretries = 1;     /* Just use it per session */
            userCancel = false;
            foreground = false;
            mSan = san_msg;	

            /* Now Launch the appropriate application */
            if (san_msg.ui_mode == 1) {
                Log.i("DMApp", "startNIASession():PRL");
                
                mAppState = 3;
                
                try {
                    mService.registerDMCallback(mCallback);
                } 
                catch (RemoteException e) {
             		e.printStackTrace();
                }
                
                Intent intent_prl = new Intent(mApp, UserTouch.class);
                intent_prl.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent_prl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_prl.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                
                startActivity(intent_prl);

            }
            else if (san_msg.ui_mode == 2) {
            	Log.i("DMApp", "startNIASession():DC");
            	
            	try {
                    mService.registerDMCallback(mCallback);
                } 
                catch (RemoteException e) {
             		e.printStackTrace();
                }
                
                mAppState = 4;
            	
            		/* Launch the corresponding activity */
            	Intent intent_dp = new Intent(mApp, DataProvision.class);
            	intent_dp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            	intent_dp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent_dp.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            	startActivity(intent_dp);
            }
            else if (san_msg.ui_mode == 3) {
                Log.i("DMApp", "startNIASession():FUMO");
                
                try {
                    mService.registerDMCallback(mCallback);
                } 
                catch (RemoteException e) {
             		e.printStackTrace();
                }
                
                mAppState = 2;
                fumoUserStart = true;
                niaDldStarted = false;
                Intent intent_nifumo = new Intent(mApp, UserTouch.class);
                intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_nifumo.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                
                startActivity(intent_nifumo);
            }
            
            // SanService's wake lock is dropped only after this object's own lock is held, so the
            // device stays awake across the handoff.
            if ((SanService.mSanWl.isHeld() == true))
                SanService.mSanWl.release();
    	}
    }
    
    /**
     * Records the tapped screen, finishes it, and lets sec1 open the full activity one second
     * later.
     */
    public void bringUItoForeground(Activity activity) {
        Log.i("DMApp", "bringUItoForeground()");
        foreground = true;
        currentActivity = activity;
        
        currentActivity.finish();

    	/* Start the session once the current task finishes */
        sec1.start();
        

    }
    
    /**
     * Network-initiated data provisioning. Success with MDN or MSID requests profile 1 and
     * reboots. Failures leave the screen alone until the fifth attempt, when dialogs 0 to 5 are
     * removed and the home screen is shown.
     */
    private void nidpProgress() {
        
        Log.i("DMApp", "nidpProgress()");

        try {
        	restoreSlot(0);
            
            if (err_code == 0) {
            	/* Clear activity from the task list*/
            	clearActivity();
            	
            	byte checkSet = (byte) (sess_update & 0xFF);
                // Find the bits which are set

                mdn = checkSet(0, checkSet);
                msid = checkSet(1, checkSet);
                nai = checkSet(2, checkSet);
                Log.i("DMApp","nidpProgress() mdn = " + mdn);
                Log.i("DMApp","nidpProgress() msid = " + msid);
                Log.i("DMApp","nidpProgress() nai = " + nai);

                if ((mdn != 1) && (msid != 1)) {
                    /* Nothing was provisioned */

                } else {
                	/* Reboot the device */
                    restoreSlot(1);
                    rebootDevice();
                }
            }
            else {
                // Check if exceeded the limit
                if (NIAretries >= 5) {
                	    for(int i=0;i<6;i++) {
                            currentActivity.removeDialog(i);
                        }
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentActivity.startActivity(intent);
        		        currentActivity.finish();
                        
                }

            }
                
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Network-initiated PRL. A visible UI gets the result through message 2; in the background, a
     * changed PRL resets the radio. Errors wait for the fifth attempt before showing failure or
     * closing.
     */
    private void niprlProgress() {
        
        Log.i("DMApp", "niprlProgress()");
        
        try {
        	restoreSlot(0);
            
            if (err_code == 0) {
                
                byte checkSet = (byte) (sess_update & 0xFF);
                // Find the bits which are set
                
                int prl = checkSet(3, checkSet);
                Log.i("DMApp","niprlProgress() prl = " + prl);

                if (foreground) {
                if (prl == 1)
               	      prlUpdated = 1;
                else
               	      prlUpdated = 0;
                
                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0));
               }
               else {
            	  clearActivity();
            	  if (prl == 1) {
            		 /* Reset the Radio */
            		 resetRadio();
            	  } 
               }
            }
            else {
	               // Check if exceeded the limit
	               if (NIAretries >= 5) {
	            	   if (foreground)
	                       ((PRLUpdate)currentActivity).gotoFailure(err_code);
	            	   else
	            		   clearActivity();
	               }

            }
                
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
/**
 * Network-initiated firmware. With the update bit set, the firmware run restarts and profile and
 * session are kept for the download. No update, or an error, shuts the session down and releases
 * the profile; errors report only at the fifth attempt.
 */
private void nifumoProgress() {
        
        Log.i("DMApp", "nifumoProgress()");
        
        try {

                if (err_code == 0) {

                    byte checkSet = (byte) (sess_update & 0xFF);

                    int fumo = checkSet(4, checkSet);
                    Log.i("DMApp","nifumoProgress() fumo = " + fumo);                    
                
                    if ((fumo == 1) && (mService != null)) {
                   
                        try {
                            mService.registerDMCallback(mCallback);
                            mService.fumoRun(1);                        
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        if (!foreground) {
                        	/* do nothing */
                        }
                    } 
                    else if(fumo == 0) {
                    	if (foreground)
                  	        ((FirmwareUpdate)currentActivity).noUpdateAlert();
                    	else 
                    		clearActivity();
                	
                    	try {
                        	Log.i("DMApp", "FUMOshutdownDMSession()");
                       	    mService.shutdownDMSession(inst_id);
                       	    inst_id = 0;
                        } catch (Exception e){
                      	    Log.e("DMApp", e.getMessage(), e);
                        }
            	
                        restoreSlot(0);
                    }
                } 
                else {
                	try {
                    	Log.i("DMApp", "FUMOshutdownDMSession()");
                   	    mService.shutdownDMSession(inst_id);
                   	    inst_id = 0;
                    } catch (Exception e) {
                  	    Log.e("DMApp", e.getMessage(), e);
                    }
            	
                    restoreSlot(0);
                    
                    // Check if exceeded the limit
                    if (NIAretries >= 5) {
                    	if (foreground)
                            ((FirmwareUpdate)currentActivity).gotoFailure(err_code);
                    	else
                    		clearActivity();
                    }
                }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removes dialog ids 0 to 6 and finishes the screen. Home is started from the Application
     * context, which is why FLAG_ACTIVITY_NEW_TASK is needed.
     */
    public void clearActivity() {
    	Log.i("DMApp", "clearActivity()");
    	
    	for(int i=0;i<7;i++) {
             currentActivity.removeDialog(i);
        }
        currentActivity.finish();
    	
    	Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    /**
     * Remove the first message from storage and start the SAN service.
     */
    private void removeSanMessage_startService() {
    	
    	Log.i("DMApp", "removeSanMessage()");
    	
    	/* Clean the current message information */
    	SANStorage.remove_san_msg(DMApp.this);
    	
    	DMApp.NIAretries = 0;
	    mNIAProgress = false;
	    /* Start the SAN Service and wait for other IF */
	    Log.v("DMApp", "Start SAN service");

	    // A firmware session keeps them only while the download it started still runs.
	    if (mAppState != 2 || isDMSessionNotActive()) {
	        if (true == wl.isHeld())
                wl.release();
	        enableKeyGuard();
	    }
	    
    	Intent intent = new Intent("com.samsung.client.SAN_SERVICE");
        startService(intent);
    	
    }
    
    /**
     * Passes the given reason string to PowerManager.reboot.
     */
    public void rebootFotaDevice() {
        Log.i("DMApp", "Rebooting !!!");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        pm.reboot("arm9_fota");
    }

    /**
     * A null reason requests a plain reboot.
     */
    public void rebootDevice() {
        Log.i("DMApp", "Rebooting !!!");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        pm.reboot(null);
    }
    
    public void resetRadio() {
        Log.i("DMApp", "Resetting Radio !!!");
        
        try {
            mService.resetRadio();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Example: update 0x1A (binary 00011010) at pos 3 gives 26 >> 3 = 3, and 3 & 1 = 1; at pos 0
     * it gives 0.
     */
    private int checkSet(int pos, byte update) {
    	return (((update & 0xff) >> pos) & 1);
    }
    
    /* This need to check whether restoring slot
       works in all scenarios */
    private int storeSlot() {
    	
    	Log.i("DMApp", "storeSlot");
    	int slot = -1;
    	ConnectionManager cm = new ConnectionManager(this);
        try {
            slot = cm.getDataProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("DMApp", "storeSlot: " + slot);
        return slot;
    }
    
    /**
     * Profile 0 releases the request and any other value requests that profile. Profile 101 also
     * registers the data-state receiver (once) and starts the 180-second watchdog. Profile 0
     * outside an NIA session restarts the SAN service so queued messages continue.
     */
    private void restoreSlot(int slot) {

    	Log.i("DMApp", "restoreSlot: " + slot);
    	
    	ConnectionManager cm = new ConnectionManager(this);
    	try {
            if (slot == 0) {
                cm.release();
            } else {
                cm.requestDataProfile(slot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
       Log.d("DMApp", "isRegistered - " + isRegistered);
       // isRegistered stops a second registration while the receiver is still waiting for
       // DISCONNECTED.
       if ((slot == 101) && (isRegistered == false)){
           IntentFilter intentFilter = new IntentFilter("android.intent.action.ANY_DATA_STATE");
           registerReceiver(mReceiver, intentFilter);
           isRegistered = true;
           Log.d("DMApp", "isRegistered - " + isRegistered);
       }
       if ((slot == 0) && (mNIAProgress == false)) {
        Log.d("DMApp", "NIA Start after change of slot");
        Intent intent = new Intent("com.samsung.client.SAN_SERVICE");
        startService(intent);
       }
       
       if (slot == 101) {
    	   Log.d("DMApp", "Hanged Timer Start");
           try {
               hangedTimer.start();
           }
           catch (Exception e){
        	   
           }
       }
        
    }
    
    /**
     * Asks the service whether it has released its resources. A RemoteException gives false and a
     * rebind attempt.
     */
    public boolean isDMSessionNotActive() {
        Log.i("DMApp", "isDMSessionNotActive");
        boolean areCleaned = false;
        try {
            areCleaned = mService.areResourcesCleaned();
        } catch (RemoteException e) {
            e.printStackTrace();
            reconnectSyncmlService();
        }
        return areCleaned;
    }
    
    /**
     * When the radio is off or out of service, the session is failed through the normal message-1
     * path with status 7 and error -2 after two seconds. The caller gets false and must not switch
     * profile.
     */
    public boolean checkRadioState_DisplayError() {
        boolean noerror = true;
        
        if ((ServiceState.STATE_POWER_OFF == mPhoneState) || (ServiceState.STATE_OUT_OF_SERVICE == mPhoneState)) {
            sess_status = 7;
            err_code = -2;
            sess_update = 0;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, 0, 0), 2 * 1000);

            Log.d("DMApp", "RADIO NOT AVAILABLE");
            noerror = false;
        }
            
        return noerror;
    }
    
    /**
     * Byte 0 picks DC (1), PRL (2) or FUMO (3). Byte 1 means 0 disable, 1 enable, 2 start, and for
     * PRL and FUMO 4 or 5 arms a 90- or 180-day alarm. Starts and alarms need the stored flag to
     * be exactly 1, so a flag never written (-1) blocks them.
     */
    private void handleATCommands() {
        Log.i("DMApp", "handleATCommands");
        
        switch(at_cmds[0]) {
            case 1:
                Log.i("DMApp", "Command for DC");
                /* Enable or disable the Data Configuration */
                if (1 == at_cmds[1]) {
                    Log.i("DMApp", "Enable DC");
                    writeToPreferences("dc_enable", 1);
                }
                else if (0 == at_cmds[1]) {
                    Log.i("DMApp", "Disable DC");
                    writeToPreferences("dc_enable", 0);
                }
                /* Will not allow to start if this is disabled */
                else if (2 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Start DC");
                    if (1 == readFromPreference("dc_enable")) {
                        dpStartSession();
                        Intent intent_dp = new Intent(mApp, DataProvision.class);
                        intent_dp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent_dp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_dp);
                    }
                }
                else if (3 == at_cmds[1]) {
                	Log.i("DMApp", "Enable Logging already done at ARM9 side");
                }
                
                break;
            case 2:
                Log.i("DMApp", "Command for PRL");
                /* Same for PRL update */
                if (1 == at_cmds[1]) {
                    Log.i("DMApp", "Enable PRL");
                    writeToPreferences("prl_enable", 1);
                }
                else if (0 == at_cmds[1]) {
                    Log.i("DMApp", "Disable PRL");
                    writeToPreferences("prl_enable", 0);
                    // Disabling PRL also cancels the PRL alarm and marks its interval and next
                    // time as -1.
                    removeAlarm(new Intent("com.samsung.client.PRL_ALARM"), "prl_interval");
                }
                else if (2 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Start PRL");
                    if (1 == readFromPreference("prl_enable")) {
                        prlStartSession();
                        Intent intent_prl = new Intent(mApp, PRLUpdate.class);
                        intent_prl.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent_prl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_prl);
                    }
                }
                else if (4 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Check every 90 days");
                    if (1 == readFromPreference("prl_enable")) {
                        // 90 days is 7,776,000,000 ms, beyond int range; the 90L literal keeps the
                        // product in long arithmetic.
                        setAlarm(90L * 24 * 60 * 60 * 1000, new Intent("com.samsung.client.PRL_ALARM"), "prl_interval");
                    }
                }
                else if (5 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Check every 180 days");
                    if (1 == readFromPreference("prl_enable")) {
                        // 180 days is 15,552,000,000 ms.
                        setAlarm(180L * 24 * 60 * 60 * 1000, new Intent("com.samsung.client.PRL_ALARM"), "prl_interval");
                    }
                }
                break;
                
            case 3:
                Log.i("DMApp", "Command for FUMO");
                /* Same for Fumo update */
                if (1 == at_cmds[1]) {
                    Log.i("DMApp", "Enable FUMO");
                    writeToPreferences("fumo_enable", 1);
                }
                else if (0 == at_cmds[1]) {
                    Log.i("DMApp", "Disable FUMO");
                    writeToPreferences("fumo_enable", 0);
                    // Disabling FUMO cancels its alarm the same way.
                    removeAlarm(new Intent("com.samsung.client.FUMO_ALARM"), "fumo_interval");
                }
                else if (2 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Start FUMO");
                    if (1 == readFromPreference("fumo_enable")) {
                        fumoStartSession();
                        Intent intent_fumo = new Intent(mApp, FirmwareUpdate.class);
                        intent_fumo.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent_fumo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_fumo);
                    }
                }
                else if (4 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Check every 90 days");
                    if (1 == readFromPreference("fumo_enable")) {
                        setAlarm(90L * 24 * 60 * 60 * 1000, new Intent("com.samsung.client.FUMO_ALARM"), "fumo_interval");
                    }
                }
                else if (5 == at_cmds[1]) {
                    
                    Log.i("DMApp", "Check every 180 days");
                    if (1 == readFromPreference("fumo_enable")) {
                        setAlarm(180L * 24 * 60 * 60 * 1000, new Intent("com.samsung.client.FUMO_ALARM"), "fumo_interval");
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Values are stored as long, and readFromPreference must read them as long under the same key.
     */
    public void writeToPreferences(String key, long value) {
        SharedPreferences data = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
        SharedPreferences.Editor edit = data.edit();
        edit.putLong(key, value);  
        edit.commit();
    }
    
    public long readFromPreference(String key) {
        SharedPreferences data = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
        // -1 means the key was never written.
        return data.getLong(key, -1);
    }
    
    /**
     * Arms a one-shot RTC_WAKEUP alarm that broadcasts the intent, then records the interval and
     * the next trigger time. The PendingIntent matches any earlier one with the same action, so a
     * new call replaces the pending alarm.
     */
    public void setAlarm(long interval, Intent i, String key) {
        
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mApp, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + interval), pi);
        /* write the interval to preferences */
        writeToPreferences(key, interval);
        
        /* Write the next trigger time to alarm */
        if (key.equals("prl_interval")) {
            writeToPreferences("prl_next_time", System.currentTimeMillis() + interval);
        }
        else if (key.equals("fumo_interval")) {
            writeToPreferences("fumo_next_time", System.currentTimeMillis() + interval);
        }
    }
    
    /**
     * Cancelling needs a PendingIntent equal to the armed one, which is why the same request code
     * 0 and intent action are rebuilt here.
     */
    private void removeAlarm(Intent i, String key) {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mApp, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);

        /* write the interval to preferences */
        writeToPreferences(key, -1);
        
        /* Write the next trigger time to alarm */
        if (key.equals("prl_interval")) {
            writeToPreferences("prl_next_time", -1);
        }
        else if (key.equals("fumo_interval")) {
            writeToPreferences("fumo_next_time", -1);
        }
    }
    
    /**
     * Codes with no case, such as 0, 7 or 8, fall to the unknown-error string.
     */
    public String getErrorString(int err_code) {
    	
    	String message = "";
    	
    	switch (err_code) {
        
	        case -2: // = - DM_SERVICE_NOT_AVAILABLE
	        	
	            message = getString(R.string.err_service);
	            break;
	        
	        case -1:  // DM_IPC_NOT_AVAILABLE
	        
	            message = getString(R.string.err_ipc);
	            break;
	                  
	        case 1: // DM_SESS_INTERNAL_ERR
	        	
	            message = getString(R.string.err_internal);
	            break;
	        
	        case 2: // DM_SESS_INSTANCE_ID_ERR
	        	
	            message = getString(R.string.err_instance);
	            break;
	        
	        case 3: // DM_SESS_MEMORY_ALLOC_ERR
	        	
	            message = getString(R.string.err_memory);
	            break;
	        
	        case 4: // DM_SESS_INVALID_CLIENT_AUTH_ERR
	        
	            message = getString(R.string.err_cli_auth);
	            break;
	        
	        case 5: // DM_SREVER_AUTH_ERR			            	    
	        	
	            message = getString(R.string.err_srvr_auth);
	            break;
	        
	        case 6:
	        
	            message = getString(R.string.err_conn);
	            break;
	        
	        default:
	        	
	            message = getString(R.string.err_unknown);
	
	     }
		
		return message;
    }
    
    /**
     * Reflects the last result parsed by hfaProgress, dpProgress or nidpProgress.
     */
    public boolean getChangedMdnMsid() {
    	return((mdn == 1) || (msid == 1));
    }

    /**
     * Re-enables only what disableKeyGuard disabled, so calling it many times is harmless.
     */
    public void enableKeyGuard() {
        Log.i("DMApp", "enableKeyGuard()");
    	   	
        if (keyGuardDisabled){
           kl.reenableKeyguard();
           keyGuardDisabled = false;
           Log.i("DMApp", "enabling KeyGuard.");
        }
        
    }
    
    /**
     * Does nothing before onCreate creates kl.
     */
    public void disableKeyGuard() {
        Log.i("DMApp", "disableKeyGuard()");
    	
        if (!keyGuardDisabled) {
			if (null != kl){
				kl.disableKeyguard();
				keyGuardDisabled = true;
				Log.i("DMApp", "disabling KeyGuard.");
			}
        }
    }
	
    /**
     * Binds only when the proxy is gone; a live but failing binder is left as it is.
     */
    private void reconnectSyncmlService() {
    	if(null == mService) {
          Intent i = new Intent(ISyncmlService.class.getName());
          bindService(i, mConnection, BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Returns false when the setting is missing as well as when it is off.
     */
    public boolean checkAirplaneMode() {
    	try {
            int airplaneMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON);
            Log.v("DMApp", "airplane mode = " + airplaneMode);
        	if (airplaneMode == 1)
        		return true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    	return false;
    }
    
    public boolean checkDunEnabled() {
    	return false;
    }
    
    /**
     * Returns false when the service call fails or mService is null.
     */
    public boolean lowBattery() {
    	boolean lowBattery = false;
        try {
            lowBattery = mService.isBatteryLow();
        } catch (Exception e) {
             e.printStackTrace();
        }
        return lowBattery;
    }
    
    /**
     * Has a side effect: a missing connection starts a rebind before false is returned.
     */
    public boolean isServiceConnected() {
    	if(null == mService) {
            reconnectSyncmlService();
            return false;
        }
    	return true;
    }

    /**
     * Broadcasts START_PRL only after gotoSuccess has set HFA_PRL.
     */
    public void start_hfa_prl() {
    	Log.v("DMApp", "start_hfa_prl");
    	
    	final SharedPreferences sp = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
    	boolean hfa_prl = sp.getBoolean("HFA_PRL", false);
        Log.i("DMApp", "hfa_prl " + hfa_prl);
        if (true == hfa_prl) {
            sendBroadcast(new Intent("com.samsung.sprint.START_PRL"));
            
        }
    }
    
    /**
     * Starts a user firmware check without switching profile. It sets state 2 and fumoUserStart,
     * opens START_CIFUMO, and after 5 seconds delayStart asks the service for a pending firmware
     * job.
     */
    public void startFumoNoSlotChange() {
    	Log.v("DMApp", "start_fumo");
        
        final SharedPreferences sp = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE);
        boolean hfa_fumo = sp.getBoolean("HFA_FUMO", false);
        
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("HFA_FUMO", false);
        edit.commit();
        
        DMApp.getInstance().mAppState = 2;
        DMApp.getInstance().userCancel = false;
        DMApp.getInstance().userCancelDld = false;
        fumoUserStart = true;
        replace = false;
        Intent intent = new Intent("com.samsung.intent.START_CIFUMO").addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        DMApp.getInstance().startActivity(intent);
        
        delayStart.start();
    }
        
    /**
     * Same setup as startFumoNoSlotChange, but the check starts through radioResetTimer, 15
     * seconds before delayStart.
     */
    public void setFumoAlarm() {
        Log.v("DMApp", "setFumoAlarm");
           
        SharedPreferences.Editor edit = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE).edit();
        edit.putBoolean("HFA_FUMO", false);
        edit.commit();
       
        DMApp.getInstance().mAppState = 2;
        DMApp.getInstance().userCancel = false;
        DMApp.getInstance().userCancelDld = false;
        fumoUserStart = true;
        replace = false;
        Intent intent = new Intent("com.samsung.intent.START_CIFUMO").addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        DMApp.getInstance().startActivity(intent);
        
        radioResetTimer.start();
    }
    
    /* Clear HFA and PRL state */
    private void clearHFAstate() {
        Log.v("DMApp", "clearHFAstate");
        
        hfa_prl_state = false;
            
        SharedPreferences.Editor edit = getSharedPreferences("DMAPP_STATE_SYSTEM",MODE_PRIVATE).edit();
        edit.putBoolean("HFA_FUMO", false);  
        edit.putBoolean("HFA_PRL", false);  
        edit.commit();
    }

    /**
     * Waits once for the data connection to drop after a profile request. On DISCONNECTED it
     * unregisters itself, aborts a running download, starts delayStart and cancels the watchdog;
     * any other state is ignored.
     */
    private class DMAppBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts still queued after unregistering are dropped by this check.
            if (isRegistered) {
            if (action.equals("android.intent.action.ANY_DATA_STATE")) {
                Log.i("DMApp", "onReceive:" + action.toString());
                Log.d("DMApp", "DM App State - " + mAppState);
                String state = intent.getStringExtra("state");
                String reason = intent.getStringExtra("reason");
                Log.d("DMApp", "DM App Phone.STATE_KEY - " + state);
                Log.d("DMApp", "DM App Phone.STATE_CHANGE_REASON - " + reason);
                Log.d("DMApp", "isRegistered - " + isRegistered);
                
                if ((state == null) || !state.equals("DISCONNECTED"))
                    return;
                         
                isRegistered = false;
                try {
                	context.unregisterReceiver(mReceiver);
                	Log.d("DMApp", "isRegistered - " + isRegistered);
                	Log.d("DMApp", "Download interrupted - " + dld);
                	if (dld) {
                		Log.i("DMApp", "CLEAN UP FUMO");
                		mHandler.sendMessageDelayed(mHandler.obtainMessage(11, 0, 0), 1 * 1000);
                		
                		/* Send it twice */
                		mHandler.sendMessageDelayed(mHandler.obtainMessage(11, 0, 0), 1 * 1000);
                		dld = false;
                	}
                	// mStartCntrRunning lets stopSession cancel delayStart during its 5 seconds.
                	mStartCntrRunning = true;
                    delayStart.start();
                    hangedTimer.cancel();
                    
                } catch (Exception e) {
                    Log.e("DMApp", e.getMessage(), e);
                }    
            }
            }
         }
    }
    
    /**
     * Under memory pressure the data-profile request is released, which also restarts the SAN
     * service when no NIA session runs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("DMApp", "onLowMemory");
        restoreSlot(0);
    }
    
    public boolean isInRestrictLockMode() {
    	boolean result = false;
    	// A missing setting counts as 0, meaning not locked.
    	if(1 == Settings.System.getInt(getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, 0))
    	{
    		result = true;
    	}
    	Log.v("DMApp", "isInRestrictLockMode()" + result);
    	return result;
    }
    
    /**
     * Lets SanService know the screen is on; OffReceiver sets the same flag false.
     */
    private class OnReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.v("DMApp", "" + intent);        
                synchronized(this) {
                	SanService.needCheckHomeScreen = true;
                }
            }
        }    
    }

    private class OffReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v("DMApp", "" + intent);
                
                synchronized(this) {
                	SanService.needCheckHomeScreen = false;
                }
            }
        }    
    }    
    
    /**
     * Turning airplane mode on disables DeviceManagement.root, removes dialogs 0 to 6, finishes
     * the screen, and lets sec1 re-enable root one second later. Turning it off only clears the
     * flag.
     */
    private class AirplaneModeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            
            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                Log.v("DMApp", "" + intent);
                boolean state = intent.getBooleanExtra("state", false);
                Log.v("DMApp", "" + state);
                // This log line makes a remote call and may start a rebind.
                Log.v("DMApp", "" + isDMSessionNotActive());
                if (state == true) {                	
                	mAirModeState = true;
                	/* Set the status of airplane mode */
                    if (DeviceManagement.root != null)
                    	DeviceManagement.root.setEnabled(false);
                    
                    if ((null != currentActivity)) {
                    	for(int i=0; i < 7; i++) {
                    	    currentActivity.removeDialog(i);
                        }
                        currentActivity.finish();
                }
                    /* Bring out this app to foreground after a sec so as to 
                     * finish previous currentActivity */
                    sec1.start();
                }
                else {
                    mAirModeState = false;
                }
                
            }
           
        }    
    }    

}
