package com.tf.wakeongesture;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.tf.wakeongesture.common.DatabaseLayer;
import com.tf.wakeongesture.common.Preferences;

public class MainApplication extends Application {
    public static Context context;
    public static NotificationManagerCompat notificationManager;
    /**
     * Set by BackgroundWatcher on every start; the sensor listeners read it before locking.
     */
    public static boolean isDeviceAdminAvailable;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        notificationManager = NotificationManagerCompat.from(context);

        Preferences.initialize(context);
        DatabaseLayer.initialize(context);
    }

    /**
     * There is no analytics service, so events are written to the log.
     */
    public static void sendEvent(String category, String action) {
        Log.i("MainApplication", category + ": " + action);
    }
}
