/*
 * Lists the app's selectable languages, each holding the raw string used for storage, a full
 * locale tag with region, and a display name. The `system` case stands for "follow the device" and
 * is turned into a concrete language by `resolveSystemLanguage`. `fromRaw` reverses `rawValue`.
 */
package com.gallanex.kit.i18n

import java.util.Locale

enum class AppLanguage(val rawValue: String) {
    system("system"),
    zhHans("zh-Hans"),
    zhHant("zh-Hant"),
    zhHK("zh-HK"),
    en("en"),
    ja("ja"),
    ko("ko"),
    th("th"),
    indonesian("id"),
    ms("ms");

    val localeID: String
        get() = when (this) {
            system -> Locale.getDefault().toLanguageTag()
            zhHans -> "zh-Hans-CN"
            zhHant -> "zh-Hant-TW"
            zhHK -> "zh-Hant-HK"
            en -> "en-US"
            ja -> "ja-JP"
            ko -> "ko-KR"
            th -> "th-TH"
            indonesian -> "id-ID"
            ms -> "ms-MY"
        }

    val locale: Locale
        get() = Locale.forLanguageTag(localeID)

    val nativeName: String
        get() = when (this) {
            system -> L10n.text("settings.followSystem")
            zhHans -> "简体中文（中国）"
            zhHant -> "繁體中文（台灣）"
            zhHK -> "繁體粵語（香港）"
            en -> "English (United States)"
            ja -> "日本語（日本）"
            ko -> "한국어（대한민국）"
            th -> "ไทย (ประเทศไทย)"
            indonesian -> "Bahasa Indonesia (Indonesia)"
            ms -> "Bahasa Melayu (Malaysia)"
        }

    companion object {
        /**
         * A null or unrecognised stored value falls back to `system` rather than failing.
         */
        fun fromRaw(value: String?): AppLanguage = entries.firstOrNull { it.rawValue == value } ?: system

        fun resolveSystemLanguage(): AppLanguage {
            val locale = Locale.getDefault()
            return when (locale.language.lowercase()) {
                "zh" -> {
                    val script = locale.script.lowercase()
                    val country = locale.country.uppercase()
                    // Order matters: HK and MO are tested first, so `zh-Hant-HK` gives `zhHK`
                    // rather than `zhHant`, and a script of `Hans` wins over country `TW`. A bare
                    // `zh` with no script or country reaches `else` and gives `zhHans`.
                    when {
                        country == "HK" || country == "MO" -> zhHK
                        script == "hans" || country == "CN" || country == "SG" -> zhHans
                        country == "TW" || script == "hant" -> if (country == "HK" || country == "MO") zhHK else zhHant
                        else -> zhHans
                    }
                }
                "yue" -> zhHK
                "ja" -> ja
                "ko" -> ko
                "th" -> th
                // "in" is the legacy code some JVMs report for Indonesian
                "id", "in" -> indonesian
                "ms" -> ms
                "en" -> en
                else -> en
            }
        }
    }
}
