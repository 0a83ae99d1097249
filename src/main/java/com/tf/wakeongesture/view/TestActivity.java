/*
 * Runs a timed proximity-sensor check before the main screen is used: the user must first cover
 * the sensor and then uncover it. onCreate reads a per-sensor threshold, registers the near
 * listener and starts a countdown. The near listener hands off to the far listener through the
 * main-thread handler, and the far listener leads to a pass. A countdown reaching zero ends the
 * test as failed, after which a button lets the user go on anyway or quit.
 * tearDownTestingEnvironment is shared by both outcomes and onDestroy, and stops the timer, both
 * listeners and any pending handler step.
 */
package com.tf.wakeongesture.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tf.wakeongesture.MainApplication;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.Preferences;

import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends AppCompatActivity {

    /**
     * Static and read by the static isHandNear and isHandFar; the 50 is replaced in onCreate by
     * the threshold stored for the device's proximity sensor before any reading is compared.
     */
    private static float sensorThreshold = 50f;
    private SensorManager sensorManager;
    private Sensor sensor;
    private View testProgress;
    private View testPass;
    private View testFail;
    private TextView lblTestInstruction;
    private TextView lblTestCounter;
    private Button btnContinueAtRisk;
    private Handler handler;
    private Timer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        testProgress = findViewById(R.id.test_progress);
        testPass = findViewById(R.id.test_pass);
        testFail = findViewById(R.id.test_fail);
        lblTestInstruction = (TextView) findViewById(R.id.lbl_test_instruction);
        lblTestCounter = (TextView) findViewById(R.id.lbl_test_counter);
        btnContinueAtRisk = (Button) findViewById(R.id.btn_continue_at_own_risk);

        Preferences.saveEnabled(false);
        // The fail background starts fully transparent; only setTestFailed makes it opaque.
        testFail.getBackground().setAlpha(0);
        // Bound to the main looper so the delayed step changes run on the UI thread, and so
        // tearDownTestingEnvironment can drop them all with one call.
        handler = new Handler(Looper.getMainLooper());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Without a proximity sensor no test runs and no timer is created, which is why onDestroy
        // checks countDownTimer for null before tearing down.
        if (sensor == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_not_supported_title)
                    .setMessage(R.string.dialog_not_supported_message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Cancelling the dialog ends the whole process rather than just this
                            // screen.
                            System.exit(0);
                        }
                    })
                    .show();
            MainApplication.sendEvent("test", "no proximity sensor");
        } else {
            sensorThreshold = Preferences.getSensorThreshold(sensor);
            setupNearTest();

            // Counts down once per second; the test fails when it reaches zero
            countDownTimer = new Timer();
            // Timer runs its task on its own background thread, so the view update is posted with
            // runOnUiThread.
            countDownTimer.schedule(new TimerTask() {
                // Decremented before display: the first run at delay 0 shows 299, and 0 is shown
                // on the run about 299 seconds later, which fails the test.
                public int count = 300;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblTestCounter.setText(String.format(getString(R.string.test_counter), --count));
                            if (count == 0) {
                                setTestFailed();
                            }
                        }
                    });
                }
            }, 0, 1000);
        }

        btnContinueAtRisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(TestActivity.this)
                        .setTitle(R.string.continue_at_your_own_risk)
                        .setMessage(getString(R.string.test_fail_continue_warning))
                        .setPositiveButton(getString(R.string.continue_using), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Marks the test complete despite the failure, as
                                // setTestSuccessful does on a pass.
                                startMainActivity();
                                Preferences.setTestComplete(true);
                                MainApplication.sendEvent("test", "continued on failure");
                            }
                        })
                        .setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                // Quit leaves through the normal back handling, which finishes
                                // this activity.
                                TestActivity.this.onBackPressed();
                                MainApplication.sendEvent("test", "quit on failure");
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaving or rotating mid-test releases the countdown, the listeners and the pending step.
        if (countDownTimer != null)
            tearDownTestingEnvironment();
        super.onDestroy();
    }

    /**
     * First step: waits for a reading below the threshold before the far step is set up.
     */
    private void setupNearTest() {
        lblTestInstruction.setText(R.string.test_instruction_near);
        sensorManager.registerListener(testProximityNearListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        MainApplication.sendEvent("test", "test step one");
    }

    private void setupFarTest() {
        lblTestInstruction.setText(R.string.test_instruction_far);
        sensorManager.registerListener(testProximityFarListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        MainApplication.sendEvent("test", "test step two");
    }

    /**
     * Tears down first so the countdown cannot fail the test after it passed; the handler post
     * comes after teardown so teardown does not remove it, leaving a one-second view of the result
     * before the main screen opens.
     */
    private void setTestSuccessful() {
        tearDownTestingEnvironment();

        lblTestInstruction.setText(R.string.test_passed);
        testPass.getBackground().setAlpha(255);
        testFail.getBackground().setAlpha(0);
        Preferences.setTestComplete(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, 1000);
        MainApplication.sendEvent("test", "test pass");
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps this screen out of the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void setTestFailed() {
        // Called from the countdown on the UI thread; stopping both listeners here means a late
        // reading cannot move on to the next step or to a pass.
        tearDownTestingEnvironment();

        lblTestInstruction.setText(R.string.test_failed);
        testPass.getBackground().setAlpha(0);
        testFail.getBackground().setAlpha(255);
        Preferences.setTestComplete(false);
        btnContinueAtRisk.setVisibility(View.VISIBLE);
        MainApplication.sendEvent("test", "test fail");
    }

    private void tearDownTestingEnvironment() {
        // Both listeners are unregistered because either step may be the active one when the test
        // ends, and a step still waiting on the handler is dropped.
        countDownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        sensorManager.unregisterListener(testProximityNearListener);
        sensorManager.unregisterListener(testProximityFarListener);
        lblTestCounter.setVisibility(View.GONE);
    }


    private SensorEventListener testProximityNearListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            // The pass background grows more opaque as the hand gets closer
            testPass.getBackground().setAlpha(255 - (int) (event.values[0] / (sensorThreshold * 2) * 255));
            if (isHandNear(event)) {
                // Unregistered at once so further readings during the 500 ms pause do not post the
                // far step again.
                sensorManager.unregisterListener(this);
                lblTestInstruction.setText(R.string.test_success);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupFarTest();
                    }
                }, 500);
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

        }
    };

    private SensorEventListener testProximityFarListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            // The pass background grows more opaque as the hand moves away
            testPass.getBackground().setAlpha((int) (event.values[0] / (sensorThreshold * 2) * 255));
            if (isHandFar(event)) {
                // Unregistered at once so only one pass is posted during the 500 ms pause.
                sensorManager.unregisterListener(this);
                lblTestInstruction.setText(R.string.test_success);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTestSuccessful();
                    }
                }, 500);
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    };

    /**
     * Strictly greater, so a reading exactly equal to the threshold does not complete the far
     * step.
     */
    private static boolean isHandFar(final SensorEvent event) {
        return event.values[0] > sensorThreshold;
    }

    /**
     * Strictly less, so a reading exactly equal to the threshold does not complete the near step
     * either.
     */
    private static boolean isHandNear(final SensorEvent event) {
        return event.values[0] < sensorThreshold;
    }
}
