/*
 * Makes every receiver registered through the two-argument registerReceiver non-exported on API 26
 * and later. Older versions register it unchanged, and because the method is final, subclasses
 * cannot change this.
 */
package com.cyratia.share.compat;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class Activity extends android.app.Activity {

    @Override
    public final Intent registerReceiver (BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else
            return super.registerReceiver(receiver, filter);
    }

}
