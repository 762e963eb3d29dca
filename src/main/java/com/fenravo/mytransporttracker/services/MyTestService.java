/*
 * Checks one stop's live arrivals and posts a notification when the chosen route is about to
 * arrive. Each handled intent carries the route id, stop code, stop name and service type. The
 * request goes to a URL built from ServiceGenerator.apiBaseUrl() and the type, with the stop code
 * as the "code" query parameter. The response body is unwrapped into a JSON array and parsed with
 * Gson into TransportRK items. The first item on the route whose arrival falls within a minute of
 * Utils.minutes produces a single notification. Nothing happens while Utils.findTransport is
 * false.
 */
package com.fenravo.mytransporttracker.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.ResponseHandler;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.fenravo.mytransporttracker.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class MyTestService extends IntentService {
    /**
     * Set in onCreate and read inside the response handler to build and post the notification.
     */
    private Context context;

    public MyTestService() {
        super("test-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */


    @Override
    protected void onHandleIntent(Intent intent) {
        // Utils.findTransport lives only in process memory. Utils.scheduleAlarm sets it and the
        // connection-loss receiver clears it, so a fresh process skips the query until it is set
        // again.
        if (Utils.findTransport) {
            // A missing RouteId gives -1, which suppresses every notification further down.
            final int route = intent.getIntExtra("RouteId", -1);

            final String stopCode = intent.getStringExtra("StopCode");
            final String stopName = intent.getStringExtra("StopName");
            final String type = intent.getStringExtra("Type");
            String mUrlString = ServiceGenerator.apiBaseUrl() + type + "/SM.WebApi/api/stops/";
            final Gson gson = new Gson();
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>() {{
                add(new Pair<>("code", stopCode));
            }};

            Fuel.INSTANCE.get(mUrlString, params).responseString(new ResponseHandler<String>() {
                @Override
                public void success(Request request, Response response, String s) {
                    Type collectionType = new TypeToken<List<TransportRK>>() {
                    }.getType();
                    // These three steps turn an escaped, quoted body into a bare JSON array. This
                    // line removes every sequence of three backslashes followed by a quote, the
                    // next drops the first and last characters, and the one after strips every
                    // remaining backslash. A body shorter than two characters makes substring
                    // throw.
                    s = s.replaceAll("\\\\\\\\\\\\\"", "");
                    s = s.substring(1, s.length() - 1);
                    s = s.replaceAll("\\\\", "");

                    // Each element becomes a TransportRK. Its RouteId is compared with the
                    // requested route, and its TimeToPoint is read as seconds.
                    List<TransportRK> transportRKList = gson.fromJson(s, collectionType);

                    if (!transportRKList.isEmpty() && route != -1) {
                        for (TransportRK tr : transportRKList) {
                            if (tr.RouteId == route) {
                                // The window uses the static Utils.minutes, not the intent's
                                // minutes extra, and both bounds are exclusive. With the default 5
                                // it accepts TimeToPoint strictly between 240 and 360 seconds.
                                if (tr.TimeToPoint < (Utils.minutes + 1) * 60 && tr.TimeToPoint > (Utils.minutes - 1) * 60) {

                                    int color = ContextCompat.getColor(context, R.color.primary);

                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(context)
                                                    .setSmallIcon(R.drawable.ic_bus_notif_icon)
                                                    .setContentTitle(tr.RouteName)
                                                    .setColor(color)
                                                    .setContentText("приїде за " + tr.TimeToPoint / 60 + " хв.");

                                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    mBuilder.setSound(alarmSound);

                                    // The lights blink 400 ms on and 400 ms off.
                                    mBuilder.setLights(ContextCompat.getColor(context, R.color.deep_purple_900), 400, 400);
                                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                                    Intent cancelIntent = new Intent("YES_ACTION");

                                    // Request code 543211 with FLAG_ONE_SHOT makes the
                                    // PendingIntent behind the Cancel action usable only once.
                                    PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 543211, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
                                    cancelIntent.setAction("cancel");

                                    mBuilder.addAction(R.drawable.ic_close_white_24dp, "Cancel", pIntent);

                                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                    // The expanded inbox view shows three lines: the route name,
                                    // the stop name and the minutes until arrival.
                                    String[] events = new String[3];
                                    events[0] = tr.RouteName;
                                    events[1] = ("приїде на зупинку " + stopName);
                                    events[2] = "через " + tr.TimeToPoint / 60 + "хв.";

                                    inboxStyle.setBigContentTitle("Увага");
                                    for (String anEvent : events) {
                                        inboxStyle.addLine(anEvent);
                                    }
                                    mBuilder.setStyle(inboxStyle);
                                    Intent resultIntent = new Intent(context, MainActivity.class);

                                    // The back stack built from MainActivity's declared parent
                                    // makes Back from the opened activity behave as if the user
                                    // had navigated there.
                                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                    stackBuilder.addParentStack(MainActivity.class);
                                    stackBuilder.addNextIntent(resultIntent);
                                    mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

                                    NotificationManager mNotificationManager =
                                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                    // A fixed id means each new alert replaces the previous one
                                    // instead of stacking.
                                    int mNotificationId = 1;
                                    // Builds the notification and issues it.
                                    mNotificationManager.notify(mNotificationId, mBuilder.build());
                                    // only the first matching arrival is notified
                                    return;
                                }
                            }
                        }
                    }
                }


                // On a failed request nothing is shown.
                @Override
                public void failure(Request request, Response response, FuelError fuelError) {

                }
            });
        }
    }
}
