/*
 * Runs a bound Android service that relays OMA-DM requests from client apps to the radio through
 * the default Phone, and turns the radio's replies into client callbacks. Binder calls encode each
 * command as a payload string plus a length string and send it with OmaDmSendData, attaching a
 * 2001 reply message. Unsolicited radio data arrives as message 2000 on the background
 * ServiceHandler. There it is hex-decoded and dispatched by processRilResponse to the registered
 * callbacks, often through postEvent and the static progress fields. After the network first
 * reports in-service, a delay timer starts an HFA query whose answer can chain into a
 * pending-update query and a check of an update marker file.
 */
package com.samsung.client;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncResult;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class SyncmlService extends Service
{
  /**
   * Clients read this through areResourcesCleaned. It is cleared when a request that expects an
   * answer is sent. It is set again on shutdown, abort, the HFA answer, download completion, a
   * zero pending answer, an IPC failure or setResourcesState.
   */
  public static volatile boolean resourcesCleaned = true;

  public static String url = null;

  public static String db_uri = null;

  /**
   * Download progress values, filled from a download-progress response and read later by the
   * handler when it delivers event 18.
   */
  public static int current = 0;

  public static int total = 0;

  /**
   * This session progress triple is copied from a session-progress response or forced by
   * hangedTimer, and read later by the handler for event 5. Callbacks therefore get the values
   * present when that message runs, not when it was posted.
   */
  public static int sess_err = 0;

  public static int sess_status = 0;

  public static int sess_upd = 0;

  public static int new_update = 0;

  public static int fumo_run_state = 0;

  public static int replace_type = 0;

  public static int replace_status = 0;

  /**
   * Set to 1 when a download completes while the boot-time check is outstanding, and 0 otherwise;
   * sent with description on event 103 and with every download-progress event.
   */
  public static int id = 0;

  public static int upd_status = 200;

  /**
   * Text of the last download-complete response, decoded with the platform default charset.
   */
  public static String description = "";

  /**
   * Lets only the first failed request reply notify callbacks with ipc_layer_unavailable. It is
   * set true again by any reply without an exception, by setupDMSession and by fumo_pending_check.
   */
  private static boolean ipc_available = true;

  /**
   * The last created instance, assigned at the end of onCreate and returned by getInstance; it is
   * null until an instance has been created.
   */
  private static SyncmlService syncmlsvc = null;

  private GenericExternalHandler mGenericHandler;

  /**
   * Runs on its own background HandlerThread; every request reply and every radio push is handled
   * there.
   */
  private volatile ServiceHandler mServiceHandler;

  private volatile Looper mServiceLooper;

  private Phone mPhone;

  private TelephonyManager mTelManager;

  /**
   * Set once the extension-started broadcast arrives.
   */
  private boolean isSprintExtStarted = false;

  private boolean isInService = false;

  /**
   * Incremented for each accepted bind and decremented on every unbind.
   */
  private int appsServed = 0;

  /**
   * Written by mBatteryReceiver and returned by isBatteryLow.
   */
  private boolean mIsBatteryLow = false;

  /**
   * True while a pending-update query started by the boot-time chain awaits its answer. It changes
   * how download-complete and pending-answer responses are handled, and any download progress or
   * status response clears it.
   */
  private boolean bootStart = false;

  private KeyguardManager km = null;

  public KeyguardManager.KeyguardLock kl = null;

  /**
   * RemoteCallbackList drops callbacks whose process has died. Every fan-out below must pair
   * beginBroadcast with finishBroadcast.
   */
  final RemoteCallbackList<ISyncmlServiceDMCallback> mCallbacks = new RemoteCallbackList<ISyncmlServiceDMCallback>();

  /**
   * Each entry point returns 0 or nothing as soon as the request is queued; the radio's answer
   * comes later through message 2001 or a 2000 push.
   */
  private final ISyncmlService.Stub mBinder = new ISyncmlService.Stub()
  {
    public int setupDMSession(ISyncmlServiceDMCallback cb, Tsldm_ses_opt_binder opt)
    {
      Log.d("SyncmlService", "setupDMSession called from SyncmlService ");
      if (cb != null)
        SyncmlService.this.mCallbacks.register(cb);
      // Both numeric arguments are sent as two-byte strings. 16384 has low byte 0 and high byte
      // 64, and 24576 has low byte 0 and high byte 96, so each becomes two characters. Resetting
      // ipc_available afterwards lets a later failure be reported again.
      SyncmlService.this.mPhone.SetupSession(0, 0, 0, 1, 1, SyncmlService.this.Int2TwoByteString(16384), SyncmlService.this.Int2TwoByteString(24576), 0, "Sprint OMA-DM", SyncmlService.this.mServiceHandler.obtainMessage(2001));
      SyncmlService.ipc_available = true;
      return 0;
    }

    public void unregisterDMCallback(ISyncmlServiceDMCallback cb)
    {
      if (cb != null)
        SyncmlService.this.mCallbacks.unregister(cb);
    }

    public void registerDMCallback(ISyncmlServiceDMCallback cb)
    {
      if (cb != null)
      {
        boolean res = SyncmlService.this.mCallbacks.register(cb);
        Log.d("SyncmlService", "register callback result = " + res);
      }
    }

    public int startDMSession(int type, int par, Tsldm_start_parm_binder start)
    {
      Log.d("SyncmlService", "startDMSession called from SyncmlService ");
      // Types 1 to 4 choose the alert string passed to ClientStartSession. For any other type
      // nothing is sent, yet the flag is still cleared and hangedTimer still starts.
      SyncmlService.resourcesCleaned = false;
      switch (type)
      {
      case 1:
        SyncmlService.this.mPhone.ClientStartSession(type, "sprint", "org.openmobilealliance.dm.deviceconfiguration.hfa", "format", "src", "correl", "mark", "data", SyncmlService.this.mServiceHandler.obtainMessage(2001));
        break;
      case 2:
        SyncmlService.this.mPhone.ClientStartSession(type, "sprint", "org.openmobilealliance.dm.firmwareupdate.userrequest", "format", "src", "correl", "mark", "data", SyncmlService.this.mServiceHandler.obtainMessage(2001));
        break;
      case 3:
        SyncmlService.this.mPhone.ClientStartSession(type, "sprint", "org.openmobilealliance.dm.prlupdate.userrequest", "format", "src", "correl", "mark", "data", SyncmlService.this.mServiceHandler.obtainMessage(2001));
        break;
      case 4:
        SyncmlService.this.mPhone.ClientStartSession(type, "sprint", "org.openmobilealliance.dm.deviceconfiguration.userrequest", "format", "src", "correl", "mark", "data", SyncmlService.this.mServiceHandler.obtainMessage(2001));
      }
      // hangedTimer gives the session 180 seconds. A session-progress response cancels it; if it
      // expires, callbacks get a forced status through event 5.
      SyncmlService.this.hangedTimer.start();
      return 0;
    }

    public int stopDMSession(int id, int flag)
    {
      Log.d("SyncmlService", "stopDMSession called from SyncmlService ");
      // The id is sent as 8 hex digits of its big-endian bytes. For example, 258 gives {0,0,1,2}
      // and then "00000102", and the length string is one character with code 8.
      byte[] byteMsg = SyncmlService.this.convertInt2Bytes(id);
      String data = SyncmlService.this.Bytes2HexString(byteMsg);
      String len = SyncmlService.this.Int2TwoByteString(data.length());

      SyncmlService.this.mPhone.OmaDmSendData(1, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
      return 0;
    }

    public int shutdownDMSession(int par)
    {
      // The flag is marked clean before the request is sent, so areResourcesCleaned reads true
      // while the shutdown is still in flight.
      SyncmlService.resourcesCleaned = true;
      Log.d("SyncmlService", "shutdownDMSession called from SyncmlService ");
      byte[] byteMsg = SyncmlService.this.convertInt2Bytes(par);
      String data = SyncmlService.this.Bytes2HexString(byteMsg);
      String len = SyncmlService.this.Int2TwoByteString(data.length());
      SyncmlService.this.mPhone.OmaDmSendData(2, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
      return 0;
    }

    public int fumoRun(int par)
      throws RemoteException
    {
      Log.d("SyncmlService", "fumoRun called from SyncmlService ");
      SyncmlService.resourcesCleaned = false;
      // Single-byte commands use the command id itself as the only payload byte, with a one-byte
      // length of 1.
      byte[] byteMsg = { 4 };
      String data = new String(byteMsg);
      byte[] msgLen = { 1 };
      String len = new String(msgLen);
      SyncmlService.this.mPhone.OmaDmSendData(4, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
      return 0;
    }

    public int cancelDownload(int par)
      throws RemoteException
    {
      Log.d("SyncmlService", "cancelDownload called from SyncmlService ");
      byte[] byteMsg = { 10 };
      String data = new String(byteMsg);
      byte[] msgLen = { 1 };
      String len = new String(msgLen);
      SyncmlService.this.mPhone.OmaDmSendData(10, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
      return 0;
    }

    public int updateFw(int par)
      throws RemoteException
    {
      Log.d("SyncmlService", "updateFw called from SyncmlService ");
      byte[] byteMsg = { 7 };
      String data = new String(byteMsg);
      byte[] msgLen = { 1 };
      String len = new String(msgLen);
      SyncmlService.this.mPhone.OmaDmSendData(7, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
      return 0;
    }

    public boolean areResourcesCleaned()
    {
      Log.i("SyncmlService", "Resources Cleaned " + SyncmlService.resourcesCleaned);
      return SyncmlService.resourcesCleaned;
    }

    public boolean isBatteryLow()
    {
      Log.i("SyncmlService", "Battery State " + SyncmlService.this.mIsBatteryLow);
      return SyncmlService.this.mIsBatteryLow;
    }

    public int pauseFumoDownload(int par)
      throws RemoteException
    {
      return 0;
    }

    public int resumeFumoDownload(int par)
      throws RemoteException
    {
      return 0;
    }

    public void fumoAbort()
      throws RemoteException
    {
      Log.d("SyncmlService", "fumoAbort called from SyncmlService ");
      SyncmlService.resourcesCleaned = true;
      byte[] byteMsg = { 5 };
      String data = new String(byteMsg);
      byte[] msgLen = { 1 };
      String len = new String(msgLen);
      SyncmlService.this.mPhone.OmaDmSendData(5, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
    }

    public void sendNIAmessage(byte[] msg)
    {
      Log.d("SyncmlService", "sendNIAmessage called from SyncmlService ");
      SyncmlService.resourcesCleaned = false;
      // The length counts hex characters, twice the message size. A 130-byte message gives 260,
      // which is sent as the two characters with codes 4 and 1.
      String data = SyncmlService.this.Bytes2HexString(msg);
      String len = SyncmlService.this.Int2TwoByteString(data.length());
      SyncmlService.this.mPhone.OmaDmSendData(12, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
    }

    public void resetRadio()
    {
      Log.d("SyncmlService", "resetRadio called from SyncmlService ");
      byte[] byteMsg = { 11 };
      String data = new String(byteMsg);
      byte[] msgLen = { 1 };
      String len = new String(msgLen);
      SyncmlService.this.mPhone.OmaDmSendData(11, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
    }

    public void fumo_pending_check()
      throws RemoteException
    {
      // Unlike checkFumoConditions, this does not set bootStart. Unless a boot-time query is also
      // outstanding, the answer (response 107) therefore goes to the callbacks.
      SyncmlService.ipc_available = true;
      Log.d("SyncmlService", "fumo_pending_check called from SyncmlService ");
      byte[] byteMsg = { 14 };
      String data = new String(byteMsg);
      byte[] msgLen = { 1 };
      String len = new String(msgLen);
      SyncmlService.this.mPhone.OmaDmSendData(14, 12, data, len, SyncmlService.this.mServiceHandler.obtainMessage(2001));
    }

    public void setResourcesState(boolean state)
      throws RemoteException
    {
      Log.d("SyncmlService", "resetResourcesState called from SyncmlService " + state);
      SyncmlService.resourcesCleaned = state;
    }

    public void wimaxSendResponse(int id, String data, String len)
    {
      // Pass-through: the caller supplies the already-encoded payload and length strings.
      SyncmlService.this.sendResponse(id, data, len);
    }
  };

  private final PhoneStateListener mListener = new PhoneStateListener()
  {
    // Only the first in-service state counts, because the listener unregisters itself. It then
    // starts DelayTimer unless a lock pattern is enabled; in that case the unlock broadcast starts
    // the timer instead.
    public void onServiceStateChanged(ServiceState serviceState)
    {
      Log.d("SyncmlService", "*******************************************");
      Log.d("SyncmlService", "service state - " + serviceState.getState());
      Log.d("SyncmlService", "*******************************************");
      if (serviceState.getState() == ServiceState.STATE_IN_SERVICE)
      {
        SyncmlService.this.mTelManager.listen(this, PhoneStateListener.LISTEN_NONE);
        SyncmlService.this.isInService = true;
        if (!SyncmlService.this.isInRestrictLockMode())
          SyncmlService.this.DelayTimer.start();
      }
    }
  };

  private final BroadcastReceiver mSprintExtensionReceiver = new BroadcastReceiver()
  {
    // Records that the extension has started and unregisters itself, so the broadcast is handled
    // only once.
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (action.equals("com.sprint.android.SPRINTEXTENSION_STARTED"))
      {
        Log.i("SyncmlService", "onReceive:" + action);
        context.unregisterReceiver(SyncmlService.this.mSprintExtensionReceiver);
        SyncmlService.this.isSprintExtStarted = true;
      }
    }
  };

  private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Log.d("SyncmlService", "mBatteryReceiver: action - " + action);
      if (action.equals("android.intent.action.BATTERY_CHANGED"))
      {
        // A missing level counts as 0 and a missing scale as 100. For example, level 27 of scale
        // 200 gives 13 percent, which counts as low, while 14 percent does not.
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        int battery = level * 100 / scale;
        if (battery <= 13)
        {
          Log.d("SyncmlService", "mBatteryReceiver: level = " + level + " scale =  " + scale);
          SyncmlService.this.mIsBatteryLow = true;
        }
        else
        {
          SyncmlService.this.mIsBatteryLow = false;
        }
      }
    }
  };

  private BroadcastReceiver mUnlockscreenReceiver = new BroadcastReceiver()
  {
    // Starts DelayTimer once the lock state reads unlocked, then unregisters itself so later
    // unlocks are ignored.
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Log.d("SyncmlService", "mUnlockscreenReceiver: action - " + action);
      if (action.equals("android.intent.action.DUN_PATTERN_LOCK"))
      {
        String tmp = intent.getStringExtra("lockstate");
        if ("unlocked".equals(tmp))
        {
          Log.d("SyncmlService", "***** DUN_PATTERN_LOCK:unlocked *****");
          context.unregisterReceiver(SyncmlService.this.mUnlockscreenReceiver);
          SyncmlService.this.DelayTimer.start();
        }
      }
    }
  };

  /**
   * A 180-second watchdog whose 10-second ticks only log. On expiry it sets a fixed session status
   * and error, clears the update value and posts event 5, so callbacks see the session end.
   */
  public CountDownTimer hangedTimer = new CountDownTimer(180000L, 10000L) {
    public void onTick(long millisUntilFinished) {
      Log.v("SyncmlService", "onTick: " + millisUntilFinished + " left");
    }

    public void onFinish() {
      Log.v("SyncmlService", "hangedTimer:onFinish");
      SyncmlService.sess_status = 7;
      SyncmlService.sess_err = 8;
      SyncmlService.sess_upd = 0;
      SyncmlService.this.postEvent(5);
    }
  };

  /**
   * Waits 25 seconds after the in-service or unlock trigger before checkStart runs the HFA query.
   */
  public CountDownTimer DelayTimer = new CountDownTimer(25000L, 1000L) {
    public void onTick(long millisUntilFinished) {
      Log.v("SyncmlService", "onTick: " + millisUntilFinished + " left");
    }

    public void onFinish() {
      Log.v("SyncmlService", "DelayTimer:onFinish");
      SyncmlService.this.checkStart();
    }
  };

  public static SyncmlService getInstance()
  {
    return syncmlsvc;
  }

  public void onCreate()
  {
    // The background looper and handler are created first because radio pushes and every request
    // reply are delivered to that handler.
    HandlerThread thread = new HandlerThread("SyncmlService", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();

    this.mServiceLooper = thread.getLooper();
    this.mServiceHandler = new ServiceHandler(this.mServiceLooper);

    this.mTelManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    this.mTelManager.listen(this.mListener, PhoneStateListener.LISTEN_SERVICE_STATE);

    Log.d("SyncmlService", "onCreate ");

    IntentFilter sprintIntentFilter = new IntentFilter("com.sprint.android.SPRINTEXTENSION_STARTED");
    registerReceiver(this.mSprintExtensionReceiver, sprintIntentFilter);

    this.mPhone = PhoneFactory.getDefaultPhone();
    // Unsolicited radio data arrives on mServiceHandler as message 2000, with an AsyncResult whose
    // result is the raw byte buffer.
    this.mPhone.registerForOmaDmSendData(this.mServiceHandler, 2000, null);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
    registerReceiver(this.mBatteryReceiver, intentFilter);

    IntentFilter unlockIntentFilter = new IntentFilter();
    unlockIntentFilter.addAction("android.intent.action.DUN_PATTERN_LOCK");
    registerReceiver(this.mUnlockscreenReceiver, unlockIntentFilter);

    // Assigned last, so getInstance only returns an instance whose handler and phone are already
    // set.
    syncmlsvc = this;
    this.mGenericHandler = new GenericExternalHandler();
  }

  public void onDestroy()
  {
    // Quitting the looper ends all further handling of replies, pushes and posted events.
    this.mServiceLooper.quit();
    this.mPhone.unregisterForOmaDmSendData(this.mServiceHandler);

    Log.d("SyncmlService", "onDestroy ");
  }

  public void onStart(Intent intent, int startId)
  {
    // A null intent is ignored here; onStartCommand passes it on, and handleStart ignores it as
    // well.
    if (intent == null)
      return;

    super.onStart(intent, startId);
    handleStart(intent, startId);
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The default onStartCommand calls onStart, which already calls handleStart for a non-null
    // intent, so handleStart runs twice. Repeating its preference writes gives the same result.
    super.onStartCommand(intent, flags, startId);

    handleStart(intent, startId);

    // If the process is killed, the service is not recreated until it is started again.
    return START_NOT_STICKY;
  }

  void handleStart(Intent intent, int startId)
  {
    // Only SYNCML_SERVICE and REG_HFA change state, by clearing or setting the check flag in the
    // STATES preferences; the other recognised actions are only logged.
    if ((intent != null) && (!TextUtils.isEmpty(intent.getAction())))
    {
      if (intent.getAction().equals("com.samsung.client.SYNCML_SERVICE"))
      {
        Log.v("SyncmlService", "com.samsung.client.SYNCML_SERVICE");

        SharedPreferences data = getSharedPreferences("STATES", MODE_PRIVATE);

        int flag = data.getInt("check", 0);
        // The write is skipped when the flag is already 0; commit writes synchronously.
        if (flag == 1)
        {
          SharedPreferences.Editor editor = data.edit();
          editor.putInt("check", 0);
          editor.commit();
        }
      }
      else if (intent.getAction().equals("com.sprint.samsung.OMADMExtension.HFA"))
      {
        Log.v("SyncmlService", "com.sprint.samsung.OMADMExtension.HFA");
      }
      else if (intent.getAction().equals("com.sprint.samsung.OMADMExtension.PRL"))
      {
        Log.v("SyncmlService", "com.sprint.samsung.OMADMExtension.PRL");
      }
      else if (intent.getAction().equals("com.sprint.samsung.OMADMExtension.DP"))
      {
        Log.v("SyncmlService", "com.sprint.samsung.OMADMExtension.DP");
      }
      else if (intent.getAction().equals("com.sprint.samsung.OMADMExtension.FUMO"))
      {
        Log.v("SyncmlService", "com.sprint.samsung.OMADMExtension.FUMO");
      }
      else if (intent.getAction().equals("com.sprint.samsung.OMADMExtension.REG_HFA"))
      {
        Log.v("SyncmlService", "com.sprint.samsung.OMADMExtension.REG_HFA");

        SharedPreferences data = getSharedPreferences("STATES", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putInt("check", 1);
        editor.commit();
      }
    }
  }

  public IBinder onBind(Intent intent)
  {
    Log.d("SyncmlService", "onBind ");
    ISyncmlService.Stub binder;
    // Only an intent whose action is the ISyncmlService interface name gets the binder. Any other
    // intent gets null and is not counted in appsServed.
    if (ISyncmlService.class.getName().equals(intent.getAction()))
    {
      this.appsServed += 1;
      binder = this.mBinder;
    }
    else
    {
      binder = null;
    }
    return binder;
  }

  public boolean onUnbind(Intent intent)
  {
    Log.d("SyncmlService", "onUnBind");
    this.appsServed -= 1;
    // Returning false asks the system not to call onRebind when clients bind again.
    return false;
  }

  public void postEvent(int evt)
  {
    Log.d("SyncmlService", "postEvent evt = " + evt);
    // Only the event code is posted, with no payload; the handler reads the static fields when the
    // message runs.
    Message msg = this.mServiceHandler.obtainMessage();
    msg.what = evt;
    this.mServiceHandler.sendMessage(msg);
  }

  private boolean isInRestrictLockMode()
  {
    // A lock pattern setting of 1 means locked; a missing setting defaults to 0, meaning not
    // locked.
    int lockPatternEnabled = Settings.System.getInt(getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, 0);
    boolean result = lockPatternEnabled == 1;

    Log.v("SyncmlService", "isInRestrictLockMode()" + result);

    return result;
  }

  private void checkStart()
  {
    // Runs the HFA query only while the in-service flag is set and then clears it. A second
    // DelayTimer expiry without a new in-service event therefore does nothing.
    if (this.isInService)
    {
      CheckHFA();
      this.isInService = false;
    }
  }

  private void CheckHFA()
  {
    // Stays cleared until the HFA answer (response 100) sets it back.
    resourcesCleaned = false;
    byte[] byteMsg = { 13 };
    String data = new String(byteMsg);
    byte[] msgLen = { 1 };
    String len = new String(msgLen);
    this.mPhone.OmaDmSendData(13, 12, data, len, this.mServiceHandler.obtainMessage(2001));
  }

  private void processRilResponse(byte id, byte[] arr, int len)
  {
    // Dispatches one decoded radio response by its signed id byte; arr holds len raw bytes after
    // hex decoding.
    switch (id)
    {
    case 100:
      Log.i("SyncmlService", "processRilResponse:HFA_RESPONSE value = " + arr[0]);
      resourcesCleaned = true;
      // An answer of 1 launches the HFA activity as a new task, with no history and no recents
      // entry. Otherwise the HFA_PRL preference chooses between a PRL broadcast and the boot-time
      // pending-update check.
      if (arr[0] == 1)
      {
        Log.i("SyncmlService", "StartHFA");
        Intent startIntent = new Intent("com.samsung.intent.START_HFA").addCategory("android.intent.category.DEFAULT");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(startIntent);
      }
      else
      {
        Log.i("SyncmlService", "HFA NOT REQUIRED");

        boolean hfa_prl = getSharedPreferences("DMAPP_STATE_SYSTEM", MODE_PRIVATE).getBoolean("HFA_PRL", false);
        Log.i("SyncmlService", "hfa_prl " + hfa_prl);

        if (hfa_prl)
        {
          Intent prlIntent = new Intent("com.samsung.sprint.START_PRL");
          sendBroadcast(prlIntent);
        }
        else
        {
          checkFumoConditions();
        }
      }
      break;
    case 101:
      Log.i("SyncmlService", "processRilResponse:INST_ID");
      // Bytes 0 to 3 form a big-endian instance id; for example, {0,0,1,0} gives 256.
      int inst_id = convertBytes2Int(arr[0], arr[1], arr[2], arr[3]);
      int count = this.mCallbacks.beginBroadcast();
      for (int i = 0; i < count; i++)
      {
        try
        {
          this.mCallbacks.getBroadcastItem(i).set_instance_id(inst_id);
        }
        catch (RemoteException e)
        {
          Log.e("SyncmlService", e.getMessage(), e);
        }
      }
      this.mCallbacks.finishBroadcast();
      break;
    case 102:
      Log.i("SyncmlService", "processRilResponse:SES_PROG");
      // The values are signed bytes widened to int, so 0xFF arrives as -1. The watchdog is
      // cancelled because the session has reported progress.
      sess_status = arr[0];
      sess_err = arr[1];
      sess_upd = arr[2];
      postEvent(5);
      this.hangedTimer.cancel();
      break;
    case 103:
      Log.i("SyncmlService", "processRilResponse:FUMO_DL_PROG");
      // Any progress report ends the boot-time state, so a later download-complete is handled as a
      // normal one with id 0.
      if (this.bootStart == true)
      {
        this.bootStart = false;
      }
      // Bytes 0 to 3 give the amount done and bytes 4 to 7 the total, both big-endian.
      current = convertBytes2Int(arr[0], arr[1], arr[2], arr[3]);
      total = convertBytes2Int(arr[4], arr[5], arr[6], arr[7]);
      postEvent(18);
      break;
    case 104:
      resourcesCleaned = true;
      Log.i("SyncmlService", "processRilResponse:FUMO_DL_COMPLETE");
      // len is the decoded byte count, so the whole payload becomes the description text.
      byte[] descBytes = new byte[len];
      System.arraycopy(arr, 0, descBytes, 0, len);
      description = new String(descBytes);
      Log.i("SyncmlService", "processRilResponse:FUMO_DL_COMPLETE 1111 = " + description);
      // If bootStart is still set, the download finished while the boot-time query was
      // outstanding, and clients are told so with id 1.
      if (this.bootStart == true)
      {
        Log.i("SyncmlService", "FUMO_UPDATE_FW   222");
        this.bootStart = false;
        SyncmlService.id = 1;
        postEvent(103);
      }
      else
      {
        SyncmlService.id = 0;
        Log.i("SyncmlService", "processRilResponse:  UPDATE_FW 333 ");
        Log.i("SyncmlService", "FUMO_UPDATE_FW id=" + SyncmlService.id);
        postEvent(103);
      }
      break;
    case 106:
      Log.i("SyncmlService", "processRilResponse:FUMO_UPD_STATUS");
      Log.i("SyncmlService", "FUMO_SEND_STATUS");
      this.bootStart = false;
      count = this.mCallbacks.beginBroadcast();
      Log.i("SyncmlService", "N=" + count);
      for (int i = 0; i < count; i++)
      {
        try
        {
          this.mCallbacks.getBroadcastItem(i).send_status();
        }
        catch (RemoteException e)
        {
          Log.e("SyncmlService", e.getMessage(), e);
        }
      }
      this.mCallbacks.finishBroadcast();
      break;
    case 107:
      int resp = arr[0];
      Log.i("SyncmlService", "processRilResponse:FUMO_PENDING_RESP " + resp + " " + this.bootStart);
      // A zero answer marks resources clean in every case.
      if (resp == 0)
      {
        resourcesCleaned = true;
      }

      // The answer goes to the callbacks unless it is a zero answer to the boot-time query. In
      // that case the update marker file is checked instead, and the SAN service is started if
      // nothing was reported.
      if ((this.bootStart != true) || (resp != 0))
      {
        count = this.mCallbacks.beginBroadcast();
        Log.i("SyncmlService", "N=" + count);
        for (int i = 0; i < count; i++)
        {
          try
          {
            this.mCallbacks.getBroadcastItem(i).fumo_pending_response(resp);
          }
          catch (RemoteException e)
          {
            Log.e("SyncmlService", e.getMessage(), e);
          }
        }
        this.mCallbacks.finishBroadcast();
      }
      else
      {
        this.bootStart = false;
        resourcesCleaned = true;
        if (!checkAndBroadCastUpdateStatus())
        {
          Log.i("SyncmlService", "START_NIA");
          Intent intent = new Intent("com.samsung.client.SAN_SERVICE");
          startService(intent);
        }
      }
      break;
    case 108:
      Log.i("SyncmlService", "processRilResponse:FUMO_UPD_RESET");
      count = this.mCallbacks.beginBroadcast();
      for (int i = 0; i < count; i++)
      {
        try
        {
          this.mCallbacks.getBroadcastItem(i).device_reboot();
        }
        catch (RemoteException e)
        {
          Log.e("SyncmlService", e.getMessage(), e);
        }
      }
      this.mCallbacks.finishBroadcast();
      break;
    case 111:
      Log.i("SyncmlService", "processRilResponse:AT_OMADM_CMD");
      count = this.mCallbacks.beginBroadcast();
      for (int i = 0; i < count; i++)
      {
        try
        {
          this.mCallbacks.getBroadcastItem(i).at_omadm_commands(arr);
        }
        catch (RemoteException e)
        {
          Log.e("SyncmlService", e.getMessage(), e);
        }
      }
      this.mCallbacks.finishBroadcast();
      break;
    case 112:
      Log.i("SyncmlService", "processRilResponse:SAN_AUTH_ERR");
      count = this.mCallbacks.beginBroadcast();
      for (int i = 0; i < count; i++)
      {
        try
        {
          this.mCallbacks.getBroadcastItem(i).san_auth_err();
        }
        catch (RemoteException e)
        {
          Log.e("SyncmlService", e.getMessage(), e);
        }
      }
      this.mCallbacks.finishBroadcast();
      break;
    // WiMAX responses are forwarded to the registered callbacks
    case 127:
    case 120:
    case 121:
    case 122:
    case 123:
    case 124:
    case 125:
    case 126:
    case 114:
    case 115:
    case 116:
    case 117:
    case 118:
    case 119:
    case 113:
    case -128:
      // Case -128 is byte 0x80 read as signed. The watchdog is stopped while callbacks run and
      // restarted afterwards, so each forwarded response gives the session another 180 seconds.
      this.hangedTimer.cancel();
      Log.i("SyncmlService", "processRilResponse:SPRINT_OMADM_WIMAX : id=" + id);
      count = this.mCallbacks.beginBroadcast();
      for (int i = 0; i < count; i++)
      {
        try
        {
          this.mCallbacks.getBroadcastItem(i).wimaxProcessRilResponse(id, arr, len);
        }
        catch (RemoteException e)
        {
          Log.e("SyncmlService", e.getMessage(), e);
        }
      }
      this.mCallbacks.finishBroadcast();
      this.hangedTimer.start();
      break;
    case -127:
    // Ids -127 to -122 are bytes 0x81 to 0x86 read as signed. They go to mGenericHandler, with the
    // same watchdog restart.
    case -126:
    case -125:
    case -124:
    case -123:
    case -122:
      this.hangedTimer.cancel();
      this.mGenericHandler.processRilRequest(id, arr, len);
      this.hangedTimer.start();
      break;
    default:
      // Ids without a case, such as 105, 109 and 110, are only logged.
      Log.i("SyncmlService", "processRilResponse() : UNDEFINED ID");
    }
  }

  private void checkFumoConditions()
  {
    Log.i("SyncmlService", "checkFumoConditions");
    // bootStart is set before the query (command 14) is sent, so its answer takes the boot-time
    // path in response 107.
    this.bootStart = true;
    byte[] byteMsg = { 14 };
    String data = new String(byteMsg);
    byte[] msgLen = { 1 };
    String len = new String(msgLen);
    this.mPhone.OmaDmSendData(14, 12, data, len, this.mServiceHandler.obtainMessage(2001));
  }

  private int convertBytes2Int(byte byte3, byte byte2, byte byte1, byte byte0)
  {
    // Each byte is masked so a negative byte is not sign-extended; without the mask, 0x80 in the
    // low position would set every higher bit.
    int bint = (byte3 & 0xFF) << 24 | (byte2 & 0xFF) << 16 | (byte1 & 0xFF) << 8 | byte0 & 0xFF;

    return bint;
  }

  private byte[] convertInt2Bytes(int i)
  {
    // Big-endian, the inverse of convertBytes2Int; for example, 258 gives {0,0,1,2}.
    byte[] bytes = { (byte)(i >> 24 & 0xFF), (byte)(i >> 16 & 0xFF), (byte)(i >> 8 & 0xFF), (byte)(i & 0xFF) };

    return bytes;
  }

  // Low byte first; the high byte is left out when it is zero
  public String Int2TwoByteString(int input)
  {
    byte[] tmp = new byte[2];
    String result;
    // ISO-8859-1 maps each byte to the character with the same code. For example, 300 gives the
    // two characters 44 and 1, while 8 gives a single character.
    tmp[0] = (byte)(input & 0xFF);
    tmp[1] = (byte)(input >> 8 & 0xFF);
    if (tmp[1] == 0)
    {
      byte[] firstByte = new byte[1];
      firstByte[0] = tmp[0];
      result = new String(firstByte, Charset.forName("ISO-8859-1"));
    }
    else
    {
      result = new String(tmp, Charset.forName("ISO-8859-1"));
    }

    return result;
  }

  private String Bytes2HexString(byte[] array)
  {
    String str = "";
    for (byte b : array)
    {
      // Two lowercase hex digits per byte, high nibble first. The shift and mask also handle
      // negative bytes, so -1 gives "ff" and 10 gives "0a".
      str = str + Integer.toHexString(b >> 4 & 0xF);
      str = str + Integer.toHexString(b & 0xF);
    }
    return str;
  }

  // Decodes pairs of ASCII hex digits into bytes
  private byte[] HexBytes2Bytes(byte[] hex)
  {
    int num = hex.length;
    byte[] bytes = new byte[num / 2];

    for (int i = 0; i < num; i += 2)
    {
      // Each pair is read high digit first. Character.getNumericValue maps 'a' to 'f' and 'A' to
      // 'F' to 10 to 15, so "0a" gives 10 and "ff" gives 255, stored as -1.
      bytes[(i / 2)] = (byte)(Character.getNumericValue(hex[i] & 0xFF) * 16 + Character.getNumericValue(hex[(i + 1)] & 0xFF) & 0xFF);
    }

    return bytes;
  }

  public void sendResponse(int id, String data, String len)
  {
    // Sends caller-encoded data with the same reply message as the built-in commands.
    this.mPhone.OmaDmSendData(id, 12, data, len, this.mServiceHandler.obtainMessage(2001));
  }

  private boolean checkAndBroadCastUpdateStatus()
  {
    // Reports a successful update once. A marker holding exactly "update success" is overwritten
    // with "Reported", so the next call reads only 8 bytes, fails the 14-byte length test and
    // returns false.
    boolean update_checked = false;
    File checkfile = null;
    FileInputStream fileIn = null;
    byte[] buffer = new byte[20];
    int len = 0;
    try
    {
      checkfile = new File("/data/update_success");
      fileIn = new FileInputStream(checkfile);
      // At most 14 bytes, the length of the expected text, are read into the 20-byte buffer.
      len = fileIn.read(buffer, 0, "update success".length());
    }
    catch (IOException e)
    {
      Log.e("SyncmlService", "checkAndBroadCastUpdateStatus error: " + e);
      try
      {
        fileIn.close();
        return update_checked;
      }
      catch (Exception e2)
      {
      }
    }

    if (len == "update success".length())
    {
      String status = new String(buffer, 0, len);
      if ("update success".startsWith(status))
      {
        Log.e("SyncmlService", "update success report ");
        FileOutputStream fileOut = null;
        try
        {
          fileOut = new FileOutputStream(checkfile);
          fileOut.write("Reported".getBytes(), 0, 8);
        }
        catch (IOException e)
        {
          Log.e("SyncmlService", "checkAndBroadCastUpdateStatus error: " + e);
          return update_checked;
        }
        if (fileOut != null)
          try
          {
            fileOut.close();
          }
          catch (IOException e2)
          {
          }
        // The broadcast is sent only after the marker has been overwritten, and returning true
        // tells the caller not to start the SAN service.
        Intent reportIntent = new Intent("com.samsung.sprint.START_FUMO");

        sendBroadcast(reportIntent);

        update_checked = true;
        Log.e("SyncmlService", "update success reported ");
      }

    }

    if (fileIn != null)
      try
      {
        fileIn.close();
      }
      catch (IOException e3)
      {
      }

    return update_checked;
  }

  /**
   * Events 5, 18 and 103 send the static state to the callbacks, message 2000 carries radio
   * pushes, and message 2001 carries the reply to each outgoing request.
   */
  private final class ServiceHandler extends Handler
  {
    public ServiceHandler(Looper looper)
    {
      super(looper);
    }

    public void handleMessage(Message msg)
    {
      Log.d("SyncmlService", "handleMessage before switch " + msg.what);
      int count;
      switch (msg.what)
      {
      case 5:
        Log.d("SyncmlService", "handleMessage EVT_SESS_PROG " + SyncmlService.sess_status + " " + SyncmlService.sess_err + " " + SyncmlService.sess_upd);
        count = SyncmlService.this.mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++)
        {
          try
          {
            SyncmlService.this.mCallbacks.getBroadcastItem(i).app_session_prog_cb(SyncmlService.sess_status, SyncmlService.sess_err, SyncmlService.sess_upd);
            Log.d("SyncmlService", "app_session_prog_cb status = " + SyncmlService.sess_status + ", errcode = " + SyncmlService.sess_err);
          }
          catch (RemoteException e)
          {
            Log.e("SyncmlService", e.getMessage(), e);
          }
        }

        SyncmlService.this.mCallbacks.finishBroadcast();
        break;
      case 18:
        Log.d("SyncmlService", "handleMessage EVT_DL_PROG current = " + SyncmlService.current + ", total = " + SyncmlService.total);
        count = SyncmlService.this.mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++)
        {
          try
          {
            SyncmlService.this.mCallbacks.getBroadcastItem(i).fumo_dl_progress(SyncmlService.id, SyncmlService.current, SyncmlService.total);
            Log.d("SyncmlService", "valueChanged curr = " + SyncmlService.current + ", total = " + SyncmlService.total);
          }
          catch (RemoteException e)
          {
            Log.e("SyncmlService", e.getMessage(), e);
          }
        }

        SyncmlService.this.mCallbacks.finishBroadcast();
        break;
      case 103:
        Log.d("SyncmlService", "UPDATE_FW id=" + SyncmlService.id);

        count = SyncmlService.this.mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++)
        {
          try
          {
            SyncmlService.this.mCallbacks.getBroadcastItem(i).fumo_update_fw(SyncmlService.id, SyncmlService.description);
          }
          catch (RemoteException e)
          {
            Log.e("SyncmlService", e.getMessage(), e);
          }
        }

        SyncmlService.this.mCallbacks.finishBroadcast();
        break;
      case 2000:
        Log.i("SyncmlService", "OMADM Response incoming!!");
        AsyncResult ar = (AsyncResult)msg.obj;
        if (ar.exception != null)
        {
          Log.i("SyncmlService", "AsyncResult Exception Occur!!!");
          Log.e("SyncmlService", ar.exception.getMessage(), ar.exception);
        }
        else if (ar.result == null)
        {
          Log.i("SyncmlService", "ar.result == NULL!");
        }
        else
        {
          // Buffer layout: one type byte (logged and dropped), one id byte, a big-endian four-byte
          // length, then that many ASCII hex digits.
          byte[] buf = (byte[])ar.result;
          Log.i("SyncmlService", "buf length = " + buf.length);
          ByteArrayInputStream bais = new ByteArrayInputStream(buf);
          DataInputStream dis = new DataInputStream(bais);
          try
          {
            Log.i("SyncmlService", "type= " + dis.readByte());

            byte id = dis.readByte();
            Log.i("SyncmlService", "id= " + id);
            int len = dis.readInt();
            Log.i("SyncmlService", "len= " + len);

            byte[] irr = new byte[len];
            dis.read(irr);

            for (int i = 0; i < irr.length; i++)
            {
              Log.i("SyncmlService", "data= " + irr[i]);
            }

            // Decoding halves the size: for example, len 8 with "00000100" becomes {0,0,1,0},
            // which is passed on with length 4.
            irr = SyncmlService.this.HexBytes2Bytes(irr);

            SyncmlService.this.processRilResponse(id, irr, len / 2);
          }
          catch (Exception e)
          {
            Log.e("SyncmlService", e.getMessage(), e);
          }
        }

        break;
      case 2001:
        ar = (AsyncResult)msg.obj;
        if (ar.exception != null)
        {
          Log.i("SyncmlService", "AsyncResult Exception Occur!!!");
          Log.e("SyncmlService", "OMADM IPC UNAVAILABLE!!!");
          Log.i("SyncmlService", "ipc_available = " + SyncmlService.ipc_available);
          // Only the first failure since the flag was last set notifies callbacks. It also marks
          // resources clean, since no answer will follow.
          if (SyncmlService.ipc_available)
          {
            count = SyncmlService.this.mCallbacks.beginBroadcast();
            Log.i("SyncmlService", "N = " + count);
            for (int i = 0; i < count; i++)
            {
              try
              {
                SyncmlService.this.mCallbacks.getBroadcastItem(i).ipc_layer_unavailable();
              }
              catch (RemoteException e1)
              {
                Log.e("SyncmlService", e1.getMessage(), e1);
              }
            }

            SyncmlService.this.mCallbacks.finishBroadcast();
            SyncmlService.ipc_available = false;
            SyncmlService.resourcesCleaned = true;
          }
        }
        else if (ar.result == null)
        {
          // A reply with neither an exception nor a result still counts as the IPC layer working.
          Log.i("SyncmlService", "ar.result == NULL! - No answer for MSL response");
          SyncmlService.ipc_available = true;
        }
        else
        {
          Log.i("SyncmlService", "ar.result");
          SyncmlService.ipc_available = true;
          byte[] buf = (byte[])ar.result;
          // Each byte is cast to a char only for the log line; the reply content is not used
          // otherwise.
          String str = "";
          for (int i = 0; i < buf.length; i++)
          {
            str += (char)buf[i];
          }
          Log.i("SyncmlService", "result = " + str);
        }
        break;
      default:
        Log.i("SyncmlService", "INVALID MESSAGE TYPE: " + msg.what);
      }
    }
  }
}
