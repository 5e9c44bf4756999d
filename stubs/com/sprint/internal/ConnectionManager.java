/*
 * Stand-in for the device's switch of data profile (com.sprint.internal.ConnectionManager), part
 * of the phone's firmware and not served by any registry. One state is shared by every instance.
 * Asking for a profile makes it current and, as the old data connection drops, broadcasts
 * ANY_DATA_STATE DISCONNECTED on the main looper; release returns to the default profile.
 */
package com.sprint.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ConnectionManager {
    public static final int DEFAULT_PROFILE = 0;

    private static int sProfile = DEFAULT_PROFILE;

    private final Context mContext;

    public ConnectionManager(Context context) {
        mContext = context;
    }

    /** The data profile in use. */
    public int getDataProfile() {
        return sProfile;
    }

    public void requestDataProfile(int slot) {
        sProfile = slot;
        final Intent intent = new Intent("android.intent.action.ANY_DATA_STATE");
        intent.putExtra("state", "DISCONNECTED");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    public void release() {
        sProfile = DEFAULT_PROFILE;
    }
}
