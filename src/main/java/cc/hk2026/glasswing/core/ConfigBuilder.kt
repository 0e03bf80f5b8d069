package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds the core's tunnel config for one line. */
object ConfigBuilder {
    private fun s(v: String) = JsonPrimitive(v)
    private fun list(vararg v: String) = JsonArray(v.map { JsonPrimitive(it) })
    private fun obj(vararg p: Pair<String, Any>) = JsonObject(p.associate { (k, v) -> k to Api.toJson(v) })
    private fun rule(outbound: String, vararg match: Pair<String, Any>) =
        obj("type" to "field", *match, "outboundTag" to outbound)

    /**
     * The node's outbound is tagged "proxy", beside "direct", "block" and "dns-out". Routing starts
     * with two fixed rules (DNS to dns-out, private addresses direct); GlassVpnService.swapProxy
     * inserts its direct rule after them. Then the line hosts go direct so the core never tunnels
     * its own connection; smart mode sends mainland-China sites direct; the rest goes to "proxy".
     */
    fun build(node: Node, mode: RouteMode, hosts: List<String>): String {
        val lineHosts = hosts.filter { it.isNotBlank() }.distinct()
        val ips = lineHosts.filter { isIp(it) }
        val domains = lineHosts.filterNot { isIp(it) }.map { "full:$it" }
        val rules = mutableListOf(
            rule("dns-out", "inboundTag" to listOf("tun"), "port" to "53"),
            rule("direct", "ip" to listOf("geoip:private")),
        )
        if (domains.isNotEmpty()) rules += rule("direct", "domain" to domains)
        if (ips.isNotEmpty()) rules += rule("direct", "ip" to ips)
        if (mode == RouteMode.Smart) {
            rules += rule("direct", "domain" to listOf("geosite:cn"))
            rules += rule("direct", "ip" to listOf("geoip:cn"))
        }
        rules += rule("proxy", "network" to "tcp,udp")
        val dns = if (mode == RouteMode.Smart)
            JsonArray(listOf(obj("address" to "223.5.5.5", "domains" to listOf("geosite:cn")), s("1.1.1.1")))
        else list("1.1.1.1", "8.8.8.8")
        return JsonObject(mapOf(
            "log" to obj("loglevel" to "warning"),
            "dns" to JsonObject(mapOf("servers" to dns)),
            "inbounds" to JsonArray(listOf(obj("tag" to "tun", "protocol" to "tun",
                "settings" to mapOf("name" to "xray0", "MTU" to 1500),
                "sniffing" to mapOf("enabled" to true, "destOverride" to listOf("http", "tls"))))),
            "outbounds" to JsonArray(listOf(
                JsonObject(node.outbound + ("tag" to s("proxy"))),
                obj("tag" to "direct", "protocol" to "freedom"),
                obj("tag" to "block", "protocol" to "blackhole"),
                obj("tag" to "dns-out", "protocol" to "dns"),
            )),
            "routing" to JsonObject(mapOf("domainStrategy" to s("IPIfNonMatch"), "rules" to JsonArray(rules))),
        )).toString()
    }

    private val ipv4 = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")

    /** True for an IPv4 or IPv6 literal (brackets allowed), false for a domain. */
    fun isIp(addr: String): Boolean {
        val a = addr.trim().removePrefix("[").removeSuffix("]")
        if (ipv4.matches(a)) return true
        if (!a.contains(':') || !a.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }) return false
        // Only literals reach here, so no name lookup happens.
        return runCatching { java.net.InetAddress.getByName(a) is java.net.Inet6Address }.getOrDefault(false)
    }
}
