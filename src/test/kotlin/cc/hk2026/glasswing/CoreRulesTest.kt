/*
 * Checks the core rules directly, without the UI. They cover node parsing from a subscription,
 * routing rules in the tunnel config, remote config defaults and validation, and numeric version
 * compare. They also cover API envelope errors, plan membership and period pricing. The API test
 * calls the backend set up at construction. The others work on inline JSON, so each case states
 * its input beside its expected output.
 */
package cc.hk2026.glasswing

import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.CatalogLine
import cc.hk2026.glasswing.core.ConfigBuilder
import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.NodeParser
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.RemoteConfig
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.Subscribe
import cc.hk2026.glasswing.core.versionLess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: subscription, tunnel config, remote config, versions, the API envelope, plans. */
class CoreRulesTest {
    init { backend } // before core/Api is first read, so it points at the stand-in

    /**
     * Parses inline JSON so each case can hold its input as a literal.
     */
    private fun json(s: String) = Json.parseToJsonElement(s)

    /**
     * Holds one duplicate tag, one freedom outbound and one vmess with an empty address. Only four
     * of the six outbounds become nodes.
     */
    private val subscription = """{"outbounds":[
        {"tag":"🇭🇰 香港 01","protocol":"vless","settings":{"vnext":[{"address":"hk.example","port":443}]}},
        {"tag":"🇭🇰 香港 01","protocol":"vless","settings":{"vnext":[{"address":"hk.example","port":443}]}},
        {"tag":"jp 东京","protocol":"trojan","settings":{"servers":[{"address":"1.2.3.4","port":8443}]}},
        {"tag":"Mystery","protocol":"shadowsocks","settings":{"address":"ss.example","port":8388}},
        {"tag":"direct","protocol":"freedom","settings":{}},
        {"tag":"empty","protocol":"vmess","settings":{"vnext":[{"address":"","port":1}]}}]}"""

    @Test fun subscriptionBecomesNodes() {
        val servers = json("""[{"name":"🇭🇰 香港 01","tags":["HK IPLC"],"rate":"2"},{"name":"🇭🇰 香港 01","tags":["last"],"rate":3}]""")
            .jsonArray.map { it.jsonObject }
        val nodes = NodeParser.parse(subscription, servers)
        // The duplicate gets a "+" suffix on its id, which keeps ids unique. The freedom and
        // empty-address outbounds are absent.
        assertEquals(listOf("🇭🇰 香港 01|hk.example:443", "🇭🇰 香港 01|hk.example:443+", "jp 东京|1.2.3.4:8443", "Mystery|ss.example:8388"), nodes.map { it.id })
        // A leading flag or a leading lowercase code gives the country, and an unknown prefix
        // gives "··". The name loses that prefix.
        assertEquals(listOf("HK", "HK", "JP", "··"), nodes.map { it.cc })
        assertEquals(listOf("香港 01", "香港 01", "东京", "Mystery"), nodes.map { it.name })
        // With two server entries of the same name, the later one's tags and rate win. A numeric
        // rate of 3 is read as the string "3".
        assertEquals(listOf("last"), nodes[0].tags)
        assertEquals("3", nodes[0].rate)
        assertFalse(nodes[0].outbound.containsKey("tag"))
        assertEquals("trojan", nodes[2].protocol)
        // Of the configured line types, "last" is returned because it is in the node's tags.
        assertEquals("last", nodes[0].lineType(listOf("IPLC", "last")))
        val line = CatalogLine("🇭🇰 香港 01", emptyList())
        // A catalog line with the same raw name must split into the same country and display name
        // as the node.
        assertEquals(nodes[0].cc to nodes[0].name, line.cc to line.displayName)
    }

    @Test fun tunnelConfigKeepsRuleOrderAndRoutesByMode() {
        val node = NodeParser.parse(subscription, emptyList())[0]
        fun rules(mode: RouteMode) = (json(ConfigBuilder.build(node, mode, listOf("hk.example", "1.2.3.4", "hk.example")))
            .jsonObject["routing"]!!.jsonObject["rules"] as JsonArray).map { it.jsonObject }
        val smart = rules(RouteMode.Smart)
        // Expected order: DNS first, private IPs second, then the server domain and the server IP,
        // each in its own rule. "full:" matches the whole domain only.
        assertEquals("dns-out", smart[0]["outboundTag"].toString().trim('"'))
        assertEquals("""["geoip:private"]""", smart[1]["ip"].toString())
        assertEquals("""["full:hk.example"]""", smart[2]["domain"].toString())
        assertEquals("""["1.2.3.4"]""", smart[3]["ip"].toString())
        assertTrue(smart.any { it["domain"].toString() == """["geosite:cn"]""" && it["outboundTag"].toString() == "\"direct\"" })
        assertEquals("\"proxy\"", smart.last()["outboundTag"].toString())
        val global = rules(RouteMode.Global)
        // Global mode must carry no China direct rules, for either domain or IP. It still ends
        // with proxy.
        assertFalse(global.any { it.toString().contains("geosite:cn") || it.toString().contains("geoip:cn") })
        assertEquals("\"proxy\"", global.last()["outboundTag"].toString())
        val proxy = json(ConfigBuilder.build(node, RouteMode.Smart, emptyList())).jsonObject["outbounds"]!!.jsonArray[0].jsonObject
        assertEquals("\"proxy\"", proxy["tag"].toString())
        // Accepts an IPv6 address in brackets or bare. 256 fails as an octet, and "cafe" is
        // rejected though it looks like hex.
        assertTrue(ConfigBuilder.isIp("10.0.0.1") && ConfigBuilder.isIp("[2001:db8::1]") && ConfigBuilder.isIp("::1"))
        assertFalse(ConfigBuilder.isIp("256.1.1.1") || ConfigBuilder.isIp("hk.example") || ConfigBuilder.isIp("cafe"))
    }

