/*
 * Stand-in for the device's radio interface (com.android.internal.telephony.Phone with the modem's
 * OMA DM calls). The modem is a device and is not rebuilt here: this class only keeps every request
 * that the app sends, in order, for whoever plays the modem (a test, a run) to read, completes each
 * request's Message, and hands on the frames that the one playing the modem sends unasked.
 * It makes up no reply of its own.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.RegistrantList;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Phone {

    /** One request sent to the modem: the call's name and its arguments, Message left out. */
    public static class Request {
        public final String call;
        public final Object[] args;

        Request(String call, Object[] args) {
            this.call = call;
            this.args = args;
        }
    }

    /** Every request, in the order the app sent it. */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();

    /** The bytes the modem answers to invokeOemRilRequestRaw with; null for no answer. */
    public volatile byte[] oemRawResponse = null;

    /** Set while the modem's IPC layer is down: each request then completes with an exception. */
    public volatile boolean ipcUnavailable = false;

    private final RegistrantList mOmaDmSendDataRegistrants = new RegistrantList();

    Phone() {
    }

    public void OmaDmSendData(int id, int ver, String data, String len, Message onComplete) {
        request(onComplete, null, "OmaDmSendData", id, ver, data, len);
    }

    public void SetupSession(int a, int b, int c, int d, int e, String f, String g, int h, String i,
            Message onComplete) {
        request(onComplete, null, "SetupSession", a, b, c, d, e, f, g, h, i);
    }

    public void ClientStartSession(int type, String a, String b, String c, String d, String e,
            String f, String g, Message onComplete) {
        request(onComplete, null, "ClientStartSession", type, a, b, c, d, e, f, g);
    }

    public void invokeOemRilRequestRaw(byte[] data, Message onComplete) {
        // Completes at once with the preset oemRawResponse, whereas the device's Phone passes the
        // bytes to the radio and completes the Message later with the radio's reply.
        request(onComplete, oemRawResponse, "invokeOemRilRequestRaw", data);
    }

    public void registerForOmaDmSendData(Handler h, int what, Object obj) {
        mOmaDmSendDataRegistrants.addUnique(h, what, obj);
    }

    public void unregisterForOmaDmSendData(Handler h) {
        mOmaDmSendDataRegistrants.remove(h);
    }

    /** Hands a frame that the modem sends unasked to every registered handler. */
    public void sendOmaDmData(byte[] frame) {
        mOmaDmSendDataRegistrants.notifyRegistrants(new AsyncResult(null, frame, null));
    }

    private void request(Message onComplete, Object result, String call, Object... args) {
        requests.add(new Request(call, args));
        if (onComplete == null) {
            return;
        }
        if (ipcUnavailable) {
            AsyncResult.forMessage(onComplete, null, new IOException("OMA DM IPC unavailable"));
        } else {
            AsyncResult.forMessage(onComplete, result, null);
        }
        onComplete.sendToTarget();
    }
}
