/*
 * Drives SyncmlService the way the modem and bound clients do. DM tree set and get requests are
 * answered through replies read back by id, each ISyncmlService call sends one modem command, and
 * modem frames come back as calls on a registered ISyncmlServiceDMCallback. Harness supplies the
 * app, the phone and the helpers: modem() feeds a frame under an id, command(id) and sent() read
 * back what the app sent, and advance() and idle() move the clock and run the looper. Recorder
 * turns each callback into a string, so that the order and the arguments can be compared in one
 * assertion.
 */
package com.samsung.client;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.samsungframeworks.internal.SprintExtension;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 11 and 12 of JOBS.md: DM tree values for the modem and the service API. */
public class ServiceApiTest extends Harness {

    /** A callback that writes down each call it gets. */
    static class Recorder extends ISyncmlServiceDMCallback.Stub {
        /**
         * Filled in call order, so a test can check both which callbacks ran and in what sequence.
         */
        final List<String> calls = new ArrayList<String>();
        public void app_session_prog_cb(int s, int e, int u) { calls.add("prog " + s + " " + e + " " + u); }
        /**
         * Only total and current are written down; the id argument is left out of the string.
         */
        public void fumo_dl_progress(int id, int total, int current) { calls.add("dl " + total + " " + current); }
        public void fumo_update_fw(int id, String uri) { calls.add("update " + id + " " + uri); }
        public void set_instance_id(int id) { calls.add("instance " + id); }
        public void fumo_pending_response(int id) { calls.add("pending " + id); }
        public void device_reboot() { calls.add("reboot"); }
        public void at_omadm_commands(byte[] cmd) { calls.add("at " + Arrays.toString(cmd)); }
        public void ipc_layer_unavailable() { calls.add("ipc"); }
        public void send_status() { calls.add("status"); }
        public void san_auth_err() { calls.add("auth"); }
        public void wimaxProcessRilResponse(byte id, byte[] data, int len) { calls.add("wimax " + id + " " + len); }
    }

    /**
     * Registers through the bound service, so frames the service handles from now on reach this
     * recorder.
     */
    private Recorder register() throws RemoteException {
        Recorder recorder = new Recorder();
        DMApp.getSyncmlService().registerDMCallback(recorder);
        return recorder;
    }

    /** A DM tree request as the modem sends it: a byte, the path's length and path, the data's. */
    private static byte[] request(String path, String value) {
        byte[] p = path.getBytes();
        byte[] v = value.getBytes();
        // Layout: bytes 0 and 1 are zero, byte 2 is the path length, then the path, a zero byte at
        // 3 + path length, the data length at 4 + path length, and then the data. For path "ab"
        // and value "x" this gives {0,0,2,'a','b',0,1,'x'}, which is 5 + 2 + 1 = 8 bytes.
        byte[] r = new byte[5 + p.length + v.length];
        r[2] = (byte) p.length;
        System.arraycopy(p, 0, r, 3, p.length);
        r[4 + p.length] = (byte) v.length;
        System.arraycopy(v, 0, r, 5 + p.length, v.length);
        return r;
    }

    private String lastReply(int id) {
        List<Object[]> replies = command(id);
        // The data field (index 2) of the newest command sent under id; it throws if nothing was
        // sent under that id.
        return (String) replies.get(replies.size() - 1)[2];
    }

