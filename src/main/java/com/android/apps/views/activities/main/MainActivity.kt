/*
 * Builds the main screen in onCreate and ties it to StoryViewModel LiveData: the home block list,
 * the category drawer and pull to refresh all observe or feed the same view model. Every opened
 * screen is pushed into R.id.main with the drawer closed and is added to the back stack. One Realm
 * instance, opened when the activity is constructed, serves the one-time data sync and the
 * favourites lookup; onDestroy removes the recommended-stories listener and then closes it. Native
 * ads, the upgrade block and the Play connection run only while the user is not pro. The companion
 * flags are static, so they outlive recreate(); checkPurchase reads two of them and sets restore.
 */
package com.android.apps.views.activities.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ExpandableListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ads.core.loader.NativeAdGroup
import com.android.apps.R
import com.android.apps.components.adapter.expandablelistview.ExpandableListViewAdapter
import com.android.apps.components.adapter.recyclerview.BlockStoryAdapter
import com.android.apps.components.drawer.DrawerViewInterface
import com.android.apps.components.likeapp.LikeApp
import com.android.apps.components.proversion.ProVersionDialog
import com.android.apps.extensions.ChangeLanguage
import com.android.apps.extensions.toast
import com.android.apps.model.Category
import com.android.apps.model.DataCategory
import com.android.apps.model.DownloadedCategory
import com.android.apps.model.IS_SUPPORT_COUNTRY_CODE
import com.android.apps.model.MANGA_READER
import com.android.apps.model.MissionItem
import com.android.apps.model.ProVersionItem
import com.android.apps.model.RecommendedStory
import com.android.apps.model.REFRESH_LAYOUT
import com.android.apps.model.SYNC_DATA
import com.android.apps.model.skuDetails
import com.android.apps.realm.getRealmListStory
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.repository.story.StoryRepository
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.fragment.push
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.appOpenTimes
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.isExpireTrialTime
import com.android.apps.utils.prefs.isPro
import com.android.apps.utils.prefs.isSynchronizedData
import com.android.apps.utils.prefs.setSynchronizedData
import com.android.apps.utils.prefs.put
import com.android.apps.utils.prefs.trialTime
import com.android.apps.views.StoryViewModel
import com.android.apps.views.fragments.dialogfragment.DialogPaypalPayment
import com.android.apps.views.fragments.downloaded.DownloadedFragment
import com.android.apps.views.fragments.liststory.ListStoryFragment
import com.android.apps.views.fragments.setting.SettingFragment
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import com.android.library.force.action.ForceActions
import com.apps.android.library.iab.client.IAPClient
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.nativeads.library.ads.providers.admob.AdmobNativeAd
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults

/**
 * Given to lazy for configRepository, so the repository is fetched on first use rather than at
 * construction.
 */
private object ConfigRepositoryProvider : () -> ConfigRepository {
  override fun invoke(): ConfigRepository {
    return ConfigRepository.getInstance()
  }
}

private object PrefsProvider : () -> SharedPreferences {
  override fun invoke(): SharedPreferences {
    return Preferences.default
  }
}

/**
 * ViewModelLazy asks for this factory when storyViewModel is first read; each call builds a new
 * factory.
 */
private object StoryViewModelFactoryProvider : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    return StoryViewModel.Factory(StoryRepository.getInstance())
  }
}

/**
 * Error path of the Play connection subscription: a failure is only logged, and PRO_VERSION stays
 * as it was.
 */
private object CheckIsProErrorHandler : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Log.e("IAP", "Failed to check IAP", throwable)
  }
}

/**
 * The main screen: home blocks of the selected source, the category drawer, search, and the host
 * (R.id.main) of every pushed screen.
 */
class MainActivity : AppCompatActivity(), DrawerViewInterface {

  val configRepository by lazy(ConfigRepositoryProvider)
  val prefs by lazy(PrefsProvider)
  val storyViewModel: StoryViewModel by ViewModelLazy(StoryViewModel::class, ViewModelStoreProvider(this), StoryViewModelFactoryProvider)
  val iapRepository by lazy { IAPRepository.getInstance(this) }
  val iapClient by lazy { IAPClient.getInstance(this) }

