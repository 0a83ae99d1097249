/*
 * Watches the proximity sensor from a sticky background service and wakes, locks or blanks the
 * screen according to the gesture mode stored in Preferences. onStartCommand fetches system
 * services and wake locks, loads the pause flag and the exception packages, then registers at most
 * one of three sensor listeners plus a call-state listener. onDestroy releases the locks,
 * unregisters everything and starts the service again while the feature is enabled and a sensor
 * exists. Every field is static, so the listeners, the Receiver and the shared Timer thread all
 * read and write the same state; multi wave mode counts far readings in waveCount, which a Timer
 * task clears after waveResetTime milliseconds.
 */
package com.tf.wakeongesture.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tf.wakeongesture.MainApplication;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.Constants;
import com.tf.wakeongesture.common.DatabaseLayer;
import com.tf.wakeongesture.common.Preferences;
import com.tf.wakeongesture.model.ApplicationException;
import com.tf.wakeongesture.view.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("Wakelock")
public class BackgroundWatcher extends Service {

    /**
     * Held statically so the static listeners can reach them; they stay null until the first
     * onStartCommand, which is why unregisterAllListeners and onDestroy check for null.
     */
    private static DevicePolicyManager devicePolicyManager;
    private static SensorManager sensorManager;
    private static PowerManager powerManager;
    /**
     * Acquired by wakeDevice to turn the screen on; never released by the listeners, only by
     * onDestroy or a restart.
     */
    private static PowerManager.WakeLock wake;
    /**
     * Proximity screen-off lock taken by flip cover mode when no device admin is active;
     * wakeDevice drops it before waking.
     */
    private static PowerManager.WakeLock sleep;
    private static TelephonyManager telephonyManager;
    private static ArrayList<ApplicationException> applicationExceptions;
    /**
     * Public so the Receiver can flip it; every listener reads it on each event, and the
     * call-state listener can overwrite it.
     */
    public static boolean isPaused;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Order matters: the wake locks need powerManager from the first call, and the placeholder
        // task must exist before any cancelWaveCountResetTimer call touches resetCount.
        initializeSystemServices();
        initializeWakeLocks();
        initializeFakeTimerTaskForFirstCancel();

        // Reloaded on every start, so a service restarted by the system picks up the persisted
        // pause flag and exception list.
        isPaused = Preferences.isPaused();
        applicationExceptions = DatabaseLayer.getAllExceptions();