    @Test
    public void treeValuesAreWrittenThenReadBack() {
        // One leaf from each of three subtrees; each is set with request -125 and then read back
        // with -126.
        String[][] leaves = { { "./DSS/ServerUrl", "http://dm" }, { "./OEM/Update/Interval", "90" },
                { "./Con/GPS/PriIpAddr", "10.1.1.1" } };
        for (String[] leaf : leaves) {
            modem(-125, request(leaf[0], leaf[1]));
            // The set reply under id 41 is fixed: the eight-digit prefix 0x0a counts the hex chars
            // that follow, "00c8" (200), "0001" and "00".
            assertEquals("0000000a00c8000100", lastReply(41));
            modem(-126, request(leaf[0], ""));
            int n = leaf[1].length();
            // The read reply under id 40 uses the same scheme. For "90", n is 2, so the prefix is
            // (4+2)*2 = 12 = 0000000c, followed by 00c8, then 0002, then 3930, the hex of the
            // value's bytes.
            assertEquals(String.format("%08x00c8%04x", (4 + n) * 2, n) + hex(leaf[1].getBytes()), lastReply(40));
        }
        // The URL written through the tree lands in SprintExtension value 402.
        assertEquals("http://dm", new SprintExtension(app).getString(402));
    }

    @Test
    public void unknownSubtreeIsAnswered500UnderItsOwnId() {
        modem(-126, request("./DSS/ProxyIP", ""));
        modem(-126, request("./XYZ/Leaf", ""));
        // A known subtree is read first, then an unknown one. The unknown one is answered with
        // status 500 (01f4), sent under the request's own id, -126 or 120, and not under the read
        // reply id 40.
        assertEquals("0000000a01f4000100", lastReply(-126));
        modem(120, request("./XYZ/Leaf", ""));
        assertEquals("0000000a01f4000100", lastReply(120));
    }

    @Test
    public void shortOrOverlongRequestsGiveNoPathOrData() {
        GenericExternalHandler handler = new GenericExternalHandler();
        // getUri takes the length from byte 2 and gives "" when fewer path bytes follow. getData
        // takes its length from byte 4 + path length and gives an empty array when that byte or
        // the data is missing; for example, length 3 with only 'x' after it.
        assertEquals("", handler.getUri(new byte[] { 0, 0 }));
        assertEquals("", handler.getUri(new byte[] { 0, 0, 5, 'a', 'b' }));
        assertEquals("ab", handler.getUri(new byte[] { 0, 0, 2, 'a', 'b' }));
        assertEquals(0, handler.getData(new byte[] { 0, 0, 2, 'a', 'b', 0 }).length);
        assertEquals(0, handler.getData(new byte[] { 0, 0, 1, 'a', 0, 3, 'x' }).length);
        assertArrayEquals("xy".getBytes(), handler.getData(new byte[] { 0, 0, 1, 'a', 0, 2, 'x', 'y' }));
    }

    @Test
    public void eachServiceCallSendsItsModemCommand() throws RemoteException {
        ISyncmlService service = DMApp.getSyncmlService();
        // Every modem-bound service method is called in a row; setupDMSession and startDMSession
        // accept null arguments here.
        service.setupDMSession(null, null);
        service.startDMSession(3, 0, null);
        service.stopDMSession(258, 0);
        service.shutdownDMSession(7);
        service.fumoRun(1);
        service.cancelDownload(1);
        service.updateFw(1);
        service.fumoAbort();
        service.sendNIAmessage(new byte[] { 1, (byte) 0xab });
        service.resetRadio();
        service.fumo_pending_check();
        service.wimaxSendResponse(33, "beef", "\0");
        service.sendNIAmessage(new byte[64]);
        assertEquals(1, sent("SetupSession", 0).size());
        assertEquals("org.openmobilealliance.dm.prlupdate.userrequest", sent("ClientStartSession", 3).get(0)[2]);
        // stopDMSession(258, 0) goes out under id 1 with the first argument as eight hex digits
        // (0x102 is 258); shutdownDMSession(7) goes out the same way under id 2.
        assertEquals("00000102", command(1).get(0)[2]);
        assertEquals("00000007", command(2).get(0)[2]);
        assertEquals("01ab", command(12).get(0)[2]);
        assertEquals("\u0080", command(12).get(1)[3]);
        // wimaxSendResponse sends its second argument as the data under the id it is given, 33.
        assertEquals("beef", command(33).get(0)[2]);
        for (int id : new int[] { 4, 10, 7, 5, 11, 14 }) {
            // Calls without a payload send one char whose code is the command id, in call order:
            // fumoRun 4, cancelDownload 10, updateFw 7, fumoAbort 5, resetRadio 11,
            // fumo_pending_check 14.
            assertEquals(String.valueOf((char) id), command(id).get(0)[2]);
        }
        // These calls do not mark the resources as cleaned.
        assertFalse(service.areResourcesCleaned());
    }

