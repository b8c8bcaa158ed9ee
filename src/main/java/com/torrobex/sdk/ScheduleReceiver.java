package com.torrobex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.sdk.controller.AdSdk;

/**
 * Target of the SDK's background-fetch alarm: asks the SDK to run a background fetch.
 */
public class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AdSdk.getInstance(context.getApplicationContext()).sendBackgroundFetch();
    }
}
