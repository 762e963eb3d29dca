package com.fenravo.mytransporttracker;

import android.app.Application;
import android.content.Context;

import com.evernote.android.job.JobManager;
import com.fenravo.mytransporttracker.services.DemoJobCreator;

import io.realm.RealmConfiguration;

/**
 * Holds the Realm configuration and the application context for code that has no activity, and
 * registers the reminder job with the JobManager.
 */
public class LTTApplication extends Application {
    private static RealmConfiguration mRealmConfig;
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mRealmConfig = new RealmConfiguration.Builder().name("ltt.realm").build();
        JobManager.create(this).addJobCreator(new DemoJobCreator());
    }

    public static RealmConfiguration getmRealmConfig() {
        return mRealmConfig;
    }

    public static Context getmContext() {
        return mContext;
    }
}
