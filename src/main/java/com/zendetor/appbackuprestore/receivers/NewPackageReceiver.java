/*
 * Handles a package broadcast by starting BackgroundBackupService with the package name taken from
 * the intent's data URI.
 */
package com.zendetor.appbackuprestore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zendetor.appbackuprestore.BackgroundBackupService;
import com.zendetor.appbackuprestore.MainActivity;

public class NewPackageReceiver extends BroadcastReceiver {

    private static final String logTag = NewPackageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(logTag, "onReceive: ");
        // Without a data URI there is no package name to back up.
        if (intent.getData() == null) return;

        // The data URI has the form "package:com.example.app", and its scheme-specific part is the
        // package name.
        final String packageNameOfInstalledApp = intent.getData().getEncodedSchemeSpecificPart();

        Intent in = new Intent(context, BackgroundBackupService.class);
        in.putExtra("package_name", packageNameOfInstalledApp);
        context.startService(in);
        // The installed list has a new app: the main screen reloads it on its next resume.
        MainActivity.Companion.setRefreshEventPending(true);
    }
}