    @Test
    public void eachModemFrameReachesTheCallbacks() throws RemoteException {
        Recorder recorder = register();
        // Frame 101's four bytes are read big-endian: 0,0,1,2 is 0x0102, which is 258.
        modem(101, (byte) 0, (byte) 0, (byte) 1, (byte) 2);
        modem(102, (byte) 5, (byte) 0, (byte) 8);
        // Frame 103 carries two big-endian ints, passed on in frame order as 3 then 9.
        modem(103, (byte) 0, (byte) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 9);
        modem(104, "new".getBytes());
        modem(106);
        modem(107, (byte) 1);
        modem(108);
        modem(111, (byte) 9, (byte) 9);
        modem(112);
        // Frame 104's bytes become the text argument with id 0, 107's byte becomes the pending id,
        // 111's bytes are passed as the AT command, and 106, 108 and 112 carry no data.
        assertEquals(Arrays.asList("instance 258", "prog 5 0 8", "dl 3 9", "update 0 new", "status",
                "pending 1", "reboot", "at [9, 9]", "auth"), recorder.calls);
    }

    @Test
    public void hungSessionEndsWithErrorAfterThreeMinutes() throws RemoteException {
        Recorder recorder = register();
        DMApp.getSyncmlService().startDMSession(2, 0, null);
        // startDMSession arms a 180 s timer. At 179 s nothing is reported; at 180 s the service
        // reports progress 7 with error 8 and 0.
        advance(179000);
        assertTrue(recorder.calls.isEmpty());
        advance(1000);
        assertEquals(Arrays.asList("prog 7 8 0"), recorder.calls);
    }

    @Test
    public void ipcUnavailableIsReportedOnceUntilTheModemAnswers() throws RemoteException {
        Recorder recorder = register();
        ISyncmlService service = DMApp.getSyncmlService();
        phone.ipcUnavailable = true;
        // While ipcUnavailable is set, every request fails. Two failing calls give one ipc
        // callback, a call that succeeds allows the report again, and the next failure gives a
        // second one.
        service.resetRadio();
        service.resetRadio();
        idle();
        assertEquals(Arrays.asList("ipc"), recorder.calls);
        phone.ipcUnavailable = false;
        service.resetRadio();
        phone.ipcUnavailable = true;
        service.resetRadio();
        idle();
        assertEquals(Arrays.asList("ipc", "ipc"), recorder.calls);
    }

    @Test
    public void batteryIsLowAtThirteenPercentAndNotAbove() throws RemoteException {
        // 13 of 100 counts as low and 14 does not; the broadcast must be delivered by idle()
        // before the service is asked.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 13).putExtra("scale", 100));
        idle();
        assertTrue(DMApp.getSyncmlService().isBatteryLow());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 14).putExtra("scale", 100));
        idle();
        assertFalse(DMApp.getSyncmlService().isBatteryLow());
    }

    @Test
    public void regHfaSetsTheCheckFlagAndServiceStartClearsIt() {
        // Starting the REG_HFA action sets check to 1 in the STATES preferences, and starting the
        // service's own action then sets it back to 0.
        app.startService(new Intent("com.sprint.samsung.OMADMExtension.REG_HFA"));
        idle();
        assertEquals(1, app.getSharedPreferences("STATES", Context.MODE_PRIVATE).getInt("check", 0));
        app.startService(new Intent("com.samsung.client.SYNCML_SERVICE"));
        idle();
        assertEquals(0, app.getSharedPreferences("STATES", Context.MODE_PRIVATE).getInt("check", 0));
    }
}
