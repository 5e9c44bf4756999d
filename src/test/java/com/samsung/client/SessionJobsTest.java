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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 4 of JOBS.md: app start, main menu, firmware update and its status report. */
public class SessionJobsTest extends Harness {

    @Test
    public void appStartBindsServiceAndRegistersCallbackAndReceivers() {
        assertTrue(DMApp.getSyncmlService() instanceof ISyncmlService.Stub);
        assertEquals(1, SyncmlService.getInstance().mCallbacks.getRegisteredCallbackCount());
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
        click(root, 3);
        assertEquals("com.google.android.gsf.update.SystemUpdateActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void mainMenuRefusesDuringCallAndWaitsForActiveSession() {
        SyncmlService.resourcesCleaned = false;
        PreferenceScreen root = openMenu();
        assertEquals(app.getString(R.string.base_active), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        DMApp.mCallState = 1;
        click(root, 0);
        assertEquals(app.getString(R.string.base_call_err), latestMessage());
        assertEquals(null, nextStarted());
    }

    /** Menu item to the firmware session: profile 101, pending check, session type 2. */
    private FirmwareUpdate startFirmwareSession() {
        click(openMenu(), 0);
        FirmwareUpdate screen = openNext();
        advance(5000);
        assertEquals(1, command(14).size());
        modem(107, (byte) 0);
        assertEquals(1, sent("ClientStartSession", 2).size());
        return screen;
    }

    @Test
    public void firmwareUpdateWithNothingNewShowsNoUpdate() {
        startFirmwareSession();
        modem(102, (byte) 5, (byte) 0, (byte) 0);
        assertEquals(app.getString(R.string.fumo_no_upd), latestMessage());
        assertEquals(1, command(2).size());
    }

    @Test
    public void firmwareUpdateDownloadsInstallsAndReboots() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(
                Collections.singletonList(task()));
        FirmwareUpdate screen = startFirmwareSession();
        modem(102, (byte) 5, (byte) 0, (byte) 0x10);
        assertEquals(1, command(4).size());
        modem(103, (byte) 0, (byte) 0, (byte) 0, (byte) 40, (byte) 0, (byte) 0, (byte) 0, (byte) 100);
        assertEquals(100, screen.mDldDlg.getMax());
        assertEquals(40, screen.mDldDlg.getProgress());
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
    public void cancelledDownloadSendsCancelAndShowsStatus() {
        FirmwareUpdate screen = startFirmwareSession();
        modem(102, (byte) 5, (byte) 0, (byte) 0x10);
        modem(103, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 9);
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
        info.topActivity = new ComponentName("com.samsung", FirmwareUpdate.class.getName());
        return info;
    }
}
