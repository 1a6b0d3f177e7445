/*
 * Lists the device's non-system apps, marks the ones already backed up, and lets the user back up,
 * uninstall, share or open them. onCreate reads the backup folder from preferences into a static
 * field, and the background copy task reads that field too. onCreateView builds the app list and
 * then the adapter from it, and the refresh button rebuilds both. Backups run in an inner
 * AsyncTask that copies each APK either through a Storage Access Framework tree or with plain file
 * streams. When it finishes, it updates the adapter rows and reports the new backup paths to the
 * host activity through the PackageChangeInterface that onAttach captures.
 */
package com.zendetor.appbackuprestore;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.archive.model.AppEntry;
import app.archive.model.AppFilter;
import app.util.AppUtils;

public class InstalledFrag extends Fragment implements View.OnClickListener {
    /**
     * getInstalledApp replaces this with a new list, so the adapter must be rebuilt from it
     * afterwards; the context menu indexes this list with the adapter's position.
     */
    private ArrayList<AppEntry> apps;
    private AppAdapter appAdapter;
    private RecyclerView recyclerView;

    private PackageChangeInterface packageChangeInterface;
    /**
     * Public and static, so the value outlives this instance and the copy task reads it; onCreate
     * overwrites it from the "Browdefault" preference that OptionDialogPreference saves.
     */
    public static String directoryPath ;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // With no saved choice, falls back to an Apps_backup_reinstall folder under primary
        // external storage.
        directoryPath = settings.getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/");

