// Stand-in for Google Play services' Status, written for this project: the real library needs the Google
// Play services app. Holds a status code; there is never a resolution to start.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Nothing to resolve: no settings dialog exists without Google Play services.
    }
}
