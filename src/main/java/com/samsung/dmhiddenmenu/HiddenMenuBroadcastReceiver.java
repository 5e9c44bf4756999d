/*
 * Receives broadcasts and only logs each intent it gets, doing nothing else.
 */
package com.samsung.dmhiddenmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HiddenMenuBroadcastReceiver extends BroadcastReceiver
{
    // Only logs the received intent.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("HiddenMenuBroadcastReceiver_OMADM", "onReceive "+intent);
    }
}
