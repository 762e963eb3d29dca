/*
 * Relays an alarm broadcast to MyTestService by copying the RouteId, StopCode, Type and StopName
 * extras unchanged into a new service intent.
 */
package com.fenravo.mytransporttracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenravo.mytransporttracker.services.MyTestService;

public class MyAlarmReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pass the alarm's extras on to MyTestService.
        int route = intent.getIntExtra("RouteId", -1);
        String stopCode = intent.getStringExtra("StopCode");
        String type = intent.getStringExtra("Type");
        String stopName = intent.getStringExtra("StopName");

        // A missing RouteId arrives here as -1 and a missing string as null, and both are passed
        // on as they are; startService either creates the service or delivers the intent to the
        // running instance.
        Intent i = new Intent(context, MyTestService.class);
        i.putExtra("RouteId", route);
        i.putExtra("StopCode", stopCode);
        i.putExtra("Type", type);
        i.putExtra("StopName", stopName);

        context.startService(i);
    }
}
