/*
 * Backs a drawer list of transport routes: each row shows the route name, a tram or bus icon, a
 * background colour and a checkbox tinted in that colour. A parallel list of boolean flags records
 * which positions are checked, so recycled rows show the right state. Tapping a row or its
 * checkbox toggles the route. Selecting adds the item to the shared list in FuelNetworkClass and
 * asks MainActivity to request that route. Deselecting removes its polyline and list entry,
 * deletes its Transport and Stop records from Realm, then reloads the map data through
 * MainActivity.
 */
package com.fenravo.mytransporttracker.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.FuelNetworkClass;
import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.Stop;
import com.fenravo.mytransporttracker.model.Transport;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

    private Context mContext;
    private int layoutResourceId;
    private List<ObjectDrawerItem> data;
    /**
     * One checked flag per item, indexed by list position; views are recycled, so this list, not
     * the CheckBox, holds the selection state.
     */
    private ArrayList<Boolean> positionArray ;


    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, List<ObjectDrawerItem> data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
        // The argument only sets capacity, so the loop must add one false per item; for 3 items
        // this gives [false, false, false], and get(position) then works for each row.
        positionArray= new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            positionArray.add(false);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final DrawerItemHolder drawerHolder;
        if (row == null) {
            // The cast requires the adapter to be built with an Activity context; MainActivity is
            // also assumed by the click handlers below.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();
            row = inflater.inflate(layoutResourceId, parent, false);
            drawerHolder.ItemName = row.findViewById(R.id.fromText);
            drawerHolder.checkBox = row.findViewById(R.id.checkBox);
            drawerHolder.imageView = row.findViewById(R.id.item_icon);
            row.setTag(drawerHolder);
        } else {
            drawerHolder = (DrawerItemHolder) row.getTag();
            // A recycled row's checkbox may still carry a change listener from its earlier item;
            // clearing it stops setChecked below from firing it for the wrong route.
            drawerHolder.checkBox.setOnCheckedChangeListener(null);
        }
        final ObjectDrawerItem dItem = data.get(position);
        // dItem.color must be a string Color.parseColor accepts, such as "#RRGGBB", or an
        // IllegalArgumentException is thrown; the same colour tints the checkbox below.
        row.setBackgroundColor(Color.parseColor(dItem.color));
        // Integer division fits seven rows to the parent's height, for example a 700 px list gives
        // 100 px rows.
        row.getLayoutParams().height = parent.getHeight()/7;
        row.requestLayout();

        // A name starting with the letter Т gets the tram icon, any other gets the bus icon; an
        // empty name would throw StringIndexOutOfBoundsException here.
        if (dItem.name.substring(0, 1).equals("Т")){
            drawerHolder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_tram_black_24dp));
        }else {
            drawerHolder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bus_black_24dp));
        }

        drawerHolder.checkBox.setChecked(positionArray.get(position));
        drawerHolder.ItemName.setText(dItem.name);

        // mutate() gives this row its own drawable state, so the colour filter does not spread to
        // checkboxes in other rows sharing the same resource.
        Drawable customDrawable = ContextCompat.getDrawable(mContext, R.drawable.abc_btn_check_material);
        if (customDrawable != null) {
            customDrawable.mutate().setColorFilter(Color.parseColor(dItem.color), PorterDuff.Mode.SRC_ATOP);
        }
        drawerHolder.checkBox.setButtonDrawable(customDrawable);

        // A tap on the row does not toggle the checkbox itself, so the branch tests the state
        // before the tap and sets the new state by hand.
        row.setOnClickListener(view -> {
            if (drawerHolder.checkBox.isChecked() == false) {
                Answers.getInstance().logCustom(new CustomEvent("Вибрали улюблений маршрут")
                        .putCustomAttribute("Назва Маршруту", dItem.name)
                        .putCustomAttribute("Device", DeviceName.getDeviceName())
                        .putCustomAttribute("API Level", Build.VERSION.SDK_INT)
                        .putCustomAttribute("Model", Build.MODEL));

                // The route joins the shared list before the request, so the request sees it as
                // selected.
                FuelNetworkClass.getInstance().myList.add(dItem);
                positionArray.set(position, true);
                drawerHolder.checkBox.setChecked(true);
                ((MainActivity)getContext()).makeOneTransportRequest(dItem);
            } else {
                positionArray.set(position, false);
                drawerHolder.checkBox.setChecked(false);
                // The two branches share the same cleanup and differ only in the refresh: the map
                // view re-requests the first entry of otherList, which must not be empty;
                // otherwise stops and paths are reloaded.
                if (((MainActivity)getContext()).isOnMap()) {
                    // Integer.valueOf parses dItem.url as the route id, so url must hold a decimal
                    // integer or a NumberFormatException is thrown.
                    FuelNetworkClass.getInstance().polylines.remove(Integer.valueOf(dItem.url));
                    FuelNetworkClass.getInstance().myList.remove(dItem);

                    // A Realm instance is opened for this one delete and closed at the end, so the
                    // query results are not used after close().
                    Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                    RealmResults<Transport> results = realm.where(Transport.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    RealmResults<Stop> stopRes = realm.where(Stop.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    // deleteAllFromRealm needs an open write transaction; both deletes are
                    // committed together.
                    realm.beginTransaction();
                    results.deleteAllFromRealm();
                    stopRes.deleteAllFromRealm();
                    realm.commitTransaction();
                    realm.close();

                    ((MainActivity)getContext()).makeOneTransportRequest(FuelNetworkClass.getInstance().otherList.get(0));
                } else {
                    // Same cleanup as the map branch; afterwards all stops and paths are fetched
                    // again instead of one route.
                    FuelNetworkClass.getInstance().polylines.remove(Integer.valueOf(dItem.url));
                    FuelNetworkClass.getInstance().myList.remove(dItem);

                    Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                    RealmResults<Transport> results = realm.where(Transport.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    RealmResults<Stop> stopRes = realm.where(Stop.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    realm.beginTransaction();
                    results.deleteAllFromRealm();
                    stopRes.deleteAllFromRealm();
                    realm.commitTransaction();
                    realm.close();

                    ((MainActivity)getContext()).getAllStops();
                    ((MainActivity) getContext()).getAllPaths();
                }
            }
        });

        // By the time a checkbox click listener runs, the CheckBox has already flipped its own
        // state. So isChecked() true here means it just became checked, the opposite test from the
        // row listener, and setChecked is not needed.
        drawerHolder.checkBox.setOnClickListener(view -> {
            if (drawerHolder.checkBox.isChecked()) {
                Answers.getInstance().logCustom(new CustomEvent("Вибрали улюблений маршрут")
                        .putCustomAttribute("Назва Маршруту", dItem.name)
                        .putCustomAttribute("Device", DeviceName.getDeviceName())
                        .putCustomAttribute("API Level", Build.VERSION.SDK_INT)
                        .putCustomAttribute("Model", Build.MODEL));

                FuelNetworkClass.getInstance().myList.add(dItem);
                positionArray.set(position, true);
                ((MainActivity)getContext()).makeOneTransportRequest(dItem);
            } else {
                // The flag is cleared first so a rebind of this row during the refresh shows it
                // unchecked.
                positionArray.set(position, false);
                if (((MainActivity)getContext()).isOnMap()) {
                    FuelNetworkClass.getInstance().polylines.remove(Integer.valueOf(dItem.url));
                    FuelNetworkClass.getInstance().myList.remove(dItem);

                    Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                    RealmResults<Transport> results = realm.where(Transport.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    RealmResults<Stop> stopRes = realm.where(Stop.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    realm.beginTransaction();
                    results.deleteAllFromRealm();
                    stopRes.deleteAllFromRealm();
                    realm.commitTransaction();
                    realm.close();

                    ((MainActivity)getContext()).makeOneTransportRequest(FuelNetworkClass.getInstance().otherList.get(0));
                } else {
                    FuelNetworkClass.getInstance().polylines.remove(Integer.valueOf(dItem.url));
                    FuelNetworkClass.getInstance().myList.remove(dItem);

                    Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
                    RealmResults<Transport> results = realm.where(Transport.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    RealmResults<Stop> stopRes = realm.where(Stop.class)
                            .equalTo("routeID", Integer.valueOf(dItem.url))
                            .findAll();
                    realm.beginTransaction();
                    results.deleteAllFromRealm();
                    stopRes.deleteAllFromRealm();
                    realm.commitTransaction();
                    realm.close();

                    ((MainActivity)getContext()).getAllStops();
                    ((MainActivity) getContext()).getAllPaths();
                }
            }
        });
        return row;
    }

    /**
     * Resets every flag to false without calling notifyDataSetChanged, so visible checkboxes
     * change only when their rows are next bound.
     */
    public void clearPositionArray(){
        for (int i = 0; i < positionArray.size(); i++) {
            positionArray.set(i, false);
        }
    }

    /**
     * Caches the three child views found once at inflation; it is stored as the row's tag and read
     * back when a row is recycled.
     */
    static class DrawerItemHolder {
        TextView ItemName;
        CheckBox checkBox;
        ImageView imageView;
    }
}
