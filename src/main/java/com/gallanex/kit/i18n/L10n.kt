/*
 * Persists the user's language choice in private shared preferences and looks up localized strings
 * through a context set with `attach`. `resolvedLanguage` turns the stored `system` choice into a
 * concrete language. Before `attach`, `text` and `format` return the key itself, and
 * `currentLocale` returns the device default.
 */
package com.gallanex.kit.i18n

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object L10n {
    const val preferencesName = "gallanex-kit"
    const val preferenceKey = "appLanguage"

    /**
     * Read by `currentLocale`, `text` and `format`. Each `attach` call replaces it.
     */
    private var context: Context? = null

    fun attach(context: Context) {
        this.context = context
    }

    fun selected(context: Context): AppLanguage =
        AppLanguage.fromRaw(preferences(context).getString(preferenceKey, AppLanguage.system.rawValue))

    fun setLanguage(context: Context, language: AppLanguage) {
        // `apply` writes in the background, but a following `selected` call already sees the new
        // value.
        preferences(context).edit().putString(preferenceKey, language.rawValue).apply()
    }

    fun resolvedLanguage(context: Context): AppLanguage {
        val selected = selected(context)
        return if (selected == AppLanguage.system) AppLanguage.resolveSystemLanguage() else selected
    }

    fun currentLocale(): Locale = context?.let { resolvedLanguage(it).locale } ?: Locale.getDefault()

    fun text(key: String): String {
        val attachedContext = context ?: return key
        // A key with no entry in `KEY_RESOURCES` is returned unchanged rather than throwing.
        val resourceId = KEY_RESOURCES[key] ?: return key
        return attachedContext.getString(resourceId)
    }

    fun format(key: String, vararg arguments: Any): String {
        val attachedContext = context ?: return key
        val resourceId = KEY_RESOURCES[key] ?: return key
        // The arguments fill the format specifiers of the string resource.
        return attachedContext.getString(resourceId, *arguments)
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
}
