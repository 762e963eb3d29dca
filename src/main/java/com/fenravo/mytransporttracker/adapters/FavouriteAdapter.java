/*
 * Backs a list of transport routes where each row shows a tram or bus icon, the route name and a
 * checkbox marking the route as a favourite. Favourite state is held in three places that the
 * click handlers update together: a Realm table of Favourite records keyed by the route's numeric
 * url, a FavouriteTransportStore over the "preferences" shared preferences, and the favouriteList
 * reached through FuelNetworkClass.getInstance(). The constructor and notifyDataSetChanged query
 * Realm to rebuild per-position check flags for the current list. getView binds rows from those
 * flags. The filter swaps the displayed list and then calls notifyDataSetChanged so the flags line
 * up with it.
 */
package com.fenravo.mytransporttracker.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jaredrummler.android.device.DeviceName;
import com.fenravo.mytransporttracker.FuelNetworkClass;
import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.model.Favourite;
import com.fenravo.mytransporttracker.model.FavouriteTransportStore;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.ShortTransportData;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class FavouriteAdapter extends ArrayAdapter<ObjectDrawerItem> {

    private final int layoutResourceId;
    private final Context mContext;
    /**
     * Opened on the private "preferences" file; each add or remove here is made alongside the
     * matching Realm write or delete.
     */
    private FavouriteTransportStore favouriteTransportStore;
    /**
     * The list currently shown, replaced by filter results or setData; getCount and getView read
     * this field rather than the list handed to ArrayAdapter.
     */
    private List<ObjectDrawerItem> data;
    /**
     * The full list given to the constructor; filtering always searches this, so each new
     * constraint starts again from every route.
     */
    private final List<ObjectDrawerItem> allData;
    /**
     * One flag per index of data, true when that row's checkbox should be drawn checked; getView
     * reads it and the click handlers update it.
     */
    private ArrayList<Boolean> positionArray;
    /**
     * One flag per index of data, set while rebuilding when the Realm lookup finds that row's
     * route.
     */
    private ArrayList<Boolean> favArray;
    /**
     * Opened in the constructor and replaced in notifyDataSetChanged; the click listeners read
     * this field when clicked, so they use whichever instance is current at that moment.
     */
    private Realm realm;


    public FavouriteAdapter(Context mContext, int layoutResourceId, List<ObjectDrawerItem> data) {
        super(mContext, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        favouriteTransportStore = new FavouriteTransportStore(mContext.getSharedPreferences(
                "preferences", Context.MODE_PRIVATE));
        this.data = data;
        this.allData = data;
        // Both flag lists start all false with one entry per item, e.g. three items give [false,
        // false, false], before Realm marks the favourites.
        positionArray = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            positionArray.add(false);
        }
        favArray = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            favArray.add(false);
        }
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());

        for (int i = 0; i < data.size(); i++) {
            final ObjectDrawerItem dItem = data.get(i);


            RealmQuery<Favourite> favourite = realm.where(Favourite.class);
            // The url must parse as a decimal int, e.g. "42" looks up id 42; any other text throws
            // NumberFormatException and construction fails.
            favourite.equalTo("id", Integer.parseInt(dItem.url));
            RealmResults<Favourite> result = favourite.findAll();

            // Only exactly one matching record counts as a favourite; the row is then marked
            // checked and appended to the shared favouriteList.
            if (result != null && result.size() == 1 && !favArray.get(i)) {

                FuelNetworkClass.getInstance().favouriteList.add(dItem);
                favArray.set(i, true);
                positionArray.set(i, true);
            }

        }

    }

    /**
     * Rebuilds both flag lists for the current data with the same lookup as the constructor, so
     * that indices still match after the filter or setData has replaced the list.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        positionArray = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            positionArray.add(false);
        }
        favArray = new ArrayList<>(data.size());
        for (int i = 0; i < data.size(); i++) {
            favArray.add(false);
        }
        // The old Realm instance is closed before a new one is opened; listeners created earlier
        // read the field, so they pick up the new instance.
        realm.close();
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());

        for (int i = 0; i < data.size(); i++) {
            final ObjectDrawerItem dItem = data.get(i);


            RealmQuery<Favourite> favourite = realm.where(Favourite.class);
            favourite.equalTo("id", Integer.parseInt(dItem.url));
            RealmResults<Favourite> result = favourite.findAll();

            if (result != null && result.size() == 1 && !favArray.get(i)) {

                FuelNetworkClass.getInstance().favouriteList.add(dItem);
                favArray.set(i, true);
                positionArray.set(i, true);
            }

        }
    }

    /**
     * Binds one row, reusing a recycled view and its holder when one is passed in.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final DrawerItemHolder drawerHolder;
        if (view == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResourceId, parent, false);

            drawerHolder.ItemName = (TextView) view
                    .findViewById(R.id.fromText);
            drawerHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            drawerHolder.checkBox.setChecked(false);
            drawerHolder.imageView = (ImageView) view.findViewById(R.id.item_icon);

            // Storing the holder as the tag lets recycled views skip the findViewById lookups.
            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        // With null or empty data, the view is returned unbound and without listeners.
        if (data != null && data.size() > 0) {
            final ObjectDrawerItem dItem = data.get(position);

            // The check state comes from positionArray, not from the view, because a recycled view
            // can still carry another row's check.
            drawerHolder.checkBox.setChecked(positionArray.get(position));
            drawerHolder.ItemName.setText(dItem.name);
            // Names starting with "Т" get the tram icon; all others get the bus icon. An empty name
            // throws here.
            if (dItem.name.substring(0, 1).equals("Т")) {
                drawerHolder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_tram_black_24dp));
            } else {
                drawerHolder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bus_black_24dp));

            }

            // Both listeners are set again on every bind, so a recycled view acts on the current
            // position and dItem captured here.
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    RealmResults<Favourite> allFavourites = realm.where(Favourite.class).findAll();

                    // At most 7 favourites can be stored at once
                    if (allFavourites.size() < 7) {

                        // A row click reads the checkbox before changing it, so unchecked means
                        // add and checked means remove.
                        if (!drawerHolder.checkBox.isChecked()) {
                            Answers.getInstance().logCustom(new CustomEvent("Додали маршрут до улюблених")
                                    .putCustomAttribute("Назва Маршруту", dItem.name)
                                    .putCustomAttribute("Device", DeviceName.getDeviceName())
                                    .putCustomAttribute("API Level", Build.VERSION.SDK_INT)
                                    .putCustomAttribute("Model", android.os.Build.MODEL)
                            );
                            FuelNetworkClass.getInstance().favouriteList.add(dItem);
                            positionArray.set(position, true);
                            // The Realm write and the store add sit between begin and commit;
                            // copyToRealmOrUpdate replaces a record with the same id, so adding a
                            // route again leaves one record.
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(new Favourite(Integer.parseInt(dItem.url), dItem.name, dItem.code));
                            favouriteTransportStore.addTransport(new ShortTransportData(dItem.code, dItem.name));
                            realm.commitTransaction();
                            drawerHolder.checkBox.setChecked(true);
                        } else {
                            positionArray.set(position, false);
                            RealmQuery<Favourite> favourite = realm.where(Favourite.class);
                            favourite.equalTo("id", Integer.valueOf(dItem.url));
                            RealmResults<Favourite> result = favourite.findAll();


                            drawerHolder.checkBox.setChecked(false);

                            // The record is deleted only when exactly one is found, but the route
                            // is removed from favouriteList either way.
                            if (result != null && result.size() == 1) {

                                realm.beginTransaction();
                                result.deleteFromRealm(0);
                                favouriteTransportStore.removeTransport(new ShortTransportData(dItem.code, dItem.name));
                                realm.commitTransaction();

                            }
                            FuelNetworkClass.getInstance().favouriteList.remove(dItem);

                        }
                    } else {
                        // At the limit, an unchecked row only shows the toast, while a checked row
                        // can still be removed to free a slot. For example, with 7 stored, tapping
                        // a checked row leaves 6, and the next add is allowed.
                        if (!drawerHolder.checkBox.isChecked()) {
                            Toast.makeText(mContext, "Одночасно можна переглядати лише 7 маршрутів", Toast.LENGTH_SHORT).show();
                            drawerHolder.checkBox.setChecked(false);
                        } else {
                            drawerHolder.checkBox.setChecked(false);
                            positionArray.set(position, false);
                            RealmQuery<Favourite> favourite = realm.where(Favourite.class);
                            favourite.equalTo("id", Integer.valueOf(dItem.url));
                            RealmResults<Favourite> result = favourite.findAll();
                            if (result != null && result.size() == 1) {


                                realm.beginTransaction();
                                result.deleteFromRealm(0);
                                favouriteTransportStore.removeTransport(new ShortTransportData(dItem.code, dItem.name));
                                realm.commitTransaction();
                            }
                            FuelNetworkClass.getInstance().favouriteList.remove(dItem);
                        }
                    }


                }
            });


            // The CheckBox toggles itself before this listener runs, so isChecked here is the new
            // state; that is why the test is the opposite of the row listener's test.
            drawerHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    RealmResults<Favourite> allFavourites = realm.where(Favourite.class).findAll();
                    if (allFavourites.size() < 7) {

                        if (drawerHolder.checkBox.isChecked()) {
                            FuelNetworkClass.getInstance().favouriteList.add(dItem);
                            positionArray.set(position, true);
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(new Favourite(Integer.parseInt(dItem.url), dItem.name, dItem.code));
                            favouriteTransportStore.addTransport(new ShortTransportData(dItem.code, dItem.name));
                            realm.commitTransaction();
                        } else {
                            positionArray.set(position, false);
                            RealmQuery<Favourite> favourite = realm.where(Favourite.class);
                            favourite.equalTo("id", Integer.valueOf(dItem.url));
                            RealmResults<Favourite> result = favourite.findAll();
                            if (result != null && result.size() == 1) {

                                realm.beginTransaction();
                                result.deleteFromRealm(0);
                                favouriteTransportStore.removeTransport(new ShortTransportData(dItem.code, dItem.name));
                                realm.commitTransaction();

                            }
                            FuelNetworkClass.getInstance().favouriteList.remove(dItem);
                        }
                    } else {
                        // At the limit, a box that has just been checked is unchecked again with
                        // the toast; unchecking still removes the favourite.
                        if (drawerHolder.checkBox.isChecked()) {
                            Toast.makeText(mContext, "Одночасно можна переглядати лише 7 маршрутів", Toast.LENGTH_SHORT).show();
                            drawerHolder.checkBox.setChecked(false);
                        } else {
                            positionArray.set(position, false);
                            RealmQuery<Favourite> favourite = realm.where(Favourite.class);
                            favourite.equalTo("id", Integer.valueOf(dItem.url));
                            RealmResults<Favourite> result = favourite.findAll();
                            if (result != null && result.size() == 1) {

                                realm.beginTransaction();
                                result.deleteFromRealm(0);
                                favouriteTransportStore.removeTransport(new ShortTransportData(dItem.code, dItem.name));
                                realm.commitTransaction();

                            }
                            FuelNetworkClass.getInstance().favouriteList.remove(dItem);
                        }
                    }


                }
            });
        }

        return view;
    }

    /**
     * Only the shown list is replaced; positionArray is resized only in notifyDataSetChanged, so
     * that call must come before getView reads a list of a different length.
     */
    public void setData(List<ObjectDrawerItem> data) {

        this.data = data;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter whose results replace data but never allData.
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The results list becomes the shown list, and notifyDataSetChanged then rebuilds
                // the check flags for its positions.
                data = (List<ObjectDrawerItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty constraint returns the full list.
                if (constraint == null || constraint.length() == 0) {
                    results.values = allData;
                    results.count = allData.size();
                } else {
                    List<ObjectDrawerItem> filteredList = new ArrayList<>();
                    // Filters the full list, not the last result. Matching ignores case:
                    // constraint "a" matches a name "Tram A".
                    for (ObjectDrawerItem p : allData) {
                        if (p.name.toUpperCase().contains(constraint.toString().toUpperCase()))
                            filteredList.add(p);
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();

                }
                return results;
            }


        };
    }


    @Override
    public int getCount() {
        // A null list counts as zero rows, which matches the guard in getView.
        return data != null ? data.size() : 0;
    }

    /**
     * Caches a row's three child views so a recycled view is bound without searching its layout
     * again.
     */
    static class DrawerItemHolder {
        TextView ItemName;
        CheckBox checkBox;
        ImageView imageView;

        private DrawerItemHolder() {}
    }
}
