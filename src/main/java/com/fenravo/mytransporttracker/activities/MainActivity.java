/*
 * Runs the main map screen of a transit tracker. It shows route lines, vehicle markers and stop
 * markers on a Google map, plus a sliding panel with arrivals for one chosen stop. Requests
 * through RetrofitNetworkClass fill Realm with Transport and Stop rows, and a Realm change
 * listener then calls getData, which prunes rows for routes no longer selected and redraws or
 * updates the markers. The selected routes live in FuelNetworkClass's shared myList and otherList,
 * and route lines are cached in its polylines map keyed by route id. Two Timers poll every 60 s,
 * one for vehicles and one for the open stop; they are stopped and restarted around the drawer,
 * the route dialog and the lifecycle. Fused location fills NearbyStop rows from a box around the
 * user.
 */
package com.fenravo.mytransporttracker.activities;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.CheckConnection;
import com.fenravo.mytransporttracker.FuelNetworkClass;
import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.RetrofitNetworkClass;
import com.fenravo.mytransporttracker.adapters.DrawerItemCustomAdapter;
import com.fenravo.mytransporttracker.adapters.StopCustomAdapter;
import com.fenravo.mytransporttracker.dialogs.ChooseTransportDialog;
import com.fenravo.mytransporttracker.model.AllStop;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.FavStopRK;
import com.fenravo.mytransporttracker.model.Favourite;
import com.fenravo.mytransporttracker.model.FavouriteStopStore;
import com.fenravo.mytransporttracker.model.NearbyStop;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.Stop;
import com.fenravo.mytransporttracker.model.Transport;
import com.fenravo.mytransporttracker.model.TransportLatLng;
import com.fenravo.mytransporttracker.model.TransportList;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.fenravo.mytransporttracker.utils.Utils;
import com.fenravo.mytransporttracker.widget.SimpleWidgetProvider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for map clicks, marker clicks, the delete-route button, Play services
 * connection events and location updates, so those callbacks are wired by passing this.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Half-size, in radians, of the nearby-stop search box. refreshNearbyStops adds it to the
     * latitude in radians, and doubles or halves it when the first search finds no stops or more
     * than 20.
     */
    private static final double dist = 3.1392246115209545E-5;
    /**
     * Shared callback for route-path requests from both makeOneTransportRequest and getAllPaths.
     * It turns the returned point list into one polyline and caches it per route id.
     */
    private final RetrofitNetworkClass.GetTransportPathInterface getTransportPath = new RetrofitNetworkClass.GetTransportPathInterface() {
        @Override
        public void OnSuccess(int routeID, List<TransportLatLng> latLngs, String color) {
            // Each point holds longitude in X and latitude in Y, as the LatLng calls below show.
            PolylineOptions rectOptions = new PolylineOptions();
            rectOptions.color(Color.parseColor(color));
            rectOptions.width(5f);
            rectOptions.geodesic(true);

            Location start = new Location("");
            Location finish = new Location("");
            // A point is kept only when more than 2 m separates it from the next one, which thins
            // near-duplicates. For points A, B, C with A–B 1 m and B–C 10 m, A is dropped and B is
            // kept. The list must hold at least one point, because the last one is read
            // unconditionally below.
            for (int i = 0; i < latLngs.size() - 1; i++) {
                start.setLatitude(latLngs.get(i).Y);
                start.setLongitude(latLngs.get(i).X);
                finish.setLatitude(latLngs.get(i + 1).Y);
                finish.setLongitude(latLngs.get(i + 1).X);
                if (start.distanceTo(finish) > 2) {
                    rectOptions.add(new LatLng(latLngs.get(i).Y, latLngs.get((i)).X));
                }
            }
            // The final point has no successor to compare with, so it is added without the
            // distance test and ends the line at the route's last point.
            rectOptions.add(new LatLng(latLngs.get(latLngs.size()-1).Y, latLngs.get((latLngs.size()-1)).X));
            // The first result for a route id wins: a later response for an id already in the
            // cache is neither stored nor drawn. getData redraws every cached line from this map
            // after it clears the map's lines.
            if (!FuelNetworkClass.getInstance().polylines.containsKey(routeID)) {
                FuelNetworkClass.getInstance().polylines.put(routeID, rectOptions);
                mMap.addPolyline(rectOptions);
            }

        }

        // A failed path request leaves that route without a line; nothing is retried here.
        @Override
        public void onError() {
        }
    };
    /**
     * Sliding panel holding the selected stop's arrival list. It is set HIDDEN, COLLAPSED or
     * EXPANDED from the close button, map taps, back presses and the offline stop path.
     */
    public SlidingUpPanelLayout mLayout;
    /**
     * Backing list of stopAdapter; clearing it and calling notifyDataSetChanged empties the
     * arrival panel.
     */
    List<TransportRK> stopTransport;
    Realm realm;
    /**
     * Raised y for the add-route button while the stop panel shows; computed once in the global
     * layout listener in onCreate.
     */
    float endFabAnim;
    private DrawerItemCustomAdapter adapter;
    CheckBox favStopCheckBox;
    TextView stopName;
    float endDelFabAnim;
    /**
     * Play services client for fused location. onStart connects it and onStop disconnects it, so
     * location calls check isConnected first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Polls vehicle positions every 60 s while routes are selected; null when not running, which
     * start and refresh test.
     */
    private Timer networkTimer;
    /**
     * Polls arrivals for the selected stop every 60 s; null when not running.
     */
    Timer stopTimer;
    private ListView mStopTransportList;
    private GoogleMap mMap;
    /**
     * Kept as a field so clearScreen can unregister it before closing realm.
     */
    private RealmChangeListener realmChangeListener;
    private FloatingActionButton fab;
    FloatingActionButton delFab;
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stop currently shown in the panel. It is null after the panel is closed or the map is
     * tapped; the favourite checkbox handler reads its fields.
     */
    private FavStopRK selectedStop;
    StopCustomAdapter stopAdapter;
    private Activity activity;
    SmoothProgressBar progressBar;
    /**
     * Stores favourite stop codes in the private preferences file. The checkbox handler keeps it
     * in step with the FavStop rows.
     */
    private FavouriteStopStore favouriteStopStore;
    private LocationRequest mLocationRequest;
    /**
     * Last fused location. onConnected sets it, and onLocationChanged replaces it only after a
     * move of more than 500 m.
     */
    private Location mLastLocation;
    /**
     * Callback for stop arrival responses, passed to every stop-timer request.
     */
    private final RetrofitNetworkClass.GetStopTransportInterface getStopTransportInterface = new StopPanelUpdater(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("LTT");
        setSupportActionBar(toolbar);
        favouriteStopStore = new FavouriteStopStore(getSharedPreferences("preferences", Context.MODE_PRIVATE));
        activity = this;
        // realm is opened here and is later reassigned by getTransportList and getData, which each
        // open their own instance.
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        // Any committed Realm change, such as new vehicle rows from a poll, makes getData prune
        // rows and redraw the map.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(final Object element) {
                getData();
            }
        };
        realm.addChangeListener(realmChangeListener);
        // Built only while the field is unset. Connection callbacks such as onConnected arrive
        // only between onStart and onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mStopTransportList = (ListView) findViewById(R.id.transit_list);
        ImageButton stopCloseButton = (ImageButton) findViewById(R.id.close_btn);
        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        // Closing the panel returns both buttons to their resting y, forgets the stop and stops
        // its arrival polling.
        if (stopCloseButton != null) {
            stopCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Each user action resets the back-press counter, so leaving the app takes two
                    // back presses with nothing in between.
                    count_to_exit_app = 0;
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    delFab.animate().y(startDelFabAnim);
                    getFab().animate().y(startFabAnim);
                    selectedStop = null;
                    if (getStopTimer() != null) {

                        stopStopsTimer();
                    }
                }
            });
        }
        fab = (FloatingActionButton) findViewById(R.id.view);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    count_to_exit_app = 0;
                    // Analytics event with device attributes; the same pattern repeats for other
                    // user actions below.
                    Answers.getInstance().logCustom(new CustomEvent("Відкрили вибір транспорту")
                            .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                            .putCustomAttribute("Device", DeviceName.getDeviceName())
                            .putCustomAttribute("Model", android.os.Build.MODEL));
                    // Vehicle polling pauses while the route chooser is open.
                    if (getNetworkTimer() != null) {
                        stopNetworkTimer();
                    }
                    ChooseTransportDialog dialogFragment = new ChooseTransportDialog();

                    dialogFragment.show(getSupportFragmentManager(), "ChooseTransportDialog");

                }
            });
        }
        delFab = (FloatingActionButton) findViewById(R.id.fab_delbutton);
        delFab.setOnClickListener(this);


        mDrawerLayout.setBackgroundColor(Color.WHITE);
        // Filled from Favourite rows. An empty list means there are no favourite routes, and the
        // drawer-open handler then opens FavouriteActivity instead of the drawer.
        final List<ObjectDrawerItem> drawerItem = new ArrayList<>();
        stopTransport = new ArrayList<>();
        getTransportList(drawerItem);

        // Adapter over stopTransport; populateStopView sets the stop code and name on it for each
        // stop.
        stopAdapter = new StopCustomAdapter(this, R.layout.stop_listview_item, stopTransport, "");

        adapter = new DrawerItemCustomAdapter(this, R.layout.listview_item_row, drawerItem);


        mStopTransportList.setAdapter(stopAdapter);
        mStopTransportList.setEmptyView(findViewById(R.id.empty_view));
        mDrawerList.setAdapter(adapter);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(final View drawerView) {

                Answers.getInstance().logCustom(new CustomEvent("Відкрили список улюблених")
                        .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                        .putCustomAttribute("Device", DeviceName.getDeviceName())
                        .putCustomAttribute("Model", android.os.Build.MODEL));
                count_to_exit_app = 0;
                // With no favourite routes the drawer has nothing to list. The screen's data is
                // wiped, the isStart flag is set and FavouriteActivity is opened, and its return
                // recreates this screen.
                if (drawerItem.isEmpty()) {
                    SharedPreferences prefs;
                    prefs = getSharedPreferences("default", MODE_PRIVATE);
                    prefs.edit().putBoolean("isStart", true).apply();
                    FuelNetworkClass.getInstance().favouriteList.clear();
                    clearScreen();
                    Intent fav = new Intent(activity, FavouriteActivity.class);
                    // Request code 10001: onActivityResult makes this screen anew on return.
                    startActivityForResult(fav, 10001);
                    closeDrawer();
                } else {
                    // Vehicle polling pauses while the drawer is open and resumes in
                    // onDrawerClosed.
                    if (getNetworkTimer() != null) {
                        stopNetworkTimer();
                    }
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(final View view) {
                count_to_exit_app = 0;
                super.onDrawerClosed(view);
                // startNetworkTimer creates a new Timer without cancelling an existing one, so it
                // is paired with the stop call in onDrawerOpened.
                startNetworkTimer();
            }
        };
        // The hamburger indicator is turned off and a heart icon takes its place. The navigation
        // click listener below opens or closes the drawer by hand, depending on whether it is
        // visible.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_favorite_white_24dp, getTheme());
        mDrawerToggle.setHomeAsUpIndicator(drawable);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        //Map init
        setUpMapIfNeeded();

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Lets the panel pass scroll gestures on to the arrival list inside it.
        mLayout.setScrollableView(mStopTransportList);
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(final View panel, final float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(final View panel, final SlidingUpPanelLayout.PanelState previousState, final SlidingUpPanelLayout.PanelState newState) {
                // The arrow icon points down only when the panel is expanded. Expanding also
                // switches the global time format flag and redraws the arrival rows.
                switch (newState) {
                    case COLLAPSED:
                        ((ImageView) findViewById(R.id.up_arrow)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_upward_white_18dp));
                        break;
                    case EXPANDED:
                        ((ImageView) findViewById(R.id.up_arrow)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_downward_white_18dp));
                        // Change time format
                        Utils.timeFormat = false;
                        stopAdapter.notifyDataSetChanged();
                        break;
                    case DRAGGING:
                        break;
                    case HIDDEN:
                        ((ImageView) findViewById(R.id.up_arrow)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_upward_white_18dp));
                        break;
                    case ANCHORED:
                        break;
                }
            }
        });
        favStopCheckBox = (CheckBox) findViewById(R.id.favourite_stop);
        favStopCheckBox.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(final View v) {
                                                   count_to_exit_app = 0;
                                                   // Checked means the user has just added the stop. A
                                                   // FavStop row is written, or replaced by its key,
                                                   // the code is saved for the widget, and the widget
                                                   // is told to refresh.
                                                   if (favStopCheckBox.isChecked()) {
                                                       realm.executeTransaction(new Realm.Transaction() {
                                                           @Override
                                                           public void execute(final Realm transactionRealm) {
                                                               // realm and transactionRealm are the same instance
                                                               // here, since executeTransaction passes the Realm it
                                                               // was called on.
                                                               realm.copyToRealmOrUpdate(new FavStop(selectedStop.Id, selectedStop.Name, selectedStop.Y, selectedStop.X, selectedStop.Code));
                                                               favouriteStopStore.addStopCode(selectedStop.Code);
                                                               notifyWidget();
                                                           }
                                                       });
                                                       // Outside the transaction: getData runs its own transactions.
                                                       getData();

                                                       Answers.getInstance().logCustom(new CustomEvent("Додали зупинку до улюблених")
                                                               .putCustomAttribute("Назва Зупинки", selectedStop.Name)
                                                               .putCustomAttribute("Device", DeviceName.getDeviceName())
                                                               .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                                                               .putCustomAttribute("Model", android.os.Build.MODEL));

                                                       Toast.makeText(activity, "Зупинку додано до віджету", Toast.LENGTH_SHORT).show();
                                                   } else {
                                                       // Unchecked: the FavStop rows with this stop id are
                                                       // found and the first one is deleted. At least one
                                                       // row must match, since index 0 is deleted without a
                                                       // check.
                                                       RealmQuery<FavStop> query = realm.where(FavStop.class).equalTo("stopID", selectedStop.Id);


                                                       final RealmResults<FavStop> favStop = query.findAll();
                                                       realm.executeTransaction(new Realm.Transaction() {
                                                           @Override
                                                           public void execute(final Realm transactionRealm) {

                                                               favStop.deleteFromRealm(0);
                                                               favouriteStopStore.removeStopCode(selectedStop.Code);
                                                               notifyWidget();
                                                           }
                                                       });
                                                       getData();

                                                   }

                                                   for (String code : favouriteStopStore.getStopCodes(Collections.<String>emptyList())) {

                                                   }

                                               }
                                           }

        );
        // Starts as an empty stop, so its fields exist before any marker is tapped.
        selectedStop = new FavStopRK();
        stopName = (TextView) findViewById(R.id.name);
        // The panel stays hidden until a stop is chosen.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        findViewById(R.id.drawer_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                //Remove it here unless you want to get this callback for EVERY
                //layout pass, which can get you into infinite loops if you ever
                //modify the layout from within this method.
                fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                delFab.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Each button's resting y is its screen y minus four vertical margins, and its
                // raised y is that value minus the stop panel height. For example, y 1500 px,
                // margin 16 px and stopheight 100 px give 1436 and 1336.
                int[] locations = new int[2];
                int[] delLocation = new int[2];
                delFab.getLocationOnScreen(delLocation);
                fab.getLocationOnScreen(locations);
                int changeValueInPixels = (int) getResources().getDimension(R.dimen.stopheight);
                int valueInPixels = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
                startFabAnim = locations[1] - valueInPixels * 4;
                endFabAnim = startFabAnim - changeValueInPixels;

                startDelFabAnim = delLocation[1] - valueInPixels * 4;
                endDelFabAnim = startDelFabAnim - changeValueInPixels;

            }


        });
        // Asks Play services whether location settings fit the request, and may show the system
        // dialog.
        check();

    }


    /**
     * Sends an APPWIDGET_UPDATE broadcast to SimpleWidgetProvider listing every widget id of that
     * provider, so placed widgets redraw with the current favourite stops.
     */
    private void notifyWidget() {
        Intent intent = new Intent(this, SimpleWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), SimpleWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Shows the delete-route button with its entry animation; callers use it when otherList holds
     * a route.
     */
    public void switchButton() {
        Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_anim);
        delFab.setVisibility(View.VISIBLE);
        delFab.startAnimation(mAnimation);
    }

    private float startDelFabAnim;
    /**
     * Counts consecutive back presses; the handlers for user actions reset it to 0.
     */
    private int count_to_exit_app = 0;

    @Override
    public void onBackPressed() {
        // An expanded panel is collapsed first; only otherwise does the press count towards
        // leaving.
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else {
            onbackPress();
        }

    }

    /**
     * The first press shows a hint toast and the second finishes the activity. Any action that
     * resets the counter in between starts the count again.
     */
    private void onbackPress() {
        count_to_exit_app++;
        if (count_to_exit_app == 1) {
            Toast.makeText(this, "Натисніть ще раз щоб вийти", Toast.LENGTH_SHORT).show();
        } else if (count_to_exit_app == 2) {
            finish();
        }
    }

    private float startFabAnim;

    private void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Public so other components can centre the map; mMap must already be ready.
     */
    public void zoomToCoords(final double latitude, final double longitude, final float zoom) {

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))      // Sets the center of the map
                .zoom(zoom)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        mMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));
    }

    /**
     * Shows a single route chosen by id, for example from a launch intent. The route is looked up
     * in TransportList, made the only entry in otherList, and myList and all cached lines are
     * cleared. The map is then wiped and the route's path, stops and vehicles are requested. The
     * id must exist, because findFirst's result is used without a check.
     */
    private void setTransport(final int data) {
        TransportList transport = realm.where(TransportList.class).equalTo("Id", data).findFirst();
        // The drawer item's url carries the route id as text; other methods read it back with
        // Integer.parseInt.
        ObjectDrawerItem item = new ObjectDrawerItem(transport.getName(), "#FF4081", String.valueOf(transport.getId()), transport.getCode());
        FuelNetworkClass.getInstance().otherList.clear();
        FuelNetworkClass.getInstance().otherList.add(item);
        FuelNetworkClass.getInstance().polylines.remove(FuelNetworkClass.getInstance().otherPolyline);
        FuelNetworkClass.getInstance().myList.clear();
        FuelNetworkClass.getInstance().polylines.clear();
        // otherPolyline keeps the route id, so the delete button can later drop that route's
        // cached line.
        FuelNetworkClass.getInstance().otherPolyline = Integer.parseInt(item.url);
        switchButton();
        mMap.clear();
        makeOneTransportRequest(item);
        refreshNetworkTimer();


    }

    /**
     * Opens a favourite stop by id. The panel is filled and the camera moves to zoom 20 over the
     * stop only when exactly one FavStop row matches.
     */
    private void setStop(final int data) {

        RealmQuery<FavStop> query = realm.where(FavStop.class).equalTo("stopID", data);


        final RealmResults<FavStop> favStopresult = query.findAll();
        // If a lone route is on show, the delete button is shown again.
        if (FuelNetworkClass.getInstance().otherList.size() > 0) {
            switchButton();
        }
        if (favStopresult.size() == 1) {
            Stop st = new Stop(favStopresult.get(0).getStopID(), favStopresult.get(0).getRouteID(), favStopresult.get(0).getStopName(),
                    favStopresult.get(0).getLongitude(), favStopresult.get(0).getLatitude(), favStopresult.get(0).getCode());
            Answers.getInstance().logCustom(new CustomEvent("Відкрили потрібну зупинку")
                    .putCustomAttribute("Зупинка", st.getStopName())
                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                    .putCustomAttribute("Model", android.os.Build.MODEL));
            populateStopView(st);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(st.getLatitude(), st.getLongitude()))      // Sets the center of the map to the stop
                    .zoom(20)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }

    }

    final FloatingActionButton getFab() {
        return fab;
    }

    public SmoothProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Starts three requests for one route: its path (drawn through getTransportPath), its stops
     * and its vehicles. The progress bar shown here is hidden at the end of getData.
     */
    public void makeOneTransportRequest(final ObjectDrawerItem item) {
        progressBar.setVisibility(View.VISIBLE);
        if (CheckConnection.getInstance().isConnection(activity)) {
            RetrofitNetworkClass.getInstance().getOneTransportPath(activity, item, getTransportPath);
            RetrofitNetworkClass.getInstance().getOneTransportStop(activity, item);
            RetrofitNetworkClass.getInstance().getOneTransport(activity, item);


        } else {
            Toast.makeText(activity, "Будь ласка підєднайтеся до інтернету", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-requests stops for all selected routes, but only when myList or otherList holds a route.
     */
    public void getAllStops() {
        if (!FuelNetworkClass.getInstance().myList.isEmpty() || !FuelNetworkClass.getInstance().otherList.isEmpty()) {
            if (CheckConnection.getInstance().isConnection(activity)) {
                RetrofitNetworkClass.getInstance().getTransportStops(activity);
            } else {
                Toast.makeText(activity, "Будь ласка підєднайтеся до інтернету", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Re-requests paths for all selected routes, with the same guard as getAllStops; the results
     * go through getTransportPath.
     */
    public void getAllPaths() {

        if (!FuelNetworkClass.getInstance().myList.isEmpty() || !FuelNetworkClass.getInstance().otherList.isEmpty()) {
            if (CheckConnection.getInstance().isConnection(activity)) {
                RetrofitNetworkClass.getInstance().getTransportPath(activity, getTransportPath);
            } else {
                Toast.makeText(activity, "Будь ласка підєднайтеся до інтернету", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With no routes selected there is nothing to poll, so the method only redraws from Realm and
     * hides the progress bar. Otherwise, when online, a Timer calls getTransport every 60 s, with
     * the first run after 60 s. The immediate refresh comes from callers such as
     * updateTransportRequest.
     */
    public void startNetworkTimer() {

        if (FuelNetworkClass.getInstance().myList.isEmpty() && FuelNetworkClass.getInstance().otherList.isEmpty()) {

            getData();
            progressBar.setVisibility(View.GONE);
        } else {
            if (CheckConnection.getInstance().isConnection(activity)) {
                networkTimer = new Timer();
                networkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Runs on the Timer's own background thread, not the UI thread.
                        RetrofitNetworkClass.getInstance().getTransport(activity);
                    }
                }, 60000, 60000);


            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "Будь ласка підєднайтеся до інтернету", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Immediate vehicle fetch used by the refresh action, run before the timer restarts.
     */
    private void updateTransportRequest() {
        progressBar.setVisibility(View.VISIBLE);
        RetrofitNetworkClass.getInstance().getTransport(activity);
    }


    /**
     * cancel stops future runs, purge drops cancelled tasks from the queue, and the null lets
     * start and refresh tell that no timer is running.
     */
    public void stopNetworkTimer() {
        if (networkTimer != null) {

            networkTimer.cancel();
            networkTimer.purge();
            networkTimer = null;
        }
    }

    private void refreshDBTimer() {

    }

    /**
     * Replaces any running vehicle timer with a new one, so the next poll comes 60 s from now.
     */
    public void refreshNetworkTimer() {
        if (networkTimer != null) {
            stopNetworkTimer();
        }
        startNetworkTimer();

    }

    /**
     * Restarts arrival polling for the stop in the panel, but only if a stop with a name is
     * selected. It passes -1 as the route id.
     */
    private void refreshStopsTimer() {
        if (stopTimer != null) {
            stopStopsTimer();
        }
        if (selectedStop != null && selectedStop.Name != null) {
            Stop stop = new Stop(selectedStop.Id, -1, selectedStop.Name, selectedStop.Y, selectedStop.X, selectedStop.Code);
            startStopsTimer(stop);

        }
    }

    /**
     * Online, schedules getStopTransport at once and then every 60 s, using values copied from the
     * stop into locals. Offline, it fills the panel by hand: the stop name, an empty arrival list
     * and the favourite state from FavStop rows. It then raises the buttons and collapses the
     * panel once their animation ends.
     */
    private void startStopsTimer(final Stop stop) {
        final String code = stop.getCode();
        final String name = stop.getStopName();
        final int id = stop.getStopID();
        if (CheckConnection.getInstance().isConnection(activity)) {
            stopTimer = new Timer();
            stopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RetrofitNetworkClass.getInstance().getStopTransport(activity, id, code, name, getStopTransportInterface);
                }
            }, 0, 60000);
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(activity, "Please conncet to Internet", Toast.LENGTH_SHORT).show();
            stopName.setText(name);

            RealmQuery<FavStop> query = realm.where(FavStop.class);
            query.equalTo("stopID", id);
            final RealmResults<FavStop> favStopResult = query.findAll();
            stopTransport.clear();
            stopAdapter.notifyDataSetChanged();
            // The checkbox shows whether any FavStop row with this id exists.
            if (favStopResult.size() > 0) {
                favStopCheckBox.setChecked(true);
            } else {
                favStopCheckBox.setChecked(false);
            }
            delFab.animate().y(endDelFabAnim);
            // withEndAction delays the collapse until the add-route button reaches its raised y.
            getFab().animate().y(endFabAnim).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            });
        }
    }

    /**
     * Same cancel, purge and null steps as stopNetworkTimer, for the stop timer.
     */
    private void stopStopsTimer() {
        if (stopTimer != null) {
            getStopTimer().cancel();
            getStopTimer().purge();
            stopTimer = null;
        }
    }

    private Timer getNetworkTimer() {
        return networkTimer;
    }

    private Timer getStopTimer() {
        return stopTimer;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
        // isActive is a static flag in FuelNetworkClass that is true while this screen is started.
        FuelNetworkClass.isActive = true;
    }


    @Override
    protected void onStop() {
        // Vehicle polling stops here, but the stop timer keeps running until onDestroy, a map tap
        // or the close button.
        mGoogleApiClient.disconnect();
        stopNetworkTimer();
        FuelNetworkClass.isActive = false;
        super.onStop();
    }

    /**
     * Wipes the shared route lists, the cached lines, and all Transport, Stop and NearbyStop rows.
     * It then unregisters the change listener and closes realm before clearing markers, lines and
     * circles from the map. FavStop and Favourite rows are kept.
     */
    private void clearScreen() {
        adapter.clearPositionArray();
        FuelNetworkClass.getInstance().myList.clear();
        FuelNetworkClass.getInstance().otherList.clear();
        FuelNetworkClass.getInstance().polylines.clear();
        // The queries run before beginTransaction, and all three result sets are deleted inside
        // one transaction.
        RealmResults<Transport> transports = realm.where(Transport.class).findAll();
        RealmResults<Stop> stopRows = realm.where(Stop.class).findAll();
        RealmResults<NearbyStop> nearbyRows = realm.where(NearbyStop.class).findAll();
        realm.beginTransaction();
        transports.deleteAllFromRealm();
        stopRows.deleteAllFromRealm();
        nearbyRows.deleteAllFromRealm();
        realm.commitTransaction();
        realm.removeChangeListener(realmChangeListener);
        realm.close();
        clearMapPins();
        clearMapLines();
        clearMapCircles();
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled before clearScreen closes realm.
        stopNetworkTimer();
        stopStopsTimer();
        selectedStop = null;
        clearScreen();
        super.onDestroy();
    }


    /**
     * Fills the drawer list from Favourite rows, giving each the colour at the same index in the
     * favourite_colors array. The array needs at least as many entries as there are favourites.
     */
    private void getTransportList(final List<ObjectDrawerItem> list) {
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        list.clear();
        RealmResults<Favourite> favourites = null;
        // An IllegalArgumentException from the query is swallowed, which leaves favourites null
        // and the list empty.
        try {
            favourites = realm.where(Favourite.class).findAll();
        } catch (IllegalArgumentException e) {
        }
        int colours[] = getResources().getIntArray(R.array.favourite_colors);
        if (favourites != null) {
            if (favourites.size() > 0) {
                for (int i = 0; i < favourites.size(); i++) {
                    Favourite tr = favourites.get(i);
                    // The mask drops the alpha byte and %06X prints the rest as six hex digits;
                    // for example, 0xFFFF4081 becomes #FF4081.
                    String strColor = String.format("#%06X", (0xFFFFFF & colours[i]));

                    ObjectDrawerItem item = new ObjectDrawerItem(tr.getName(),
                            strColor, String.valueOf(tr.getId()), tr.getCode());
                    list.add(item);
                }
            }
        }


    }

    private void clearMapLines() {
        if (mMap != null) {
            for (Polyline p : mMap.getPolylines()) {
                p.remove();
            }
        }
    }

    private void clearMapCircles() {
        if (mMap != null) {
            for (Circle c : mMap.getCircles()) {
                c.remove();
            }
        }
    }

    /**
     * Removes the polyline at that index in the map's list; negative values do nothing.
     */
    public void clearMapLine(int value) {
        if (mMap != null) {
            if (value > -1) {
                Polyline p = mMap.getPolylines().get(value);
                p.remove();
            }
        }
    }

    /**
     * Guards against both a map that is not ready and a null marker list.
     */
    private void clearMapPins() {
        if (mMap != null) {
            if (mMap.getMarkers() != null) {
                for (Marker m : mMap.getMarkers()) {
                    m.remove();
                }
            }
        }
    }

    /**
     * Brings Realm and the map into line with the selected routes. Transport and Stop rows whose
     * routeID matches none of the ids in myList and otherList are deleted. With both lists empty,
     * the queries have no filter and all such rows go. Map lines are cleared and redrawn from the
     * polylines cache, and markers are then added, updated in place or rebuilt.
     */
    public void getData() {
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        RealmQuery<Transport> query = realm.where(Transport.class);


        List<ObjectDrawerItem> resultList = new ArrayList<>();
        resultList.addAll(FuelNetworkClass.getInstance().myList);
        resultList.addAll(FuelNetworkClass.getInstance().otherList);

        if (resultList.size() > 0) {
            // The notEqualTo conditions are joined with AND, so a row is deleted only when its
            // routeID differs from every selected id. For example, with ids 5 and 12, rows for
            // route 7 are deleted and rows for 5 or 12 stay.
            query = query.notEqualTo("routeID", Integer.parseInt(resultList.get(0).url));
            for (int i = 1; i < resultList.size(); i++) {
                query = query.notEqualTo("routeID", Integer.parseInt(resultList.get(i).url));
            }
        }


        RealmResults<Transport> staleTransports = query.findAll();
        if (!staleTransports.isEmpty()) {
            realm.beginTransaction();
            staleTransports.deleteAllFromRealm();
            realm.commitTransaction();
        }


        RealmQuery<Stop> stopQuery = realm.where(Stop.class);


        List<ObjectDrawerItem> stopList = new ArrayList<>();
        stopList.addAll(FuelNetworkClass.getInstance().myList);
        stopList.addAll(FuelNetworkClass.getInstance().otherList);

        if (stopList.size() > 0) {
            stopQuery = stopQuery.notEqualTo("routeID", Integer.valueOf(resultList.get(0).url));
            for (int i = 1; i < resultList.size(); i++) {
                stopQuery = stopQuery.notEqualTo("routeID", Integer.valueOf(resultList.get(i).url));
            }
        }
        RealmResults<Stop> stopResult = stopQuery.findAll();
        if (!stopResult.isEmpty()) {
            realm.beginTransaction();
            stopResult.deleteAllFromRealm();
            realm.commitTransaction();
        }
        // All lines are cleared and the whole cache is redrawn, so repeated calls do not stack
        // duplicate lines.
        clearMapLines();

        if (FuelNetworkClass.getInstance().polylines.size() > 0) {
            for (Map.Entry<Integer, PolylineOptions> entry : FuelNetworkClass.getInstance().polylines.entrySet()) {
                mMap.addPolyline(entry.getValue());
            }
        }

        RealmResults<Transport> transports = realm.where(Transport.class).findAll();
        RealmResults<Stop> stops = realm.where(Stop.class).findAll();
        RealmResults<FavStop> favstops = realm.where(FavStop.class).findAll();
        RealmResults<NearbyStop> nearbyStops = realm.where(NearbyStop.class).findAll();
        // If the map is not ready, nothing is drawn and the rows stay for a later call.
        if (mMap != null) {

            if (mMap.getMarkers() == null) {
                realm.close();
            } else {
                // An empty map gets every stop marker and one marker per vehicle.
                if (mMap.getMarkers().isEmpty()) {
                    showStops(stops, favstops, nearbyStops);
                    for (Transport tr : transports) {

                        Bitmap res = getTransportBitmap(tr.getRouteName(), tr.getState(), tr.getColor());
                        addTransportMarker(tr, tr.getState(), res);
                    }
                    realm.close();
                } else {
                    // The two comparisons together mean the marker count equals the row total, for
                    // example 3 vehicles, 2 stops, 0 favourites and 1 nearby stop against 6
                    // markers. In that case stop markers are rebuilt, and each vehicle marker is
                    // found by vehicle id and updated in place, gliding to its new spot with
                    // animatePosition.
                    if ((transports.size() + stops.size() + favstops.size() + nearbyStops.size() <= mMap.getMarkers().size())
                            && (mMap.getMarkers().size() <= transports.size() + stops.size() + favstops.size() + nearbyStops.size())) {
                        showStops(stops, favstops, nearbyStops);
                        for (Transport tr : transports) {


                            // Only markers whose data has the same class as the row are compared
                            // by vehicle id, so stop markers are skipped.
                            for (Marker m : mMap.getMarkers()) {

                                if (m.getData().getClass().equals(tr.getClass())) {
                                    if (((Transport) m.getData()).getVehicleID() == tr.getVehicleID()) {
                                        m.setIcon(BitmapDescriptorFactory.fromBitmap(getTransportBitmap(tr.getRouteName(), tr.getState(), tr.getColor())));
                                        // Only states 1 and 3 are rotated by heading; other states
                                        // are reset to upright, matching addTransportMarker.
                                        if (tr.getState() == 1 || tr.getState() == 3) {
                                            m.setRotation(84 - tr.getAngle());
                                        } else {
                                            m.setRotation(0);
                                        }

                                        m.setAnchor(0.5f, 0.5f);
                                        m.animatePosition(new LatLng(tr.getLatitude(), tr.getLongitude()));

                                    }
                                }
                            }

                        }
                        realm.close();
                    } else {
                        // When the counts differ, for example because a vehicle appeared or left,
                        // every marker is removed and all are added again.
                        clearMapPins();
                        showStops(stops, favstops, nearbyStops);
                        for (Transport tr : transports) {
                            Bitmap res = getTransportBitmap(tr.getRouteName(), tr.getState(), tr.getColor());
                            addTransportMarker(tr, tr.getState(), res);
                        }
                        realm.close();
                    }

                }
            }
        } else {
            realm.close();
        }
        // Hides the progress shown by requests and stop taps once the map reflects the data.
        progressBar.setVisibility(View.GONE);

    }


    /**
     * Builds a short route label from a vehicle's full route name: the first run of digits, plus a
     * letter or prefix picked from the name's start. The name needs at least three characters
     * unless it contains 'Експрес'. Examples: 'Тр 22' gives 'Тр22', 'Т05' gives 'Т5', and 'А47'
     * gives '47А'.
     */
    private String getTransportTitle(final String routeName) {
        // Runs of non-digits become spaces, so the first token is the first number; for example,
        // 'Тр 22' yields '22'.
        String num = Arrays.asList(routeName.replaceAll("[^0-9]+", " ").trim().split(" ")).get(0);
        if (routeName.contains("Експрес")) {
            num = "Експрес";

        } else if (routeName.substring(0, 3).contains("Н")) {
            num = num + "Н";
        } else if (routeName.substring(0, 3).contains("А")) {

            // When the first three characters contain that letter, numbers 1 to 7 and 47 get the
            // suffix. Integer.valueOf drops leading zeros, so 'А05' becomes '5А'.
            switch (Integer.valueOf(num)) {
                case 47:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 1:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 2:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 3:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 4:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 5:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 6:
                    num = Integer.valueOf(num) + "А";
                    break;
                case 7:
                    // For 7, the suffix depends on the eighth character being a hyphen, so such
                    // names need at least eight characters.
                    if (routeName.substring(7, 8).equals("-")) {
                        num = Integer.valueOf(num) + "А";
                    } else {
                        num = "" + Integer.valueOf(num);
                    }
                    break;
                default:
                    num = "" + Integer.valueOf(num);
            }

        } else if (routeName.substring(0, 1).equals("Т")) {
            // Names starting with 'Тр' keep that prefix and other 'Т' names get just 'Т'; in both
            // cases the number loses its leading zeros.
            if (routeName.substring(0, 2).equals("Тр")) {
                num = "Тр" + Integer.valueOf(num);
            } else {
                num = "Т" + Integer.valueOf(num);

            }
        }
        return num;
    }

    /**
     * States 0 and 2 get an upright marker with an off-route snippet. States 1 and 3 are rotated
     * by 84 minus the vehicle angle and show the vehicle name. Any other state adds no marker. The
     * Transport row is attached as data, so getData can later match the marker by vehicle id.
     */
    private void addTransportMarker(final Transport tr, final int state, final Bitmap res) {
        switch (state) {
            case 0:
            case 2:
                mMap.addMarker(new MarkerOptions()
                        .data(tr)
                        .position(new LatLng(tr.getLatitude(), tr.getLongitude()))
                        .title("Маршрут:" + getTransportTitle(tr.getRouteName()))
                        .snippet("не на маршруті")
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(res))
                        .flat(true));
                break;
            case 1:
            case 3:
                mMap.addMarker(new MarkerOptions()
                        .data(tr)
                        .position(new LatLng(tr.getLatitude(), tr.getLongitude()))
                        .title("Маршрут:" + getTransportTitle(tr.getRouteName()))
                        .rotation(84 - tr.getAngle())
                        .snippet("ТЗ:" + tr.getVehicleName())
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(res))
                        .flat(true));
                break;
        }
    }

    /**
     * Picks a tram icon when the name begins with 'Т' and a bus icon otherwise. It uses a pin for
     * states 1 and 3 and a sleep icon for any other state, then tints the icon with the route
     * colour parsed from a string such as '#FF4081'.
     */
    private Bitmap getTransportBitmap(final String name, final int state, final String color) {
        Bitmap bitmap;
        switch (state) {
            case 1:
            case 3:

                bitmap = name.substring(0, 1).equals("Т") ? FuelNetworkClass.changeImageColor(FuelNetworkClass.convertDrawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.ic_tram_map_pin_thick_48dp)), Color.parseColor(color)) :
                        FuelNetworkClass.changeImageColor(FuelNetworkClass.convertDrawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.ic_bus_map_pin_thick_48dp)), Color.parseColor(color));
                break;
            default:
                bitmap = name.substring(0, 1).equals("Т") ? FuelNetworkClass.changeImageColor(FuelNetworkClass.convertDrawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.ic_tram_sleep)), Color.parseColor(color)) :
                        FuelNetworkClass.changeImageColor(FuelNetworkClass.convertDrawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.ic_bus_sleep)), Color.parseColor(color));
                break;
        }
        return bitmap;
    }

    public void scrollStopList(final int position) {
        mStopTransportList.smoothScrollToPosition(position);
    }

    /**
     * Removes only markers titled as one of the stop kinds, leaving vehicle markers, then adds one
     * marker per Stop, NearbyStop and FavStop row. onMarkerClick uses the title to decide how to
     * cast the attached data, and favourites get their own icon.
     */
    private void showStops(final RealmResults<Stop> stops, final RealmResults<FavStop> favStops, final RealmResults<NearbyStop> nearbyStops) {
        for (Marker m : mMap.getMarkers()) {
            if (m.getTitle().equals("stop") || m.getTitle().equals("allstop") || m.getTitle().equals("favstop") || m.getTitle().equals("searchstop")) {
                m.remove();
            }
        }
        for (Stop st : stops) {
            mMap.addMarker(new MarkerOptions()
                    .data(st)
                    .position(new LatLng(st.getLatitude(), st.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))

                    .title("stop"));
        }
        for (NearbyStop st : nearbyStops) {
            mMap.addMarker(new MarkerOptions()
                    .data(st)
                    .position(new LatLng(st.getLongitude(), st.getLatitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius))

                    .title("allstop"));
        }
        for (FavStop st : favStops) {
            mMap.addMarker(new MarkerOptions()
                    .data(st)
                    .position(new LatLng(st.getLatitude(), st.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_radius_fav))

                    .title("favstop"));

        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        mTitle = title;
        // Stores the title and shows it on the toolbar set up in onCreate.
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Removing updates needs a connected client; onResume or onConnected starts them again.
     */
    private void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    /**
     * Launch extras pick what to show: a RouteId opens that route, and otherwise a StopID opens
     * that favourite stop. Both extras are removed at once, so a later resume with the same intent
     * does not repeat the action.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null) {

            int stopId = getIntent().getIntExtra("StopID", -1);
            int routeId = getIntent().getIntExtra("RouteId", -1);
            getIntent().putExtras(new Bundle());
            getIntent().removeExtra("StopID");
            getIntent().removeExtra("RouteId");
            if (stopId > -1) {
                if (routeId > -1) {
                    setTransport(routeId);
                } else {
                    setStop(stopId);
                }
            } else if (routeId > -1) {
                setTransport(routeId);
            }


        }
        // Location updates removed in onPause resume here if the client is already connected;
        // otherwise onConnected starts them.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
        // Retries map setup in case Play services became usable while the screen was paused.
        setUpMapIfNeeded();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly
     * installed) and the map has not already been instantiated.. This will ensure that we only ever
     * call {@link #setUpMap()} once when {@link #mMap} is not null.
     * <p/>
     * If it isn't installed {@link SupportMapFragment} (and
     * {@link com.google.android.gms.maps.MapView MapView}) will show a prompt for the user to
     * install/update the Google Play services APK on their device.
     * <p/>
     * A user can return to this FragmentActivity after following the prompt and correctly
     * installing/updating/enabling the Google Play services. Since the FragmentActivity may not
     * have been completely destroyed during this process (it is likely that it would only be
     * stopped or paused), {@link #onCreate(Bundle)} may not be called again so we should call this
     * method in {@link #onResume()} to guarantee that it will be called.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // If the layout holds no map fragment, a new one is created and placed in the map
            // container.
            if (fragment == null) {

                fragment = SupportMapFragment.newInstance();
                // Do the fragment transaction
                getSupportFragmentManager().beginTransaction().replace(R.id.map, fragment).commit();
            }

            fragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    mMap = googleMap;

                    // Check if we were successful in obtaining the map.
                    if (mMap != null) {
                        // Map-extension settings: clustering off, markers added dynamically,
                        // cluster size 100.
                        mMap.setClustering(new ClusteringSettings()
                                .enabled(false)
                                .addMarkersDynamically(true)
                                .clusterSize(100));
                        setUpMap();
                    }
                }
            });
        }
    }

    /**
     * This is where we can add markers or lines, add listeners or move the camera.
     * <p/>
     * This should only be called once and when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // Starts at a fixed point at zoom 12.5, before any location is known.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.832689, 24.0122355), 12.5f));


        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        //Get the MyLocation Permission
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> permissions = new ArrayList<String>();

        // Only missing permissions are requested, under code 3, which onRequestPermissionsResult
        // handles. When both are already granted, the my-location layer is turned on at once.
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 3);
        } else {
            mMap.setMyLocationEnabled(true);
        }
        // Returning true stops the map's own recentring. The handler instead refreshes nearby
        // stops, checks location settings again and zooms to the user.
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                refreshNearbyStops();
                check();
                zoomToLocation();

                return true;
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // For code 3, each granted permission turns on the my-location layer. If either location
        // permission is held, it also reads the last location, refreshes nearby stops and starts
        // updates, so with both granted these steps run twice. Denials change nothing.
        switch (requestCode) {
            case 3: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                                    mGoogleApiClient);
                            if (mLastLocation != null) {
                                refreshNearbyStops();
                            }

                            if (mGoogleApiClient.isConnected()) {
                                startLocationUpdates();
                            }
                        } else {
                            break;
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    }
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Does nothing until the map knows the user's position; it ends at zoom 17 on that position.
     */
    private void zoomToLocation() {
        if (mMap.getMyLocation() != null) {
            mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()), 13));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()))      // Sets the center of the map to location user
                    .zoom(17)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            mMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Dispatches on marker title: each stop kind is turned into a Stop and opened in the panel,
     * and vehicle markers show their info window. Returning true blocks the map's default click
     * handling, so info windows appear only through the explicit call.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker.getTitle().equals("stop")) {
            progressBar.setVisibility(View.VISIBLE);
            Stop stop = (Stop) marker.getData();
            populateStopView(stop);
            Answers.getInstance().logCustom(new CustomEvent("Нажали на зупинку")
                    .putCustomAttribute("Назва зупинки", stop.getStopName())
                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                    .putCustomAttribute("Model", android.os.Build.MODEL));
        } else if (marker.getTitle().equals("favstop")) {
            progressBar.setVisibility(View.VISIBLE);
            FavStop stop = (FavStop) marker.getData();
            Answers.getInstance().logCustom(new CustomEvent("Нажали на улюблену зупинку")
                    .putCustomAttribute("Назва зупинки", stop.getStopName())
                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                    .putCustomAttribute("Model", android.os.Build.MODEL));
            Stop st = new Stop(stop.getStopID(), stop.getRouteID(), stop.getStopName(), stop.getLongitude(), stop.getLatitude(), stop.getCode());
            populateStopView(st);


        } else if (marker.getTitle().equals("allstop")) {
            progressBar.setVisibility(View.VISIBLE);

            NearbyStop stop = (NearbyStop) marker.getData();
            // A NearbyStop row may have been deleted by refreshNearbyStops while its marker
            // remains, so validity is checked before reading it. If it is invalid, only the
            // progress bar is hidden.
            if (stop.isValid()) {
                Answers.getInstance().logCustom(new CustomEvent("Нажали на зупинку поблизу")
                        .putCustomAttribute("Назва зупинки", stop.getStopName())
                        .putCustomAttribute("Device", DeviceName.getDeviceName())
                        .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                        .putCustomAttribute("Model", android.os.Build.MODEL));
                Stop st = new Stop(stop.getStopID(), stop.getRouteID(), stop.getStopName(), stop.getLatitude(), stop.getLongitude(), stop.getCode());
                populateStopView(st);
            } else {
                progressBar.setVisibility(View.INVISIBLE);

            }

        } else {
            marker.showInfoWindow();
        }
        return true;
    }

    /**
     * Makes this stop the selected one and stops any earlier arrival polling. It scrolls the list
     * to the top and hides the panel before startStopsTimer fetches arrivals for the new stop,
     * then gives the adapter the stop's code and name.
     */
    private void populateStopView(final Stop stop) {
        // selectedStop is nulled when the panel is closed or the map is tapped, so it is recreated
        // here.
        if (selectedStop == null) {
            selectedStop = new FavStopRK();
        }
        selectedStop.setEverything(stop.getStopID(), stop.getStopName(), stop.getLatitude(), stop.getLongitude(), stop.getCode());
        if (getStopTimer() != null) {
            stopStopsTimer();
        }
        mStopTransportList.setSelection(0);
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        startStopsTimer(stop);
        stopAdapter.setStopCode(stop.getCode());
        stopAdapter.setStopName(stop.getStopName());
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        // Tapping the map dismisses the stop: the panel is hidden, the buttons lowered, the
        // selection cleared, circles removed and arrival polling stopped.
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        delFab.animate().y(startDelFabAnim);
        getFab().animate().y(startFabAnim);
        selectedStop = null;
        clearMapCircles();
        if (getStopTimer() != null) {
            stopStopsTimer();
        }
    }

    @Override
    public void onClick(final View v) {
        // The delete button drops the lone route in otherList. If a route of the same name is in
        // myList, that route is requested again. Otherwise the route's cached line and its
        // Transport and Stop rows are deleted, and stops and paths are requested again for the
        // remaining routes. The button is then hidden.
        switch (v.getId()) {

            case R.id.fab_delbutton:
                count_to_exit_app = 0;
                if (!FuelNetworkClass.getInstance().otherList.isEmpty()) {
                    if (isOnMap()) {
                        // This is reached only when isOnMap found a match, so getItemFromList
                        // returns a route here.
                        ObjectDrawerItem item = getItemFromList();
                        FuelNetworkClass.getInstance().otherList.clear();
                        makeOneTransportRequest(item);
                        switchButton();
                    } else {
                        FuelNetworkClass.getInstance().polylines.remove(FuelNetworkClass.getInstance().otherPolyline);

                        // A local Realm instance is opened and closed here, separate from the
                        // field.
                        Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                        RealmResults<Transport> results = realm.where(Transport.class).equalTo("routeID", Integer.parseInt(FuelNetworkClass.getInstance().otherList.get(0).url)).findAll();
                        RealmResults<Stop> stopRes = realm.where(Stop.class).equalTo("routeID", Integer.parseInt(FuelNetworkClass.getInstance().otherList.get(0).url)).findAll();
                        realm.beginTransaction();
                        results.deleteAllFromRealm();
                        stopRes.deleteAllFromRealm();
                        realm.commitTransaction();
                        realm.close();
                        FuelNetworkClass.getInstance().otherList.clear();
                        switchButton();
                        getAllStops();
                        getAllPaths();
                    }


                }
                Animation mAnimation = AnimationUtils.loadAnimation(activity, R.anim.reverse_fab_anim);
                delFab.setVisibility(View.INVISIBLE);
                delFab.startAnimation(mAnimation);
                break;
        }
    }

    /**
     * True when the first otherList route has the same name as a route in myList; false when
     * either list is empty.
     */
    public boolean isOnMap() {
        for (ObjectDrawerItem item : FuelNetworkClass.getInstance().myList) {
            if (!FuelNetworkClass.getInstance().otherList.isEmpty()) {
                if (FuelNetworkClass.getInstance().otherList.get(0).name.equals(item.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Expects otherList to be non-empty; returns null when no myList route shares the name.
     */
    private ObjectDrawerItem getItemFromList() {
        for (ObjectDrawerItem item : FuelNetworkClass.getInstance().myList) {
            if (FuelNetworkClass.getInstance().otherList.get(0).name.equals(item.name)) {
                return item;
            }
        }
        return null;

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // The drawer toggle gets the first chance to handle the item. Otherwise the favourites
        // action opens FavouriteActivity with code 10001, and the refresh action fetches vehicles
        // now, restarts both timers and spins the refresh icon once.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {

                case R.id.action_favourite:
                    count_to_exit_app = 0;
                    Answers.getInstance().logCustom(new CustomEvent("Нажали на загальний список улюблених")
                            .putCustomAttribute("Device", DeviceName.getDeviceName())
                            .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                            .putCustomAttribute("Model", android.os.Build.MODEL));
                    SharedPreferences prefs;
                    prefs = getSharedPreferences("default", MODE_PRIVATE);
                    prefs.edit().putBoolean("isStart", true).apply();
                    Intent i = new Intent(activity, FavouriteActivity.class);
                    startActivityForResult(i, 10001);
                    break;

                case R.id.action_refresh:

                    Answers.getInstance().logCustom(new CustomEvent("Оновили Карту")
                            .putCustomAttribute("Device", DeviceName.getDeviceName())
                            .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                            .putCustomAttribute("Model", android.os.Build.MODEL));
                    count_to_exit_app = 0;
                    updateTransportRequest();
                    refreshNetworkTimer();
                    refreshStopsTimer();


                    // One full turn about the icon's centre, lasting 1 s after a 100 ms delay,
                    // with no repeat.
                    Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                    rotation.setInterpolator(new AccelerateDecelerateInterpolator());
                    rotation.setStartOffset(100);
                    rotation.setRepeatCount(0);
                    rotation.setDuration(1000);

                    ActionMenuItemView iv = (ActionMenuItemView) findViewById(R.id.action_refresh);

                    if (iv != null) {
                        iv.setAnimation(rotation);
                    }


                    item.setActionView(iv);

                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other codes, including 1000 from the location settings dialog, reach only the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the favourite routes: the screen is made anew, so the drawer lists them.
        if (requestCode == 10001) {
            recreate();
        }
    }

    @Override
    public void onConnected(final Bundle bundle) {
        // If either location permission is held, reads the last known location, fills nearby stops
        // from it and starts periodic updates.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
            if (mLastLocation != null) {
                refreshNearbyStops();
            }

            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }


    @Override
    public void onConnectionSuspended(final int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
    }

    /**
     * Asks for fused updates with a 60 s interval and a 60 s fastest interval, at balanced power.
     * Updates are requested only when a location permission is held, and they arrive in
     * onLocationChanged.
     */
    private void startLocationUpdates() {

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(60 * 1000);
        mLocationRequest.setFastestInterval(60 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Replaces the NearbyStop rows with AllStop rows that fall inside a box around the user. The
     * position comes from mLastLocation or, if that is null, the map's my-location; with neither,
     * nothing changes. The box is tried once more at double size when empty, or at half size when
     * it holds more than 20 stops.
     */
    private void refreshNearbyStops() {
        if (mLastLocation != null) {
            RealmResults<NearbyStop> nearbyStopResult = realm.where(NearbyStop.class).findAll();
            if (!nearbyStopResult.isEmpty()) {
                realm.beginTransaction();
                nearbyStopResult.deleteAllFromRealm();
                realm.commitTransaction();
            }
            // The box's half-height is dist in radians. Its half-width is
            // asin(sin(dist)/cos(lat)), which grows with latitude: at 60° the cosine is 0.5, so
            // the half-width is about twice dist.
            double radLat = Math.toRadians(mLastLocation.getLatitude());
            double radLon = Math.toRadians(mLastLocation.getLongitude());

            double startLat = radLat - dist;
            double endLat = radLat + dist;

            double deltaLon = Math.asin(Math.sin(dist) / Math.cos(radLat));
            double startLon = radLon - deltaLon;
            double endLon = radLon + deltaLon;
            RealmResults<AllStop> allstop = realm.where(AllStop.class)
                    .between("longitude", Math.toDegrees(startLat), Math.toDegrees(endLat))
                    .between("latitude", Math.toDegrees(startLon), Math.toDegrees(endLon))
                    .findAll();
            if (allstop.isEmpty()) {
                startLat = radLat - 2 * dist;
                endLat = radLat + 2 * dist;

                deltaLon = Math.asin(Math.sin(2 * dist) / Math.cos(radLat));
                startLon = radLon - deltaLon;
                endLon = radLon + deltaLon;
                allstop = realm.where(AllStop.class)
                        .between("longitude", Math.toDegrees(startLat), Math.toDegrees(endLat))
                        .between("latitude", Math.toDegrees(startLon), Math.toDegrees(endLon))
                        .findAll();
            }else if(allstop.size()>20){
                startLat = radLat - 0.5*dist;
                endLat = radLat + 0.5*dist;

                deltaLon = Math.asin(Math.sin(0.5*dist) / Math.cos(radLat));
                startLon = radLon - deltaLon;
                endLon = radLon + deltaLon;
                allstop = realm.where(AllStop.class)
                        .between("longitude", Math.toDegrees(startLat), Math.toDegrees(endLat))
                        .between("latitude", Math.toDegrees(startLon), Math.toDegrees(endLon))
                        .findAll();
            }

            // Each stop is copied in its own transaction; copyToRealmOrUpdate updates a row that
            // has the same primary key.
            for (final AllStop stop : allstop) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(final Realm realm) {
                        realm.copyToRealmOrUpdate(new NearbyStop(stop.getStopID(), stop.getStopName(), stop.getLatitude(), stop.getLongitude(), stop.getCode()));


                    }
                });
            }
        } else {
            // Falls back to the map's own location, with the same box steps as above.
            if (mMap.getMyLocation() != null) {

                RealmResults<NearbyStop> nearbyStopResult = realm.where(NearbyStop.class).findAll();
                if (!nearbyStopResult.isEmpty()) {
                    realm.beginTransaction();
                    nearbyStopResult.deleteAllFromRealm();
                    realm.commitTransaction();
                }


                double radLat = Math.toRadians(mMap.getMyLocation().getLatitude());
                double radLon = Math.toRadians(mMap.getMyLocation().getLongitude());

                double startLat = radLat - dist;
                double endLat = radLat + dist;

                double deltaLon = Math.asin(Math.sin(dist) / Math.cos(radLat));
                double startLon = radLon - deltaLon;
                double endLon = radLon + deltaLon;

                RealmResults<AllStop> allstop = realm.where(AllStop.class)
                        .between("longitude", Math.toDegrees(startLat), Math.toDegrees(endLat))
                        .between("latitude", Math.toDegrees(startLon), Math.toDegrees(endLon))
                        .findAll();
                if (allstop.isEmpty()) {
                    startLat = radLat - 2 * dist;
                    endLat = radLat + 2 * dist;

                    deltaLon = Math.asin(Math.sin(2 * dist) / Math.cos(radLat));
                    startLon = radLon - deltaLon;
                    endLon = radLon + deltaLon;
                    allstop = realm.where(AllStop.class)
                            .between("longitude", Math.toDegrees(startLat), Math.toDegrees(endLat))
                            .between("latitude", Math.toDegrees(startLon), Math.toDegrees(endLon))
                            .findAll();
                }else if(allstop.size()>20){
                    startLat = radLat - 0.5*dist;
                    endLat = radLat + 0.5*dist;

                    deltaLon = Math.asin(Math.sin(0.5*dist) / Math.cos(radLat));
                    startLon = radLon - deltaLon;
                    endLon = radLon + deltaLon;
                    allstop = realm.where(AllStop.class)
                            .between("longitude", Math.toDegrees(startLat), Math.toDegrees(endLat))
                            .between("latitude", Math.toDegrees(startLon), Math.toDegrees(endLon))
                            .findAll();
                }

                for (final AllStop stop : allstop) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(final Realm realm) {
                            realm.copyToRealmOrUpdate(new NearbyStop(stop.getStopID(), stop.getStopName(), stop.getLatitude(), stop.getLongitude(), stop.getCode()));


                        }
                    });
                }

            }

        }
    }

    /**
     * Asks Play services whether device settings meet mLocationRequest. On RESOLUTION_REQUIRED it
     * shows the system dialog under request code 1000, and a failure to send that intent is
     * ignored. Success needs no action.
     */
    private void check(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(final LocationSettingsResult settingsResult) {
                final Status status = settingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be
                        // satisfied by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(activity, 1000);
                        } catch (final IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }


    @Override
    public void onLocationChanged(final Location location) {

        // Only a move of more than 500 m from the stored location counts: the new fix is stored,
        // the stop panel hidden and nearby stops rebuilt. If no location was stored on connect,
        // nothing is stored here.
        if (mLastLocation != null && mLastLocation.distanceTo(location) > 500) {

            mLastLocation = location;
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            refreshNearbyStops();
        }

    }

}
