/*
 * Stores the application context statically in onCreate, so getAppContext returns null until that
 * has run.
 */
package eu.garvivik.flashlight;

import android.app.Application;
import android.content.Context;

public class FlashlightApp extends Application {

    private static Context appContext;

    public static Context getAppContext(){
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
