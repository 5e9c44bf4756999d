/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static state
 * and the Phone. Its helpers advance loopers, inject modem frames, filter the requests the Phone
 * has recorded and open the activities the app asks for. Tests follow one rhythm: act, let posted
 * work run with idle or advance, then read results from phone.requests, the application shadow or
 * the latest dialog. Every helper that triggers work ends with idle(), so a test can assert
 * straight after the call.
 */
package com.samsung.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceScreen;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a test needs to play the phone: a fresh process state, the looper steps, and the modem
 * through the Phone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Assigned anew in startApp before every test.
     */
    protected Application app;
    protected DMApp dm;
    protected Phone phone;

    @Before
    public void startApp() {
        // Static fields live on from one test to the next: give each test a new process's state.
        ReflectionHelpers.setStaticField(DMApp.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(DMApp.class, "mService", null);
        ReflectionHelpers.setStaticField(DMApp.class, "sendStatusRetries", 1);
        DMApp.NIAretries = 0;
        DMApp.mAppState = 0;
        DMApp.mNIAProgress = false;
        DMApp.hfa_prl_state = false;
        DMApp.mAirModeState = false;
        DMApp.foreground = false;
        DMApp.mCallState = 0;
        DMApp.mPhoneState = 0; // the radio is in service, as the phone state listener would tell
        DMApp.updateDescription = "";
        // Starting with IPC available and resources cleaned means no session counts as running; a
        // test sets resourcesCleaned to false to act as if one were.
        ReflectionHelpers.setStaticField(SyncmlService.class, "ipc_available", true);
        SyncmlService.resourcesCleaned = true;
        ReflectionHelpers.setStaticField(SanService.class, "started", false);
        SanService.needCheckHomeScreen = false;
        SanService.mSanWl = null;
        SANStorage.list = null;
        ReflectionHelpers.setStaticField(SANStorage.class, "fileExists", false);
        DeviceManagement.root = null;
        // Clearing the factory's cached phone makes getDefaultPhone return a new one, and its
        // recorded requests, OEM response and IPC flag are reset as well.
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sPhone", null);
        phone = PhoneFactory.getDefaultPhone();
        phone.requests.clear();
        phone.oemRawResponse = null;
        phone.ipcUnavailable = false;
        app = RuntimeEnvironment.getApplication();
        dm = DMApp.getInstance();
        // Robolectric registers manifest receivers by their actions alone: add the manifest's type.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof SyncmlWapReceiver) {
                try {
                    w.intentFilter.addDataType("application/vnd.syncml.notification");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Lets anything posted while the application started run before the test begins.
        idle();
    }

    /** Runs what is due on the main looper and on the service's own thread until both are idle. */
    protected void idle() {
        // Five passes over all loopers let work that one looper hands to another, such as a reply
        // from the service thread to the main thread, run too; a chain of more than five hand-offs
        // stays pending.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets time pass on the main looper (timers), then runs what follows. */
    protected void advance(long millis) {
        // Only the main looper is advanced; idle() afterwards runs whatever its timers handed to
        // other loopers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Bytes as lower-case hex digits, two a byte. */
    protected static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives the unsigned value, so -2 prints as fe.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A frame as the modem sends it: type, id, 4-byte length, then that many hex digits. */
    protected static byte[] frame(int id, byte... data) {
        // Data bytes 5, 0, 1 give hex 050001, six digits, so the frame is 12 bytes: 1, id, 0, 0,
        // 0, 6, then the ASCII digits; the length counts hex digits rather than data bytes, and
        // bytes 2 and 3 stay zero, so lengths up to 65535 fit.
        String hex = hex(data);
        byte[] frame = new byte[6 + hex.length()];
        frame[0] = 1;
        frame[1] = (byte) id;
        frame[5] = (byte) hex.length();
        frame[4] = (byte) (hex.length() >> 8);
        System.arraycopy(hex.getBytes(), 0, frame, 6, hex.length());
        return frame;
    }

    /** The modem sends a frame unasked. */
    protected void modem(int id, byte... data) {
        // The frame goes through the Phone the app listens on, and idling afterwards means the
        // app's reaction has run when this returns.
        phone.sendOmaDmData(frame(id, data));
        idle();
    }

    /** The arguments of each request of that call, with that first argument, in order. */
    protected List<Object[]> sent(String call, int first) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Phone.Request r : phone.requests) {
            // Boxing first lets equals match an Integer first argument; a request whose first
            // argument is null or of another type never matches.
            if (r.call.equals(call) && Integer.valueOf(first).equals(r.args[0])) {
                found.add(r.args);
            }
        }
        return found;
    }

    protected List<Object[]> command(int id) {
        // Modem commands go out as OmaDmSendData requests whose first argument is the command id,
        // so command(13) lists the requests that carry command 13.
        return sent("OmaDmSendData", id);
    }

    protected PreferenceScreen openMenu() {
        // Each call builds a new DeviceManagement and returns the screen it stored in the static
        // root, that is, the newest activity's menu.
        Robolectric.buildActivity(DeviceManagement.class).setup();
        idle();
        return DeviceManagement.root;
    }

    protected void click(PreferenceScreen root, int item) {
        root.getPreference(item).performClick(root);
        idle();
    }

    protected CharSequence latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    protected PowerManager powerManager() {
        return (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    }

    /** Opens the activity that the intent resolves to, as Android would. */
    protected <T extends Activity> T open(Intent intent) {
        Class<? extends Activity> type;
        try {
            // An explicit component names the class directly; otherwise the declared intent
            // filters decide, and an intent that nothing matches fails with a NullPointerException
            // at info.activityInfo.
            if (intent.getComponent() != null) {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } else {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity that the app asked for, through any of its contexts. */
    protected Intent nextStarted() {
        // Removes the intent from the shadow's queue, so each started activity is seen once and a
        // later call returns the next one or null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits, up to 10 s, for a worker thread to ask for an activity through the main looper. */
    protected Intent awaitStarted() throws InterruptedException {
        // peek leaves the intent queued so that nextStarted below takes it; if none arrives in
        // time, null is returned.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        return nextStarted();
    }

    /** Opens the next activity that the app asked for. */
    protected <T extends Activity> T openNext() {
        Intent intent = nextStarted();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return open(intent);
    }
}
