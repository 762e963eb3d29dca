/*
 * Fetches route lists, stops, vehicle positions and route paths through a Retrofit service, stores
 * most of it in Realm, and hands the rest to caller-supplied listeners. One lazily created
 * instance shares a static service client that every constructor call replaces; the static
 * getStopsObservable reads it, so an instance must exist first. Route lists from getTransportList
 * become TransportList rows. getUsableStops then fetches the stops of every stored route into
 * AllStop, and getOneTransportStop copies only stops already in AllStop into Stop rows for one
 * route. The bulk methods send one request per entry of FuelNetworkClass's myList and otherList
 * and handle each response on its own, in arrival order, and most failure paths hide the
 * MainActivity progress bar and show a toast only while FuelNetworkClass.isActive is set.
 */
package com.fenravo.mytransporttracker;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import com.fenravo.mytransporttracker.Interfaces.LttInterface;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.Stop;
import com.fenravo.mytransporttracker.model.StopRK;
import com.fenravo.mytransporttracker.model.Transport;
import com.fenravo.mytransporttracker.model.TransportLatLng;
import com.fenravo.mytransporttracker.model.TransportList;
import com.fenravo.mytransporttracker.model.TransportListRK;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.fenravo.mytransporttracker.services.ServiceGenerator;
import com.fenravo.mytransporttracker.utils.Utils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RetrofitNetworkClass {
    /**
     * Retrofit service used by every method, including the static getStopsObservable; because it
     * is static, constructing any RetrofitNetworkClass replaces it for all instances.
     */
    private static LttInterface client;
    /**
     * Instance handed out by getInstance, created on its first call.
     */
    private static RetrofitNetworkClass uniqInstance;

    /**
     * Lazily creates the shared instance; synchronized so two threads calling at once cannot both
     * see null and each build one.
     */
    public static synchronized RetrofitNetworkClass getInstance() {
        if (uniqInstance == null) {
            uniqInstance = new RetrofitNetworkClass();
        }
        return uniqInstance;
    }

    /**
     * Builds the service for LttInterface through ServiceGenerator; the constructor is public, so
     * direct construction also works and likewise resets the static client.
     */
    public RetrofitNetworkClass() {
        client = ServiceGenerator.createService(LttInterface.class);
    }

    /**
     * Requests the vehicles for one stop code and reports them under the given id and name through
     * getStopTransport. The request runs on a new thread and results are delivered on the Android
     * main thread, so the listener may touch views.
     */
    public void getStopTransport(final Context context, final int id, final String code, final String name, GetStopTransportInterface getStopTransport) {
        long before = System.currentTimeMillis();
        // Nothing is sent until lad.subscribe runs below.
        Observable<List<TransportRK>> lad = client.getStopTransportObservable(code)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(throwable -> {
                    // Any upstream error, such as a failed request, is turned into an empty list,
                    // so the caller sees OnSuccess with no vehicles rather than the error branch
                    // below.
                    List<TransportRK> list = new ArrayList<>();
                    return Observable.just(list);
                });
        // Runs on the main thread; a null list produces no callback at all.
        lad.subscribe(current -> {
            long after = System.currentTimeMillis();
            List<TransportRK> resList = new ArrayList<>();
            if (current != null) {
                // Only vehicles with State == 1 are passed on
                for (TransportRK tr : current) {
                    if (tr.State == 1) {
                        resList.add(tr);
                    }
                }
                // OnSuccess gets the filtered list whether or not anything passed, e.g. three
                // vehicles with states 1, 0, 1 yield a list of two, and none with state 1 yields
                // an empty list.
                if (!resList.isEmpty()) {
                    getStopTransport.OnSuccess(id, name, resList);
                } else {
                    getStopTransport.OnSuccess(id, name, resList);
                }
            }
        }, exception -> {
            // Reached by errors that get past onErrorResumeNext; the listener's onError runs
            // before the UI cleanup.
            getStopTransport.onError();
            // Exact class comparison: a subclass of MainActivity or any other Context skips the
            // cast, so it cannot fail.
            if (context.getClass().equals(MainActivity.class)) {
                ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
            }
            // No toast is shown while FuelNetworkClass.isActive is false.
            if (FuelNetworkClass.isActive) {
                Toast.makeText(context, "Неможливо отримати дані про транспорт", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the distance in meters between two stops using Location.distanceTo, reading Y as
     * latitude and X as longitude; the float result is widened to double.
     */
    private double distanceBetweenStopPoints(StopRK stop1, StopRK stop2){
        Location loc1 = new Location("");
        loc1.setLatitude(stop1.Y);
        loc1.setLongitude(stop1.X);
        Location loc2 = new Location("");
        loc2.setLatitude(stop2.Y);
        loc2.setLongitude(stop2.X);
        double distanceInMeters = loc2.distanceTo(loc1);
        return distanceInMeters;
    }

    // Looks for the index that splits the route into two parts of nearly equal length
    private void findLastStops(List<StopRK> stopItemArrayList, String name) {
        // One leg length per pair of neighbouring stops, so n stops give n-1 entries; fewer than
        // two stops leave the list empty and startIndex at 0.
        List<Double> list = new ArrayList<>();
        // Stays 0 when no stop from index 3 up to the second-to-last has a Name contained in name;
        // the last stop is never checked because the loop stops one short.
        int indexWithName = 0;
        for (int i = 0; i < stopItemArrayList.size()-1; i++){
            list.add(distanceBetweenStopPoints(stopItemArrayList.get(i), stopItemArrayList.get(i + 1)));
            if (i > 2 && name.contains(stopItemArrayList.get(i).Name)) {
                // Keeps the first match only; later stops with matching names are ignored.
                if (indexWithName == 0) {
                    indexWithName = i;
                }
            }
        }
        // Split point over the legs: legs before startIndex form one half, legs from it on form
        // the other.
        int startIndex = 0;
        // A split is chosen only if its difference falls below this starting value of 100,000,000
        // meters.
        double minDifference = 100000000;
        double d1 = 0;
        double d2 = 0;

        // Tries every split from 1 to legs-1, re-summing both halves each time, which is quadratic
        // in the number of stops. With legs 100, 200, 300, 400: i=1 gives 100 vs 900 (800), i=2
        // gives 300 vs 700 (400), i=3 gives 600 vs 400 (200), so startIndex becomes 3.
        for (int i = 1; i < list.size(); i ++){
            for (int j = 0; j < i; j++){
                d1 = d1 + list.get(j);
            }
            for (int k = i; k< list.size(); k++){
                d2 = d2 + list.get(k);
            }
            double difference = Math.abs(d2 - d1);
            // Strict comparison keeps the earliest split when two differences tie.
            if (minDifference > difference){
                minDifference = difference;
                startIndex = i;
            }
            // Resets the sums so the next split starts from zero.
            d1 = 0;
            d2 = 0;
        }
        // When the name-based index lies within two of the distance-based split, the two are
        // averaged with integer division, e.g. 3 and 4 give 3; further apart, the distance split
        // stands.
        if (indexWithName > 0){
            if (Math.abs(indexWithName - startIndex) < 3){
                startIndex = (startIndex + indexWithName) / 2;
            }
        }

        for (int i = 0; i < stopItemArrayList.size(); i++) {
        }
    }

    /**
     * Downloads the full route list, replaces the cached TransportList rows and reports the value
     * Utils.SHA1 computes over the downloaded list. The Realm is opened here but used in the
     * main-thread callback, and Realm instances are bound to the thread that opened them, so this
     * is meant to be called on the main thread.
     */
    public void getTransportList(GetTransportListInterface getTransportListInterface) {
        final Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        Observable<List<TransportListRK>> lad = client.getTransportList()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(throwable -> {
                    // Upstream errors become an empty list, which then takes the success path: the
                    // cache is kept and OnSuccess is still called.
                    List<TransportListRK> list = new ArrayList<>();
                    return Observable.just(list);
                });
        lad.onErrorResumeNext(Observable.empty());
        lad.subscribe(current -> {
            //Delete list from db
            if (current.size() > 0) {
                // Old rows are deleted only when the new list has entries, so an empty download
                // never wipes the cached routes.
                RealmResults<TransportList> storedRoutes = realm.where(TransportList.class).findAll();
                if (storedRoutes.size() > 0) {
                    realm.beginTransaction();
                    storedRoutes.deleteAllFromRealm();
                    realm.commitTransaction();
                }
            }
            // All routes are written in one transaction, so other readers see either none or all
            // of the new rows once it commits.
            realm.beginTransaction();
            for (int i = 0; i < current.size(); i++) {
                TransportListRK transport = current.get(i);
                // Shorten the route name to a number with its type prefix or suffix
                String num = Arrays.asList(transport.Name.replaceAll("[^0-9]+", " ").trim().split(" ")).get(0);
                // Names containing "Нічний" collapse to the number plus "Н", e.g. first digits 10
                // give "10Н"; the rest of the name is dropped.
                if (transport.Name.contains("Нічний")) {
                    transport.Name = (Integer.valueOf(num))+ "Н";
                } else if (transport.Name.substring(0,1).equals("А")) {
                    switch (Integer.valueOf(num)) {
                        case 1: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        case 2: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        case 3: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        case 4: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        case 5: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        case 6: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        case 7:
                            // Number 7 gets the suffix only when the character at index 3 is "-":
                            // "А07-X" becomes "7А-X", while "А07 X" becomes "7 X".
                            if (transport.Name.substring(3, 4).equals("-")){
                                num = Integer.valueOf(num) + "А";
                                transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            } else {
                                transport.Name = Integer.valueOf(num) + transport.Name.substring(3, transport.Name.length());
                            }
                            break;
                        case 47: num = Integer.valueOf(num) + "А";
                            transport.Name = num + transport.Name.substring(3, transport.Name.length());
                            break;
                        default: transport.Name = Integer.valueOf(num)+ transport.Name.substring(3, transport.Name.length());
                            break;
                    }
                } else if (transport.Name.substring(0,1).equals("Т")){
                    // Names starting with "Тр" drop four characters and get "Тр" back before the
                    // number, so "Тр05 X" becomes "Тр5 X"; other "Т" names drop three, so "Т05 X"
                    // becomes "Т5 X". Names starting with any other letter keep their full text.
                    if (transport.Name.substring(0,2).equals("Тр")){
                        num = "Тр" + Integer.valueOf(num);
                        transport.Name = num + transport.Name.substring(4, transport.Name.length());
                    } else {
                        num = "Т" + Integer.valueOf(num);
                        transport.Name = num + transport.Name.substring(3, transport.Name.length());
                    }
                }
                // Upserts by primary key, so a route that already exists is overwritten rather
                // than duplicated.
                TransportList tr = new TransportList(transport.Id, transport.Code, transport.Name);
                realm.copyToRealmOrUpdate(tr);
            }
            realm.commitTransaction();
            // Closed before the callback, so the listener needs its own Realm to read the new
            // rows.
            realm.close();
            // Called for every list that reaches this point, including an empty one.
            getTransportListInterface.OnSuccess(Utils.SHA1(current));
        }, exception -> {
            // Only errors that get past onErrorResumeNext reach here; the listener gets no hash.
            getTransportListInterface.onError();
        });
    }

    /**
     * Fetches the stop list of every cached route and upserts each stop into AllStop, which
     * getOneTransportStop later reads. With no cached routes nothing is requested, so
     * getTransportList must have filled TransportList first.
     */
    public void getUsableStops(final Context context) {
        final Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());

        RealmResults<TransportList> alltransport = realm.where(TransportList.class).findAll();

        if (alltransport.size() > 0) {
            // flatMap subscribes to all per-route requests at once, each on its own new thread,
            // and merges their lists onto the main thread in whatever order they arrive; the first
            // failed request ends the whole stream.
            Observable.from(alltransport)
                    .flatMap(transportList -> getStopsObservable(transportList))
                    .subscribe(stopList -> {
                        // Empty stop lists are skipped without opening a transaction.
                        if (!stopList.isEmpty()) {
                            // Falls back to a freshly opened Realm, closed right after its commit,
                            // when the shared instance is already closed.
                            if (realm.isClosed()) {
                                Realm realm1 = Realm.getInstance(LTTApplication.getmRealmConfig());
                                realm1.beginTransaction();
                                for (StopRK stop : stopList) {
                                    AllStop st = new AllStop(stop.Id, stop.Name, stop.X, stop.Y, stop.Code);
                                    // Stops served by several routes arrive once per route; the
                                    // upsert keeps one row per primary key.
                                    realm1.copyToRealmOrUpdate(st);
                                }
                                realm1.commitTransaction();
                                realm1.close();
                            } else {
                                realm.beginTransaction();
                                for (StopRK stop : stopList) {
                                    AllStop st = new AllStop(stop.Id, stop.Name, stop.X, stop.Y, stop.Code);
                                    realm.copyToRealmOrUpdate(st);
                                }
                                realm.commitTransaction();
                            }
                        }

                    }, throwable -> {
                        // The first error ends the stream, so the shared Realm is closed here and
                        // stop lists still in flight are dropped; on normal completion
                        // realm::close closes it instead.
                        realm.close();
                        if (context.getClass().equals(MainActivity.class)) {
                            ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                        }
                        if (FuelNetworkClass.isActive) {
                            Toast.makeText(context, "Неможливо отримати дані про зупинки", Toast.LENGTH_SHORT).show();
                        }
                    }, realm::close);
        } else {
            // No cached routes: close at once, since no subscription will close it later.
            realm.close();
        }
    }

    /**
     * Builds, without subscribing, the stop request for one route code; once subscribed it runs on
     * a new thread and delivers on the main thread. Reads the static client, so an instance must
     * have been constructed beforehand.
     */
    static Observable<List<StopRK>> getStopsObservable(TransportList transportList) {
        return client.getTransportStopsObservable(transportList.getCode())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Fetches the stop sequence of one route and stores, as Stop rows tagged with the route id
     * parsed from item.url, the stops already present in AllStop. Stops missing from AllStop are
     * not saved, so getUsableStops has to run earlier for the result to be complete.
     */
    public void getOneTransportStop(final Context context, final ObjectDrawerItem item) {
        long before = System.currentTimeMillis();
        // enqueue runs the call in the background and, on Android, Retrofit delivers both
        // callbacks on the main thread, where the Realm below is opened and closed.
        Call<List<StopRK>> request = client.getTransportStops(item.code);
        request.enqueue(new Callback<List<StopRK>>() {
            @Override
            public void onResponse(Call<List<StopRK>> call, Response<List<StopRK>> response) {
                Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());

                if (response.body() != null) {
                    if (!response.body().isEmpty()){
                        findLastStops(response.body(), item.name);
                        // One query matches any returned code: equalTo for the first, then
                        // or().equalTo for each further code, so codes A, B, C give code == A or
                        // code == B or code == C.
                        RealmQuery<AllStop> query = realm.where(AllStop.class);
                        query.equalTo("code", response.body().get(0).Code);
                        for (int i = 1; i < response.body().size(); i++){
                            query.or().equalTo("code", response.body().get(i).Code);
                        }
                        final RealmResults<AllStop> matchingStops = query.findAll();
                        realm.beginTransaction();
                        for (AllStop stop : matchingStops){
                            // item.url must hold a numeric route id, or Integer.parseInt throws;
                            // coordinates come from AllStop's latitude and longitude getters.
                            Stop st = new Stop(stop.getStopID(), Integer.parseInt(item.url), stop.getStopName(), stop.getLatitude(), stop.getLongitude(), stop.getCode());
                            realm.copyToRealmOrUpdate(st);
                        }
                        realm.commitTransaction();
                    }
                }
                // Closed on every response path, including null or empty bodies, which store
                // nothing.
                realm.close();
            }

            @Override
            public void onFailure(Call<List<StopRK>> call, Throwable t) {
                // Failure only cleans up the UI; no rows are written or removed.
                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                }
                if (FuelNetworkClass.isActive) {
                    Toast.makeText(context, "Неможливо отримати дані про зупинки", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches the path points of one route and passes them, with the route id from item.url and
     * the route color, to getTransportPath. A null or empty body triggers neither OnSuccess nor
     * onError.
     */
    public void getOneTransportPath(final Context context, final ObjectDrawerItem item, final GetTransportPathInterface getTransportPath) {
        long before = System.currentTimeMillis();
        Call<List<TransportLatLng>> request = client.getTransportPath(item.code);
        request.enqueue(new Callback<List<TransportLatLng>>() {
            @Override
            public void onResponse(Call<List<TransportLatLng>> call, Response<List<TransportLatLng>> response) {
                Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                if (response.body() != null) {
                    if (!response.body().isEmpty()) {
                        long after = System.currentTimeMillis();
                        if (!response.body().isEmpty()) {
                            getTransportPath.OnSuccess(Integer.parseInt(item.url), response.body(), item.color);
                        }
                    }
                }
                realm.close();
            }

            @Override
            public void onFailure(Call<List<TransportLatLng>> call, Throwable t) {
                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                }
                if (FuelNetworkClass.isActive) {
                    Toast.makeText(context, "Неможливо отримати дані про маршрут", Toast.LENGTH_SHORT).show();
                }
                // onError runs after the progress-bar and toast handling.
                getTransportPath.onError();
            }
        });
    }

    /**
     * Shows the MainActivity progress bar, then requests stops for every route in
     * FuelNetworkClass's myList followed by otherList, one independent request each, and upserts
     * the returned stops as Stop rows. Within this method only the failure path hides the bar
     * again.
     */
    public void getTransportStops(final Context context) {
        if (context.getClass().equals(MainActivity.class)) {
            ((MainActivity) context).getProgressBar().setVisibility(View.VISIBLE);
        }
        // Both lists empty means no requests are sent.
        if (!FuelNetworkClass.getInstance().myList.isEmpty() || !FuelNetworkClass.getInstance().otherList.isEmpty()) {
            // One request per entry: a route present in both lists is requested twice, and the
            // later upserts overwrite the same rows.
            List<ObjectDrawerItem> resultList = new ArrayList<>();
            resultList.addAll(FuelNetworkClass.getInstance().myList);
            resultList.addAll(FuelNetworkClass.getInstance().otherList);
            long before = System.currentTimeMillis();
            for (final ObjectDrawerItem item : resultList) {
                Call<List<StopRK>> request = client.getTransportStops(item.code);

                // Responses arrive in any order and each writes its own transaction, so rows from
                // one route may land before or after another's.
                request.enqueue(new Callback<List<StopRK>>() {
                    @Override
                    public void onResponse(Call<List<StopRK>> call, Response<List<StopRK>> response) {
                        Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                        if (response.body() != null) {
                            if (!response.body().isEmpty()) {
                                realm.beginTransaction();
                                for (StopRK stop : response.body()) {
                                    // Built straight from the response with no AllStop lookup, so
                                    // every returned stop is stored; item.url must parse as an
                                    // int.
                                    Stop st = new Stop(stop.Id, Integer.parseInt(item.url), stop.Name, stop.X, stop.Y, stop.Code);
                                    realm.copyToRealmOrUpdate(st);
                                }
                                realm.commitTransaction();
                            }
                        }
                        realm.close();
                    }

                    @Override
                    public void onFailure(Call<List<StopRK>> call, Throwable t) {
                        if (context.getClass().equals(MainActivity.class)) {
                            ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                        }
                        if (FuelNetworkClass.isActive) {
                            Toast.makeText(context, "Неможливо отримати дані про зупинки", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Bulk form of getOneTransportPath over myList and otherList: OnSuccess fires once per route
     * with a non-empty path and onError once per failed request, in arrival order, so the listener
     * may be called many times and with both outcomes.
     */
    public void getTransportPath(final Context context, final GetTransportPathInterface getTransportPath) {
        if (!FuelNetworkClass.getInstance().myList.isEmpty() || !FuelNetworkClass.getInstance().otherList.isEmpty()) {
            List<ObjectDrawerItem> resultList = new ArrayList<>();
            resultList.addAll(FuelNetworkClass.getInstance().myList);
            resultList.addAll(FuelNetworkClass.getInstance().otherList);
            long before = System.currentTimeMillis();
            for (final ObjectDrawerItem item : resultList) {
                Call<List<TransportLatLng>> request = client.getTransportPath(item.code);

                request.enqueue(new Callback<List<TransportLatLng>>() {
                    @Override
                    public void onResponse(Call<List<TransportLatLng>> call, Response<List<TransportLatLng>> response) {
                        long after = System.currentTimeMillis();

                        // Null or empty bodies are skipped with no callback for that route.
                        if (response.body() != null && !response.body().isEmpty()) {
                            getTransportPath.OnSuccess(Integer.parseInt(item.url), response.body(), item.color);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<TransportLatLng>> call, Throwable t) {
                        if (context.getClass().equals(MainActivity.class)) {
                            ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                        }
                        if (FuelNetworkClass.isActive) {
                            Toast.makeText(context, "Неможливо отримати дані про маршрут", Toast.LENGTH_SHORT).show();
                        }
                        getTransportPath.onError();
                    }
                });
            }
        }
    }

    /**
     * Fetches the vehicles of one route, shortens each RouteName and upserts them as Transport
     * rows tagged with the route color; every vehicle is stored whatever its State. An empty or
     * null body instead shows a toast naming the cached route, looked up by the id in item.url.
     */
    public void getOneTransport(final Context context, final ObjectDrawerItem item) {
        long before = System.currentTimeMillis();
        Call<List<TransportRK>> request = client.getTransport(item.code);

        request.enqueue(new Callback<List<TransportRK>>() {
            @Override
            public void onResponse(Call<List<TransportRK>> call, Response<List<TransportRK>> response) {
                Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                long after = System.currentTimeMillis();
                if (response.body() != null) {
                    if (!response.body().isEmpty()) {
                        realm.beginTransaction();
                        for (TransportRK transport : response.body()) {

                            // Shorten the route name to a number with its type prefix or suffix
                            String num = Arrays.asList(transport.RouteName.replaceAll("[^0-9]+", " ").trim().split(" ")).get(0);
                            if (transport.RouteName.contains("Нічний")) {
                                transport.RouteName = (Integer.valueOf(num)) + "Н";
                            } else if (transport.RouteName.substring(0, 1).equals("А")) {
                                switch (Integer.valueOf(num)) {
                                    case 1:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    case 2:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    case 3:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    case 4:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    case 5:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    case 6:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    case 7:
                                        if (transport.RouteName.substring(3, 4).equals("-")) {
                                            num = Integer.valueOf(num) + "А";
                                            transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        } else {
                                            transport.RouteName = Integer.valueOf(num) + transport.RouteName.substring(3, transport.RouteName.length());
                                        }
                                        break;
                                    case 47:
                                        num = Integer.valueOf(num) + "А";
                                        transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                    default:
                                        transport.RouteName = Integer.valueOf(num) + transport.RouteName.substring(3, transport.RouteName.length());
                                        break;
                                }
                            } else if (transport.RouteName.substring(0, 1).equals("Т")) {
                                if (transport.RouteName.substring(0, 2).equals("Тр")) {
                                    num = "Тр" + Integer.valueOf(num);
                                    transport.RouteName = num + transport.RouteName.substring(4, transport.RouteName.length());
                                } else {
                                    num = "Т" + Integer.valueOf(num);
                                    transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                }
                            }



                            // Upserts by primary key, so data arriving under a key already stored
                            // replaces the old row instead of adding one.
                            Transport tr = new Transport(transport.Angle, transport.RouteId, transport.RouteName, transport.VehicleId, transport.VehicleName, transport.X, transport.Y, item.color, transport.State);
                            realm.copyToRealmOrUpdate(tr);
                        }
                        realm.commitTransaction();
                        // The Realm is opened per response and closed in this and each other
                        // branch.
                        realm.close();
                    } else {
                        // No vehicles: the name for the toast comes from the cached TransportList
                        // row whose Id equals item.url; if none is cached, nothing is shown.
                        final RealmResults<TransportList> matchingRoutes = realm.where(TransportList.class).equalTo("Id", Integer.valueOf(item.url)).findAll();
                        if (matchingRoutes.size() > 0) {
                            if (FuelNetworkClass.isActive) {
                                Toast.makeText(context, "Немає даних про " + matchingRoutes.get(0).getName(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        realm.close();
                    }
                } else {
                    // A null body, as Retrofit gives for an unsuccessful HTTP status, takes the
                    // same path as an empty list.
                    final RealmResults<TransportList> matchingRoutes = realm.where(TransportList.class).equalTo("Id", Integer.valueOf(item.url)).findAll();
                    if (matchingRoutes.size() > 0) {
                        if (FuelNetworkClass.isActive) {
                            Toast.makeText(context, "Немає даних про " + matchingRoutes.get(0).getName(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    realm.close();
                }
            }

            @Override
            public void onFailure(Call<List<TransportRK>> call, Throwable t) {
                // Network or parsing failures hide the progress bar and may toast, but leave
                // stored Transport rows as they were.
                if (context.getClass().equals(MainActivity.class)) {
                    ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                }
                if (FuelNetworkClass.isActive) {
                    Toast.makeText(context, "Неможливо отримати дані про транспорт", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Bulk form of getOneTransport: one request per entry of myList then otherList, each response
     * handled on its own, so Transport rows for different routes are written in arrival order.
     */
    public void getTransport(final Context context) {
        if (!FuelNetworkClass.getInstance().myList.isEmpty() || !FuelNetworkClass.getInstance().otherList.isEmpty()) {
            List<ObjectDrawerItem> resultList = new ArrayList<>();
            resultList.addAll(FuelNetworkClass.getInstance().myList);
            resultList.addAll(FuelNetworkClass.getInstance().otherList);
            long before = System.currentTimeMillis();
            for (final ObjectDrawerItem item : resultList) {
                Call<List<TransportRK>> request = client.getTransport(item.code);

                request.enqueue(new Callback<List<TransportRK>>() {
                    @Override
                    public void onResponse(Call<List<TransportRK>> call, Response<List<TransportRK>> response) {
                        Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                        long after = System.currentTimeMillis();
                        if (response.body() != null) {
                            if (!response.body().isEmpty()) {
                                realm.beginTransaction();
                                for (TransportRK transport : response.body()) {

                                    // Shorten the route name to a number with its type prefix or suffix
                                    String num = Arrays.asList(transport.RouteName.replaceAll("[^0-9]+", " ").trim().split(" ")).get(0);
                                    if (transport.RouteName.contains("Нічний")) {
                                        transport.RouteName = (Integer.valueOf(num)) + "Н";
                                    } else if (transport.RouteName.substring(0, 1).equals("А")) {
                                        switch (Integer.valueOf(num)) {
                                            case 1:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            case 2:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            case 3:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            case 4:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            case 5:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            case 6:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            case 7:
                                                if (transport.RouteName.substring(3, 4).equals("-")) {
                                                    num = Integer.valueOf(num) + "А";
                                                    transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                } else {
                                                    transport.RouteName = Integer.valueOf(num) + transport.RouteName.substring(3, transport.RouteName.length());
                                                }
                                                break;
                                            case 47:
                                                num = Integer.valueOf(num) + "А";
                                                transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                            default:
                                                transport.RouteName = Integer.valueOf(num) + transport.RouteName.substring(3, transport.RouteName.length());
                                                break;
                                        }
                                    } else if (transport.RouteName.substring(0, 1).equals("Т")) {
                                        if (transport.RouteName.substring(0, 2).equals("Тр")) {
                                            num = "Тр" + Integer.valueOf(num);
                                            transport.RouteName = num + transport.RouteName.substring(4, transport.RouteName.length());
                                        } else {
                                            num = "Т" + Integer.valueOf(num);
                                            transport.RouteName = num + transport.RouteName.substring(3, transport.RouteName.length());
                                        }
                                    }



                                    // The row carries item.color from the requesting entry and the
                                    // vehicle's State unfiltered.
                                    Transport tr = new Transport(transport.Angle, transport.RouteId, transport.RouteName, transport.VehicleId, transport.VehicleName, transport.X, transport.Y, item.color, transport.State);
                                    realm.copyToRealmOrUpdate(tr);
                                }
                                realm.commitTransaction();
                                realm.close();
                            } else {
                                // The toast names the cached route only when a TransportList row
                                // with Id equal to item.url exists.
                                final RealmResults<TransportList> matchingRoutes = realm.where(TransportList.class).equalTo("Id", Integer.valueOf(item.url)).findAll();
                                if (matchingRoutes.size() > 0) {
                                    if (FuelNetworkClass.isActive) {
                                        Toast.makeText(context, "Немає даних про " + matchingRoutes.get(0).getName(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                realm.close();
                            }
                        } else {
                            final RealmResults<TransportList> matchingRoutes = realm.where(TransportList.class).equalTo("Id", Integer.valueOf(item.url)).findAll();
                            if (matchingRoutes.size() > 0) {
                                if (FuelNetworkClass.isActive) {
                                    Toast.makeText(context, "Немає даних про " + matchingRoutes.get(0).getName(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            realm.close();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<TransportRK>> call, Throwable t) {
                        // Unlike the empty-body branch, failures are reported without a route
                        // name.
                        if (context.getClass().equals(MainActivity.class)) {
                            ((MainActivity) context).getProgressBar().setVisibility(View.GONE);
                        }
                        if (FuelNetworkClass.isActive) {
                            Toast.makeText(context, "Неможливо отримати дані про транспорт", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }


    /**
     * Receives path points for one route id together with that route's color; the bulk method may
     * call it once per route.
     */
    public interface GetTransportPathInterface {
        void OnSuccess(int id, List<TransportLatLng> points, String color);

        /**
         * Called once per failed path request, after the UI cleanup.
         */
        void onError();
    }

    /**
     * Receives the vehicles at one stop, already filtered to State == 1, with the id and name
     * given to getStopTransport.
     */
    public interface GetStopTransportInterface {
        void OnSuccess(int id, String name, List<TransportRK> transports);

        void onError();
    }

    /**
     * Orders vehicles by ascending TimeToPoint. Being an inner class, it needs a
     * RetrofitNetworkClass instance to be created.
     */
    public class TransportTimeComparator implements Comparator<TransportRK> {

        @Override
        public int compare(TransportRK left, TransportRK right) {
            return left.TimeToPoint - right.TimeToPoint;
        }
    }

    /**
     * getTransportList reports through OnSuccess(String) and onError.
     */
    public interface GetTransportListInterface {
        /**
         * Gets the value Utils.SHA1 computes over the downloaded route list.
         */
        void OnSuccess(String hash);

        void OnSuccess();

        void onError();
    }
}
