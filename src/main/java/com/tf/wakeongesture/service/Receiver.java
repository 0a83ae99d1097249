/*
 * Handles boot completion and the notification's three buttons, writing BackgroundWatcher's static
 * pause flag and persisting it so a restarted service reloads it.
 */
package com.tf.wakeongesture.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tf.wakeongesture.MainApplication;
import com.tf.wakeongesture.common.Constants;
import com.tf.wakeongesture.common.Preferences;
import com.tf.wakeongesture.view.MainActivity;

public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {

        // After boot the service is started only if the feature was left enabled.
        if (i.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Start service again if it was enabled before poweroff/reboot
            if (Preferences.isEnabled())
                context.startService(new Intent(MainApplication.context, BackgroundWatcher.class));
        } else if (i.getAction().equals(Constants.ACTION_PAUSE_SERVICE)) {
            // Saved so onStartCommand restores it; the notification is rebuilt to show the
            // opposite button.
            BackgroundWatcher.isPaused = true;
            Preferences.savePaused(BackgroundWatcher.isPaused);
            BackgroundWatcher.showNotification(MainApplication.context);//to change text
        } else if (i.getAction().equals(Constants.ACTION_START_SERVICE)) {
            BackgroundWatcher.isPaused = false;
            Preferences.savePaused(BackgroundWatcher.isPaused);
            BackgroundWatcher.showNotification(MainApplication.context);//to change text
        } else if (i.getAction().equals(Constants.ACTION_DONT_SHOW_NOTIFICATION)) {
            // Keeps the settings screen's checkbox in step when MainActivity has a context set.
            if (MainActivity.context != null)
                MainActivity.chkNotification.setChecked(false);
            
            // Persisted so later starts of the service skip showNotification.
            Preferences.saveNotificationEnabled(false);
            // This clears only the ongoing notification; error and what's-new notices stay.
            BackgroundWatcher.hideNotification();
        }
    }
}
