/*
 * Hosts the settings screen for the proximity-sensor wake feature. Each control's listener writes
 * its value into Preferences; the mode, wave and threshold listeners also call
 * applyTheNewPreference, which unregisters BackgroundWatcher's listeners and restarts that service
 * while the enable box is checked. onCreate loads stored values into the controls before attaching
 * the listeners, so restoring them saves nothing. Enabling requests device admin rights and
 * disabling removes them. The static context field is set in onResume and cleared in onDestroy,
 * and several callbacks read it, so they need a resumed activity. Billing results and an ad SDK
 * decide pro status and when one interstitial appears.
 */
package com.tf.wakeongesture.view;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.tf.wakeongesture.MainApplication;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.billing.IabHelper;
import com.tf.wakeongesture.billing.IabResult;
import com.tf.wakeongesture.billing.Inventory;
import com.tf.wakeongesture.billing.Purchase;
import com.tf.wakeongesture.common.Preferences;
import com.tf.wakeongesture.service.BackgroundWatcher;
import com.tf.wakeongesture.service.DeviceAdminBroadcastReceiver;

public class MainActivity extends AppCompatActivity {
    /**
     * Product id used both for the inventory query at startup and for the purchase flow in both
     * dialogs, so a purchase made through either is what the next startup query looks for.
     */
    private final String SKU_PRO_KEY = "pro_key";
    /**
     * Holds a full store URL, despite its name; both dialogs' "Play Store" buttons open it with
     * ACTION_VIEW.
     */
    private final String PRO_KEY_PACKAGE_NAME = "https://play.google.com/store/apps/details?id=com.tf.wakeongesture.prokey";

    /**
     * Set to the live activity in onResume and cleared in onDestroy; dialogs, toasts,
     * removeDeviceAdmin and the pro checks read it, so they get null if they run before the first
     * onResume or after onDestroy.
     */
    public static Context context = null;
    /**
     * The sensor reports float distances, but the seek bar and readouts use integers, so values
     * are scaled by 10 to keep one decimal place. Example: progress 25 is saved as 25 / 10f = 2.5,
     * and a stored 2.5 comes back as progress 25.
     */
    private static final int THRESHOLD_MULTIPLICATION_FACTOR = 10;

    private SensorManager sensorManager = null;
    private Sensor sensor = null;

    /**
     * Created and set up asynchronously in onCreate, then disposed and nulled in onDestroy; both
     * purchase dialogs call launchPurchaseFlow on it.
     */
    private IabHelper mHelper;

    /**
     * Identifies DeviceAdminBroadcastReceiver for every device policy call; it is assigned only in
     * onCreate's sensor-present branch, so it stays null when the device has no proximity sensor.
     */
    private ComponentName deviceAdminComponentName;

    private CheckBox chkEnabled;
    /**
     * Unlike the other controls these are public static, so they point at the views of the most
     * recently created instance, and onDestroy does not clear them.
     */
    public static CheckBox chkNotification;
    public static CheckBox chkPauseDuringCall;

    public static CheckBox chkDontLockJustTurnOff;
    private RadioButton rdbNormalMode;
    private RadioButton rdbMultiWaveMode;
    private RadioButton rdbFlipCoverMode;
    private SeekBar skbSensorThreshold;

    private EditText txtNumberOfWaves;
    private EditText txtDelayBetweenWaves;

    private TextView txtThresholdValue;
    private TextView txtCurrentProximity;

    /**
     * Saves the flag first. On check it requests admin rights (the answer arrives later in
     * onActivityResult), starts the watcher and shows a warning built on the static context. On
     * uncheck it stops the service before giving up the admin rights.
     */
    private CompoundButton.OnCheckedChangeListener chkEnabledChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveEnabled(isChecked);

