/*
 * Receives a broadcast and only writes an info log line; the intent and its extras are ignored.
 */
package com.talsaria.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LeftTimeBroadcastReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("purchaseproduct", "onReceive ");
    }
}
