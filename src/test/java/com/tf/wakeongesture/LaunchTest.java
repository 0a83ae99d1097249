/*
 * Launches the app as a launcher would and checks where SplashActivity sends the user: to the
 * sensor test until that test is marked complete, then to the main screen.
 */
package com.tf.wakeongesture;

import android.app.Activity;
import android.content.Intent;

import com.tf.wakeongesture.common.Preferences;
import com.tf.wakeongesture.view.MainActivity;
import com.tf.wakeongesture.view.SplashActivity;
import com.tf.wakeongesture.view.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a launcher opens SplashActivity on a phone with a proximity sensor.
 */
public class LaunchTest extends AppTestCase {
    private String launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.tf.wakeongesture");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The activity that SplashActivity starts is also built and set up, so the test fails if
        // that screen cannot start.
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        System.out.println("SplashActivity opened " + next.getComponent().getShortClassName());
        return next.getComponent().getClassName();
    }

    @Test
    public void opensTheSensorTestUntilItIsCompleteThenTheMainScreen() throws Exception {
        addProximitySensor(5f);

        assertEquals(TestActivity.class.getName(), launch());
        // Marking the test complete is the only change between the two launches, and it changes
        // the target.
        Preferences.setTestComplete(true);
        assertEquals(MainActivity.class.getName(), launch());
    }
}
