/*
 * Builds a fixed sample LedgerDocument of two groups, three members, four priced memberships, one
 * event and five records, with record dates derived from the given instant. Group and member ids
 * declared here reappear as the memberID and groupID of memberships and records. Each record
 * repeats its membership's price and color, so the sample stays consistent across those links.
 */
package com.gallanex.kit.core

import java.time.Instant
import java.time.ZoneId

object LedgerDemo {
    /**
     * Passing a fixed instant makes the three derived dates repeatable; the default uses the
     * current moment.
     */
    fun document(now: Instant = Instant.now()): LedgerDocument {
        // The zone is fixed rather than taken from the device, so the dates depend only on now.
        // Asia/Shanghai is UTC+8, so an instant at 23:30 UTC already counts as the next calendar
        // day here.
        val zone = ZoneId.of("Asia/Shanghai")
        val today = LedgerDates.string(now, zone)
        // Yesterday and earlier are one and two days of seconds before now, each converted in the
        // same zone before formatting.
        val yesterday = LedgerDates.string(now.minusSeconds(24 * 60 * 60), zone)
        val earlier = LedgerDates.string(now.minusSeconds(2 * 24 * 60 * 60), zone)

        val groups = listOf(
            LedgerGroup("luna", "LUNA NOTE"),
            LedgerGroup("prism", "PRISM DAYS"),
        )
        val members = listOf(
            LedgerMember("mio", "Mio"),
            LedgerMember("rina", "Rina"),
            LedgerMember("sora", "Sora"),
        )
        // Prices are in minor units of their currency. JPY has no minor digits, so 2_000 is 2,000
        // yen, while the CNY 8_000 on sora-prism means 80.00. Mio belongs to both groups, with a
        // cheki price of 2_000 under luna and 2_500 under prism.
        val memberships = listOf(
            LedgerMembership(
                "mio-luna",
                "mio",
                "luna",
                "#F28AAF",
                listOf(
                    LedgerPrice("cheki", LedgerCurrency.JPY.code, 2_000),
                    LedgerPrice("wide-cheki", LedgerCurrency.JPY.code, 3_500),
                    LedgerPrice("phone-photo", LedgerCurrency.JPY.code, 1_500),
                ),
            ),
            LedgerMembership(
                "mio-prism",
                "mio",
                "prism",
                "#9B8CF5",
                listOf(LedgerPrice("cheki", LedgerCurrency.JPY.code, 2_500)),
            ),
            LedgerMembership(
                "rina-luna",
                "rina",
                "luna",
                "#66C7A5",
                listOf(LedgerPrice("cheki", LedgerCurrency.JPY.code, 2_000)),
            ),
            LedgerMembership(
                "sora-prism",
                "sora",
                "prism",
                "#67B9EF",
                listOf(LedgerPrice("phone-photo", LedgerCurrency.CNY.code, 8_000)),
            ),
        )
        // There is one event, dated today. Only demo-cheki and demo-wide reference it by eventID.
        val events = listOf(
            LedgerEvent(
                id = "demo-fes",
                name = "Gallanex Mini Fes",
                date = today,
                city = "Tokyo",
                venue = "Luna Hall",
                address = "Shibuya, Tokyo",
            ),
        )
        // Each record's productID, unitPriceMinor, currency and colorSnapshot equal those of its
        // member-and-group membership; demo-shared, for example, uses mio-prism's cheki at 2_500
        // JPY. No record uses mio-luna's phone-photo price. Three records fall today, one
        // yesterday and one two days back, and demo-phone is the only CNY sale.
        val records = listOf(
            LedgerRecord(
                id = "demo-cheki",
                date = today,
                memberID = "mio",
                groupID = "luna",
                productID = "cheki",
                quantity = 5,
                unitPriceMinor = 2_000,
                currency = LedgerCurrency.JPY.code,
                eventID = "demo-fes",
                memberNameSnapshot = "Mio",
                groupNameSnapshot = "LUNA NOTE",
                productNameSnapshot = "Cheki",
                colorSnapshot = "#F28AAF",
                eventNameSnapshot = "Gallanex Mini Fes",
                citySnapshot = "Tokyo",
                venueSnapshot = "Luna Hall",
                addressSnapshot = "Shibuya, Tokyo",
            ),
            LedgerRecord(
                id = "demo-wide",
                date = today,
                memberID = "mio",
                groupID = "luna",
                productID = "wide-cheki",
                quantity = 2,
                unitPriceMinor = 3_500,
                currency = LedgerCurrency.JPY.code,
                eventID = "demo-fes",
                memberNameSnapshot = "Mio",
                groupNameSnapshot = "LUNA NOTE",
                productNameSnapshot = "WIDE Cheki",
                colorSnapshot = "#F28AAF",
                eventNameSnapshot = "Gallanex Mini Fes",
                citySnapshot = "Tokyo",
                venueSnapshot = "Luna Hall",
                addressSnapshot = "Shibuya, Tokyo",
            ),
            LedgerRecord(
                id = "demo-rina",
                date = today,
                memberID = "rina",
                groupID = "luna",
                productID = "cheki",
                quantity = 3,
                unitPriceMinor = 2_000,
                currency = LedgerCurrency.JPY.code,
                memberNameSnapshot = "Rina",
                groupNameSnapshot = "LUNA NOTE",
                productNameSnapshot = "Cheki",
                colorSnapshot = "#66C7A5",
            ),
            LedgerRecord(
                id = "demo-shared",
                date = yesterday,
                memberID = "mio",
                groupID = "prism",
                productID = "cheki",
                quantity = 4,
                unitPriceMinor = 2_500,
                currency = LedgerCurrency.JPY.code,
                memberNameSnapshot = "Mio",
                groupNameSnapshot = "PRISM DAYS",
                productNameSnapshot = "Cheki",
                colorSnapshot = "#9B8CF5",
            ),
            LedgerRecord(
                id = "demo-phone",
                date = earlier,
                memberID = "sora",
                groupID = "prism",
                productID = "phone-photo",
                quantity = 2,
                unitPriceMinor = 8_000,
                currency = LedgerCurrency.CNY.code,
                memberNameSnapshot = "Sora",
                groupNameSnapshot = "PRISM DAYS",
                productNameSnapshot = "Phone photo",
                colorSnapshot = "#67B9EF",
            ),
        )

        // Products are not built here but taken from LedgerDocument.defaultProducts, while the
        // other lists come from the values above.
        return LedgerDocument(
            groups = groups,
            members = members,
            memberships = memberships,
            products = LedgerDocument.defaultProducts,
            events = events,
            records = records,
        )
    }
}
