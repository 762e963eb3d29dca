/*
 * Turns a start request into a periodic background job and tears it down when an "INTERNET_LOST"
 * broadcast arrives. onStartCommand registers the receiver and, when an intent is present,
 * schedules a 15-minute android-job request tagged "job_demo" that carries the route, stop, type,
 * stop name and minutes. The receiver clears the static flag, cancels the PeriodicTaskReceiver
 * alarm and heartbeat, resets the stored preferences and cancels every android-job job. It then
 * stops the service, and onDestroy unregisters the receiver.
 */
package com.fenravo.mytransporttracker.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.fenravo.mytransporttracker.receivers.PeriodicTaskReceiver;
import com.fenravo.mytransporttracker.utils.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Background Service
 */
public class MyService extends Service {

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // we lost the internet; stop the ping process
            Utils.findTransport = false;
            Intent i = new Intent(context.getApplicationContext(), PeriodicTaskReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarm.cancel(pIntent);
            // The polling alarm was set with PeriodicTaskReceiver's action, which cancel matches on.
            new PeriodicTaskReceiver().stopPeriodicTaskHeartBeat(context);

            // Writes the same keys that Utils.scheduleAlarm stores, reset to -1 or empty strings,
            // so a later reader finds no pending reminder.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("findTransport", false);
            editor.putInt("RouteId", -1);
            editor.putString("StopCode", "");
            editor.putString("Type", "");
            editor.putString("StopName", "");
            editor.putInt("minutes", -1);
            editor.apply();

            // cancelAll removes every scheduled android-job job, not just the one tagged
            // "job_demo".
            JobManager mJobManager = JobManager.instance();
            mJobManager.cancelAll();

            // stopSelf leads to onDestroy, which unregisters this receiver.
            stopSelf();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        registerReceiver(broadcastReceiver, new IntentFilter("INTERNET_LOST"));
        // The intent can be null when the system recreates the sticky service. In that case only
        // the receiver is registered and no job is scheduled.
        if (intent != null) {
            int routeId = intent.getIntExtra("RouteId", -1);
            String stopCode = intent.getStringExtra("StopCode");
            String type = intent.getStringExtra("Type");
            int minutes = intent.getIntExtra("minutes", -1);

            // Missing extras fall back to -1 for the numbers and null for the strings, and they
            // are copied into the job unchanged.
            PersistableBundleCompat extras = new PersistableBundleCompat();
            extras.putInt("RouteId",routeId);
            extras.putString("StopCode",stopCode);
            extras.putString("Type",type);
            extras.putInt("minutes",minutes);
            extras.putString("StopName",intent.getStringExtra("StopName"));

            // android-job persists every job, so it survives a reboot; it runs only while a network
            // is connected. Each start command schedules another job request.
            new JobRequest.Builder("job_demo")
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setExtras(extras)
                    .build()
                    .schedule();


        }
        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // without promising that onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

}
