/*
 * Runs the home-screen widget as a launcher would. SimpleWidgetProvider is placed through
 * Robolectric's AppWidgetManager shadow and its view is shown in an activity. Each
 * UpdateWidgetService it starts is run on the test thread, and the test waits until the progress
 * bar is hidden. Favourite stops go into Realm as FavStop rows. After each click on the title,
 * arrows, star or update label, runServices runs whatever the click started. List rows come from
 * WidgetService's factory, applied inside the widget's ListView. The tests check the stop shown,
 * the arrows, the index after removals, the offline text and a route name.
 */
package com.fenravo.mytransporttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.FavouriteStopStore;
import com.fenravo.mytransporttracker.server.SimpleRideServer;
import com.fenravo.mytransporttracker.utils.Utils;
import com.fenravo.mytransporttracker.widget.SimpleWidgetProvider;
import com.fenravo.mytransporttracker.widget.WidgetService;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The home-screen widget, run as the launcher runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowPartialUpdates.class)
public class WidgetTest {
    /** The launcher's partial update: the views given are applied over what the widget shows. */
    @Implements(AppWidgetManager.class)
    public static class ShadowPartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Applies the partial views onto the widget's current view, so anything they leave
            // unset keeps its old state.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private Application app;
    private ShadowAppWidgetManager widgets;
    private Realm realm;
    /**
     * The id of the widget that placeWidget created. view(), rows() and sendUpdate all read it, so
     * placeWidget must run first.
     */
    private int id;

    @Before
    public void setUp() {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // The shadow of the app's AppWidgetManager; ShadowPartialUpdates is configured in its
        // place.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        realm = TestSupport.realm();
    }

    private void addStops(FavStop... stops) {
        realm.beginTransaction();
        for (FavStop stop : stops) {
            // One transaction for all stops. A FavStop whose primary key already exists replaces
            // the stored row instead of failing.
            realm.copyToRealmOrUpdate(stop);
        }
        realm.commitTransaction();
    }

