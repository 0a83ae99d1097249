package com.tf.wakeongesture.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that lets BackgroundWatcher lock the screen.
 */
public class DeviceAdminBroadcastReceiver extends DeviceAdminReceiver {
}
