/*
 * Robolectric tests for the stop side of the map screen: a tapped stop's arrivals panel, the
 * favourite-stop checkbox and the widget, nearby stops that follow the device location, and the
 * intent extras. MainActivity is started directly, with rows written straight into Realm before or
 * after it starts. The sliding panel is advanced by hand through computeScroll and the main
 * looper, and markers are matched by exact title. Location tests grant the permissions, enable GPS
 * and simulate a fix before the activity starts, so the screen sees that fix from the start.
 */
package com.fenravo.mytransporttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.FavouriteStopStore;
import com.fenravo.mytransporttracker.model.NearbyStop;
import com.fenravo.mytransporttracker.model.Stop;
import com.fenravo.mytransporttracker.model.TransportList;
import com.fenravo.mytransporttracker.widget.SimpleWidgetProvider;
import com.google.android.gms.maps.model.CameraPosition;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import io.realm.Realm;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A stop's panel, the favourite stop, nearby stops, opening from an intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStopsTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * All rows go in one transaction; each argument must be a RealmObject, or the cast throws.
     */
    private static void write(Object... rows) {
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        for (Object row : rows) {
            realm.copyToRealmOrUpdate((io.realm.RealmObject) row);
        }
        realm.commitTransaction();
    }

    /** A stop as the launch stores it: X (longitude) in "latitude", Y in "longitude". */
    private static AllStop allStop(int code, double lat, double lon) {
        // Example: allStop(105, 49.8393, 23.9950) gives id 4105, name "Зупинка 105" and code
        // "105". The panel tests rely on that name.
        return new AllStop(4000 + code, "Зупинка " + code, lon, lat, String.valueOf(code));
    }

    /** Robolectric draws no frames; the sliding panel moves only as frames are drawn. */
    private static PanelState panel(MainActivity main) {
        // 60 steps of 16 ms cover about 960 ms of clock. computeScroll runs before each idle so
        // the scroller takes a step on every frame.
        for (int i = 0; i < 60; i++) {
            main.mLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return main.mLayout.getPanelState();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String stopName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    private static List<Marker> markers(GoogleMap map, String title) {
        // Exact match, so "stop" does not catch "allstop" or "favstop".
        return map.getMarkers().stream().filter(m -> m.getTitle().equals(title)).collect(Collectors.toList());
    }

    /**
     * The TreeSet sorts and removes duplicates, so the checks below ignore the order of the rows.
     */
    private static TreeSet<String> nearbyCodes() {
        return TestSupport.realm().where(NearbyStop.class).findAll().stream().map(NearbyStop::getCode)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /** Opens the panel of the stop behind a marker and waits for its arrivals. */
    private static void tap(MainActivity main, Marker marker) {
        TestSupport.map(main).getOnMarkerClickListener().onMarkerClick(marker);
        // COLLAPSED is the state the panel reaches once the stop's arrivals are in.
        TestSupport.waitFor(() -> panel(main) == PanelState.COLLAPSED);
    }

    private static Location at(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Elapsed time follows the fix time (70000 ms gives 7e10 ns), so a later fix is also newer
        // in elapsed time.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    private static MainActivity startWithLocation(Location location, Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        return start(intent);
    }

    @Test
    public void tappedStopShowsItsArrivalsAndTheRowButtons() {
        MainActivity main = start(new Intent());
        GoogleMap map = TestSupport.map(main);
        write(new FavStop(4101, "Пл. Ринок", 24.0318, 49.8419, "101"));
        // The FavStop is written after the start, so the marker shows the map following Realm
        // changes.
        TestSupport.waitFor(() -> markers(map, "favstop").size() == 1);

        tap(main, markers(map, "favstop").get(0));
        assertEquals("Пл. Ринок", stopName(main));
        ListView list = main.findViewById(R.id.transit_list);
        assertTrue(list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // Only route 1003 (А03) serves stop 101, and only its vehicles heading there arrive.
        assertEquals("3А", text(row, R.id.numberView));
        assertTrue(text(row, R.id.numberTextView).startsWith("ВС 12"));
        assertEquals("Від: Вул. Сихівська", text(row, R.id.fromText));
        assertEquals("До: Пл. Ринок", text(row, R.id.toText));
        // The minutes field is either "<1" or a whole number, and the clock field is HH:MM.
        assertTrue(text(row, R.id.time_to_stop).matches("<1|\\d+"));
        assertTrue(text(row, R.id.textView2).matches("\\d\\d:\\d\\d"));

        row.performClick();
        // Clicking a row reveals its button panel.
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_panel).getVisibility());
        row.findViewById(R.id.notify).performClick();
        assertEquals("Ця функція ще в розробці", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row.findViewById(R.id.show_on_map).performClick();
        TestSupport.waitFor(() -> !markers(map, "Маршрут:3А").isEmpty() && !map.getPolylines().isEmpty());
        // Showing the route from a row draws it in pink and zooms the camera to 15.
        assertEquals(0xFFFF4081, map.getPolylines().get(0).getColor());
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        main.findViewById(R.id.close_btn).performClick();
        assertEquals(PanelState.HIDDEN, panel(main));
        tap(main, markers(map, "favstop").get(0));
        // Any map click hides the panel; the camera target is just a convenient point.
        map.getOnMapClickListener().onMapClick(map.getCameraPosition().target);
        assertEquals(PanelState.HIDDEN, panel(main));
    }

    @Test
    public void favouriteCheckboxRemovesAndAddsTheStopForTheWidget() {
        Context context = RuntimeEnvironment.getApplication();
        FavouriteStopStore store = new FavouriteStopStore(context.getSharedPreferences("preferences", Context.MODE_PRIVATE));
        // With code 101 already in the store, the checkbox opens checked for that stop.
        store.addStopCode("101");
        MainActivity main = start(new Intent());
        GoogleMap map = TestSupport.map(main);
        write(new FavStop(4101, "Пл. Ринок", 24.0318, 49.8419, "101"));
        TestSupport.waitFor(() -> markers(map, "favstop").size() == 1);
        tap(main, markers(map, "favstop").get(0));
        CheckBox favourite = main.findViewById(R.id.favourite_stop);
        assertTrue(favourite.isChecked());

        favourite.performClick();
        assertEquals(0, TestSupport.realm().where(FavStop.class).findAll().size());
        assertFalse(store.hasStopCode("101"));
        TestSupport.waitFor(() -> markers(map, "favstop").isEmpty());
        // The first broadcast is the widget update sent when the stop is removed.
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, told.getAction());
        assertEquals(SimpleWidgetProvider.class.getName(), told.getComponent().getClassName());

        // A route's stop that came in just before, not yet cleared off the map (its route is not shown).
        write(new Stop(4102, 1029, "Пл. Галицька", 24.0336, 49.8397, "102"));
        favourite.performClick();
        FavStop row = TestSupport.realm().where(FavStop.class).equalTo("stopID", 4101).findFirst();
        assertEquals("Пл. Ринок", row.getStopName());
        assertEquals("101", row.getCode());
        assertTrue(store.hasStopCode("101"));
        assertEquals("Зупинку додано до віджету", ShadowToast.getTextOfLatestToast());
        // Adding the stop back sends a second widget update.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // Back where it was: X is the longitude and Y the latitude.
        TestSupport.waitFor(() -> markers(map, "favstop").size() == 1);
        assertEquals(49.8419, markers(map, "favstop").get(0).getPosition().latitude, 1e-9);
        assertEquals(24.0318, markers(map, "favstop").get(0).getPosition().longitude, 1e-9);
        main.findViewById(R.id.close_btn).performClick();
    }

    @Test
    public void nearbyStopsFollowTheDeviceLocation() {
        write(allStop(101, 49.8419, 24.0318), allStop(102, 49.8397, 24.0336), allStop(105, 49.8393, 23.9950));
        MainActivity main = startWithLocation(at(49.8419, 24.0318, 1000), new Intent());
        GoogleMap map = TestSupport.map(main);
        // The search box is about 200 m each way. Stop 102 lies 0.0022° of latitude away, past
        // 0.0018°, so only 101 shows.
        TestSupport.waitFor(() -> markers(map, "allstop").size() == 1);
        Marker marker = markers(map, "allstop").get(0);
        assertEquals("101", ((NearbyStop) marker.getData()).getCode());
        assertEquals(49.8419, marker.getPosition().latitude, 1e-9);
        assertEquals(24.0318, marker.getPosition().longitude, 1e-9);

        // The my-location button rebuilds them and zooms in.
        write(allStop(103, 49.8430, 24.0300));
        assertTrue(map.getOnMyLocationButtonClickListener().onMyLocationButtonClick());
        TestSupport.waitFor(() -> markers(map, "allstop").size() == 2);
        CameraPosition camera = map.getCameraPosition();
        // The button zooms to 17 on the device location.
        assertEquals(17f, camera.zoom, 0f);
        assertEquals(49.8419, camera.target.latitude, 1e-9);

        // A move of 300 m keeps them; one of 2.6 km rebuilds them.
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(at(49.8392, 24.0318, 70000));
        shadowOf(Looper.getMainLooper()).idle();
        // The set is not recomputed after this move: from the new point 103 would be 0.0038° away,
        // outside the box, yet it stays.
        assertEquals(new TreeSet<>(List.of("101", "103")), nearbyCodes());
        shadowOf(manager).simulateLocation(at(49.8393, 23.9950, 140000));
        TestSupport.waitFor(() -> markers(map, "allstop").size() == 1);
        assertEquals("105", ((NearbyStop) markers(map, "allstop").get(0).getData()).getCode());
    }

    @Test
    public void stopExtraOpensThatFavouriteStop() {
        write(new FavStop(4105, "Залізничний вокзал", 23.9950, 49.8393, "105"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("StopID", 4105)).setup();
        MainActivity main = controller.get();
        // The StopID extra opens that favourite stop's panel on its own, zoomed to 20 and centred
        // on its Y and X.
        TestSupport.waitFor(() -> panel(main) == PanelState.COLLAPSED);
        assertEquals("Залізничний вокзал", stopName(main));
        assertTrue(((CheckBox) main.findViewById(R.id.favourite_stop)).isChecked());
        CameraPosition camera = TestSupport.map(main).getCameraPosition();
        assertEquals(20f, camera.zoom, 0f);
        assertEquals(49.8393, camera.target.latitude, 1e-9);
        assertEquals(23.9950, camera.target.longitude, 1e-9);
        // Leaving the screen with the panel open ends the stop's poll.
        assertNotNull(ReflectionHelpers.getField(main, "stopTimer"));
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(main, "stopTimer"));
    }

    @Test
    public void routeExtraWinsOverTheStopExtra() {
        write(new TransportList(1029, "LAD|1029", "29 Вул. Стрийська - Залізничний вокзал"),
                new FavStop(4105, "Залізничний вокзал", 23.9950, 49.8393, "105"));
        MainActivity main = start(new Intent().putExtra("RouteId", 1029).putExtra("StopID", 4105));
        GoogleMap map = TestSupport.map(main);
        TestSupport.waitFor(() -> !markers(map, "Маршрут:29").isEmpty() && !map.getPolylines().isEmpty());
        assertEquals(0xFFFF4081, map.getPolylines().get(0).getColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_delbutton).getVisibility());
        // With RouteId present the stop is not opened: the route is shown in pink with the delete
        // FAB, and the zoom is 12.5.
        assertEquals(PanelState.HIDDEN, panel(main));
        assertEquals(12.5f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void nearbyStopBoxWidensWhenEmptyAndNarrowsPastTwenty() {
        // About 200 m either way: 0.0018° of latitude and 0.0028° of longitude here.
        double lat = 49.84;
        double lon = 24.03;
        // Stop 1 lies inside the 200 m box. Stop 2 (0.0025° of latitude) and stop 3 (0.0035° of
        // longitude) are outside it but inside a 400 m box. Stop 4 (0.0040°) is outside both.
        write(allStop(1, lat + 0.0010, lon - 0.0020), allStop(2, lat - 0.0025, lon), allStop(3, lat, lon + 0.0035),
                allStop(4, lat + 0.0040, lon));
        MainActivity main = startWithLocation(at(lat, lon, 1000), new Intent());
        GoogleMap map = TestSupport.map(main);
        TestSupport.waitFor(() -> markers(map, "allstop").size() == 1);
        assertEquals(new TreeSet<>(List.of("1")), nearbyCodes());

        // Nothing in the box: it is widened once, to about 400 m.
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        realm.where(AllStop.class).equalTo("code", "1").findAll().deleteAllFromRealm();
        realm.commitTransaction();
        map.getOnMyLocationButtonClickListener().onMyLocationButtonClick();
        // This is checked without waiting, so the rows are already rewritten when the button
        // handler returns.
        assertEquals(new TreeSet<>(List.of("2", "3")), nearbyCodes());

        // Over 20 in the box: it is narrowed once, to about 100 m.
        for (int i = 0; i < 19; i++) {
            // Offsets reach 0.0018° of longitude at most, so all 19 stops fall inside the 200 m
            // box.
            write(allStop(100 + i, lat + 0.0012, lon + 0.0001 * i));
        }
        write(allStop(5, lat - 0.0005, lon + 0.0010));
        map.getOnMyLocationButtonClickListener().onMyLocationButtonClick();
        // 19 stops plus stop 5 make exactly 20, which is not over 20, so the box stays at 200 m.
        assertEquals(20, nearbyCodes().size());
        write(allStop(119, lat + 0.0012, lon + 0.0019));
        map.getOnMyLocationButtonClickListener().onMyLocationButtonClick();
        // 21 stops trigger the narrowing to about 0.0009° by 0.0014°. Stop 5 (0.0005° by 0.0010°)
        // is inside; the others, 0.0012° north, are not.
        assertEquals(new TreeSet<>(List.of("5")), nearbyCodes());
        TestSupport.waitFor(() -> markers(map, "allstop").size() == 1);
    }

    @Test
    public void markerTitlesPickTheStopOrTheInfoWindow() {
        write(new TransportList(1029, "LAD|1029", "29 Вул. Стрийська - Залізничний вокзал"),
                allStop(105, 49.8393, 23.9950), allStop(301, 49.8070, 24.0180));
        MainActivity main = startWithLocation(at(49.8393, 23.9950, 1000), new Intent().putExtra("RouteId", 1029));
        GoogleMap map = TestSupport.map(main);
        // Two route stops come from the server; of the stored stops only 105 is near the fix,
        // since 301 is about 3.6 km south.
        TestSupport.waitFor(() -> markers(map, "stop").size() == 2 && markers(map, "allstop").size() == 1
                && !markers(map, "Маршрут:29").isEmpty());
        Marker vehicle = markers(map, "Маршрут:29").get(0);
        // A vehicle tap is consumed and opens its info window, not the stop panel.
        assertTrue(map.getOnMarkerClickListener().onMarkerClick(vehicle));
        assertTrue(vehicle.isInfoWindowShown());
        assertEquals(PanelState.HIDDEN, panel(main));

        for (String title : new String[] {"stop", "allstop"}) {
            // The marker north of 49.83 is the one at stop 105, whichever title it carries. Both
            // kinds open a panel named after that AllStop row.
            Marker marker = markers(map, title).stream()
                    .filter(m -> m.getPosition().latitude > 49.83).findFirst().get();
            tap(main, marker);
            assertEquals("Зупинка 105", stopName(main));
            main.findViewById(R.id.close_btn).performClick();
            assertEquals(PanelState.HIDDEN, panel(main));
        }

        // An "allstop" marker whose NearbyStop is gone only hides the progress bar.
        Marker stale = markers(map, "allstop").get(0);
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        realm.where(NearbyStop.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        map.getOnMarkerClickListener().onMarkerClick(stale);
        assertEquals(View.INVISIBLE, main.getProgressBar().getVisibility());
        assertEquals(PanelState.HIDDEN, panel(main));
    }
}
