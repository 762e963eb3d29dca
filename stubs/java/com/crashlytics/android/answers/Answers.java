// Stand-in for Crashlytics Answers, written for this project: the Answers service is not reachable here.
// Writes each custom event to android.util.Log under the tag "Answers".
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom: " + event);
    }
}
