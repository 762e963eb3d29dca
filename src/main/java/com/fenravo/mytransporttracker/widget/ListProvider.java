/*
 * Supplies the rows of the widget's list from the static Utils.listItemList. The list is read
 * directly on every count and row request, with no copy kept here. Each row shows route number,
 * end stop and time, and carries its route id for the click. The lifecycle callbacks are empty, so
 * new rows appear only through changes to listItemList itself.
 */
package com.fenravo.mytransporttracker.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fenravo.mytransporttracker.R;
import com.fenravo.mytransporttracker.utils.Utils;

/**
 * The widget's arrival rows, read from Utils.listItemList. A row tap opens the app on its route.
 */
public class ListProvider implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;

    public ListProvider(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return Utils.listItemList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        ListItem item = Utils.listItemList.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_row);
        row.setTextViewText(R.id.widget_route, item.number);
        row.setTextViewText(R.id.widget_end_stop, item.endStop);
        row.setTextViewText(R.id.widget_time, item.time);
        // Filled into the list's template intent, which opens MainActivity.
        Intent fillIn = new Intent();
        fillIn.putExtra("RouteId", item.id);
        // Fill-in extras are merged into the template PendingIntent set on the list, so the route
        // id is the only part that differs from row to row.
        row.setOnClickFillInIntent(R.id.widget_row, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null asks the widget host to use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and hasStableIds is false, so the host cannot follow a row across
        // changes to the list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
