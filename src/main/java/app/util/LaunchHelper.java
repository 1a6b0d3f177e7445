/*
 * Holds static steps run at launch and cannot be instantiated; the one shown step is a single
 * rating prompt, driven by a boolean in private shared preferences, whose Rate button opens the
 * app's store page.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Work done once per launch of the main screen.
 */
public final class LaunchHelper {

    private LaunchHelper() {
    }

    /**
     * The first run sets "RATE_ME" in "PREFERENCE"; the next launch asks once to rate the app and
     * clears it.
     */
    public static void onLaunch(final Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // A missing key reads as false, so nothing shows unless something has set the flag.
        if (!settings.getBoolean("RATE_ME", false)) {
            return;
        }
        // Cleared before the dialog shows, so dismissing or rotating it away still counts as the
        // one prompt.
        settings.edit().putBoolean("RATE_ME", false).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you like the app, please rate it on Google Play.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        try {
                            // setPackage limits the view intent to the Play Store app. When that
                            // app is absent, ActivityNotFoundException is thrown and swallowed,
                            // and the tap does nothing.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending"));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
