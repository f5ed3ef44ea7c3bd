/*
 * Builds the settings screen from a preference XML, shows or hides rows according to remote
 * config, and wires each row's click action (pro upgrade and restore, backup of history and
 * favourites to an account, language, theme, sharing, website and support mail). Upgrade, restore
 * and backup all go through iapClient.pickAccount; the picker answers in onActivityResult, which
 * either merges the account's stored backup or checks its purchase. The static flags
 * MainActivity.clickBackupData and MainActivity.clickRestore, set by the click handlers, decide
 * that route. A Realm instance opened at construction and closed in onDestroy holds the local
 * data, and a preference listener registered in onViewCreated relabels rows when the pro or sync
 * flags change.
 */
package com.android.apps.views.fragments.setting

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.android.apps.R
import com.android.apps.components.proversion.ProVersionDialog
import com.android.apps.extensions.ChangeLanguage
import com.android.apps.extensions.getLocaleByLanguage
import com.android.apps.extensions.onConfirmed
import com.android.apps.model.DataBackup
import com.android.apps.model.MANGA_READER
import com.android.apps.model.RealmListStory
import com.android.apps.model.SYNC_DATA
import com.android.apps.realm.RealmDB
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.confirm
import com.android.apps.utils.gson.DefaultValueDateTypeAdapter
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.isPro
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.AddStoriesTransaction
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.fragments.dialogfragment.DialogPaypalPayment
import com.android.apps.views.fragments.dialogfragment.DialogTheme
import com.apps.android.library.iab.client.IAPClient
import com.google.gson.GsonBuilder
import io.realm.Realm
import java.util.Date

class PrefsFragment : PreferenceFragmentCompat() {

    /**
     * Computed once when the fragment object is constructed, so it reflects the config sources at
     * that moment; it is null when sources is null, and entries may be null.
     */
    val langCodes: List<String?>? = ConfigRepository.getInstance().sources?.map { it.langCode }
    /**
     * Indexed by the stored "THEME" value in the theme row: 0 gives light, 1 gives dark; lazy
     * because getString needs an attached context.
     */
    private val themes by lazy {
        listOf(
            getString(R.string.text_light),
            getString(R.string.text_dark)
        )
    }

    /**
     * Counts taps on the version row; seven taps trigger the hidden pro prompt.
     */
    var count = 0
    val handler = Handler()
    /**
     * Every tap posts this reset 2 s later without removing earlier posts, so the first tap's
     * reset clears the count. Taps at 0.0 s through 1.8 s reach seven, but if the seventh tap
     * lands after 2.0 s the count has already gone back to 0.
     */
    val resetCounter = Runnable { count = 0 }

    private val iapRepository by lazy {
        // A null result is cached by lazy, so if first touched before attach the repository stays
        // null for this fragment.
        IAPRepository.getInstance(context ?: return@lazy null)
    }

    private val prefs by lazy { Preferences.default }
    private val configRepository by lazy { ConfigRepository.getInstance() }
    /**
     * Same as iapRepository: null is cached if there is no context at first use, and every
     * iapClient call below is then a no-op.
     */
    private val iapClient by lazy { IAPClient.getInstance(context ?: return@lazy null) }
    /**
     * Opened on the constructing thread and closed in onDestroy; backupData, resetData and
     * onActivityResult all use this one instance.
     */
    private val realm = Realm.getDefaultInstance()

    // Listener gọi khi upgrade pro version thành công
    private val proVersionChange = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences, key: String? ->
        //pro version
        if (key.equals("PRO_VERSION", true)) {
            // PRO_VERSION is an int flag: 1 means activated, -1 is the default and the value
            // written by the clear row. Only 1 changes the UI here.
            val isPro = sharedPreferences.get("PRO_VERSION", -1)
            if (isPro == 1) {
                (findPreference<Preference>("upgrade_pro_version"))?.apply {
                    // Cập nhật UI
                    title = getString(R.string.text_pro_version_is_activated)
                    // Shows the account email, or an empty summary when none is known.
                    summary = if (iapClient?.getEmail().isNullOrEmpty()) {
                        ""
                    } else {
                        iapClient?.getEmail()
                    }
                    // Resolves through the fragment, not the preference, and hides the restore row
                    // once pro is active.
                    findPreference<Preference?>("restore_puchase")?.isVisible = false
                }
            }
        }

