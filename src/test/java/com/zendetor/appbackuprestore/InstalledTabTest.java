/*
 * Robolectric tests of the installed tab, with two installed packages and a backup APK matching
 * com.example.one at version 1.0. They cover each row's backup status, backing up into the default
 * folder and into a granted document tree, uninstall, share, the context menu, the select-all box
 * and the title that counts checks. Rows and copies appear in the background, so assertions wait
 * with waitFor after settle.
 */
package com.zendetor.appbackuprestore;

import static com.zendetor.appbackuprestore.TestApps.backupFolder;
import static com.zendetor.appbackuprestore.TestApps.list;
import static com.zendetor.appbackuprestore.TestApps.row;
import static com.zendetor.appbackuprestore.TestApps.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class InstalledTabTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApps.install("com.example.one", "1.0", "One");
        TestApps.install("com.example.two", "2.0", "Two");
        TestApps.apk(backupFolder(), "One_backup.apk", "com.example.one", "1.0", "One");
        activity = TestApps.launch().get();
        // Waits until the background load has added the rows.
        TestApps.waitFor(() -> row(activity, 0, "Two") != null);
    }

    private void click(int id) {
        // "f0" is the tag ViewPager2 gives the installed page.
        activity.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(id).performClick();
        TestApps.settle();
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    @Test
    public void listsInstalledAppsWithTheBackupStatusOfTheirVersion() throws Exception {
        // One's backup has the same version, 1.0, so its row shows the archived status.
        assertTrue(rowText(activity, 0, "One").matches("One\\|v1.0\\|[0-9.]+ KB \\| .+\\|Архивировано"));
        assertTrue(rowText(activity, 0, "Two").startsWith("Two|v2.0|"));
        TestApps.apk(backupFolder(), "Two_old.apk", "com.example.two", "1.9", "Two");
        click(R.id.button_refresh);
        TestApps.waitFor(() -> row(activity, 0, "Two") != null);
        // A backup of another version, 1.9 against 2.0, leaves Two's status empty.
        assertTrue(rowText(activity, 0, "Two").endsWith("|"));
    }

    @Test
    public void backupCopiesTheCheckedAppsIntoTheFolderAndTheArchivedTab() {
        TestApps.allFilesAccess(true);
        click(R.id.button_backup);
        // Without checked rows, the backup button only shows a toast.
        assertEquals("Выберите приложение", ShadowToast.getTextOfLatestToast());

        row(activity, 0, "One").performClick();
        row(activity, 0, "Two").performClick();
        click(R.id.button_backup);
        File one = new File(backupFolder(), "Onecom.example.one.apk");
        // In the default folder a copy is named name + package + ".apk", e.g. "One" and
        // "com.example.one" give "Onecom.example.one.apk".
        File two = new File(backupFolder(), "Twocom.example.two.apk");
        // The copy runs in the background; a non-zero length shows it was written.
        TestApps.waitFor(() -> two.length() > 0 && one.length() > 0);
        TestApps.waitFor(() -> !((CheckBox) row(activity, 0, "Two").findViewById(R.id.checkbox_app)).isChecked());
        // When the backup ends, the checks are cleared and the title falls back to the app name.
        assertEquals(activity.getString(R.string.app_name), title());

        TestApps.showTab(activity, 1);
        assertTrue(rowText(activity, 1, "Two").startsWith("Two|v2.0|"));
        // The new backup reaches the archived tab with the installed status, without a refresh.
        assertTrue(rowText(activity, 1, "Two").endsWith("|Установлено"));
        TestApps.showTab(activity, 0);
        assertEquals(activity.getString(R.string.app_name), title());
    }

    @Test
    public void backupIntoAGrantedFolderHandsOnTheCopyWithItsSize() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        // Builds a document-tree URI for the temp directory, takes a persistable read and write
        // grant on it, then points the backup folder preference inside it.
        Uri tree = TestDocuments.tree(card);
        activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Browdefault", card + "/Apps_backup_reinstall/").apply();
        TestApps.showTab(activity, 1);
        activity.getSupportFragmentManager().findFragmentByTag("f1").requireView().findViewById(R.id.button_refresh).performClick();
        // Refreshing the archived tab against the new, empty folder leaves no rows.
        TestApps.waitFor(() -> list(activity, 1).getChildCount() == 0);
        TestApps.showTab(activity, 0);
        row(activity, 0, "One").performClick();
        click(R.id.button_backup);
        // In a granted folder the copy is named name_P_package_V_version and the version keeps its
        // "v", e.g. "One_P_com.example.one_V_v1.0.apk".
        File one = new File(card, "Apps_backup_reinstall/One_P_com.example.one_V_v1.0.apk");
        TestApps.waitFor(() -> one.length() > 0);
        TestApps.showTab(activity, 1);
        TestApps.waitFor(() -> row(activity, 1, "One") != null);
        // The copy handed on by the backup is the file that the folder holds.
        assertTrue(rowText(activity, 1, "One").startsWith("One|v1.0|" + AppUtils.formatSize(one.length()) + " | "));
    }

    @Test
    public void aFailedCopyIsLeftOutAndNamesKeepOnlyLettersAndDigits() throws Exception {
        TestApps.install("com.example.mine", "1.0", "My App!");
        // Deleting Two's source APK makes its copy fail.
        new File(activity.getPackageManager().getApplicationInfo("com.example.two", 0).sourceDir).delete();
        click(R.id.button_refresh);
        TestApps.waitFor(() -> row(activity, 0, "My App!") != null);
        row(activity, 0, "My App!").performClick();
        row(activity, 0, "Two").performClick();
        click(R.id.button_backup);
        // "My App!" keeps only letters and digits, each other character becoming '_', so the copy
        // is "My_App_com.example.mine.apk".
        TestApps.waitFor(() -> new File(backupFolder(), "My_App_com.example.mine.apk").length() > 0);
        TestApps.showTab(activity, 1);
        TestApps.waitFor(() -> row(activity, 1, "My App!") != null);
        // The failed copy of Two is not handed on to the archived tab.
        assertNull(row(activity, 1, "Two"));
    }

    @Test
    public void contextMenuItemsDoTheirJobs() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 0, "One").createContextMenu(menu);
        assertEquals("One", String.valueOf(menu.getHeaderTitle()));
        assertEquals(Arrays.asList("Backup", "Uninstall", "Launch", "App info", "Share market link", "On google play"), titles(menu));

        ComponentName launcher = new ComponentName("com.example.one", "com.example.one.Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Registers a launcher activity for com.example.one so the Launch item has an intent to
        // resolve.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        Intent uninstall = contextItem(1);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.one"), uninstall.getData());
        // Launch starts the package's launcher activity by component.
        assertEquals(launcher, contextItem(2).getComponent());
        Intent info = contextItem(3);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.one"), info.getData());
        Intent link = contextItem(4).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the store link with one leading space.
        assertEquals(" https://play.google.com/store/apps/details?id=com.example.one", link.getStringExtra(Intent.EXTRA_TEXT));
        Intent store = contextItem(5);
        assertEquals("com.android.vending", store.getPackage());
        // On google play targets the Play Store app by package.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.one"), store.getData());

        TestApps.allFilesAccess(true);
        // Backup from the menu starts no activity, so the copy is checked on disk instead.
        assertNull(contextItem(0));
        File one = new File(backupFolder(), "Onecom.example.one.apk");
        TestApps.waitFor(() -> one.length() > 0);
    }

    /**
     * Collects menu titles in order and asserts each item's id equals its index, so the menus must
     * use ids 0, 1, 2 and so on.
     */
    static ArrayList<String> titles(Menu menu) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(i, menu.getItem(i).getItemId());
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private Intent contextItem(int id) {
        row(activity, 0, "One").performLongClick();
        // Unlike the archived tab's helper, no settle follows, so only the started intent is read.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void uninstallAsksOncePerCheckedAppAndARemovedPackageLeavesTheList() {
        click(R.id.button_delete);
        assertEquals("Выберите приложения для удаления", ShadowToast.getTextOfLatestToast());
        row(activity, 0, "One").performClick();
        row(activity, 0, "Two").performClick();
        click(R.id.button_delete);
        Uri first = shadowOf(activity).getNextStartedActivity().getData();
        Uri second = shadowOf(activity).getNextStartedActivity().getData();
        // Compared as sets because the order of the two uninstall requests is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(Uri.parse("package:com.example.one"), Uri.parse("package:com.example.two"))),
                new HashSet<>(Arrays.asList(first, second)));

        // A package-removed broadcast drops only that package's row.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.two")));
        TestApps.settle();
        assertNull(row(activity, 0, "Two"));
        assertTrue(row(activity, 0, "One") != null);
    }

    @Test
    public void shareSendsAContentUriPerCheckedApk() {
        click(R.id.button_share);
        assertEquals("выберите приложение чтобы поделиться", ShadowToast.getTextOfLatestToast());
        row(activity, 0, "One").performClick();
        row(activity, 0, "Two").performClick();
        click(R.id.button_share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Parcelable> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The URIs come from the app's own content provider authority, not from file paths.
        assertEquals("com.zendetor.appbackuprestore.provider", ((Uri) uris.get(0)).getAuthority());
    }

    @Test
    public void checksDriveTheTitleAndSelectAll() {
        CheckBox all = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.checkBox_all);
        row(activity, 0, "One").performClick();
        // The title shows the count, two spaces and the word for selected, e.g. "1  выбрано".
        assertEquals("1  выбрано", title());
        click(R.id.checkBox_all);
        int rows = list(activity, 0).getAdapter().getItemCount();
        // Select-all checks every row, so the count equals the adapter's item count.
        assertEquals(rows + "  выбрано", title());
        click(R.id.checkBox_all);
        // Clicking it again unchecks everything, and the title reverts to the app name.
        assertEquals(activity.getString(R.string.app_name), title());
        for (int i = 0; i < rows; i++) {
            assertFalse(all.isChecked());
            // Checking rows one at a time keeps the select-all box clear until the last row is
            // checked; rows are reached by child index, one per adapter row.
            list(activity, 0).getChildAt(i).performClick();
            TestApps.settle();
        }
        assertTrue(all.isChecked());
        list(activity, 0).getChildAt(0).performClick();
        TestApps.settle();
        // Unchecking any one row clears the select-all box again.
        assertFalse(all.isChecked());
    }

    @Test
    public void refreshListsANewlyInstalledApp() throws Exception {
        TestApps.install("com.example.three", "3.0", "Three");
        click(R.id.button_refresh);
        // Refresh re-reads the installed packages, so an app installed after launch appears.
        TestApps.waitFor(() -> row(activity, 0, "Three") != null);
    }
}
