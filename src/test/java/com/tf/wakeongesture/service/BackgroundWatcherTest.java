/*
 * Drives BackgroundWatcher with fake proximity readings, screen states, call states and device
 * admin status, and checks what follows: its notifications, which mode listener it registers, how
 * often a wake lock is taken, whether the keyguard locks, and whether it restarts after being
 * destroyed. Each test sets preferences before calling start(), because the chosen mode and the
 * paused state are read on each start command.
 */
package com.tf.wakeongesture.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.tf.wakeongesture.AppTestCase;
import com.tf.wakeongesture.MainApplication;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.DatabaseLayer;
import com.tf.wakeongesture.common.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundWatcherTest extends AppTestCase {
    private final PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    private final KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void setUp() {
        // Every test needs the sensor except the one that removes it again.
        addProximitySensor(5f);
    }

    private ServiceController<BackgroundWatcher> start() {
        // Creates the service and sends one start command, as the system would. Calling it again
        // in the same test builds a new service, which reads the preferences changed since the
        // last start.
        return Robolectric.buildService(BackgroundWatcher.class).create().startCommand(0, 1);
    }

    private void screenOn(boolean on) {
        shadowOf(powerManager).setIsInteractive(on);
    }

    private void activateDeviceAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminBroadcastReceiver.class));
    }

    /**
     * Counts holds on the most recently created wake lock, and the tests treat each hold as one
     * screen wake.
     */
    private static int timesWoken() {
        return shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld();
    }

    /**
     * Each wave is a near reading followed by a far one, and the series ends on a near reading.
     * For example, waves(2) sends 0, 5, 0, 5, 0, which is three near readings.
     */
    private void waves(int count) {
        for (int i = 0; i < count; i++) {
            read(0f);
            read(5f);
        }
        read(0f);
    }

    private static List<String> actions(Notification notification) {
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = notification.actions[i].title.toString();
        return Arrays.asList(titles);
    }

    /**
     * Turns normal mode off and sets the given mode key directly, so only one mode flag is true.
     */
    private void useMode(String mode) {
        Preferences.saveNormalModeActive(false);
        Preferences.preferences.edit().putBoolean(mode, true).commit();
    }

    @Test
    public void startShowsTheNotificationsAndListensInTheChosenMode() {
        BackgroundWatcher watcher = start().get();
        // Notification 0 is the ongoing status notification, and its actions follow the paused
        // state. Notification 2 is only present while the watcher is not paused.
        assertEquals(List.of("Pause", "Don't show"), actions(notification(0)));
        assertTrue((notification(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification(2) != null);
        assertTrue(shadowOf(sensorManager).hasListener(BackgroundWatcher.normalMode));
        assertTrue(shadowOf(telephonyManager).getListener() != null);

        // Cancelling everything first lets the later null check on notification 2 show that the
        // restart did not post it again.
        MainApplication.notificationManager.cancelAll();
        Preferences.savePaused(true);
        useMode(Preferences.PREF_MULTI_WAVE_MODE);
        // A new start command on the running service replaces the normal mode listener with the
        // multi-wave one and relabels the first action.
        watcher.onStartCommand(null, 0, 2);
        assertEquals(List.of("Start", "Don't show"), actions(notification(0)));
        assertNull(notification(2));
        assertFalse(shadowOf(sensorManager).hasListener(BackgroundWatcher.normalMode));
        assertTrue(shadowOf(sensorManager).hasListener(BackgroundWatcher.multiWaveMode));

        BackgroundWatcher.hideNotification();
        Preferences.saveNotificationEnabled(false);
        // With notifications disabled, a start command does not post notification 0 again.
        watcher.onStartCommand(null, 0, 3);
        assertNull(notification(0));
    }

    @Test
    public void withoutASensorItNotifiesAndStops() {
        shadowOf(sensorManager).removeSensor(sensor);
        // Enabled is set so that the null result at the end shows that a stop caused by the
        // missing sensor does not trigger the restart that destroy otherwise causes.
        Preferences.saveEnabled(true);
        ServiceController<BackgroundWatcher> watcher = start();
        assertEquals(app.getString(R.string.dialog_not_supported_message),
                notification(1).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        watcher.destroy();
        assertNull(nextStartedService());
    }

    @Test
    public void destroyedWhileEnabledItStartsAgain() {
        start().destroy();
        // Destroying the service restarts it only when the watcher is enabled.
        assertNull(nextStartedService());
        Preferences.saveEnabled(true);
        start().destroy();
        assertEquals(BackgroundWatcher.class.getName(), nextStartedService());
    }

    @Test
    public void normalModeWakesTheScreenOnAFarReadingWhenItIsOff() {
        start();
        // The screen starts on, so a far reading wakes nothing. With the screen off, the near
        // reading does not wake it, the far reading after it does, and the static pause flag
        // blocks any further wakes.
        read(5f);
        assertEquals(0, timesWoken());
        screenOn(false);
        read(0f);
        assertEquals(0, timesWoken());
        read(5f);
        assertEquals(1, timesWoken());
        BackgroundWatcher.isPaused = true;
        read(5f);
        assertEquals(1, timesWoken());
    }

    @Test
    public void multiWaveModeWakesOrLocksAfterTheSavedNumberOfWaves() {
        useMode(Preferences.PREF_MULTI_WAVE_MODE);
        // With four waves saved, waves(2) gives three near readings and no wake. The fourth near
        // reading, at the end, wakes the screen.
        Preferences.preferences.edit().putInt(Preferences.PREF_MULTI_WAVE_MODE_NUMBER, 4).commit();
        start();
        screenOn(false);
        waves(2);
        assertEquals(0, timesWoken());
        read(5f);
        read(0f);
        assertEquals(1, timesWoken());

        screenOn(true);
        // With the screen on, the same count locks instead of waking; waves(3) gives four near
        // readings. Without device admin, the failure text is posted as notification 1 and the
        // keyguard stays unlocked.
        waves(3);
        assertEquals(app.getString(R.string.device_admin_failure_toast),
                notification(1).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(keyguardManager.isKeyguardLocked());

        activateDeviceAdmin();
        // After device admin is activated, a new start and the same four near readings lock the
        // screen.
        start();
        waves(3);
        assertTrue(keyguardManager.isKeyguardLocked());
    }

    @Test
    public void multiWaveModeTurnsTheScreenOffThroughSuWhenItMustNotLock() {
        useMode(Preferences.PREF_MULTI_WAVE_MODE);
        Preferences.saveDontLockEnabled(true);
        activateDeviceAdmin();
        start();
        waves(2);
        assertFalse(keyguardManager.isKeyguardLocked());
        boolean suFound = false;
        // The expected result depends on the host: if an executable su is on PATH there is no
        // failure notification, otherwise notification 1 appears.
        for (String folder : System.getenv("PATH").split(File.pathSeparator))
            suFound |= new File(folder, "su").canExecute();
        assertEquals(suFound, notification(1) == null);
    }

    @Test
    public void multiWaveCountResetsAfterTheDelayAndExceptedAppsStopIt() throws Exception {
        useMode(Preferences.PREF_MULTI_WAVE_MODE);
        // Sets a 100 ms delay between waves. The 400 ms sleep between readings is longer than
        // that, and the series does not wake the screen.
        Preferences.preferences.edit().putInt(Preferences.PREF_MULTI_WAVE_MODE_DELAY, 100).commit();
        start();
        screenOn(false);
        read(5f);
        read(5f);
        Thread.sleep(400);
        read(0f);
        assertEquals(0, timesWoken());

        // A running process named after the exception stored below keeps multi-wave mode from
        // waking the screen, even after two waves.
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo();
        foreground.processName = "com.excepted";
        foreground.processState = 2;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(foreground));
        DatabaseLayer.addException("com.excepted", "Excepted");
        start();
        waves(2);
        assertEquals(0, timesWoken());
    }

    @Test
    public void flipCoverModeLocksWhenCoveredHalfASecondAndWakesWhenOpened() throws Exception {
        useMode(Preferences.PREF_FLIP_COVER_MODE);
        start();
        read(0f);
        Thread.sleep(1000);
        // Covering the sensor for a second without device admin takes the watcher's private static
        // wake lock named sleep, which is read here through reflection.
        Field sleep = BackgroundWatcher.class.getDeclaredField("sleep");
        sleep.setAccessible(true);
        assertTrue(((PowerManager.WakeLock) sleep.get(null)).isHeld());

        activateDeviceAdmin();
        start();
        read(0f);
        // A far reading during the wait cancels the lock. A near reading that lasts a full second
        // locks the screen.
        read(5f);
        Thread.sleep(1000);
        assertFalse(keyguardManager.isKeyguardLocked());
        read(0f);
        Thread.sleep(1000);
        assertTrue(keyguardManager.isKeyguardLocked());

        screenOn(false);
        // Opening the cover while the screen is off wakes it once.
        read(5f);
        assertEquals(1, timesWoken());
    }

    @Test
    public void anOffHookCallPausesUntilItEndsWhenThatIsChosen() {
        start();
        screenOn(false);
        // The pause-during-call setting is left at its default. While a call is off hook, far
        // readings do not wake the screen; once the call state is idle they do. After the setting
        // is cleared, an off-hook call no longer blocks the wake.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        read(5f);
        assertEquals(0, timesWoken());
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        read(5f);
        assertEquals(1, timesWoken());

        Preferences.savePauseDuringCallEnabled(false);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        read(5f);
        assertEquals(2, timesWoken());
    }
}
