/*
 * Runs the main screen of the backup app. It hosts a two-page pager of installed and archived app
 * lists and passes sort choices, search queries and selection states from both pages to an
 * activity-scoped AppListViewModel. On creation it applies the saved theme, starts the ad-consent
 * check, builds the toolbar, tabs and drawer, and asks for storage access. A native ad is loaded
 * at most once per instance, and only after consent allows it, either straight away or when the
 * consent form closes. Companion flags set elsewhere queue list refreshes that onResume runs once,
 * and the loaded ad is shown again inside the exit dialog.
 */
package com.zendetor.appbackuprestore

import adapter.AppsPagerAdapter
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import app.restore.AppListViewModel
import app.util.AppUtils
import app.util.LaunchHelper
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import databinding.ActivityMainBinding
import app.archive.model.AppEntry
import app.archive.model.ArchivedAppsListener
import app.archive.model.ListEvents
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pager pages call back through ArchivedAppsListener with selection counts, removed packages and
 * new backups. OnQueryTextListener receives the toolbar search submits.
 */
class MainActivity : AppCompatActivity(), ArchivedAppsListener, SearchView.OnQueryTextListener {
    /**
     * Obtained through viewModels(), so one instance is tied to this activity and outlives
     * configuration changes such as rotation.
     */
    private val viewModel: AppListViewModel by viewModels()
    private lateinit var binding: ActivityMainBinding

    /**
     * Holds the one loaded native ad. It is set in onNativeAdLoaded, shown in the exit dialog and
     * destroyed in onDestroy.
     */
    private var nativeAd: NativeAd? =  null
    /**
     * The selection count for each page is kept separately, so onPageSelected can restore the
     * right title when the user switches tabs.
     */
    private var installedSelection: Int = 0
    private var archivedSelection: Int = 0
    private var searchView: SearchView? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var lastTab = -1
    private var pagerAdapter: AppsPagerAdapter? = null
    private var analytics: FirebaseAnalytics? = null
    private var consentInformation: ConsentInformation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A stored value of 0 means the light theme and any other value means dark. setTheme runs
        // before the layout is inflated, so the views pick up the chosen style.
        val theme = prefs.getInt("Theme",0)
        setTheme( if(theme == 0 ) R.style.AppThemeLight else R.style.AppThemeDark)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Consent window
        val params = ConsentRequestParameters.Builder().build()
        // On success, showConsentForm shows a form only when one is required. On failure, the
        // error is only logged. Ads start either at the end of onCreate, if consent already allows
        // them, or from onConsentFormDismissed.
        consentInformation =UserMessagingPlatform.getConsentInformation(this)
        consentInformation?.requestConsentInfoUpdate(
            this,
            params,
            { //Sucess form render here
                this.showConsentForm()
            },
            { formError: FormError  ->
                  this.logConsentError(formError)
            }
        )

        analytics = FirebaseAnalytics.getInstance(this)
        LaunchHelper.onLaunch(this)

        // The home/up affordance is enabled so that drawerToggle can draw the drawer indicator
        // there and receive its taps in onOptionsItemSelected.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Besides the first-run dialog, this call also updates the saved run counter and may
        // reveal the promo banner.
        showFirstRunDialog()

