/*
 * Shows the installed apps in a sortable, checkable list and runs actions on them: backing up
 * their package files, uninstalling, sharing, launching, and opening settings or store pages. An
 * activity-scoped view model supplies the app list and a set of events (refresh, removed packages,
 * select-all, sort id, filtered list), and observers route each of them into the list adapter. The
 * host activity, cast to the listener in onAttach, receives selection counts and the entries of
 * finished backups. Backups run in a nested background task that copies each selected package
 * file, either with plain file streams or through a persisted document-tree grant, and reports
 * per-file percent progress to a dialog.
 */
package app.archive.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.zendetor.appbackuprestore.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.archive.adapter.AppListAdapter;
import app.archive.model.AppEntry;
import app.archive.model.AppFilter;
import app.archive.model.ArchivedAppsListener;
import app.archive.model.ListEvents;
import app.restore.AppListViewModel;
import app.util.AppUtils;

public class AppDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "j";
    /**
     * Public and static, so it is shared by every instance; nothing in this class reads or writes
     * it.
     */
    public static String currentPath;
    ImageButton refreshButton, shareButton, deleteButton;
    Button backupButton;
    /**
     * Set in onDestroy and read by the backup task's result step, so that step does no UI work
     * after the fragment is gone.
     */
    boolean destroyed;
    /**
     * A new dialog is created for each backup in showBackupProgress; it is null until the first
     * backup starts.
     */
    ProgressDialog progressDialog;
    CheckBox selectAllCheckBox;
    private AppListAdapter adapter;
    private ArchivedAppsListener callback;
    private RecyclerView recyclerView;
    private ProgressBar loadingSpinner;
    AppListViewModel viewModel;
    /**
     * Registered on the host activity in onCreateView and unregistered in onDestroy. It receives
     * package-removed broadcasts, whose data URI has the form "package:<name>", so the
     * scheme-specific part is the bare package name.
     */
    private final BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            Log.d(LOG_TAG, "onReceive: " + packageName);
            // Null means the adapter is not built yet, because installedApps has not emitted; the
            // broadcast is then ignored.
            if (getAppList() != null) {
                // Linear search by package name. Only the first match is removed, because of the
                // return below; the host is then told the new checked and total counts.
                for (int i = 0; i < getAppList().size(); i++) {
                    if (getAppList().get(i).getPackageName().equals(packageName)) {
                        AppEntry me = getAppList().get(i);
                        adapter.removeApp(me);

                        adapter.notifyDataSetChanged();
                        callback.onSelectionChanged(adapter.getCheckedCount(), adapter.getItemCount());
                        return;
                    }
                }
            }


        }
    };

    /**
     * Called from the task's onPreExecute on the UI thread, before any background work starts.
     * Back presses cannot dismiss the dialog, so its Cancel button is the only way to stop the
     * copy from here.
     */
    private void showBackupProgress(final AppBackupTask task) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.backup));
        progressDialog.setMessage(getString(R.string.dialog_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing true interrupts the background thread. The copy loops also check
                // isCancelled before each app, so they stop at the next app boundary at the
                // latest.
                task.cancel(true);
                dialog.dismiss();
            }
        };

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelClickListener);
        progressDialog.show();
    }

    /**
     * Starts one system uninstall screen per app, in list order. If one start throws, the catch
     * ends the loop, so the remaining apps are not offered. An empty selection only shows a toast.
     */
    private void uninstallApps(ArrayList<AppEntry> applications) {
        if (applications.isEmpty()) {
            Toast.makeText(getActivity(), R.string.toast_app_delete, Toast.LENGTH_SHORT).show();
        } else {
            try {
                for (AppEntry application : applications) {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + application.getPackageName()));
                    startActivity(intent);
                }
            } catch (SecurityException | ActivityNotFoundException ignored) {
                // No action needed
            }
        }
    }

    /**
     * Null-safe, and dismisses only if the dialog is showing, so it can be called from onDestroy
     * and from the task result in any order.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Called each time installedApps emits. It builds a fresh adapter, and the incoming list is
     * not used directly: applySortOrder fills the adapter from the view model's current value. The
     * sort id saved under "INSTALLED_SORT_ID" is restored here, and a missing value gives 0, which
     * means name ascending.
     */
    private void setupAdapter(List<AppEntry> installedApps) {
        loadingSpinner.setVisibility(View.GONE);
        adapter = new AppListAdapter(getActivity(), AppFilter.INSTALLED, AppUtils.NAME_ASC);
        recyclerView.setAdapter(adapter);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        int order = preferences.getInt("INSTALLED_SORT_ID", 0);
        applySortOrder(order);
    }

    private void onRefreshResult(Integer code) {
        // Only the REFRESH event code triggers a reload; all other codes are ignored.
        if (code == ListEvents.REFRESH.getCode()) refreshApps();
    }

    /**
     * Relies on setupAdapter having created the adapter. It replaces the shown apps with the
     * filtered list, scrolls back to the top and clears every check mark, including the select-all
     * box, so no selection survives a filter change.
     */
    private void resetSelection(List<AppEntry> installedApps) {
        adapter.setApps(installedApps);
        recyclerView.scrollToPosition(0);
        adapter.setAllChecked(false);
        selectAllCheckBox.setChecked(false);
    }

    /**
     * The reload result comes back through the installedApps observer. The host is told 0 checked
     * out of 1 straight away, before the new list arrives.
     */
    public void refreshApps() {
        viewModel.reloadInstalledApps();
        callback.onSelectionChanged(0, 1);
    }

    /**
     * For each removed app, searches the sorted list by package name and clears the status of the
     * first match. Passing the entry to updateItemAt lets the SortedList re-place and re-notify
     * it. With m removed apps and n listed entries this is O(m·n). A null adapter makes the call a
     * no-op.
     */
    public void clearUpdateFlags(ArrayList<AppEntry> removedApps) {
        if (adapter != null)
            for (AppEntry removedApp : removedApps) {
                for (int i = 0; i < adapter.getSortedList().size(); i++) {
                    AppEntry target = adapter.getSortedList().get(i);
                    if (target.getPackageName().equals(removedApp.getPackageName())) {
                        target.setStatus("");
                        getAppList().updateItemAt(i, target);
                        break;
                    }
                }
            }
    }

    public void setSelectAllChecked(boolean isChecked) {
        selectAllCheckBox.setChecked(isChecked);
    }

    /**
     * Ids 0 to 6 choose a comparator, and any other id keeps the current one. In every case the
     * adapter is emptied and refilled from installedApps, so the sorted list is rebuilt under the
     * comparator, and the id is saved so setupAdapter can restore it later. For example, id 5
     * sorts by size, largest first, and stores 5.
     */
    public void applySortOrder(int sortId) {
        if (adapter == null) {
            return;
        }
        switch (sortId) {
            case 0:
                adapter.setComparator(AppUtils.NAME_ASC);
                break;
            case 1:
                adapter.setComparator(AppUtils.NAME_DESC);
                break;
            case 2:
                adapter.setComparator(AppUtils.DATE_ASC);
                break;
            case 3:
                adapter.setComparator(AppUtils.DATE_DESC);
                break;
            case 4:
                adapter.setComparator(AppUtils.SIZE_ASC);
                break;
            case 5:
                adapter.setComparator(AppUtils.SIZE_DESC);
                break;
            case 6:
                adapter.setComparator(AppUtils.SORT_KEY_ASC);
                break;
        }
        adapter.clearApps();
        adapter.addApps(viewModel.installedApps.getValue());
        adapter.notifyDataSetChanged();
        // Save sort order
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("INSTALLED_SORT_ID", sortId).apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ArchivedAppsListener, or this cast throws a
        // ClassCastException when the fragment is attached.
        callback = (ArchivedAppsListener) context;
    }

    @Override
    public void onClick(View v) {
        // Every branch except refresh does nothing while the adapter is null, that is, before the
        // first app list arrives.
        switch (v.getId()) {
            case R.id.checkBox_all:
                if (adapter != null) {
                    adapter.setAllChecked(((CheckBox) v).isChecked());
                    callback.onSelectionChanged(adapter.getCheckedCount(), adapter.getItemCount());
                }
                break;
            case R.id.button_refresh:
                refreshApps();
                break;
            case R.id.button_delete:
                if (adapter != null) {
                    // Checked positions are mapped onto entries of the sorted list, so they must
                    // refer to the list as it is currently ordered.
                    ArrayList<AppEntry> selectedAppsToDelete = AppUtils.getAppsAtPositions(adapter.getSortedList(), adapter.getCheckedPositions());
                    uninstallApps(selectedAppsToDelete);
                }
                break;
            case R.id.button_share:
                if (adapter != null) {
                    ArrayList<AppEntry> selectedAppsToShare = AppUtils.getAppsAtPositions(adapter.getSortedList(), adapter.getCheckedPositions());
                    AppUtils.shareApps(getActivity(), selectedAppsToShare);
                }
                break;
            case R.id.button_backup:
                if (adapter != null) {
                    int checkedCount = adapter.getCheckedCount();
                    if (checkedCount > 0) {
                        // When permission is missing, checkStoragePermission shows a request
                        // dialog and returns false, so no backup starts; the user has to tap
                        // Backup again after granting.
                        if (checkStoragePermission()) {
                            ArrayList<AppEntry> selected = AppUtils.getAppsAtPositions(adapter.getSortedList(), adapter.getCheckedPositions());
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // When this is true the backup file names include the app version, so
                            // backups of different versions are kept side by side.
                            boolean overrideVersion = preferences.getBoolean("preference_key_override_app_version", false);
                            new AppBackupTask(this, selected).execute(overrideVersion);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_select_app, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "onContextItemSelected: ");
        if (isResumed()) {
            int id = item.getItemId();
            // The entry is looked up at the position the adapter recorded when the context menu
            // was opened.
            AppEntry app = adapter.getSortedList().get(adapter.getContextPosition());
            switch (id) {
                case 0:
                    // Backup
                    if (checkStoragePermission()) {
                        ArrayList<AppEntry> singleApp = new ArrayList<>();
                        singleApp.add(app);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        boolean overrideVersion = preferences.getBoolean("preference_key_override_app_version", false);
                        new AppBackupTask(this, singleApp).execute(overrideVersion);
                    }
                    break;
                case 1:
                    AppUtils.uninstallApp(getActivity(), app);
                    break;
                case 2:
                    // Launch
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                    if (intent != null) {
                        getActivity().startActivity(intent);
                    }
                    break;
                case 3:
                    //Info
                    try {
                        Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + app.getPackageName());
                        in.setData(uri);
                        startActivity(in);
                    } catch (ActivityNotFoundException e) {
                        try {
                            // Used when no activity handles the per-app details screen. It opens
                            // the general app management list, and if that is missing too, nothing
                            // happens.
                            Intent intent2 = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent2);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    break;
                case 4:
                    //Share
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, " https://play.google.com/store/apps/details?id=" + app.getPackageName());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.send_app_link_using)));
                    break;

                case 5:
                    //Play store
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
                    // Restricting the intent to one package means that if that package is absent,
                    // startActivity throws and the catch leaves the tap without effect.
                    storeIntent.setPackage("com.android.vending");
                    try {
                        startActivity(storeIntent);

                    } catch (ActivityNotFoundException e) {
                    }
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.details_frame, container, false);

        shareButton = rootView.findViewById(R.id.button_share);
        shareButton.setOnClickListener(this);

        refreshButton = rootView.findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(this);

        deleteButton = rootView.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(this);

        selectAllCheckBox = rootView.findViewById(R.id.checkBox_all);
        selectAllCheckBox.setOnClickListener(this);

        backupButton = rootView.findViewById(R.id.button_backup);
        backupButton.setOnClickListener(this);

        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        // The spinner stays visible until setupAdapter hides it when the first app list arrives.
        loadingSpinner.setVisibility(View.VISIBLE);

        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Scoped to the activity, so other fragments of the same activity share this model and its
        // LiveData.
        viewModel = new ViewModelProvider(requireActivity()).get(AppListViewModel.class);
        // Tied to the view lifecycle, so each time the view is recreated a new adapter is built on
        // the next emission.
        viewModel.installedApps.observe(getViewLifecycleOwner(), apps -> {
            setupAdapter(apps);
        });
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        getActivity().registerReceiver(packageRemovedReceiver, packageFilter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Marks the fragment destroyed before teardown, so a backup that finishes later skips its
        // UI work.
        dismissProgressDialog();
        destroyed = true;
        super.onDestroy();
        getActivity().unregisterReceiver(packageRemovedReceiver);
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment as the click listener of each control when the view is torn down.
        selectAllCheckBox.setOnClickListener(null);
        shareButton.setOnClickListener(null);
        refreshButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        backupButton.setOnClickListener(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is no longer referenced.
        callback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These observers are tied to the view lifecycle and are removed in onDestroyView.
        viewModel.getInstalledRefresh().observe(getViewLifecycleOwner(), code -> onRefreshResult(code));
        viewModel.getRemovedPackages().observe(getViewLifecycleOwner(), removedApps -> clearUpdateFlags(removedApps));
        viewModel.getInstalledAllChecked().observe(getViewLifecycleOwner(), isChecked -> setSelectAllChecked(isChecked));
        viewModel.getInstalledSortId().observe(getViewLifecycleOwner(), sortId -> applySortOrder(sortId));
        viewModel.getFilteredInstalledApps().observe(getViewLifecycleOwner(), installedApps ->
                resetSelection(installedApps));
    }

    /**
     * Null until the first app list has built the adapter, and the callers here check for that.
     */
    public SortedList<AppEntry> getAppList() {
        if (adapter == null) {
            return null;
        }
        return adapter.getSortedList();
    }

    /**
     * Holds the fragment only through a weak reference. If it has been collected, the UI-thread
     * steps return early, and the background step returns an empty list. The parameter is the
     * override-version flag, progress values are percent strings, and the result holds copies of
     * the backed-up entries with their new path and size.
     */
    private static class AppBackupTask extends AsyncTask<Boolean, String, ArrayList<AppEntry>> {
        private final WeakReference<AppDetailsFragment> fragmentRef;
        private final ArrayList<AppEntry> apps;
        /**
         * Written on the background thread before each app is copied, and read in updateProgress
         * to show which app is being copied.
         */
        int currentIndex;
        /**
         * Cleared in onCancelled; after that the file route publishes no more progress.
         */
        private boolean active = true;

        AppBackupTask(AppDetailsFragment fragment, ArrayList<AppEntry> apps) {
            fragmentRef = new WeakReference<>(fragment);
            this.apps = apps;
        }

        /**
         * Copies each app's package file into folder p with streams, creating the folder if it is
         * not a directory. An app whose copy throws is skipped and left out of the result.
         * Cancellation between apps returns null.
         */
        private ArrayList<AppEntry> backupToFile(boolean overrideVerPref, String p) {
            Log.d(LOG_TAG, "backupUsingFile: 4 ");
            ArrayList<AppEntry> backedUpApps = new ArrayList<>();
            for (int i = 0; i < apps.size(); i++) {
                if (isCancelled()) {
                    return null;
                }
                currentIndex = i;
                File sourceFile = new File(apps.get(i).getFilePath());
                Log.d(LOG_TAG, "backupUsingFile: f1 " + sourceFile.getAbsolutePath());
                File destFile;
                try {
                    // Each run of characters other than ASCII letters and digits becomes one
                    // underscore, for example "My App!" becomes "My_App_".
                    String appName = apps.get(i).getAppName().replaceAll("[^a-zA-Z0-9]+", "_");
                    File folder = new File(p);
                    if (!folder.isDirectory()) {
                        boolean result = folder.mkdirs();
                        Log.d(LOG_TAG, "backupUsingFile: result " + result);
                    }
                    if (overrideVerPref) {
                        // No separators are added between the parts: app "My App!", package
                        // com.example.notes and version 1.2 give
                        // "My_App_com.example.notes1.2.apk".
                        destFile = new File(folder.getPath() + "/" + appName + apps.get(i).getPackageName() + apps.get(i).getVersionName() + ".apk");
                        destFile.createNewFile();
                    } else {
                        // Without the version, a new backup of the package overwrites the last.
                        destFile = new File(folder.getPath() + "/" + appName + apps.get(i).getPackageName() + ".apk");
                        destFile.createNewFile();
                    }
                    InputStream inputStream;
                    OutputStream outputStream;
                    inputStream = new FileInputStream(sourceFile);
                    outputStream = new FileOutputStream(destFile);

                    // Copies in 4096-byte chunks, and read returns -1 at end of stream, which ends
                    // the loop.
                    byte[] dataArr = new byte[4096];
                    int len;
                    long total = 0;
                    while ((len = inputStream.read(dataArr)) > 0) {
                        total += len;
                        if (active && sourceFile.length() > 0) {
                            // Percent of the source copied so far, using long arithmetic before
                            // the cast: after 8192 of 20000 bytes, 819200/20000 gives 40.
                            publishProgress("" + (int) ((total * 100) / sourceFile.length()));
                        }
                        outputStream.write(dataArr, 0, len);
                    }

                    inputStream.close();
                    outputStream.close();

                    // The result entry is a copy of the source entry, so the installed entry keeps
                    // its own path, and only the copy points at the backup file.
                    AppEntry backedUp = AppUtils.copyAppEntry(apps.get(i));
                    backedUp.setFilePath(destFile.getPath());
                    backedUp.setSize(destFile.length());

                    backedUpApps.add(backedUp);
                } catch (FileNotFoundException e) {
                    System.out.println(e.getMessage() + " in the specified directory.");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage() + "this ?");
                }
            }
            return backedUpApps;
        }

        protected ArrayList<AppEntry> backupApps(Boolean... overrideVersionPref) {
            ArrayList<AppEntry> backedUpApps = new ArrayList<>();
            // Reads the first argument, so execute must be given at least one flag; both callers
            // here pass exactly one.
            boolean overrideVerPref = overrideVersionPref[0];
            AppDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return backedUpApps;
            }
            // The backup folder is stored under the preference key "Browdefault"; when it is
            // missing, the default is Apps_backup_reinstall at the external storage root.
            String savedPath = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext()).getString("Browdefault", Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/");

            ContentResolver resolver = fragment.getActivity().getContentResolver();

            // There are three routes. From API 21 on with no persisted tree-URI grant, the copy uses
            // plain File I/O into savedPath. With a grant and a saved path outside the external
            // storage root, it writes through the granted document tree. In every other case,
            // including below API 21, it uses plain File I/O again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resolver.getPersistedUriPermissions().isEmpty()) {
                Log.d(LOG_TAG, "doInBackground: 1st return");
                return backupToFile(overrideVerPref, savedPath);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && !savedPath.contains(Environment.getExternalStorageDirectory().toString())) {
                // Uses only the first persisted grant, whatever other grants exist.
                UriPermission uriPermission = resolver.getPersistedUriPermissions().get(0);

                DocumentFile rootFiles = DocumentFile.fromTreeUri(fragment.getActivity(), uriPermission.getUri());
                Log.d(LOG_TAG, "doInBackground: 1 ");
                // When the tree is not writable, the saved preference is reset to the default
                // folder and the copy takes the file route into that folder.
                if (!rootFiles.canWrite()) {
                    // Fall back to the default folder on external storage
                    Log.d(LOG_TAG, "doInBackground: 2 ");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext()).edit();
                    String defaultPath = Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/";
                    editor.putString("Browdefault", defaultPath);
                    editor.apply();
                    File file = new File(savedPath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    return backupToFile(overrideVerPref, defaultPath);
                }


                // Backups go into an Apps_backup_reinstall folder inside the granted tree, which
                // is reused if it is already there.
                DocumentFile cDir = rootFiles.findFile("Apps_backup_reinstall");
                if (cDir == null) {
                    cDir = rootFiles.createDirectory("Apps_backup_reinstall");
                }

                String mimeType = "application/vnd.android.package-archive";
                DocumentFile destFile;


                InputStream inputStream;
                OutputStream outputStream;
                for (int i = 0; i < apps.size(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    currentIndex = i;
                    try {
                        String appName = apps.get(i).getAppName().replaceAll("[^a-zA-Z0-9]+", "_");
                        if (overrideVerPref) {
                            // Document names put markers between the parts: "My App!",
                            // com.example.notes and 1.2 give
                            // "My_App__P_com.example.notes_V_1.2.apk".
                            destFile = cDir.createFile(mimeType, appName + "_P_" + apps.get(i).getPackageName() + "_V_" + apps.get(i).getVersionName() + ".apk");
                        } else {
                            destFile = cDir.createFile(mimeType, appName + "_P_" + apps.get(i).getPackageName() + "_V_" + apps.get(i).getVersionName() + ".apk");
                        }
                        Log.d(LOG_TAG, "doInBackground: is file null " + (destFile == null));
                        // createFile can return null, for example when the provider refuses the
                        // file; that app is then skipped and left out of the result.
                        if (destFile == null)
                            continue;


                        File sourceFile = new File(apps.get(i).getFilePath());
                        Log.d(LOG_TAG, "doInBackground: length f1 " + sourceFile.length());

                        // The document is written through the content resolver using its URI,
                        // while the source is still read as a plain file.
                        outputStream = resolver.openOutputStream(destFile.getUri());

                        inputStream = new FileInputStream(sourceFile);
                        byte[] dataArr = new byte[4096];
                        int len;
                        long total = 0;
                        while ((len = inputStream.read(dataArr)) > 0) {
                            total += len;
                            if (active) {
                                publishProgress("" + (int) ((total * 100) / sourceFile.length()));
                            }
                            outputStream.write(dataArr, 0, len);
                        }

                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }

                        // The document's file is the one of that name in the saved folder.
                        File backupFile = new File(savedPath, destFile.getName());
                        AppEntry backedUp = AppUtils.copyAppEntry(apps.get(i));
                        backedUp.setFilePath(backupFile.getPath());
                        // The size recorded comes from the document itself, not from the source
                        // file.
                        backedUp.setSize(destFile.length());
                        backedUpApps.add(backedUp);
                        Log.d(LOG_TAG, "doInBackground: " + backupFile.getAbsolutePath());
                    } catch (FileNotFoundException e) {
                        System.out.println(e.getMessage() + " in the specified directory.");
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                        Log.d(LOG_TAG, "doInBackground: " + e);
                    }
                }


            } else {
                Log.d(LOG_TAG, "doInBackground: skipped outside lollipop");
                // Reached below API 21, where persisted URI grants do not exist.
                return backupToFile(overrideVerPref, savedPath);
            }

            return backedUpApps;
        }

        /**
         * Runs on the UI thread with the background result. It does nothing if the fragment has
         * been collected or destroyed. Otherwise it closes the dialog, clears the list selection
         * and passes the backed-up entries to the host.
         */
        protected void handleResult(ArrayList<AppEntry> backedUpApps) {
            super.onPostExecute(backedUpApps);
            AppDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.destroyed) return;
            fragment.dismissProgressDialog();
            fragment.adapter.clearSelection();
            fragment.callback.onArchivedAppsChanged(backedUpApps);
        }

        /**
         * values[0] is the percent string from the copy loop. The message shows the current app
         * and its one-based count, for example index 2 of 5 apps shows "3/5".
         */
        protected void updateProgress(String... values) {
            super.onProgressUpdate(values);

            AppDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Assumes showBackupProgress already created the dialog in onPreExecute, which
            // AsyncTask runs before doInBackground.
            fragment.progressDialog.setProgress(Integer.parseInt(values[0]));
            if (apps != null) {
                fragment.progressDialog.setMessage(apps.get(currentIndex).getAppName() + "        " + (currentIndex + 1) + "/" + apps.size());
            }
        }

        @Override
        protected ArrayList<AppEntry> doInBackground(Boolean... overrideVersionPref) {
            return backupApps(overrideVersionPref);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancel, so handleResult does not
            // run and the dialog is closed only by its own Cancel button.
            active = false;
        }

        @Override
        protected void onPostExecute(ArrayList<AppEntry> backedUpApps) {
            handleResult(backedUpApps);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppDetailsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Passes the task itself so the dialog's Cancel button can cancel this exact run.
            fragment.showBackupProgress(this);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }


    }

    /**
     * Returns whether storage access is in place right now. When it is not, it shows a dialog that
     * leads to the grant and returns false, so the caller must be invoked again after the user
     * grants access.
     */
    public boolean checkStoragePermission() {
        //permission not needed for older versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            boolean granted = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("You need to allow permission to backup apps.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks for read and write together with request code 12. The
                                // result goes to the activity, and this method does not wait for
                                // it.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
            }
            return granted;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ needs all-files access
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("You need to allow permission to backup apps.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    // Opens the all-files access screen for this package with
                                    // request code 5124. If that throws, for example when no
                                    // activity handles it, the general all-files screen is opened
                                    // instead.
                                    startActivityForResult(intent, 5124);
                                } catch (Exception e) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                    startActivityForResult(intent, 5124);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
                return false;
            }
            // All-files access is already granted, so no dialog is shown.
            return true;
        }

        // Reached below API 23.
        return true;
    }

}
