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
import java.util.HashSet;
import java.util.Locale;

import app.archive.model.AppEntry;
import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static AppEntry entry(String name, String packageName, long size) {
        AppEntry entry = new AppEntry();
        entry.setAppName(name);
        entry.setPackageName(packageName);
        entry.setSize(size);
        return entry;
    }

    @Test
    public void sizesGoUpAUnitAt1024() {
        Locale.setDefault(Locale.US);
        assertEquals("1.50 KB", AppUtils.formatSize(1536L));
        assertEquals("1.00 MB", AppUtils.formatSize(1024L * 1024));
        assertEquals("1.50 GB", AppUtils.formatSize(1024L * 1024 * 1536));
        assertEquals("", AppUtils.formatSize(1024L * 1024 * 1024 * 1024));
    }

    @Test
    public void ordersIgnoreCaseKeepEqualSizesApartAndSortByPackage() {
        AppEntry alpha = entry("alpha", "com.example.z", 10);
        AppEntry beta = entry("Beta", "com.example.a", 10);
        assertTrue(AppUtils.NAME_ASC.compare(alpha, beta) < 0);
        assertTrue(AppUtils.NAME_DESC.compare(alpha, beta) > 0);
        assertNotEquals(0, AppUtils.SIZE_ASC.compare(alpha, beta));
        assertNotEquals(0, AppUtils.SIZE_DESC.compare(alpha, beta));
        assertEquals(0, AppUtils.SIZE_ASC.compare(alpha, alpha));
        assertTrue(AppUtils.SORT_KEY_ASC.compare(alpha, beta) > 0);
    }

    @Test
    public void backupsAreKnownByTheirApkOrOutsideTheDefaultFolderByTheirFileName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File other = new File(Environment.getExternalStorageDirectory(), "Other");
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
        assertEquals(0, AppUtils.listBackupApks(context, standard.getPath() + "/").size());
    }
}
