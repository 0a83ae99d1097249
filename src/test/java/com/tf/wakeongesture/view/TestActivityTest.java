/*
 * Robolectric tests drive TestActivity's proximity-sensor check: a near then a far reading passes
 * and opens MainActivity, readings at the threshold change neither step, the five-minute countdown
 * fails into a continue-or-quit dialog, destroying the activity drops its sensor listener, and a
 * device without the sensor shows the not-supported dialog. Readings come in through read, and
 * delayed steps run only when idle advances the main looper. The countdown runs on a
 * java.util.Timer thread, so those tests sleep in real time before draining the looper.
 */
package com.tf.wakeongesture.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.tf.wakeongesture.AppTestCase;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TestActivityTest extends AppTestCase {
    /**
     * Holds the activity from the latest start call; text and alpha read views from it, so start
     * must run first.
     */
    private TestActivity activity;

    private TestActivity start() {
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The pass and fail marks show their state through their background alpha, 255 when fully
     * shown and 0 when hidden.
     */
    private int alpha(int id) {
        return activity.findViewById(id).getBackground().getAlpha();
    }

    @Test
    public void passesOnANearThenAFarReadingAndOpensTheMainScreen() {
        addProximitySensor(5f);
        Preferences.saveEnabled(true);
        start();
        // Starting the test clears the enabled flag that was saved just before.
        assertFalse(Preferences.isEnabled());
        assertEquals(activity.getString(R.string.test_instruction_near), text(R.id.lbl_test_instruction));

        read(0f);
        assertEquals(activity.getString(R.string.test_success), text(R.id.lbl_test_instruction));
        // The switch from the success text to the far instruction is delayed, so it only appears
        // after the looper advances by 500 ms.
        idle(500);
        assertEquals(activity.getString(R.string.test_instruction_far), text(R.id.lbl_test_instruction));
        read(5f);
        idle(500);
        assertEquals(activity.getString(R.string.test_passed), text(R.id.lbl_test_instruction));
        assertEquals(255, alpha(R.id.test_pass));
        assertEquals(0, alpha(R.id.test_fail));
        assertTrue(Preferences.isTestComplete());
        // Passing starts nothing at once; MainActivity is launched only after a further second.
        assertNull(shadowOf(activity).getNextStartedActivity());

        idle(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(logged("test: test step one") && logged("test: test step two") && logged("test: test pass"));
    }

    @Test
    public void aReadingAtTheThresholdMovesNeitherStepAndTheAlphaFollowsTheReading() {
        addProximitySensor(5f);
        Preferences.saveSensorThreshold(2);
        start();
        read(2f);
        idle(500);
        assertEquals(activity.getString(R.string.test_instruction_near), text(R.id.lbl_test_instruction));
        // With threshold 2 the expected alpha is 255 - (int)(2/4*255) = 255 - 127 = 128, passed
        // through shown so the drawable's own rounding matches.
        assertEquals(shown(255 - (int) (2f / 4f * 255)), alpha(R.id.test_pass));

        // A reading of 1 is below the threshold and moves to the far step, where a reading of 2
        // must not pass; the expected alpha there is (int)127.5 = 127.
        read(1f);
        idle(500);
        read(2f);
        idle(500);
        assertEquals(activity.getString(R.string.test_instruction_far), text(R.id.lbl_test_instruction));
        assertEquals(shown((int) (2f / 4f * 255)), alpha(R.id.test_pass));
    }

    @Test
    public void failsWhenTheCounterReachesZeroAndTheDialogContinuesOrQuits() throws Exception {
        addProximitySensor(5f);
        start();
        // The first tick takes the counter from 300 to 299.
        waitForTick(100);
        assertEquals(activity.getString(R.string.test_counter, 299), text(R.id.lbl_test_counter));

        // Skip the five minutes: the countdown task is left one second before zero.
        Field timer = TestActivity.class.getDeclaredField("countDownTimer");
        // The test reads the timer's private queue and then that queue's array, takes slot 1 as
        // the countdown task, and sets its count to 1 so the next tick reaches zero.
        timer.setAccessible(true);
        Object task = field(field(timer.get(activity), Timer.class, "queue"), null, "queue");
        Object countdown = ((Object[]) task)[1];
        Field count = countdown.getClass().getField("count");
        count.setAccessible(true);
        count.setInt(countdown, 1);
        // Waits for at most five one-second ticks and stops as soon as the counter label is no
        // longer visible.
        for (int i = 0; i < 5 && activity.findViewById(R.id.lbl_test_counter).getVisibility() == View.VISIBLE; i++)
            waitForTick(1000);

        assertEquals(activity.getString(R.string.test_failed), text(R.id.lbl_test_instruction));
        assertEquals(255, alpha(R.id.test_fail));
        assertFalse(Preferences.isTestComplete());
        assertTrue(logged("test: test fail"));
        View button = activity.findViewById(R.id.btn_continue_at_own_risk);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // The negative button finishes the activity without starting anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("test: quit on failure"));

        // The same button reopens the dialog, and its positive button opens MainActivity and marks
        // the test complete.
        button.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.isTestComplete());
        assertTrue(logged("test: continued on failure"));
    }

    @Test
    public void leavingTheTestReleasesTheSensorAndThePendingStep() {
        addProximitySensor(5f);
        ActivityController<TestActivity> test = Robolectric.buildActivity(TestActivity.class).setup();
        // The near reading schedules a delayed step; idling after destroy runs anything still
        // pending, and the listener list must then be empty.
        read(0f);
        test.destroy();
        idle(500);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void withoutAProximitySensorBothScreensSayItIsNotSupported() throws Exception {
        start();
        Thread.sleep(200);
        idle(0);
        assertEquals(activity.getString(R.string.dialog_not_supported_message), dialogMessage());
        assertEquals("", text(R.id.lbl_test_counter));
        assertTrue(logged("test: no proximity sensor"));

        // Clears the recorded dialogs so getLatestDialog returns the one MainActivity shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(activity.getString(R.string.dialog_not_supported_message), dialogMessage());
    }

    // The alpha that a colour background reports after setAlpha(alpha)
    private static int shown(int alpha) {
        ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        drawable.setAlpha(alpha);
        return drawable.getAlpha();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * With a null type the field is looked up on the owner's runtime class; getDeclaredField does
     * not search superclasses.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = (type != null ? type : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sleeping lets the timer thread run in real time, and idle(0) then runs whatever it posted to
     * the main looper.
     */
    private static void waitForTick(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle(0);
    }
}
