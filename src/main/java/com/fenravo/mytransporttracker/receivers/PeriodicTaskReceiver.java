/*
 * Runs a once-a-minute arrival check for a saved stop search. When a vehicle of the chosen route
 * is about the requested number of minutes away, it raises an alert. restartPeriodicTaskHeartBeat
 * puts the route, stop and minutes into a repeating alarm aimed at this receiver. On each tick,
 * onReceive goes on only while the findTransport preference is true, and doPeriodicTask then
 * queries RetrofitNetworkClass and posts notification 1. stopPeriodicTaskHeartBeat cancels the
 * alarm.
 */
package com.fenravo.mytransporttracker.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.RetrofitNetworkClass;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.TransportRK;

import java.util.List;

public class PeriodicTaskReceiver extends BroadcastReceiver {

    /**
     * Restart and stop both use this action, so they build equal Intents; AlarmManager.cancel
     * matches on action, component and request code and ignores extras.
     */
    private static final String INTENT_ACTION = "com.example.app.PERIODIC_TASK_HEART_BEAT";
    private static final String TAG = "PeriodicTaskReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        LTTApplication myApplication = (LTTApplication) context.getApplicationContext();

        SharedPreferences preference = context.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        boolean isFind = preference.getBoolean("findTransport", false);

        // The flag is read on every tick, so clearing it silences alerts even while the alarm
        // keeps firing.
        if (isFind) {
            doPeriodicTask(context, myApplication, intent);
        }
    }

    private void doPeriodicTask(final Context context, LTTApplication myApplication, final Intent intent) {

        final int route = intent.getIntExtra("RouteId", -1);
        final String stopCode = intent.getStringExtra("StopCode");
        final String stopName = intent.getStringExtra("StopName");
        final int minutes = intent.getIntExtra("minutes", -1);
        String type = intent.getStringExtra("Type");

        RetrofitNetworkClass.getInstance().getStopTransport(LTTApplication.getmContext(), route, stopCode, stopName, new RetrofitNetworkClass.GetStopTransportInterface() {
            @Override
            public void OnSuccess(int id, String name, List<TransportRK> transports) {

                // A route of -1 means no route was supplied, so no notification is posted.
                if (!transports.isEmpty() && route != -1) {
                    // Notify only for the first vehicle of the route arriving in about the wanted minutes
                    for (TransportRK tr : transports) {
                        // The window lies strictly between minutes-1 and minutes+1 minutes, in
                        // seconds. For minutes 5 it accepts TimeToPoint values from 241 to 359,
                        // and the text shows TimeToPoint / 60 rounded down, so 359 reads as 5.
                        if (tr.RouteId == route && (tr.TimeToPoint < (minutes + 1) * 60 && tr.TimeToPoint > (minutes - 1) * 60)) {

                            int color = ContextCompat.getColor(context, R.color.primary);

                            // The notification is ongoing, so the user cannot swipe it away; it
                            // stays until ID 1 is cancelled.
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setSmallIcon(R.drawable.ic_bus_notif_icon)
                                            .setContentTitle(tr.RouteName)
                                            .setColor(color)
                                            .setOngoing(true)
                                            .setContentText("прийде за " + tr.TimeToPoint / 60 + " хв.");


                            //Sound, lights and priority
                            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            // Uses the default alarm tone rather than the notification tone, and
                            // maximum priority ranks the alert above other notifications.
                            mBuilder.setSound(alarmSound);
                            mBuilder.setLights(ContextCompat.getColor(context, R.color.deep_purple_900), 400, 400);
                            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                            //Define cancel button action
                            Intent cancelIntent = new Intent("YES_ACTION");
                            // Pressing Cancel sends a broadcast with the action YES_ACTION, and
                            // FLAG_ONE_SHOT lets this PendingIntent fire only once.
                            final PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 543211, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
                            cancelIntent.setAction("cancel");
                            mBuilder.addAction(R.drawable.ic_close_white_24dp, "Cancel", pIntent);

                            //Text in notification
                            String events[] = {tr.RouteName, "прийде на зупинку " + stopName, "через " + tr.TimeToPoint / 60 + "хв."};
                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle("Увага");
                            for (String event : events) {
                                inboxStyle.addLine(event);
                            }
                            mBuilder.setStyle(inboxStyle);

                            // Tapping the notification opens MainActivity on top of its declared
                            // parent activities, so Back follows the app's own hierarchy.
                            Intent resultIntent = new Intent(context, MainActivity.class);
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(MainActivity.class);

                            stackBuilder.addNextIntent(resultIntent);
                            mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Because the ID is fixed at 1, each tick's alert replaces the
                            // previous one instead of stacking.
                            mNotificationManager.notify(1, mBuilder.build());
                            // Stops at the first matching vehicle, so each tick builds at most one
                            // alert.
                            break;
                        }
                    }
                }
            }

            // A failed request posts nothing; the next tick repeats the request as long as the
            // alarm is still set.
            @Override
            public void onError() {
            }
        });
    }

    /**
     * Schedules or replaces the repeating alarm. It takes the search parameters from intent, or
     * from the saved preferences when intent is null.
     */
    public void restartPeriodicTaskHeartBeat(Context context, LTTApplication myApplication, Intent intent) {

        Intent alarmIntent = new Intent(context.getApplicationContext(), PeriodicTaskReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmIntent.setAction(INTENT_ACTION);

        int route;
        String stopCode;
        String type;
        String stopname;
        int minutes;

        // Without an intent, fall back to the saved search
        if (intent == null) {
            // Reads the same keys and defaults that MyNotificationReceiver writes when it resets
            // the search.
            SharedPreferences preference = context.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
            route = preference.getInt("RouteId", -1);
            stopCode = preference.getString("StopCode", "");
            type = preference.getString("Type", "");
            stopname = preference.getString("StopName", "");
            minutes = preference.getInt("minutes", -1);

        } else {
            route = intent.getIntExtra("RouteId", -1);
            stopCode = intent.getStringExtra("StopCode");
            type = intent.getStringExtra("Type");
            stopname = intent.getStringExtra("StopName");
            minutes = intent.getIntExtra("minutes", -1);
        }

        alarmIntent.putExtra("RouteId", route);
        alarmIntent.putExtra("StopCode", stopCode);
        alarmIntent.putExtra("Type", type);
        alarmIntent.putExtra("StopName", stopname);
        alarmIntent.putExtra("minutes", minutes);

        // FLAG_UPDATE_CURRENT puts the new extras into an existing matching PendingIntent, so a
        // restart with a different stop changes the alarm instead of keeping the old values.
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The first tick fires at once, then roughly every 60000 ms. Inexact repeating lets the
        // system batch ticks, and RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60, pendingIntent);
    }

    public void stopPeriodicTaskHeartBeat(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context.getApplicationContext(), PeriodicTaskReceiver.class);
        alarmIntent.setAction(INTENT_ACTION);
        // Rebuilt with the same component, action and request code 0, so it equals the scheduled
        // PendingIntent without needing the extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

}
