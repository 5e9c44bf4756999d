/*
 * Runs a background worker that, while stored SAN messages exist, holds a partial wake lock and
 * polls device state until the device is idle enough to start a session for the first queued
 * message. Any start intent other than INIT_SERVICE launches the worker once, guarded by the
 * static started flag; INIT_SERVICE or a null intent calls DMApp.onInit instead. The worker reads
 * the queue through SANStorage, reads call, phone and retry state from DMApp, and hands the first
 * message to DMApp.postNIASession. It stops the service only when it finds the queue empty.
 */
package com.samsung.client;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class SanService extends Service {
	
	/**
	 * True while a worker thread is running; volatile so that the worker's reset to false is seen
	 * by the thread that calls onStart.
	 */
	private static volatile boolean started = false;
    /**
     * Public and static, so the home-screen check can be switched off without a service instance.
     */
    public static boolean needCheckHomeScreen = true;
    /**
     * Static, so the lock created by one run is reused and re-acquired by later runs and later
     * service instances; the worker creates it lazily.
     */
    public static PowerManager.WakeLock mSanWl = null;
    
    Thread thread = null;
    
    @Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SAN_SERVICE", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SAN_SERVICE", "onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) 
    {
        super.onStart(intent, startId);
        Log.v("SANService", "onStart(): intent_action = " + (intent != null ? intent.getAction() : intent));

		// A null intent fails this test and goes to onInit, as INIT_SERVICE does.
		if(intent != null && !"com.samsung.client.INIT_SERVICE".equals(intent.getAction())) 
		{
			Log.v("SANService","In on Start: started = " + started);
			/* Check if any thread is already running */
			if (!started) {
				// Set before the thread starts, so a second start request arriving meanwhile does
				// not launch another worker.
				started = true;
				Log.v("SANService", "Starting thread");
				thread = new Thread(null, checkActivities, "checkActivities");
				thread.start();
			}
		}
		else
		{
			DMApp.getInstance().onInit();
		}
    }
    
    private Runnable checkActivities = new Runnable() {
		@Override
        public void run() 
		{
			// With nothing queued there is no work: the lock is released if held, and the service
			// stops itself.
			if(san_empty()) 
			{
				//Release wakelock for San
				if (mSanWl != null && mSanWl.isHeld())
                {
					mSanWl.release();
                }
				
				stopSelf();
				// Cleared after stopSelf so that a later start can launch a fresh worker.
				started = false;
				Log.v("SAN_SERVICE",
						"Background Thread has stopped san_empty " + started);
			} else {
				boolean service_call = true;

                // A partial wake lock keeps the CPU running with the screen off while the loop
                // waits; it is acquired only if not already held, because a reference-counted lock
                // acquired twice needs two releases.
                if (mSanWl == null)
                {
                        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                        mSanWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"SANPowerLock");
                        mSanWl.acquire();
                }
                else if (!mSanWl.isHeld()) 
                {
                	mSanWl.acquire();
                }
                // Checks the queue again before polling.
                if (!san_empty()) {
                  Log.v("SAN_SERVICE", "List NOT EMPTY");
                  // Polls every two seconds until all six conditions hold at once, then posts at
                  // most one session and leaves; the loop has no timeout.
                  while (service_call) {
                          Log.v("SAN_SERVICE", "Checking Conditions");
                          boolean dmSessionNotActive = DMApp.getInstance()
                                          .isDMSessionNotActive();
                          Log.v("SAN_SERVICE", "isDMSessionActive = "
                                          + dmSessionNotActive);

                          TelephonyManager phone_status = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                          int data_connectivity = phone_status.getDataActivity();
                          // Data traffic counts as idle when there is none or the link is dormant;
                          // DATA_ACTIVITY_IN, OUT or INOUT keeps the loop waiting.
                          boolean dataNotActive = (data_connectivity == TelephonyManager.DATA_ACTIVITY_NONE || data_connectivity == TelephonyManager.DATA_ACTIVITY_DORMANT);
                          Log.v("SAN_SERVICE", "dataActivity = "
                                          + data_connectivity);
                          Log.v("SAN_SERVICE", "dataNotActive = "
                                          + dataNotActive);

                          int data_state = phone_status.getDataState();
                          // isDataConnected and notRoaming are only logged; neither is part of the
                          // start condition.
                          boolean isDataConnected = (data_state == TelephonyManager.DATA_CONNECTED);
                          Log.v("SAN_SERVICE", "dataConnectivity = "
                                          + data_state);
                          Log.v("SAN_SERVICE", "dataConnected = "
                                          + isDataConnected);

                          boolean notRoaming = !phone_status.isNetworkRoaming();
                          Log.v("SAN_SERVICE", "notRoaming = " + notRoaming);

                          // a powered-off or out-of-service radio is unusable
                          boolean PWRradioState = true;
                          // Power-off or out-of-service in DMApp's mPhoneState blocks the session.
                          if (ServiceState.STATE_POWER_OFF == DMApp.getInstance().mPhoneState
                                          || ServiceState.STATE_OUT_OF_SERVICE == DMApp
                                                          .getInstance().mPhoneState) {
                                  PWRradioState = false;
                          }
                          Log.v("SAN_SERVICE", "Radio State = " + PWRradioState);

                          boolean noRetryState = true;
                          // Any nonzero NIAretries, for example 1, blocks a new session.
                          if (DMApp.getInstance().NIAretries != 0) {
                                  noRetryState = false;
                          }

                          Log.v("SAN_SERVICE", "noRetry State = "
                                          + noRetryState
                                          + DMApp.getInstance().NIAretries);

                          boolean noCall = true;
                          if (TelephonyManager.CALL_STATE_IDLE != DMApp.getInstance().mCallState) {
                                  noCall = false;
                          }
                          Log.v("SAN_SERVICE", "noCall State = "
                                          + noCall);

                          if (checkHomeScreen()
                                          && dmSessionNotActive && dataNotActive
                                          && PWRradioState && noRetryState && noCall) {
                                  Log.v("SAN_SERVICE", "Loading SAS message");
                                  //Sleep for 1 sec
                                  try {Thread.sleep(1000);} catch(Exception e) {Log.e("SleepException 1s", e.getMessage(), e);}
                                  //DM session is not active, start session
                                  TslcmnSan.TslSanMsg san_msg = next_san_msg();

                                  // A null first entry means the queue has emptied meanwhile, and
                                  // break ends the loop without posting.
                                  if (san_msg != null) {
                                          // next_san_msg only reads the first entry, so the
                                          // message stays in SANStorage here.
                                          DMApp.getInstance().postNIASession(
                                                          san_msg);
                                          service_call = false;
                                  } else {
                                          break;
                                  }
                          } else {
                                  try {
                                                  Thread
                                                                  .sleep(2000);
                                  } catch (Exception e) {
                                          Log.e("SleepException",
                                                          e.getMessage(), e);
                                  }
                          }

                  }// while

				}
				// Reached after one message is posted or after the queue turns out empty. The wake
				// lock stays held and the service keeps running; only the empty branch of a later
				// run releases the lock and stops the service.
				started = false;
				Log.v("SAN_SERVICE", "Background Thread has stopped " + started);
			}
		}
	};
	
	/**
	 * Returns true when the top task's activity class name equals that of any home activity, and
	 * always true when needCheckHomeScreen is false or no task is listed. Package names are logged
	 * but not compared.
	 */
	private boolean checkHomeScreen()
	{
		if(needCheckHomeScreen)
		{
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			// Asks for just one task, the one in front.
			List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
			// Newer platforms list only the caller's own tasks: none means none of ours is on top.
			if (task.isEmpty())
				return true;
			ActivityManager.RunningTaskInfo ar = task.remove(0);
			
			Log.v("TaskManager", ar.topActivity.getClassName());
			Log.v("TaskManager", ar.topActivity.getPackageName());
			
			PackageManager pm = getPackageManager();
			// Resolves every activity that can act as a home screen, so any installed launcher
			// matches, not only one fixed launcher.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			//List of IntentFilter Activities
			List<ResolveInfo> lst = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			for(ResolveInfo r : lst)
			{
				ActivityInfo ai = r.activityInfo;
				
				if(ai.name.equals(ar.topActivity.getClassName()))
				{
					Log.v("RESULT","HOME SCREEN");
					return true;
				}
				else
				{
					Log.v("HomeManager", ai.name);
					Log.v("HomeManager", ai.packageName);
				}
			}
			return false;
		}
		else
		{
			Log.v("TAG", "SCREEN OFF: dont check Home Screen");
		}
		return true;
	}
    
	private boolean san_empty() 
	{
		// With no cached list, SANStorage.isEmpty reads only the stored count instead of every
		// message.
		return SANStorage.isEmpty(this);
	}

	private TslcmnSan.TslSanMsg next_san_msg() 
	{
		return SANStorage.next_san_msg(this);
	}
}