        File directory = new File(directoryPath);
        // mkdirs leaves an existing folder alone, so repeating this on each creation does no harm.
        directory.mkdirs();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.details_frame, container, false);

        // toolbar_details buttons
        ImageButton imageButton = inflate.findViewById(R.id.button_share);
        imageButton.setOnClickListener(this);
        imageButton = inflate.findViewById(R.id.button_refresh);
        imageButton.setOnClickListener(this);
        imageButton = inflate.findViewById(R.id.button_delete);
        imageButton.setOnClickListener(this);
        CheckBox checkBox = inflate.findViewById(R.id.checkBox_all);
        checkBox.setOnClickListener(this);
        //button
        Button button = inflate.findViewById(R.id.button_backup);
        button.setOnClickListener(this);

        //recycler view start
        recyclerView = inflate.findViewById(R.id.my_recycler_view);
        // The list must exist before the adapter below is built from it.
        getInstalledApp();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        appAdapter = new AppAdapter(getActivity(), apps, AppFilter.INSTALLED);
        recyclerView.setAdapter(appAdapter);

        return inflate;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Long presses on rows then open the context menu that onContextItemSelected handles.
        registerForContextMenu(recyclerView);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        ArrayList<AppEntry> selectedApp = new ArrayList<>();
        // The action targets the row the adapter recorded as chosen, wrapped in a one-item list so
        // the bulk backup and delete paths can be reused.
        selectedApp.add(apps.get(appAdapter.getPosition()));
        // Context item selections are offered to every fragment in the activity, so only the
        // fragment the user currently sees acts on them.
        if (getUserVisibleHint()) {
            // Item IDs 0 to 5 pick the action; any other ID falls through to the default handling.
            switch (i) {
                case 0://copy to memory
                    new CopyToMemory(getActivity(), selectedApp).execute();
                    break;
                case 1://2 delete
                    deleteApk(selectedApp);
                    break;
                case 2://launch
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(selectedApp.get(0).getPackageName());
                    // Apps without a launcher activity have no launch intent, so nothing opens.
                    if (launchIntent != null)
                        getActivity().startActivity(launchIntent);
                    break;
                case 3://show detailes settings
                    try {
                        Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent2.setData(Uri.parse("package:" + selectedApp.get(0).getPackageName()));
                        startActivity(intent2);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                    }
                    break;
                case 4://share
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // Shares the app's Play Store page link as plain text.
                    share.putExtra(Intent.EXTRA_TEXT, " https://play.google.com/store/apps/details?id=" + selectedApp.get(0).getPackageName());
                    startActivity(Intent.createChooser(share, "Send App Link Using"));
                    break;
                case 5:// open in play store
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + selectedApp.get(0).getPackageName()));

                    // Without an app that handles market links, the tap does nothing.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    break;

            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a fresh list of installed apps, so callers must hand the new list to an adapter to
     * show it.
     */
    private void getInstalledApp() {
        apps = new ArrayList<>();
        // Entries found in the backup folder, matched below against package names to set the
        // Archived status.
        ArrayList<String> appsInFolder = AppUtils.listBackupApks(getActivity(), directoryPath);
        PackageManager packageManager = getActivity().getPackageManager();
        List<ApplicationInfo> packages = getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfos : packages) {
            // FLAG_SYSTEM equals 1, so this keeps only apps without the system flag.
            if ((packageInfos.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {

                AppEntry myApp = new AppEntry();
                myApp.setAppName(packageInfos.loadLabel(getActivity().getPackageManager()).toString());
                myApp.setIcon(packageInfos.loadIcon(getActivity().getPackageManager()));
                String packageName= packageInfos.packageName;

                myApp.setPackageName(packageName);

                // This text stays as the version if the package lookup fails.
                String versionName="Not found";
                try {
                    versionName = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                myApp.setVersionName(versionName);
                // If the source directory lookup fails, this placeholder names no real file, so
                // the size and date read below both come out as 0.
                String filePath="time";
                try {
                    filePath=packageManager.getApplicationInfo(packageName, 0).sourceDir;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                myApp.setFilePath(filePath);

                File myFile =new File(filePath);
                long lastModDate=myFile.lastModified();
                myApp.setSize(new File(filePath).length());

                myApp.setDate(lastModDate);
                // Archived marks apps already present in the backup folder, and the copy task
                // leaves those out of the paths it reports.
                myApp.setStatus( appsInFolder.contains(packageName)? "Archived": "");


                apps.add(myApp);
            }
        }
        // Sorts by label in case-sensitive String order, so for example "Zoom" comes before
        // "alarm" because capital letters sort first.
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                return lhs.getAppName().compareTo(rhs.getAppName());
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //top buttons
            case R.id.button_refresh:
                // A new adapter is needed because getInstalledApp created a new list object.
                getInstalledApp();
                appAdapter = new AppAdapter(getActivity(), apps, AppFilter.INSTALLED);
                recyclerView.setAdapter(appAdapter);
                break;

            case R.id.button_delete:
                // The bulk buttons act on the rows checked in the adapter's selection array.
                deleteApk(AppUtils.getSelectedApps(appAdapter.apps, appAdapter.holderSelectArray));
                break;
            case R.id.button_backup:
                new CopyToMemory(getActivity(), AppUtils.getSelectedApps(appAdapter.apps, appAdapter.holderSelectArray)).execute();
                break;
            case R.id.button_share:
                AppUtils.shareApps(getActivity(), AppUtils.getSelectedApps(appAdapter.apps, appAdapter.holderSelectArray));
                break;
            case R.id.checkBox_all:
                // Sets each index below the array's size to the box's state, then redraws all
                // rows.
                for (int i = 0; i < appAdapter.holderSelectArray.size(); i++) {
                    appAdapter.holderSelectArray.put(i, ((CheckBox) v).isChecked());
                }
                appAdapter.notifyItemRangeChanged(0, appAdapter.getItemCount());
                // The activity gets the checked state and the full row count so it can update its
                // own selection total.
                packageChangeInterface.checkedAllItems(((CheckBox) v).isChecked(), appAdapter.getItemCount());

            break;
        }
    }

    /**
     * Starts one system uninstall request per app; an empty selection only shows a toast.
     */
    private void deleteApk(ArrayList<AppEntry> appsToDelete) {
        if (appsToDelete.isEmpty()) {
            Toast.makeText(getActivity(), "please select Apps to Delete", Toast.LENGTH_SHORT).show();
        } else {
            for (AppEntry myApp : appsToDelete) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + myApp.getPackageName()));
                startActivity(intent);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PackageChangeInterface, otherwise this cast throws
        // ClassCastException.
        packageChangeInterface=(PackageChangeInterface) context;
    }


    // ----------------- Asynctask
    private class CopyToMemory extends AsyncTask<Void, String, ArrayList<String>> {
        /**
         * Built on the activity context because a dialog needs a window, while file work uses the
         * application context.
         */
        ProgressDialog pDialog;
        /**
         * Index of the app being copied; the background thread writes it and onProgressUpdate
         * reads it for the dialog message.
         */
        int fileNo;
        /**
         * onCancelled clears this so the copy loop stops publishing progress once the user
         * cancels.
         */
        private boolean running = true;
        private final ArrayList<AppEntry> myApps;
        // The copy runs on after the fragment leaves its activity, so it keeps the application.
        private final Context context;

        CopyToMemory(Context context, ArrayList<AppEntry> myApps) {
            this.myApps = myApps;
            this.context = context.getApplicationContext();
            pDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.setTitle("Backup");
            pDialog.setMessage("Please wait...");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // After cancel(true), isCancelled is true, the loop stops before the next app,
                    // and onCancelled runs instead of onPostExecute.
                    CopyToMemory.this.cancel(true);
                    dialog.dismiss();
                }
            });
            pDialog.show();
        }

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... arg0) {
            // Collects the paths of backups made for apps not already marked Archived, so it stays
            // empty if every selected app was archived.
            ArrayList<String> result = new ArrayList<>();
            int appCount = myApps.size();
            // From API 21 on and outside primary storage, writes go through the Storage Access
            // Framework tree the user granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&!directoryPath.contains(Environment.getExternalStorageDirectory().toString())) {
                for (int i = 0; i < appCount; i++) {
                    if (isCancelled()) {
                        // On cancel the task returns null, and AsyncTask then calls onCancelled
                        // rather than onPostExecute.
                        return null;
                    }
                    fileNo = i;
                    // The first persisted tree permission is taken as the backup root, so the user
                    // must have granted one before this branch runs.
                    UriPermission persistedUri = context.getContentResolver().getPersistedUriPermissions().get(0);
                    DocumentFile dir = DocumentFile.fromTreeUri(context, persistedUri.getUri());
                    //check if directory exists
                    DocumentFile targetDirectory = dir.findFile("Apps_backup_reinstall");
                    if (targetDirectory == null) {
                        //create new dir
                        targetDirectory = dir.createDirectory("Apps_backup_reinstall");
                    }
                    //copy file
                    try {
                        // Creates a new document named after the app label, with the APK MIME
                        // type.
                        DocumentFile pickedFile = targetDirectory.createFile("application/vnd.android.package-archive", myApps.get(i).getAppName() + ".apk");
                        File appFile = new File(myApps.get(i).getFilePath());
                        // The source APK is wrapped as a file document so that both ends are
                        // opened through the content resolver.
                        DocumentFile documentFile = DocumentFile.fromFile(appFile);
                        OutputStream out = context.getContentResolver().openOutputStream(pickedFile.getUri());
                        InputStream in = context.getContentResolver().openInputStream(documentFile.getUri());
                        byte[] buf = new byte[1024];
                        int len;
                        long total = 0;
                        // Copies 1 KB at a time; progress is the running byte total as a
                        // percentage of the APK size, so 1024 of 4096 bytes gives 25.
                        while ((len = in.read(buf)) > 0) {
                            total += len;
                            if (running) publishProgress("" + (int) ((total * 100) / appFile.length()));
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();

                        if (!myApps.get(i).getStatus().equals("Archived")) {
                            // Reports the path under directoryPath with the name the created
                            // document actually received.
                            result.add(directoryPath + "/" + pickedFile.getName());
                        }
                    } catch (FileNotFoundException ex) {
                        System.out.println(ex.getMessage() + " in the specified directory.");
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
            else {

                // File-stream branch, used below API 21 or when the folder lies on primary
                // external storage.
                for (int i = 0; i < appCount; i++) {
                    if (isCancelled()) {
                        // Sets the result to null and leaves the loop, as the other branch does on
                        // cancel.
                        result = null;
                        break;
                    }

                    fileNo = i;
                    File appFile = new File(myApps.get(i).getFilePath());
                    try {
                        String file_name = myApps.get(i).getAppName();//use as file name
                        File backupDir = new File(directoryPath);
                        // Recreates the folder if it was removed after onCreate made it.
                        if (!backupDir.isDirectory()) {
                            backupDir.mkdirs();
                        }

                        // The backup is named by the app label plus .apk, so a label of Maps gives
                        // Maps.apk in the folder.
                        File toFile = new File(backupDir.getPath() + "/" + file_name + ".apk");
                        toFile.createNewFile();
                        InputStream in = new FileInputStream(appFile);
                        // FileOutputStream truncates an existing file, so backing up the same app
                        // again overwrites its earlier copy.
                        OutputStream out = new FileOutputStream(toFile);
                        byte[] buf = new byte[1024];
                        int len;
                        long total = 0;
                        while ((len = in.read(buf)) > 0) {
                            total += len;
                            if (running) publishProgress("" + (int) ((total * 100) / appFile.length()));
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();
                        if (!myApps.get(i).getStatus().equals("Archived")) result.add(toFile.getPath());
                    }
                    catch (FileNotFoundException ex) {
                        System.out.println(ex.getMessage() + " in the specified directory.");
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Progress arrives as a percentage string from 0 to 100 and is parsed back for the
            // horizontal bar.
            pDialog.setProgress(Integer.parseInt(values[0]));
            // fileNo counts from 0, so the first of three apps shows 0/3.
            if (myApps != null)
                pDialog.setMessage(myApps.get(fileNo).getAppName() + "        " + fileNo + "/" + myApps.size());
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            // The dialog may already be closed, so it is dismissed only if still showing.
            if (pDialog.isShowing())
                pDialog.dismiss();
            //change adapter
            for (int i = 0; i < myApps.size(); i++) {
                appAdapter.changeAppState(myApps.get(i));
            }
            // Hands the new backup paths to the host activity.
            packageChangeInterface.packageChanged(result);

        }
    }
}