  var blockStoryAdapter = BlockStoryAdapter()
  private val drawerAdapter = ExpandableListViewAdapter()
  /**
   * Opened with the activity and closed in onDestroy; the sync transaction and
   * initUrlsFavoritesNewUpdate read through it.
   */
  private val realm = Realm.getDefaultInstance()
  /**
   * True from the start of the account data fetch in onActivityResult until its completion
   * callback runs.
   */
  var isSyncing = false
  var counterSearch = 0
  /**
   * Set by showPopupExpireTrial and not reset anywhere in this class, so each instance offers the
   * trial dialog at most once.
   */
  var isProcessTrial = false

  /**
   * Rebuilds the recommended block on every change to the Realm results; it is registered in
   * onCreate and removed in onDestroy.
   */
  private val recommendedChange = OrderedRealmCollectionChangeListener<RealmResults<RecommendedStory>> { recommended, _ ->
    blockStoryAdapter.notifyRecommendedBlock(recommended, getString(R.string.main_recommended))
  }
  /**
   * Read again on every access from the stored country code, which may be empty before the
   * location has been fetched.
   */
  private val location get() = LocationRepository.getInstance(this).location
  private val drawer get() = findViewById<DrawerLayout>(R.id.left_menu)

  // The chosen language, as the splash and the reader take it
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(ChangeLanguage.getLocaleContext(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate and setContentView so the inflated views take the theme; THEME 0
    // picks the light theme and any other value the dark one.
    setTheme(if (prefs["THEME", 0] == 0) R.style.AppTheme else R.style.DarkTheme)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    findViewById<Toolbar>(R.id.toolbar_main).setNavigationOnClickListener { drawer.openDrawer(GravityCompat.START) }
    // Written on every start, so later screens read whether the current stored country is
    // supported.
    prefs.put(IS_SUPPORT_COUNTRY_CODE, configRepository.isSupportedCountry(location))
    // Stories of the dropped manganelo source leave the database once
    if (!prefs.isSynchronizedData) realm.executeTransaction(SynchronizeDataTransaction).also { prefs.setSynchronizedData(true) }

    // Toolbar search
    val searchView = SearchView(this).apply { setOnQueryTextListener(SearchQueryListener(this@MainActivity)) }
    // COLLAPSE_ACTION_VIEW shows an icon that expands into the search view instead of a
    // permanently open field.
    findViewById<Toolbar>(R.id.toolbar_main).menu.add(R.string.search).apply {
      setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
      actionView = searchView
    }

    // Drawer: the fixed groups, then the source's categories
    drawerAdapter.setDefaultListHeader(listOf(DataCategory(getString(R.string.recently_read)), DataCategory(getString(R.string.favorite)),
      DownloadedCategory(getString(R.string.text_downloaded)), DataCategory(getString(R.string.main_settings))))
    findViewById<ExpandableListView>(R.id.list_left_menu).apply {
      setAdapter(drawerAdapter)
      // The checks run in order: the downloaded group, then settings by title, then any childless
      // group opens its stories as a category. Returning true consumes the click; false lets the
      // list expand or collapse a group that has children.
      setOnGroupClickListener { _, _, groupPosition, _ ->
        val group = drawerAdapter.getGroup(groupPosition)
        when {
          group is DownloadedCategory -> pushFragment(DownloadedFragment())
          group.title == getString(R.string.main_settings) -> pushFragment(SettingFragment())
          drawerAdapter.getChildrenCount(groupPosition) == 0 -> pushListStoryFragment(Category(group.title, group.url))
          else -> return@setOnGroupClickListener false
        }
        true
      }
      setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
        val category = drawerAdapter.getChild(groupPosition, childPosition)
        // A category whose title contains "adult", in any letter case, is refused to non-pro users
        // with a toast; the click is consumed either way.
        if (category.title.contains("adult", true) && !prefs.isPro) toast(getString(R.string.text_only_pro_version))
        else pushListStoryFragment(category)
        true
      }
    }
    storyViewModel.objCategory.observe(this) { drawerAdapter.updateListHeader(it) }

    // Home list
    blockStoryAdapter.blockProVersion = UpgradeProVersionListener(this)
    findViewById<RecyclerView>(R.id.list_home).adapter = blockStoryAdapter
    // An empty emission returns early, which leaves the refresh spinner running until a non-empty
    // list or an error arrives.
    storyViewModel.objBlockStory.observe(this) { blocks ->
      if (blocks.isEmpty()) return@observe
      findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_main).isRefreshing = false
      blockStoryAdapter.updateListBlockStory(blocks)
      blockStoryAdapter.notifyRecommendedBlock(storyViewModel.getRecommended(), getString(R.string.main_recommended))
      // Re-adds the favourites' new-chapter block from the current listStory value, so it also
      // shows when that list arrived before these blocks.
      storyViewModel.listStory.value?.takeIf { it.isNotEmpty() }?.let { blockStoryAdapter.addBlockFavoritesNewUpdate(it) }
      if (!prefs.isPro) {
        // The upgrade offer goes in at position 0, the top of the list, and only when the config
        // enables in-app purchase.
        if (configRepository.enableIAP) blockStoryAdapter.addBlockUpgradeProVersion(ProVersionItem(skuDetails, prefs.trialTime), 0)
        configRepository.getInternalAd(location)?.let { blockStoryAdapter.addInternalAd(it) }
        blockStoryAdapter.addNativeAd()
        // Native ads are requested only on the non-pro branch; the loaded action receives both the
        // group and this activity.
        NativeAdGroup(AdmobNativeAd(getString(R.string.admob_native_advanced))).apply {
          setLoadedAction(NativeAdLoadedAction(this, this@MainActivity))
        }.loadAds(this)
      } else {
        configRepository.getInternalAdPro(location)?.let { blockStoryAdapter.addInternalAd(it) }
      }
      // The mission item is added for pro and non-pro users alike, depending only on the country.
      if (configRepository.isMissionEnabled(location)) blockStoryAdapter.addItem(MissionItem())
    }
    storyViewModel.getRecommended().addChangeListener(recommendedChange)
    storyViewModel.setupHistoryObserver()
    // Each new favourites list first removes the old block, so an empty list leaves no block at
    // all.
    storyViewModel.listStory.observe(this) { stories ->
      blockStoryAdapter.removeBlockFavoritesNewUpdate()
      if (stories.isNotEmpty()) blockStoryAdapter.addBlockFavoritesNewUpdate(stories)
    }
    // Stops the spinner and shows a toast only when the flag is true; a false value does nothing.
    storyViewModel.error.observe(this) { failed ->
      if (failed) {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_main).isRefreshing = false
        toast(getString(R.string.load_fail_data))
      }
    }

    // Pull to refresh; the first load goes the same way (home blocks, favourites' new chapters, banner)
    val refreshListener = MainActivityRefreshListener(this)
    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_main).setOnRefreshListener(refreshListener)
    // Called once directly so the first load takes the same path as a pull to refresh.
    refreshListener.onRefresh()

    if (!prefs.isPro) {
      AdsUtils.init(this)
      AdsUtils.loadAd(this)
      // A true result from the Play connection marks the user pro by writing PRO_VERSION 1. The
      // result is observed on the main thread.
      if (configRepository.enableIAP) iapRepository.connectionGooglePlay(true).observeOn(AndroidSchedulers.mainThread())
        .subscribe({ isAcknowledge -> if (isAcknowledge) prefs.put("PRO_VERSION", 1) }, CheckIsProErrorHandler)
    }

    // Deep link manga://story?url=...
    intent.data?.getQueryParameter("url")?.let { url ->
      storyViewModel.getStory(url).observeOn(AndroidSchedulers.mainThread())
        .subscribe({ story -> pushFragment(StoryDetailFragment.getInstance(story.apply { this.url = url })) }, { Log.d("DeepLink", "Failed to open $url", it) })
    }

    // Start-up prompts run once per launch, not again when a theme change recreates the screen
    if (!prefs[REFRESH_LAYOUT, false]) {
      AutoNotificationManager.start(this)
      if (prefs.isExpireTrialTime && configRepository.enableIAP) showPopupExpireTrial()
      ForceActions.check(this, configRepository.forceActions, supportFragmentManager)
      // With rateAtStartup at 5, for example, the dialog can appear only when appOpenTimes is
      // exactly 5, and never once KEY_IS_PRESS_RATING is true.
      if (prefs.appOpenTimes == configRepository.rateAtStartup && !prefs["KEY_IS_PRESS_RATING", false]) LikeApp.showLikeDialog(this)
    }
    // Cleared after the check, so only the single recreate that refreshUI starts skips the
    // prompts.
    prefs.put(REFRESH_LAYOUT, false)
  }

  /** Asks the backend which favourites have new chapters; the answer comes back in storyViewModel.listStory. */
  fun initUrlsFavoritesNewUpdate() {
    // When showNewUpdate is off, no request is made and listStory keeps its current value.
    if (!configRepository.showNewUpdate) return
    val urls = realm.getRealmListStory().realmListFavorite.map { it.url }
    // An empty favourites list sends no request.
    if (urls.isNotEmpty()) storyViewModel.getStoriesFavoriteNewUpdate(urls)
  }

  fun pushListStoryFragment(category: Category) {
    // Hands over the current favourites-with-new-chapters list, or an empty one before it has
    // loaded.
    pushFragment(ListStoryFragment.getInstance(category, storyViewModel.listStory.value ?: emptyList()))
  }

  private fun pushFragment(fragment: androidx.fragment.app.Fragment) {
    // Closes the drawer first so the new screen is not left behind it; the push adds it to the
    // back stack so Back returns here.
    drawer.closeDrawers()
    supportFragmentManager.push(fragment, container = R.id.main, allowAddToBackStack = true)
  }

  /** Pro through the licence server for [email]; a failed check offers the PayPal payment. */
  fun checkPurchase(email: String) {
    // On success, the user is made pro and restore is set, unless clickBackupData is true. On
    // failure, the PayPal dialog opens only when both clickBackupData and clickRestore are false.
    // For example, a success while clickBackupData is true changes nothing.
    iapClient.checkPurchase(email, configRepository.iAPProVersionSKU) { isSuccess ->
      if (isSuccess && !clickBackupData) {
        restore = true
        prefs.put("PRO_VERSION", 1)
        ProVersionDialog.showDialogRestorePurchaseSuccess(this)
      } else if (!isSuccess && !clickBackupData && !clickRestore) {
        DialogPaypalPayment().show(supportFragmentManager, DialogPaypalPayment::class.java.name)
      }
    }
  }

  /** The trial ran out: offer the upgrade, once per screen. */
  fun showPopupExpireTrial() {
    if (prefs.isPro || isProcessTrial) return
    isProcessTrial = true
    // Offers PayPal when the config enables it for the user's country, otherwise the Play billing
    // upgrade.
    if (configRepository.isPaymentPaypal(location)) ProVersionDialog.showDialogUpgradeProVersion(iapClient = iapClient, activity = this)
    else ProVersionDialog.showDialogUpgradeProVersion(iapRepository, activity = this)
  }

  /** Re-reads the theme and the data after a theme change or a data reset. */
  fun refreshUI() {
    // Written before recreate so the new onCreate sees REFRESH_LAYOUT true and skips the start-up
    // prompts.
    prefs.put(REFRESH_LAYOUT, true)
    recreate()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a successful account-picker result goes on; any other request code or result stops
    // after super.
    if (requestCode != IAPClient.ACCOUNT_PICKER_REQUEST_CODE || resultCode != RESULT_OK) return
    iapClient.onAccountPickResult(data)
    // If the picker gave no email, neither the sync nor the purchase check runs.
    val email = iapClient.getEmail() ?: return
    // Restore the account's backup, then go on with the purchase check the pick was made for
    isSyncing = true
    prefs.put(SYNC_DATA, true)
    iapClient.getUserData(email, MANGA_READER, SyncUserAction(this)) { isSyncing = false }
    // Starts right away, without waiting for the user data sync to finish.
    checkPurchase(email)
  }

  override fun lockDrawer() {
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
  }

  override fun unlockDrawer() {
    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
  }

  override fun onBackPressed() {
    // Back closes an open drawer first and pops no screen.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START)
      return
    }
    super.onBackPressed()
    // After the pop, an empty back stack means the home list is showing again, so the drawer is
    // unlocked.
    if (supportFragmentManager.backStackEntryCount == 0) unlockDrawer()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Removes the listener registered in onCreate so later changes no longer reach this activity's
    // adapter.
    storyViewModel.getRecommended().removeChangeListener(recommendedChange)
    realm.close()
  }

  companion object {
    /**
     * Set to true by checkPurchase after a successful restore; its value lasts for the whole
     * process.
     */
    var restore = false
    var clickRestore = false
    var clickBackupData = false
  }
}
