/*
 * Hands each incoming intent to the shared RetrofitNetworkClass instance to load transport stops,
 * passing this service along, on the IntentService worker thread.
 */
package com.fenravo.mytransporttracker.services;

import android.app.IntentService;
import android.content.Intent;

import com.fenravo.mytransporttracker.RetrofitNetworkClass;

public class TestIntentService extends IntentService {

    public TestIntentService() {
        super("TestIntentService");
    }

    public TestIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RetrofitNetworkClass.getInstance().getTransportStops(TestIntentService.this);
    }
}
