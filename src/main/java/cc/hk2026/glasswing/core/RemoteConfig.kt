/*
 * Turns a parsed JSON object into a typed remote configuration. The companion's from reads
 * top-level string keys directly and takes the popup, maintenance, update.android, checkin and
 * guest values from nested objects. Each value becomes a nullable field or a fixed fallback. Each
 * call reads only the given object and returns a new instance.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

/** 公开远程配置. 字段缺失 / 类型不符 → 保留 null 或默认值, 不崩溃. */
data class RemoteConfig(
    val customerServiceUrl: String?,
    val telegramUrl: String?,
    val privacyUrl: String?,
    val termsUrl: String?,
    val defaultRouteMode: String?,
    val latencyTestUrl: String?,
    val inviteShareText: String?,
    val popupEnabled: Boolean,
    val popupId: String,
    val popupTitle: String?,
    val popupContent: String?,
    val maintenanceEnabled: Boolean,
    val maintenanceMessage: String?,
    val android: Release?,
    val checkinEnabled: Boolean = false, // 签到开关
    val lineTypes: List<String> = emptyList(), // 公开线型
    val inviteUrl: String? = null, // 邀请落地页(含{code})
    val guestEnabled: Boolean = true, // 开放游客
    val guestDomain: String = "guest.service.example", // 游客域名
    val websiteUrl: String? = null, // 官网地址
) {
    companion object {
        fun from(o: JsonObject): RemoteConfig {
            // Nested objects are looked up once here. If update is absent, android stays null and
            // no Release is built.
            val popup = o.obj("popup")
            val maint = o.obj("maintenance")
            val upd = o.obj("update")
            val android = upd?.obj("android")
            // Flags use == true, so an absent flag is false. Guest enabled uses ?: true instead,
            // so {"guest":{}} still gives guestEnabled true and the default domain. Line types are
            // trimmed, and blank items are dropped, so [" a ", ""] becomes ["a"]. popupId falls
            // back to an empty string. websiteUrl needs an "http" prefix, which also admits
            // "https".
            return RemoteConfig(
                customerServiceUrl = o.str("customer_service_url"),
                telegramUrl = o.str("telegram_url"),
                privacyUrl = o.str("privacy_url"),
                termsUrl = o.str("terms_url"),
                defaultRouteMode = o.str("default_route_mode"),
                latencyTestUrl = o.str("latency_test_url"),
                inviteShareText = o.str("invite_share_text"),
                popupEnabled = popup?.bool("enabled") == true,
                popupId = popup?.str("id").orEmpty(),
                popupTitle = popup?.str("title"),
                popupContent = popup?.str("content"),
                maintenanceEnabled = maint?.bool("enabled") == true,
                maintenanceMessage = maint?.str("message"),
                android = android?.let { Release(it.str("latest"), it.str("min"), it.str("url"), it.str("notes")) },
                checkinEnabled = o.obj("checkin")?.bool("enabled") == true,
                lineTypes = o.arr("line_types")?.mapNotNull { it.str()?.trim()?.takeIf { s -> s.isNotEmpty() } }.orEmpty(),
                inviteUrl = o.str("invite_url")?.takeIf { it.contains("{code}") }, // 必含占位符才用
                guestEnabled = o.obj("guest")?.bool("enabled") ?: true,
                guestDomain = o.obj("guest")?.str("domain")?.takeIf { it.isNotBlank() } ?: "guest.service.example",
                websiteUrl = o.str("website_url")?.takeIf { it.startsWith("http") },
            )
        }
    }
}
