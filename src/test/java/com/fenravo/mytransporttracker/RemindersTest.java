/*
 * Drives the app's arrival reminder under Robolectric, in the order Android would run it.
 * Utils.scheduleAlarm saves the search and starts MyService, after which one android-job job is
 * pending; running that job starts MyTestService, which asks the server for arrivals and posts
 * notification 1. On the polling path, BackgroundService sets a repeating alarm, and firing it
 * posts the notification with a Cancel action; MyAlarmReceiver then starts MyTestService again.
 * Helpers take the next started service from the shadow application, build and start it, and wait
 * through TestSupport.waitFor, which keeps running the main looper. Other tests cover
 * INTERNET_LOST, the minute window of a reminder, and TestIntentService storing stops in Realm.
 */
package com.fenravo.mytransporttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.Stop;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.fenravo.mytransporttracker.receivers.MyAlarmReceiver;
import com.fenravo.mytransporttracker.receivers.PeriodicTaskReceiver;
import com.fenravo.mytransporttracker.server.SimpleRideServer;
import com.fenravo.mytransporttracker.services.BackgroundService;
import com.fenravo.mytransporttracker.services.MyService;
import com.fenravo.mytransporttracker.services.MyTestService;
import com.fenravo.mytransporttracker.services.TestIntentService;
import com.fenravo.mytransporttracker.utils.Utils;
import com.github.kittinunf.fuel.core.FuelManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The arrival reminder, the alarm-driven polling, its Cancel action, TestIntentService. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evernote.android.job", shadows = RemindersTest.ShadowJobStorage.class)
public class RemindersTest {
    /**
     * The current test's Application. setUp replaces it, then runs its onCreate again once
     * android-job's JobManager has been destroyed.
     */
    private Application app;

    /** android-job's store of job requests, kept in memory: Robolectric has no SQLite on Linux Arm. */
    @Implements(className = "com.evernote.android.job.JobStorage", isInAndroidSdk = false)
    public static class ShadowJobStorage {
        /**
         * Keyed by job id. A put with an id already present replaces the earlier request, and
         * remove drops a request by its id alone.
         */
        private final Map<Integer, JobRequest> requests = new ConcurrentHashMap<>();
        /**
         * Hands out ids counting up from 1 for this storage. Ids are not reused after remove.
         */
        private final AtomicInteger lastId = new AtomicInteger();

        /**
         * Takes the place of the constructor that receives a database path, so no database is
         * opened and the two fields above are the whole store.
         */
        @Implementation
        protected void __constructor__(Context context, String databasePath) {
        }

        @Implementation
        public void put(JobRequest request) {
            requests.put(request.getJobId(), request);
        }

        /**
         * Does nothing, so the store sees changes only through the JobRequest objects already put
         * in the map.
         */
        @Implementation
        public void update(JobRequest request, ContentValues values) {
        }

        @Implementation
        public JobRequest get(int id) {
            // Null for an id that was never put or has been removed.
            return requests.get(id);
        }

        @Implementation
        public Set<JobRequest> getAllJobRequests(String tag, boolean includeStarted) {
            // A null tag matches every request, and any other tag is compared with equals. Started
            // requests are dropped unless includeStarted is set; isStarted is called by
            // reflection. Example: with tag "x" and includeStarted false, a started request tagged
            // "x" is left out.
            return requests.values().stream().filter(r -> (tag == null || tag.equals(r.getTag()))
                    && (includeStarted || !(boolean) ReflectionHelpers.callInstanceMethod(r, "isStarted"))).collect(Collectors.toSet());
        }

        @Implementation
        public void remove(JobRequest request) {
            requests.remove(request.getJobId());
        }

