/*
 * Stores the building's branding as JSON in a private preferences file and parses it again on
 * every property read, so values always follow the last save. Whether the custom theme is applied
 * is a separate flag in the same file. That flag survives saveBranding but not clearBranding. The
 * logo is downloaded on a background thread into a fixed file in app storage, which clearBranding
 * deletes.
 */
package com.garberen.android.util

import android.content.Context
import androidx.core.content.edit
import com.garberen.android.Application
import com.garberen.android.model.BuildingBranding
import com.garberen.onelakeplace.R
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import kotlin.concurrent.thread

/**
 * The building's branding as last saved: its images, and its custom theme once the user has
 * chosen to apply it.
 */
class Branding(context: Context) {

    enum class BrandingType { STANDARD, PRO }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("branding", Context.MODE_PRIVATE)

    /**
     * Null until saveBranding has run, and again after clearBranding.
     */
    private val saved: BuildingBranding?
        get() = prefs.getString(KEY_BRANDING, null)?.let { GsonProvider.gson.fromJson(it, BuildingBranding::class.java) }

    val logoUrl get() = saved?.logoUrl
    val imageUrl get() = saved?.imageUrl
    val splashImageUrl get() = saved?.splashImageUrl
    val propertyLogoUrl get() = saved?.propertyLogoUrl

    /** The branded theme overlay when the custom branding is applied, else 0. */
    fun themeResId() = if (isCustomBrandingAvailable() && isCustomBrandingApplied()) R.style.AppTheme_Branded else 0

    fun saveBranding(branding: BuildingBranding) = prefs.edit { putString(KEY_BRANDING, GsonProvider.gson.toJson(branding)) }

    fun clearBranding() {
        // This clears both the branding and the applied flag, so a later branding starts
        // unapplied.
        prefs.edit { clear() }
        getLogoFile().delete()
    }

    fun isCustomBrandingAvailable() = saved?.customThemeAvailable == true

    fun isCustomBrandingAllowed() = saved?.customThemeAllowed == true

    fun isCustomBrandingApplied() = prefs.getBoolean(KEY_APPLIED, false)

    /** The user agreed to switch to the building's look. */
    fun promptToShapeshift() = prefs.edit { putBoolean(KEY_APPLIED, true) }

    fun getLogoFile() = File(appContext.filesDir, "branding_logo")

    /** Downloads the logo into getLogoFile() in the background. */
    fun cacheLogo() {
        // With no saved logo URL nothing is downloaded, and any earlier logo file is left in
        // place.
        val url = logoUrl ?: return
        val file = getLogoFile()
        thread {
            try {
                // Only a successful response writes the file. Any exception is logged as a warning
                // and not rethrown.
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body()?.byteStream()?.use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            } catch (e: Exception) {
                SentryLogger.log("Logo not cached: ${e.message}", "warning")
            }
        }
    }

    companion object {
        private const val KEY_BRANDING = "branding"
        private const val KEY_APPLIED = "custom_branding_applied"

        /**
         * A new Branding on the application context is built on every read. Any type other than
         * "pro", including no saved branding, counts as STANDARD.
         */
        val currentType: BrandingType
            get() = if (Branding(Application.getInstance()).saved?.type == "pro") BrandingType.PRO else BrandingType.STANDARD
    }
}
