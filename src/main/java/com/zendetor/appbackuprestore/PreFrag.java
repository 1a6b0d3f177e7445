/*
 * Lets the user choose the backup folder and stores its path under the "Browdefault" key in the
 * default shared preferences. Clicking the "preference_dialog" entry opens a dialog where a mount
 * from AppUtils.getExternalMounts is picked and a folder name typed. On OK, primary storage (and
 * every mount before Lollipop) uses plain File calls, while other mounts go through a persisted
 * document-tree grant, asking for one via the system picker when none exists. While the fragment
 * is resumed, each preference change refreshes the entry's summary and copies the path into
 * InstalledFrag.directoryPath.
 */
package com.zendetor.appbackuprestore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;

public class PreFrag extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "Preference";
    /**
     * Root screen inflated in onCreate; its shared preferences give the initial summary.
     */
    PreferenceScreen prefSet;
    private Preference preferenceDialog;
    /**
     * Builds a fresh dialog and mount list on every click, so mounts added since the last click
     * are listed.
     */
    private Preference.OnPreferenceClickListener preferenceDialogClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {

            // Backs the spinner, so the spinner's selected position indexes straight into this
            // list in the OK handler.
            final ArrayList<String> mountPaths = new ArrayList<>();

            final Dialog dialog;
            // Material alert theme from Lollipop on; older releases get the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                dialog = new Dialog(getActivity());
            }
            dialog.setContentView(R.layout.dialog_pref);
            dialog.setTitle("Change path");

            mountPaths.addAll(AppUtils.getExternalMounts(getActivity()));

            final Spinner sp = dialog.findViewById(R.id.spinner1);

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mountPaths);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            sp.setAdapter(adapter);
            final EditText textE = dialog.findViewById(R.id.editText1);
            Button b2 = dialog.findViewById(R.id.button_cancel);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button b1 = dialog.findViewById(R.id.button_ok);
            // Creates the chosen directory and stores its path
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String fName = textE.getText().toString();
                    int pos = sp.getSelectedItemPosition();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only the primary external storage root can be written with java.io.File
                        // here; any other mount falls through to the document-tree branch.
                        if (mountPaths.get(pos).equals(Environment.getExternalStorageDirectory().toString())) {//if internal storage select
                            // With mount "/storage/emulated/0" and name "Backups" the path is
                            // "/storage/emulated/0/Backups/"; the mkdirs result is ignored and
                            // isDirectory decides, so a folder that already exists also counts as
                            // success.
                            File f2 = new File(mountPaths.get(pos) + "/" + fName + "/");
                            f2.mkdirs();
                            if (f2.isDirectory()) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor preferencesEditor = settings.edit();
                                // apply writes in the background, and the change reaches
                                // onSharedPreferenceChanged only while the listener is registered
                                // between onResume and onPause.
                                preferencesEditor.putString("Browdefault", mountPaths.get(pos) + "/" + fName + "/");
                                preferencesEditor.apply();
                                dialog.dismiss();
                            } else {
                                new AlertDialog.Builder(getActivity()).setTitle("ERROR").setMessage("Failled to create new path").setPositiveButton("OK", null).show();
                            }
                        } else {

                            // Only the first persisted grant is used, whichever tree it belongs
                            // to.
                            if (!getActivity().getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                UriPermission uri = getActivity().getContentResolver().getPersistedUriPermissions().get(0);
                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri.getUri());
                                // Backups through the granted tree go to its
                                // "Apps_backup_reinstall" folder, created here when missing, so
                                // that folder's path is stored and the typed name is not used.
                                DocumentFile backupDir = pickedDir.findFile("Apps_backup_reinstall");
                                if (backupDir == null)
                                    backupDir = pickedDir.createDirectory("Apps_backup_reinstall");
                                if ((backupDir != null) && (backupDir.isDirectory())) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor preferencesEditor = settings.edit();
                                    // The stored value is built from the selected mount path, not
                                    // from the tree URI, so later file code receives an ordinary
                                    // path string.
                                    preferencesEditor.putString("Browdefault", mountPaths.get(pos) + "/Apps_backup_reinstall/");
                                    preferencesEditor.apply();
                                    dialog.dismiss();
                                    Log.d(TAG, "onClick: backupDir " + backupDir.exists() + (backupDir.canWrite()));
                                }
                            } else {
                                // No grant yet: opens the system folder picker with request code
                                // 42 and leaves this dialog open, so OK must be pressed again
                                // after the grant to store a path.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 42);
                            }
                        }
                    } else {
                        // Before Lollipop every mount, primary or not, is handled with File calls
                        // and the typed name.
                        File f2 = new File(mountPaths.get(pos) + "/" + fName + "/");
                        Log.d(TAG, "onClick: " + adapter.getItem(pos));
                        f2.mkdirs();
                        if (f2.isDirectory()) {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor preferencesEditor = settings.edit();
                            preferencesEditor.putString("Browdefault", mountPaths.get(pos) + "/" + fName + "/");
                            preferencesEditor.apply();
                            dialog.dismiss();
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("ERROR");
                            builder.setMessage("Failled to create new path");
                            builder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    }
                }
            });
            Log.d(TAG, "onBindDialogView: " + mountPaths.toString());
            dialog.show();
            // Returning false reports the click as not consumed, so the preference's default click
            // handling still runs.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_preference);
        prefSet = getPreferenceScreen();
        // When nothing is stored, the default is "<external root>/Apps_backup_reinstall/", the
        // folder the backups go to.
        String preferencesString = prefSet.getSharedPreferences().getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/");
        // The key must match an entry in R.xml.fragment_preference, otherwise the next line
        // dereferences null.
        preferenceDialog = prefSet.findPreference("preference_dialog");
        preferenceDialog.setOnPreferenceClickListener(preferenceDialogClickListener);
        // Shows the stored path, or the default, until a change event refreshes it.
        preferenceDialog.setSummary(preferencesString);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Rereads "Browdefault" whatever key changed, so any preference change refreshes the
        // summary and the shared path.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        String preferencesString = settings.getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/");
        preferenceDialog.setSummary(preferencesString);
        // Static field read by InstalledFrag, so a new folder reaches it without passing through
        // any intent or bundle.
        InstalledFrag.directoryPath = preferencesString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick does nothing, and super is not called for it; requestCode is
        // never checked, so any OK result is treated as a tree pick.
        if (resultCode != Activity.RESULT_OK) {
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri treeUri = data.getData();

                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                // Creating the folder here lets the next OK click find it with findFile instead of
                // creating it.
                pickedDir.createDirectory("Apps_backup_reinstall");

                // Persist URI access
                getActivity().grantUriPermission(getActivity().getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Taking the persistable grant is what makes getPersistedUriPermissions non-empty,
                // so the next OK click uses the tree branch and keeps working after restarts.
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);


            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so changes made while the fragment is paused do not
        // update the summary or InstalledFrag.directoryPath.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause mirrors the registration in onResume and stops
        // callbacks into a fragment that is no longer visible.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