        pagerAdapter = AppsPagerAdapter(this)
        binding.pager.adapter = pagerAdapter
        // attach() links tabs to pager positions. Titles come from setTabTitle, so tab order must
        // match the page order of AppsPagerAdapter.
        TabLayoutMediator(binding.tabLayout, binding.pager) { tab, position ->
            setTabTitle(tab, position)
        }.attach()
        binding.pager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
                // Position 0 is the installed page and any other position is treated as the
                // archived page. The title then shows that page's remembered selection count.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    if (position == 0){
                        updateTitle(installedSelection)
                    }else{
                            updateTitle(archivedSelection)
                    }
                }
            }
        )
        binding.tabLayout.setTabMode(TabLayout.MODE_FIXED)

        // On API 23 to 29 this asks for runtime storage permissions with request code 12, which
        // onRequestPermissionsResult handles. On API 30 and later it may open the all-files-access
        // settings screen instead.
        checkStoragePermission()

        //drawer init
        drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, R.string.app_name, R.string.app_name)
        // The toggle must also be fed configuration changes and synced in onPostCreate, or the
        // indicator can drift from the drawer's real state.
        drawerToggle?.setDrawerIndicatorEnabled(true)
        binding.drawerLayout.addDrawerListener(drawerToggle!!)
        // Clearing the tint list keeps each icon's own colors, which is why the light theme
        // darkens three icons by hand below.
        binding.navigationView.itemIconTintList = null
        //fix image drawables
        // Tinting applies only to the light theme, where the icons are multiplied by opaque black.
        if(prefs.getInt("Theme",0) == 0) {
            val item = binding.navigationView.menu.findItem(R.id.drawer_settings)
            applyTint(item?.icon)
            val item2 = binding.navigationView.menu.findItem(R.id.drawer_share_app)
            applyTint(item2?.icon)
            val item3 = binding.navigationView.menu.findItem(R.id.drawer_rate_app)
            applyTint(item3?.icon)
        }
        try{
            // toggleAdsPackage switches the promoted package on every launch and returns whether
            // that package is already installed. If it is, the whole promo group is removed from
            // the drawer. A missing resource is swallowed, leaving the menu unchanged.
            val removeItem =toggleAdsPackage()
            if(removeItem) {
                binding.navigationView.menu.removeGroup(R.id.grop_ad)
            }
        }catch (e: Resources.NotFoundException){

        }

        binding.navigationView.setNavigationItemSelectedListener { item ->
              onDrawerItemSelected(item)
            }

        // Consent saved from an earlier session can already allow ads here. A second call later
        // from onConsentFormDismissed is then stopped by adsRequested.
        if (consentInformation?.canRequestAds() == true) {
            loadAds()
        }

    }

    private fun loadAds() {
        // getAndSet returns the previous value, so only the first caller on this instance gets
        // past this line. Every later call returns at once.
        if(adsRequested.getAndSet(true)) return
        // SDK initialization is launched on the main dispatcher. The native ad request below
        // starts without waiting for the initialization callback.
        CoroutineScope(Dispatchers.Main).launch {
            MobileAds.initialize(this@MainActivity) {

            }
        }
        if(nativeAd == null){
            loadNativeAd()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val searchViewItem = menu.findItem(R.id.action_search_menu)
        // The action view is cast as nullable, so every later use of searchView is null-safe.
        searchView = searchViewItem.actionView as SearchView?
        searchView?.setOnSearchClickListener {
            // Opening search hides every other toolbar item. onMenuItemActionCollapse shows them
            // again.
            onSearchClicked(menu, searchViewItem, it)
        }
        searchViewItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                Log.d(TAG, "onMenuItemActionExpand: ")
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setMenuItemsVisible(menu, item, true)
                Log.d(TAG, "onMenuItemActionCollapse: ")
                return true
            }
        })
        searchView?.setOnQueryTextListener(this)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The adapter is detached from the pager before the activity is torn down. The native ad, if
     * any, is released after super.onDestroy.
     */
    override fun onDestroy() {
        binding.pager.adapter = null
        super.onDestroy()
        nativeAd?.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //noinspection SimplifiableIfStatement
        Log.d(TAG, "onOptionsItemSelected: " + item.itemId)
        // The drawer toggle gets the first chance, so the home button opens the drawer. Settings
        // and share always report the item as consumed. Sort, the social page and privacy start
        // their action and then return whatever super returns.
        return if (drawerToggle?.onOptionsItemSelected(item) == true) true else if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, PrefAct::class.java))
            true
        } else if (item.itemId == R.id.action_share) {
            try {
                startActivity(
                    Intent.createChooser(
                        createShareIntent(),
                        getString(R.string.using_which_app)
                    )
                )
            } catch (e: ActivityNotFoundException) {
            }
            true
        } else if (item.itemId == R.id.action_sort) {
            // The popup is anchored on the sort action's view. The item to check comes from the
            // saved sort id of the current tab and is used as a position in sort_menu.
            // onSortSelected stores item.order, so each item's order must equal its position.
            val popup = PopupMenu(this, findViewById<View>(R.id.action_sort))
            popup.menuInflater.inflate(R.menu.sort_menu, popup.menu)
            val id = if (binding.pager.currentItem == 0) PreferenceManager.getDefaultSharedPreferences(
                this
            ).getInt(
                "INSTALLED_SORT_ID", 0
            ) else PreferenceManager.getDefaultSharedPreferences(
                this
            ).getInt("ARCHIVED_SORT_ID", 0)
            popup.menu.getItem(id).isChecked = true
            popup.setOnMenuItemClickListener { item: MenuItem ->
                onSortSelected(
                    item
                )
            }
            popup.show()
            super.onOptionsItemSelected(item)
        } else if (item.itemId == R.id.action_fb) {
            try {
                // createFacebookIntent picks an app deep link when its package is installed and a
                // web page otherwise. If nothing can open it, the exception is ignored.
                startActivity(createFacebookIntent(this))
            } catch (e: ActivityNotFoundException) {
            }
            super.onOptionsItemSelected(item)
        } else if (item.itemId == R.id.action_privacy) {
            // If no app can view the policy page, ActivityNotFoundException is swallowed and the
            // tap does nothing.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse
                            ("https://rawgit.com/exampleuser/site/master/AppsBackupPrivacyPolicy.html")
                    )
                )
            } catch (e: ActivityNotFoundException) {

            }
            super.onOptionsItemSelected(item)
        } else super.onOptionsItemSelected(item)
    }

    /**
     * The library shows the form only when the consent status requires one. The callback runs
     * after dismissal, or at once when no form was needed.
     */
    private fun showConsentForm(){
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { formError ->
            this.onConsentFormDismissed(formError)
        }
    }

    /**
     * formError is null when things go normally, so the logged text becomes "null: null". In every
     * case canRequestAds is checked again so ads can start after consent is given.
     */
    private fun onConsentFormDismissed (formError:FormError?){
        val message = String.format("%s: %s", formError?.errorCode,formError?.message)
        Log.w(TAG,message)
        //update ads
        if(consentInformation?.canRequestAds() == true){
            loadAds()
        }
    }

    private fun logConsentError (formError: FormError){
        val message = String.format("%s: %s", formError.errorCode,formError.message)
        Log.w(TAG,message)
    }

    /**
     * Position 0 gets the installed label and 1 the archived label. Any other position gets an
     * empty title.
     */
    private fun setTabTitle(tab: TabLayout.Tab, position: Int) {
        val title = when (position) {
            0 -> "Установлено"
            1 -> "Архивировано"
            else -> ""
        }
        tab.text = title
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Removed packages are handed to the view model, and the title goes back to the app name.
     */
    override fun onPackagesRemoved(removedPackages: ArrayList<AppEntry>) {
        viewModel.setRemovedPackages(removedPackages)
        updateTitle(0)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing after restore makes the drawer indicator match whether the drawer was open.
        drawerToggle?.syncState()

    }

    private fun onDrawerItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
           // This reads the package that toggleAdsPackage stored during this onCreate, which is
           // the one whose title and icon the item now shows. For example, a stored value that was
           // not the word-search package was just switched to it, so tapping opens it.
           R.id.drawer_ad -> {
               val prefs = getPreferences(MODE_PRIVATE)
               val adPackage = prefs.getString("Ads","com.zendetor.kuku2048")
               // setPackage limits the intent to the store app. Without that app, startActivity
               // throws and the tap only logs the analytics event below.
               val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$adPackage")).setPackage("com.android.vending")
               try {
                   startActivity(marketIntent)
               } catch (e: ActivityNotFoundException) {

               }

               val bundle = Bundle()
               bundle.putString("App",adPackage)
               // The event is logged even when the store could not be opened.
               analytics?.logEvent("AdView", bundle)
               return true
           }
            R.id.drawer_rate_app ->{
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.zendetor.appbackuprestore")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.vending")
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {

                }
                return true
            }
            R.id.drawer_share_app -> {
                try {
                    startActivity(
                        Intent.createChooser(
                            createShareIntent(),
                            getString(R.string.using_which_app)
                        )
                    )
                } catch (e: ActivityNotFoundException) {

                }
                return true
            }
            R.id.drawer_settings -> {
                startActivity(Intent(this, PrefAct::class.java))
                return true
            }
        }
        // Returning false for unknown ids leaves the drawer item unhandled.
        return false
    }

    override fun onResume() {
        super.onResume()
        // Each flag is cleared before its refresh is triggered, so a request queued by other code
        // runs exactly once, on the next resume.
        if(refreshEventPending) {
            refreshEventPending = false
            viewModel.setInstalledRefresh(ListEvents.REFRESH.code)
        }
        if(refreshPending) {
            refreshPending = false
            viewModel.refreshArchivedApps()
        }
    }

    /**
     * Back never closes the screen directly. The exit dialog asks the user first.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    /**
     * The count is routed to the page currently shown. All-checked is true only when the counts
     * are equal: 5 of 5 gives true, 3 of 5 gives false, and 0 of 0 also gives true.
     */
    override fun onSelectionChanged(selectedItemsCount: Int, totalItemsCount: Int) {
        if(binding.pager.currentItem == 0 ){
            installedSelection = selectedItemsCount
            updateTitle(selectedItemsCount)
            viewModel.setInstalledAllChecked(selectedItemsCount == totalItemsCount)
        }else{
            archivedSelection = selectedItemsCount
            updateTitle(selectedItemsCount)
            viewModel.setArchivedAllChecked(selectedItemsCount == totalItemsCount)
        }
    }

    override fun onArchivedAppsChanged(newApps: ArrayList<AppEntry>) {
        // An empty list is ignored, so the view model only hears about real new backups.
        if(newApps.isNotEmpty()) {
            viewModel.setNewBackups(newApps)
        }
    }

    private fun onSortSelected(item: MenuItem): Boolean {
        if (binding.pager.currentItem == 0) {
            // The menu item's order value is stored as the sort id. The tab's selection count is
            // reset along with the title.
            viewModel.setInstalledSortId(item.order)
            installedSelection = 0
        } else if (binding.pager.currentItem == 1) {
            viewModel.setArchivedSortId(item.order)
            archivedSelection = 0
        }
        updateTitle(0)
        item.isChecked = true
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Code 12 matches the request in checkStoragePermission. Only grantResults[0] is checked,
        // which is the read permission because it was requested first.
        if (requestCode == 12){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.setArchivedRefresh(ListEvents.REFRESH.code)
            } else { // Permission is denied
                // After a denial, a false rationale usually means the user blocked further
                // prompts. The dialog then offers the settings screen instead of asking again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    AlertDialog.Builder(this)
                        .setMessage("Required permission is denied, please grant it from settings.")
                        .setPositiveButton("Go to Settings", this::onStoragePermissionDialogClick)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // On the installed tab the query filters installed apps first, then archived ones. The
        // archived tab does the reverse. lastTab records only a search from tab 0.
        if (binding.pager.currentItem == 0) {
            lastTab = binding.pager.currentItem
            viewModel.filterInstalledThenArchived(query)
            installedSelection = 0
            updateTitle(0)
        } else if (binding.pager.currentItem == 1) {
            viewModel.filterArchivedThenInstalled(query)
            archivedSelection = 0
            updateTitle(0)
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Typing alone never filters. Only a submitted query reaches the view model.
        return false
    }

    private fun onStoragePermissionDialogClick(dialog: DialogInterface, which: Int) {
        // On API 30 and later, the app-specific all-files-access page is tried first, then the
        // general list, both with result code 5124. Older versions open this app's details page,
        // or the app management list if that page cannot be found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    startActivityForResult(Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:$packageName")), 5124)
                } catch (e: Exception) {
                    startActivityForResult(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), 5124)
                }
            }
        } else {
            try {
                val intent = Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS"
                )
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"))
            }
        }
    }

    private fun onSearchClicked(menu: Menu, item: MenuItem, view: View?) {
        setMenuItemsVisible(menu, item, false)
    }

    private fun setMenuItemsVisible(menu: Menu, item: MenuItem, visible: Boolean) {
        // The identity check (!==) keeps the search item itself visible while every other item is
        // shown or hidden.
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            if (menuItem !== item) {
                menuItem.isVisible = visible
            }
        }
    }

    private fun updateTitle(selectedCount: Int) {
        if (supportActionBar != null) {
            supportActionBar?.setTitle(
                if (selectedCount <= 0) resources.getString(R.string.app_name) else "" + selectedCount + "  " + getString(
                    R.string.app_selected
                )
            )
        }
    }

    private fun showFirstRunDialog() {
        val settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
        val mEditor = settings.edit()
        // On first run, mkdir creates only the last folder under the external storage root and its
        // result is not checked. The dialog can only be closed with OK.
        if (settings.getBoolean("isFirstRun", true)) {
            val exPath = Environment.getExternalStorageDirectory()
                .toString() + "/Apps_backup_reinstall"
            val dir = File(exPath)
            if (!dir.exists()) {
                dir.mkdir()
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.dialog_first_title)
            builder.setMessage("Backup apps will be stored on ( $exPath )")
            builder.setCancelable(false)
            builder.setPositiveButton(android.R.string.ok, this::dismissDialog)
            builder.show()
            // The first run stores RUN_COUNT as 1 and sets RATE_ME. Each later run adds one to the
            // saved count.
            mEditor.putBoolean("isFirstRun", false)
                .putInt("RUN_COUNT", 1)
                .putBoolean("RATE_ME", true)
        } else {
            val count = settings.getInt("RUN_COUNT", 0) + 1
            mEditor.putInt("RUN_COUNT", count)
        }
        mEditor.apply()
        // apply() updates the in-memory values at once, so this read sees the new count. Run 1
        // keeps the banner hidden, run 2 shows it, run 3 hides it, and so on, unless the promoted
        // package is already installed.
        if (settings.getInt("RUN_COUNT", 0) % 2 == 0 && !AppUtils.isPackageInstalled(this, "com.scn.sudokuchamp")) {
            binding.promoBanner.visibility = View.VISIBLE
            binding.promoBanner.setOnClickListener {
                openSudokuPromo(it)
            }
        }
    }

    private fun dismissDialog(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

    private fun openSudokuPromo(view: View) {
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.scn.sudokuchamp")).setPackage("com.android.vending")
        try {
            startActivity(marketIntent)
            // The analytics event is logged only when startActivity did not throw.
            analytics?.logEvent("AdView_scn_sudoku", Bundle())
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun createShareIntent(): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Great App to backup and restore installed apps try now https://play.google.com/store/apps/details?id=com.zendetor.appbackuprestore"
        )
        return intent
    }

    private fun showExitDialog() {
        val dialog = AlertDialog.Builder(this)
            .setView(R.layout.exit_dialog)
            .setPositiveButton("No", this::cancelExit)
            .setNegativeButton("Yes", this::confirmExit)
            .show()

        // The dialog's view exists only after show(), so the ad view is looked up afterwards.
        // Without a loaded ad, the dialog appears with no ad.
        nativeAd?.let {
            val adView: TemplateView? = dialog.findViewById(R.id.adView)
            val styles =
                NativeTemplateStyle.Builder().build()
            adView?.setStyles(styles)
            adView?.setNativeAd(it)
            adView?.setVisibility(View.VISIBLE)
        }
    }

    private fun cancelExit(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

    private fun confirmExit(dialogInterface: DialogInterface, i: Int) {
        finish()
    }

    private fun createFacebookIntent(context: Context): Intent {
        return try {
            // getPackageInfo throws when the package is missing. The broad catch then falls back
            // to the web page intent.
            context.packageManager.getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_PAGE_ID"))
        } catch (e: Exception) {
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/examplepage")
            )
        }
    }

    private fun toggleAdsPackage(): Boolean{
        val prefs = getPreferences(MODE_PRIVATE)
        val adPackage = prefs.getString("Ads","com.zendetor.kuku2048")
        val item = binding.navigationView.menu.findItem(R.id.drawer_ad)
        val editor = getPreferences(MODE_PRIVATE).edit()
        // The stored package alternates on every call. The word-search value switches to the
        // sudoku package, and anything else, including the default, switches to the word-search
        // package. Each branch stores the new value, relabels the drawer item, and returns whether
        // that package is installed.
        when(adPackage){
            "com.zendetor.wordkuku" -> {
                editor.putString("Ads","com.zendetor.kukusudoku").apply()
                item?.title = "Sudoku puzzle game"
                item?.setIcon(R.drawable.ic_sudoku_tf)
                return AppUtils.isPackageInstalled(this, "com.zendetor.kukusudoku")
            }
            else ->{
                editor.putString("Ads","com.zendetor.wordkuku").apply()
                item?.title = "Word search game"
                item?.icon = ContextCompat.getDrawable(this, R.drawable.ic_word_tf)
                return AppUtils.isPackageInstalled(this, "com.zendetor.wordkuku")
            }
        }
    }

    /**
     * This is per instance, so a recreated activity may request ads again.
     */
    private var adsRequested = AtomicBoolean(false)
    private fun loadNativeAd() {
        // Exactly one ad is requested, and a success goes to onNativeAdLoaded. Failures are only
        // logged in debug builds and leave nativeAd null.
        AdLoader.Builder(this, getString(R.string.native_ad_unit))
            .forNativeAd { nativeAd2: NativeAd ->
                onNativeAdLoaded(
                    nativeAd2
                )
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (BuildConfig.DEBUG) {
                        Log.e("Ad", "native onAdFailedToLoad$adError")
                    }
                }

                override fun onAdLoaded() {
                    if (BuildConfig.DEBUG) {
                        Log.e("Ad", "native onAdLoaded")
                    }
                }

                override fun onAdWithoutImpression() {
                    super.onAdWithoutImpression()
                    if (BuildConfig.DEBUG) {
                        Log.e("Ad", "onAdWithoutImpression")
                    }
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .build()
            )
            .build()
            .loadAds(AdRequest.Builder().build(), 1)
    }

    private fun checkStoragePermission(): Boolean {
        // Below API 23 nothing is requested and the method returns true. It returns false whenever
        // a permission request or settings screen was started, or when neither settings screen
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 12
                )
                return false
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    startActivityForResult(
                        Intent(
                            "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                            Uri.parse("package:$packageName")
                        ), 5124
                    )
                    return false
                } catch (e: Exception) {
                    val intent = Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION")
                    try {
                        startActivityForResult(intent, 5124)
                        return false
                    } catch (ex: ActivityNotFoundException) {
                        return false
                    }
                }
            }
        }
        return true
    }

    private fun onNativeAdLoaded(nativeAd2: NativeAd) {
        // The ad can arrive after the activity is destroyed. In that case it is released at once.
        nativeAd = nativeAd2
        if (isDestroyed) {
            nativeAd?.destroy()
        }
    }

    companion object {

        /**
         * Held in the companion, so the flag is shared by all instances and survives activity
         * recreation within the process. onResume consumes it.
         */
        var refreshEventPending = false

        /**
         * Written only through setRefreshPending. onResume consumes it by refreshing the archived
         * list.
         */
        private var refreshPending = false

        private val TAG = MainActivity::class.java.simpleName
        private fun applyTint(drawable: Drawable?) {
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the color filter does not reach
                // other users of the same icon resource.
                val d = drawable.mutate()
                // MULTIPLY with opaque black turns the icon black and keeps its alpha.
                d?.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
            }
        }

        fun setRefreshPending(value: Boolean) {
            refreshPending = value
        }
    }
}
