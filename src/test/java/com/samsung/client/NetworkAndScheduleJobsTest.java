/*
 * Tests how the app reacts to WAP push notifications, scheduled alarms, boot and AT command frames
 * from the modem. Pushes are sent as broadcasts carrying the SyncML notification type that Harness
 * adds to the receiver's filter. The resulting NIA message is expected later as the payload of
 * modem command 12. Alarm checks read the due time from the AlarmManager shadow, measured against
 * the wall clock.
 */
package com.samsung.client;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.samsung.dmhiddenmenu.WapPushSimulation;
import com.samsung.prlupdate.PRLUpdate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 10 of JOBS.md: network-initiated sessions, scheduled checks and AT commands. */
public class NetworkAndScheduleJobsTest extends Harness {

    /**
     * The MIME type must match the type Harness adds to SyncmlWapReceiver's filter, or the
     * broadcast reaches no receiver.
     */
    private void wapPush(byte[] san) {
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.syncml.notification");
        push.putExtra("data", san);
        app.sendBroadcast(push);
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void wapPushStartsNiaSessionAndSendsTheMessage() throws Exception {
        SanService.needCheckHomeScreen = true; // the screen is on, and no task of this app is listed
        byte[] san = WapPushSimulation.generateWapMsg(1, 300);
        wapPush(san);
        // awaitStarted is needed because the push is handled off the main looper before UserTouch
        // is requested.
        assertEquals(UserTouch.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(3, DMApp.mAppState);
        advance(5000);
        List<Object[]> nia = command(12);
        assertEquals(1, nia.size());
        // The NIA command carries the raw push bytes as hex digits in its third argument.
        assertEquals(hex(san), nia.get(0)[2]);
    }

    @Test
    public void niaRetriesOnConnectionErrorsUpToFive() throws Exception {
        wapPush(WapPushSimulation.generateWapMsg(1, 7));
        awaitStarted();
        advance(5000);
        // In rounds 2 to 5, each connection-error result raises NIAretries to the round number,
        // and a minute plus the usual five seconds later the message is sent again, so command 12
        // has gone out round times; a result whose second byte is 7 instead ends retrying, resets
        // the count to 0 and empties the SAN store.
        for (int round = 2; round <= 5; round++) {
            modem(102, (byte) 7, (byte) 6, (byte) 0);
            assertEquals(round, DMApp.NIAretries);
            advance(60000);
            advance(5000);
            assertEquals(round, command(12).size());
        }
        modem(102, (byte) 7, (byte) 7, (byte) 0);
        assertEquals(0, DMApp.NIAretries);
        assertTrue(SANStorage.isEmpty(app));
    }

    @Test
    public void niaFirmwareSessionWithNoUpdateReleasesTheScreenLock() throws Exception {
        wapPush(WapPushSimulation.generateWapMsg(3, 8));
        open(awaitStarted());
        advance(5000);
        // The wake lock held during the firmware session must be released by a no-update result.
        assertTrue(dm.wl.isHeld());
        modem(102, (byte) 5, (byte) 0, (byte) 0);
        assertFalse(dm.wl.isHeld());
        assertTrue(SANStorage.isEmpty(app));
    }

    @Test
    public void disabledKindOfNiaSessionIsDropped() throws Exception {
        dm.writeToPreferences("dc_enable", 0);
        wapPush(WapPushSimulation.generateWapMsg(2, 9));
        // No activity is expected here, so the loop instead waits up to 10 s for the stored push
        // to be removed.
        for (int i = 0; i < 100 && !SANStorage.isEmpty(app); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(SANStorage.isEmpty(app));
        assertEquals(null, nextStarted());
    }

    @Test
    public void prlAlarmStartsCheckAndRearms() {
        dm.writeToPreferences("prl_interval", 3600000L);
        app.sendBroadcast(new Intent("com.samsung.client.PRL_ALARM"));
        idle();
        assertEquals("com.samsung.intent.START_CIPRL", nextStarted().getAction());
        // The due time is measured from the wall clock after the broadcast, so it is just under
        // the hour; the 10 s margin allows for the time the test took.
        long due = alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 3590000L && due <= 3600000L);
    }

    @Test
    public void alarmDuringSessionRetriesInFiveMinutes() {
        dm.writeToPreferences("fumo_interval", 3600000L);
        SyncmlService.resourcesCleaned = false;
        app.sendBroadcast(new Intent("com.samsung.client.FUMO_ALARM"));
        idle();
        assertNull(nextStarted());
        // While resources are not cleaned, the alarm only re-arms five minutes later without
        // opening a screen, and the stored interval stays at one hour.
        long due = alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 290000L && due <= 300000L);
        assertEquals(3600000L, dm.readFromPreference("fumo_interval"));
    }

    @Test
    public void bootRearmsAlarmsFromStoredNextTimes() {
        long now = System.currentTimeMillis();
        dm.writeToPreferences("prl_interval", 3600000L);
        dm.writeToPreferences("prl_next_time", now + 100000L);
        dm.writeToPreferences("fumo_interval", 3600000L);
        dm.writeToPreferences("fumo_next_time", now - 1000L);
        app.sendBroadcast(new Intent("com.sprint.android.SPRINTEXTENSION_STARTED"));
        idle();
        // prl_next_time lies 100 s ahead and is kept as it is; fumo_next_time lies in the past, so
        // the test expects that alarm about ten minutes from now, within the 600 to 610 s window,
        // and expects the PRL alarm first.
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(2, set.size());
        assertEquals(now + 100000L, set.get(0).triggerAtTime);
        long fumoDue = set.get(1).triggerAtTime - now;
        assertTrue(fumoDue >= 600000L && fumoDue < 610000L);
    }

    @Test
    public void atCommandsEnableScheduleStartAndDisablePrl() {
        // AT frames here carry two bytes, and with first byte 2 the second selects the action: 1
        // enables PRL, 5 sets a 180-day interval (180L keeps 15552000000 ms from overflowing int)
        // and arms one alarm, 2 starts a check, and 0 disables and cancels.
        modem(111, (byte) 2, (byte) 1);
        assertEquals(1L, dm.readFromPreference("prl_enable"));
        modem(111, (byte) 2, (byte) 5);
        assertEquals(180L * 24 * 60 * 60 * 1000, dm.readFromPreference("prl_interval"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        modem(111, (byte) 2, (byte) 2);
        assertTrue(openNext() instanceof PRLUpdate);
        advance(5000);
        assertEquals(1, sent("ClientStartSession", 3).size());
        modem(111, (byte) 2, (byte) 0);
        assertEquals(0L, dm.readFromPreference("prl_enable"));
        assertEquals(-1L, dm.readFromPreference("prl_interval"));
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Once PRL is disabled, neither byte 2 nor byte 4 may open a screen or arm an alarm.
        modem(111, (byte) 2, (byte) 2);
        modem(111, (byte) 2, (byte) 4);
        assertNull(nextStarted());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
