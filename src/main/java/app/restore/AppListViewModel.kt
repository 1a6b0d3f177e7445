/*
 * Builds two app lists for a backup-and-restore screen: apps installed on the device, and APK
 * files found in a backup folder. Each list marks which of its entries also appear in the other.
 * Construction starts one coroutine that loads the installed list and then the archived list on
 * the IO dispatcher, and posts each to LiveData. The filter methods read those posted lists and
 * publish copies whose names match. The remaining setters only pass UI state such as sort ids,
 * refresh codes, check-all flags, new backups and removed packages to observers through LiveData.
 */
package app.restore

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.archive.model.AppEntry
import app.util.AppUtils
import com.zendetor.appbackuprestore.R
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppListViewModel(private val application: Application) : AndroidViewModel(application) {
    /**
     * Public and mutable so other code can read it directly; loadInstalledApps fills it with
     * postValue, so it is null until the first load completes.
     */
    @JvmField
    val installedApps: MutableLiveData<List<AppEntry>> = MutableLiveData<List<AppEntry>>()
    private val installedRefreshEvents = MutableSharedFlow<Unit>()
    private val installedRefreshFlow: SharedFlow<Unit> = installedRefreshEvents
    private val sortOption = MutableStateFlow(Pair("App name", "*/*"))
    private val sortOptionFlow: StateFlow<Pair<String, String>> = sortOption
    private val archivedRefreshEvents = MutableSharedFlow<Unit>()
    private val archivedRefreshFlow: SharedFlow<Unit> = archivedRefreshEvents
    /**
     * The refresh, sort-id and check-all LiveData below hold whatever their setters receive; this
     * class never reads them itself.
     */
    private val _installedRefresh = MutableLiveData<Int>()
    val installedRefresh: LiveData<Int> get() = _installedRefresh
    private val _archivedRefresh = MutableLiveData<Int>()
    val archivedRefresh: LiveData<Int> get() = _archivedRefresh
    private val _archivedApps = MutableLiveData<List<AppEntry>>()
    val archivedApps: LiveData<List<AppEntry>> get() = _archivedApps
    private val _installedSortId = MutableLiveData<Int>()
    val installedSortId: LiveData<Int> get() = _installedSortId
    private val _archivedSortId = MutableLiveData<Int>()
    val archivedSortId: LiveData<Int> get() = _archivedSortId
    private val _archivedAllChecked = MutableLiveData<Boolean>()
    val archivedAllChecked: LiveData<Boolean> get() = _archivedAllChecked
    private val _installedAllChecked = MutableLiveData<Boolean>()
    val installedAllChecked: LiveData<Boolean> get() = _installedAllChecked
    /**
     * Set with setValue, so setNewBackups and setRemovedPackages must be called on the main
     * thread.
     */
    private val _newBackups = MutableLiveData<ArrayList<AppEntry>>()
    val newBackups: LiveData<ArrayList<AppEntry>> get() = _newBackups
    private val _removedPackages = MutableLiveData<ArrayList<AppEntry>>()
    val removedPackages: LiveData<ArrayList<AppEntry>> get() = _removedPackages
    /**
     * Each filtered list holds the result of the most recent filter call and stays unset until one
     * runs.
     */
    private val _filteredInstalledApps = MutableLiveData<List<AppEntry>>()
    val filteredInstalledApps: LiveData<List<AppEntry>> get() = _filteredInstalledApps
    private val _filteredArchivedApps = MutableLiveData<List<AppEntry>>()
    val filteredArchivedApps: LiveData<List<AppEntry>> get() = _filteredArchivedApps

    init {
        loadAllApps()
    }

    /**
     * Both loads run in one coroutine, so the archived scan starts only after the installed list
     * has been built and posted.
     */
    private fun loadAllApps() {
        viewModelScope.launch {
            loadInstalledApps()
            loadArchivedApps()
        }
    }

    /**
     * Matches a case-insensitive substring in the default locale and keeps the input order; for
     * example "note" matches "My Notes". An empty filter keeps every app, because every string
     * contains "".
     */
    private fun filterAppsByName(apps: List<AppEntry>, filter: String): ArrayList<AppEntry> {
        val filterLowerCase = filter.lowercase(Locale.getDefault())
        val result = ArrayList<AppEntry>()
        for (app in apps) {
            if (app.appName.lowercase(Locale.getDefault()).contains(filterLowerCase)) {
                result.add(app)
            }
        }
        return result
    }

    /**
     * Reads the backup folder first so that each installed app can be checked against it, then
     * queries PackageManager for every installed application.
     */
    private suspend fun loadInstalledApps() = withContext(Dispatchers.IO) {
        val appList = mutableListOf<AppEntry>()
        val context = application
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val flags = PackageManager.GET_META_DATA
        // System apps are hidden unless this preference has been turned on; it defaults to false.
        val showSystemApps =
            sp.getBoolean("preference_key_show_system_apps", false)

        // Same default folder and preference key as loadArchivedApps, so both lists look at the
        // same backup location.
        val defaultPath = Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/"
        val prefPath = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getString("Browdefault", defaultPath)
        val backupApks = AppUtils.listBackupApks(context, prefPath)
        Log.d(AppListViewModel::class.simpleName, "loadApps: $backupApks")
        val packageManager = context.packageManager
        val installedApplications =
            packageManager.getInstalledApplications(flags)
        for (packageInfo in installedApplications) {
            // An updated system app carries both flags, so it stays visible even while system apps
            // are hidden.
            val isSystemApp = packageInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            val isUpdatedSystemApp = packageInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0

            // Если переключатель show_system_apps выключен, пропускаем необновлённые системные приложения
            if (!showSystemApps && isSystemApp && !isUpdatedSystemApp) {
                continue
            }
            val app = AppEntry()

            app.appName = packageInfo.loadLabel(packageManager).toString()
            app.icon = packageInfo.loadIcon(packageManager)
            val packageName = packageInfo.packageName
            app.packageName = packageName
            var versionName: String
            var sourceDir: String
            // If the package disappears between listing and lookup, the version becomes the
            // not_found text and sourceDir is empty; File("") reports 0 for length and
            // lastModified, so size and date become 0.
            try {
                val packageInfoFromDevice = packageManager.getPackageInfo(packageName, 0)
                versionName = packageInfoFromDevice.versionName ?: ""
                val sourceInfo = packageManager.getApplicationInfo(packageName, 0)
                sourceDir = sourceInfo.sourceDir
            } catch (e: PackageManager.NameNotFoundException) {
                versionName = context.getString(R.string.not_found)
                sourceDir = ""
            }
            // The stored version gets a "v" prefix, but the backup lookup below uses the raw
            // version, e.g. "1.2", not "v1.2".
            app.versionName = "v$versionName"

            // sourceDir храним в поле path
            app.filePath = sourceDir
            val lastModified = File(sourceDir).lastModified()
            app.size = File(sourceDir).length()
            app.date = lastModified
            Log.d(AppListViewModel::class.simpleName, "loadApps: state $packageName$versionName")
            // The lookup key is the package name followed directly by the version, e.g.
            // "com.example.notes" and "1.2" give "com.example.notes1.2".
            app.status = if (backupApks.contains(packageName + versionName)) "Архивировано" else ""
            appList.add(app)
        }
        // postValue is used because this runs on an IO thread; observers and installedApps.value
        // see the new list later, on the main thread.
        installedApps.postValue(appList)
    }

    private suspend fun loadArchivedApps() = withContext(Dispatchers.IO) {
        val appList = mutableListOf<AppEntry>()
        val context = application

        // Получаем путь из настроек
        val defaultPath   = Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/"
        val prefPath = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getString("Browdefault", defaultPath)
        // listFiles is not recursive and returns null for a missing or unreadable folder; in that
        // case an empty list is posted.
        val fileList = File("$prefPath").listFiles() ?: emptyArray()

        Log.d(AppListViewModel::class.simpleName, "loadArchivedApps: fileList.size ${fileList.size}")
        val packageManager = context.packageManager

        for (i in fileList.indices) {
            val path =  fileList[i].absolutePath
            Log.d(AppListViewModel::class.simpleName, "loadArchivedApps: $path")
            // The suffix check is case-sensitive, so names ending in ".APK" are skipped.
            if (path.endsWith(".apk")) {// Only APK files
                    val packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
                    if (packageInfo?.applicationInfo != null) {
                        Log.d(AppListViewModel::class.simpleName, "loadArchivedApps: null")
                        val applicationInfo = packageInfo.applicationInfo
                        // Pointing both source paths at the archive lets loadIcon and loadLabel
                        // read resources from the APK file itself, because the package is not
                        // necessarily installed.
                        applicationInfo!!.sourceDir = path
                        applicationInfo.publicSourceDir = path
                        val app = AppEntry()
                        app.filePath = path
                        app.icon = applicationInfo.loadIcon(packageManager)
                        app.versionName = "v${packageInfo.versionName}"
                        app.appName = applicationInfo.loadLabel(packageManager).toString()
                        app.size = fileList[i].length()
                        app.packageName = applicationInfo.packageName
                        app.date = File(path).lastModified()
                        // Shows the installed status only when an installed package has exactly
                        // the same versionName; any lookup failure, including a package that is
                        // not installed, leaves the status empty.
                        try{
                            val packageInfoFromDevice = packageManager.getPackageInfo(applicationInfo.packageName, 0)
                            if (packageInfo!!.versionName == packageInfoFromDevice!!.versionName) {
                                app.status = "Установлено"
                            } else app.status = ""
                        } catch (e: java.lang.Exception){
                            app.status = ""
                        }
                        appList.add(app)
                    } else if (prefPath != Environment.getExternalStorageDirectory().toString() + "/Apps_backup_reinstall/") {
                        val file = DocumentFile.fromFile(fileList[i])
                        val app = AppEntry()
                        app.filePath = path
                        app.appName = file.name?.substringBefore("_P_")?.replace("_", " ")
                        app.versionName = path.substringAfter("_V_").substringBefore(".apk")
                        app.packageName = path.substringAfter("_P_").substringBefore("_V_")
                        try {
                            // The icon comes from an installed copy of the package, or falls back
                            // to the default activity icon when none is installed.
                            app.icon = packageManager.getApplicationIcon(app.packageName)
                        } catch (ex: PackageManager.NameNotFoundException) {
                            app.icon = packageManager.defaultActivityIcon
                        }
                        app.size = file.length()
                        app.date = file.lastModified()
                        try{
                            val packageInfoFromDevice = packageManager.getPackageInfo(app.packageName, 0)
                            // replace removes every "v", not only a leading one, before the
                            // version is compared with the installed versionName.
                            if (app.versionName.replace("v", "") == packageInfoFromDevice!!.versionName  ) {
                                app.status = "Установлено"
                            } else app.status = ""
                        } catch (e: java.lang.Exception){
                            app.status = ""
                        }
                        appList.add(app)
                    }

            }
        }
        // Posted once after the whole scan, so observers never see a partial list.
        _archivedApps.postValue(appList)
    }

    /**
     * Reloads only the installed list; archived statuses are not recomputed.
     */
    fun reloadInstalledApps() {
        viewModelScope.launch {
            loadInstalledApps()
        }
    }

    fun setNewBackups(backups: ArrayList<AppEntry>) {
        _newBackups.value = backups
    }

    fun setRemovedPackages(removedPackages: ArrayList<AppEntry>) {
        this._removedPackages.value = removedPackages
    }



    /**
     * Has the same effect as refreshArchivedApps.
     */
    fun reloadArchivedApps() {
        viewModelScope.launch {
            loadArchivedApps()
        }
    }

    /**
     * A list that has not been posted yet is skipped, and its filtered LiveData keeps its old
     * value. This method and filterInstalledThenArchived differ only in which filtered list
     * observers receive first.
     */
    fun filterArchivedThenInstalled(text: String) {
        archivedApps.value?.let { apps ->
            _filteredArchivedApps.value = filterAppsByName(apps, text)
        }

        installedApps.value?.let { apps ->
            _filteredInstalledApps.value = filterAppsByName(apps, text)
        }
    }

    fun filterInstalledThenArchived(text: String) {
        installedApps.value?.let { apps ->
            _filteredInstalledApps.value = filterAppsByName(apps, text)
        }

        archivedApps.value?.let { apps ->
            _filteredArchivedApps.value = filterAppsByName(apps, text)
        }
    }
    /**
     * These setters use setValue and so must run on the main thread.
     */
    fun setArchivedRefresh(code: Int) {
        _archivedRefresh.value = code
    }

    fun setInstalledRefresh(code: Int) {
        _installedRefresh.value = code
    }

    fun setArchivedSortId(sortId: Int) {
        _archivedSortId.value = sortId
    }

    fun setInstalledSortId(sortId: Int) {
        _installedSortId.value = sortId
    }

    fun refreshArchivedApps() {
        viewModelScope.launch {
            loadArchivedApps()
        }
    }

    fun setArchivedAllChecked(allChecked: Boolean) {
        _archivedAllChecked.value = allChecked
    }

    fun setInstalledAllChecked(allChecked: Boolean) {
        _installedAllChecked.value = allChecked
    }
}
