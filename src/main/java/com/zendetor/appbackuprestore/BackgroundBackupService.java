/*
 * Copies the APK of a newly installed package into the backup folder when automatic backup is
 * turned on. The package name arrives as an intent extra. Preferences choose the folder and
 * whether the version goes into the file name, and PackageManager supplies the label, version and
 * APK path. The copy goes through a persisted Storage Access Framework tree when the folder lies
 * outside primary external storage on API 21+, and through plain java.io files otherwise. A
 * finished copy posts an optional notification and sets MainActivity's refresh flag.
 */
package com.zendetor.appbackuprestore;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BackgroundBackupService extends IntentService {

    /**
     * IntentService needs a worker thread name, and the system builds the service through this
     * no-argument constructor.
     */
    public BackgroundBackupService() {
        super("BackgroundBackupService");
    }

    /**
     * Posts only when the preference_auto_backup_notify preference is true, which defaults to
     * false, and tapping the notification opens MainActivity.
     */
    private void showBackupDoneNotification(Context context, String appName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("preference_auto_backup_notify", false))
            return;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle("Backup done for " + appName);
        mBuilder.setContentText("Click to see");
        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Hide the right icon in the notification's content view
        int idr = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        if(idr != 0) {
            if (notification.contentView != null)
                notification.contentView.setViewVisibility(idr, View.INVISIBLE);
        }
        // The fixed id 42 makes each new backup notification replace the previous one instead of
        // stacking.
        mNotificationManager.notify(42, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Automatic backup defaults to off, and then the intent is dropped without any lookup or
        // copy.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preference_auto_backup", false))
            return;

        // The "Browdefault" preference holds the chosen folder, defaulting to
        // Apps_backup_reinstall under the external storage root.
        String backupfolder = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Browdefault",
                Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/");
        // NewPackageReceiver puts the package name under this key.
        String packageNameOfInstalledApp = intent.getStringExtra("package_name");

        // When true, the version name is appended to the file name, so label "Notes" with version
        // "2.1" gives "Notes2.1.apk" and otherwise "Notes.apk".
        boolean overrideVersion = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preference_key_override_app_version", false);

        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInformation = null;
        try {
            applicationInformation = packageManager.getApplicationInfo(packageNameOfInstalledApp, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
            // A package that is gone again, or no package name, leaves nothing to copy.
            return;
        }
        // The later lookups fall back to version "unknown" and an empty source path.
        final String applicationLabel =
                (applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : "(unknown)").toString();
        String versionname = "unknown";
        try {
            versionname = packageManager.getPackageInfo(packageNameOfInstalledApp, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String pathToSource = "";
        try {
            pathToSource = packageManager.getApplicationInfo(packageNameOfInstalledApp, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Backup folder outside primary external storage is reached through the persisted tree URI
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !backupfolder.contains(Environment.getExternalStorageDirectory().toString())){
            // The first persisted permission is taken as the tree root that holds the backup
            // subfolder.
            List<UriPermission> persistedUriPermissions = getApplicationContext().getContentResolver().getPersistedUriPermissions();
            UriPermission persistedUri = persistedUriPermissions.get(0);
            DocumentFile treeRoot = DocumentFile.fromTreeUri(getApplicationContext(),persistedUri.getUri());
            // An existing Apps_backup_reinstall folder is reused, and one is created only when the
            // lookup finds nothing.
            DocumentFile backupDir = treeRoot.findFile("Apps_backup_reinstall");
            if(backupDir == null) {
                backupDir = treeRoot.createDirectory("Apps_backup_reinstall");
            }
            try {
                DocumentFile dest;
                if (overrideVersion)
                    dest = backupDir.createFile("application/vnd.android.package-archive", applicationLabel + versionname + ".apk");
                else
                    dest = backupDir.createFile("application/vnd.android.package-archive", applicationLabel  + ".apk");

                // Wrapping the APK path as a file DocumentFile lets the same ContentResolver
                // stream API read it.
                DocumentFile source = DocumentFile.fromFile(new File(pathToSource));
                OutputStream out = getApplicationContext().getContentResolver().openOutputStream(dest.getUri());
                InputStream in = getApplicationContext().getContentResolver().openInputStream(source.getUri());
                // Copies in 3072-byte chunks until read returns -1 at end of stream.
                byte[] buf = new byte[3072];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                showBackupDoneNotification(getApplicationContext(), applicationLabel);
                // Signals MainActivity that its list of backups changed.
                MainActivity.Companion.setRefreshPending(true);
            } catch (FileNotFoundException ex) {
                // Failures are only printed, so neither the notification nor the refresh flag is
                // set.
                System.out.println(ex.getMessage() + " in the specified directory.");
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        } else {
            // Reached below API 21 or when the folder is under primary external storage, where
            // direct file access is used.
            File in = new File(pathToSource);
            try {
                File dest;
                File destFolder = new File(backupfolder);
                // mkdirs also creates any missing parent folders.
                if (!destFolder.isDirectory())
                    destFolder.mkdirs();

                if (overrideVersion)
                    dest = new File(destFolder.getPath() + "/" + applicationLabel + versionname + ".apk");
                else
                    dest = new File(destFolder.getPath() + "/" + applicationLabel  + ".apk");

                // A label containing "/" or ".." would put the file outside the backup folder, so
                // the canonical parent must equal the folder, or the IOException below skips the
                // copy.
                if (!destFolder.getCanonicalFile().equals(dest.getCanonicalFile().getParentFile()))
                    throw new IOException("Invalid backup file name for " + applicationLabel);

                // FileOutputStream truncates an existing file anyway, so a backup with the same
                // name overwrites the older one.
                dest.createNewFile();
                InputStream is = new FileInputStream(in);
                OutputStream os = new FileOutputStream(dest);
                byte[] buf = new byte[3072];
                int len;
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
                is.close();
                os.close();
                showBackupDoneNotification(getApplicationContext(), applicationLabel);
                MainActivity.Companion.setRefreshPending(true);
            } catch (FileNotFoundException ex) {
                System.out.println(ex.getMessage() + " in the specified directory.");
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }

    }

}
