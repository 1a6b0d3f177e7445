/*
 * Lists backed-up APK files from a backup folder and lets the user install, share, delete or
 * inspect them. Observers on the activity-scoped view model drive the list. The first archivedApps
 * emission creates the adapter, and later sort, filter, refresh, check-all and new-backup events
 * act on that adapter, so most handlers check for it first. The host activity must implement
 * ArchivedAppsListener; it is told about selection changes and removed packages. The chosen sort
 * id is saved in preferences and reapplied each time the archived list changes, and deletion uses
 * either plain files or a persisted document tree, depending on where the backup folder is.
 */
package app.archive.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.archive.adapter.AppListAdapter
import app.archive.databinding.FragmentArchivedBinding
import app.archive.model.AppEntry
import app.archive.model.AppFilter
import app.archive.model.ListEvents
import app.archive.model.ArchivedAppsListener
import app.restore.AppListViewModel
import app.util.AppUtils
import com.zendetor.appbackuprestore.R
import java.io.File

class ArchivedAppsFragment : Fragment(), View.OnClickListener {

    companion object {
        private val TAG = ArchivedAppsFragment::class.java.simpleName
    }

    /**
     * Valid only between onCreateView and onDestroyView; clearing it afterwards drops the old view
     * hierarchy, so the non-null assertions below hold only while the view exists.
     */
    private var binding: FragmentArchivedBinding? = null
    /**
     * Scoped to the activity, so this fragment shares the same LiveData instances as its host and
     * any sibling fragments.
     */
    private val viewModel: AppListViewModel by activityViewModels()
    /**
     * Stays null until the first archivedApps emission, so click, sort and empty-view code must
     * tolerate its absence.
     */
    private var adapter: AppListAdapter? = null
    private var listener: ArchivedAppsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host does not implement ArchivedAppsListener,
        // so that interface is a precondition for attaching.
        listener = context as ArchivedAppsListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentArchivedBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.buttonShare.setOnClickListener(this)
        binding!!.buttonDelete.setOnClickListener(this)
        binding!!.buttonRefresh.setOnClickListener(this)
        binding!!.checkBoxAll.setOnClickListener(this)
        binding!!.buttonRestore.text = getString(R.string.restore)
        binding!!.buttonRestore.setOnClickListener(this)
        // The spinner stays visible until the first archived list arrives in the observer below.
        binding!!.progress.visibility = View.VISIBLE

        val mLayoutManager = LinearLayoutManager(activity)
        binding!!.recycler.layoutManager = mLayoutManager

        // Each emission hides the spinner and creates the adapter only once. It then reapplies the
        // saved sort, which also refills the adapter from this same LiveData value.
        viewModel.archivedApps.observe(viewLifecycleOwner, Observer {
            binding!!.progress.visibility = View.GONE
            if (adapter == null) {
                adapter = AppListAdapter(activity, AppFilter.ARCHIVED, AppUtils.NAME_ASC)
                binding!!.recycler.adapter = adapter
            }
            val pref =
                PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
            // A missing preference falls back to 0, which setSortKey maps to name ascending.
            val lastSortId = pref.getInt("ARCHIVED_SORT_ID", 0)
            setSortKey(lastSortId)
        })

        viewModel.archivedRefresh.observe(viewLifecycleOwner, Observer {
            // Only the REFRESH code triggers a rescan of the backup folder. Other values are
            // ignored.
            if (it == ListEvents.REFRESH.code) refreshBackupFolder()
        })

        viewModel.newBackups.observe(viewLifecycleOwner, Observer {
            markInstalled(it)
        })

        viewModel.archivedAllChecked.observe(viewLifecycleOwner, Observer {
            setCheckAll(it)
        })

        viewModel.archivedSortId.observe(viewLifecycleOwner, Observer {
            setSortKey(it)
        })

