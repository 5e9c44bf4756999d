/*
 * Runs the user-facing flows on the app that Harness starts: the bound service and receivers, the
 * DeviceManagement menu, the firmware session from the pending check through download, install and
 * reboot, and the status report screen. The tests play the modem. They read what the app sent with
 * command() and sent(), answer with modem() frames, and use advance() so that the app's timers
 * fire. Screens are opened in turn with openMenu, click and openNext, and the activities the app
 * asked for are read with nextStarted.
 */
package com.samsung.client;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;

import com.samsung.R;
import com.samsung.fumo.FirmwareUpdate;
import com.samsung.fumo.SendStatus;
import com.samsung.fumo.UpdateSoftware;
import com.samsung.prlupdate.PRLUpdate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4 of JOBS.md: app start, main menu, firmware update and its status report. */
public class SessionJobsTest extends Harness {

    @Test
    public void appStartBindsServiceAndRegistersCallbackAndReceivers() {
        assertTrue(DMApp.getSyncmlService() instanceof ISyncmlService.Stub);
        // Right after start exactly one callback is registered, before any test adds its own.
        assertEquals(1, SyncmlService.getInstance().mCallbacks.getRegisteredCallbackCount());
        // Screen off leaves SanService.needCheckHomeScreen false, and airplane mode on sets
        // DMApp.mAirModeState.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(false, SanService.needCheckHomeScreen);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();
        assertTrue(DMApp.mAirModeState);
    }

