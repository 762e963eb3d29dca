/*
 * Shows a home-screen widget that steps through the user's favourite stops stored in Realm and
 * lists upcoming arrivals for the selected one. The provider turns each system update into an
 * intent for UpdateWidgetService, whose onHandleIntent passes the intent action (next, previous,
 * remove-favourite or refresh) to updateOneAppWidget. That method moves the stop index, sets the
 * arrows and click handlers, and then either starts an arrivals fetch or shows an offline or
 * no-favourites state. The fetch callback fills the shared Utils.listItemList and broadcasts
 * DATA_FETCHED, which onReceive turns into a list bound to WidgetService plus a fresh update time.
 * The selected index lives in the static count and is mirrored through
 * FuelNetworkClass.putCount/getCount; the static realm is opened by fetchFavouriteStops before any
 * delete uses it.
 */
package com.fenravo.mytransporttracker.widget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.CheckConnection;
import com.fenravo.mytransporttracker.FuelNetworkClass;
import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.RetrofitNetworkClass;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.fenravo.mytransporttracker.utils.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives the system's widget callbacks and the DATA_FETCHED broadcast; all per-click work runs
 * in the nested UpdateWidgetService, not in the provider.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {

    // ID ПО НАЖАТИЮ КНОПКИ В ВИДЖЕТЕ//
    private static final String ACTION_WIDGET_CLICK_NEXT = "Action_nextbtn";
    /**
     * These action strings travel on the service intents built by btnNxtClick, btPrevClick and
     * btnFav, reach updateOneAppWidget as whichButton, and are matched there by its switch.
     * PendingIntent matching compares actions but not extras, so distinct actions keep the three
     * click handlers from replacing one another.
     */
    private static final String ACTION_WIDGET_CLICK_PREV = "Action_prevbtn";
    private static final String ACTION_WIDGET_CLICK_FAV = "Action_fav";



    /**
     * Opened by fetchFavouriteStops at the start of each update and used by the remove-favourite
     * branch for its transaction, so it is the instance whose results that branch deletes from.
     */
    private static Realm realm;
    /**
     * Index into the favourites list of the stop the widget shows. It is static, so the provider
     * and the service share it within a process, but updateOneAppWidget reloads it from
     * FuelNetworkClass before each use and every change is written back with putCount.
     */
    private static int count = 0;

    /**
     * Builds the arrivals list view for one widget: it binds the ListView to WidgetService and
     * gives it an empty view for when there are no rows. Called only from onReceive after a fetch
     * has finished.
     */
    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {

        //which layout to show on widget
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.simple_widget);

        // Cleared here because fetchStopArrivals shows the spinner during a fetch.
        remoteViews.setViewVisibility(R.id.widget_progress_bar, View.GONE);
        remoteViews.setViewVisibility(R.id.words, View.VISIBLE);

        // The widget id goes in as an extra, and the whole intent, id included, is then encoded
        // into its data. Intent matching ignores extras, so this makes each widget's adapter
        // intent differ and keeps the system from reusing one widget's adapter for another.
        Intent svcIntent = new Intent(context, WidgetService.class);
        //passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        //setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(
                svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        //setting adapter to listview of the widget
        remoteViews.setRemoteAdapter(R.id.words,
                svcIntent);
        //setting an empty view in case of no data
        remoteViews.setEmptyView(R.id.words, R.id.empty_view);


        return remoteViews;
    }

    /**
     * Runs for every broadcast the provider gets. The base class handles the standard widget
     * actions first; a DATA_FETCHED broadcast from the service's fetch callback then refreshes the
     * list for the widget id it carries.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        super.onReceive(context, intent);

        if(intent.getAction().equals(DATA_FETCHED)){
            // The id comes from the broadcast built in fetchStopArrivals; INVALID_APPWIDGET_ID is
            // the fallback when the extra is absent.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // метод для обновления вашего списка

            RemoteViews remoteViews = updateWidgetListView(context,
                    appWidgetId );

            // Stamps the time the data arrived as hours and minutes in the device's time zone and
            // locale, for example 14:05, in the same format setLastUpdateTime uses.
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            remoteViews.setTextViewText(R.id.last_update,
                    "Оновлювалося в " + sdf.format(cal.getTime()));


            // A partial update, so the title, arrows and click handlers pushed before stay.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
            // Must follow the update so the rebound adapter is the one told to reload.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.words);

        }

    }

    /**
     * Called when the first instance of this widget is placed. Besides logging the event, it
     * resets the stop index to 0 so a new widget starts on the first favourite.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Answers.getInstance().logCustom(new CustomEvent("Додали Віджет")
                .putCustomAttribute("Device", DeviceName.getDeviceName())
                .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                .putCustomAttribute("Model", Build.MODEL));

        // Both the static copy and the stored copy are reset, because updateOneAppWidget reads the
        // stored one.
        count = 0;
        FuelNetworkClass.putCount(context, count);

    }

    /**
     * Hands the update to UpdateWidgetService with ACTION_APPWIDGET_UPDATE. That action falls to
     * the default branch of the switch in updateOneAppWidget, which refreshes the current stop.
     */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // When the system passes more than one id, the service gets INVALID_APPWIDGET_ID and
        // onHandleIntent does nothing.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        // A null or empty array also leaves the id invalid.
        if (appWidgetIds != null && appWidgetIds.length == 1)
            appWidgetId = appWidgetIds[0];

        Intent i = new Intent(context, UpdateWidgetService.class);
        //pass some data/extras to our service
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The service's onHandleIntent runs on a worker thread, so the Realm query and the fetch
        // start there instead of in this receiver callback.
        context.startService(i);

    }


    /**
     * IntentService that carries out each widget action on its worker thread. Intents are handled
     * one at a time in arrival order.
     */
    public static class UpdateWidgetService extends IntentService {
        public UpdateWidgetService() {
            super("");
        }
        /**
         * Loads the favourites, clamps the shared index and moves it according to whichButton,
         * then redraws the arrows and click handlers. Finally it either starts a fetch for the
         * selected stop or shows an offline or no-favourites state. whichButton is the service
         * intent's action; any action other than the three click actions, including
         * ACTION_APPWIDGET_UPDATE, is handled as a refresh.
         */
        private void updateOneAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                        int appWidgetId, String whichButton){

            // Live results of every stored favourite; the call also sets the static realm that the
            // delete below uses.
            final RealmResults<FavStop> listOfStops = fetchFavouriteStops(context);
            // One RemoteViews is built up across the whole method and pushed several times. Each
            // push sends every action recorded on it so far, so later pushes repeat all earlier
            // changes.
            final RemoteViews views = new RemoteViews(getPackageName(), R.layout.simple_widget);


            // With no favourites the else branch shows a prompt instead of arrivals, and no index
            // is read.
            if(listOfStops.size() > 0) {

                // maxCount is the number of favourites, so valid indexes run from 0 to maxCount -
                // 1; for 4 stops that is 0 to 3.
                int maxCount = (listOfStops.size());
                int minCount = 0;
                // Reloaded so a stale static value from an earlier process is not used, and pulled
                // back to the last stop (and saved) when the list shrank below it.
                count = Math.min(FuelNetworkClass.getCount(context), maxCount - 1);
                FuelNetworkClass.putCount(context, count);

                views.setViewVisibility(R.id.widget_stop_image, View.VISIBLE);
                views.setViewVisibility(R.id.fav_star, View.VISIBLE);
                // The stop image and the star (hidden with no stops) are pushed right away, before
                // the branch-specific pushes below.
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // Click handlers are bound before any branch so every push below already carries
                // them. The title and list click is bound later in fetchStopArrivals, because it
                // needs the stop id.
                btnNxtClick(views, appWidgetId);
                btPrevClick(views, appWidgetId);
                btnUpdate(views, appWidgetId);
                btnFav(views, appWidgetId);

                // whichButton is the service intent's action exactly as onHandleIntent received
                // it.
                switch (whichButton) {

                    // Next moves forward one stop unless the last stop is already shown; in that
                    // case this branch pushes nothing more.
                    case ACTION_WIDGET_CLICK_NEXT:

                        if (count < maxCount - 1) {

                            count++;

                            // After moving forward there is always a previous stop, so Prev
                            // becomes visible.
                            views.setViewVisibility(R.id.prev_Button, View.VISIBLE);


                            // Persisted at once so the next intent, which rereads the stored
                            // value, starts from the new position.
                            FuelNetworkClass.putCount(context, count);

                            // Example: with 3 stops and count 1, Next makes count 2, which equals
                            // maxCount - 1, so Next is hidden.
                            if (count == (maxCount - 1)) {
                                views.setViewVisibility(R.id.next_Button, View.INVISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            } else {
                                views.setViewVisibility(R.id.next_Button, View.VISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }

                            // Logged after the index changes, so the event names the stop now
                            // shown.
                            Answers.getInstance().logCustom(new CustomEvent("Змінили Зупинку")
                                    .putCustomAttribute("Зупинка", listOfStops.get(count).getStopName())
                                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                                    .putCustomAttribute("Model", Build.MODEL));

                            // When online, fetchStopArrivals shows the spinner and fetches arrivals.
                            // When offline, the list is hidden, the empty view shows a message, and
                            // the update time is blanked.
                            if (CheckConnection.getInstance().isConnection(context)){
                                // Preset as the text of the empty view that updateWidgetListView
                                // sets, shown if the fetch returns no rows.
                                views.setTextViewText(R.id.empty_view, "Немає інформації");
                                // Sets the title and spinner, pushes, and starts the asynchronous
                                // request; the results are drawn later through DATA_FETCHED.
                                fetchStopArrivals(context, views, appWidgetManager, appWidgetId, listOfStops);

                            } else {
                                views.setTextViewText(R.id.last_update, "");
                                views.setTextViewText(R.id.appwidget_title, listOfStops.get(count).getStopName());
                                views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                views.setViewVisibility(R.id.words, View.GONE);
                                views.setViewVisibility(R.id.empty_view, View.VISIBLE);
                                views.setTextViewText(R.id.empty_view, "Ввімкніть Інтернет");
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }

                        }
                        break;

                    // Prev moves back one stop when count is above 0.
                    case ACTION_WIDGET_CLICK_PREV:

                        if (count < maxCount && count > minCount) {
                            count--;
                            // After moving back there is always a next stop, so Next is shown.
                            views.setViewVisibility(R.id.next_Button, View.VISIBLE);

                            FuelNetworkClass.putCount(context, count);

                            // Example: with count 2, Prev makes it 1 and both arrows show; with
                            // count 1 it becomes 0 and Prev is hidden.
                            if (count == minCount) {

                                views.setViewVisibility(R.id.prev_Button, View.INVISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);


                            } else {

                                views.setViewVisibility(R.id.prev_Button, View.VISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);


                            }
                            Answers.getInstance().logCustom(new CustomEvent("Змінили Зупинку")
                                    .putCustomAttribute("Зупинка", listOfStops.get(count).getStopName())
                                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                                    .putCustomAttribute("Model", Build.MODEL));

                            if (CheckConnection.getInstance().isConnection(context)){

                                views.setTextViewText(R.id.empty_view, "Немає інформації");
                                fetchStopArrivals(context, views, appWidgetManager, appWidgetId, listOfStops);
                            } else {
                                views.setTextViewText(R.id.last_update, "");
                                views.setTextViewText(R.id.appwidget_title, listOfStops.get(count).getStopName());
                                views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                views.setViewVisibility(R.id.words, View.GONE);
                                views.setViewVisibility(R.id.empty_view, View.VISIBLE);
                                views.setTextViewText(R.id.empty_view, "Ввімкніть Інтернет");
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }

                        } else if (count >= maxCount) {
                            // Steps back from an index at or past the list end and hides Next. The
                            // Prev state then depends on whether the new index is 0.
                            count--;
                            views.setViewVisibility(R.id.next_Button, View.INVISIBLE);


                            FuelNetworkClass.putCount(context, count);

                            if (count == 0) {
                                views.setViewVisibility(R.id.prev_Button, View.INVISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            } else {
                                views.setViewVisibility(R.id.prev_Button, View.VISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }
                            Answers.getInstance().logCustom(new CustomEvent("Змінили Зупинку")
                                    .putCustomAttribute("Зупинка", listOfStops.get(count).getStopName())
                                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                                    .putCustomAttribute("Model", Build.MODEL));

                            if (CheckConnection.getInstance().isConnection(context)){

                                views.setTextViewText(R.id.empty_view, "Немає інформації");
                                fetchStopArrivals(context, views, appWidgetManager, appWidgetId, listOfStops);
                            } else {
                                views.setTextViewText(R.id.last_update, "");
                                views.setTextViewText(R.id.appwidget_title, listOfStops.get(count).getStopName());
                                views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                views.setViewVisibility(R.id.words, View.GONE);
                                views.setViewVisibility(R.id.empty_view, View.VISIBLE);
                                views.setTextViewText(R.id.empty_view, "Ввімкніть Інтернет");
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }
                        }
                        break;
                    // The star deletes the stop at the current index. The widget then shows the
                    // stop that moves into its place, or the empty state if none remain.
                    case ACTION_WIDGET_CLICK_FAV:
                        // Logged before the delete, while get(count) still returns the stop being
                        // removed.
                        Answers.getInstance().logCustom(new CustomEvent("Видалили Зупинку")
                                .putCustomAttribute("Зупинка", listOfStops.get(count).getStopName())
                                .putCustomAttribute("Device", DeviceName.getDeviceName())
                                .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                                .putCustomAttribute("Model", Build.MODEL));

                        // Realm writes must run inside a transaction. realm is the instance that
                        // produced listOfStops in fetchFavouriteStops, so the delete applies to
                        // these results.
                        realm.beginTransaction();
                        listOfStops.deleteFromRealm(count);
                        realm.commitTransaction();

                        // size is read after the commit, so it already excludes the deleted stop.
                        if(listOfStops.size() <= 0) {
                            // Recursing with the same action reloads an empty list, so the nested
                            // call takes the no-favourites branch and never comes back to this
                            // case.
                            updateOneAppWidget(context, appWidgetManager, appWidgetId, ACTION_WIDGET_CLICK_FAV);

                        }else {
                            // After deleting the last entry, count equals the size. For 3 stops
                            // with count 2, the size becomes 2 and count is pulled back to 1 here.
                            maxCount = (listOfStops.size());
                            count = Math.min(count, maxCount - 1);
                            FuelNetworkClass.putCount(context, count);

                            // Example: deleting index 0 of 3 stops leaves count 0 in a list of 2,
                            // so Prev is hidden and Next is shown.
                            if (count == minCount) {
                                views.setViewVisibility(R.id.prev_Button, View.INVISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            } else {
                                views.setViewVisibility(R.id.prev_Button, View.VISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }
                            // Next is hidden on the last stop.
                            if (count == maxCount - 1) {
                                views.setViewVisibility(R.id.next_Button, View.INVISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            } else {
                                views.setViewVisibility(R.id.next_Button, View.VISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }
                            // With a single stop left, neither arrow applies.
                            if (maxCount == 1) {
                                views.setViewVisibility(R.id.prev_Button, View.INVISIBLE);
                                views.setViewVisibility(R.id.next_Button, View.INVISIBLE);
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }
                            // Same online and offline handling as in the Next and Prev branches.
                            if (CheckConnection.getInstance().isConnection(context)) {
                                views.setTextViewText(R.id.empty_view, "Немає інформації");
                                fetchStopArrivals(context, views, appWidgetManager, appWidgetId, listOfStops);
                            } else {
                                views.setTextViewText(R.id.last_update, "");
                                views.setTextViewText(R.id.appwidget_title, listOfStops.get(count).getStopName());
                                views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                views.setViewVisibility(R.id.words, View.GONE);
                                views.setViewVisibility(R.id.empty_view, View.VISIBLE);
                                views.setTextViewText(R.id.empty_view, "Ввімкніть Інтернет");
                                appWidgetManager.updateAppWidget(appWidgetId, views);

                            }
                        }

                        break;
                    // Refresh handles ACTION_APPWIDGET_UPDATE from onUpdate or from the views
                    // bound in btnUpdate, and any other action. The index stays as loaded; only
                    // the arrows and the data are renewed.
                    default:

                        // Same value as at the top of the method, since this branch does not
                        // change the list.
                        maxCount = (listOfStops.size());

                        // Example: with 3 stops and count 0, Prev is hidden and Next shown; with
                        // count 2, Prev is shown and Next hidden.
                        if (count == minCount) {
                            views.setViewVisibility(R.id.prev_Button, View.INVISIBLE);
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        } else {
                            views.setViewVisibility(R.id.prev_Button, View.VISIBLE);
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        }
                        // count never equals maxCount here, as it is pulled back when read. The last
                        // real index hides Next.
                        if (count == maxCount) {
                            views.setViewVisibility(R.id.next_Button, View.INVISIBLE);
                            appWidgetManager.updateAppWidget(appWidgetId, views);

                        } else if (count == maxCount - 1) {
                            views.setViewVisibility(R.id.next_Button, View.INVISIBLE);
                            appWidgetManager.updateAppWidget(appWidgetId, views);

                        } else {
                            views.setViewVisibility(R.id.next_Button, View.VISIBLE);
                            appWidgetManager.updateAppWidget(appWidgetId, views);

                        }
                        if (count != maxCount) {
                            Answers.getInstance().logCustom(new CustomEvent("Оновили Зупинку")
                                    .putCustomAttribute("Зупинка", listOfStops.get(count).getStopName())
                                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                                    .putCustomAttribute("API Level", android.os.Build.VERSION.SDK_INT)
                                    .putCustomAttribute("Model", Build.MODEL));
                        }

                        if (CheckConnection.getInstance().isConnection(context)){
                            views.setTextViewText(R.id.empty_view, "Немає інформації");
                            fetchStopArrivals(context, views, appWidgetManager, appWidgetId, listOfStops);
                        } else {
                            views.setTextViewText(R.id.last_update, "");
                            views.setTextViewText(R.id.appwidget_title, listOfStops.get(count).getStopName());
                            views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                            views.setViewVisibility(R.id.words, View.GONE);
                            views.setViewVisibility(R.id.empty_view, View.VISIBLE);
                            views.setTextViewText(R.id.empty_view, "Ввімкніть Інтернет");
                            appWidgetManager.updateAppWidget(appWidgetId, views);

                        }

                }
            } else {
                // With no favourites, the title only opens the app and refresh stays bound, so a
                // tap reruns this method and shows stops once some exist.
                btnEmptyUpdate(views);
                btnUpdate(views, appWidgetId);
                setLastUpdateTime(views);
                views.setTextViewText(R.id.appwidget_title, "Додайте Улюблені зупинки");
                views.setTextViewText(R.id.last_update, "");
                // The stop image, list and star are hidden; without the star there is no
                // remove-favourite tap while the list is empty.
                views.setViewVisibility(R.id.widget_stop_image, View.GONE);
                views.setViewVisibility(R.id.words, View.GONE);
                views.setViewVisibility(R.id.fav_star, View.GONE);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

        }

        /**
         * Starts the arrivals request for the stop at count. It binds the title and list to open
         * MainActivity for that stop, shows the spinner, then calls
         * RetrofitNetworkClass.getStopTransport. The callback fills Utils.listItemList and
         * broadcasts DATA_FETCHED so that onReceive redraws the list.
         */
        public void fetchStopArrivals(final Context context, final RemoteViews views, final AppWidgetManager appWidgetManager, final int appWidgetId, final RealmResults<FavStop> listOfStops) {

            // count must be a valid index; if it has run past the end, the else branch moves it to
            // the last stop and retries.
            if(count < listOfStops.size()) {
                btnOpenActivity(views, listOfStops.get(count).getStopID());
                // route is checked again in the callback, where a value of -1 makes the result
                // count as empty.
                final int route = listOfStops.get(count).getRouteID();
                final String stopCode = listOfStops.get(count).getCode();
                final String stopName = listOfStops.get(count).getStopName();
                views.setTextViewText(R.id.appwidget_title, stopName);

                // The spinner takes the list's place until onReceive rebuilds the views after
                // DATA_FETCHED.
                views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE);
                views.setViewVisibility(R.id.words, View.GONE);
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // Both callbacks end by broadcasting DATA_FETCHED with the widget id, so the
                // widget leaves the spinner state on success and on error alike.
                RetrofitNetworkClass.getInstance().getStopTransport(this, route, stopCode, stopName,
                        new RetrofitNetworkClass.GetStopTransportInterface() {
                            @Override
                            public void OnSuccess(int id, String name, List<TransportRK> transports) {
                                // No transports, or a route of -1, leaves the shared list empty,
                                // so the redrawn list shows its empty view with the text the
                                // caller preset.
                                if (transports.isEmpty() || route == -1) {
                                    setLastUpdateTime(views);
                                    // Utils.listItemList is static and still holds the previous
                                    // fetch's rows; clearing it first keeps the previous stop's
                                    // rows from showing.
                                    Utils.listItemList.clear();

                                    views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                    views.setViewVisibility(R.id.words, View.VISIBLE);

                                    // Carries only the action and the widget id; onReceive
                                    // recognises it by DATA_FETCHED.
                                    Intent widgetUpdateIntent = new Intent();
                                    widgetUpdateIntent.setAction(DATA_FETCHED);
                                    widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                            appWidgetId);

                                    sendBroadcast(widgetUpdateIntent);
                                } else {
                                    setLastUpdateTime(views);
                                    Utils.listItemList.clear();

                                    // Only transports whose State is 1 become rows; all others are
                                    // skipped.
                                    for (int i = 0; i < transports.size(); i++) {
                                        ListItem listItem = new ListItem();
                                        TransportRK tr = transports.get(i);
                                        if (tr.State == 1) {
                                            // Takes the first run of digits in the route name:
                                            // each run of non-digits becomes a space, the ends are
                                            // trimmed, and the first space-separated token is
                                            // kept. Example: "Тр09 x 3" becomes " 09 3", then "09
                                            // 3", then "09". The Integer.valueOf calls below need
                                            // this token to be digits.
                                            String routeLabel = Arrays.asList(tr.RouteName.replaceAll("[^0-9]+", " ").trim().split(" ")).get(0);

                                            // Checked first, so an express route gets the short
                                            // label whatever its leading letter.
                                            if (tr.RouteName.contains("Експрес")) {
                                                routeLabel = "Експ";
                                            } else if (tr.RouteName.substring(0, 1).equals("Н")) {
                                                // No Integer.valueOf is applied here, so a leading
                                                // zero stays: a name starting "Н05" gives "05Н".
                                                routeLabel = routeLabel + "Н";
                                            } else if (tr.RouteName.substring(0, 1).equals("А")) {
                                                // Integer.valueOf drops leading zeros, so "03"
                                                // becomes 3. Numbers 1 to 7 and 47 get А appended,
                                                // for example "3А"; all others become the bare
                                                // number, for example "12".
                                                switch (Integer.valueOf(routeLabel)) {
                                                    case 1:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    case 2:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    case 3:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    case 4:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    case 5:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    case 6:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    case 7:
                                                        // The first three characters of RouteName are
                                                        // replaced with the number. "А" is added only when
                                                        // the fourth character is '-'. routeLabel gets
                                                        // "А" in both cases.
                                                        if (tr.RouteName.substring(3, 4).equals("-")) {
                                                            routeLabel = Integer.valueOf(routeLabel) + "А";
                                                            tr.RouteName = routeLabel + tr.RouteName.substring(3, tr.RouteName.length());
                                                        } else {
                                                            tr.RouteName = Integer.valueOf(routeLabel) + tr.RouteName.substring(3, tr.RouteName.length());
                                                            routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        }
                                                        break;
                                                    case 47:
                                                        routeLabel = Integer.valueOf(routeLabel) + "А";
                                                        break;
                                                    default:
                                                        routeLabel = Integer.valueOf(routeLabel) + "";
                                                        break;
                                                }
                                            } else if (tr.RouteName.substring(0, 1).equals("Т")) {
                                                // A name starting with Тр gets the label Тр plus the
                                                // number, and its first four characters are replaced
                                                // by that label. Otherwise Т plus the number
                                                // replaces the first three. Example: "Тр09 x" gives
                                                // the label "Тр9" and the name "Тр9 x".
                                                if (tr.RouteName.substring(0, 2).equals("Тр")) {
                                                    routeLabel = "Тр" + Integer.valueOf(routeLabel);
                                                    tr.RouteName = routeLabel + tr.RouteName.substring(4, tr.RouteName.length());

                                                } else {
                                                    routeLabel = "Т" + Integer.valueOf(routeLabel);
                                                    tr.RouteName = routeLabel + tr.RouteName.substring(3, tr.RouteName.length());

                                                }
                                            }
                                            // Names that match none of the prefixes keep the raw
                                            // digit token as their label.
                                            listItem.number = routeLabel;

                                            // Any end point containing this text is shown under
                                            // one fixed full name.
                                            if (tr.EndPoint.contains("Кінг Кросс")) {
                                                listItem.endStop = "ТРЦ Кінг Кросс Леополіс";
                                            } else {
                                                listItem.endStop = tr.EndPoint;
                                            }

                                            // Values below 60 show as under a minute; others are
                                            // divided by 60 with integer division, so 150 gives
                                            // "2хв." and 119 gives "1хв.".
                                            if (tr.TimeToPoint < 60) {
                                                listItem.time = "<1хв.";
                                            } else {
                                                listItem.time = (tr.TimeToPoint / 60) + "хв.";

                                            }
                                            // Each row carries the transport's own RouteId.
                                            listItem.id = tr.RouteId;

                                            Utils.listItemList.add(listItem);
                                        }

                                    }

                                    // Sent only after the loop has filled the list, so the list
                                    // refresh that onReceive triggers sees every row.
                                    Intent widgetUpdateIntent = new Intent();
                                    widgetUpdateIntent.setAction(DATA_FETCHED);
                                    widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                            appWidgetId);

                                    sendBroadcast(widgetUpdateIntent);
                                    // The widget on screen is redrawn by onReceive, whose
                                    // updateWidgetListView hides the spinner and shows the list
                                    // when DATA_FETCHED arrives.
                                    views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                    views.setViewVisibility(R.id.words, View.VISIBLE);
                                }

                            }

                            @Override
                            public void onError() {
                                // Errors are shown like an empty result: the list is cleared and
                                // the same DATA_FETCHED redraw runs.
                                setLastUpdateTime(views);
                                Utils.listItemList.clear();

                                views.setViewVisibility(R.id.widget_progress_bar, View.GONE);
                                views.setViewVisibility(R.id.words, View.VISIBLE);

                                Intent widgetUpdateIntent = new Intent();
                                widgetUpdateIntent.setAction(DATA_FETCHED);
                                widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        appWidgetId);

                                sendBroadcast(widgetUpdateIntent);
                            }
                        });
            } else {
                // Every caller runs inside a branch where the favourites list has stops, so size -
                // 1 is a valid index and the recursive call takes the first branch.
                count = listOfStops.size()-1;
                FuelNetworkClass.putCount(context, count);
                fetchStopArrivals(context, views, appWidgetManager, appWidgetId, listOfStops);
            }
        }


        /**
         * Writes the current time as hours and minutes into last_update on the given views. It
         * does not push them; a later updateAppWidget must carry the change.
         */
        public void setLastUpdateTime(RemoteViews views) {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

            // Время последнего обновления
            views.setTextViewText(R.id.last_update, "Оновлювалося в " + sdf.format(cal.getTime()));

        }

        // Назначение перехода к следующей остановке
         private void btnNxtClick(RemoteViews views, int appWidgetId) {
            // Targets this service class, so a tap on Next runs onHandleIntent with
            // ACTION_WIDGET_CLICK_NEXT. The service click intents share request code 0 and
            // FLAG_UPDATE_CURRENT and differ only by action, which keeps their PendingIntents
            // distinct.
            Intent btnNextIntent = new Intent(this, getClass());
            btnNextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            btnNextIntent.setAction(ACTION_WIDGET_CLICK_NEXT);
            PendingIntent btnNextPendingIntent =
                    PendingIntent.getService(this, 0,
                            btnNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.next_Button,
                    btnNextPendingIntent);
        }

        /**
         * Works like btnNxtClick, for the Prev arrow with ACTION_WIDGET_CLICK_PREV.
         */
        private void btPrevClick(RemoteViews views, int appWidgetId) {
            Intent btnPrevIntent = new Intent(this, getClass());
            btnPrevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            btnPrevIntent.setAction(ACTION_WIDGET_CLICK_PREV);
            PendingIntent btnPrevPendingIntent =
                    PendingIntent.getService(this, 0,
                            btnPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.prev_Button,
                    btnPrevPendingIntent);
        }

        //назначение открытия приложения по нажатию на название зукпинки
        private void btnEmptyUpdate(RemoteViews views) {
            // Opens MainActivity without a stop id; only the no-favourites state binds this to the
            // title.
            Intent openAppIntent = new Intent(this, MainActivity.class);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT drops the StopID that btnOpenActivity put on the same PendingIntent.
            PendingIntent openAppPendingIntent =
                    PendingIntent.getActivity(this, 0,
                            openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_title,
                    openAppPendingIntent);
        }

        /**
         * Binds the title and the list rows to open MainActivity with the selected stop's id in
         * the StopID extra. The list gets it as a template, which any row fill-in intent is merged
         * into.
         */
        private void btnOpenActivity(RemoteViews views, int stopID) {
            Intent openStopIntent = new Intent(this, MainActivity.class);
            openStopIntent.putExtra("StopID", stopID);
            openStopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent openStopPendingIntent =
                    PendingIntent.getActivity(this, 0,
                            openStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_title,
                    openStopPendingIntent);
            views.setPendingIntentTemplate(R.id.words, openStopPendingIntent);

        }

        //назначение обновления информации по нажатию на лейбл даты
        private void btnUpdate(RemoteViews views, int appWidgetId) {
            // Refresh reuses ACTION_APPWIDGET_UPDATE, which reaches the default branch of the
            // switch. It is bound to both the message area and the update label, so a tap on
            // either one refreshes.
            Intent refreshIntent = new Intent(this, getClass());
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            PendingIntent refreshPendingIntent =
                    PendingIntent.getService(this, 0,
                            refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.layout_appwid_detail_msg,
                    refreshPendingIntent);
            views.setOnClickPendingIntent(R.id.update_tv,
                    refreshPendingIntent);
        }

        private void btnFav(RemoteViews views, int appWidgetId) {
            // The star sends ACTION_WIDGET_CLICK_FAV to this service, which deletes the current
            // stop from the favourites.
            Intent favIntent = new Intent(this, getClass());
            favIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            favIntent.setAction(ACTION_WIDGET_CLICK_FAV);
            PendingIntent favPendingIntent =
                    PendingIntent.getService(this, 0,
                            favIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.fav_star,
                    favPendingIntent);
        }

        /**
         * Opens Realm with LTTApplication.getmRealmConfig(), stores it in the static realm for the
         * delete path, and returns all FavStop records as live results. Realm's default
         * configuration is set to a plain builder configuration, while this instance is opened
         * with the application's configuration.
         */
        private RealmResults<FavStop> fetchFavouriteStops(Context context){

            RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                    .build();
            Realm.setDefaultConfiguration(realmConfig);
            realm = Realm.getInstance(LTTApplication.getmRealmConfig());

            return realm.where(FavStop.class).findAll();

        }

        /**
         * Entry point for every intent sent to the service, from onUpdate or a widget tap, and
         * runs on the worker thread. Intents without a valid widget id, such as those onUpdate
         * sends when it gets several ids, are ignored.
         */
        @Override
        protected void onHandleIntent(Intent intent) {

            int incomingAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            //if called by update
            if(incomingAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
                // The intent's action picks the branch in updateOneAppWidget.
                updateOneAppWidget(this, appWidgetManager, incomingAppWidgetId, intent.getAction());
            }
        }
    }
    /**
     * Action of the broadcast the fetch callbacks send when arrivals are ready or have failed;
     * onReceive compares incoming actions with it.
     */
    private static final String DATA_FETCHED = "example.sample.DATA_FETCHED";
}
