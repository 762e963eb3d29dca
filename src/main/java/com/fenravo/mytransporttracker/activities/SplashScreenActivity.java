/*
 * Shows the splash layout and, when a connection is reported, asks RetrofitNetworkClass for the
 * transport list, then waits for one of three callbacks in getDialogListPrepared. The success
 * callbacks reopen Realm and rebuild the Favourite table against the current TransportList rows.
 * They then decide from the "default" preferences (a saved transport count or hash) whether to
 * request the usable stops. Every path ends by starting MainActivity and finishing this activity.
 * The realm field is shared by onCreate, both success callbacks and onDestroy.
 */
package com.fenravo.mytransporttracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.fenravo.mytransporttracker.CheckConnection;
import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.RetrofitNetworkClass;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.Favourite;
import com.fenravo.mytransporttracker.model.FavouriteStopStore;
import com.fenravo.mytransporttracker.model.FavouriteTransportStore;
import com.fenravo.mytransporttracker.model.ShortTransportData;
import com.fenravo.mytransporttracker.model.TransportList;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

/**
 * Activity звантаження
 * @see Activity
 */
public class SplashScreenActivity extends AppCompatActivity {
    /** Activity */
    private Activity activity;//Activity Splash Screen'a
    /** Shared Preferences*/
    private SharedPreferences prefs;
    /** Основна БД*/
    private Realm realm;
    /**
     * Масив обраних транспортів
     * @see FavouriteTransportStore#addTransport(ShortTransportData)
     */
    private FavouriteTransportStore favouriteTransportStore;
    /**
     * Сховище обраних зупинок
     * @see FavouriteStopStore#addStopCode(String)
     */
    private FavouriteStopStore favouriteStopStore;
    /** Час запуска*/
    long startTime;

