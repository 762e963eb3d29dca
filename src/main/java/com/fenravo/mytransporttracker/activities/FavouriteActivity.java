/*
 * Shows the routes a user can pick as favourites, read from the Realm TransportList table. When
 * that table is empty on creation, a download through RetrofitNetworkClass runs and its success
 * callback fills the list; otherwise the list is built directly from Realm. drawerItem is the
 * single list the adapter shows, and each path fills it through getTransportList and then notifies
 * the adapter. The search field rebuilds the rows on each keystroke before passing the text to the
 * adapter's filter.
 */
package com.fenravo.mytransporttracker.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.fenravo.mytransporttracker.CheckConnection;
import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.RetrofitNetworkClass;
import com.fenravo.mytransporttracker.adapters.FavouriteAdapter;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.TransportList;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class FavouriteActivity extends AppCompatActivity {

    private ListView mDrawerList;
    private Activity activity;
    private ArrayAdapter adapter;
    private Realm realm;
    private SharedPreferences prefs;
    private final List<ObjectDrawerItem> drawerItem = new ArrayList<>();

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Always reports RESULT_OK with an empty intent, so the caller cannot tell how the screen
        // was left. Set before the base back handling finishes the screen, which sends the result.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite);
        setTitle("Додайте Улюблені Маршрути");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        activity = this;
        prefs = getSharedPreferences("default", MODE_PRIVATE);
        // Kept for the activity's lifetime to check the cached table below, and closed in
        // onDestroy.
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        mDrawerList = (ListView) findViewById(R.id.favourite_list);
        adapter = new FavouriteAdapter(activity, R.layout.dialog_listview_item_row, drawerItem);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setEmptyView(findViewById(R.id.empty_view));

        RealmResults<TransportList> existing =
                realm.where(TransportList.class).findAll();
        // An empty cache is downloaded only when a connection exists; offline the list stays
        // empty, so the empty view is shown.
        if (existing.size() <= 0) {
            if (CheckConnection.getInstance().isConnection(this)) {
                RetrofitNetworkClass.getInstance().getTransportList(getTransportListInterface);
            } else
                Toast.makeText(this, "Please conncet to Internet", Toast.LENGTH_SHORT).show();
        } else {
            getTransportList(drawerItem);
            adapter.notifyDataSetChanged();
        }

        EditText eView = (EditText) findViewById(R.id.favourite_search_view);
        if (eView != null) {
            eView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s,
                                              int start,
                                              int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s,
                                          int start,
                                          int before,
                                          int count) {
                    // Refills drawerItem from Realm before each filter call, so the typed text is
                    // applied to the full route set read from the database.
                    drawerItem.clear();
                    getTransportList(drawerItem);
                    ((FavouriteAdapter) adapter).setData(drawerItem);
                    mDrawerList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    adapter.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the isStart flag in the "default" preferences when the screen is destroyed.
        prefs.edit().putBoolean("isStart", false).apply();
        realm.close();
    }

    /**
     * Both success variants append the Realm rows to drawerItem and refresh the adapter, and the
     * hash argument is not used; errors leave the list unchanged.
     */
    private final RetrofitNetworkClass.GetTransportListInterface getTransportListInterface = new RetrofitNetworkClass.GetTransportListInterface() {
        @Override
        public void OnSuccess() {
            getTransportList(drawerItem);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void OnSuccess(String hash) {
             getTransportList(drawerItem);
             adapter.notifyDataSetChanged();
        }

        @Override
        public void onError() {

        }
    };

    private void getTransportList(List<ObjectDrawerItem> reslist) {
        List<ObjectDrawerItem> list = new ArrayList<>();
        // Obtains a Realm instance for this query and closes it before returning.
        realm = Realm.getInstance(LTTApplication.getmRealmConfig());

        RealmResults<TransportList> transportLists = realm.where(TransportList.class).findAll();
        // Every row gets the same colour, "#F44336".
        String colours = "F44336";

        for (int i = 0; i < transportLists.size(); i++) {
            TransportList tr = transportLists.get(i);
            String strColor = "#" + colours;
            ObjectDrawerItem item = new ObjectDrawerItem(tr.getName(), strColor,
                    String.valueOf(tr.getId()), tr.getCode());
            list.add(item);
        }

        // Routes whose largest number is below 57 are moved to the front
        List<ObjectDrawerItem> temporaryList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ObjectDrawerItem item = list.get(i);
            if (containsDigit(item.name)) {
                // Strips the leading non-digits, splits on the remaining non-digit runs and takes
                // the largest number: "N12-3" becomes "12-3", then 12 and 3, so 12 is compared
                // with 57. A digit run too long for a long makes parseLong throw.
                long finalNum = Stream.of(item.name.replaceAll("^\\D+", "")
                        .split("\\D+"))
                        .mapToLong(Long::parseLong)
                        .max()
                        .orElse(-1);
                if (finalNum < 57L)
                    temporaryList.add(item);
            }
        }

        // The low-numbered items now appear twice, once at the front and once in their original
        // place.
        list.addAll(0, temporaryList);

        // distinct keeps the first occurrence of each item, so the later copy is dropped and the
        // low-numbered routes stay at the front in their original relative order.
        List<ObjectDrawerItem> distinctItems = Stream.of(list).distinct().collect(Collectors.toList());

        // Appends rather than replaces, so a caller that wants a fresh list must clear reslist
        // first, as the search listener does.
        reslist.addAll(distinctItems);

        realm.close();

    }

    /**
     * Returns true as soon as one character is a digit; null or empty input returns false.
     */
    public final boolean containsDigit(String s) {
        boolean containsDigit = false;

        if (s != null && !s.isEmpty()) {
            for (char c : s.toCharArray()) {
                containsDigit = Character.isDigit(c);
                if (containsDigit) {
                    break;
                }
            }
        }

        return containsDigit;
    }
}