    /** Places the widget (onEnabled, onUpdate) on a window, as a launcher shows it. */
    private void placeWidget() {
        id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.simple_widget);
        // Shows the widget's view in an activity window, so it is laid out as on a launcher.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(widgets.getViewFor(id));
        runServices();
    }

    /**
     * Delivers the broadcasts sent, runs the widget's services started since (its IntentService on
     * this thread) and waits for their answers.
     */
    private void runServices() {
        // Idling first delivers pending broadcasts, which can start more services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(SimpleWidgetProvider.UpdateWidgetService.class.getName())) {
                // Services of other classes are taken off the queue and skipped.
                continue;
            }
            try {
                ServiceController<SimpleWidgetProvider.UpdateWidgetService> service =
                        Robolectric.buildService(SimpleWidgetProvider.UpdateWidgetService.class, intent).create();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                // Calling onHandleIntent directly runs the work on the test thread, instead of on
                // the worker thread that onStartCommand would use.
                onHandleIntent.invoke(service.get(), intent);
                service.destroy();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // The wait ends once the progress bar is no longer VISIBLE, which the tests take as
            // the sign that the update answered.
            TestSupport.waitFor(() -> view(R.id.widget_progress_bar).getVisibility() != View.VISIBLE);
        }
    }

    private View view(int viewId) {
        // Looked up again on each call, since a full update can replace the widget's view.
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    private void click(int viewId) {
        view(viewId).performClick();
        runServices();
    }

    /** The broadcast MainActivity sends when a favourite stop changes. */
    private void sendUpdate() {
        // An explicit update broadcast to the provider, naming only this widget's id.
        app.sendBroadcast(new Intent(app, SimpleWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        runServices();
    }

    /** A favourite stop removed in the app (MainActivity), which then tells the widget. */
    private void removeElsewhere(int stopID) {
        realm.beginTransaction();
        // deleteFromRealm(0) removes the first match; a stopID matches one favourite here.
        realm.where(FavStop.class).equalTo("stopID", stopID).findAll().deleteFromRealm(0);
        realm.commitTransaction();
        sendUpdate();
    }

    /** The stop shown, with the prev and next arrows' visibility. */
    private void assertShows(String stop, boolean prev, boolean next) {
        assertEquals(stop, text(R.id.appwidget_title));
        assertEquals(prev, view(R.id.prev_Button).getVisibility() == View.VISIBLE);
        assertEquals(next, view(R.id.next_Button).getVisibility() == View.VISIBLE);
    }

    /** The list's rows from WidgetService's factory, laid out in the widget's list. */
    private List<View> rows() {
        // The factory is asked for this widget's id, as the launcher's list would ask.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onDataSetChanged loads the rows; getCount is read only after it.
        factory.onDataSetChanged();
        ListView list = (ListView) view(R.id.words);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Marked as a list item, as the launcher's adapter does, so the row's fill-in applies.
            RemoteViews row = factory.getViewAt(i);
            // The flag comes from a static field read by reflection and is added by a reflective
            // call.
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class,
                    ReflectionHelpers.<Integer>getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            // Applied with the widget's ListView as parent, so the row's layout params fit the
            // list.
            rows.add(row.apply(app, list));
        }
        // The adapter hands back the very rows built above, so clicks on the ListView reach them.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        return rows;
    }

    @Test
    public void widgetShowsAFavouriteStopsArrivalsAndOpensTheAppOnItsStopOrRoute() {
        addStops(new FavStop(4105, "Залізничний вокзал", 23.995, 49.8393, "105"));
        // The stop code is also saved in the preferences store of favourites.
        new FavouriteStopStore(app.getSharedPreferences("preferences", Context.MODE_PRIVATE)).addStopCode("105");
        placeWidget();
        // A single favourite stop hides both arrows.
        assertShows("Залізничний вокзал", false, false);
        assertTrue(text(R.id.last_update).matches("Оновлювалося в \\d\\d:\\d\\d"));
        List<View> rows = rows();
        assertFalse(rows.isEmpty());
        String firstRoute = null;
        for (View row : rows) {
            String route = ((TextView) row.findViewById(R.id.widget_route)).getText().toString();
            String end = ((TextView) row.findViewById(R.id.widget_end_stop)).getText().toString();
            firstRoute = firstRoute == null ? route : firstRoute;
            // Each row must be one of the routes the server serves at stop 105, each with an end
            // stop that fits it.
            assertTrue(route + " " + end, route.equals("29") && end.equals("Залізничний вокзал")
                    || route.equals("Т2") && end.equals("Залізничний вокзал")
                    || route.equals("91") && (end.equals("Вул. Городоцька") || end.equals("Вул. Сихівська")));
            // The time reads "<1хв." or a whole number of minutes.
            assertTrue(((TextView) row.findViewById(R.id.widget_time)).getText().toString().matches("<1хв\\.|\\d+хв\\."));
        }

        // A row opens the app on its route; the title on the stop.
        ListView list = (ListView) view(R.id.words);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the list lay out its children, so getChildAt(0) is not null.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Maps the first row's route name to its id: "29" gives 1029, "Т2" gives 2002, and any
        // other name gives 1091.
        assertEquals(firstRoute.equals("29") ? 1029 : firstRoute.equals("Т2") ? 2002 : 1091, opened.getIntExtra("RouteId", -1));
        view(R.id.appwidget_title).performClick();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(4105, opened.getIntExtra("StopID", -1));
        // A click on the title opens the stop alone, with no route.
        assertFalse(opened.hasExtra("RouteId"));

        // The update label fetches the arrivals again.
        Utils.listItemList.clear();
        // The cleared list means the rows checked next come from the new fetch.
        click(R.id.update_tv);
        assertFalse(rows().isEmpty());

        // Unticked in MainActivity (opened from the title): no favourites; ticked again: back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        CheckBox favourite = main.findViewById(R.id.favourite_stop);
        // Ticked because stop 105 is a favourite.
        assertTrue(favourite.isChecked());
        favourite.performClick();
        // Runs the widget update that MainActivity sends once the stop is no longer a favourite.
        runServices();
        assertEquals("Додайте Улюблені зупинки", text(R.id.appwidget_title));
        // With no favourites, the star is hidden.
        assertEquals(View.GONE, view(R.id.fav_star).getVisibility());
        view(R.id.appwidget_title).performClick();
        // The title opens MainActivity even when no stop is shown.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        favourite.performClick();
        runServices();
        assertShows("Залізничний вокзал", false, false);
        assertEquals(View.VISIBLE, view(R.id.fav_star).getVisibility());

        // Offline: the stop's name and a request to go online.
        TestSupport.setOnline(false);
        // Offline, the refresh still shows the stop's name.
        click(R.id.update_tv);
        assertShows("Залізничний вокзал", false, false);
        assertEquals("Ввімкніть Інтернет", text(R.id.empty_view));
    }

    @Test
    public void nextAndPreviousWalkTheStopsAndHideAtTheEnds() {
        // Shown in the order they are given: index 0, 1, 2.
        addStops(new FavStop(4105, "Залізничний вокзал", 23.995, 49.8393, "105"),
                new FavStop(4101, "Пл. Ринок", 24.0318, 49.8419, "101"),
                new FavStop(4103, "Пр. Свободи", 24.0268, 49.8436, "103"));
        // As a launcher does, each full update draws the widget anew from the views it is given.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Stops are placed after recreation is switched on, so every full update redraws the view.
        placeWidget();
        // Index 0 of three stops: no previous arrow, a next arrow.
        assertShows("Залізничний вокзал", false, true);
        click(R.id.next_Button);
        assertShows("Пл. Ринок", true, true);
        // The update label keeps the saved index.
        click(R.id.update_tv);
        // The refresh keeps index 1.
        assertShows("Пл. Ринок", true, true);
        click(R.id.next_Button);
        // At the last index the next arrow is hidden.
        assertShows("Пр. Свободи", true, false);
        click(R.id.prev_Button);
        assertShows("Пл. Ринок", true, true);
        click(R.id.prev_Button);
        assertShows("Залізничний вокзал", false, true);
    }

    @Test
    public void theStarAndAShrunkListPullTheIndexBackToTheLastStop() {
        addStops(new FavStop(4105, "Залізничний вокзал", 23.995, 49.8393, "105"),
                new FavStop(4101, "Пл. Ринок", 24.0318, 49.8419, "101"),
                new FavStop(4103, "Пр. Свободи", 24.0268, 49.8436, "103"),
                new FavStop(4104, "Пл. Петрушевича", 24.0262, 49.8358, "104"));
        placeWidget();
        click(R.id.next_Button);
        click(R.id.next_Button);
        // Three clicks move from index 0 to 3, the last of four stops.
        click(R.id.next_Button);
        // The star on the last stop: the one before it is shown.
        click(R.id.fav_star);
        // The star removes the shown stop from Realm.
        assertNull(realm.where(FavStop.class).equalTo("stopID", 4104).findFirst());
        // Index 3 is past the three stops left, so it drops to 2, the last one.
        assertShows("Пр. Свободи", true, false);
        // The star on a middle stop: the next one takes its place, here the last.
        click(R.id.prev_Button);
        // prev moves to index 1, Пл. Ринок, and the star removes it; index 1 now holds Пр.
        // Свободи, which is the last stop.
        click(R.id.fav_star);
        assertShows("Пр. Свободи", true, false);

        // The last stop removed elsewhere (MainActivity): the index is past the list.
        removeElsewhere(4103);
        // One stop is left and index 1 lies past it, so index 0 is shown.
        assertShows("Залізничний вокзал", false, false);

        // The same offline, and the star on the last stop offline.
        addStops(new FavStop(4101, "Пл. Ринок", 24.0318, 49.8419, "101"),
                new FavStop(4103, "Пр. Свободи", 24.0268, 49.8436, "103"));
        // The update tells the widget that two stops are back, giving three.
        sendUpdate();
        click(R.id.next_Button);
        click(R.id.next_Button);
        // Two next clicks bring the index to 2, the last stop.
        assertShows("Пр. Свободи", true, false);
        TestSupport.setOnline(false);
        // Offline, the star still removes the last stop and shows the one before it.
        click(R.id.fav_star);
        assertShows("Пл. Ринок", true, false);
        removeElsewhere(4101);
        // Index 1 lies past the single remaining stop, so index 0 is shown, with the offline text.
        assertShows("Залізничний вокзал", false, false);
        assertEquals("Ввімкніть Інтернет", text(R.id.empty_view));
    }

    @Test
    public void aRouteSevenWithAHyphenAfterItsNumberIsShownAs7А() throws Exception {
        // A temporary data file for this test's own server: two stops, one route, and two
        // vehicles.
        Path data = Files.createTempFile("routes", ".txt");
        Files.write(data, Arrays.asList("stop|4101|101|24.0318|49.8419|Пл. Ринок", "stop|4102|102|24.0336|49.8397|Пл. Галицька",
                "route|1007|А07-А Пл. Галицька - Пл. Ринок", "at|102", "at|101", "vehicle|1|ВС 0007", "vehicle|2|ВС 0107"));
        // Half a cycle apart, one of the two vehicles is always heading for Пл. Ринок.
        try (SimpleRideServer server = SimpleRideServer.start(0, data)) {
            // The app uses this server until the finally block.
            System.setProperty("ltt.server", server.getBaseUrl());
            // Made once ltt.server points at this server; the finally block makes one again after
            // setUp restores the shared server.
            new RetrofitNetworkClass();
            addStops(new FavStop(4101, "Пл. Ринок", 24.0318, 49.8419, "101"));
            placeWidget();
            // The first row names the route "7А".
            assertEquals("7А", ((TextView) rows().get(0).findViewById(R.id.widget_route)).getText().toString());
        } finally {
            // Runs even when the test fails, so the next test gets the shared server address and
            // cleared lists.
            TestSupport.setUp();
            new RetrofitNetworkClass();
        }
    }
}
