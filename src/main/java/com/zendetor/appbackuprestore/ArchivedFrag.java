/*
 * Lists the APK files found in the backup folder and lets the user restore, delete or share them.
 * A background task scans the folder, parses each APK for its label, icon, version, size and date,
 * and checks whether that package is installed. It sorts the entries by name and hands them to a
 * new AppAdapter in archived mode. The folder path lives in the static
 * InstalledFrag.directoryPath, which onCreate sets from preferences. When that path is outside
 * external storage on Lollipop or later, dates and deletes go through the first persisted
 * document-tree permission instead of plain files. The buttons and context menu act on appAdapter,
 * which is assigned only after a scan or addNewArchives has run.
 */
package com.zendetor.appbackuprestore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.archive.model.AppEntry;
import app.archive.model.AppFilter;
import app.util.AppUtils;

public class ArchivedFrag extends Fragment implements View.OnClickListener{

    /**
     * Replaced by the scan result in onPostExecute. The same list object is then held by
     * appAdapter, so removing from appAdapter.apps also changes this field.
     */
    private ArrayList<AppEntry> apps = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private PackageChangeInterface packageChangeInterface;

    private AppAdapter appAdapter;
    /**
     * Set through setUserVisibleHint. It decides whether the scan shows the loading spinner.
     */
    private boolean isFragmentVisible;

    private PackageManager packageManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Later code builds file paths as this value plus a file name, so it must end with a
        // separator. The default does, because it ends in "/Apps_backup_reinstall/".
        InstalledFrag.directoryPath = settings.getString("Browdefault", Environment.getExternalStorageDirectory().toString()
                + "/Apps_backup_reinstall/");

