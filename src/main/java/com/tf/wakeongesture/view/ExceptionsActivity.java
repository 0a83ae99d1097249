/*
 * Lets the user view and extend a list of applications stored through DatabaseLayer as exceptions.
 * On creation, the list is filled from the stored exceptions and a "no exceptions" label is shown
 * only while that list is empty. The add button starts a background task that collects launchable
 * applications not yet excepted and offers them in a multi-choice dialog. On Save, each chosen
 * application is inserted into the database and appended to the shared adapter, and then
 * BackgroundWatcher is stopped and started again.
 */
package com.tf.wakeongesture.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tf.wakeongesture.R;
import com.tf.wakeongesture.adapter.ExceptionsAdapter;
import com.tf.wakeongesture.common.DatabaseLayer;
import com.tf.wakeongesture.model.ApplicationException;
import com.tf.wakeongesture.service.BackgroundWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExceptionsActivity extends AppCompatActivity
{
    /**
     * Visible only while exceptionsAdapter has no rows; refreshExceptionsList keeps it in step
     * after every change.
     */
    private TextView lblNoExceptions;
    /**
     * Shared by onCreate and the Save handler, which appends new rows here so the list updates
     * without reloading from the database.
     */
    private ExceptionsAdapter exceptionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exceptions);

        Toolbar toolbar = (Toolbar)findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        lblNoExceptions = (TextView)findViewById(R.id.lblNoExceptions);

        ListView lstExceptions = (ListView)findViewById(R.id.lstExceptions);
        // Seeded once from DatabaseLayer.getAllExceptions() at creation time.
        exceptionsAdapter = new ExceptionsAdapter(ExceptionsActivity.this,
                R.layout.exception_item, DatabaseLayer.getAllExceptions());
        lstExceptions.setAdapter(exceptionsAdapter);

        findViewById(R.id.btnAddException).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplicationChooser();
            }
        });

        // Sets the empty-label visibility for the initial contents.
        refreshExceptionsList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        // The toolbar's navigation arrow arrives as android.R.id.home and behaves like the back
        // button.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Linear scan that stops at the first package name equal to packageName; an empty list yields
     * false.
     */
    private boolean containsPackage(String packageName, List<ApplicationException> applicationExceptions)
    {
        boolean result = false;
        for(ApplicationException applicationException : applicationExceptions)
        {
            if(applicationException.getPackageName().equals(packageName))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    private void showApplicationChooser()
    {
        // The installed-app query and the label loading run off the main thread, while a progress
        // dialog blocks the screen until the chooser replaces it.
        AsyncTask<Void, Void, String[]> asyncTask = new AsyncTask<Void, Void, String[]>()
        {
            private ProgressDialog progressDialog;
            // Filled in doInBackground and read by the dialog listener; packageNames[i] belongs to
            // the label at index i of the returned array.
            private String[] packageNames;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Indeterminate and not cancelable, so the user waits for onPostExecute to dismiss
                // it.
                progressDialog = ProgressDialog.show(ExceptionsActivity.this, "Please Wait",
                        "Fetching the list of installed applications...", true, false);
            }

            @Override
            protected String[] doInBackground(Void... params)
            {
                // Matching ACTION_MAIN with CATEGORY_LAUNCHER selects the activities that appear
                // in the launcher, so one package may produce several entries.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> resolveInfos = new ArrayList<>();
                // If the query throws, the empty list is kept and the chooser opens with no items.
                try {
                    resolveInfos = getPackageManager().queryIntentActivities(mainIntent, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sorting by visible label makes the dialog alphabetical; both parallel arrays
                // inherit this order.
                Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
                    @Override
                    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                        return lhs.loadLabel(getPackageManager()).toString().compareTo(
                                rhs.loadLabel(getPackageManager()).toString());
                    }
                });

                // Matches are gathered first and removed afterwards, because removing while
                // iterating resolveInfos would throw ConcurrentModificationException. Every
                // launcher entry of an already-excepted package is dropped, and so is every entry
                // after a package's first, so that each package can be chosen once: the set starts
                // with the excepted packages, and an entry stays only if its package is new to it.
                List<ResolveInfo> objectsToBeRemoved = new ArrayList<>();
                Set<String> listedPackages = new HashSet<>();
                for(ApplicationException applicationException : DatabaseLayer.getAllExceptions())
                    listedPackages.add(applicationException.getPackageName());
                for(ResolveInfo resolveInfo : resolveInfos)
                {
                    // HashSet.add returns false when the package is already present. For example,
                    // with excepted {a} and sorted entries a, b, b, the entries kept are just the
                    // first b.
                    if(!listedPackages.add(resolveInfo.activityInfo.packageName))
                        objectsToBeRemoved.add(resolveInfo);
                }

                for(ResolveInfo object : objectsToBeRemoved)
                    resolveInfos.remove(object);

                // Both arrays are built from the filtered list, so their indexes line up with the
                // dialog items.
                packageNames = new String[resolveInfos.size()];
                String[] applications = new String[resolveInfos.size()];

                for(int i = 0; i < resolveInfos.size(); i ++)
                {
                    packageNames[i] = resolveInfos.get(i).activityInfo.packageName;
                    applications[i] = resolveInfos.get(i).loadLabel(getPackageManager()).toString();
                }
                return applications;
            }

            @Override
            protected void onPostExecute(final String[] applicationNames)
            {
                super.onPostExecute(applicationNames);
                // Holds pending choices only; nothing is stored until Save is pressed.
                final List<ApplicationException> newlyAddedExceptions = new ArrayList<>();
                AlertDialog applicationDialog = new AlertDialog.Builder(ExceptionsActivity.this)
                        .setTitle("Choose Applications")
                        .setMultiChoiceItems(applicationNames, new boolean[applicationNames.length],
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        if (isChecked)
                                            newlyAddedExceptions.add(new ApplicationException(-1L,
                                                    packageNames[which], applicationNames[which]));
                                        else
                                        {
                                            for(ApplicationException exception : newlyAddedExceptions)
                                            {
                                                if(exception.getPackageName().equals(packageNames[which]))
                                                {
                                                    newlyAddedExceptions.remove(exception);
                                                    // stop iterating the list that was just modified
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                })
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each pending choice is inserted, given its database id, appended
                                // to the adapter, and the empty label is updated.
                                for (ApplicationException applicationException : newlyAddedExceptions) {
                                    long id = DatabaseLayer.addException(applicationException.getPackageName(),
                                            applicationException.getApplicationName());
                                    applicationException.setId(id);
                                    exceptionsAdapter.addApplicationException(applicationException);
                                    refreshExceptionsList();
                                }
                                // Runs on every Save, including one with no choices made.
                                restartBackgroundService();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Discards pending choices; the database and the adapter are left
                                // unchanged.
                                newlyAddedExceptions.clear();
                                dialog.dismiss();
                            }
                        })
                        .create();

                applicationDialog.show();

                // The progress dialog is dismissed only after the chooser is shown, so the screen
                // is never left without a dialog.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        };
        asyncTask.execute();
    }

    public void restartBackgroundService()
    {
        // The same intent is used to stop and then start BackgroundWatcher, so a running instance
        // is replaced by a new one.
        Intent backgroundService = new Intent(getApplicationContext(), BackgroundWatcher.class);
        stopService(backgroundService);
        startService(backgroundService);
    }

    private void refreshExceptionsList()
    {
        // Uses the adapter's row count, not the database, to decide whether the empty-state label
        // is shown.
        if(exceptionsAdapter.getCount() == 0)
            lblNoExceptions.setVisibility(View.VISIBLE);
        else
            lblNoExceptions.setVisibility(View.GONE);
    }
}
