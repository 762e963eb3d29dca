/*
 * Declares the Retrofit endpoints of the transport web API, each passing a route or stop code as
 * the "code" query parameter except the two parameterless methods. Call methods return a request
 * that the caller executes or enqueues itself, while Observable methods return RxJava streams that
 * send the request when subscribed.
 */
package com.fenravo.mytransporttracker.Interfaces;

import com.fenravo.mytransporttracker.model.StopRK;
import com.fenravo.mytransporttracker.model.TransportLatLng;
import com.fenravo.mytransporttracker.model.TransportListRK;
import com.fenravo.mytransporttracker.model.TransportRK;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface LttInterface {
    @GET("LAD/SM.WebApi/api/stops")
    Call<List<TransportRK>> getStopTransport(@Query("code") String code);
    @GET("LAD/SM.WebApi/api/stops")
    Observable<List<TransportRK>> getStopTransportObservable(@Query("code") String code);
    @GET("LAD/SM.WebApi/api/RouteMonitoring")
    Call<List<TransportRK>> getTransport(@Query("code") String code);
    @GET("LAD/SM.WebApi/api/path")
    Call<List<TransportLatLng>> getTransportPath(@Query("code") String code);
    @GET("LAD/SM.WebApi/api/CompositeRoute")
    Call<List<StopRK>> getTransportStops(@Query("code") String code);
    @GET("LAD/SM.WebApi/api/CompositeRoute")
    Observable<List<StopRK>> getTransportStopsObservable(@Query("code") String code);
    /**
     * Uses the same CompositeRoute path as the stop queries but sends no code, and the response is
     * parsed as a list of routes.
     */
    @GET("LAD/SM.WebApi/api/CompositeRoute")
    Observable<List<TransportListRK>> getTransportList();
    @GET("LAD/SM.WebApi/api/stops")
    Call<List<StopRK>> getAllStops();
}
