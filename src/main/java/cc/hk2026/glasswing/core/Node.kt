/*
 * Node holds one line's connection fields together with optional latency results. Its getters
 * derive the region, the latency to display and host:port, and the companion's keyword matching
 * and country-code mapping back lineType and region.
 */
package cc.hk2026.glasswing.core

import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** 节点（线路）值对象。 */
data class Node(
    val id: String, val name: String, val cc: String, val host: String, val port: Int,
    val protocol: String, val tags: List<String>, val rate: String?, val outbound: JsonObject,
    /** 延迟 ms，null=未测。 */
    val latency: Int? = null,
    /** 经本节点测得的延迟 ms，展示时优先于 latency。 */
    val relayMs: Int? = null,
    /** 测速失败标记：为真时 shownMs 为 null。 */
    val chainFailed: Boolean = false,
) {
    /**
     * Recomputed from cc on every read, so it follows the mapping in regionOf.
     */
    val region: String get() = regionOf(cc)
    /** 展示的延迟：失败 → null；否则 relayMs 优先、兜底 latency。 */
    val shownMs: Int? get() = if (chainFailed) null else (relayMs ?: latency)
    val endpoint get() = "$host:$port"
    /** 线路类型：types 中第一个命中本节点任一标签的关键词；都不命中取最后一项（列表为空时为 null）。 */
    fun lineType(types: List<String>): String? = types.firstOrNull { k -> tags.any { matches(it, k) } } ?: types.lastOrNull()

    companion object {
        /** 匹配：去空格、忽略大小写后标签包含关键词即命中；关键词为 null 或空不命中。 */
        fun matches(tag: String, type: String?): Boolean {
            if (type == null) return false
            val k = type.replace(" ", "").uppercase(Locale.ROOT)
            val t = tag.replace(" ", "").uppercase(Locale.ROOT)
            // For example, matches("Hong Kong IPLC", "iplc") compares "HONGKONGIPLC" with "IPLC"
            // and returns true; a keyword made only of spaces becomes empty and returns false.
            return k.isNotEmpty() && t.isNotEmpty() && t.contains(k)
        }
        // Codes are compared exactly, so a lowercase "hk" or any unlisted code falls to the else
        // branch.
        fun regionOf(cc: String): String = when (cc) {
            "HK", "TW", "JP", "KR", "SG", "MO", "IN", "ID", "MY", "VN", "PH", "TH", "TR", "AE", "IL" -> "亚洲"
            "US", "CA", "MX" -> "美洲"
            "BR", "AR", "CL", "CO" -> "美洲"
            "GB", "DE", "FR", "NL", "IT", "ES", "SE", "NO", "FI", "DK", "PL", "PT", "IE", "AT", "BE", "CH", "RO", "CZ", "UA", "RU" -> "欧洲"
            "AU", "NZ" -> "大洋洲"
            else -> "其他"
        }
    }
}
