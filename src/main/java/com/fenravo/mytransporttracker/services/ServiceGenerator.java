/*
 * Builds Retrofit clients for the app's web API. Each client uses a response converter that
 * unwraps the server's string-wrapped JSON and posts callbacks to the main thread. Every
 * createService call makes a new Gson, Handler and Retrofit, so a caller that keeps the returned
 * service avoids repeating that setup.
 */
package com.fenravo.mytransporttracker.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * Makes the Retrofit clients of the SimpleRIDE web API. The server answers each list as a JSON
 * string holding the JSON array, which is unwrapped before Gson maps it.
 */
public class ServiceGenerator {
    /**
     * The server's address, set with the system property "ltt.server".
     */
    public static String apiBaseUrl() {
        // The built-in address is used whenever the property is unset.
        return System.getProperty("ltt.server", "http://203.0.113.10:13541/SimpleRIDE/");
    }

    public static <S> S createService(Class<S> serviceClass) {
        final Gson gson = new Gson();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // The callbackExecutor below posts Call callbacks to the main looper, so code in those
        // callbacks can touch views.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiBaseUrl())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
                        return new Converter<ResponseBody, Object>() {
                            @Override
                            public Object convert(ResponseBody body) throws IOException {
                                // body.string() reads and consumes the whole body, so it can be
                                // parsed only once.
                                JsonElement json = JsonParser.parseString(body.string());
                                // Unwraps one level of string quoting. For example, a body of
                                // "\"[1,2]\"" first parses to the string [1,2], then to the array.
                                // A body that is already an array or object skips the second
                                // parse.
                                if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                                    json = JsonParser.parseString(json.getAsString());
                                }
                                // Gson maps the element to whatever type the Retrofit method
                                // declares, generic lists included.
                                return gson.fromJson(json, type);
                            }
                        };
                    }
                })
                .callbackExecutor(mainThread::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
