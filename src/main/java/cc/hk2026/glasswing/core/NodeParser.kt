package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Maps the outbounds of a subscription to a tagged node list.
 *
 * Every node keeps its original outbound whole, minus its tag, and is enriched with the
 * tags/rate of the server entry whose `name` matches the outbound tag.
 */
object NodeParser {

    /** @param subscription the raw subscription text, fed to [Xray.outbounds]. */
    fun parse(subscription: String, servers: List<JsonObject>): List<Node> {
        // Enrichment (tags/rate) keyed by name: the last entry wins.
        val byName: Map<String, JsonObject> = servers.associateBy { it.str("name") ?: "" }
        val seen = HashSet<String>()
        return Xray.outbounds(subscription).mapNotNull { ob ->
            val raw = ob.str("tag") ?: ""
            // Outbounds whose settings match none of the known shapes are dropped.
            val (addr, port) = endpoint(ob) ?: return@mapNotNull null
            if (addr.isEmpty()) return@mapNotNull null // an outbound without an address is not a node
            val (flag, name) = splitCountry(raw)
            // Ids repeat only when tag and endpoint both match: the second "a|h:1" becomes
            // "a|h:1+", the third "a|h:1++".
            var key = "$raw|$addr:$port"
            while (!seen.add(key)) key += "+" // disambiguate duplicate ids
            Node(
                id = key,
                name = name.ifEmpty { raw },
                cc = flag,
                host = addr,
                port = port,
                protocol = ob.str("protocol") ?: "",
                tags = byName[raw]?.arr("tags")?.mapNotNull { it.str() } ?: emptyList(),
                rate = byName[raw]?.get("rate").str(),
                outbound = JsonObject(ob - "tag"),
            )
        }
    }

    /** Dig (address, port) out of the per-protocol settings shapes; null when none is found. */
    private fun endpoint(ob: JsonObject): Pair<String, Int>? {
        val settings = ob.obj("settings") ?: return null
        // The first entry of vnext wins, then of servers, then a flat address; a missing port
        // becomes 0.
        settings.arr("vnext")?.firstOrNull()?.objOrNull?.let {
            return (it.str("address") ?: "") to (it.int("port") ?: 0)
        }
        settings.arr("servers")?.firstOrNull()?.objOrNull?.let {
            return (it.str("address") ?: "") to (it.int("port") ?: 0)
        }
        settings.str("address")?.let { return it to (settings.int("port") ?: 0) }
        return null
    }

    /**
     * Leading flag emoji (a regional-indicator pair) → ("HK", rest); leading two-letter word →
     * (upper-cased code, rest); otherwise ("··", trimmed tag).
     */
    fun splitCountry(raw: String): Pair<String, String> {
        val t = raw.trim()
        val cps = t.codePoints().toArray()
        // Regional indicators lie outside the BMP, so they are matched by code point rather than
        // by char, and a flag is exactly two of them.
        if (cps.size >= 2 && cps[0] in 0x1F1E6..0x1F1FF && cps[1] in 0x1F1E6..0x1F1FF) {
            // U+1F1E6 stands for 'A', so the pair U+1F1ED U+1F1F0 gives "HK".
            val cc = String(charArrayOf('A' + (cps[0] - 0x1F1E6), 'A' + (cps[1] - 0x1F1E6)))
            val rest = String(cps, 2, cps.size - 2).trim()
            return cc to rest
        }
        val parts = t.split(" ", limit = 2)
        val head = parts[0]
        if (head.length == 2 && head.all { it in 'A'..'Z' || it in 'a'..'z' }) { // two-letter code prefix, e.g. "HK name"
            // A bare code with no name after it reuses the code as the name.
            return head.uppercase() to (parts.getOrElse(1) { head.uppercase() })
        }
        return "··" to t
    }
}
