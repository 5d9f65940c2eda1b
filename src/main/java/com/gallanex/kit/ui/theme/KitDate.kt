package com.gallanex.kit.ui.theme

import com.gallanex.kit.i18n.L10n
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 日期 / 时间格式化门面 —— 用 [DateTimeFormatter.ofPattern]
 * 把 `Instant` / `LocalDate` 格式化成字符串。
 */
object KitDate {
    /** 把 `Instant` 按 [pattern] + [locale] 格式化成指定时区下的字符串。 */
    fun string(date: Instant, pattern: String, zone: ZoneId, locale: Locale = L10n.currentLocale()): String =
        DateTimeFormatter.ofPattern(pattern, locale).withZone(zone).format(date)
    /** 便捷 overload：使用系统默认时区。 */
    fun string(date: Instant, pattern: String): String = string(date, pattern, ZoneId.systemDefault())

    /** 把 [LocalDate] 按 [pattern] 格式化；[LocalDate] 不携带时区，因此只接 [locale]。 */
    fun string(date: LocalDate, pattern: String, locale: Locale = L10n.currentLocale()): String =
        DateTimeFormatter.ofPattern(pattern, locale).format(date)
    /** `LocalDate` 本身不持有时区，忽略 [zone]。 */
    fun string(date: LocalDate, pattern: String, zone: ZoneId): String = string(date, pattern, L10n.currentLocale())

    /** 把 `Instant` 格式化成 24 小时制 `HH:mm`。 */
    fun time(date: Instant, zone: ZoneId): String = string(date, "HH:mm", zone)
    /** 便捷 overload：使用系统默认时区。 */
    fun time(date: Instant): String = time(date, ZoneId.systemDefault())
}
