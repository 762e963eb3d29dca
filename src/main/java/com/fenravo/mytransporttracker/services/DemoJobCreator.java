package com.fenravo.mytransporttracker.services;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Makes the jobs the JobManager asks for by tag.
 */
public class DemoJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        return DemoJob.TAG.equals(tag) ? new DemoJob() : null;
    }
}
