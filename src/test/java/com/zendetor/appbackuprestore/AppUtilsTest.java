/*
 * Robolectric tests for AppUtils: size formatting, the list comparators, and how backup APKs are
 * found in a folder.
 */
package com.zendetor.appbackuprestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import app.archive.model.AppEntry;
import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Builds an entry with only name, package and size set; the sort key stays null.
     */
    private static AppEntry entry(String name, String packageName, long size) {
        AppEntry entry = new AppEntry();
        entry.setAppName(name);
        entry.setPackageName(packageName);
        entry.setSize(size);
        return entry;
    }

    @Test
    public void sizesGoUpAUnitAt1024() {
        // Fixes the locale so the decimal separator is a point.
        Locale.setDefault(Locale.US);
        // 1536 / 1024 = 1.5, printed with two decimals as "1.50 KB".
        assertEquals("1.50 KB", AppUtils.formatSize(1536L));
        assertEquals("1.00 MB", AppUtils.formatSize(1024L * 1024));
        assertEquals("1.50 GB", AppUtils.formatSize(1024L * 1024 * 1536));
        // One TiB formats as an empty string, because the units stop at GB.
        assertEquals("", AppUtils.formatSize(1024L * 1024 * 1024 * 1024));
    }

    @Test
    public void ordersIgnoreCaseTieEqualSizesAndSortByPackage() {
        AppEntry alpha = entry("alpha", "com.example.z", 10);
        AppEntry beta = entry("Beta", "com.example.a", 10);
        // Names compare ignoring case, so "alpha" sorts before "Beta" even though 'B' comes before
        // 'a' in plain char order; equal sizes compare as 0.
        assertTrue(AppUtils.NAME_ASC.compare(alpha, beta) < 0);
        assertTrue(AppUtils.NAME_DESC.compare(alpha, beta) > 0);
        assertEquals(0, AppUtils.SIZE_ASC.compare(alpha, beta));
        assertEquals(0, AppUtils.SIZE_DESC.compare(alpha, beta));
        // With no sort key the package is used, and "com.example.z" follows "com.example.a".
        assertTrue(AppUtils.SORT_KEY_ASC.compare(alpha, beta) > 0);

        // One name in two categories: each order gives the pair opposite signs.
        AppEntry first = new AppEntry("Same", "a", 1, 0, null, "/a.apk", "com.example.a", "");
        AppEntry second = new AppEntry("same", "b", 2, 0, null, "/b.apk", "com.example.b", "");
        for (Comparator<AppEntry> order : Arrays.asList(AppUtils.NAME_ASC, AppUtils.NAME_DESC)) {
            assertNotEquals(0, order.compare(first, second));
            assertEquals(-Integer.signum(order.compare(first, second)), Integer.signum(order.compare(second, first)));
        }
    }

    @Test
    public void backupsAreKnownByTheirApkOrOutsideTheDefaultFolderByTheirFileName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
        // A real APK outside the default folder is listed by package plus version, "com.example.a"
        // + "1". The fake B file is listed from its name parts, "com.example.b" + "2.0".
        // "nameless.apk" and "notes.txt" are left out.
        TestApps.apk(other, "a.apk", "com.example.a", "1", "A");
        for (String name : new String[]{"B_P_com.example.b_V_2.0.apk", "nameless.apk", "notes.txt"}) {
            try (FileWriter out = new FileWriter(new File(other, name))) {
                out.write("not an apk");
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("com.example.a1", "com.example.b2.0")),
                new HashSet<Object>(AppUtils.listBackupApks(context, other.getPath() + "/")));

        File standard = TestApps.backupFolder();
        standard.mkdirs();
        new File(other, "B_P_com.example.b_V_2.0.apk").renameTo(new File(standard, "B_P_com.example.b_V_2.0.apk"));
        // In the default backup folder a non-APK is not recognised from its file name alone, so
        // nothing is listed.
        assertEquals(0, AppUtils.listBackupApks(context, standard.getPath() + "/").size());
    }
}
