/*
 * Handles a broadcast by logging it and queuing GeofenceConfigurationManager's configureGeofence
 * on a background thread.
 */
package com.belvotra.BelvoTra.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

// Reconfigures the geofence in the background after a device reboot.

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("INFO", "Device Reboot Broadcast Received!");
        context.getApplicationContext();

        // AsyncTask.execute queues the work on AsyncTask's serial executor, so onReceive returns
        // at once instead of blocking the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GeofenceConfigurationManager.getInstance().configureGeofence();
            }
        });
    }
}