        // A new filtered list replaces the rows, scrolls to the top and clears every check, so old
        // checked positions cannot point at different apps in the new list.
        viewModel.filteredArchivedApps.observe(viewLifecycleOwner, Observer {
            adapter?.setApps(it)
            binding!!.recycler.scrollToPosition(0)
            adapter?.setAllChecked(false)
            binding!!.checkBoxAll.isChecked = false
        })
    }

    private fun reload() {
        viewModel.reloadArchivedApps()
    }

    /**
     * Starts one installer activity per entry, so several selected entries launch several
     * installer screens in turn.
     */
    private fun install(results: ArrayList<AppEntry>) {
        for (appEntry in results) {
            //Open the specific APK file
            val newApkFile = File(appEntry.filePath)
            //Install Apk
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val apkUri = FileProvider.getUriForFile(
                    requireActivity(),
                    "com.zendetor.appbackuprestore.provider",
                    newApkFile
                )
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                intent.data = apkUri
                // The read grant lets the installer open the content URI, which it could not
                // otherwise read.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                requireActivity().startActivity(intent)
            } else {
                // Before N, a plain file URI with the APK MIME type and ACTION_VIEW is enough.
                val apkUri = Uri.fromFile(newApkFile)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                requireActivity().startActivity(intent)
            }
        }
    }

    /**
     * Reads the folder path from the "Browdefault" preference and falls back to
     * Apps_backup_reinstall under external storage; the elvis branch covers a null that was stored
     * explicitly. It creates the folder if needed, then asks the view model to reload.
     */
    private fun refreshBackupFolder() {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        val mBackup_folder = preferences.getString(
            "Browdefault",
            Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/"
        ) ?: (Environment.getExternalStorageDirectory()
            .toString() + "/Apps_backup_reinstall/")
        val mBackup_folder_file = File(mBackup_folder)
        if (!mBackup_folder_file.isDirectory) {
            // The mkdirs result is not checked, so the reload runs even if creation fails.
            mBackup_folder_file.mkdirs()
        }
        reload()
    }

    /**
     * Installs all the selected applications, or shows a toast when none is selected.
     */
    private fun restore(appsToRestore: ArrayList<AppEntry>) {
        if (appsToRestore.isEmpty()) {
            Toast.makeText(activity, R.string.toast_select_app, Toast.LENGTH_SHORT).show()
        } else {
            install(appsToRestore)
        }
    }

    private fun setCheckAll(enable: Boolean) {
        binding!!.checkBoxAll.isChecked = enable
    }

    /**
     * Maps ids 0 to 6 onto comparators, so 3 gives DATE_DESC and 6 gives SORT_KEY_ASC. An unknown
     * id leaves the comparator unchanged but still rebuilds the list and saves the id.
     */
    private fun setSortKey(sortId: Int) {
        if (adapter == null) {
            return
        }
        when (sortId) {
            0 -> adapter!!.setComparator(AppUtils.NAME_ASC)
            1 -> adapter!!.setComparator(AppUtils.NAME_DESC)
            2 -> adapter!!.setComparator(AppUtils.DATE_ASC)
            3 -> adapter!!.setComparator(AppUtils.DATE_DESC)
            4 -> adapter!!.setComparator(AppUtils.SIZE_ASC_LONG)
            5 -> adapter!!.setComparator(AppUtils.SIZE_DESC_LONG)
            6 -> adapter!!.setComparator(AppUtils.SORT_KEY_ASC)
        }
        // Clearing and re-adding reorders the rows under the new comparator. The source is the
        // unfiltered archivedApps value, not the filtered list.
        adapter?.clearApps()
        adapter?.addApps(viewModel.archivedApps.value)
        adapter?.notifyDataSetChanged()
        val pref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        pref.edit().putInt("ARCHIVED_SORT_ID", sortId).apply()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_restore -> if (adapter != null) {
                // Checked positions are indexes into the adapter's sorted list, so the lookup must
                // use that same list.
                val selectedApps =
                    AppUtils.getAppsAtPositions(adapter!!.sortedList, adapter!!.checkedPositions)
                restore(selectedApps)
            }
            R.id.checkBox_all -> {
                if (adapter != null) {
                    // After toggling, the host gets the new counts; with five rows all checked it
                    // receives onSelectionChanged(5, 5).
                    adapter?.setAllChecked((view as CheckBox).isChecked)
                    listener?.onSelectionChanged(
                        adapter!!.checkedCount,
                        adapter!!.itemCount
                    )
                }
            }
            R.id.button_delete -> if (adapter != null) {
                val appsToDelete =
                    AppUtils.getAppsAtPositions(adapter!!.sortedList, adapter!!.checkedPositions)
                delete(appsToDelete)
            }
            R.id.button_refresh -> refreshBackupFolder()
            R.id.button_share -> if (adapter != null) {
                val selectedApps =
                    AppUtils.getAppsAtPositions(adapter!!.sortedList, adapter!!.checkedPositions)
                AppUtils.shareApps(activity, selectedApps)
            }
        }
    }

    /**
     * Gives each new backup a fixed status label and adds it to the list. If the adapter does not
     * exist yet, the entries are labelled but not shown here.
     */
    private fun markInstalled(backups: ArrayList<AppEntry>) {
        for (backup in backups) {
            backup.setStatus("Установлено")
        }
        if (adapter != null) {
            adapter?.addApps(backups)
            updateEmptyView()
        }
    }

    /**
     * With no adapter the comparison is null == 0, which is false, so the empty view stays hidden.
     */
    private fun updateEmptyView() {
        val empty = adapter?.sortedList?.size() == 0
        binding!!.emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }

    /**
     * An empty selection only shows a toast. Otherwise nothing is deleted until the user presses
     * OK in the confirmation dialog.
     */
    private fun delete(appsToDelete: ArrayList<AppEntry>) {
        if (appsToDelete.isEmpty()) {
            Toast.makeText(activity, R.string.toast_app_delete, Toast.LENGTH_SHORT).show()
        } else {
            val alert = AlertDialog.Builder(requireActivity())
            alert.setTitle(R.string.dialog_delete_title)
            alert.setMessage(R.string.dialog_delete_msg)
            alert.setPositiveButton(android.R.string.ok) { _: DialogInterface?, _: Int ->
                val appsDeleted = ArrayList<AppEntry>()
                val preferences =
                    PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
                val mBackup_folder = preferences.getString(
                    "Browdefault",
                    Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/"
                )
                // Backups outside the primary external storage are reached through the persisted tree URI
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    !mBackup_folder!!.startsWith(Environment.getExternalStorageDirectory().toString())
                ) {
                    // Only the first persisted URI grant is used, and files are looked up inside
                    // its Apps_backup_reinstall subfolder.
                    val resolver = requireActivity().contentResolver
                    val persistUri = resolver.persistedUriPermissions
                    if (persistUri.isEmpty()) {
                        // With no persisted grant, the dialog closes without deleting anything or
                        // notifying the listener.
                        return@setPositiveButton
                    }
                    val perm = persistUri[0]
                    val directory =
                        DocumentFile.fromTreeUri(requireActivity(), perm.uri)
                    val folder = directory!!.findFile("Apps_backup_reinstall")
                    for (appEntry: AppEntry in appsToDelete) {
                        val filepath = appEntry.filePath
                        // Takes the text after the last slash, so "/x/y/app.apk" becomes
                        // "app.apk", the name searched for in the document folder.
                        val fileName = filepath.substring(filepath.lastIndexOf("/") + 1)
                        val targetDocument = folder!!.findFile(fileName)
                        if (targetDocument != null && targetDocument.delete()) {
                            appsDeleted.add(appEntry)
                        }
                    }
                } else {
                    // When the folder is on primary external storage, java.io.File deletes each
                    // file directly.
                    for (appEntry: AppEntry in appsToDelete) {
                        if (File(appEntry.filePath).delete()) {
                            appsDeleted.add(appEntry)
                        }
                    }
                }
                // The host is told about the removals before the adapter rows are removed.
                listener?.onPackagesRemoved(appsDeleted)
                appsDeleted.forEach { adapter?.removeApp(it) }
                // Removing rows shifts positions, so the selection and the check-all box are
                // reset.
                adapter?.clearSelection()
                if (binding!!.checkBoxAll.isChecked) {
                    binding!!.checkBoxAll.isChecked = false
                }
                updateEmptyView()
            }
            alert.setNegativeButton(android.R.string.cancel, null)
            alert.show()
        }
    }

    /**
     * Acts only while resumed, on the row saved by the adapter as contextPosition. Item ids 0 to 5
     * mean install, open store page, show details, delete, share file and share link.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (isResumed) {
            val position = adapter!!.contextPosition
            val appEntry = adapter!!.sortedList[position]
            when (item.itemId) {
                0 -> {
                    install(ArrayList(listOf(appEntry)))
                }
                1 -> {
                    // Open Google Play
                    val intent = Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + appEntry.packageName
                        )
                    )
                    // Limits the intent to the Play Store app; if it is absent,
                    // ActivityNotFoundException is caught and nothing else happens.
                    intent.setPackage("com.android.vending")
                    try {
                        startActivity(intent)
                    } catch (anfe: ActivityNotFoundException) {
                    }
                }
                2 -> {
                    val fileDetails = AlertDialog.Builder(requireActivity())
                    // The message lists path, formatted size and formatted date with blank lines
                    // between them, and trimIndent strips the shared leading indentation of the
                    // raw string.
                    fileDetails.setTitle(appEntry.appName + " " + appEntry.versionName)
                        .setMessage(
                            """
    ${getString(R.string.dialog_dec_path)}${appEntry.filePath}
    
    ${getString(R.string.dialog_desc_file_size)}${AppUtils.formatSize(appEntry.size)}
    
    ${getString(R.string.dialog_desc_date)}${AppUtils.formatDate(appEntry.date)}
    """.trimIndent()
                        )
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show()
                }
                3 -> {
                    delete(ArrayList(listOf(appEntry)))
                }
                4 -> {
                    Log.d(TAG, "onContextItemSelected: in ${item.itemId}")
                    AppUtils.shareApp(activity, appEntry)
                }
                5 -> {
                    // Shares the app's store link as plain text through a chooser.
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        " https://play.google.com/store/apps/details?" + "id=" + appEntry.packageName
                    )
                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            getString(R.string.send_app_link_using)
                        )
                    )
                }
            }
        }
        // The superclass result is always returned, whether or not a case above handled the item.
        return super.onContextItemSelected(item)
    }
}
