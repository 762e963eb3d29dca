/*
 * Builds a searchable list of every route stored in Realm, for adding one more route to the map.
 * onCreateView copies each TransportList row into an ObjectDrawerItem with one fixed accent
 * colour. It hands the list and this fragment to DialogCustomAdapter, so the adapter can dismiss
 * the dialog, and it wires the search field to the adapter's filter. Any dismissal, whether by a
 * pick or by cancelling, asks MainActivity to restart its network timer.
 */
package com.fenravo.mytransporttracker.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fenravo.mytransporttracker.LTTApplication;
import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.activities.MainActivity;
import com.fenravo.mytransporttracker.adapters.DialogCustomAdapter;
import com.fenravo.mytransporttracker.model.ObjectDrawerItem;
import com.fenravo.mytransporttracker.model.TransportList;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every route, with a search field, for showing one more route on the map. The adapter
 * shows the route picked and dismisses the dialog; polling, paused while it is open, goes on.
 */
public class ChooseTransportDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_transport, container, false);
        // Plain copies are made because Realm objects cannot be read after their Realm is closed;
        // the route id is stored as a string.
        final List<ObjectDrawerItem> routes = new ArrayList<>();
        Realm realm = Realm.getInstance(LTTApplication.getmRealmConfig());
        for (TransportList tr : realm.where(TransportList.class).findAll()) {
            routes.add(new ObjectDrawerItem(tr.getName(), "#FF4081", String.valueOf(tr.getId()), tr.getCode()));
        }
        // Closed before the view is returned, since routes now holds copies and nothing reads the
        // Realm results afterwards.
        realm.close();
        final DialogCustomAdapter adapter = new DialogCustomAdapter(this, getActivity(), R.layout.dialog_listview_item_row, routes);
        ((ListView) view.findViewById(R.id.transport_list)).setAdapter(adapter);
        ((EditText) view.findViewById(R.id.search_view)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, deletions included, and always passes the field's whole
                // current text rather than the changed part.
                adapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The instanceof test also covers a fragment with no host, where getActivity() is null and
        // the test is false, so no timer call is made.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshNetworkTimer();
        }
    }
}
