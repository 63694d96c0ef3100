/*
 * Stand-in for Firebase Analytics, which can't start here without the maker's Firebase project
 * and Google's servers. It has only what the app calls, and writes each event to android.util.Log
 * under the tag "FirebaseAnalytics" so that a run shows it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Only the ITEM_NAME value of params is written, whereas the public logEvent records every
        // parameter in the bundle.
        Log.i("FirebaseAnalytics", name + " " + (params == null ? "" : params.getString(Param.ITEM_NAME)));
    }
}
