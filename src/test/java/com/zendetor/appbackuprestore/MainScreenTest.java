/*
 * Robolectric tests of the main screen's tabs, toolbar, menus and storage-permission flow, driven
 * through the TestApps helpers. Each test installs apps and writes APKs into the backup folder
 * before launch, then reads app names back from each tab's adapter list instead of from views.
 * Sorting goes through the toolbar's popup menu, which is found by scanning every window root for
 * a ListView. The chosen sort must be stored per tab and restored after a relaunch. Other tests
 * cover search filtering, the intents that menu and drawer items start, the all-files-access
 * requests and the exit dialog.
 */
package com.zendetor.appbackuprestore;

import static com.zendetor.appbackuprestore.TestApps.backupFolder;
import static com.zendetor.appbackuprestore.TestApps.list;
import static com.zendetor.appbackuprestore.TestApps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.navigation.NavigationView;

import app.archive.adapter.AppListAdapter;
import app.archive.model.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns one tab's app names in the order of its adapter's SortedList, so sort and filter
     * results are checked without reading row views.
     */
    private static List<String> names(MainActivity activity, int tab) {
        SortedList<AppEntry> apps = ((AppListAdapter) list(activity, tab).getAdapter()).getSortedList();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            names.add(apps.get(i).getAppName());
        }
        return names;
    }

    /**
     * Installs an app and makes its APK differ in size and date: padding zero bytes are appended,
     * then the modification time is set to date in epoch milliseconds, so the size and date sorts
     * get distinct keys.
     */
    private static void installSized(String packageName, String label, int padding, long date) throws Exception {
        File apk = TestApps.install(packageName, "1.0", label);
        // The second argument true opens the file for appending, so the padding follows the APK's
        // contents instead of replacing them.
        try (FileOutputStream out = new FileOutputStream(apk, true)) {
            out.write(new byte[padding]);
        }
        apk.setLastModified(date);
    }

    /**
     * Picks an item of the popup menu that is showing, as a tap on it would.
     */
    private static void clickPopupItem(int position) {
        // The popup lives in its own window, outside the activity's view tree, so every root
        // registered with WindowManagerGlobal is searched and the first one holding a ListView is
        // taken as the menu.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            ListView list = findList(WindowManagerGlobal.getInstance().getRootView(name));
            if (list != null) {
                // position is both the adapter index and the child index, so the item must be laid
                // out; settle runs the click's work before returning.
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                TestApps.settle();
                return;
            }
        }
        throw new AssertionError("no popup menu");
    }

    /**
     * Depth-first search that returns the first ListView at or below view, or null; for a view
     * that is not a ViewGroup the loop condition fails at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Opens the sort popup from the toolbar action and picks item sortId, so the menu's item order
     * is the numbering that the sort preferences store.
     */
    private static void sort(MainActivity activity, int sortId) {
        activity.findViewById(R.id.action_sort).performClick();
        TestApps.settle();
        clickPopupItem(sortId);
    }

    @Test
    public void sortItemsReorderTheCurrentTabAndAreKeptPerTab() throws Exception {
        // Three apps whose labels, package names, padding and dates each order differently. By
        // padding: Alpha 100 < Gamma 1500 < Beta 3000. By date: Gamma 1570… < Alpha 1580… < Beta
        // 1590….
        installSized("com.example.c", "Alpha", 100, 1580000000000L);
        installSized("com.example.a", "Beta", 3000, 1590000000000L);
        installSized("com.example.b", "Gamma", 1500, 1570000000000L);
        // Only Beta and Alpha are backed up, so the archived tab holds two entries.
        TestApps.apk(backupFolder(), "Beta.apk", "com.example.a", "1.0", "Beta");
        TestApps.apk(backupFolder(), "Alpha.apk", "com.example.c", "1.0", "Alpha");
        MainActivity activity = TestApps.launch().get();
        String app = activity.getString(R.string.app_name);
        // Expected installed-tab order for sort items 0 to 6, which include the app itself. Items
        // come in ascending/descending pairs: 0 and 1 by label, 2 and 3 match the dates (Gamma,
        // Alpha, Beta), and 4 and 5 match the padding (Alpha, Gamma, Beta). Item 6 gives Beta,
        // Gamma, Alpha, which follows the package names a, b, c.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Alpha", "Beta", "Gamma", app),
                Arrays.asList(app, "Gamma", "Beta", "Alpha"),
                Arrays.asList("Gamma", "Alpha", "Beta", app),
                Arrays.asList(app, "Beta", "Alpha", "Gamma"),
                Arrays.asList("Alpha", "Gamma", "Beta", app),
                Arrays.asList(app, "Beta", "Gamma", "Alpha"),
                Arrays.asList("Beta", "Gamma", "Alpha", app));
        for (int sortId = 0; sortId < 7; sortId++) {
            sort(activity, sortId);
            assertEquals("sort " + sortId, expected.get(sortId), names(activity, 0));
        }
        // Leaves the installed tab on sort 3 and the archived tab on sort 1, to show that each tab
        // keeps its own choice under its own key.
        sort(activity, 3);
        TestApps.showTab(activity, 1);
        sort(activity, 1);
        // Sort 1 on the archived tab gives Beta before Alpha, the reverse of label order.
        assertEquals(Arrays.asList("Beta", "Alpha"), names(activity, 1));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("INSTALLED_SORT_ID", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("ARCHIVED_SORT_ID", -1));

        // A fresh launch must restore both choices; the archived tab fills later, hence the wait
        // for two entries before comparing.
        MainActivity restarted = TestApps.launch().get();
        assertEquals(expected.get(3), names(restarted, 0));
        TestApps.showTab(restarted, 1);
        TestApps.waitFor(() -> names(restarted, 1).size() == 2);
        assertEquals(Arrays.asList("Beta", "Alpha"), names(restarted, 1));
    }

    @Test
    public void searchFiltersTheCurrentTabByName() throws Exception {
        TestApps.install("com.example.one", "1.0", "One");
        TestApps.install("com.example.two", "2.0", "Two");
        TestApps.apk(backupFolder(), "One.apk", "com.example.one", "1.0", "One");
        TestApps.apk(backupFolder(), "Two.apk", "com.example.two", "2.0", "Two");
        MainActivity activity = TestApps.launch().get();
        // Waits for the installed rows to load before searching.
        TestApps.waitFor(() -> row(activity, 0, "Two") != null);
        // The SearchView is the toolbar menu item's action view; setIconified(false) expands it,
        // and setQuery with submit true applies the text.
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search_menu).getActionView();
        search.setIconified(false);
        search.setQuery("tw", true);
        TestApps.settle();
        assertEquals(Arrays.asList("Two"), names(activity, 0));

        // The same SearchView filters whichever tab is current, and upper-case ONE still matches
        // One, so matching ignores case.
        TestApps.showTab(activity, 1);
        search.setQuery("ONE", true);
        TestApps.settle();
        assertEquals(Arrays.asList("One"), names(activity, 1));
    }

    @Test
    public void optionsAndDrawerItemsStartTheirScreens() {
        MainActivity activity = TestApps.launch().get();
        // Drains any intent started during launch so each later read sees only the effect of one
        // menu click.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PrefAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Share goes through a chooser, so the shared text is read from the wrapped EXTRA_INTENT.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zendetor.appbackuprestore"));
        shadowOf(activity).clickMenuItem(R.id.action_fb);
        assertEquals(Uri.parse("https://www.facebook.com/examplepage"), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        // Only the action is checked for the privacy item, not its URL.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The drawer repeats settings, share and rate, and adds a promo item whose title and
        // target store page change between launches.
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(PrefAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.drawer_share_app, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        drawer.getMenu().performIdentifierAction(R.id.drawer_rate_app, 0);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zendetor.appbackuprestore"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("Word search game", String.valueOf(drawer.getMenu().findItem(R.id.drawer_ad).getTitle()));
        drawer.getMenu().performIdentifierAction(R.id.drawer_ad, 0);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zendetor.wordkuku"),
                shadowOf(activity).getNextStartedActivity().getData());

        // On the next launch the promo item shows the other game.
        MainActivity second = TestApps.launch().get();
        NavigationView secondDrawer = second.findViewById(R.id.navigation_view);
        assertEquals("Sudoku puzzle game", String.valueOf(secondDrawer.getMenu().findItem(R.id.drawer_ad).getTitle()));
    }

    @Test
    public void storageAccessIsAskedForAndAGrantRefreshesTheArchivedTab() throws Exception {
        TestApps.install("com.example.two", "2.0", "Two");
        // With all-files access reported as not granted, launch must open the system's
        // all-files-access settings page for this package.
        TestApps.allFilesAccess(false);
        MainActivity activity = TestApps.launch().get();
        TestApps.waitFor(() -> row(activity, 0, "Two") != null);
        Intent access = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", access.getAction());
        assertEquals(Uri.parse("package:com.zendetor.appbackuprestore"), access.getData());

        TestApps.showTab(activity, 1);
        // The backup APK is written after launch, so it can reach the archived tab only if the
        // granted result reloads that tab.
        TestApps.apk(backupFolder(), "One.apk", "com.example.one", "1.0", "One");
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 12 with both storage permissions granted.
        activity.onRequestPermissionsResult(12, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestApps.waitFor(() -> row(activity, 1, "One") != null);

        // The same request denied shows a dialog whose positive button opens the all-files-access
        // settings again.
        activity.onRequestPermissionsResult(12, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Required permission is denied, please grant it from settings.",
                String.valueOf(((TextView) denied.findViewById(android.R.id.message)).getText()));
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.settle();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());

        // Taps an installed row, then the backup button in page "f0", the tag FragmentStateAdapter
        // gives the page with item id 0; without access this asks for permission first.
        row(activity, 0, "Two").performClick();
        activity.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.button_backup).performClick();
        AlertDialog backup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow permission to backup apps.",
                String.valueOf(((TextView) backup.findViewById(android.R.id.message)).getText()));
        backup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.settle();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // Once access is granted, a new launch starts no activity, so no request is made.
        TestApps.allFilesAccess(true);
        assertNull(shadowOf(TestApps.launch().get()).getNextStartedActivity());
    }

    @Test
    public void backAsksToExitAndYesFinishes() {
        MainActivity activity = TestApps.launch().get();
        // Back opens an exit dialog that hosts an ad view.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(exit.findViewById(R.id.adView));
        // The positive button only closes the dialog and keeps the activity; on a second back
        // press the negative button finishes it.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.settle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApps.settle();
        assertTrue(activity.isFinishing());
    }
}
