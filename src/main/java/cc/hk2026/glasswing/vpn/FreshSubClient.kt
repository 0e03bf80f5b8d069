package cc.hk2026.glasswing.vpn

import cc.hk2026.glasswing.core.Api

/** Fetches the subscription again for the service's line check. */
object FreshSubClient {
    suspend fun freshBody(url: String): String = Api.subscription(url)
}
