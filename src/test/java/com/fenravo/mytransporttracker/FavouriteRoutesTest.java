/*
 * Robolectric tests of the favourite routes screen, driven as a user would: opening it from the
 * map's toolbar or drawer, ticking by row or by checkbox, searching, and going back. After each
 * action the tests check two places. One is the Favourite rows in Realm. The other is the routes
 * FavouriteTransportStore keeps in the "preferences" SharedPreferences. Rows are found by their
 * displayed name among the ListView's child views, after waiting for the expected number of them.
 */
package com.fenravo.mytransporttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mytransporttracker.activities.FavouriteActivity;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.Favourite;
import com.fenravo.mytransporttracker.model.FavouriteTransportStore;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.ShortTransportData;
import com.fenravo.mytransporttracker.model.TransportList;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The favourite routes screen (FavouriteActivity with FavouriteAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavouriteRoutesTest {

    /**
     * The toast text the screen must show when an eighth favourite is refused.
     */
    private static final String LIMIT = "Одночасно можна переглядати лише 7 маршрутів";
    /** The server's nine routes as the screen lists them: those numbered below 57 first. */
    private static final List<String> SERVER_ROUTES = Arrays.asList(
            "3А Вул. Сихівська - Пл. Ринок", "29 Вул. Стрийська - Залізничний вокзал",
            "47А Вул. Княгині Ольги - Вул. Липинського", "Т2 Залізничний вокзал - Вул. Личаківська",
            "Т6 Вул. Городоцька - Вул. Миколайчука", "Тр25 Вул. Шевченка - Пл. Кропивницького",
            "Тр30 Вул. Наукова - Пл. Петрушевича", "61 Аеропорт - Пл. Двірцева", "91Н");

    private Realm realm;
    private FavouriteTransportStore store;

    @Before
    public void setUp() {
        TestSupport.setUp();
        realm = TestSupport.realm();
        // Reads the same "preferences" file the screen writes, so the test can compare the stored
        // routes with the ticks.
        store = new FavouriteTransportStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE));
    }

    /** Opens the screen from the map's toolbar item, as the user does. */
    private static FavouriteActivity openFromToolbar(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_favourite);
        // Clicking the toolbar item must start the screen for a result with request code 10001;
        // the returned intent is reused to build the screen and later to deliver its result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FavouriteActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10001, started.requestCode);
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class, started.intent).setup().get();
        // setup runs the activity through create, start and resume. The wait then lets the route
        // list load before any row is looked up.
        TestSupport.waitFor(() -> shown(fav).size() == SERVER_ROUTES.size());
        return fav;
    }

    private static ListView list(FavouriteActivity fav) {
        return fav.findViewById(R.id.favourite_list);
    }

    /** The names of the rows on screen, top to bottom. */
    private static List<String> shown(FavouriteActivity fav) {
        List<String> names = new ArrayList<>();
        ListView list = list(fav);
        // getChildAt sees only laid-out rows, which is why the class uses the tall h1000dp
        // qualifier: all nine rows must fit at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fromText)).getText().toString());
        }
        return names;
    }

    private static View row(FavouriteActivity fav, String name) {
        // For a name not on screen, indexOf gives -1 and getChildAt(-1) returns null, so the
        // caller fails with a NullPointerException.
        return list(fav).getChildAt(shown(fav).indexOf(name));
    }

    private static CheckBox box(FavouriteActivity fav, String name) {
        return row(fav, name).findViewById(R.id.checkBox);
    }

    private static void search(FavouriteActivity fav, String text, int rows) {
        ((EditText) fav.findViewById(R.id.favourite_search_view)).setText(text);
        // setText triggers the screen's text watcher. Filtering finishes later, hence the wait for
        // the expected row count.
        TestSupport.waitFor(() -> shown(fav).size() == rows);
    }

    private List<Integer> favouriteIds() {
        List<Integer> ids = new ArrayList<>();
        for (Favourite f : realm.where(Favourite.class).findAll()) {
            ids.add(f.getId());
        }
        return ids;
    }

    private static ShortTransportData route(int id, String name) {
        // Builds a route in its stored form, code "LAD|" plus the id, so that
        // ShortTransportData.equals matches what the screen saved.
        return new ShortTransportData("LAD|" + id, name);
    }

    @Test
    public void toolbarOpensTheDownloadedRoutesToTickUntickAndGoBack() {
        // The controller is kept so that main can be fetched again after the result is delivered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        FavouriteActivity fav = openFromToolbar(main);
        assertEquals(9, realm.where(TransportList.class).findAll().size());
        assertEquals(SERVER_ROUTES, shown(fav));

        String t6 = SERVER_ROUTES.get(4);
        String r29 = SERVER_ROUTES.get(1);
        // Т6 is ticked by its row and 29 by its checkbox alone; both paths must give the same
        // result.
        row(fav, t6).performClick();
        box(fav, r29).performClick();
        assertTrue(box(fav, t6).isChecked());
        assertTrue(box(fav, r29).isChecked());
        // Both stores keep tick order, Т6 (2006) before 29 (1029), not list order or id order.
        assertEquals(Arrays.asList(2006, 1029), favouriteIds());
        assertEquals(Arrays.asList(route(2006, t6), route(1029, r29)), store.getTransports(null));

        // Unticking, by the box and by the row, removes the Favourite row and the stored route.
        box(fav, t6).performClick();
        assertFalse(box(fav, t6).isChecked());
        assertEquals(Arrays.asList(1029), favouriteIds());
        assertEquals(Arrays.asList(route(1029, r29)), store.getTransports(null));
        row(fav, r29).performClick();
        assertFalse(box(fav, r29).isChecked());
        assertTrue(favouriteIds().isEmpty());
        assertTrue(store.getTransports(null).isEmpty());

        row(fav, t6).performClick();
        // Back must finish the screen. Its result is then handed to main with receiveResult, using
        // the screen's own intent so that it matches the pending request.
        fav.onBackPressed();
        assertTrue(fav.isFinishing());
        // Back on the map, the drawer lists the favourite chosen.
        shadowOf(main).receiveResult(fav.getIntent(), Activity.RESULT_OK, new Intent());
        // Idling the main looper runs the work posted by onActivityResult before the drawer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        main = controller.get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(1, drawer.getAdapter().getCount());
        assertEquals(t6, ((ObjectDrawerItem) drawer.getAdapter().getItem(0)).name);
        // Opened again, the screen shows the stored favourite ticked.
        FavouriteActivity again = openFromToolbar(main);
        assertTrue(box(again, t6).isChecked());
        assertFalse(box(again, r29).isChecked());
    }

    @Test
    public void routesNumberedBelow57ComeFirstOnceEvenAfterASearch() {
        // Chosen to test where the split falls. 56 and Т12а-3 land in the first group, while 57,
        // 91Н and the name without digits land in the second. Within each group, rows keep
        // insertion order.
        String[] names = {"91Н", "Експрес Аеропорт", "57 Межа", "Т12а-3 Вул. Зелена", "56 Вул. Наукова",
                "Тр25 Вул. Шевченка"};
        realm.beginTransaction();
        for (int i = 0; i < names.length; i++) {
            realm.copyToRealmOrUpdate(new TransportList(100 + i, "LAD|" + (100 + i), names[i]));
        }
        realm.commitTransaction();
        // Built directly, with no MainActivity launch, so the list holds exactly the six routes
        // inserted above.
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        List<String> expected = Arrays.asList("Т12а-3 Вул. Зелена", "56 Вул. Наукова", "Тр25 Вул. Шевченка",
                "91Н", "Експрес Аеропорт", "57 Межа");
        TestSupport.waitFor(() -> shown(fav).size() == 6);
        assertEquals(expected, shown(fav));
        // "вул" matches the three names of the first group. They stay in their order, and clearing
        // the search restores all six without repeating that group.
        search(fav, "вул", 3);
        assertEquals(expected.subList(0, 3), shown(fav));
        search(fav, "", 6);
        assertEquals(expected, shown(fav));
    }

    @Test
    public void searchFiltersAllRoutesByNameIgnoringCaseAndTicksTheRowShown() {
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        TestSupport.waitFor(() -> shown(fav).size() == 9);
        // The upper-case query still matches the lower-case "вокзал" in routes 29 and Т2, and
        // nowhere else.
        search(fav, "ВОКЗАЛ", 2);
        assertEquals(Arrays.asList(SERVER_ROUTES.get(1), SERVER_ROUTES.get(3)), shown(fav));
        // The second row shown is Т2 (the whole list's second is 29).
        row(fav, SERVER_ROUTES.get(3)).performClick();
        // The id 2002 shows that the click ticked Т2, the filtered list's second row, and not 29
        // (1029).
        assertEquals(Arrays.asList(2002), favouriteIds());
        // Each search filters the whole list, not the last result.
        search(fav, "т6", 1);
        assertEquals(Arrays.asList(SERVER_ROUTES.get(4)), shown(fav));
        // Т6 now sits in the first position, yet is unticked, so ticks follow the route rather
        // than the row position.
        assertFalse(box(fav, SERVER_ROUTES.get(4)).isChecked());
        search(fav, "", 9);
        assertEquals(SERVER_ROUTES, shown(fav));
        for (String name : SERVER_ROUTES) {
            // The route name is the assertion message, so a failure names the row whose box was
            // wrong.
            assertEquals(name, name.equals(SERVER_ROUTES.get(3)), box(fav, name).isChecked());
        }
    }

    @Test
    public void anEighthFavouriteIsRefusedUntilOneIsUnticked() {
        // Opened from the drawer, which with no favourites opens this screen instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FavouriteActivity.class.getName(), started.intent.getComponent().getClassName());
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class, started.intent).setup().get();
        TestSupport.waitFor(() -> shown(fav).size() == 9);
        // Ticks the first seven routes, which reaches the limit without any toast.
        for (String name : SERVER_ROUTES.subList(0, 7)) {
            row(fav, name).performClick();
        }
        assertEquals(7, favouriteIds().size());
        assertNull(ShadowToast.getTextOfLatestToast());

        String r61 = SERVER_ROUTES.get(7);
        String r91 = SERVER_ROUTES.get(8);
        row(fav, r61).performClick();
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertFalse(box(fav, r61).isChecked());
        // Clearing the first toast means the next assertion can only pass if the box click shows a
        // new one.
        ShadowToast.reset();
        box(fav, r91).performClick();
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertFalse(box(fav, r91).isChecked());
        // Neither refused route got a Favourite row; exactly the seven ticked remain.
        assertEquals(Arrays.asList(1003, 1029, 1047, 2002, 2006, 3025, 3030), favouriteIds());
        assertEquals(7, store.getTransports(null).size());

        // At the limit, unticking still works (by the box, then by the row) and frees a place.
        box(fav, SERVER_ROUTES.get(0)).performClick();
        assertFalse(store.getTransports(null).contains(route(1003, SERVER_ROUTES.get(0))));
        // With a place free, 61 now ticks, and its id 1061 is appended after the others.
        row(fav, r61).performClick();
        assertTrue(box(fav, r61).isChecked());
        row(fav, SERVER_ROUTES.get(1)).performClick();
        assertFalse(box(fav, SERVER_ROUTES.get(1)).isChecked());
        // Six remain: the seven, minus 3А and 29, plus 61.
        assertEquals(Arrays.asList(1047, 2002, 2006, 3025, 3030, 1061), favouriteIds());
        assertEquals(6, store.getTransports(null).size());
        assertFalse(store.getTransports(null).contains(route(1029, SERVER_ROUTES.get(1))));
    }
}