        @Implementation
        public int nextJobId() {
            // The first call returns 1, the second 2.
            return lastId.incrementAndGet();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs first, so that ltt.server is set and the shared lists and Utils.findTransport are
        // cleared before the Application is created again.
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // JobManager.instance() and its proxies outlive the Application of an earlier test in this
        // sandbox: android-job's own destroy() drops them, and this test's Application makes anew.
        Method destroy = JobManager.class.getDeclaredMethod("destroy");
        // destroy is looked up by reflection; setAccessible lets invoke pass Java's access checks.
        destroy.setAccessible(true);
        destroy.invoke(JobManager.instance());
        // Runs after destroy, so whatever onCreate sets up is built for this test's Application.
        app.onCreate();
    }

    @After
    public void tearDown() {
        // Several tests assign the static Utils.minutes, so it is put back to 5 here, or the value
        // would carry into the next test.
        Utils.minutes = 5;
    }

    /** The stop's arrivals, asked of the server as the app asks. */
    static List<TransportRK> arrivals(String stopCode) throws Exception {
        // The same stops query the app sends, built on the ltt.server base URL that setUp or a
        // test has set.
        try (InputStream in = new URL(System.getProperty("ltt.server") + "LAD/SM.WebApi/api/stops/?code=" + stopCode).openStream()) {
            Gson gson = new Gson();
            // The body is a JSON string whose content is itself JSON, so Gson parses twice: first
            // to a String, then to the list.
            String json = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), String.class);
            return gson.fromJson(json, new TypeToken<List<TransportRK>>() { }.getType());
        }
    }

    /** A live arrival: the nearest vehicle of a route at a stop, 2 to 9 minutes away, not at a minute's turn. */
    static Object[] liveArrival() throws Exception {
        // Stops are tried in this order and the first fitting arrival wins. If none fits at any
        // stop, the AssertionError below ends the test.
        for (String stop : "101 102 103 104 105 106 107 201 202 203 204 301 302 303 304 401 402 403 601 602 603 701 702 703 704 801 802 803".split(" ")) {
            // A route already in the set makes add return false, so only the first listed arrival
            // of each route is considered at a stop.
            Set<Integer> routes = new HashSet<>();
            for (TransportRK tr : arrivals(stop)) {
                // TimeToPoint is in seconds, so 120 to 599 is 2 to 9 minutes, and % 60 >= 10 keeps
                // at least 10 s past a minute's turn. Example: 250 s passes (250 % 60 = 10), 245 s
                // fails (5), and 605 s fails the range.
                if (routes.add(tr.RouteId) && tr.TimeToPoint >= 120 && tr.TimeToPoint < 600 && tr.TimeToPoint % 60 >= 10) {
                    return new Object[] {stop, tr};
                }
            }
        }
        throw new AssertionError("no arrival");
    }

    /** The intent of the next service of this class that the app started. */
    Intent started(Class<?> cls) {
        // A one-element array, so that the lambda can store its result.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            // Drains the started-service queue until a matching intent turns up. Intents of other
            // classes are taken and dropped, so a later call will not see them. While the queue is
            // empty, the condition returns false and waitFor runs the looper and tries again.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next service of this class that the app started, created and started as Android does. */
    <T extends Service> ServiceController<T> start(Class<T> cls) {
        // create, then startCommand with flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1);
    }

    /** Runs MyTestService on the intent and waits until its Fuel request has answered. */
    static void check(Intent intent) {
        // The cast holds only if Fuel's executor is a ThreadPoolExecutor.
        ThreadPoolExecutor fuel = (ThreadPoolExecutor) FuelManager.Companion.getInstance().getExecutorService();
        // Reading the completed-task count before the service starts means a growing count marks
        // the end of the request MyTestService made.
        long before = fuel.getCompletedTaskCount();
        Robolectric.buildService(MyTestService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(() -> fuel.getCompletedTaskCount() > before);
    }

    /** android-job's jobs pending in the JobScheduler. */
    List<JobInfo> jobs() {
        // Only jobs whose service is android-job's PlatformJobService are counted, so any other
        // pending JobScheduler job is ignored.
        return app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(PlatformJobService.class.getName()))
                .collect(Collectors.toList());
    }

    Notification notification() {
        // Id 1 is the id every reminder test reads. The result is null when nothing with that id
        // is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** A reminder of a live arrival set by Utils.scheduleAlarm: MyService started on its search. */
    ServiceController<MyService> scheduleLiveReminder() throws Exception {
        Object[] live = liveArrival();
        TransportRK tr = (TransportRK) live[1];
        // The minutes passed are the arrival's whole minutes, e.g. 250 s gives 4.
        Utils.scheduleAlarm(app, tr.RouteId, (String) live[0], "Моя зупинка", "LAD", tr.TimeToPoint / 60);
        // The controller's intent carries the search extras (RouteId, StopCode, minutes) that the
        // polling and INTERNET_LOST tests reuse.
        return start(MyService.class);
    }

    /** BackgroundService run on the search as Android runs an IntentService. */
    void runBackgroundService(Intent search) {
        // The search's extras are copied onto an explicit BackgroundService intent.
        ServiceController<BackgroundService> background = Robolectric.buildService(BackgroundService.class,
                new Intent(app, BackgroundService.class).putExtras(search)).create().startCommand(0, 1);
        // Returns once the service has called stopSelf, as an IntentService does after its work;
        // destroy then ends it as Android would.
        TestSupport.waitFor(() -> shadowOf(background.get()).isStoppedBySelf());
        background.destroy();
    }

    /** BackgroundService run on the search; the alarm it set is fired. */
    ShadowAlarmManager.ScheduledAlarm poll(Intent search) {
        runBackgroundService(search);
        // Takes the first scheduled alarm. The callers assert afterwards that it is the only one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        alarms().fireAlarm(alarm);
        // The notification appears only after the looper delivers the fired alarm and the network
        // answers, hence the wait.
        TestSupport.waitFor(() -> notification() != null);
        return alarm;
    }

    List<String> stopped() {
        List<String> names = new ArrayList<>();
        // Drains the stopped-service queue, so each call returns only the services stopped since
        // the previous call.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** What MyTestService notifies for the route at the stop with Utils.minutes as given. */
    String remind(int route, String stop, int minutes) {
        // Utils.minutes is the window MyTestService checks against. cancelAll runs next, so a null
        // result means this run posted nothing.
        Utils.minutes = minutes;
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        check(new Intent(app, MyTestService.class).putExtra("RouteId", route).putExtra("StopCode", stop)
                .putExtra("Type", "LAD").putExtra("StopName", "Зупинка"));
        Notification n = notification();
        // The notification's main text, or null when nothing was posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void reminderSchedulesTheJobWhoseRunNotifiesTheArrival() throws Exception {
        Object[] live = liveArrival();
        TransportRK tr = (TransportRK) live[1];
        // Equal to the arrival's whole minutes, so the vehicle falls inside the window and the
        // job's run is expected to notify.
        Utils.minutes = tr.TimeToPoint / 60;
        Utils.scheduleAlarm(app, tr.RouteId, (String) live[0], "Моя зупинка", "LAD", Utils.minutes);
        assertEquals("Нагадування виставлене", ShadowToast.getTextOfLatestToast());
        SharedPreferences saved = app.getSharedPreferences("default", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("findTransport", false));
        assertEquals(tr.RouteId, saved.getInt("RouteId", -1));

        // The pending job is checked only after MyService has been created and started.
        start(MyService.class);
        List<JobInfo> jobs = jobs();
        assertEquals(1, jobs.size());
        // 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
        assertEquals(15 * 60 * 1000L, jobs.get(0).getIntervalMillis());

        // The JobScheduler runs the job in android-job's JobService, with the parameters it would hand it.
        Constructor<?> make = Arrays.stream(JobParameters.class.getConstructors()).filter(c -> c.getParameterCount() == 13).findFirst().get();
        // The 13-argument constructor is picked by its count alone. Only the job id and extras
        // come from the pending JobInfo; the other arguments are null, zero, false or an empty
        // Bundle.
        JobParameters params = (JobParameters) make.newInstance(null, null, jobs.get(0).getId(), jobs.get(0).getExtras(),
                Bundle.EMPTY, null, 0, false, false, false, null, null, null);
        // onStartJob finds the request by id in ShadowJobStorage. Its run is expected to start
        // MyTestService, which start() then takes from the queue and runs.
        Robolectric.buildService(PlatformJobService.class).create().get().onStartJob(params);
        start(MyTestService.class);
        TestSupport.waitFor(() -> notification() != null);
        Notification n = notification();
        assertEquals(tr.RouteName, n.extras.getString(Notification.EXTRA_TITLE));
        // The text carries Utils.minutes, e.g. an arrival of 250 s gives "приїде за 4 хв.".
        assertEquals("приїде за " + Utils.minutes + " хв.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("приїде на зупинку Моя зупинка", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());

        // Clears the services stopped earlier, so the next call sees only what cancelAlarm stops.
        stopped();
        Utils.cancelAlarm(app);
        // cancelAlarm stops MyService alone, and no android-job job is left pending after it.
        assertEquals(List.of(MyService.class.getName()), stopped());
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void pollingAlarmNotifiesTheArrivalWithACancelAction() throws Exception {
        Intent search = scheduleLiveReminder().getIntent();
        ShadowAlarmManager.ScheduledAlarm alarm = poll(search);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // A wake-up alarm on wall-clock time that repeats every 60000 ms, one minute.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(60000L, alarm.interval);
        Notification n = notification();
        // The polling path words the text with "прийде", where the job path uses "приїде".
        assertEquals("прийде за " + search.getIntExtra("minutes", 0) + " хв.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("прийде на зупинку Моя зупинка", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the search runs.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Cancel", n.actions[0].title);

        // Sends the search to MyAlarmReceiver, as a fired alarm would.
        app.sendBroadcast(new Intent(app, MyAlarmReceiver.class).putExtras(search));
        Intent check = started(MyTestService.class);
        assertEquals(search.getIntExtra("RouteId", 0), check.getIntExtra("RouteId", 0));
        assertEquals(search.getStringExtra("StopCode"), check.getStringExtra("StopCode"));
        // The check intent adds the transport type and stop name to the route and stop.
        assertEquals("LAD", check.getStringExtra("Type"));
        assertEquals("Моя зупинка", check.getStringExtra("StopName"));
    }

    @Test
    public void cancelActionTearsTheReminderDown() throws Exception {
        poll(scheduleLiveReminder().getIntent());
        // The first action is the Cancel action asserted in the test above.
        PendingIntent cancel = notification().actions[0].actionIntent;
        // Android keeps a copy of the intent made with the PendingIntent; Robolectric keeps the
        // object itself, which the app renames to "cancel" afterwards: put back the action it had.
        shadowOf(cancel).getSavedIntent().setAction("YES_ACTION");
        cancel.send();
        // Idling delivers what the Cancel intent started before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(notification());
        SharedPreferences saved = app.getSharedPreferences("default", Context.MODE_PRIVATE);
        assertFalse(saved.getBoolean("findTransport", true));
        // RouteId is saved as -1 once the reminder is torn down.
        assertEquals(-1, saved.getInt("RouteId", 0));
        assertTrue(stopped().contains(BackgroundService.class.getName()));
        // No alarm and no job survive the cancel, so nothing polls again.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void internetLostEndsTheReminderSoNoRunStillOnItsWayNotifies() throws Exception {
        ServiceController<MyService> reminder = scheduleLiveReminder();
        Intent search = reminder.getIntent();
        // The window matches the live arrival, so a run still on its way would notify unless the
        // reminder had truly ended.
        Utils.minutes = search.getIntExtra("minutes", 0);
        app.sendBroadcast(new Intent("INTERNET_LOST"));
        // Idling delivers the INTERNET_LOST broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(reminder.get()).isStoppedBySelf());
        assertFalse(Utils.findTransport);
        assertTrue(jobs().isEmpty());
        // The saved StopCode is emptied rather than removed, so the null default is not returned.
        assertEquals("", app.getSharedPreferences("default", Context.MODE_PRIVATE).getString("StopCode", null));

        // Both late paths are fed the old search: the heartbeat to PeriodicTaskReceiver, and a
        // direct run of MyTestService.
        app.sendBroadcast(new Intent(app, PeriodicTaskReceiver.class).putExtras(search).setAction("com.example.app.PERIODIC_TASK_HEART_BEAT"));
        Robolectric.buildService(MyTestService.class, new Intent(app, MyTestService.class).putExtras(search)).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 1000;
        // There is no answer to wait for, so the test runs the looper for a fixed second before
        // checking that nothing was posted.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(notification());
    }

    @Test
    public void internetLostEndsThePollingAlarmOfBackgroundServiceOnItsOwn() {
        // A RouteId alone is enough for BackgroundService to set its polling alarm.
        runBackgroundService(new Intent().putExtra("RouteId", 1003));
        assertEquals(1, alarms().getScheduledAlarms().size());
        app.sendBroadcast(new Intent("INTERNET_LOST"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderNotifiesOnlyTheRoutesFirstVehicleStrictlyWithinAMinuteOfTheMinutes() throws Exception {
        // Epoch milliseconds returned by the clock supplier given to the server. Assigning now[0]
        // moves that server's time.
        long[] now = {1_700_000_219_000L};
        // The stand-in server on a clock that stands still, so that arrival times are exact.
        try (SimpleRideServer frozen = new SimpleRideServer(0, null, () -> now[0])) {
            // Points the app at this server for this test only; the next test's setUp points it
            // back at the shared server.
            System.setProperty("ltt.server", frozen.getBaseUrl());
            // Set as it stands during a live reminder, before any run of MyTestService below.
            Utils.findTransport = true;
            // Stop 104 now: route 2002 in 66 and 217 s, route 3030 in 300 s. 300 s lies on the open
            // ends of 4 ± 1 and 6 ± 1 minutes; 217 s is within 4 ± 1 but of another route.
            assertNull(remind(3030, "104", 4));
            assertNull(remind(3030, "104", 6));
            // Route -1 matches no vehicle, so nothing is posted even though 300 s lies within 5 ±
            // 1 minutes.
            assertNull(remind(-1, "104", 5));
            // 300 s lies inside the open range of 240 to 360 s, and the text gives the arrival's
            // whole minutes: 300 / 60 = 5.
            assertEquals("приїде за 5 хв.", remind(3030, "104", 5));
            // Stop 204 now: route 1003 in 179 and 200 s, both within 3 minutes ± 1.
            now[0] = 1_700_000_010_000L;
            // The route's first vehicle is reported: 179 / 60 = 2 whole minutes, not the 3 asked
            // for. The 200 s vehicle is not reported.
            assertEquals("приїде за 2 хв.", remind(1003, "204", 3));
        }
    }

    @Test
    public void intentServiceStoresTheStopsOfTheChosenRoutes() {
        // One route in each list. The Realm checks below show the service stores stops of the
        // routes in both lists.
        FuelNetworkClass.getInstance().myList.add(new ObjectDrawerItem("3А", "#E53935", "1003", "LAD|1003"));
        FuelNetworkClass.getInstance().otherList.add(new ObjectDrawerItem("Тр25", "#FF4081", "3025", "LAD|3025"));
        // startService only records the intent; start() then finds it and runs the service.
        app.startService(new Intent(app, TestIntentService.class));
        start(TestIntentService.class);
        Realm realm = TestSupport.realm();
        // The server's stops for the two routes total 11.
        TestSupport.waitFor(() -> realm.where(Stop.class).findAll().size() == 11);
        assertEquals(1003, realm.where(Stop.class).equalTo("stopID", 4201).findFirst().getRouteID());
        assertEquals("Вул. Шевченка", realm.where(Stop.class).equalTo("stopID", 4801).findFirst().getStopName());
        // Stop 4801 is stored with route 3025 from otherList.
        assertEquals(3025, realm.where(Stop.class).equalTo("stopID", 4801).findFirst().getRouteID());
    }
}