        File f2 = new File(InstalledFrag.directoryPath);
        // This creates the folder and any missing parents. If it already exists, the call does
        // nothing.
        f2.mkdirs();


    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.details_frame,container,false);

        ImageButton shareButton=view.findViewById(R.id.button_share);
        shareButton.setOnClickListener(this);

        ImageButton refreshButton=view.findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(this);

        ImageButton deleteButton=view.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(this);

        CheckBox checkBox= view.findViewById(R.id.checkBox_all);
        checkBox.setOnClickListener(this);

        Button backupButton=view.findViewById(R.id.button_backup);
        // The shared layout's backup button acts as Restore here, and onClick sends it to
        // restoreApps.
        backupButton.setText("Restore");
        backupButton.setOnClickListener(this);

        progressBar=view.findViewById(R.id.loading_spinner);

        recyclerView = view.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        new GetBackedApp().execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        packageManager=context.getPackageManager();
        // The host activity must implement PackageChangeInterface, or this cast throws
        // ClassCastException.
        packageChangeInterface= (PackageChangeInterface) context;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentVisible=isVisibleToUser;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match the ARCHIVED menu that AppAdapter builds: 0 Install, 1 Play, 2 Delete, 3
        // Send, 4 Share link.
        int menuIndex = item.getItemId();
        ArrayList<AppEntry> selectedApp=new ArrayList<>();
        // The entry comes from the position AppAdapter stored on long press.
        selectedApp.add(apps.get(appAdapter.getPosition()));
        // Only a fragment the user can see acts on the chosen item.
        if (this.getUserVisibleHint()) {
            switch (menuIndex) {
                case 0:
                    promptInstallApps(selectedApp);
                    break;
                case 1:
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + selectedApp.get(0).getPackageName()));
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    break;
                case 2:
                    deleteApps(selectedApp);
                    break;
                case 3:
                    AppUtils.shareApps(getActivity(),selectedApp);
                    break;
                case 4:
                    Intent sharingIntent2 = new Intent(Intent.ACTION_SEND);
                    String sharebody2 = " https://play.google.com/store/apps/details?id=" + selectedApp.get(0).getPackageName();
                    sharingIntent2.setType("text/plain");
                    sharingIntent2.putExtra(Intent.EXTRA_TEXT, sharebody2);
                    startActivity(Intent.createChooser(sharingIntent2, "Send App Link Using"));
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_refresh:
                new GetBackedApp().execute();
                break;
            case R.id.button_delete:
                deleteApps(AppUtils.getSelectedApps(appAdapter.apps,appAdapter.holderSelectArray));
                break;
            case R.id.button_backup:
                restoreApps(AppUtils.getSelectedApps(appAdapter.apps,appAdapter.holderSelectArray));
                break;
            case R.id.button_share:
                AppUtils.shareApps(getActivity(),AppUtils.getSelectedApps(appAdapter.apps,appAdapter.holderSelectArray));
                break;
            case R.id.checkBox_all:
                // The activity is told the new all-ticked state and the row count before every row
                // is set to match.
                packageChangeInterface.checkedAllItems(((CheckBox)v).isChecked(),appAdapter.getItemCount());
                appAdapter.selectAllItems(((CheckBox) v).isChecked());
                break;
        }
    }

    /**
     * Runs the folder scan off the UI thread and installs a fresh adapter with the results. Each
     * run discards any earlier selection.
     */
    private class GetBackedApp extends AsyncTask<Void, Void, ArrayList<AppEntry>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentVisible)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<AppEntry> doInBackground(Void... arg0) {
            //Get the app icon,app name, and size

            File directory = new File(InstalledFrag.directoryPath);
            // listFiles returns null when the path is not a readable directory. The scan then
            // yields an empty list.
            File[] filelist = directory.listFiles();
            // The scan fills its own list; onPostExecute hands it to the UI thread.
            ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

            if (filelist != null) {
                // Populate applist.
                // Read the APK file
                for (File f : filelist) {
                    String sourceApk = InstalledFrag.directoryPath + f.getName();
                    // Each file triggers onProgressUpdate, which shows the spinner again if it was
                    // hidden while the fragment is visible.
                    publishProgress();
                    if (sourceApk.endsWith(".apk")) {

                        // getPackageArchiveInfo returns null for files it cannot parse as
                        // packages, and such files are skipped.
                        PackageInfo info = packageManager.getPackageArchiveInfo(sourceApk, PackageManager.GET_ACTIVITIES);

                        if (info != null && info.applicationInfo != null) {

                            final ApplicationInfo appInfo = info.applicationInfo;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                // Pointing both source paths at the archive lets loadIcon and
                                // loadLabel read the icon and label from the APK file itself.
                                appInfo.sourceDir = sourceApk;
                                appInfo.publicSourceDir = sourceApk;
                            }

                            AppEntry app = new AppEntry();
                            app.setFilePath(sourceApk);
                            app.setIcon(appInfo.loadIcon(packageManager));
                            app.setVersionName("v" + info.versionName);
                            app.setAppName(appInfo.loadLabel(packageManager).toString());
                            app.setSize(f.length());
                            app.setPackageName(appInfo.packageName);
                            // Outside external storage on Lollipop or later, the date comes from
                            // the document tree under the first persisted URI permission. The
                            // folder is created there if it is missing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP&&(!InstalledFrag.directoryPath.contains(Environment.getExternalStorageDirectory().toString()))) {
                                UriPermission permission = getActivity().getContentResolver().getPersistedUriPermissions().get(0);

                                DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), permission.getUri());
                                DocumentFile mainDir = pickedDir.findFile("Apps_backup_reinstall");
                                if (mainDir == null) {
                                    mainDir = pickedDir.createDirectory("Apps_backup_reinstall");
                                }
                                DocumentFile documentFile = mainDir.findFile(f.getName());
                                app.setDate(documentFile.lastModified());
                            }
                            else
                                app.setDate(new File(sourceApk).lastModified());

                            try {
                                // A successful lookup means a package with this name is installed.
                                // NameNotFoundException leaves the status empty.
                                packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES);
                                app.setStatus("Installed");
                            } catch (PackageManager.NameNotFoundException e) {
                                app.setStatus("");
                            }

                            apps.add(app);
                        }


                    }


                }
            }
            return apps;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // The spinner is shown only if the fragment is visible and the spinner is not already
            // shown.
            if (isFragmentVisible)
                if (!(progressBar.isShown()))
                    progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<AppEntry> result) {
            super.onPostExecute(result);
            apps = result;

            if (progressBar.isShown())
                progressBar.setVisibility(View.GONE);

            Collections.sort(apps, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry lhs, AppEntry rhs) {
                    // String.compareTo orders by character code, so capital letters sort first:
                    // "Zoo" comes before "apple".
                    return lhs.getAppName().compareTo(rhs.getAppName());
                }
            });
            // A new adapter each time means a fresh selection array sized to the new list.
            appAdapter = new AppAdapter(getActivity(), apps,AppFilter.ARCHIVED);
            recyclerView.setAdapter(appAdapter);

        }
    }

    private void deleteApps(final ArrayList<AppEntry> appsToDelete){
        // With no selection, only a toast appears and no dialog opens.
        if(appsToDelete.isEmpty())
            Toast.makeText(getActivity(), "please select Apps to Delete", Toast.LENGTH_SHORT).show();
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("Confirm Delete");
            alertDialog.setMessage("Do you want to delete selected archived?");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the same storage test as the scan. Document-tree deletes look up each
                    // file by the name after the last "/", so "/a/b/x.apk" becomes "x.apk".
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&(!InstalledFrag.directoryPath.contains(Environment.getExternalStorageDirectory().toString()))) {
                        for (AppEntry g : appsToDelete) {
                            UriPermission permission = getActivity().getContentResolver().getPersistedUriPermissions().get(0);
                            DocumentFile mainDir = DocumentFile.fromTreeUri(getActivity(), permission.getUri()).findFile("Apps_backup_reinstall");
                            DocumentFile backupDocument = mainDir.findFile(g.getFilePath().substring(g.getFilePath().lastIndexOf("/") + 1));
                            backupDocument.delete();
                        }
                    }else {
                        for (AppEntry g : appsToDelete) {
                            File file = new File(g.getFilePath());
                            file.delete();
                        }
                    }
                    // removeAll matches by AppEntry equality. The selection array is then rebuilt
                    // so its keys run 0..n-1 again, and the activity is told that nothing is
                    // selected.
                    appAdapter.apps.removeAll(appsToDelete);
                    appAdapter.resetBooleanArray();
                    appAdapter.notifyDataSetChanged();
                    packageChangeInterface.checkedAllItems(false,0);
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }


    private void restoreApps(final ArrayList<AppEntry> appsToRestore){
        if(appsToRestore.isEmpty())
            Toast.makeText(getActivity(), "please select App to Restore", Toast.LENGTH_SHORT).show();
        else
            for (AppEntry g : appsToRestore){
                // Each selected entry opens one installer screen, using a file URI and the APK
                // MIME type. FLAG_ACTIVITY_NEW_TASK starts it as a new task.
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setDataAndType(Uri.parse("file://" + g.getFilePath()), "application/vnd.android.package-archive");
                promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(promptInstall);
            }
    }

    /**
     * Adds freshly written APKs to the list with the same parsing as the folder scan. Entries
     * already present, as judged by AppEntry equality, are skipped.
     */
    public void addNewArchives(ArrayList<String> sourceApks){

        for (String sourceApk:sourceApks) {

            if (sourceApk.endsWith(".apk")) {

                PackageInfo info = packageManager.getPackageArchiveInfo(sourceApk, PackageManager.GET_ACTIVITIES);

                if (info != null && info.applicationInfo != null) {

                    final ApplicationInfo appInfo = info.applicationInfo;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        appInfo.sourceDir = sourceApk;
                        appInfo.publicSourceDir = sourceApk;
                    }

                    AppEntry app = new AppEntry();
                    app.setFilePath(sourceApk);
                    app.setIcon(appInfo.loadIcon(packageManager));
                    app.setVersionName("v" + info.versionName);
                    app.setAppName(appInfo.loadLabel(packageManager).toString());
                    // Unlike the scan, the size comes from opening the path here, because only
                    // path strings are passed in.
                    app.setSize(new File(sourceApk).length());
                    app.setPackageName(appInfo.packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP&&(!InstalledFrag.directoryPath.contains(Environment.getExternalStorageDirectory().toString()))) {
                        UriPermission permission = getActivity().getContentResolver().getPersistedUriPermissions().get(0);

                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), permission.getUri());
                        DocumentFile mainDir = pickedDir.findFile("Apps_backup_reinstall");
                        if (mainDir == null) {
                            mainDir = pickedDir.createDirectory("Apps_backup_reinstall");
                        }
                        DocumentFile documentFile = mainDir.findFile(new File(sourceApk).getName());
                        app.setDate(documentFile.lastModified());
                    }
                    else
                    app.setDate(new File(sourceApk).lastModified());

                    try {
                        packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES);
                        app.setStatus("Installed");
                    } catch (PackageManager.NameNotFoundException e) {
                        app.setStatus("");
                    }


                    // This uses AppEntry equality, as the comment above says.
                    if (!(apps.contains(app)))
                        apps.add(app);

                }
            }

        }

        // Sorted and rebound exactly as onPostExecute does, so any ticks made before the call are
        // cleared.
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                return lhs.getAppName().compareTo(rhs.getAppName());
            }
        });
        appAdapter = new AppAdapter(getActivity(), apps,AppFilter.ARCHIVED);
        recyclerView.setAdapter(appAdapter);
    }

    /**
     * The parameter hides the apps field. This repeats restoreApps without its empty-list toast,
     * and the context menu always passes one entry.
     */
    private void promptInstallApps(final ArrayList<AppEntry> apps){
        for (AppEntry g : apps){
            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            promptInstall.setDataAndType(Uri.parse("file://" + g.getFilePath()), "application/vnd.android.package-archive");
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(promptInstall);
        }
    }
}
