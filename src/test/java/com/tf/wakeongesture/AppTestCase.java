/*
 * Gives every Robolectric test in the app one simulated phone: the shared application and its
 * sensor manager, an optional proximity sensor, and helpers that feed proximity readings, run
 * queued main-thread work, and read back started services, dialogs, notifications and logged
 * events. A subclass calls addProximitySensor before read, because the event is built from the
 * sensor field, which starts out null.
 */
package com.tf.wakeongesture;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone for the tests: the app and, where a test adds it, a proximity sensor.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    protected Sensor sensor;

    /**
     * The tests treat 5 as a far reading and 0 as a near one, so the range they pass is usually 5.
     */
    protected void addProximitySensor(float maximumRange) {
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(maximumRange);
        shadowOf(sensorManager).addSensor(sensor);
    }

    private SensorEvent event;

    // As on a phone, one event object per sensor carries each new reading.
    protected void read(float distance) {
        // The event is built on the first reading and then reused. JUnit makes a new test instance
        // for each test, so each test starts with no event.
        if (event == null)
            event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{distance}).build();
        event.values[0] = distance;
        shadowOf(sensorManager).sendSensorEventToListeners(event);
    }

    /**
     * Runs tasks posted to the main looper up to the given time, so the effects of clicks and
     * broadcasts are visible to the assertions that follow.
     */
    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Each call takes one start off Robolectric's queue of started services and returns null
        // when the queue is empty.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static void click(int dialogButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
        // Button handlers may post work, so the looper runs right after the click.
        idle(0);
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Compares against the whole message that MainApplication.sendEvent logs, which has the form
     * "category: action".
     */
    protected static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainApplication"))
            if (item.msg.equals(event))
                return true;
        return false;
    }
}