            if (isChecked) {
                getDeviceAdminIfNotAvailable();

                startService(new Intent(getApplicationContext(), BackgroundWatcher.class));

                new AlertDialog.Builder(MainActivity.context)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.device_admin_warning)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            } else {
                stopService(new Intent(getApplicationContext(), BackgroundWatcher.class));

                removeDeviceAdmin();
            }
        }
    };
    /**
     * Only persists the flag; unlike the mode and threshold listeners it does not call
     * applyTheNewPreference, so the running service is not restarted.
     */
    private CompoundButton.OnCheckedChangeListener chkPauseDuringCallChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.savePauseDuringCallEnabled(isChecked);
        }
    };
    /**
     * Same as the pause-during-call listener: it persists the flag without restarting the service.
     */
    private CompoundButton.OnCheckedChangeListener chkDontLockJustTurnOffChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveDontLockEnabled(isChecked);
        }
    };
    /**
     * Shows or hides the watcher's notification at once through the application context, without
     * restarting the service.
     */
    private CompoundButton.OnCheckedChangeListener chkNotificationChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveNotificationEnabled(isChecked);
            if (isChecked) {
                BackgroundWatcher.showNotification(MainApplication.context);
            } else {
                BackgroundWatcher.hideNotification();
            }
        }
    };
    /**
     * Both checks and unchecks are stored, so the saved mode flags follow the radio state in
     * either direction; each call also restarts the watcher if enabled.
     */
    private CompoundButton.OnCheckedChangeListener rdbNormalModeChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveNormalModeActive(isChecked);
            applyTheNewPreference();
        }
    };
    /**
     * Besides saving, it shows the multi-wave settings panel only while this mode is selected, so
     * the wave count and delay fields hide with it.
     */
    private CompoundButton.OnCheckedChangeListener rdbMultiWaveModeChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveMultiWaveModeActive(isChecked);

            if (isChecked) {
                findViewById(R.id.multiWaveSettingsLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.multiWaveSettingsLayout).setVisibility(View.GONE);
            }
            applyTheNewPreference();
        }
    };
    private TextWatcher txtNumberOfWavesChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is skipped, so clearing the field before typing a new number keeps the
            // previously stored count instead of saving an empty value.
            if (!s.toString().equals("")) {
                Preferences.saveNumberOfWaves(s);
                applyTheNewPreference();
            }
        }
    };
    private TextWatcher txtDelayBetweenWavesChanged = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same empty-text guard as the wave count; the text is stored as the wave reset time.
            if (!s.toString().equals("")) {
                Preferences.saveWaveResetTime(s);
                applyTheNewPreference();
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener rdbFlipCoverModeChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveFlipCoverModeActive(isChecked);
            applyTheNewPreference();
        }
    };
    private SeekBar.OnSeekBarChangeListener skbSensorThresholdChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saves only when the user lets go, not on every progress step, so the watcher
            // restarts once per drag. Example: progress 37 is stored as 3.7 while the label shows
            // 37.
            Preferences.saveSensorThreshold(seekBar.getProgress() / (float) THRESHOLD_MULTIPLICATION_FACTOR);
            txtThresholdValue.setText(String.valueOf(seekBar.getProgress()));
            applyTheNewPreference();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(myToolbar);

        // Setup runs asynchronously. If it succeeds and the user is not already reported as pro,
        // the inventory result overwrites the stored licence flag with whether SKU_PRO_KEY is
        // owned; pro users skip the query.
        mHelper = new IabHelper(this,  "YOUR_BASE64_LICENSE_PUBLIC_KEY");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess())
                    if (!Preferences.isProUser(MainActivity.context))
                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                Preferences.setLicenced(inv.hasPurchase(SKU_PRO_KEY));
                            }
                        });
            }
        });

        // The ad SDK is initialised only while an interstitial could still be shown, the same two
        // conditions onBackPressed checks.
        if (!Preferences.isAdShown() && !Preferences.isProUser(MainActivity.this))
            AppLovinSdk.initializeSdk(this);

        chkEnabled = (CheckBox) findViewById(R.id.chkEnabled);
        chkNotification = (CheckBox) findViewById(R.id.chkNotification);
        chkPauseDuringCall = (CheckBox) findViewById(R.id.chkPauseDuringCall);
        chkDontLockJustTurnOff = (CheckBox) findViewById(R.id.chkDontLockJustTurnOff);
        rdbNormalMode = (RadioButton) findViewById(R.id.rdbNormalMode);
        rdbMultiWaveMode = (RadioButton) findViewById(R.id.rdbMultiWaveMode);
        rdbFlipCoverMode = (RadioButton) findViewById(R.id.rdbFlipCoverMode);
        skbSensorThreshold = (SeekBar) findViewById(R.id.skbThreshold);
        txtNumberOfWaves = (EditText) findViewById(R.id.txtNumberOfWaves);
        txtDelayBetweenWaves = (EditText) findViewById(R.id.txtDelayBetweenWaves);
        txtThresholdValue = (TextView) findViewById(R.id.txtThresholdValue);
        txtCurrentProximity = (TextView) findViewById(R.id.txtCurrentProximity);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no proximity sensor, which the check
        // below handles.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Feeds live readings to txtCurrentProximity so they can be compared with the threshold
        // label; unregistered in onDestroy.
        sensorManager.registerListener(showProximityOnUI, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Without a proximity sensor nothing else is set up: cancelling the dialog exits the
        // process, no control listeners are attached and deviceAdminComponentName stays null.
        if (sensor == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_not_supported_title)
                    .setMessage(R.string.dialog_not_supported_message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            System.exit(0);
                        }
                    }).show();
        } else {
            // Must run before the listeners are attached. Otherwise restoring chkEnabled would
            // request admin rights and show the warning, and every other restored control would
            // save its value and restart the service.
            updateUIAccordingToPreferences();

            chkEnabled.setOnCheckedChangeListener(chkEnabledChanged);
            chkNotification.setOnCheckedChangeListener(chkNotificationChanged);
            chkPauseDuringCall.setOnCheckedChangeListener(chkPauseDuringCallChanged);
            chkDontLockJustTurnOff.setOnCheckedChangeListener(chkDontLockJustTurnOffChanged);
            rdbNormalMode.setOnCheckedChangeListener(rdbNormalModeChanged);
            // Tapping a mode's help text selects that mode through performClick, which runs the
            // same change listener as tapping the radio itself.
            findViewById(R.id.txtNormalModeHelp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rdbNormalMode.performClick();
                }
            });
            rdbMultiWaveMode.setOnCheckedChangeListener(rdbMultiWaveModeChanged);
            findViewById(R.id.txtMultiWaveModeHelp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rdbMultiWaveMode.performClick();
                }
            });
            txtNumberOfWaves.addTextChangedListener(txtNumberOfWavesChanged);
            txtDelayBetweenWaves.addTextChangedListener(txtDelayBetweenWavesChanged);
            rdbFlipCoverMode.setOnCheckedChangeListener(rdbFlipCoverModeChanged);
            findViewById(R.id.txtFlipCoverModeHelp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rdbFlipCoverMode.performClick();
                }
            });
            skbSensorThreshold.setOnSeekBarChangeListener(skbSensorThresholdChanged);

            deviceAdminComponentName = new ComponentName(MainApplication.context, DeviceAdminBroadcastReceiver.class);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the static context on every resume; the watcher is then stopped and started
        // each time the screen returns, whether or not the enable box is checked.
        context = this;

        restartBackgroundService();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        context = null;

        // sensorManager is assigned in onCreate before the sensor check, so it is set on both
        // branches when unregistering here.
        sensorManager.unregisterListener(showProximityOnUI);

        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the admin request from getDeviceAdminIfNotAvailable. Any other code,
        // including the purchase flow's 1001, or a cancelled admin request shows the failure
        // toast.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), R.string.device_admin_successful_toast, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.device_admin_failure_toast, Toast.LENGTH_LONG).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu to provide Action Bar items
        getMenuInflater().inflate(R.menu.main, menu);

        // The single pause/start item mirrors the stored paused flag; onOptionsItemSelected later
        // tells the two states apart by the title set here.
        if (Preferences.isPaused()) {
            menu.findItem(R.id.action_pause_start)
                    .setIcon(R.drawable.ic_action_play)
                    .setTitle(R.string.action_start);
        } else {
            menu.findItem(R.id.action_pause_start)
                    .setIcon(R.drawable.ic_action_pause)
                    .setTitle(R.string.action_pause);
        }

        // check and show exceptions settings if it is available to show
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // When getRunningAppProcesses lists more than one process, the exceptions item is shown
        // and stop-ads hidden. Otherwise exceptions is hidden and stop-ads appears only for
        // non-pro users.
        if (am.getRunningAppProcesses().size() > 1) {
            menu.findItem(R.id.action_set_exceptions).setVisible(true);
            menu.findItem(R.id.action_stop_ads).setVisible(false);
        } else {
            menu.findItem(R.id.action_set_exceptions).setVisible(false);

            if (!Preferences.isProUser(MainActivity.this))
                menu.findItem(R.id.action_stop_ads).setVisible(true);
            else
                menu.findItem(R.id.action_stop_ads).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Pause and start share one item id, so they are matched by title; whichever title
        // onCreateOptionsMenu or the previous toggle set decides the branch.
        if (item.getTitle().equals(getString(R.string.action_pause))) {
            Preferences.savePaused(true);
            item.setIcon(R.drawable.ic_action_play)
                    .setTitle(R.string.action_start);
        } else if (item.getTitle().equals(getString(R.string.action_start))) {
            Preferences.savePaused(false);
            item.setIcon(R.drawable.ic_action_pause)
                    .setTitle(R.string.action_pause);
        } else if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (item.getItemId() == R.id.action_uninstall) {
            // An active device admin app cannot be uninstalled, so the first tap only drops the
            // rights and shows a wait toast. A later tap, once inactive, opens the system
            // uninstall screen on API 14 and above or shows manual instructions.
            if (isDeviceAdminActive()) {
                removeDeviceAdmin();

                Toast.makeText(MainActivity.context, R.string.device_admin_removal_wait, Toast.LENGTH_LONG).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.context, R.string.normal_uninstall_message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (item.getItemId() == R.id.action_set_exceptions) {
            // Pro users go straight to ExceptionsActivity; others choose between the store page,
            // the in-app purchase with request code 1001, or dismissing.
            if (Preferences.isProUser(MainActivity.this))
                startActivity(new Intent(MainActivity.this, ExceptionsActivity.class));
            else
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Pro Feature")
                        .setMessage(R.string.no_pro_key)
                        .setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRO_KEY_PACKAGE_NAME)));
                            }
                        })
                        .setNeutralButton("In-App Billing", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHelper.launchPurchaseFlow(MainActivity.this, SKU_PRO_KEY, 1001, new IabHelper.OnIabPurchaseFinishedListener() {

                                    @Override
                                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                        // The stored licence flag is overwritten with the purchase
                                        // outcome, so a failed or cancelled purchase stores false.
                                        Preferences.setLicenced(result.isSuccess());
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No, I'm fine", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
        } else if (item.getItemId() == R.id.action_stop_ads) {
            // Offers the same three choices as the pro-feature dialog, reached from the stop-ads
            // item.
            new AlertDialog.Builder(this)
                    .setTitle("Stop Ads")
                    .setMessage("You can support developers by purchasing the pro key, as a benefit, there won't be any more ads.")
                    .setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRO_KEY_PACKAGE_NAME)));
                        }
                    })
                    .setNeutralButton("In-App Billing", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHelper.launchPurchaseFlow(MainActivity.this, SKU_PRO_KEY, 1001, new IabHelper.OnIabPurchaseFinishedListener() {

                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    Preferences.setLicenced(result.isSuccess());
                                }
                            });
                        }
                    })
                    .setNegativeButton("No, I'm fine", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }

        // Runs after every item, including help and the dialogs, so each selection unregisters the
        // watcher's listeners and, if enabled, starts the service fresh after a pause or start
        // change.
        applyTheNewPreference();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The interstitial shows at most once. The first back press by a non-pro user with a
        // loaded ad shows it, records that, and stays on the screen; later presses leave normally.
        if ((!Preferences.isAdShown())
                && (!Preferences.isProUser(MainActivity.context))
                && (AppLovinInterstitialAd.isAdReadyToDisplay(MainActivity.this))) {
            AppLovinInterstitialAd.show(MainActivity.this);
            Preferences.setAdShown();

        } else
            super.onBackPressed();
    }

    private void updateUIAccordingToPreferences() {
        // Only a stored true is restored, followed by a restart; a stored false leaves the box as
        // the layout created it.
        if (Preferences.isEnabled()) {
            chkEnabled.setChecked(true);
            restartBackgroundService();
        }

        chkNotification.setChecked(Preferences.isNotificationEnabled());
        chkPauseDuringCall.setChecked(Preferences.isPauseDuringCallEnabled());
        chkDontLockJustTurnOff.setChecked(Preferences.isDontLockEnabled());

        // The mode flags are tested in order, so if several are stored true the first wins; if
        // none is, no radio is selected.
        if (Preferences.isNormalModeActive()) {
            rdbNormalMode.setChecked(true);
        } else if (Preferences.isMultiWaveModeActive()) {
            rdbMultiWaveMode.setChecked(true);
            // find layout for multiwave setting
            findViewById(R.id.multiWaveSettingsLayout).setVisibility(View.VISIBLE);

        } else if (Preferences.isFlipCoverModeActive()) {
            rdbFlipCoverMode.setChecked(true);
        }

        // Maximum and progress are scaled by 10 and truncated to int. Example: a range of 5.0
        // gives max 50, and a threshold of 1.25 gives progress 12.
        skbSensorThreshold.setMax((int) (Preferences.getSensorMaximumRange(sensor) * THRESHOLD_MULTIPLICATION_FACTOR));
        skbSensorThreshold.setProgress((int) (Preferences.getSensorThreshold(sensor) * THRESHOLD_MULTIPLICATION_FACTOR));
        txtThresholdValue.setText(String.valueOf(skbSensorThreshold.getProgress()));

        // These setText calls run before onCreate attaches the text watchers, so restoring them
        // stores nothing.
        txtNumberOfWaves.setText(String.valueOf(Preferences.getNumberOfWaves()));
        txtDelayBetweenWaves.setText(String.valueOf(Preferences.getWaveResetTime()));
    }

    // Device Admin Methods
    private void getDeviceAdminIfNotAvailable() {
        // Asks for rights through the system screen, whose result returns to onActivityResult with
        // request code 0; if rights are already held it only shows uninstall instructions.
        if (!isDeviceAdminActive()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explaination));

            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(this, R.string.uninstall_instructions, Toast.LENGTH_LONG).show();
        }
    }

    private void removeDeviceAdmin() {
        // Reads the static context rather than this, so it relies on onResume having run.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) MainActivity.context.getSystemService(DEVICE_POLICY_SERVICE);

        devicePolicyManager.removeActiveAdmin(deviceAdminComponentName);
    }

    private boolean isDeviceAdminActive() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        return devicePolicyManager.isAdminActive(deviceAdminComponentName);
    }
    // !Device Admin Methods

    public void restartBackgroundService() {
        // Stopping before starting means the next start does not simply deliver another command to
        // the running instance.
        stopService(new Intent(getApplicationContext(), BackgroundWatcher.class));

        startService(new Intent(getApplicationContext(), BackgroundWatcher.class));
    }

    private void applyTheNewPreference() {
        // Listeners are unregistered in every case, but the service is restarted only while
        // chkEnabled is checked.
        BackgroundWatcher.unregisterAllListeners();

        if (chkEnabled.isChecked())
            restartBackgroundService();
    }

    private SensorEventListener showProximityOnUI = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is the proximity distance, scaled like the threshold so both labels
            // compare directly. Example: 3.0 shows as 30.
            txtCurrentProximity.setText(String.valueOf((int) (event.values[0] * THRESHOLD_MULTIPLICATION_FACTOR)));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
