// Stand-in for Google Play services' ResultCallback, written for this project: the real library needs the
// Google Play services app.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
