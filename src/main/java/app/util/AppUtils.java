/*
 * Collects static helpers used across the app's archive screens. These include comparators that
 * order AppEntry lists, intents that uninstall or share APK files, and conversion of sizes and
 * dates to display text. It also scans a backup folder for package-and-version keys, finds mounted
 * external storage roots, and rescales icons. The helpers keep no state between calls; each works
 * only on its arguments and the passed Context, so they can be called in any order.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.SortedList;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import app.archive.model.AppEntry;

@SuppressWarnings("ResultOfMethodCallIgnored")
public abstract class AppUtils {
    /**
     * Sorts by case-insensitive app name. For example, "apple" in one category and "Banana" in
     * another compare as -1, because "banana" sorts after "apple", so apple comes first.
     */
    public static final Comparator<AppEntry> NAME_ASC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            // Entries in different categories never compare as equal. Tied lowercase names there
            // are ordered by category. Within one category, ordering is by lowercase name.
            if (!a.getCategory().equals(b.getCategory())) {
                if (b.getAppName().toLowerCase().compareTo(a.getAppName().toLowerCase()) < 0) {
                    return 1;
                } else if (b.getAppName().toLowerCase().compareTo(a.getAppName().toLowerCase()) > 0) {
                    return -1;
                } else
                    return a.getCategory().compareTo(b.getCategory());
            } else {
                return a.getAppName().toLowerCase().compareTo(b.getAppName().toLowerCase());
            }
        }
    };
    /**
     * Mirror of NAME_ASC: the same rules with the operands swapped, giving descending names. Tied
     * names in different categories fall back to descending category.
     */
    public static final Comparator<AppEntry> NAME_DESC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            if (!b.getCategory().equals(a.getCategory())) {
                if (a.getAppName().toLowerCase().compareTo(b.getAppName().toLowerCase()) < 0) {
                    return 1;
                } else if (a.getAppName().toLowerCase().compareTo(b.getAppName().toLowerCase()) > 0) {
                    return -1;
                } else
                    return b.getCategory().compareTo(a.getCategory());
            } else {
                return b.getAppName().toLowerCase().compareTo(a.getAppName().toLowerCase());
            }
        }
    };
    /**
     * Wraps each entry's date in a Date, so the order follows the raw long values, oldest first.
     */
    public static final Comparator<AppEntry> DATE_ASC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            Date date1 = new Date(a.getDate());
            Date date2 = new Date(b.getDate());
            return date1.compareTo(date2);
        }
    };
    /**
     * Swaps the operands of DATE_ASC, so the newest entry comes first.
     */
    public static final Comparator<AppEntry> DATE_DESC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            Date date1 = new Date(b.getDate());
            Date date2 = new Date(a.getDate());
            return date1.compareTo(date2);
        }
    };
    /**
     * Gives the same signs as SIZE_ASC_LONG: smaller sizes come first.
     */
    public static final Comparator<AppEntry> SIZE_ASC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            if (a.getSize() < b.getSize()) {
                return -1;
            } else {
                // Equal sizes return 0.
                if (a.getSize() == b.getSize()) {
                    return 0;
                }
                return 1;
            }
        }
    };
    public static final Comparator<AppEntry> SIZE_ASC_LONG = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            // For example, sizes 10 and 20 give Long.compare = -1, so the 10-byte entry sorts
            // first.
            return Long.compare(a.getSize(), b.getSize());
        }
    };
    /**
     * Inverse of SIZE_ASC: larger sizes come first.
     */
    public static final Comparator<AppEntry> SIZE_DESC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            if (a.getSize() < b.getSize()) {
                return 1;
            } else {
                // As in SIZE_ASC, equal sizes return 0.
                if (a.getSize() == b.getSize()) {
                    return 0;
                }
                return -1;
            }
        }
    };
    public static final Comparator<AppEntry> SIZE_DESC_LONG = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            // Flips the sign of the ascending result. With sizes 10 and 20, Long.compare gives -1
            // and Integer.compare(0, -1) gives 1, so the 20-byte entry sorts first.
            return Integer.compare(0, Long.compare(a.getSize(), b.getSize()));
        }
    };

    public static final Comparator<AppEntry> SORT_KEY_ASC = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            // Relies on the sort key's own compareTo, so the order is whatever natural order that
            // key type defines.
            return a.getSortKey().compareTo(b.getSortKey());
        }
    };
    private static final Pattern SLASH_PATTERN = Pattern.compile("/");
    /**
     * Matches a whole string of one or more hex digits. getExternalMounts uses it to test the
     * first four characters of a storage volume folder.
     */
    public static final Pattern HEX_PATTERN = Pattern.compile("^\\p{XDigit}+$");

    public static boolean isPackageInstalled(Context context, String packageName) {

        // Asks the PackageManager for the package. A NameNotFoundException means it is not
        // installed, so false is returned instead of rethrowing.
        try { context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES); return true; } catch (PackageManager.NameNotFoundException e) { return false; }
    }

    public static AppEntry copyAppEntry(AppEntry appEntry) {

        // Builds a new entry from the eight constructor fields. The version name and icon are not
        // constructor arguments, so they are set separately below.
        AppEntry copy = new AppEntry(appEntry.getAppName(), appEntry.getCategory(), appEntry.getSize(), appEntry.getDate(), appEntry.getSortKey(), appEntry.getFilePath(), appEntry.getPackageName(), appEntry.getExtra());
        // The archived row shows the same version and icon as the installed one.
        copy.setVersionName(appEntry.getVersionName());
        copy.setIcon(appEntry.getIcon());
        return copy;
    }

    public static void uninstallApp(Context context, AppEntry appInfo) {

        Intent intent = new Intent(Intent.ACTION_DELETE);
        // The "package:" URI scheme tells the system uninstall dialog which package to remove. The
        // user still confirms the removal in that dialog.
        intent.setData(Uri.parse("package:" + appInfo.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Picks the largest unit below which the size falls and prints two decimals. For example, 1536
     * gives "1.50 KB", 5242880 gives "5.00 MB", and 512 gives "0.50 KB". Sizes of 1024^4 bytes or
     * more match no branch and return the empty string.
     */
    public static String formatSize(Long size) {

        String hrSize = "";
        DecimalFormat dec = new DecimalFormat("0.00");
        float fSize = 0;
        if (size < 1024f * 1024) {
            fSize = (((float) size / 1024f));
            hrSize = dec.format(fSize) + " KB";
        } else if (size < 1024f * 1024 * 1024) {
            fSize = (((float) size / 1024 / 1024f));
            hrSize = dec.format(fSize) + " MB";
        } else if (size < 1024f * 1024 * 1024 * 1024) {
            fSize = (((float) size / 1024 / 1024 / 1024f));
            hrSize = dec.format(fSize) + " GB";
        }
        return hrSize;
    }

    /**
     * Returns one key per APK in dir, formed as package name followed directly by version name
     * with no separator. A missing or unreadable directory yields an empty list.
     */
    public static ArrayList<String> listBackupApks(Context context, String dir) {

        ArrayList<String> packageVersions = new ArrayList<>();
        File zDirectory = new File(dir);
        File zFileList[] = zDirectory.listFiles();
        if (zFileList == null) {
            return packageVersions;
        }

        for (File zFile : zFileList) {
            String path = zFile.getAbsolutePath();
            if (path.endsWith(".apk")) {
                PackageManager packageManager = context.getPackageManager();
                // Reads the package's manifest from the APK file itself. A null result, or null
                // applicationInfo, sends the file to the name-based fallback below.
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    if (appInfo != null) {
                        String packageName = appInfo.packageName;
                        String versionName = packageInfo.versionName;
                        packageVersions.add(packageName + versionName);
                        continue;
                    }
                }
                // Fall back to reading package and version from the "_P_..._V_....apk" file name
                if (!dir.equals(Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/")) {
                    String packageName;
                    String versionName;
                    try {
                        // With no "_V_" in the path, the end index is -1 and substring throws. The
                        // file is then skipped rather than added.
                        packageName = path.substring(path.indexOf("_P_") + 3, path.indexOf("_V_"));
                    } catch (StringIndexOutOfBoundsException ignored) {
                        continue;
                    }
                    try {
                        versionName = path.substring(path.indexOf("_V_") + 3, path.lastIndexOf(".apk"));
                    } catch (StringIndexOutOfBoundsException ignored) {
                        continue;
                    }
                    packageVersions.add(packageName + versionName);
                }
            }
        }
        return packageVersions;
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // Creates an empty ARGB bitmap of the requested size. Stretching the drawable's bounds to
        // fill it renders any drawable type at that size.
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Gathers candidate external storage root paths from three sources: the output of the mount
     * command, the app's external files dirs, and the primary external storage directory. The
     * HashSet removes duplicates.
     */
    public static HashSet getExternalMounts(Context context) {
        final HashSet<String> out = new HashSet<String>();
        StringBuilder s = new StringBuilder();
        try {
            final Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            // Waits for the command to exit, then reads all its output. stderr is merged in, and
            // any failure leaves s empty.
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                s.append(new String(buffer, 0, read));
            }
            is.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Splitting an empty output still yields one empty line, so the loop body below runs at
        // least once.
        final String[] lines = s.toString().split("\n");
        for (String line : lines) {
            // First pass: on lines that mention storage and sdcard or sdfs, keep every token that
            // is an absolute path under a storage folder and does not contain emul.
            if (line.toLowerCase().contains("storage")) {
                if (line.toLowerCase().contains("sdcard") || line.toLowerCase().contains("sdfs")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/") && !part.toLowerCase().contains("emul") && part.toLowerCase().contains("storage")) {
                            out.add(part);
                            Log.d("Util", "getExternalMounts: final path " + part);
                        }
                    }
                }

            }

            if (line.toLowerCase().contains("storage")) {
                for (String part : line.split(" ")) {
                    if (part.startsWith("/") && !part.toLowerCase().contains("emul") && part.toLowerCase().contains("storage")) {
                        // Keep paths whose folder under the first one starts with a hex volume id
                        int first = part.indexOf("/", 1);
                        int second = first + 5;
                        if (second <= part.length()) {
                            String p = part.substring(first + 1, second);
                            Log.d("Util", "getExternalMounts: path " + p);
                            if (HEX_PATTERN.matcher(p).matches()) {
                                Log.d("Util", "getExternalMounts: Yah got the path " + part);
                                out.add(part);
                            }
                        }


                    }
                }
            }


            // Runs again for every mount line. Each run adds the same paths, which the set
            // absorbs.
            File[] names = ContextCompat.getExternalFilesDirs(context, null);
            for (File path : names) {
                if (path != null) {
                    if (path.getPath().toLowerCase().contains("storage")) {
                        for (String part : path.getPath().split(" ")) {
                            if (part.startsWith("/") && !part.toLowerCase().contains("emul") && part.toLowerCase().contains("storage")) {
                                int first = part.indexOf("/", 1);
                                int second = first + 5;
                                if (second <= part.length()) {
                                    String p = part.substring(first + 1, second);
                                    // Takes the path up to first + 10, which keeps a
                                    // nine-character volume id. For example,
                                    // "/storage/1A2B-3C4D/Android/data/..." gives
                                    // "/storage/1A2B-3C4D".
                                    String p2 = part.substring(0, first + 10);
                                    if (HEX_PATTERN.matcher(p).matches()) {

                                        out.add(p2);
                                    }
                                }


                            }
                        }
                    }
                }
            }
            // Adds the primary external storage root. Because the loop runs at least once, it is
            // in every result.
            out.add(Environment.getExternalStorageDirectory().toString());

        }
        Log.d("Util", "getExternalMounts: final " + out);
        return out;
    }

    public static Drawable scaleDrawable(Context context, Drawable drawable, int width, int height) {
        // Bitmap drawables are rescaled directly with filtering. Any other drawable is first
        // rendered into a new bitmap of the target size.
        if (drawable instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, true);
            return new BitmapDrawable(context.getResources(), bitmapResized);
        } else {

            Bitmap b = drawableToBitmap(drawable, width, height);
            return new BitmapDrawable(context.getResources(), b);
        }

    }

    /**
     * Maps each adapter position to its entry, keeping the order of positions. A repeated position
     * yields the same entry twice.
     */
    public static ArrayList<AppEntry> getAppsAtPositions(SortedList<AppEntry> sortedList, List<Integer> positions) {
        ArrayList<AppEntry> list = new ArrayList<>();
        for (Integer position : positions) {
            AppEntry appEntry = sortedList.get(position);
            list.add(appEntry);

        }
        return list;
    }

    /**
     * The apps whose position is checked in the selection array.
     */
    public static ArrayList<AppEntry> getSelectedApps(List<AppEntry> apps, SparseBooleanArray selected) {
        ArrayList<AppEntry> list = new ArrayList<>();
        // Indexes match between apps and selected. SparseBooleanArray.get returns false for keys
        // it does not hold, so unmarked positions are skipped.
        for (int i = 0; i < apps.size(); i++) {
            if (selected.get(i)) {
                list.add(apps.get(i));
            }
        }
        return list;
    }

    public static String formatDate(long date) {
        Date dateTime = new Date(date);
        // Formats only the date part, in the default locale's style.
        return DateFormat.getDateInstance().format(dateTime);
    }

    public static void shareApp(Context context, AppEntry app) {
        // A single file is still sent through the multiple-send action, as a one-element stream
        // list. This matches shareApps.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        File file = new File(app.getFilePath());
        intent.setType("application/vnd.android.package-archive");
        ArrayList<Uri> files = new ArrayList<Uri>();

        // FileProvider turns the file path into a content URI that receiving apps can read. It
        // throws if the file lies outside the paths configured for that authority.
        Uri uri = FileProvider.getUriForFile(context, "com.zendetor.appbackuprestore.provider", file);

        files.add(uri);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        try {
            // Without the chooser the user could not pick the target app. If no activity can
            // receive the APK, the exception is caught and nothing happens.
            context.startActivity(Intent.createChooser(intent, "Send File Using"));
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void shareApps(Context context, ArrayList<AppEntry> appEntries) {
        // With nothing selected, a short toast prompt is shown instead of an empty share.
        if (appEntries.isEmpty()) {
            Toast.makeText(context, "выберите приложение чтобы поделиться", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/vnd.android.package-archive");
            ArrayList<Uri> files = new ArrayList<Uri>();

            Uri uri;
            for (AppEntry appEntry : appEntries) {

                // Builds one content URI per entry, under the same authority that shareApp uses.
                uri = FileProvider.getUriForFile(context, "com.zendetor.appbackuprestore.provider", new File(appEntry.getFilePath()));

                files.add(uri);
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            try {
                context.startActivity(Intent.createChooser(intent, "Отправить файл с"));
            } catch (ActivityNotFoundException e) {
            }
        }

    }
}
