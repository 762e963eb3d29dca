// Stand-in for Google Play services' Result, written for this project: the real library needs the Google
// Play services app.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
