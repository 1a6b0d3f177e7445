/*
 * Robolectric tests of the archived tab, run against a launched MainActivity with one installed
 * package and two backup APKs, one of them for that package. Each test drives the tab's buttons,
 * rows and context menu, waits on background loading with waitFor and settle, and checks toasts,
 * started intents, dialogs, files and the title.
 */
package com.zendetor.appbackuprestore;

import static com.zendetor.appbackuprestore.InstalledTabTest.titles;
import static com.zendetor.appbackuprestore.TestApps.backupFolder;
import static com.zendetor.appbackuprestore.TestApps.row;
import static com.zendetor.appbackuprestore.TestApps.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArchivedTabTest {
    private MainActivity activity;
    private File one;
    private File gone;

    @Before
    public void setUp() throws Exception {
        // Only com.example.one is installed, so its backup gets the installed status and Gone's
        // does not.
        TestApps.install("com.example.one", "1.0", "One");
        one = TestApps.apk(backupFolder(), "One.apk", "com.example.one", "1.0", "One");
        gone = TestApps.apk(backupFolder(), "Gone.apk", "com.example.gone", "5.0", "Gone");
        activity = TestApps.launch().get();
        TestApps.showTab(activity, 1);
        // The list loads in the background, so setup waits for a row rather than asserting at
        // once.
        TestApps.waitFor(() -> row(activity, 1, "Gone") != null);
    }

    private View page() {
        // ViewPager2 tags its fragments "f" plus the item id, so "f1" is the archived page.
        return activity.getSupportFragmentManager().findFragmentByTag("f1").requireView();
    }

    private void click(int id) {
        page().findViewById(id).performClick();
        TestApps.settle();
    }

    private void checkBoth() {
        row(activity, 1, "One").performClick();
        // Each row click toggles that backup's check.
        row(activity, 1, "Gone").performClick();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.settle();
    }

    @Test
    public void listsTheBackupsWithTheirInstalledStatus() throws Exception {
        // Row text is name|version|size | date|status; One's backup has the installed status and
        // Gone's status is empty.
        assertTrue(rowText(activity, 1, "One").matches("One\\|v1.0\\|[0-9.]+ KB \\| .+\\|Установлено"));
        assertTrue(rowText(activity, 1, "Gone").matches("Gone\\|v5.0\\|[0-9.]+ KB \\| .+\\|"));
        TestApps.apk(backupFolder(), "One_old.apk", "com.example.one", "0.9", "One old");
        click(R.id.button_refresh);
        TestApps.waitFor(() -> row(activity, 1, "One old") != null);
        // A second backup of an installed package with another version, 0.9 against 1.0, shows no
        // status.
        assertTrue(rowText(activity, 1, "One old").endsWith("|"));
    }

    @Test
    public void outsideTheDefaultFolderABackupIsKnownByItsFileName() throws Exception {
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
        other.mkdirs();
        try (FileWriter out = new FileWriter(new File(other, "My_App_P_com.example.one_V_1.0.apk"))) {
            out.write("not an apk");
        }
        // Points the backup folder preference at Other; commit writes it before the refresh reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Browdefault", other.getPath() + "/").commit();
        click(R.id.button_refresh);
        TestApps.waitFor(() -> row(activity, 1, "My App") != null);
        // From "My_App_P_com.example.one_V_1.0.apk" the name is read with underscores as spaces,
        // "My App", and the version without a "v", "1.0".
        assertTrue(rowText(activity, 1, "My App").matches("My App\\|1.0\\|.+\\|Установлено"));
    }

    @Test
    public void restoreStartsAnInstallRequestPerCheckedBackup() {
        click(R.id.button_restore);
        // With nothing checked, restore only shows a toast and keeps its label.
        assertEquals("Выберите приложение", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.restore), ((TextView) page().findViewById(R.id.button_restore)).getText());
        checkBoth();
        click(R.id.button_restore);
        for (int i = 0; i < 2; i++) {
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content", install.getData().getScheme());
            // Each checked backup gets its own install intent with a content URI and only the read
            // grant.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        }
    }

    @Test
    public void deleteRemovesTheCheckedBackupsAfterConfirmingAndClearsTheInstalledStatus() {
        TestApps.showTab(activity, 0);
        // While One's backup exists, the installed tab marks One as archived.
        assertTrue(rowText(activity, 0, "One").endsWith("|Архивировано"));
        TestApps.showTab(activity, 1);

        click(R.id.button_delete);
        assertEquals("Выберите приложения для удаления", ShadowToast.getTextOfLatestToast());
        checkBoth();
        click(R.id.button_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApps.settle();
        // Cancelling the dialog deletes nothing.
        assertTrue(one.exists());
        click(R.id.button_delete);
        confirm();
        assertFalse(one.exists());
        assertFalse(gone.exists());
        assertNull(row(activity, 1, "One"));
        // Deleting every backup empties the list and shows the empty view.
        assertEquals(View.VISIBLE, page().findViewById(R.id.empty_view).getVisibility());

        TestApps.showTab(activity, 0);
        assertTrue(rowText(activity, 0, "One").endsWith("|"));
        TestApps.showTab(activity, 1);
        // The installed tab drops One's archived status, and the title returns to the app name
        // since no check remains.
        assertEquals(activity.getString(R.string.app_name), String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void shareSendsTheCheckedApks() {
        click(R.id.button_share);
        assertEquals("выберите приложение чтобы поделиться", ShadowToast.getTextOfLatestToast());
        checkBoth();
        click(R.id.button_share);
        // The send intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void refreshRereadsTheFolderAndCreatesItWhenMissing() throws Exception {
        one.delete();
        gone.delete();
        backupFolder().delete();
        click(R.id.button_refresh);
        // Refresh recreates the deleted folder before reading it.
        assertTrue(backupFolder().isDirectory());
        TestApps.waitFor(() -> row(activity, 1, "Gone") == null);
        TestApps.apk(backupFolder(), "Two.apk", "com.example.two", "2.0", "Two");
        click(R.id.button_refresh);
        TestApps.waitFor(() -> row(activity, 1, "Two") != null);
    }

    private Intent contextItem(int id) {
        row(activity, 1, "Gone").performLongClick();
        // The long click sets the adapter's context position, and onMenuItemSelected then delivers
        // the item as if picked from the context menu. Returns the next started intent, or null
        // for items that only open a dialog.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id));
        TestApps.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void contextMenuItemsDoTheirJobs() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 1, "Gone").createContextMenu(menu);
        // titles also checks that the item ids run 0 to 5 in order, the ids the fragment switches
        // on.
        assertEquals(Arrays.asList("Install", "On google play", "Details", "Delete", "Send", "Share market link"), titles(menu));

        assertEquals(Intent.ACTION_INSTALL_PACKAGE, contextItem(0).getAction());
        Intent store = contextItem(1);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.gone"), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        // Details starts nothing and instead shows a dialog with path, size and date.
        assertNull(contextItem(2));
        Dialog details = ShadowDialog.getLatestDialog();
        String message = String.valueOf(((TextView) details.findViewById(android.R.id.message)).getText());
        assertTrue(message, message.matches("(?s)Путь: " + gone.getPath() + "\n\nРазмер: [0-9.]+ KB\n\nДата: .+"));
        details.dismiss();
        Intent send = contextItem(4).getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        Intent link = contextItem(5).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the store link after a leading space.
        assertEquals(" https://play.google.com/store/apps/details?id=com.example.gone", link.getStringExtra(Intent.EXTRA_TEXT));

        // Delete also asks first; the row disappears only after confirm.
        assertNull(contextItem(3));
        confirm();
        assertFalse(gone.exists());
        assertNull(row(activity, 1, "Gone"));
    }
}
