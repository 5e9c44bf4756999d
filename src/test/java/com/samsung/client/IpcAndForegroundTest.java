/*
 * Covers two jobs. The first is how UserTouch, shown while an NIA session waits, hands over to the
 * next screen after a touch or a screen-on. The second is whether the callback interface and the
 * session parameter classes keep their values through real binder and Parcel marshalling. The
 * waitingNia helper sets the app state that decides the following screen before building the
 * activity: 3 leads to PRLUpdate and 2 to FirmwareUpdate.
 */
package com.samsung.client;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.samsung.fumo.FirmwareUpdate;
import com.samsung.prlupdate.PRLUpdate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 18 and 19 of JOBS.md: bringing the waiting NIA screen to the front, and the callback IPC. */
public class IpcAndForegroundTest extends Harness {

    private ActivityController<UserTouch> waitingNia(int appState) {
        // Both static fields are set before the activity is built, so they are in place for its
        // whole life; Harness resets them before the next test.
        DMApp.mAppState = appState;
        DMApp.NIAretries = 1;
        ActivityController<UserTouch> controller = Robolectric.buildActivity(UserTouch.class).setup();
        idle();
        return controller;
    }

    @Test
    public void touchFinishesWaitingScreenAndOpensPrlASecondLater() {
        UserTouch touch = waitingNia(3).get();
        long now = SystemClock.uptimeMillis();
        // A single down event is enough: the screen finishes at once, but the next activity is
        // only requested a second later, so nothing is started before advance(1000).
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(touch.isFinishing());
        assertNull(nextStarted());
        advance(1000);
        assertEquals(PRLUpdate.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void screenOnAfterScreenOffOpensWaitingFirmwareScreen() {
        ActivityController<UserTouch> controller = waitingNia(2);
        // A pause-stop-restart-resume cycle and a screen-on without a preceding screen-off must
        // leave the screen open; only screen off, then pause, then screen on makes it finish.
        controller.pause().stop().restart().resume();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(controller.get().isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        controller.pause();
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(controller.get().isFinishing());
        controller.stop();
        advance(1000);
        assertEquals(FirmwareUpdate.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void callbackCallsSurviveABinderTransaction() throws RemoteException {
        final ServiceApiTest.Recorder stub = new ServiceApiTest.Recorder();
        // Wrapping the recorder's transact in a plain Binder hides its local interface, so
        // asInterface must return a proxy that parcels each call and the stub must unparcel it.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        ISyncmlServiceDMCallback proxy = ISyncmlServiceDMCallback.Stub.asInterface(remote);
        assertFalse(proxy instanceof ISyncmlServiceDMCallback.Stub);
        proxy.app_session_prog_cb(5, 6, 7);
        proxy.fumo_dl_progress(1, 20, 30);
        proxy.fumo_update_fw(2, "fw");
        proxy.set_instance_id(9);
        proxy.fumo_pending_response(1);
        proxy.device_reboot();
        proxy.at_omadm_commands(new byte[] { 2, 4 });
        proxy.ipc_layer_unavailable();
        proxy.send_status();
        proxy.san_auth_err();
        proxy.wimaxProcessRilResponse((byte) 120, new byte[] { 1, 2, 3 }, 3);
        // The recorder logs each call as text, in order, with only some of its arguments:
        // fumo_dl_progress(1, 20, 30) is logged as dl 20 30, so the check covers only the values
        // the recorder keeps.
        assertEquals(Arrays.asList("prog 5 6 7", "dl 20 30", "update 2 fw", "instance 9", "pending 1",
                "reboot", "at [2, 4]", "ipc", "status", "auth", "wimax 120 3"), stub.calls);
    }

    @Test
    public void sessionParametersSurviveAParcel() {
        Tsldm_ses_opt_binder opt = new Tsldm_ses_opt_binder();
        opt.enc = 1;
        opt.ver = 2;
        opt.max_msg_sz = 6144;
        opt.max_obj_sz = 35840;
        opt.disp_name = "Device";
        opt.cookie = 5;
        Tsldm_start_parm_binder start = new Tsldm_start_parm_binder();
        start.type = 3;
        start.u = new Tsldm_ses_st();
        Parcel parcel = Parcel.obtain();
        opt.writeToParcel(parcel, 0);
        start.writeToParcel(parcel, 0);
        // Both objects share one parcel, so start2 reads back correctly only if opt's
        // createFromParcel consumes exactly what its writeToParcel wrote.
        parcel.setDataPosition(0);
        Tsldm_ses_opt_binder opt2 = Tsldm_ses_opt_binder.CREATOR.createFromParcel(parcel);
        Tsldm_start_parm_binder start2 = Tsldm_start_parm_binder.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList(1, 2, 6144, 35840, "Device", 5),
                Arrays.asList(opt2.enc, opt2.ver, opt2.max_msg_sz, opt2.max_obj_sz, opt2.disp_name, opt2.cookie));
        assertEquals(3, start2.type);
        // Only the type of the member u is checked, not its fields.
        assertTrue(start2.u instanceof Tsldm_ses_st);
        parcel.recycle();
    }
}
