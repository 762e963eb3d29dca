/*
 * Robolectric tests of app start through SplashScreenActivity. Offline, the splash screen warns
 * and still opens the map, whose drawer shows the stored favourites. Online, it stores the
 * server's nine routes and drops favourites the server no longer lists. It also fills the
 * preference stores from Realm and downloads all stops, only once for an unchanged route list. The
 * launch helper waits for the splash screen to start its next activity and returns that intent,
 * which the offline test uses to build MainActivity.
 */
package com.fenravo.mytransporttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.activities.SplashScreenActivity;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.Favourite;
import com.fenravo.mytransporttracker.model.FavouriteStopStore;
import com.fenravo.mytransporttracker.model.FavouriteTransportStore;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.ShortTransportData;
import com.fenravo.mytransporttracker.model.TransportList;
import com.google.android.gms.maps.model.CameraPosition;

import io.realm.Realm;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launch, offline and online. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    private static Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen starts its next activity later, not during setup, so the helper polls
        // until one is recorded.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        // peekNextStartedActivity leaves the intent in place during the wait;
        // getNextStartedActivity then takes it.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void offlineLaunchToastsThenOpensTheMapWithTheStoredFavourites() {
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new Favourite(1003, "3А Вул. Сихівська - Пл. Ринок", "LAD|1003"));
        realm.commitTransaction();
        // Turns off the connectivity the splash screen checks, after the favourite is stored.
        TestSupport.setOnline(false);

        Intent next = launch();
        // Offline, the splash screen shows this warning but still hands over to MainActivity.
        assertEquals("Будь ласка увімкніть інтернет", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("LTT", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        CameraPosition camera = TestSupport.map(main).getCameraPosition();
        // The map's starting camera: these coordinates within 1e-9, and zoom exactly 12.5.
        assertEquals(49.832689, camera.target.latitude, 1e-9);
        assertEquals(24.0122355, camera.target.longitude, 1e-9);
        assertEquals(12.5f, camera.zoom, 0f);
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(1, drawer.getAdapter().getCount());
        ObjectDrawerItem item = (ObjectDrawerItem) drawer.getAdapter().getItem(0);
        assertEquals("3А Вул. Сихівська - Пл. Ринок", item.name);
        // The single favourite is drawn in this colour in the drawer.
        assertEquals("#E53935", item.color);
    }

    @Test
    public void onlineLaunchStoresTheRoutesKeepsLiveFavouritesAndDownloadsTheStopsOnce() {
        Realm realm = TestSupport.realm();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new Favourite(1003, "3А Вул. Сихівська - Пл. Ринок", "LAD|1003"));
        // Route 999 is not among the server's nine, so the launch must delete this Favourite.
        realm.copyToRealmOrUpdate(new Favourite(999, "99 Закритий маршрут", "LAD|999"));
        realm.copyToRealmOrUpdate(new FavStop(4105, "Залізничний вокзал", 24.0, 49.8, "105"));
        realm.commitTransaction();

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The server's nine routes are stored, a few checked by id and name.
        assertEquals(9, realm.where(TransportList.class).findAll().size());
        assertEquals("3А Вул. Сихівська - Пл. Ринок", realm.where(TransportList.class).equalTo("Id", 1003).findFirst().getName());
        assertEquals("29 Вул. Стрийська - Залізничний вокзал", realm.where(TransportList.class).equalTo("Id", 1029).findFirst().getName());
        assertEquals("91Н", realm.where(TransportList.class).equalTo("Id", 1091).findFirst().getName());
        assertEquals("Т6 Вул. Городоцька - Вул. Миколайчука", realm.where(TransportList.class).equalTo("Id", 2006).findFirst().getName());
        assertEquals("Тр25 Вул. Шевченка - Пл. Кропивницького", realm.where(TransportList.class).equalTo("Id", 3025).findFirst().getName());
        // Only 1003 survives, and it is copied into the transport preference store as its code and
        // name.
        assertEquals(1, realm.where(Favourite.class).findAll().size());
        assertEquals(1003, realm.where(Favourite.class).findFirst().getId());
        Context context = RuntimeEnvironment.getApplication();
        FavouriteTransportStore transports = new FavouriteTransportStore(context.getSharedPreferences("preferences", Context.MODE_PRIVATE));
        assertEquals(Collections.singletonList(new ShortTransportData("LAD|1003", "3А Вул. Сихівська - Пл. Ринок")),
                transports.getTransports(null));
        // The stored FavStop's code "105" is copied into the stop preference store.
        assertTrue(new FavouriteStopStore(context.getSharedPreferences("preferences", Context.MODE_PRIVATE)).hasStopCode("105"));
        // Stops are downloaded after the hand-over, so the test waits until all 32 AllStop rows
        // exist.
        TestSupport.waitFor(() -> realm.where(AllStop.class).findAll().size() == 32);

        // An unchanged route list: the stops are not downloaded again, so a changed row stays.
        realm.beginTransaction();
        // Renames a stop, so that a second download would show up by overwriting the new name.
        realm.where(AllStop.class).equalTo("code", "105").findFirst().setStopName("змінено");
        realm.commitTransaction();
        launch();
        // Nothing signals a skipped download, so the test simply lets one second pass before
        // checking that the new name remains.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("змінено", realm.where(AllStop.class).equalTo("code", "105").findFirst().getStopName());
    }
}