    /**
     * Функція запуска для Activity
     * @param savedInstanceState - набір данних зі статичним виглядом
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_splash_screen);
        // Both favourite stores wrap the same "preferences" file, which is kept apart from the
        // "default" file in prefs that holds the transport count and hash.
        favouriteTransportStore = new FavouriteTransportStore(getSharedPreferences("preferences", Context.MODE_PRIVATE));
        favouriteStopStore = new FavouriteStopStore(getSharedPreferences("preferences", Context.MODE_PRIVATE));
        prefs = this.getSharedPreferences("default", Context.MODE_PRIVATE);
        // The callbacks later overwrite this field with their own instance and close it; onDestroy
        // closes whatever instance the field holds at that moment.
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        startTime = System.currentTimeMillis();
        // The request is passed getDialogListPrepared, so the flow continues in OnSuccess(),
        // OnSuccess(String) or onError() instead of here.
        if (CheckConnection.getInstance().isConnection(activity)) {
            RetrofitNetworkClass.getInstance().getTransportList(getDialogListPrepared);
        } else
        {
            // With no connection nothing in Realm or the stores is touched; the user goes straight
            // to MainActivity.
            Toast.makeText(activity, "Будь ласка увімкніть інтернет", Toast.LENGTH_SHORT).show();
            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
            startActivity(i);
            activity.finish();
        }
    }

    /**
     * Перехоплювач NetworkClass
     * @see RetrofitNetworkClass
     */
    private final RetrofitNetworkClass.GetTransportListInterface getDialogListPrepared = new RetrofitNetworkClass.GetTransportListInterface() {
        /**
         * Функція для початку роботи програми на яку переходимо зі {@link #onCreate(Bundle)} при отриманню данних
         */
        @Override
        public void OnSuccess() {
            // The field is replaced with a fresh instance for this callback, and that instance is
            // closed before leaving.
            realm = Realm.getInstance(LTTApplication.getmRealmConfig());
            // This is the transport count saved by an earlier run, or 0 if none was saved, so any
            // non-empty list counts as grown the first time.
            int count = prefs.getInt("TransportCount", 0);
            RealmResults<Favourite> favouriteResults = realm.where(Favourite.class).findAll();
            // The size check comes before get(0). The OR chain matches every saved name, e.g.
            // favourites "A" and "B" give Name == "A" OR Name == "B".
            if (favouriteResults.size() > 0) {
                RealmQuery<TransportList> favourite = realm.where(TransportList.class);
                favourite.equalTo("Name", favouriteResults.get(0).getName());
                for (int i = 1; i < favouriteResults.size(); i++) {
                    favourite = favourite.or().equalTo("Name", favouriteResults.get(i).getName());
                }
                RealmResults<TransportList> transportResults = favourite.findAll();
                realm.beginTransaction();
                // All old favourites are deleted and one is written per matching transport. A name
                // that no longer exists drops out, and a name shared by several transports yields
                // several favourites.
                favouriteResults.deleteAllFromRealm();
                for (TransportList tl : transportResults) {
                    Favourite newFav = new Favourite(tl.getId(), tl.getName(), tl.getCode());
                    realm.copyToRealmOrUpdate(newFav);
                }
                realm.commitTransaction();
            }
            // A second pass on the rewritten favourites matches by Id instead of name. It keeps
            // only entries whose Id is still in TransportList.
            favouriteResults = realm.where(Favourite.class).findAll();
            if (favouriteResults.size() > 0) {
                RealmQuery<TransportList> favourite = realm.where(TransportList.class);
                favourite.equalTo("Id", favouriteResults.get(0).getId());
                for (int i = 1; i < favouriteResults.size(); i++) {
                    // The result is not reassigned, because the Realm query builder mutates the
                    // query in place and or() returns that same query.
                    favourite.or().equalTo("Id", favouriteResults.get(i).getId());
                }
                RealmResults<TransportList> transportResults = favourite.findAll();
                realm.beginTransaction();
                favouriteResults.deleteAllFromRealm();
                for (TransportList tl : transportResults) {
                    Favourite newFav = new Favourite(tl.getId(), tl.getName(), tl.getCode());
                    realm.copyToRealmOrUpdate(newFav);
                }
                realm.commitTransaction();
            }
            RealmResults<AllStop> allStopResult = realm.where(AllStop.class).findAll();
            RealmResults<TransportList> allTransport = realm.where(TransportList.class).findAll();
            // Stops are requested when the stop table is empty or the transport list grew. For
            // example, a stored 40 and 42 rows now triggers a request and stores 42, while 38 rows
            // does not.
            if ((allStopResult.size() <= 0) || (count < allTransport.size())) {
                // The new count is saved before the connectivity check, so it is kept even when
                // the stop request is skipped.
                prefs.edit().putInt("TransportCount", allTransport.size()).apply();
                if (CheckConnection.getInstance().isConnection(activity)) {
                    RetrofitNetworkClass.getInstance().getUsableStops(activity);
                } else {
                    Toast.makeText(activity, "Будь ласка увімкніть інтернет", Toast.LENGTH_SHORT).show();
                }
            }
            // The instance is closed before MainActivity starts; getUsableStops gets the activity,
            // not this Realm.
            realm.close();
            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
            startActivity(i);
            activity.finish();
        }

        /**
         * Функція для початку роботи програми на яку переходимо зі {@link #onCreate(Bundle)} при отриманню данних присилки хеш-функції
         * @param hash - значення хеш-функції
         */
        @Override
        public void OnSuccess(final String hash) {
            // This variant receives a hash from the network and uses it instead of the transport
            // count to decide on reloading stops.
            realm = Realm.getInstance(LTTApplication.getmRealmConfig());
            String hashSum = prefs.getString("transportHashSum", "");
            RealmResults<FavStop> resultFavStop = realm.where(FavStop.class).findAll();
            // Every saved FavStop code is added to favouriteStopStore on each start, whatever the
            // store already contains.
            if (resultFavStop.size() > 0) {
                for (int i = 0; i < resultFavStop.size(); i++) {
                    favouriteStopStore.addStopCode(resultFavStop.get(i).getCode());
                }
            }
            // This is the same name pass as in OnSuccess(), rebuilding Favourite rows from
            // TransportList rows whose Name matches.
            RealmResults<Favourite> favouriteResults = realm.where(Favourite.class).findAll();
            if (favouriteResults.size() > 0) {
                RealmQuery<TransportList> favourite = realm.where(TransportList.class);
                favourite.equalTo("Name", favouriteResults.get(0).getName());
                for (int i = 1; i < favouriteResults.size(); i++) {
                    favourite = favourite.or().equalTo("Name", favouriteResults.get(i).getName());
                }
                RealmResults<TransportList> transportResults = favourite.findAll();
                realm.beginTransaction();
                favouriteResults.deleteAllFromRealm();
                for (TransportList tl : transportResults) {
                    Favourite newFav = new Favourite(tl.getId(), tl.getName(), tl.getCode());
                    realm.copyToRealmOrUpdate(newFav);
                }
                realm.commitTransaction();
            }
            favouriteResults = realm.where(Favourite.class).findAll();
            if (favouriteResults.size() > 0) {
                RealmQuery<TransportList> favourite = realm.where(TransportList.class);
                favourite.equalTo("Id", favouriteResults.get(0).getId());
                for (int i = 1; i < favouriteResults.size(); i++) {
                    favourite.or().equalTo("Id", favouriteResults.get(i).getId());
                }
                RealmResults<TransportList> transportResults = favourite.findAll();
                realm.beginTransaction();
                favouriteResults.deleteAllFromRealm();
                for (TransportList tl : transportResults) {
                    Favourite newFav = new Favourite(tl.getId(), tl.getName(), tl.getCode());
                    // Only the Id pass also feeds favouriteTransportStore, adding a code/name pair
                    // for each favourite that survives.
                    favouriteTransportStore.addTransport(new ShortTransportData(tl.getCode(),tl.getName()));
                    realm.copyToRealmOrUpdate(newFav);
                }
                realm.commitTransaction();
            }
            RealmResults<AllStop> allStopResult = realm.where(AllStop.class).findAll();
            // Stops are reloaded when the stop table is empty or the received hash differs from
            // the one saved last time. The new hash is stored before the connectivity check.
            if ((allStopResult.size() <= 0) || !hashSum.equals(hash)) {
                prefs.edit().putString("transportHashSum",hash).apply();
                if (CheckConnection.getInstance().isConnection(activity)) {
                    RetrofitNetworkClass.getInstance().getUsableStops(activity);
                } else {
                    Toast.makeText(activity, "Будь ласка увімкніть інтернет", Toast.LENGTH_SHORT).show();
                }
            }
            realm.close();
            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
            startActivity(i);
            activity.finish();
        }

        /**
         * Функція для початку роботи програми на яку переходимо зі {@link #onCreate(Bundle)} при отриманню повідомлення про помилку
         */
        @Override
        public void onError() {
                // On error no database work is done; the app still moves on to MainActivity.
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);
                activity.finish();
        }
    };

    /**
     * Функція призупинення роботи програми
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Функція відновлення роботи програми
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm instance opened in onCreate.
        realm.close();
        super.onDestroy();
    }
}
