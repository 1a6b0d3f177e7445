/*
 * Supplies static helpers for Robolectric tests of MainActivity. It builds real APK files by
 * running aapt against a framework resource APK and registers them as installed packages with the
 * shadow package manager. It also sets the all-files-access app op, and launches the activity
 * after clearing the cached view model factory. After launching or starting background work, a
 * test calls settle or waitFor to drain the main looper until results reach the views. The test
 * then reads the ViewPager2 pages' RecyclerView rows through list, row and rowText.
 */
package com.zendetor.appbackuprestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The device the tests run on: real APK files made with aapt, packages installed in Robolectric's
 * package manager, storage access, and waits for the app's background work.
 */
final class TestApps {
    /**
     * Passed to aapt with -I so the android: attributes in the generated manifest resolve; aapt
     * exits nonzero if this file is absent.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private TestApps() {
    }

    /**
     * Resolved on each call, so it follows whatever external storage directory is current at that
     * moment.
     */
    static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Apps_backup_reinstall");
    }

    /**
     * Writes a real APK with the given package, version and label.
     */
    static File apk(File dir, String fileName, String packageName, String version, String label) throws Exception {
        dir.mkdirs();
        // The manifest goes in a fresh temporary folder on every call, so only the APK itself
        // lands in dir.
        File work = Files.createTempDirectory("apk").toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        try (FileWriter out = new FileWriter(manifest)) {
            // Values are pasted in without XML escaping, so package, version and label must not
            // contain quotes or angle brackets; versionCode is always 1.
            out.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                    + "\" android:versionCode=\"1\" android:versionName=\"" + version + "\"><application android:label=\""
                    + label + "\"/></manifest>");
        }
        File apk = new File(dir, fileName);
        // -f overwrites an existing file of the same name, and inheritIO sends aapt's messages to
        // the test output.
        java.lang.Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
                "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + packageName);
        }
        return apk;
    }

    /**
     * Installs a package whose source APK is a real file.
     */
    static File install(String packageName, String version, String label) throws Exception {
        // Each install gets its own temporary folder holding base.apk, so installing several
        // packages never overwrites an earlier APK.
        File apk = apk(Files.createTempDirectory("installed").toFile(), "base.apk", packageName, version, label);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point at the real file, so code that copies a package's APK finds
        // actual bytes.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /**
     * Gives or takes the app's all-files access, as the user does on the settings screen.
     */
    static void allFilesAccess(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // Denial uses MODE_ERRORED, keyed to this process's uid and the app's own package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static ActivityController<MainActivity> launch() {
        // The external directory is added before the activity is built, so storage exists when the
        // app first looks.
        ShadowEnvironment.addExternalDir("sdcard");
        // The view model factory keeps the first Application it was given; each test has its own.
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            // Clearing the static forces the next factory lookup to build a new one for the
            // current Application.
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main looper until the app's background loads and copies have posted their results.
     */
    static void settle() {
        // Fifteen rounds of idle plus a 20 ms sleep give background threads about 300 ms to post.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; the condition is checked first, so a condition already true returns
        // without settling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
        }
    }

    static void showTab(MainActivity activity, int tab) {
        ((androidx.viewpager2.widget.ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(tab, false);
        settle();
    }

    static View row(MainActivity activity, int tab, String name) {
        RecyclerView list = list(activity, tab);
        // Only attached children are searched, so a row scrolled out of view is not found and null
        // is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The name must match exactly; the first matching row wins.
            if (((TextView) list.getChildAt(i).findViewById(R.id.appname)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The texts of a row: name|version|size and date|status.
     */
    static String rowText(MainActivity activity, int tab, String name) {
        View row = row(activity, tab, name);
        return row == null ? null : ((TextView) row.findViewById(R.id.appname)).getText() + "|"
                + ((TextView) row.findViewById(R.id.appver)).getText() + "|"
                + ((TextView) row.findViewById(R.id.apptime)).getText() + "|"
                + ((TextView) row.findViewById(R.id.appStatus)).getText();
    }

    static RecyclerView list(MainActivity activity, int tab) {
        // ViewPager2's fragment adapter tags each page "f" plus its position; a page never shown
        // has no fragment, and requireView throws if its view is gone.
        View page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab).requireView();
        // Tab 0 uses its own list id; every other tab uses R.id.recycler.
        return page.findViewById(tab == 0 ? R.id.my_recycler_view : R.id.recycler);
    }
}
