/*
 * Shows the help screen from its layout, with a toolbar whose back arrow returns to the previous
 * screen.
 */
package com.tf.wakeongesture.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tf.wakeongesture.R;

public class HelpActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar)findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        // The title colour is taken from the toolbar_text_color resource.
        toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text_color));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        // The toolbar's navigation arrow arrives as android.R.id.home and behaves like the back
        // button; other items go to the default handling.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }
}
