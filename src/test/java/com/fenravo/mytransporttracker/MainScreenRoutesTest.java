/*
 * Robolectric tests for the map screen, each reached through the splash screen against a local
 * ride server. launch stores favourites in Realm, runs the splash until it has started the next
 * activity and stored every stop, then builds MainActivity from that intent. The tests drive the
 * drawer, the route-picker dialog, refresh and back, then read the map's markers and polylines by
 * title prefix and the polling timers by reflection. The rule tests first call useServer, which
 * points the app at a SimpleRideServer of their own. tearDown destroys the screen and puts the
 * client back on the shared server.
 */
package com.fenravo.mytransporttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.fenravo.mytransporttracker.activities.FavouriteActivity;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.activities.SplashScreenActivity;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.Favourite;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.Transport;
import com.fenravo.mytransporttracker.model.TransportList;
import com.fenravo.mytransporttracker.server.SimpleRideServer;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map screen's routes, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRoutesTest {
    /**
     * Set only by useServer; when non-null, tearDown stops it and rebuilds the client for the
     * shared server.
     */
    private SimpleRideServer otherServer;
    /**
     * Controller of the screen launch built, kept so tearDown can run its lifecycle to destroy.
     */
    private ActivityController<MainActivity> screen;
    /**
     * The number of AllStop rows launch waits for; useServer lowers it to 2, the stops its file
     * lists.
     */
    private int serverStops = 32;

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy(); // ends its polls
        }
        if (otherServer != null) {
            otherServer.stop();
            // The shared setup runs again before the client is remade, so the client is built with
            // that setup in place.
            TestSupport.setUp();
            new RetrofitNetworkClass(); // the app's client back on the shared server
        }
    }

    /** Launches the app online with these favourites and returns the map screen it opens. */
    private MainActivity launch(Favourite... favourites) {
        // All favourites go in one transaction before the splash starts, so the drawer finds them;
        // copyToRealmOrUpdate replaces a row with the same key rather than adding a second one.
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        for (Favourite favourite : favourites) {
            realm.copyToRealmOrUpdate(favourite);
        }
        realm.commitTransaction();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Both conditions are needed: the splash may start the next activity before every stop is
        // stored, and a partial stop table would change what the tests see.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                && realm.where(AllStop.class).findAll().size() == serverStops);
        // The splash's own intent is handed on, so whatever it carries reaches MainActivity as in
        // the app.
        screen = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = screen.get();
        // Popping it here leaves the next getNextStartedActivity call to return the activity a
        // test triggers, as the drawer test expects.
        shadowOf(main).getNextStartedActivity(); // the location permission request
        return main;
    }

    /** Draws some frames, so that the drawer and panel animations run to their end. */
    private static void frames(MainActivity main) {
        // A 1x1 bitmap is enough to make the decor view run its draw pass; 60 steps of 16 ms
        // advance the clock by about 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The toolbar's favourite button, which opens and closes the drawer. */
    private static void toggleDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked, so this relies on the drawer toggle being the
            // toolbar's only one.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames(main);
    }

    /**
     * The match is by prefix, so "Маршрут:" catches every vehicle and "Маршрут:3А" only that
     * route's vehicles.
     */
    private static List<Marker> markers(GoogleMap map, String titlePrefix) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().startsWith(titlePrefix)) {
                found.add(m);
            }
        }
        return found;
    }

    private static Marker vehicle(GoogleMap map, int vehicleId) {
        for (Marker m : markers(map, "Маршрут:")) {
            // Every "Маршрут:" marker is taken to carry a Transport; the result is null when no
            // marker has the id, and callers then fail on the next call they make on it.
            if (((Transport) m.getData()).getVehicleID() == vehicleId) {
                return m;
            }
        }
        return null;
    }

    private static Timer networkTimer(MainActivity main) {
        // Read by reflection; null means route polling is stopped, as it is while the drawer or
        // the picker dialog is open.
        return ReflectionHelpers.getField(main, "networkTimer");
    }

    @Test
    public void withNoFavouritesOpeningTheDrawerOpensTheFavouritesScreen() {
        // With no favourites stored, the toggle starts FavouriteActivity and the drawer stays
        // shut.
        MainActivity main = launch();
        toggleDrawer(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FavouriteActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .isDrawerOpen(android.view.Gravity.START));
    }

    @Test
    public void tickingAFavouriteShowsItsPathStopsAndVehiclesAndUntickingRemovesThem() {
        MainActivity main = launch(new Favourite(1003, "3А Вул. Сихівська - Пл. Ринок", "LAD|1003"),
                new Favourite(2006, "Т6 Вул. Городоцька - Вул. Миколайчука", "LAD|2006"));
        GoogleMap map = TestSupport.map(main);
        ListView drawer = main.findViewById(R.id.left_drawer);
        toggleDrawer(main);
        // Polling is paused while the drawer is open.
        assertNull(networkTimer(main));

        drawer.getChildAt(0).performClick();
        // Route 3А brings 1 path, 6 stop markers and 4 vehicles, and exactly one of those vehicles
        // is reported as off the route.
        TestSupport.waitFor(() -> map.getPolylines().size() == 1 && markers(map, "stop").size() == 6
                && markers(map, "Маршрут:").size() == 4);
        // The path takes the colour of the favourite's drawer item.
        assertEquals(Color.parseColor("#E53935"), map.getPolylines().get(0).getColor());
        int parked = 0;
        for (Marker m : markers(map, "Маршрут:")) {
            assertEquals("Маршрут:3А", m.getTitle());
            parked += "не на маршруті".equals(m.getSnippet()) ? 1 : 0;
        }
        assertEquals(1, parked);
        assertEquals("ТЗ:ВС 1203 АА", vehicle(map, 70001).getSnippet());

        // The second row is ticked through its checkbox rather than the row, and this adds route
        // Т6 just as a row click does.
        drawer.getChildAt(1).findViewById(R.id.checkBox).performClick();
        TestSupport.waitFor(() -> map.getPolylines().size() == 2 && markers(map, "Маршрут:Т6").size() == 3);

        toggleDrawer(main);
        // Closing the drawer restarts polling.
        assertNotNull(networkTimer(main));

        drawer.getChildAt(0).performClick();
        // Unticking 3А takes away its vehicles and its path, leaving Т6's 3 vehicles; the stop
        // markers stay at 6.
        TestSupport.waitFor(() -> markers(map, "Маршрут:3А").isEmpty() && map.getPolylines().size() == 1);
        assertEquals(3, markers(map, "Маршрут:").size());
        assertEquals(6, markers(map, "stop").size());
    }

    @Test
    public void theFabPicksAnyRouteShownInPinkAndTheDeleteFabRemovesIt() {
        MainActivity main = launch();
        GoogleMap map = TestSupport.map(main);
        View delFab = main.findViewById(R.id.fab_delbutton);
        // This view is the FAB that opens the picker dialog, which lists 9 routes from the shared
        // server.
        main.findViewById(R.id.view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ChooseTransportDialog");
        ListView list = dialog.getView().findViewById(R.id.transport_list);
        assertEquals(9, list.getAdapter().getCount());
        EditText search = dialog.getView().findViewById(R.id.search_view);
        // Each search filters every route, so a shorter or cleared one brings routes back.
        search.setText("шевченка");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        search.setText("");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 9);
        search.setText("шевченка");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // Polling is still paused after several searches, so typing does not restart it.
        assertNull(networkTimer(main)); // polling pauses while the dialog is open

        // Pending main-looper work runs first, so the click lands on a row of the filtered list.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ChooseTransportDialog"));
        assertEquals(View.VISIBLE, delFab.getVisibility());
        assertNotNull(networkTimer(main));
        // A picked route is drawn in pink (#FF4081), unlike a favourite, and the delete FAB
        // becomes visible to remove it.
        TestSupport.waitFor(() -> map.getPolylines().size() == 1 && markers(map, "stop").size() == 5
                && markers(map, "Маршрут:Тр25").size() == 2);
        assertEquals(Color.parseColor("#FF4081"), map.getPolylines().get(0).getColor());

        delFab.performClick();
        // The delete FAB clears every marker and polyline, stops included, and hides itself as
        // INVISIBLE rather than GONE.
        TestSupport.waitFor(() -> map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        assertEquals(View.INVISIBLE, delFab.getVisibility());
    }

    /** Launches with route 3А in the favourites, ticks it in the drawer and waits for all of it. */
    private MainActivity showFavourite3A() {
        MainActivity main = launch(new Favourite(1003, "3А Вул. Сихівська - Пл. Ринок", "LAD|1003"));
        GoogleMap map = TestSupport.map(main);
        // The drawer is opened, the row ticked, then the drawer closed, so polling is running
        // again when this returns.
        toggleDrawer(main);
        ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0).performClick();
        toggleDrawer(main);
        TestSupport.waitFor(() -> map.getPolylines().size() == 1 && markers(map, "stop").size() == 6
                && markers(map, "Маршрут:").size() == 4);
        return main;
    }

    @Test
    public void refreshFetchesNowAndRestartsBothPollsAndFavouritesOpensTheFavouritesScreen() {
        MainActivity main = showFavourite3A();
        GoogleMap map = TestSupport.map(main);
        // Tapping a stop starts the stop's own poll, stored in stopTimer next to the route poll.
        map.getOnMarkerClickListener().onMarkerClick(markers(map, "stop").get(0));
        Timer routePoll = networkTimer(main);
        Timer stopPoll = ReflectionHelpers.getField(main, "stopTimer");
        assertNotNull(routePoll);
        assertNotNull(stopPoll);
        LatLng before = vehicle(map, 70001).getPosition();
        // The wait lets the first fetches finish, which hides the progress bar, and lets the
        // server's vehicles move, so a fresh fetch is bound to report a new position.
        long end = System.currentTimeMillis() + 500; // the vehicles move on meanwhile
        TestSupport.waitFor(() -> System.currentTimeMillis() > end && main.getProgressBar().getVisibility() == View.GONE);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.findViewById(R.id.action_refresh).performClick();
        // Refresh shows the progress bar at once, then fetches without waiting for a timer tick.
        // Both polls are replaced by new Timer objects, not left stopped.
        assertEquals(View.VISIBLE, main.getProgressBar().getVisibility());
        TestSupport.waitFor(() -> !vehicle(map, 70001).getPosition().equals(before));
        assertNotSame(routePoll, networkTimer(main));
        assertNotNull(networkTimer(main));
        Timer newStopPoll = ReflectionHelpers.getField(main, "stopTimer");
        assertNotSame(stopPoll, newStopPoll);
        assertNotNull(newStopPoll);

        // performIdentifierAction returns true only when the item is handled; here it starts
        // FavouriteActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0));
        Intent favourites = shadowOf(main).getNextStartedActivity();
        assertEquals(FavouriteActivity.class.getName(), favourites.getComponent().getClassName());
    }

    @Test
    public void backCollapsesAnExpandedPanelThenToastsThenCloses() {
        MainActivity main = showFavourite3A();
        GoogleMap map = TestSupport.map(main);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        map.getOnMarkerClickListener().onMarkerClick(markers(map, "stop").get(0));
        // Frames are drawn inside the wait, since the panel only moves as frames are drawn.
        TestSupport.waitFor(() -> {
            frames(main);
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        });
        // Clicking the panel's second child expands it from collapsed.
        panel.getChildAt(1).performClick();
        frames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        // Back only collapses an expanded panel: no toast and no finish.
        main.onBackPressed();
        frames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());

        // With the panel collapsed, the first back press only shows the toast, and the next one
        // finishes the activity.
        main.onBackPressed();
        assertEquals("Натисніть ще раз щоб вийти", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Points the app at a server of its own with these routes, each between stops 1 and 2. */
    private void useServer(String... routes) throws Exception {
        // Two stops 0.00101° of latitude apart, about 112 m, both at longitude 24.0. A route
        // string not starting with "route" becomes route 1100+i serving stops 1 then 2, and a
        // string that does start with it is used as is. Each entry also gets vehicle 71000+i with
        // plate "ВС i". Example: routes[0] "А01 Перша - Друга" gives route|1100, at|1, at|2 and
        // vehicle|71000|ВС 0.
        StringBuilder data = new StringBuilder("stop|4001|1|24.0|49.8|Перша\nstop|4002|2|24.0|49.80101|Друга\n");
        for (int i = 0; i < routes.length; i++) {
            data.append(routes[i].startsWith("route") ? routes[i] : "route|" + (1100 + i) + "|" + routes[i] + "\nat|1\nat|2")
                    .append("\nvehicle|").append(71000 + i).append("|ВС ").append(i).append('\n');
        }
        File file = File.createTempFile("routes", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and getBaseUrl reports it.
        otherServer = SimpleRideServer.start(0, file.toPath());
        serverStops = 2;
        System.setProperty("ltt.server", otherServer.getBaseUrl());
        new RetrofitNetworkClass(); // the app's client, as made at its first use, on this server
    }

    /** Ticks every stored route as the drawer does and waits for their vehicles. */
    private static void showAllRoutes(MainActivity main, int vehicles) {
        // Each route is handled as the drawer's tick does: an item in red with the route's id and
        // code is added to the shared myList and then requested.
        for (TransportList route : TestSupport.realm().where(TransportList.class).findAll()) {
            ObjectDrawerItem item = new ObjectDrawerItem(route.getName(), "#E53935", String.valueOf(route.getId()), route.getCode());
            FuelNetworkClass.getInstance().myList.add(item);
            main.makeOneTransportRequest(item);
        }
        GoogleMap map = TestSupport.map(main);
        // useServer gives each route one vehicle, so the count to wait for equals the number of
        // routes.
        TestSupport.waitFor(() -> markers(map, "Маршрут:").size() == vehicles);
    }

    @Test
    public void rule_routeNamesAreShortenedOnTheListDownloadAndOnTheVehicleFetch() throws Exception {
        String[] names = {"А01 Перша - Друга", "А07-Р Перша - Друга", "А07 Перша - Друга", "А12 Перша - Друга",
                "А47 Перша - Друга", "А91 Нічний Перша - Друга", "Т03 Перша - Друга", "Тр03 Перша - Друга"};
        String[] shortened = {"1А Перша - Друга", "7А-Р Перша - Друга", "7 Перша - Друга", "12 Перша - Друга",
                "47А Перша - Друга", "91Н", "Т3 Перша - Друга", "Тр3 Перша - Друга"};
        useServer(names);
        MainActivity main = launch();
        showAllRoutes(main, names.length);
        Realm realm = TestSupport.realm();
        for (int i = 0; i < names.length; i++) {
            // The same shortened name is stored by both paths: the route list under id 1100+i and
            // the vehicle under id 71000+i. Example: "А07 Перша - Друга" becomes "7 Перша -
            // Друга", and the night route "А91 Нічний …" keeps only "91Н".
            assertEquals(shortened[i], realm.where(TransportList.class).equalTo("Id", 1100 + i).findFirst().getName());
            assertEquals(shortened[i], realm.where(Transport.class).equalTo("vehicleID", 71000 + i).findFirst().getRouteName());
        }
    }

    @Test
    public void rule_thePathDropsPointsUnder2mFromTheNextAndKeepsTheLast() throws Exception {
        // Points 0 m, 1.1 m, 4.4 m, 111 m and 112.3 m north of stop 1: the first is 1.1 m from the
        // next and the fourth 1.1 m from the last, so both go; 3.3 m and 106.7 m gaps keep theirs.
        useServer("route|1100|А12 Перша - Друга\nat|1\nvia|24.0|49.80001\nvia|24.0|49.80004\nvia|24.0|49.801\nat|2");
        MainActivity main = launch();
        showAllRoutes(main, 1);
        GoogleMap map = TestSupport.map(main);
        TestSupport.waitFor(() -> map.getPolylines().size() == 1);
        // The expected points are written as float literals, so they carry the same rounding as
        // the float coordinates the path holds.
        assertEquals(Arrays.asList(new LatLng(49.80001f, 24f), new LatLng(49.80004f, 24f), new LatLng(49.80101f, 24f)),
                map.getPolylines().get(0).getPoints());
    }

    @Test
    public void rule_vehicleMarkersAreUpdatedInPlaceWhenTheCountsMatchAndRebuiltOtherwise() {
        MainActivity main = showFavourite3A();
        GoogleMap map = TestSupport.map(main);
        Marker moving = vehicle(map, 70001);
        Marker parked = vehicle(map, 70004);
        // The vehicle reported as off the route starts with no rotation.
        assertEquals(0f, parked.getRotation(), 0f);
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        // Writing rows with the same vehicle ids keeps the vehicle count at 4, so the existing
        // markers are expected to be moved, not rebuilt.
        realm.copyToRealmOrUpdate(new Transport(10f, 1003, "3А Вул. Сихівська - Пл. Ринок", 70001, "ВС 1203 АА", 24.05f, 49.81f, "#E53935", 0));
        realm.copyToRealmOrUpdate(new Transport(30f, 1003, "3А Вул. Сихівська - Пл. Ринок", 70004, "ВС 0417 СК", 24.04f, 49.82f, "#E53935", 1));
        realm.commitTransaction();
        // The wait ends on the rotation the app gives vehicle 70004's new row. assertSame then
        // checks that both Marker objects were kept and moved to the new coordinates.
        TestSupport.waitFor(() -> vehicle(map, 70004).getRotation() == 54f);
        assertSame(moving, vehicle(map, 70001));
        assertSame(parked, vehicle(map, 70004));
        assertEquals(new LatLng(49.81f, 24.05f), moving.getPosition());
        assertEquals(0f, moving.getRotation(), 0f);
        assertEquals(new LatLng(49.82f, 24.04f), parked.getPosition());

        realm.beginTransaction();
        // A fifth vehicle makes the count differ from the 4 markers shown, so every vehicle marker
        // is rebuilt.
        realm.copyToRealmOrUpdate(new Transport(0f, 1003, "3А Вул. Сихівська - Пл. Ринок", 79999, "ВС 9999 АА", 24.03f, 49.83f, "#E53935", 2));
        realm.commitTransaction();
        TestSupport.waitFor(() -> markers(map, "Маршрут:").size() == 5);
        // 70001 gets a new Marker at its last stored position; stop markers are not touched.
        assertNotSame(moving, vehicle(map, 70001));
        assertEquals(new LatLng(49.81f, 24.05f), vehicle(map, 70001).getPosition());
        assertEquals("не на маршруті", vehicle(map, 79999).getSnippet());
        assertEquals(6, markers(map, "stop").size());
    }
}
