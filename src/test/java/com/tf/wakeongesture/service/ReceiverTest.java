/*
 * Checks the app's two broadcast entry points. The action buttons on the watcher's notification 0
 * pause the watcher, start it again or hide the notification. The boot broadcast starts the
 * watcher only when it was saved as enabled.
 */
package com.tf.wakeongesture.service;

import android.content.Intent;
import android.widget.CheckBox;

import com.tf.wakeongesture.AppTestCase;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.Preferences;
import com.tf.wakeongesture.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReceiverTest extends AppTestCase {
    /**
     * Sends the pending intent of every button with that title, then runs the looper so that the
     * receiver's effects show up.
     */
    private void tap(String action) throws Exception {
        for (android.app.Notification.Action button : notification(0).actions)
            if (button.title.toString().equals(action))
                button.actionIntent.send();
        idle(0);
    }

    @Test
    public void theNotificationPausesStartsAndHidesItself() throws Exception {
        addProximitySensor(5f);
        // The main screen is open so the test can check that hiding the notification also unchecks
        // its notification box.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(BackgroundWatcher.class).create().startCommand(0, 1);

        tap("Pause");
        assertTrue(Preferences.isPaused());
        // The first action's title switches between Pause and Start to follow the paused state.
        assertEquals("Start", notification(0).actions[0].title);
        tap("Start");
        assertFalse(Preferences.isPaused());
        assertEquals("Pause", notification(0).actions[0].title);

        tap("Don't show");
        assertFalse(Preferences.isNotificationEnabled());
        assertNull(notification(0));
        assertFalse(((CheckBox) activity.findViewById(R.id.chkNotification)).isChecked());
    }

    @Test
    public void bootStartsTheWatcherOnlyWhenItWasEnabled() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(nextStartedService());

        Preferences.saveEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(BackgroundWatcher.class.getName(), nextStartedService());
    }
}