        // backup data
        if (key.equals("SYNC_DATA", true)) {
            // Set to true by onActivityResult after a backup merge; the title then names the
            // signed-in account.
            val isSynced = sharedPreferences.get("SYNC_DATA", false)
            if (isSynced) {
                findPreference<Preference?>("backup_restore")?.apply {
                    //update ui
                    title = String.format(
                        getString(R.string.text_backup_data),
                        iapClient?.getEmail()
                    )
                    summary = ""
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Visibility below is set once, from config and prefs read at creation time.
        setPreferencesFromResource(R.xml.setting_pref, rootKey)
        // The clear-IAP row is always hidden here; its click handler is still wired in
        // onViewCreated.
        findPreference<Preference?>("clear_iap")?.isVisible = false
        findPreference<Preference?>("more_app")?.isVisible = configRepository.moreAppPublisher.isNullOrEmpty().not()
        // Restore is offered only to non-pro users, and only when IAP is enabled in config.
        findPreference<Preference?>("restore_puchase")?.isVisible = prefs.get("PRO_VERSION", -1) != 1  && configRepository.enableIAP
        findPreference<Preference?>("upgrade_pro_version")?.isVisible = configRepository.enableIAP
        // With a single source there is nothing to switch to, so more than one source is required.
        findPreference<Preference?>("language")?.isVisible = !configRepository.sources.isNullOrEmpty() && configRepository.sources!!.size > 1
        findPreference<Preference?>("website")?.isVisible = configRepository.website.isNullOrEmpty().not()
        findPreference<Preference?>("contact_support")?.isVisible = configRepository.email.isNullOrEmpty().not()
    }

    // Sao lưu lịch sử và danh sách yêu thích lên tài khoản đã đăng nhập
    private fun backupData(callback: (() -> Unit)? = null) {
        // Runs only when the client has a non-empty email and a stored RealmListStory row. If
        // either is missing, the chain yields null and the elvis runs the callback at once;
        // otherwise the callback is handed to updateUserData.
        iapClient?.getEmail()?.takeIf { it.isNotEmpty() }?.let { email ->
            realm.where(RealmListStory::class.java).findFirst()?.let { realmListStory ->
                val listHistory = realm.copyFromRealm(realmListStory.realmListHistory)
                val listFavorite = realm.copyFromRealm(realmListStory.realmListFavorite)
                // Only @Expose fields are written to the backup JSON.
                val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                val data = gson.toJson(DataBackup(listHistory, listFavorite))
                // MANGA_READER is the same key onActivityResult reads back with getUserData.
                iapClient?.updateUserData(email, MANGA_READER, data, { callback?.invoke() })
            }
        } ?: callback?.invoke()
    }

    // upgrade pro version
    private fun checkPurchase(email: String) {
        // The callback has three outcomes: owned SKU, so mark pro; not owned after an upgrade
        // click, so open PayPal payment; not owned after a restore click, so offer the upgrade
        // dialog.
        iapClient?.checkPurchase(
            email,
            configRepository.iAPProVersionSKU
        ) { activated: Boolean ->
            //Có gói = activated
            if (activated) {
                MainActivity.restore = true
                // Writing 1 fires proVersionChange, which relabels the upgrade row and hides
                // restore.
                prefs.put("PRO_VERSION", 1)
                activity?.let { ProVersionDialog.showDialogRestorePurchaseSuccess(it) }
            } else if (MainActivity.clickRestore.not()) {
                // Người dùng click upgrade pro version
                context?.let { context ->
                    val dialogPaypalPayment = DialogPaypalPayment()
                    // Casting the context to AppCompatActivity throws if the host activity is not
                    // one.
                    dialogPaypalPayment.show((context as AppCompatActivity).supportFragmentManager, DialogPaypalPayment::class.java.name)
                }
            } else {
                //Người dùng click restore
                activity?.let {
                    // Location decides which purchase path the upgrade dialog uses: the IAP client
                    // when PayPal applies, otherwise the IAP repository.
                    if (configRepository.isPaymentPaypal(LocationRepository.getInstance(it).location)) {
                        ProVersionDialog.showDialogUpgradeProVersion(iapClient = iapClient, activity = it)
                    } else {
                        ProVersionDialog.showDialogUpgradeProVersion(iapRepository, activity = it)
                    }
                }
            }
        }
    }

    //reset backup
    fun resetData() {
        // Clear db
        realm.refresh()
        // refresh brings this instance up to date with other writes before the reset. The backup
        // that follows then uploads whatever the reset leaves, and MainActivity redraws when the
        // upload callback fires.
        RealmDB.resetData(realm)

        //backup
        backupData {
            // Cập nhật lại UI
            (context as? MainActivity)?.refreshUI()
        }
    }

    // The account picked from this screen (pickAccount(this) answers here): for a backup, the account's
    // backup is merged in first and the merged data is backed up; otherwise its purchase is checked.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored.
        if (requestCode != IAPClient.ACCOUNT_PICKER_REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        // Hands the picked account to the client first, so getEmail on the next line returns it.
        iapClient?.onAccountPickResult(data)
        val email = iapClient?.getEmail() ?: return
        // Without a backup click, the pick came from upgrade or restore, so only the purchase is
        // checked.
        if (!MainActivity.clickBackupData) return checkPurchase(email)
        // On success the remote backup is merged into local data and the merged set is uploaded;
        // on failure the local data is uploaded as is.
        iapClient?.getUserData(email, MANGA_READER, { user ->
            val backup = GsonBuilder().registerTypeAdapter(Date::class.java, DefaultValueDateTypeAdapter()).create().fromJson(user.data, DataBackup::class.java)
            // Gson returns null for a null or empty payload, which skips the merge.
            // requireActivity throws if the fragment has been detached by the time the callback
            // arrives.
            backup?.let { realm.executeTransaction(AddStoriesTransaction(it, user, requireActivity() as MainActivity)) }
            prefs.put(SYNC_DATA, true)
            backupData()
        }, { backupData() })
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregister sự kiện khi người dùng upgrade pro version
        prefs.unregisterOnSharedPreferenceChangeListener(proVersionChange)
        // Closed after unregistering the listener, matching the open at construction.
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tạo sự kiện lắng nghe khi người dùng upgrade pro version
        prefs.registerOnSharedPreferenceChangeListener(proVersionChange)

        //version
        findPreference<Preference>("version")?.apply {
            summary = "1.5.0"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                count++
                handler.postDelayed(resetCounter, 2000)
                if (count == 7) {
                    (activity ?: return@OnPreferenceClickListener true).let { activity ->
                        if (iapClient?.getEmail().isNullOrEmpty().not()) {
                            // The prompt appears only when an account email is known; otherwise
                            // the seventh tap just resets the count.
                            confirm(activity, message = "Are you sure upgrade pro version?")
                                .onConfirmed {
                                    ProVersionDialog.showDialogUpgradeProVersion(iapClient = iapClient, activity = activity)
                                }.show()
                        }
                    }
                    count = 0
                }

                true
            }
        }

        //more app
        findPreference<Preference?>("more_app")?.apply {
            // Fallback query used when config has no publisher, though onCreatePreferences hides
            // this row in that case.
            val moreApp = ConfigRepository.getInstance().moreAppPublisher ?: "pub:%231+Studio"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Tries the store app's market scheme first and falls back to the web search URL
                // when no activity handles it.
                try {
                    activity?.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=$moreApp")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    activity?.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/search?q=$moreApp")
                        )
                    )

                }
                true
            }
        }

        //share app lại
        findPreference<Preference?>("share_app")?.apply {
            // Shares the configured website, or a fixed store listing when none is set.
            val url = if (configRepository.website.isNullOrEmpty()){
                "https://play.google.com/store/apps/details?id=smk.manga.reader"
            } else {
                configRepository.website
            }
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Share")
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                startActivity(Intent.createChooser(sharingIntent, "Share!"))
                true
            }
        }

        //language lại
        findPreference<Preference?>("language")?.apply {
            // Captured once when the view is created; the summary shows the language name written
            // in that language itself.
            val currentLang = ChangeLanguage.getLang()
            summary = currentLang.let { lang ->
                val locale = getLocaleByLanguage(lang)
                locale.getDisplayLanguage(locale)
            }
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                ChangeLanguage.openChangeLanguage(
                    context = context ?: return@OnPreferenceClickListener true,
                    lang = currentLang,
                    selectedCallback = { lang, _, _ ->
                        ChangeLanguage.changeLanguage(lang, activity ?: return@openChangeLanguage)
                    })
                true
            }
        }

        //theme
        findPreference<Preference?>("theme")?.apply {
            // Any stored index other than 0 or 1 throws IndexOutOfBoundsException.
            summary = themes[Preferences.default.get("THEME", 0)]
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val dialogTheme = DialogTheme()
                dialogTheme.show((this@PrefsFragment.context as AppCompatActivity).supportFragmentManager,
                    DialogTheme::class.java.name)
                true
            }
        }

        // giao diện pro version lại
        findPreference<Preference?>("upgrade_pro_version")?.apply {
            title = if (prefs.isPro)
                getString(R.string.text_pro_version_is_activated)
            else
                getString(R.string.text_upgrade_to_pro_version)


            // For pro users the summary starts with the account email; otherwise it starts with
            // the benefits text, using the adult variant when config supports adult content.
            val email = if (prefs.isPro) {
                if (iapClient?.getEmail().isNullOrEmpty().not()) iapClient?.getEmail() else ""
            } else {
                val removeAdsDarkZoomDownload = if (configRepository.supportAdult()) R.string.text_remove_ads_dark_zoom_download_adult else R.string.text_remove_ads_dark_zoom_download
                    getString(removeAdsDarkZoomDownload)
            }
            // With chapter locking enabled, the unlock text is appended after a comma, e.g.
            // "<email>, <unlock text>".
            summary = if (configRepository.lockChapter.enable) {

                "$email, ${getString(R.string.text_unlock_all_chapters)}"
            } else {
                email
            }

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                if (configRepository.enableIAP) {
                    // kiểm tra có đăng nhập google không
                    iapClient?.pickAccount(this@PrefsFragment)
                }
                true
            }
        }

        //restore purchase lại
        findPreference<Preference?>("restore_puchase")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                if (configRepository.enableIAP) {
                    iapClient?.pickAccount(this@PrefsFragment)
                    // Read later by checkPurchase when the pick result arrives, so an unowned SKU
                    // leads to the upgrade dialog instead of PayPal.
                    MainActivity.clickRestore = true
                }
                true
            }
        }

        //clear iap
        findPreference<Preference?>("clear_iap")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                iapRepository?.clearIapHistory()
                // The listener reacts only to 1, so writing -1 leaves the row labels unchanged
                // until the screen is rebuilt.
                prefs.put("PRO_VERSION", -1)
                true
            }
        }

        //website
        findPreference<Preference?>("website")?.apply {
            summary = configRepository.website
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The row is visible only when the website is non-empty, so the parsed URI has a
                // value.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(configRepository.website))
                startActivity(intent)
                true
            }
        }

        //backup data
        findPreference<Preference>("backup_restore")?.apply {
            val email = iapClient?.getEmail()
            if (email.isNullOrEmpty()) {
                title = getString(R.string.text_backup_restore)
                summary = getString(R.string.text_login_to_backup_restore_data)
            } else {
                title = String.format(getString(R.string.text_backup_data), email)
                // The last-backup text appears only when LATEST_BACKUP holds a non-empty value.
                summary = if (prefs.get("LATEST_BACKUP", "").isNullOrEmpty().not()) getString(R.string.text_last_backup) + " " + prefs.get("LATEST_BACKUP", "") else ""
            }
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Set before either branch so that, after an account pick, onActivityResult takes
                // the merge-and-upload route.
                MainActivity.clickBackupData = true
                (if (iapClient?.getEmail().isNullOrEmpty().not()) {
                    // With a known account the data is uploaded directly and no merge happens;
                    // without one, the upload waits for the picker result.
                    backupData()
                } else {
                    iapClient?.pickAccount(this@PrefsFragment)
                }) ?: iapClient?.pickAccount(this@PrefsFragment)
                true
            }
        }

        //contact support
        findPreference<Preference?>("contact_support")?.apply {
            summary = configRepository.email
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                try {
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    // Opens a mail app addressed to the configured support email; a missing mail
                    // app is silently ignored.
                    emailIntent.data = Uri.parse("mailto: ${configRepository.email}")
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, "")
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    startActivity(emailIntent)

                } catch (e: ActivityNotFoundException) {
                    // no email app installed
                }
                true
            }
        }

        //reset data
        findPreference<Preference>("reset_data")?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Clearing runs only after the user confirms, and resetData then uploads the
                // cleared state.
                confirm(context, context.getString(R.string.text_reset_data), context.getString(R.string.text_your_data_will_be_cleared))
                    .onConfirmed { resetData() }
                    .show()

                true

            }
        }
    }

}
