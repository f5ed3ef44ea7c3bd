/*
 * Keeps the app's chosen language code in preferences under "LANGUAGE" and applies it to contexts
 * and configurations. getLocaleContext and setLocaleAPIBove23 both read the stored code, make it
 * the JVM default locale and push it into resources or a configuration. saveLang and
 * changeLanguage write the code. openChangeLanguage offers the configured sources as single-choice
 * items and passes the picked source's code, position and title to a callback.
 */
package com.android.apps.extensions

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import java.util.Locale

object ChangeLanguage {
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private fun updateResourcesLocale(context: Context, language: Locale): Context {
        val configuration = context.resources.configuration
        val newConfig = Configuration(configuration)
        newConfig.setLocale(language)
        // A new context is returned and the original context's resources stay unchanged, so
        // callers must use the returned context.
        return context.createConfigurationContext(newConfig)
    }

    private fun updateResourcesLocaleLegacy(context: Context, language: Locale): Context {
        val resources = context.resources

        val configuration = resources.configuration
        // The shared resources configuration is changed in place, so the same context comes back
        // already updated.
        configuration.locale = language
        resources.updateConfiguration(configuration, resources.displayMetrics)

        return context
    }

    /**
     * If nothing is stored, this falls back to the current default locale's language, which
     * getLocaleContext may itself have set earlier.
     */
    fun getLang(): String = Preferences.default.get("LANGUAGE", Locale.getDefault().language)

    fun getLocaleContext(context: Context): Context {
        val lang = getLang()
        val locale = Locale(lang)
        Locale.setDefault(locale)
        // The test is strictly greater than N, so API 24 itself takes the legacy path.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
            updateResourcesLocale(context, locale)
        else
            updateResourcesLocaleLegacy(context, locale)
    }

    fun saveLang(lang: String) {
        Preferences.default.put("LANGUAGE", lang)
    }

    /** The config's source languages to pick from, the current one checked; the pick is (lang, position, title). */
    fun openChangeLanguage(context: Context, lang: String, selectedCallback: (String, Int, String) -> Unit) {
        // With no sources the dialog is empty. If lang matches no source, indexOfFirst gives -1
        // and no item is checked.
        val sources = ConfigRepository.getInstance().sources.orEmpty()
        AlertDialog.Builder(context)
            .setSingleChoiceItems(sources.map { it.title }.toTypedArray(), sources.indexOfFirst { it.langCode == lang }) { dialog, which ->
                dialog.dismiss()
                // which indexes the same list the titles were built from, so the code and title
                // belong to the tapped row.
                selectedCallback(sources[which].langCode, which, sources[which].title)
            }.show()
    }

    /** Stores the language and restarts the app, whose screens then take the new locale. */
    fun changeLanguage(lang: String, activity: Activity) {
        saveLang(lang)
        activity.restartApp()
        activity.finish()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun setLocaleAPIBove23(configuration: Configuration) {
        val lang = getLang()
        val newLocale = Locale(lang)
        Locale.setDefault(newLocale)
        // Only the passed configuration changes; the caller must apply it for resources to follow.
        configuration.setLocale(newLocale)
    }
}
