/*
 * Routes startup: launches MainActivity when Preferences reports the test complete, otherwise
 * TestActivity, then finishes itself.
 */
package com.tf.wakeongesture.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tf.wakeongesture.common.Preferences;

public class SplashActivity extends AppCompatActivity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // start new activity
        if (Preferences.isTestComplete())
            startActivity(new Intent(this, MainActivity.class));
        else
            startActivity(new Intent(this, TestActivity.class));

        // Finishing removes the splash, so pressing back on the next screen does not return here.
        finish();
    }
}
