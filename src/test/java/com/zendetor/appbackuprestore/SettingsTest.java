/*
 * Robolectric tests of the settings screen PrefAct and of BackgroundBackupService, both of which
 * read the default shared preferences. openSettings builds PrefAct and returns the ListView of its
 * framework PreferenceFragment, and clickItem taps a row by position. The tests therefore depend
 * on the preference order: 0 is the folder, 1 is system apps, 3 is automatic backup, and 2 and 4
 * change the backup's file name and notification. Each test then relaunches MainActivity or calls
 * the service directly, and checks the tabs, the files in the backup folder and the notifications.
 */
package com.zendetor.appbackuprestore;

import static com.zendetor.appbackuprestore.TestApps.backupFolder;
import static com.zendetor.appbackuprestore.TestApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Finds the platform PreferenceFragment attached at android.R.id.content, whose list holds one
     * row per preference; settle lets the rows appear before they are read.
     */
    private static ListView openSettings() {
        PrefAct settings = Robolectric.buildActivity(PrefAct.class).setup().get();
        TestApps.settle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.getView().findViewById(android.R.id.list);
    }

    /**
     * position is both the adapter index and the child index, so only rows already laid out can be
     * clicked.
     */
    private static void clickItem(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TestApps.settle();
    }

    @Test
    public void theFolderDialogSavesTheFolderThatTheTabsThenUse() throws Exception {
        TestApps.launch();
        ListView list = openSettings();
        // Row 0 is the folder preference; before any choice, its summary is the default folder
        // under external storage, ending in a slash.
        Preference folder = (Preference) list.getItemAtPosition(0);
        assertEquals(Environment.getExternalStorageDirectory() + "/Apps_backup_reinstall/", folder.getSummary());
        clickItem(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog offers storage roots in spinner1, with external storage preselected, and a
        // name in editText1. Choosing the root and "MyBackups" yields root + "/MyBackups/".
        Spinner roots = dialog.findViewById(R.id.spinner1);
        assertEquals(Environment.getExternalStorageDirectory().toString(), roots.getSelectedItem());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("MyBackups");
        dialog.findViewById(R.id.button_ok).performClick();
        TestApps.settle();
        String chosen = Environment.getExternalStorageDirectory() + "/MyBackups/";
        // The folder must be created, stored under the Browdefault key and shown as the new
        // summary.
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Browdefault", null));
        assertEquals(chosen, folder.getSummary());

        // Both tabs must now use the chosen folder. A backup of One writes "One" +
        // "com.example.one" + ".apk" there, and an APK placed there beforehand shows on the
        // archived tab.
        TestApps.install("com.example.one", "1.0", "One");
        TestApps.apk(new File(chosen), "Two.apk", "com.example.two", "2.0", "Two");
        MainActivity activity = TestApps.launch().get();
        TestApps.waitFor(() -> row(activity, 0, "One") != null);
        row(activity, 0, "One").performClick();
        activity.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.button_backup).performClick();
        TestApps.settle();
        // The backup finishes asynchronously, so this waits for a non-empty file.
        TestApps.waitFor(() -> new File(chosen, "Onecom.example.one.apk").length() > 0);
        TestApps.showTab(activity, 1);
        TestApps.waitFor(() -> row(activity, 1, "Two") != null);
    }

    @Test
    public void theSystemAppsSwitchListsSystemApps() throws Exception {
        // System gets only FLAG_SYSTEM; Updated also gets FLAG_UPDATED_SYSTEM_APP. By default only
        // System is hidden, while Updated is listed.
        TestApps.install("com.example.system", "1.0", "System");
        TestApps.install("com.example.updated", "1.1", "Updated");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.getInternalMutablePackageInfo("com.example.system").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        packages.getInternalMutablePackageInfo("com.example.updated").applicationInfo.flags |=
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        MainActivity hidden = TestApps.launch().get();
        TestApps.waitFor(() -> row(hidden, 0, "Updated") != null);
        assertNull(row(hidden, 0, "System"));

        // Row 1 toggles system apps: the stored flag must become true, and a new launch must list
        // System.
        clickItem(openSettings(), 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("preference_key_show_system_apps", false));
        MainActivity shown = TestApps.launch().get();
        TestApps.waitFor(() -> row(shown, 0, "System") != null);
    }

    @Test
    public void aNewPackageIsBackedUpOnlyWithAutoBackupOnAndShowsOnReturn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = TestApps.launch();
        // Puts the activity in the background so its later resume can be checked for picking up
        // the new app.
        main.pause().stop();
        TestApps.install("com.example.fresh", "4.2", "Fresh");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh"));
        // The system hands the broadcast to the receiver whose manifest filter matches it.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo;
        app.sendBroadcast(added.setClassName(receiver.packageName, receiver.name));
        TestApps.settle();
        // The receiver must start BackgroundBackupService with the new package in the package_name
        // extra.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundBackupService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.example.fresh", start.getStringExtra("package_name"));
        // The service is created and onHandleIntent is called on the test thread, so each call's
        // file exists as soon as it returns.
        BackgroundBackupService service = Robolectric.buildService(BackgroundBackupService.class, start).create().get();
        service.onHandleIntent(start);
        // Automatic backup is still off, so nothing is written.
        assertEquals(0, backupFolder().list().length);

        ListView settings = openSettings();
        // Row 3 turns automatic backup on: the APK is saved under the label alone, Fresh.apk, and
        // no notification is posted.
        clickItem(settings, 3);
        service.onHandleIntent(start);
        assertTrue(new File(backupFolder(), "Fresh.apk").length() > 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Rows 2 and 4 together add the version, giving Fresh + 4.2 = Fresh4.2.apk, and a
        // notification titled "Backup done for Fresh".
        clickItem(settings, 2);
        clickItem(settings, 4);
        service.onHandleIntent(start);
        assertTrue(new File(backupFolder(), "Fresh4.2.apk").length() > 0);
        assertEquals("Backup done for Fresh",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // The resumed activity must show Fresh on both tabs.
        main.start().resume();
        TestApps.settle();
        MainActivity activity = main.get();
        TestApps.waitFor(() -> row(activity, 0, "Fresh") != null);
        TestApps.showTab(activity, 1);
        TestApps.waitFor(() -> row(activity, 1, "Fresh") != null);
    }

    @Test
    public void aLabelThatLeavesTheBackupFolderIsRefused() throws Exception {
        // Sets automatic backup directly in preferences and runs the service with only the package
        // extra.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_auto_backup", true).commit();
        // A label of ../Escape would put Escape.apk in the backup folder's parent, the external
        // storage root. Nothing may be written there or in the backup folder.
        TestApps.install("com.example.escape", "1.0", "../Escape");
        Intent start = new Intent().putExtra("package_name", "com.example.escape");
        Robolectric.buildService(BackgroundBackupService.class, start).create().get().onHandleIntent(start);
        assertTrue(backupFolder().isDirectory());
        assertEquals(0, backupFolder().list().length);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Escape.apk").exists());
    }
}