    @Test
    public void mainMenuShowsFourItemsEnabledAndOpensSystemUpdate() {
        PreferenceScreen root = openMenu();
        assertEquals(4, root.getPreferenceCount());
        assertEquals(app.getString(R.string.base_fumo), root.getPreference(0).getTitle());
        assertEquals(app.getString(R.string.update_android), root.getPreference(3).getTitle());
        assertTrue(root.isEnabled());
        // Item 0 is the firmware update entry; item 3 opens the platform's system update activity.
        click(root, 3);
        assertEquals("com.google.android.gsf.update.SystemUpdateActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuLeftBeforeTheServiceConnectsShowsNoLateError() {
        // With no service and binding refused, the menu is built and torn down at once. After 4 s
        // no alert may appear from a check that outlived the activity.
        ReflectionHelpers.setStaticField(DMApp.class, "mService", null);
        shadowOf(app).declareActionUnbindable(ISyncmlService.class.getName());
        Robolectric.buildActivity(DeviceManagement.class).setup().pause().stop().destroy();
        advance(4000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainMenuRefusesDuringCallAndWaitsForActiveSession() {
        // With resourcesCleaned false, the menu opens behind a progress dialog. Pausing and
        // resuming replaces that dialog with a new one instead of leaving both showing.
        SyncmlService.resourcesCleaned = false;
        ActivityController<DeviceManagement> menu = Robolectric.buildActivity(DeviceManagement.class).setup();
        idle();
        PreferenceScreen root = DeviceManagement.root;
        assertEquals(app.getString(R.string.base_active), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        ProgressDialog first = DeviceManagement.mDlg;
        menu.pause().resume();
        assertFalse(first.isShowing());
        assertTrue(DeviceManagement.mDlg.isShowing());
        // With mCallState 1, item 0 shows the call error text and starts no activity.
        DMApp.mCallState = 1;
        click(root, 0);
        assertEquals(app.getString(R.string.base_call_err), latestMessage());
        assertEquals(null, nextStarted());
    }

    /** Menu item to the firmware session: profile 101, pending check, session type 2. */
    private FirmwareUpdate startFirmwareSession() {
        click(openMenu(), 0);
        FirmwareUpdate screen = openNext();
        // After 5 s the firmware screen sends the pending check (command 14). Frame 107 answers
        // with pending id 0, and the app then starts a type 2 session.
        advance(5000);
        assertEquals(1, command(14).size());
        modem(107, (byte) 0);
        assertEquals(1, sent("ClientStartSession", 2).size());
        return screen;
    }

    @Test
    public void firmwareUpdateWithNothingNewShowsNoUpdate() {
        startFirmwareSession();
        // Progress frame 5, 0, 0 ends the check with nothing new: the screen shows fumo_no_upd and
        // sends shutdown (command 2).
        modem(102, (byte) 5, (byte) 0, (byte) 0);
        assertEquals(app.getString(R.string.fumo_no_upd), latestMessage());
        assertEquals(1, command(2).size());
    }

    @Test
    public void firmwareUpdateDownloadsInstallsAndReboots() {
        // The task list puts FirmwareUpdate on top, so the firmware screen is the top activity the
        // app sees while the update proceeds.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(
                Collections.singletonList(task()));
        FirmwareUpdate screen = startFirmwareSession();
        // With 0x10 as the third byte, the app sends command 4 to start the download.
        modem(102, (byte) 5, (byte) 0, (byte) 0x10);
        assertEquals(1, command(4).size());
        // The first big-endian int (40) becomes the dialog's progress and the second (100) its
        // maximum.
        modem(103, (byte) 0, (byte) 0, (byte) 0, (byte) 40, (byte) 0, (byte) 0, (byte) 0, (byte) 100);
        assertEquals(100, screen.mDldDlg.getMax());
        assertEquals(40, screen.mDldDlg.getProgress());
        // Frame 104's text is shown on UpdateSoftware; install sends command 7, and frame 108
        // reboots with the reason arm9_fota.
        modem(104, "Fix 1".getBytes());
        UpdateSoftware update = openNext();
        String text = ((android.widget.TextView) update.findViewById(R.id.update_description)).getText().toString();
        assertTrue(text, text.contains("Fix 1"));
        update.findViewById(R.id.update_install).performClick();
        idle();
        assertEquals(1, command(7).size());
        modem(108);
        assertEquals(Collections.singletonList("arm9_fota"), shadowOf(powerManager()).getRebootReasons());
    }

    @Test
    public void pendingUpgradeFromTheMenuOpensTheUpdateScreen() {
        // With UpgradePending set, item 0 opens UpdateSoftware directly instead of starting a
        // session, also when another screen is the current one.
        app.getSharedPreferences("DMAPP_STATE_SYSTEM", Context.MODE_PRIVATE).edit().putBoolean("UpgradePending", true).commit();
        click(openMenu(), 0);
        assertTrue(started().contains(UpdateSoftware.class.getName()));
        open(new Intent(app, PRLUpdate.class)); // another screen is the current one now
        started();
        click(openMenu(), 0);
        assertTrue(started().contains(UpdateSoftware.class.getName()));
    }

    /** The class names of the activities that the app asked for since the last call. */
    private List<String> started() {
        List<String> names = new ArrayList<String>();
        // Reads nextStarted until it returns null, so the next call sees only activities started
        // after this one.
        for (Intent intent; (intent = nextStarted()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void firmwareStartWithTheServiceGoneBindsItAgain() {
        click(openMenu(), 0);
        openNext();
        // The service is lost after the screen opens. When the 5 s timer fires, no pending check
        // is sent and the app binds the service again.
        ReflectionHelpers.setStaticField(DMApp.class, "mService", null);
        advance(5000);
        assertEquals(0, command(14).size());
        assertNotNull(DMApp.getSyncmlService());
    }

    @Test
    public void cancelledDownloadSendsCancelAndShowsStatus() {
        FirmwareUpdate screen = startFirmwareSession();
        modem(102, (byte) 5, (byte) 0, (byte) 0x10);
        modem(103, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 9);
        // The download dialog's positive button cancels: command 10 goes out, and SEND_STATUS
        // starts with cancel_dld_status 1.
        screen.mDldDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, command(10).size());
        Intent status = nextStarted();
        assertEquals("com.samsung.intent.SEND_STATUS", status.getAction());
        assertEquals(1, status.getIntExtra("cancel_dld_status", -1));
    }

    @Test
    public void firmwareStatusReportRetriesThenRemoves() {
        modem(106);
        SendStatus status = openNext();
        assertEquals(app.getString(R.string.fumo_send_status), shadowOf(status.mPrgDlg).getMessage());
        // 7 s after SendStatus opens, it starts a status session. Each 102 frame with 7, 6, 0
        // fails the session, and the loop waits 15 s after each one. After the third failure there
        // are two type 2 sessions in all and the screen is finishing.
        advance(7000);
        for (int i = 0; i < 3; i++) {
            modem(102, (byte) 7, (byte) 6, (byte) 0);
            advance(15000);
        }
        assertEquals(2, sent("ClientStartSession", 2).size());
        assertTrue(status.isFinishing());
    }

    private static ActivityManager.RunningTaskInfo task() {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        // A running task whose top activity is the app's FirmwareUpdate screen.
        info.topActivity = new ComponentName("com.samsung", FirmwareUpdate.class.getName());
        return info;
    }
}
