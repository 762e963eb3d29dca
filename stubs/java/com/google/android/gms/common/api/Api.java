// Stand-in for Google Play services' Api, written for this project: the real library needs the Google Play
// services app. Only names an API handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
