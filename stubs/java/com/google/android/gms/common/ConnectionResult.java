// Stand-in for Google Play services' ConnectionResult, written for this project: the real library needs the
// Google Play services app. The stand-in client never fails to connect, so this only names the type.
package com.google.android.gms.common;

public class ConnectionResult {
}
