package cc.hk2026.glasswing.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import libXray.LibXray

/** The proxy core: reads subscriptions and hands configs and pings to libXray. */
object Xray {
    /**
     * The outbounds of a subscription given as an Xray JSON config (an object with "outbounds"),
     * or as an array of such configs or of outbounds.
     */
    fun outbounds(subscription: String): List<JsonObject> {
        val root = runCatching { Json.parseToJsonElement(subscription.trim()) }
            .getOrElse { throw IllegalArgumentException("订阅格式无法识别") }
        fun of(o: JsonObject): List<JsonObject> =
            o.arr("outbounds")?.mapNotNull { it as? JsonObject } ?: if (o.containsKey("protocol")) listOf(o) else emptyList()
        return when (root) {
            is JsonObject -> of(root)
            is JsonArray -> root.mapNotNull { it as? JsonObject }.flatMap { of(it) }
            else -> throw IllegalArgumentException("订阅格式无法识别")
        }
    }

    /** Starts the core with [config]; throws with the core's message when it refuses. */
    fun run(config: String) {
        val err = LibXray.runXrayFromJson(config)
        if (err.isNotEmpty()) throw IllegalStateException(err)
    }

    fun stop() { LibXray.stopXray() }

    /** Delay in ms of a request to [url] through each outbound, in order; null where it failed. */
    fun ping(outbounds: List<JsonObject>, url: String, timeoutSeconds: Int = 5): List<Int?> =
        outbounds.parallelStream().map { ob ->
            LibXray.ping(ob.toString(), url, timeoutSeconds.toLong()).takeIf { it >= 0 }?.toInt()
        }.toList()
}
