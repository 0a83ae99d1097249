/*
 * Tests MainActivity, the main settings screen. It must show the saved preferences, save each
 * change and restart the watcher when it is enabled, and request or remove device admin as the
 * enabled box changes. It also shows live proximity readings and runs the toolbar menu for
 * pausing, help, uninstalling, exceptions and ads. Each test sets preferences before open(),
 * because the screen reads them when it is created.
 */
package com.tf.wakeongesture.view;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.tf.wakeongesture.AppTestCase;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.Preferences;
import com.tf.wakeongesture.service.BackgroundWatcher;
import com.tf.wakeongesture.service.DeviceAdminBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {
    private final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The device admin component that enabling requests and that disabling or uninstalling
     * removes.
     */
    private final ComponentName admin = new ComponentName(app, DeviceAdminBroadcastReceiver.class);
    private MainActivity activity;

    @Before
    public void setUp() {
        addProximitySensor(5f);
    }

    private MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    /**
     * An unchecked cast to whatever type the caller assigns the result to, so a wrong view type
     * fails at that assignment.
     */
    private <T> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private MenuItem menu(int id) {
        return ((Toolbar) view(R.id.myToolbar)).getMenu().findItem(id);
    }

    /**
     * Runs the menu action through the toolbar's menu, as a tap would, then runs the looper so
     * that posted dialogs and toasts appear.
     */
    private void select(int id) {
        ((Toolbar) view(R.id.myToolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    @Test
    public void opensWithTheSavedSettingsShown() {
        Preferences.saveNotificationEnabled(false);
        Preferences.saveDontLockEnabled(true);
        Preferences.saveNormalModeActive(false);
        Preferences.saveMultiWaveModeActive(true);
        // A saved threshold of 3 must come back as progress 30 on a bar with a maximum of 50, so
        // the bar works in tenths of the saved value.
        Preferences.saveSensorThreshold(3);
        Preferences.preferences.edit().putInt(Preferences.PREF_MULTI_WAVE_MODE_NUMBER, 4).commit();
        open();

        assertFalse(((CheckBox) view(R.id.chkEnabled)).isChecked());
        assertFalse(((CheckBox) view(R.id.chkNotification)).isChecked());
        assertTrue(((CheckBox) view(R.id.chkPauseDuringCall)).isChecked());
        assertTrue(((CheckBox) view(R.id.chkDontLockJustTurnOff)).isChecked());
        assertTrue(((RadioButton) view(R.id.rdbMultiWaveMode)).isChecked());
        assertTrue(activity.findViewById(R.id.multiWaveSettingsLayout).isShown());
        SeekBar threshold = view(R.id.skbThreshold);
        assertEquals(50, threshold.getMax());
        assertEquals(30, threshold.getProgress());
        assertEquals("30", ((TextView) view(R.id.txtThresholdValue)).getText().toString());
        assertEquals("4", ((EditText) view(R.id.txtNumberOfWaves)).getText().toString());
        // The delay box shows 500 because no delay was saved here.
        assertEquals("500", ((EditText) view(R.id.txtDelayBetweenWaves)).getText().toString());
    }

    @Test
    public void enablingAsksForDeviceAdminStartsTheWatcherAndWarnsDisablingUndoesIt() {
        open();
        shadowOf(app).clearStartedServices();
        ((CheckBox) view(R.id.chkEnabled)).performClick();

        // Checking Enabled saves the setting, asks for device admin for the admin component,
        // starts the watcher and shows a dialog.
        assertTrue(Preferences.isEnabled());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(BackgroundWatcher.class.getName(), nextStartedService());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Each result shows its own toast: OK shows the success text and canceled shows the
        // failure text.
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.device_admin_successful_toast), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(request, MainActivity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.device_admin_failure_toast), ShadowToast.getTextOfLatestToast());

        // With admin active, a second click disables the watcher: it stops the service and removes
        // the admin.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        ((CheckBox) view(R.id.chkEnabled)).performClick();
        assertFalse(Preferences.isEnabled());
        assertEquals(BackgroundWatcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(devicePolicyManager.isAdminActive(admin));

        // A click while admin is already active enables the watcher without a new admin request
        // and shows the uninstall instructions toast.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        ((CheckBox) view(R.id.chkEnabled)).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.uninstall_instructions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSettingIsSavedAndRestartsTheEnabledWatcher() {
        Preferences.saveEnabled(true);
        open();
        // Clearing the started services makes the next started service reflect the mode change.
        shadowOf(app).clearStartedServices();

        ((CheckBox) view(R.id.chkNotification)).performClick();
        // Because the watcher is enabled, turning the notification off and back on removes
        // notification 0 and posts it again right away.
        assertFalse(Preferences.isNotificationEnabled());
        assertNull(notification(0));
        ((CheckBox) view(R.id.chkNotification)).performClick();
        assertNotNull(notification(0));
        ((CheckBox) view(R.id.chkPauseDuringCall)).performClick();
        assertFalse(Preferences.isPauseDuringCallEnabled());
        ((CheckBox) view(R.id.chkDontLockJustTurnOff)).performClick();
        assertTrue(Preferences.isDontLockEnabled());

        // Tapping the multi-wave help text also selects that mode, saves it, shows its settings
        // and restarts the watcher.
        activity.findViewById(R.id.txtMultiWaveModeHelp).performClick();
        assertTrue(Preferences.isMultiWaveModeActive());
        assertFalse(Preferences.isNormalModeActive());
        assertTrue(activity.findViewById(R.id.multiWaveSettingsLayout).isShown());
        assertEquals(BackgroundWatcher.class.getName(), nextStartedService());

        ((EditText) view(R.id.txtNumberOfWaves)).setText("5");
        ((EditText) view(R.id.txtDelayBetweenWaves)).setText("800");
        ((EditText) view(R.id.txtNumberOfWaves)).setText("");
        ((EditText) view(R.id.txtDelayBetweenWaves)).setText("");
        // Text changes are saved at once, and clearing a box keeps the last saved number, so 5 and
        // 800 remain.
        assertEquals(5, Preferences.getNumberOfWaves());
        assertEquals(800, Preferences.getWaveResetTime());

        ((RadioButton) view(R.id.rdbFlipCoverMode)).performClick();
        assertTrue(Preferences.isFlipCoverModeActive());
        assertFalse(Preferences.isMultiWaveModeActive());
        // Selecting flip cover mode hides the multi-wave settings.
        assertFalse(activity.findViewById(R.id.multiWaveSettingsLayout).isShown());

        SeekBar threshold = view(R.id.skbThreshold);
        threshold.setProgress(37);
        // The value is saved only when tracking stops; progress 37 is saved as 3.7, a tenth of the
        // bar value.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        assertEquals(3.7f, Preferences.getSensorThreshold(sensor), 0f);
        assertEquals("37", ((TextView) view(R.id.txtThresholdValue)).getText().toString());
    }

    @Test
    public void showsTheCurrentProximityReading() {
        open();
        // A reading of 3 is shown as 30, ten times the raw value, the same scale the threshold bar
        // uses.
        read(3f);
        assertEquals("30", ((TextView) view(R.id.txtCurrentProximity)).getText().toString());
    }

    @Test
    public void theMenuPausesAndStartsOpensHelpAndUninstalls() {
        open();
        select(R.id.action_pause_start);
        assertTrue(Preferences.isPaused());
        // Pausing changes the item's title to Start and its icon to the play icon; starting again
        // restores the pause icon.
        assertEquals(activity.getString(R.string.action_start), menu(R.id.action_pause_start).getTitle());
        assertEquals(R.drawable.ic_action_play, shadowOf(menu(R.id.action_pause_start).getIcon()).getCreatedFromResId());
        select(R.id.action_pause_start);
        assertFalse(Preferences.isPaused());
        assertEquals(R.drawable.ic_action_pause, shadowOf(menu(R.id.action_pause_start).getIcon()).getCreatedFromResId());

        select(R.id.action_help);
        // Help opens an activity whose help text sits in the first child of the second child of
        // its layout root, and the toolbar's child 1 finishes it.
        Intent help = shadowOf(activity).getNextStartedActivity();
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        idle(0);
        ViewGroup screen = (ViewGroup) ((ViewGroup) helpActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.help_text), ((TextView) ((ViewGroup) screen.getChildAt(1)).getChildAt(0)).getText().toString());
        ((Toolbar) helpActivity.findViewById(R.id.myToolbar)).getChildAt(1).performClick();
        assertTrue(helpActivity.isFinishing());

        select(R.id.action_uninstall);
        // Without device admin, uninstall opens the system uninstall screen for this package. With
        // admin active, uninstall removes the admin and shows a toast asking the user to wait.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.tf.wakeongesture", uninstall.getDataString());
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        select(R.id.action_uninstall);
        assertFalse(devicePolicyManager.isAdminActive(admin));
        assertEquals(activity.getString(R.string.device_admin_removal_wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exceptionsAreForProUsersOthersAreOfferedTheProKey() {
        // With two running processes, neither of them the pro key, the exceptions item shows and
        // the stop-ads item is hidden. The ads test sets no process list and sees the opposite.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.other";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other, other));
        open();
        assertTrue(menu(R.id.action_set_exceptions).isVisible());
        assertFalse(menu(R.id.action_stop_ads).isVisible());

        select(R.id.action_set_exceptions);
        // For a user without the pro key, the item opens a dialog instead of an activity. Its
        // positive button opens the store page for the pro key package, and its neutral button
        // closes it without granting pro.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.tf.wakeongesture.prokey",
                shadowOf(activity).getNextStartedActivity().getDataString());
        select(R.id.action_set_exceptions);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(Preferences.isProUser(activity));

        PackageInfo proKey = new PackageInfo();
        proKey.packageName = "com.tf.wakeongesture.prokey";
        // Once the pro key package is installed, the same item opens ExceptionsActivity.
        shadowOf(app.getPackageManager()).installPackage(proKey);
        select(R.id.action_set_exceptions);
        assertEquals(ExceptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopAdsOffersTheProKeyAndBackShowsAnAdOnceADay() {
        open();
        assertFalse(menu(R.id.action_set_exceptions).isVisible());
        select(R.id.action_stop_ads);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(Preferences.isProUser(activity));

        // The first back press shows an ad instead of leaving and marks the ad as shown; the
        // second press finishes the activity.
        activity.onBackPressed();
        assertFalse(AppLovinSdk.adLoaded);
        assertTrue(Preferences.isAdShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
