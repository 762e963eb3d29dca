/*
 * Answers each remote-views request with a new ListProvider built on the application context
 * rather than the service.
 */
package com.fenravo.mytransporttracker.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListProvider(this.getApplicationContext());
    }
}