        // showNotification reads isPaused to choose its button, so it has to run after the flag is
        // loaded above.
        if (Preferences.isNotificationEnabled())
            showNotification(MainApplication.context);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor an error is shown and the service stops; onDestroy then finds
        // no sensor and does not restart it.
        if (sensor == null) {
            showErrorNotification(MainApplication.context, R.string.dialog_not_supported_message);
            stopSelf();
        } else {
            // Recorded on every start; multi wave and flip cover modes check it before locking.
            MainApplication.isDeviceAdminAvailable = devicePolicyManager.isAdminActive(
                    new ComponentName(getApplicationContext(), DeviceAdminBroadcastReceiver.class));

            // Loaded before the listener is registered, so the first event already uses the user's
            // settings; the threshold depends on the sensor found above.
            numberOfWaves = Preferences.getNumberOfWaves();
            waveResetTime = Preferences.getWaveResetTime();
            sensorThreshold = Preferences.getSensorThreshold(sensor);

            setUpSensorListener(sensor);

            try {
                // The what's-new notice appears once per version code; the stored code is updated
                // only after it is posted, so an exception here leaves it to appear on a later
                // start.
                int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                if (Preferences.getAppVersion() != code) {
                    Intent myIntent = new Intent(this, MainActivity.class);
                    // Request code and notification id 2 keep this notice apart from the ongoing
                    // notification (id 0) and the error notice (id 1).
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManagerCompat.from(MainApplication.context).notify(2, new NotificationCompat.Builder(
                            MainApplication.context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Wake On Gesture: What's new?")
                            .setContentText("Introducing in-app billing to purchase the pro key!")
                            .setTicker("Introducing in-app billing to purchase the pro key!")
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVibrate(new long[]{200, 100, 200})
                            .build());
                    Preferences.setAppVersion(code);
                }
            } catch (Exception e) {
                // A failure only loses the what's-new notice; the sensor listener is already
                // registered by then.
                e.printStackTrace();
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, which reruns
        // onStartCommand.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Both locks are released so the service holds no screen state after it stops.
        if (sleep != null)
            sleep.release();
        if (wake != null)
            wake.release();

        // The ongoing notification is removed here; a restarted service shows it again in
        // onStartCommand if it is enabled.
        unregisterAllListeners();
        hideNotification();

        // If the service was not deliberately stopped, we restart it again,
        // that is only saved on the preferences. Without a sensor it stopped itself, so it stays
        // stopped.
        if (Preferences.isEnabled() && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            // Restart Service, if it was not stopped by user.
            startService(new Intent(this, BackgroundWatcher.class));
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void initializeSystemServices() {

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    }

    /**
     * Picks one mode in the order normal, multi wave, flip cover; if none is active, only the
     * call-state listener is registered. Unregistering first keeps repeated starts from stacking
     * listeners.
     */
    private void setUpSensorListener(Sensor sensor) {

        unregisterAllListeners();

        if (Preferences.isNormalModeActive())
            sensorManager.registerListener(normalMode, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        else if (Preferences.isMultiWaveModeActive())
            sensorManager.registerListener(multiWaveMode, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        else if (Preferences.isFlipCoverModeActive())
            sensorManager.registerListener(flipCoverMode, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Registered in every mode, so pause-during-call works whichever gesture mode is chosen.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void initializeWakeLocks() {
        // A start while the service runs replaces the locks, so the old ones are released first.
        if (sleep != null)
            sleep.release();
        if (wake != null)
            wake.release();
        sleep = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getString(R.string.app_name));
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on rather than only keep
        // it on.
        wake = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));

        // Without reference counting one release undoes any number of acquires, so the listeners
        // can acquire repeatedly without matching releases.
        sleep.setReferenceCounted(false);
        wake.setReferenceCounted(false);
    }

    private void initializeFakeTimerTaskForFirstCancel() {

        // Never scheduled; it exists only so the first cancelWaveCountResetTimer has a task to
        // cancel.
        resetCount = new TimerTask() {
            @Override
            public void run() {
            }
        };
    }


    // A cancelled TimerTask cannot be rescheduled, so a fresh one is created after each cancel.
    private static TimerTask resetCount;
    /**
     * Cancels any pending reset and schedules a fresh one, so the count clears waveResetTime after
     * the latest wave: with 1500 ms, waves at 0 and 1000 ms clear at 2500 ms.
     */
    private static void resetWaveCountWithTimer() {

        cancelWaveCountResetTimer();
        // resetCount was just replaced by an unscheduled task; a Timer throws
        // IllegalStateException when handed a task that is already scheduled or cancelled.
        onOffModeTimer.schedule(resetCount, waveResetTime);
    }

    private static void cancelWaveCountResetTimer() {

        // The replacement stays unscheduled until the next resetWaveCountWithTimer call.
        resetCount.cancel();
        resetCount = new TimerTask() {
            @Override
            public void run() {
                waveCount = 0;
            }
        };
    }

    /**
     * All three mode listeners are removed, so whichever one setUpSensorListener registered is
     * covered.
     */
    public static void unregisterAllListeners() {

        if (sensorManager != null) {
            sensorManager.unregisterListener(normalMode);
            sensorManager.unregisterListener(multiWaveMode);
            sensorManager.unregisterListener(flipCoverMode);
        }

        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private static void wakeDevice() {

        // A proximity lock left by flip cover mode is dropped before the full wake lock is taken.
        if (sleep.isHeld())
            sleep.release();

        wake.acquire(0);
    }

    private static void lockDevice() {
        // Callers reach this only after seeing isDeviceAdminAvailable set to true.
        devicePolicyManager.lockNow();
    }

    private static void turnScreenOff() {

        try {
            // Needs root. Only a failure to start the process reaches the catch; the command's own
            // result is not checked, and its streams are closed at once.
            String[] cmd = new String[]{"su", "-c", "input keyevent 26"};
            // run the command
            Process process = Runtime.getRuntime().exec(cmd);
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (Exception e) {
            // The error notification has a fixed id, so repeated failures replace one another
            // instead of stacking.
            showErrorNotification(MainApplication.context, R.string.no_root_message);
            e.printStackTrace();
        }
    }

    private static void sleepDevice() {
        sleep.acquire();
    }

    private static boolean isScreenOff() {
        return !isScreenOn();
    }

    private static boolean isScreenOn() {

        if (powerManager.isScreenOn())
            return true;
        else
            return false;
    }

    /**
     * A reading equal to sensorThreshold is neither far nor near: with threshold 50, a reading of
     * 50 makes normal mode do nothing, while multi wave mode handles it in its near branch.
     */
    private static boolean isHandFar(SensorEvent event) {
        return (event.values[0] > sensorThreshold);
    }

    private static boolean isHandNear(SensorEvent event) {
        return (event.values[0] < sensorThreshold);
    }


    /**
     * Show notification to prevent service from killing by system.
     *
     * @param context where to show the notification.
     */
    @SuppressLint("InlinedApi")
    public static void showNotification(Context context) {

        // Rebuilt from scratch on each call; posting under the same id replaces the old one, which
        // is how the Receiver swaps the button after a pause or start.
        android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        Intent myIntent = new Intent(context, Receiver.class);
        PendingIntent pendingIntent;

        // Tapping the notification does the same as its main button: pause while running, start
        // while paused.
        if (!isPaused) {
            myIntent.setAction(Constants.ACTION_PAUSE_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(android.R.drawable.ic_media_pause, "Pause", pendingIntent);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setContentText(context.getString(R.string.notificatoin_pause_content_text));
        } else {
            myIntent.setAction(Constants.ACTION_START_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(android.R.drawable.ic_media_play, "Start", pendingIntent);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setContentText(context.getString(R.string.notificatoin_start_content_text));
        }


        myIntent = new Intent(context, Receiver.class);
        myIntent.setAction(Constants.ACTION_DONT_SHOW_NOTIFICATION);
        pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(android.R.drawable.ic_delete, "Don't show", pendingIntent);

        // Id 0 is the one hideNotification cancels.
        MainApplication.notificationManager.notify(0, mBuilder.build());
    }

    public static void hideNotification() {
        // Only the ongoing notification; the error and what's-new notifications stay.
        MainApplication.notificationManager.cancel(0);
    }

    /**
     * Returns true when a package from the exception list is running; on Lollipop and later it
     * scans running processes, on older releases only the top task. Matching is by substring, so a
     * listed package also matches a process name that contains it, such as one with a suffix. Any
     * exception in either path makes it return false.
     */
    private static boolean isExceptionRunning() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager manager = (ActivityManager) MainApplication.context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            try {
                Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                for (ActivityManager.RunningAppProcessInfo process : procList) {
                    // The hidden processState field is read by reflection, and only processes
                    // where it equals 2 are compared against the list.
                    if (processStateField.getInt(process) == 2) {
                        for (ApplicationException appEx : applicationExceptions)
                            if (process.processName.contains(appEx.getPackageName()))
                                return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityManager activityManager = (ActivityManager) MainApplication.context.getSystemService(ACTIVITY_SERVICE);
            // Only the single topmost task is requested, so only the app in front counts.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            try {
                for (ActivityManager.RunningTaskInfo runningTask : runningTasks) {
                    for (ApplicationException appEx : applicationExceptions)
                        if (runningTask.topActivity.getPackageName().contains(appEx.getPackageName()))
                            return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posted with high priority and vibration under id 1; tapping it opens MainActivity.
     */
    private static void showErrorNotification(Context context, int error) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        mgr.notify(1, new android.support.v4.app.NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(error))
                .setTicker(context.getString(error))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{200, 100, 200})
                .build());
    }


    /**
     * Shared by the sensor callback and the Timer thread; the three defaults below are overwritten
     * from Preferences in onStartCommand.
     */
    private static int waveCount = 0;
    private static int numberOfWaves = 0;
    private static int waveResetTime = 1500;
    private static float sensorThreshold = 50;
    /**
     * One shared Timer thread runs the reset tasks and flip cover's delayed check, so waveCount
     * is written from both this thread and the sensor callback thread.
     */
    private static Timer onOffModeTimer = new Timer();

    /**
     * Listens to the proximity sensor when application is running in Normal Mode
     */
    static SensorEventListener normalMode = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!isPaused && isHandFar(event) && isScreenOff())
                wakeDevice();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Listens to the proximity sensor when application is running in Multi Wave Mode
     */
    static SensorEventListener multiWaveMode = new SensorEventListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Checked on every event; while a listed app runs, readings neither count waves nor
            // act.
            if (!isPaused && !isExceptionRunning()) {
                if (isHandFar(event)) {
                    // Worked example with numberOfWaves = 3: two far readings raise waveCount to
                    // 2, which is above 1. The next near reading below then wakes or locks, and
                    // the far reading after that clears the count. Every far reading that does not
                    // finish the gesture restarts the waveResetTime countdown.
                    if (waveCount > numberOfWaves - 2) {//Which means, the last wave is detected
                        cancelWaveCountResetTimer();
                        waveCount = 0;
                    } else {
                        waveCount++;
                        resetWaveCountWithTimer();
                    }
                } else {
                    // Near readings never change the count. With numberOfWaves = 1 the test is 0 >
                    // -1, so every near reading acts at once and each far reading leaves the count
                    // at 0.
                    if (waveCount > numberOfWaves - 2) {
                        // A screen that is off is woken; one that is on is blanked through root or
                        // locked, and without device admin neither happens and an error notice is
                        // shown instead.
                        if (isScreenOff()) {
                            wakeDevice();
                        } else if(MainApplication.isDeviceAdminAvailable) {
                            if (Preferences.isDontLockEnabled())
                                turnScreenOff();
                            else
                                lockDevice();
                        } else {
                            showErrorNotification(MainApplication.context, R.string.device_admin_failure_toast);
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Listens to the proximity sensor when application is running in Flip Cover Mode
     */
    static SensorEventListener flipCoverMode = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            if (!isPaused && !isExceptionRunning()) {
                // The delayed task runs on the shared Timer thread and repeats both checks on the
                // captured event, so a screen turned on or off in the meantime stops the action.
                if (isScreenOn() && isHandNear(event)) {

                    //Waits for half a second to confirm that it's not a wrong trigger
                    onOffModeTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            if (isScreenOn() && isHandNear(event)) {
                                if (MainApplication.isDeviceAdminAvailable) {
                                    if (Preferences.isDontLockEnabled())
                                        turnScreenOff();
                                    else
                                        lockDevice();
                                } else {
                                    // Without device admin the proximity lock is taken instead; it
                                    // stays held until wakeDevice or onDestroy releases it.
                                    sleepDevice();
                                }
                            }
                        }
                    }, 500);

                } else if (isScreenOff() && isHandFar(event))
                    wakeDevice();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // Create a new PhoneStateListener
    private static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // With the preference off, call states are ignored. With it on, off-hook pauses, and
            // any other state falls back to the persisted pause, so a pause set by the user
            // outlasts the end of a call.
            if (Preferences.isPauseDuringCallEnabled()) {
                isPaused = (state == TelephonyManager.CALL_STATE_OFFHOOK) ||
                        Preferences.isPaused();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
