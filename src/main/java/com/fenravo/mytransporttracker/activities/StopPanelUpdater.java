/*
 * Receives the result of a stop's transport request and fills MainActivity's stop panel. It hides
 * the progress bar, replaces the transport rows and shows the stop name. It ticks the favourite
 * checkbox only when a FavStop with that stopID exists in Realm. An expanded panel stays expanded;
 * otherwise, while stopTimer is set, both buttons slide to their end positions and the panel
 * collapses once the main button's animation ends.
 */
package com.fenravo.mytransporttracker.activities;

import android.view.View;

import com.fenravo.mytransporttracker.RetrofitNetworkClass;
import com.fenravo.mytransporttracker.model.FavStop;
import com.fenravo.mytransporttracker.model.TransportRK;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.realm.RealmQuery;

import java.util.List;

class StopPanelUpdater implements RetrofitNetworkClass.GetStopTransportInterface {
    final MainActivity activity;

    StopPanelUpdater(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void OnSuccess(int id, String name, List<TransportRK> transport) {
        this.activity.progressBar.setVisibility(View.GONE);
        this.activity.stopTransport.clear();
        this.activity.stopTransport.addAll(transport);
        this.activity.stopAdapter.notifyDataSetChanged();
        this.activity.stopName.setText(name);
        RealmQuery<FavStop> where = this.activity.realm.where(FavStop.class);
        where.equalTo("stopID", id);
        boolean isEmpty = where.findAll().isEmpty();
        if (!isEmpty) {
            this.activity.favStopCheckBox.setChecked(true);
        } else {
            this.activity.favStopCheckBox.setChecked(false);
        }
        if (this.activity.mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            this.activity.mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else if (this.activity.stopTimer != null) {
            this.activity.delFab.animate().y(this.activity.endDelFabAnim);
            this.activity.getFab().animate().y(this.activity.endFabAnim).withEndAction(this::collapsePanel);
        }
    }

    private void collapsePanel() {
        this.activity.mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onError() {
    }
}
