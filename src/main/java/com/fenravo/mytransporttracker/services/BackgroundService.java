package com.fenravo.mytransporttracker.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.receivers.PeriodicTaskReceiver;
import com.fenravo.mytransporttracker.utils.Utils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundService extends IntentService {
    private static final String TAG = BackgroundService.class.getSimpleName();
    PeriodicTaskReceiver mPeriodicTaskReceiver;
    private static final String INTENT_ACTION = "com.example.app.PERIODIC_TASK_HEART_BEAT";

    /**
     * On an "INTERNET_LOST" broadcast this tears down tracking: it clears the flag, cancels the
     * heartbeat alarm, resets the stored state and stops this service.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // we lost the internet; stop the ping process
            Utils.findTransport = false;
            // AlarmManager.cancel matches by Intent.filterEquals, so this intent must target
            // PeriodicTaskReceiver exactly as the scheduled alarm did. Extras are ignored for the
            // match.
            Intent i = new Intent(context.getApplicationContext(), PeriodicTaskReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            alarm.cancel(pIntent);
            mPeriodicTaskReceiver.stopPeriodicTaskHeartBeat(BackgroundService.this);


            // Writes the same "default" keys that Utils.scheduleAlarm sets, using -1 and "" to
            // mean no reminder.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("findTransport", false);
            editor.putInt("RouteId", -1);
            editor.putString("StopCode", "");
            editor.putString("Type", "");
            editor.putString("StopName", "");
            editor.putInt("minutes", -1);
            editor.apply();

            Intent serviceIntent = new Intent(getApplicationContext(), BackgroundService.class);
            stopService(serviceIntent);
            // Registered in onHandleIntent on the application context, which outlives this service.
            context.getApplicationContext().unregisterReceiver(this);
        }
    };


    public BackgroundService() {
        super("name");

        mPeriodicTaskReceiver = new PeriodicTaskReceiver();

    }

    @Override
    public void onDestroy() {
        // The receiver stays registered after the service ends and unregisters itself on
        // "INTERNET_LOST".
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final LTTApplication myApplication = (LTTApplication) getApplicationContext();
        // listen for connection loss, then restart the periodic task
        getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter("INTERNET_LOST"));
        // When this returns and no intents are queued, IntentService stops itself; the receiver,
        // registered on the application context, keeps listening.
        mPeriodicTaskReceiver.restartPeriodicTaskHeartBeat(this, myApplication, intent);
    }
}
