/*
 * Robolectric tests of what MainActivity shows when launched through TestApps.launch, and how that
 * changes across several launches within one test. The first launch must show two tabs, the app
 * name as the toolbar title, and a first-run dialog that names the backup folder, which must
 * already exist. The promo banner must be hidden and the theme light, unless a stored "Theme"
 * value of 1 selects the dark theme. Launch order inside a test matters: the second launch brings
 * a rate prompt and a visible banner, and the third brings neither.
 */
package com.zendetor.appbackuprestore;

import static com.zendetor.appbackuprestore.TestApps.backupFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads a shown AlertDialog's body from the platform's android.R.id.message view so assertions
     * can compare it with a plain String.
     */
    private static String message(AlertDialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void startShowsTheToolbarBothTabsAndTheFirstRunDialog() {
        MainActivity activity = TestApps.launch().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Установлено", tabs.getTabAt(0).getText());
        assertEquals("Архивировано", tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        // The most recently shown dialog is taken as the first-run notice; its text wraps the
        // backup folder path in "( " and " )".
        AlertDialog firstRun = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Backup apps will be stored on ( " + backupFolder() + " )", message(firstRun));
        // Launch must also create the folder on disk, not only name it.
        assertTrue(backupFolder().isDirectory());
        assertEquals(View.GONE, activity.findViewById(R.id.promo_banner).getVisibility());
        TypedValue light = new TypedValue();
        // isLightTheme resolves to nonzero data in a light theme and to 0 in a dark one, which is
        // how both theme tests tell the themes apart.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertTrue(light.data != 0);
    }

    @Test
    public void theSavedDarkThemeIsApplied() {
        // commit writes synchronously, unlike apply, so the value is stored before the activity
        // reads it during launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Theme", 1).commit();
        MainActivity activity = TestApps.launch().get();
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void theSecondRunAsksOnceToRateAndEvenRunsShowThePromo() {
        // Only running this launch matters; the next one is then the second run the test name
        // refers to.
        TestApps.launch();
        MainActivity second = TestApps.launch().get();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("If you like the app, please rate it on Google Play.", message(rate));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's queued work finish before the started activity is read.
        TestApps.settle();
        // The positive button must open the app's own store page.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.zendetor.appbackuprestore"),
                shadowOf(second).getNextStartedActivity().getData());
        // On this second run the banner is shown and leads to another app's store page.
        View promo = second.findViewById(R.id.promo_banner);
        assertEquals(View.VISIBLE, promo.getVisibility());
        promo.performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.scn.sudokuchamp"),
                shadowOf(second).getNextStartedActivity().getData());

        // An unchanged dialog count after the third launch proves the rate prompt is asked only
        // once, and the banner must be hidden again on that odd-numbered run.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity third = TestApps.launch().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, third.findViewById(R.id.promo_banner).getVisibility());
    }
}
