/*
 * Runs the reminder job by copying five values from its persisted extras into an Intent and
 * starting MyTestService with it. The job does no network work itself and reports success as soon
 * as the service is started.
 */
package com.fenravo.mytransporttracker.services;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;

/**
 * The periodic "job_demo" job MyService schedules: each run hands the reminder's extras to
 * MyTestService, which checks the stop's arrivals.
 */
public class DemoJob extends Job {
    public static final String TAG = "job_demo";

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        PersistableBundleCompat extras = params.getExtras();
        Intent i = new Intent(getContext(), MyTestService.class);
        // A missing key yields -1 for the int extras and null for the string extras, and the
        // service receives those values.
        i.putExtra("RouteId", extras.getInt("RouteId", -1));
        i.putExtra("StopCode", extras.getString("StopCode", null));
        i.putExtra("Type", extras.getString("Type", null));
        i.putExtra("StopName", extras.getString("StopName", null));
        i.putExtra("minutes", extras.getInt("minutes", -1));
        getContext().startService(i);
        return Result.SUCCESS;
    }
}
