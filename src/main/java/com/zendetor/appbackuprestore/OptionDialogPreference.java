/*
 * Preference dialog that lets the user pick a mounted storage root from a spinner, type a folder
 * name, and save the combined path as the backup folder. The layout's own OK and Cancel buttons
 * replace the standard ones. OK creates the folder and stores it under "Browdefault", the key
 * InstalledFrag reads, or shows an error if no directory results.
 */
package com.zendetor.appbackuprestore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;

public class OptionDialogPreference extends DialogPreference {

    private static final String TAG = "PathD";
    private Spinner sp;
    /**
     * Refilled from AppUtils.getExternalMounts each time the dialog view is bound, and shared by
     * the spinner adapter and the OK handler.
     */
    ArrayList<String > mountPaths;
    public OptionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_pref);
        mountPaths=new ArrayList<>();

    }

     @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle("Change path");
        // With the standard buttons and cancelability removed, the layout's OK and Cancel buttons
        // are the only ways to close the dialog.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setCancelable(false);

        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        mountPaths.clear();
        mountPaths.addAll(AppUtils.getExternalMounts(getContext()));

        sp=view.findViewById(R.id.spinner1);

        final ArrayAdapter<String> adapter=new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mountPaths);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        sp.setAdapter(adapter);


        final EditText nameInput=view.findViewById(R.id.editText1);
        Button btnCancel=view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {		// Cancel button to close the dialog
                getDialog().dismiss();
            }
        });

        Button btnOK=view.findViewById(R.id.button_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {		// Button to save the new path and close the dialog
               int pos= sp.getSelectedItemPosition();
                String fName=nameInput.getText().toString();
                // For example, mount /storage/sdcard1 and name Backups give
                // /storage/sdcard1/Backups/.
                File newDir = new File(mountPaths.get(pos)+"/"+fName+"/");
                Log.d(TAG, "onClick: " + adapter.getItem(pos));

                // mkdirs also returns false for a folder that already exists, so success is judged
                // by isDirectory instead.
                newDir.mkdirs();
                if(newDir.isDirectory()) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor preferencesEditor = settings.edit();
                    // Saved with apply, so the write finishes in the background; InstalledFrag
                    // picks up the new path the next time it is created.
                    preferencesEditor.putString("Browdefault", mountPaths.get(pos)+"/"+fName+"/" );
                    preferencesEditor.apply();

                    getDialog().dismiss();
                }
                else {
                    // On failure the path dialog stays open so the user can try again.
                    androidx.appcompat.app.AlertDialog.Builder errors = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    errors.setTitle("ERROR");
                    errors.setMessage("Failled to create new path");
                    errors.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    errors.show();
                }

            }
        });

        Log.d(TAG, "onBindDialogView: "+mountPaths.toString());


        super.onBindDialogView(view);
    }


}