    @Test fun remoteConfigDefaultsAndChecks() {
        // An empty object must give defaults: guest enabled, a default guest domain and no Android
        // update info.
        val empty = RemoteConfig.from(JsonObject(emptyMap()))
        assertEquals("", empty.popupId)
        assertFalse(empty.popupEnabled || empty.maintenanceEnabled || empty.checkinEnabled)
        assertTrue(empty.guestEnabled)
        assertEquals("guest.service.example", empty.guestDomain)
        assertNull(empty.android)
        val c = RemoteConfig.from(json("""{"line_types":[" IPLC ","",3],"invite_url":"https://x/no-code","website_url":"ftp://x",
            "guest":{"enabled":false,"domain":" "},"update":{"android":{"latest":"1.1","min":"1.0"}}}""").jsonObject)
        // Line types are trimmed, blanks are dropped and the number 3 becomes "3".
        assertEquals(listOf("IPLC", "3"), c.lineTypes)
        // This invite URL and the ftp website URL are both rejected and read as null.
        assertNull(c.inviteUrl)
        assertNull(c.websiteUrl)
        assertFalse(c.guestEnabled)
        // A blank guest domain falls back to the default.
        assertEquals("guest.service.example", c.guestDomain)
        assertEquals("1.0", c.android!!.min)
    }

    @Test fun versionsCompareByNumber() {
        // Parts compare as numbers, so 9 is less than 13. A missing part counts as lower: "1.0" is
        // less than "1.0.1".
        assertTrue(versionLess("1.0.9", "1.0.13"))
        assertTrue(versionLess("1.0", "1.0.1"))
        assertFalse(versionLess("1.0.13", "1.0.13"))
        assertFalse(versionLess("1.0.13", "1.0.0"))
        // The first part decides: 2 is not less than 1.9.9.
        assertFalse(versionLess("2", "1.9.9"))
    }

    @Test fun apiUnwrapsTheEnvelopeAndReportsErrors() = runBlocking {
        // get returns the envelope's unwrapped payload, here the config object.
        assertTrue((Api.get("app/config") as JsonObject).containsKey("popup"))
        Api.token = null
        val wrong = runCatching { Api.post("passport/auth/login", mapOf("email" to "demo@glasswing.test", "password" to "x")) }
            .exceptionOrNull() as Api.ApiError
        // A failed login raises ApiError carrying the status and the server's message.
        assertEquals(400 to "邮箱或密码错误", wrong.status to wrong.message)
        val anonymous = runCatching { Api.get("user/info") }.exceptionOrNull() as Api.ApiError
        // Without a token, a user call is flagged unauthorized.
        assertTrue(anonymous.unauthorized)
        // A subscription with a bad token is refused with 403.
        val badSub = runCatching { Api.subscription("${backend.base}/api/v1/client/subscribe?token=nope") }.exceptionOrNull() as Api.ApiError
        assertEquals(403, badSub.status)
    }

    @Test fun membershipAndPriceRules() {
        val now = System.currentTimeMillis() / 1000
        fun sub(extra: String) = Subscribe.from(json("""{"plan_id":1,"u":10,"d":10,"transfer_enable":100$extra}""").jsonObject)
        // The plan is valid only while expired_at, in epoch seconds, lies in the future.
        assertTrue(sub(""","expired_at":${now + 60}""").hasPlan)
        assertFalse(sub(""","expired_at":${now - 60}""").hasPlan)
        // Used traffic u + d = 100 equals transfer_enable 100, so the quota is spent and the user
        // has no plan.
        assertFalse(Subscribe.from(json("""{"plan_id":1,"u":60,"d":40,"transfer_enable":100}""").jsonObject).hasPlan)
        assertFalse(Subscribe.from(json("""{"plan_id":null}""").jsonObject).hasPlan)
        val plan = Plan.from(json("""{"id":2,"name":"p","onetime_price":100,"month_price":3000,"year_price":"28800"}""").jsonObject)
        // Periods come out in a fixed order, Month, Year, OneTime, whatever order the JSON uses.
        // The price given as a string still counts.
        assertEquals(listOf(Period.Month, Period.Year, Period.OneTime), plan.periods)
        assertEquals(0, Period.OneTime.months)
        // Amounts are in cents. 3000 gives "¥30" with the zero cents dropped, while 2990 keeps
        // "$29.90".
        assertEquals("¥30", Fmt.money(3000, "¥"))
        assertEquals("$29.90", Fmt.money(2990, "$"))
    }
}
