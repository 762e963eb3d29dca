package com.fenravo.mytransporttracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenravo.mytransporttracker.server.SimpleRideServer;
import com.fenravo.mytransporttracker.utils.Utils;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.SupportMapFragment;
import com.fenravo.mytransporttracker.activities.MainActivity;

import io.realm.Realm;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in server (started once, the app pointed at it), a reset of the
 * app's in-memory state, and a wait that runs the main looper while the network answers.
 */
public final class TestSupport {
    private static SimpleRideServer server;

    private TestSupport() {
    }

    /** Points the app at the stand-in server and clears what the last test left in memory. */
    public static synchronized void setUp() {
        if (server == null) {
            try {
                server = SimpleRideServer.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("ltt.server", server.getBaseUrl());
        FuelNetworkClass.getInstance().myList.clear();
        FuelNetworkClass.getInstance().otherList.clear();
        FuelNetworkClass.getInstance().favouriteList.clear();
        FuelNetworkClass.getInstance().polylines.clear();
        Utils.listItemList.clear();
        Utils.findTransport = false;
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
    }

    public static Realm realm() {
        return Realm.getInstance(LTTApplication.getmRealmConfig());
    }

    /** The map MainActivity's map fragment hands over. */
    public static GoogleMap map(MainActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getExtendedMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
