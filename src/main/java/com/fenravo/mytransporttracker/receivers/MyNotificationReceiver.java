/*
 * Ends an active arrival watch. It removes the notification, clears the saved search in the
 * "default" preferences, stops BackgroundService and broadcasts INTERNET_LOST.
 */
package com.fenravo.mytransporttracker.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenravo.mytransporttracker.services.BackgroundService;

public class MyNotificationReceiver extends BroadcastReceiver {

    public MyNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 1 is the ID under which PeriodicTaskReceiver posts its ongoing arrival notification,
        // which the user cannot swipe away.
        notificationManager.cancel(1);

        SharedPreferences preference = context.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        // With findTransport set to false, PeriodicTaskReceiver ignores later alarm ticks. The
        // reset values match the defaults that restartPeriodicTaskHeartBeat reads when it has no
        // intent.
        edit.putBoolean("findTransport", false);
        edit.putInt("RouteId", -1);
        edit.putString("StopCode", "");
        edit.putString("Type", "");
        edit.putString("StopName", "");
        edit.putInt("minutes", -1);
        // apply writes to disk asynchronously, but the in-memory values change at once, so a tick
        // that follows already sees the cleared flag.
        edit.apply();

        Intent serviceIntent = new Intent(context.getApplicationContext(), BackgroundService.class);
        context.stopService(serviceIntent);

        // Broadcast the Intent with our system Context.
        context.getApplicationContext().sendBroadcast(new Intent("INTERNET_LOST"));
    }
}
