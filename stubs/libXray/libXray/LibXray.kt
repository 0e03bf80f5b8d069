/*
 * STAND-IN for libXray, the Go proxy core's Java binding, which no registry serves.
 * Only the members that core/Xray and GlassVpnService call. It checks and records the config it is
 * given and dials nothing that the config names; ping is a TCP connect to the outbound's own
 * address and port. No traffic is proxied.
 */
package libXray

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Protects the core's sockets from the tunnel. */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    @Volatile var controller: DialerController? = null
        private set
    @Volatile var dns: String? = null
        private set
    /** The config now running, null when stopped. */
    @Volatile var running: String? = null
        private set

    @JvmStatic fun registerDialerController(c: DialerController) { controller = c }

    @JvmStatic fun setDNS(c: DialerController, server: String) { controller = c; dns = server }

    /** Starts the core: "" when the config is accepted, else the reason it is refused. */
    @JvmStatic fun runXrayFromJson(config: String): String {
        val root = runCatching { Json.parseToJsonElement(config) as JsonObject }.getOrNull() ?: return "配置不是 JSON 对象"
        val outbounds = (root["outbounds"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        if (outbounds.isEmpty()) return "配置没有出站"
        val tags = outbounds.mapNotNull { (it["tag"] as? JsonPrimitive)?.content }.toSet()
        val rules = ((root["routing"] as? JsonObject)?.get("rules") as? JsonArray).orEmpty()
        rules.forEach { r ->
            val tag = ((r as? JsonObject)?.get("outboundTag") as? JsonPrimitive)?.content
            if (tag == null || tag !in tags) return "路由规则指向不存在的出站: $tag"
        }
        val env = root["env"] as? JsonObject
        if ((env?.get("xray.tun.fd") as? JsonPrimitive)?.content?.toIntOrNull() == null) return "缺少 TUN 文件描述符"
        running = config
        return ""
    }

    @JvmStatic fun stopXray(): String { running = null; return "" }

    /** Connect time in ms to the outbound's server, or -1; [url] is not fetched. */
    @JvmStatic fun ping(outbound: String, url: String, timeoutSeconds: Long): Long = runCatching {
        val settings = (Json.parseToJsonElement(outbound) as JsonObject)["settings"] as JsonObject
        val server = ((settings["vnext"] ?: settings["servers"]) as? JsonArray)?.firstOrNull() as? JsonObject ?: settings
        val host = (server["address"] as JsonPrimitive).content
        val port = (server["port"] as JsonPrimitive).intOrNull!!
        Socket().use { s ->
            val t = System.nanoTime()
            s.connect(InetSocketAddress(host, port), (timeoutSeconds * 1000).toInt())
            maxOf(1L, (System.nanoTime() - t) / 1_000_000L)
        }
    }.getOrDefault(-1L)
}
