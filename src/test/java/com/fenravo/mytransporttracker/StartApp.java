/*
 * Runs the app as the launcher would, outside the suite, and prints what each screen shows. The
 * splash screen is set up and the main looper is run until it starts an activity or 20 seconds
 * pass. The routes and stops saved in Realm are then listed, and MainActivity is built on the
 * splash screen's intent to print its toolbar title, map camera, markers and favourite routes in
 * the drawer. Without the ltt.server property, the device is set offline first.
 */
package com.fenravo.mytransporttracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.activities.SplashScreenActivity;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.TransportList;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does (SplashScreenActivity, then the activity it opens) and prints
 * what each screen shows. Not part of the suite: run it with -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        String server = System.getProperty("ltt.server");
        System.out.println("Server: " + (server == null ? "none given: the device is offline" : server));
        if (server == null) {
            // No run calls the address the code names: without a server the device has no network.
            TestSupport.setOnline(false);
        }
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        System.out.println("Screen: SplashScreenActivity");
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms, running the looper each time. peekNextStartedActivity leaves the
        // intent queued, so getNextStartedActivity below can still take it.
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Let the stop download finish before the map opens.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Nothing was opened within the wait, so the run ends after saying so.
        if (next == null) {
            System.out.println("  opened nothing");
            return;
        }
        Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        System.out.println("  routes stored: " + realm.where(TransportList.class).findAll().size()
                + ", stops stored: " + realm.where(AllStop.class).findAll().size());
        for (TransportList route : realm.where(TransportList.class).findAll()) {
            System.out.println("    " + route.getId() + " " + route.getName());
        }

        // Built on the very intent the splash screen sent, so its extras reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + next.getComponent().getShortClassName());
        System.out.println("  toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map))
                .getExtendedMapAsync(googleMap -> map[0] = googleMap);
        // map[0] is read straight after the request, so the callback must have run inside
        // getExtendedMapAsync.
        System.out.println("  map camera: " + map[0].getCameraPosition().target.latitude + ", "
                + map[0].getCameraPosition().target.longitude + " zoom " + map[0].getCameraPosition().zoom
                + ", markers: " + map[0].getMarkers().size());
        ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        System.out.println("  favourite routes in the drawer: " + drawer.getCount());
        for (int i = 0; i < drawer.getCount(); i++) {
            // The drawer adapter's items are ObjectDrawerItem values, so the cast holds for every
            // row.
            ObjectDrawerItem item = (ObjectDrawerItem) drawer.getItem(i);
            System.out.println("    " + item.name + " " + item.color);
        }
    }
}
