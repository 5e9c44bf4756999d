/*
 * Drives the activation, PRL and profile flows end to end. A helper either puts the radio in
 * service or clicks a menu entry. The modem is then answered with frames through Harness.modem,
 * and the asserts check the next activity, dialog text, reboot count and the commands that were
 * sent. Each helper lets five seconds pass after its screen opens. It then expects exactly one
 * ClientStartSession request whose first argument names the flow: 1 for activation, 3 for PRL and
 * 4 for profile.
 */
package com.samsung.client;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.samsung.R;
import com.samsung.dataprovision.DataProvision;
import com.samsung.handsfreeactivation.ActFail;
import com.samsung.handsfreeactivation.ActSuccess;
import com.samsung.handsfreeactivation.StartUp;
import com.samsung.prlupdate.PRLUpdate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 7 of JOBS.md: hands-free activation, PRL update and profile provisioning. */
public class ActivationAndUpdateJobsTest extends Harness {

    /** Radio in service: SyncmlService asks the modem whether activation is needed (command 13). */
    private StartUp startActivation() {
        // Putting the telephony shadow in service and letting 25 s pass makes the service send its
        // single modem query; the reply frame with id 100 and data 1 then makes the app open
        // StartUp.
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        advance(25000);
        assertEquals(1, command(13).size());
        modem(100, (byte) 1);
        StartUp startUp = openNext();
        advance(5000);
        assertEquals(1, sent("ClientStartSession", 1).size());
        return startUp;
    }

    @Test
    public void activationSucceedsAndRebootsForNewMdn() {
        app.sendBroadcast(new Intent("android.intent.action.DUN_PATTERN_LOCK")); // no lock state
        idle();
        startActivation();
        // Frame id 102 carries the session result; with these bytes the app opens ActSuccess,
        // reboots once ten seconds later and finishes that screen.
        modem(102, (byte) 5, (byte) 0, (byte) 0x01);
        ActSuccess success = openNext();
        advance(10000);
        assertEquals(1, shadowOf(powerManager()).getTimesRebooted());
        assertTrue(success.isFinishing());
    }

    @Test
    public void activationWithNaiOnlySucceedsWithoutReboot() {
        startActivation();
        // Differs from the previous test only in the last byte, which here gives the alternative
        // success text and no reboot after the same ten seconds.
        modem(102, (byte) 5, (byte) 0, (byte) 0x04);
        ActSuccess success = openNext();
        assertEquals(app.getString(R.string.devactive_alt),
                ((TextView) success.findViewById(R.id.act_success_text2)).getText().toString());
        advance(10000);
        assertEquals(0, shadowOf(powerManager()).getTimesRebooted());
    }

    @Test
    public void failedActivationCountsDownRetriesAndEndsInFinalDialog() {
        startActivation();
        modem(102, (byte) 5, (byte) 0, (byte) 0);
        // Each round: ActFail shows the attempt number, a minute later StartUp is requested again,
        // and dm.gotoFailure() plays the next failed attempt; after five rounds the next activity
        // shows the retry_failed dialog instead.
        for (int attempt = 1; attempt <= 5; attempt++) {
            ActFail fail = openNext();
            assertEquals("Retry " + attempt + " of 5",
                    ((TextView) fail.findViewById(R.id.act_fail_retry_number)).getText().toString());
            advance(60000);
            assertEquals(StartUp.class.getName(), nextStarted().getComponent().getClassName());
            dm.gotoFailure();
        }
        openNext();
        assertEquals(app.getString(R.string.retry_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cancelledActivationLeavesRetryNotificationAndGoesHome() {
        StartUp startUp = startActivation();
        // Cancelling from StartUp must post notification 77, send the user to the home screen and
        // send modem command 1 exactly once.
        startUp.findViewById(R.id.hands_free_act_cancel).performClick();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(77));
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, command(1).size());
    }

    private PRLUpdate startPrl() {
        // Clearing earlier requests makes the count of PRL session starts begin at zero, which
        // matters because one test calls this helper twice.
        phone.requests.clear();
        click(openMenu(), 2);
        PRLUpdate prl = openNext();
        advance(5000);
        assertEquals(1, sent("ClientStartSession", 3).size());
        return prl;
    }

    @Test
    public void prlUpdatedResetsRadioAfterTenSeconds() {
        startPrl();
        modem(102, (byte) 5, (byte) 0, (byte) 0x08);
        assertEquals(app.getString(R.string.prl_updated), latestMessage());
        // The radio reset, command 11, must not go out at once but only after ten seconds.
        assertEquals(0, command(11).size());
        advance(10000);
        assertEquals(1, command(11).size());
    }

    @Test
    public void prlWithoutUpdateOrWithErrorSaysSo() {
        startPrl();
        modem(102, (byte) 5, (byte) 0, (byte) 0);
        assertEquals(app.getString(R.string.prl_no_update), latestMessage());
        startPrl();
        // The second byte of this failure frame selects the error text appended to the failure
        // prefix, here err_srvr_auth.
        modem(102, (byte) 7, (byte) 5, (byte) 0);
        assertEquals("PRL update failed: " + app.getString(R.string.err_srvr_auth), latestMessage());
    }

    private void startProfile() {
        click(openMenu(), 1);
        assertTrue(openNext() instanceof DataProvision);
        advance(5000);
        assertEquals(1, sent("ClientStartSession", 4).size());
    }

    @Test
    public void profileUpdatedRebootsAfterTenSeconds() {
        startProfile();
        modem(102, (byte) 5, (byte) 0, (byte) 0x02);
        assertEquals(app.getString(R.string.dc_updated), latestMessage());
        advance(10000);
        assertEquals(1, shadowOf(powerManager()).getTimesRebooted());
    }

    @Test
    public void profileErrorShowsErrorText() {
        startProfile();
        // A negative code byte gives the err_service text and, unlike a successful profile update,
        // no reboot.
        modem(102, (byte) 7, (byte) -2, (byte) 0);
        assertEquals("Profile update failed: " + app.getString(R.string.err_service), latestMessage());
        assertEquals(0, shadowOf(powerManager()).getTimesRebooted());
    }
}
