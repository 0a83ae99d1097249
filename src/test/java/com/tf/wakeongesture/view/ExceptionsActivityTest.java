/*
 * Tests the screen that manages exception apps stored through DatabaseLayer. It covers the list of
 * stored exceptions, the chooser that adds launcher apps not yet stored, deleting rows, leaving
 * through the back arrow, and the ids the database hands out. The helpers compare rows(), the
 * names shown on screen, with stored(), the package names read from the database.
 */
package com.tf.wakeongesture.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tf.wakeongesture.AppTestCase;
import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.DatabaseLayer;
import com.tf.wakeongesture.model.ApplicationException;
import com.tf.wakeongesture.service.BackgroundWatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExceptionsActivityTest extends AppTestCase {
    private ExceptionsActivity activity;

    private ExceptionsActivity open() {
        activity = Robolectric.buildActivity(ExceptionsActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lstExceptions);
    }

    /**
     * Reads the application name from each row view the list currently holds, in order.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.lblApplicationName)).getText().toString());
        return names;
    }

    private List<String> stored() {
        List<String> names = new ArrayList<>();
        for (ApplicationException exception : DatabaseLayer.getAllExceptions())
            names.add(exception.getPackageName());
        return names;
    }

    private boolean emptyLabelShown() {
        return activity.findViewById(R.id.lblNoExceptions).getVisibility() == View.VISIBLE;
    }

    /**
     * Registers a fake launcher activity; the label is the name the chooser shows.
     */
    private void installLauncherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * The add button first shows a progress dialog, and the list dialog appears only later. The
     * loop runs the looper every 20 ms for up to 100 rounds, about two seconds, and the progress
     * dialog must be closed once the list dialog shows.
     */
    private ListView chooser() throws InterruptedException {
        activity.findViewById(R.id.btnAddException).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void listsTheStoredExceptionsByNameOrTheEmptyLabel() {
        open();
        assertTrue(emptyLabelShown());

        // Even though they are added in reverse order, the rows come out as Alpha then Bravo. The
        // gap view is hidden on the first row and shown on the second.
        DatabaseLayer.addException("com.b", "Bravo");
        DatabaseLayer.addException("com.a", "Alpha");
        open();
        assertFalse(emptyLabelShown());
        assertEquals(List.of("Alpha", "Bravo"), rows());
        assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.gapView).getVisibility());
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.gapView).getVisibility());
    }

    @Test
    public void addingStoresTheCheckedLauncherAppsNotYetStored() throws Exception {
        DatabaseLayer.addException("com.stored", "Stored");
        // com.stored is both installed and already stored, so the chooser must leave it out.
        installLauncherApp("com.stored", "Stored");
        installLauncherApp("com.charlie", "charlie");
        installLauncherApp("com.bravo", "Bravo");
        installLauncherApp("com.alpha", "Alpha");
        open();
        // Clearing the started services makes the restart after adding the next started service.
        shadowOf(app).clearStartedServices();

        ListView chooser = chooser();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < chooser.getCount(); i++)
            offered.add(chooser.getAdapter().getItem(i).toString());
        assertFalse(offered.contains("Stored"));
        assertTrue(offered.indexOf("Alpha") < offered.indexOf("Bravo") && offered.indexOf("Bravo") < offered.indexOf("charlie"));

        // Item clicks toggle checks. Charlie is clicked twice and ends unchecked, so only Alpha
        // and Bravo are stored.
        chooser.performItemClick(null, offered.indexOf("Bravo"), 0);
        chooser.performItemClick(null, offered.indexOf("charlie"), 0);
        chooser.performItemClick(null, offered.indexOf("Alpha"), 0);
        chooser.performItemClick(null, offered.indexOf("charlie"), 0);
        click(DialogInterface.BUTTON_POSITIVE);

        // The database returns the package names in sorted order here. The list shows the existing
        // row first and the new rows after it.
        assertEquals(List.of("com.alpha", "com.bravo", "com.stored"), stored());
        assertEquals(List.of("Stored", "Bravo", "Alpha"), rows());
        // Adding stops BackgroundWatcher and then starts it again.
        assertEquals(BackgroundWatcher.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundWatcher.class.getName(), nextStartedService());
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        installLauncherApp("com.alpha", "Alpha");
        open();
        ListView chooser = chooser();
        // The item is checked, but the negative button discards it and writes nothing.
        chooser.performItemClick(null, 0, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(), stored());
        assertTrue(emptyLabelShown());
    }

    @Test
    public void deleteRemovesTheRowsExceptionAndTheBackArrowLeaves() {
        DatabaseLayer.addException("com.a", "Alpha");
        DatabaseLayer.addException("com.b", "Bravo");
        DatabaseLayer.addException("com.c", "Charlie");
        open();

        // Each delete button removes its own row's record. After Bravo is removed, the former
        // third row moves to index 1.
        list().getChildAt(1).findViewById(R.id.btnDelete).performClick();
        idle(0);
        assertEquals(List.of("com.a", "com.c"), stored());
        assertEquals(List.of("Alpha", "Charlie"), rows());
        list().getChildAt(1).findViewById(R.id.btnDelete).performClick();
        idle(0);
        list().getChildAt(0).findViewById(R.id.btnDelete).performClick();
        idle(0);
        assertEquals(List.of(), stored());
        // The activity is reopened so the empty label is checked against an empty database.
        open();
        assertTrue(emptyLabelShown());

        ((Toolbar) activity.findViewById(R.id.myToolbar)).getChildAt(1).performClick();
        // Child 1 of the toolbar is clicked as the back arrow, and the click must finish the
        // activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDatabaseKeepsItsTableAndGivesGrowingIds() {
        long first = DatabaseLayer.addException("com.a", "Alpha");
        // A second initialize must keep the existing table and its row, and the next id must be
        // larger than the first.
        DatabaseLayer.initialize(app);
        long second = DatabaseLayer.addException("com.b", "Bravo");
        assertTrue(second > first);
        // Removing by id leaves only the later record.
        DatabaseLayer.removeException(first);
        assertEquals(second, DatabaseLayer.getAllExceptions().get(0).getId());
        assertEquals(List.of("com.b"), stored());
    }
}
