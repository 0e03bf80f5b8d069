package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

/** The account: `user/info`. */
data class UserInfo(val email: String) {
    companion object {
        fun from(o: JsonObject) = UserInfo(o.str("email").orEmpty())
    }
}

/** The membership: `user/getSubscribe`. Times are epoch seconds, traffic is bytes. */
data class Subscribe(
    val planId: Int?, val planName: String?, val expiredAt: Long?,
    val upload: Long, val download: Long, val transferEnable: Long, val subscribeUrl: String?,
) {
    val used: Long get() = upload + download
    /** A plan is usable while it has not expired (no expiry = never) and traffic is left. */
    val hasPlan: Boolean
        get() = planId != null && (expiredAt == null || expiredAt > System.currentTimeMillis() / 1000) &&
            (transferEnable <= 0 || used < transferEnable)

    companion object {
        fun from(o: JsonObject) = Subscribe(
            planId = o.int("plan_id"),
            planName = o.obj("plan")?.str("name"),
            expiredAt = o["expired_at"].long_()?.takeIf { it > 0 },
            upload = o["u"].long_() ?: 0, download = o["d"].long_() ?: 0,
            transferEnable = o["transfer_enable"].long_() ?: 0,
            subscribeUrl = o.str("subscribe_url")?.takeIf { it.isNotBlank() },
        )
    }
}

/** A billing period: [key] is the plan's price field and the order's `period`; months 0 = one-time. */
enum class Period(val key: String, val months: Int, val title: String, val unit: String) {
    Month("month_price", 1, "月付", "月"),
    Quarter("quarter_price", 3, "季付", "季"),
    HalfYear("half_year_price", 6, "半年付", "半年"),
    Year("year_price", 12, "年付", "年"),
    TwoYears("two_year_price", 24, "两年付", "两年"),
    ThreeYears("three_year_price", 36, "三年付", "三年"),
    OneTime("onetime_price", 0, "一次性", "次"),
}

/** A plan of `user/plan/fetch`; prices are in cents, only the periods that have one. */
data class Plan(
    val id: Int, val name: String, val transferGB: Double?, val deviceLimit: Int?, val speedLimit: Int?,
    val prices: Map<Period, Int>,
) {
    val periods: List<Period> get() = Period.entries.filter { it in prices }

    companion object {
        fun from(o: JsonObject) = Plan(
            id = o.int("id") ?: 0,
            name = o.str("name").orEmpty(),
            transferGB = o.str("transfer_enable")?.toDoubleOrNull(),
            deviceLimit = o.int("device_limit"),
            speedLimit = o.int("speed_limit"),
            prices = Period.entries.mapNotNull { p -> o[p.key].long_()?.let { p to it.toInt() } }.toMap(),
        )
    }
}

data class Notice(val id: Int, val title: String, val content: String, val createdAt: Long?)

enum class RouteMode { Smart, Global }

/** Today's check-in (`app/checkin`): [activeUntil] is the end of the running trial, epoch seconds. */
data class CheckinState(
    val eligible: Boolean, val canCheckin: Boolean, val activeUntil: Long?, val minutes: Int,
    val reason: String?, val daysUsed: Int, val maxDays: Int,
) {
    companion object {
        fun from(o: JsonObject) = CheckinState(
            eligible = o.bool("eligible") == true,
            canCheckin = o.bool("can_checkin") == true,
            activeUntil = o["active_until"].long_()?.takeIf { it > 0 },
            minutes = o.int("minutes") ?: 60,
            reason = o.str("reason")?.takeIf { it.isNotBlank() },
            daysUsed = o.int("days_used") ?: 0,
            maxDays = o.int("max_days") ?: 0,
        )
    }
}

/** A line of the catalog (`app/lines`), named like a subscription tag ("🇭🇰 香港 01"). */
data class CatalogLine(val name: String, val tags: List<String>) {
    private val split = NodeParser.splitCountry(name)
    val cc: String get() = split.first
    val displayName: String get() = split.second
}

/** The residential line offer: the plan that sells it and the countries to choose from (code to name). */
data class ResiOffer(val planId: Int?, val title: String, val note: String?, val countries: List<Pair<String, String>>) {
    companion object {
        fun from(o: JsonObject) = ResiOffer(
            planId = o.int("plan_id"),
            title = o.str("title") ?: "住宅线路",
            note = o.str("note"),
            countries = o.arr("countries")?.mapNotNull { it.objOrNull }
                ?.mapNotNull { c -> c.str("code")?.let { it to (c.str("name") ?: it) } }.orEmpty(),
        )
    }
}

object Fmt {
    /** Cents as money: 3000 → "¥30", 2990 → "¥29.90". */
    fun money(cents: Int, currency: String): String =
        if (cents % 100 == 0) "$currency${cents / 100}" else "$currency${"%.2f".format(java.util.Locale.ROOT, cents / 100.0)}"

    /** Bytes in the largest unit that keeps the number at or above 1: 1536 → "1.5 KB". */
    fun bytes(b: Double): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var v = b; var i = 0
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        return if (i == 0) "${v.toLong()} ${units[i]}" else "%.1f %s".format(java.util.Locale.ROOT, v, units[i])
    }

    /** Epoch seconds as a local date, "2026-12-31". */
    fun date(epochSeconds: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(java.util.Date(epochSeconds * 1000))
}
