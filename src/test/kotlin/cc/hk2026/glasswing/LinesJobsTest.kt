/*
 * Drives the signed-in app through check-in, the lines tab and route mode against the shared
 * backend, each test with its own account. Tests act by tapping visible labels, then check
 * AppState, the saved preferences or the config LibXray runs.
 */
package cc.hk2026.glasswing

import cc.hk2026.glasswing.core.RouteMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import cc.hk2026.glasswing.stubs.AndroidHost
import libXray.LibXray
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7-10 and 13: check-in, lines, latency, the residential line, route mode. */
@RunWith(RobolectricTestRunner::class)
class LinesJobsTest {
    /**
     * Closes every host the test started, so no app instance carries into the next test.
     */
    @After fun closeApps() = AndroidHost.closeAll()

    @Test fun checkinOpensATrialWithLines() {
        // The account has no plan, so its lines appear only after the check-in below gives it the
        // backend's trial plan.
        val host = signedIn(newAccount())
        host.sees("每日签到 · 免费体验 30 分钟")
        host.tap("签到")
        host.sees("签到成功，免费体验 30 分钟")
        host.until("countdown") { host.texts().any { it.startsWith("体验中 · 剩余 ") } }
        host.tap("线路")
        host.sees("香港 IPLC 01")
    }

    @Test fun linesByRegionWithTypeRateAndLockedCatalog() {
        val host = signedIn(newAccount(plan = 1))
        host.tap("线路")
        listOf("亚洲", "美洲", "香港 IPLC 01", "IPLC · 1.5x", "直连 · 1x", "美国 03", "专线 · 0.8x", "新加坡 04").forEach { host.sees(it) }
        host.tap("日本 02")
        host.sees("已切换到 日本 02")
        // The saved id is the line's label, a bar, then host and port. The port is picked at
        // random on each run, so only the prefix is checked.
        val saved = host.prefs().getString("selectedNode", null)
        assertTrue(saved!!.startsWith("🇯🇵 日本 02|127.0.0.1:"))
        host.tap("智能选择")
        host.until("smart selection") { host.state().smartSelection }
    }

    @Test fun latencyTestFlagsTheDeadLine() {
        val host = signedIn(newAccount(plan = 1))
        host.tap("线路")
        host.sees("超时")
        val nodes = host.state().nodes
        assertTrue(nodes.first { it.name == "美国 03" }.chainFailed)
        assertNotNull(nodes.first { it.name == "香港 IPLC 01" }.shownMs)
        assertTrue(host.prefs().getString("latency.v2", "")!!.contains("香港"))
        assertTrue(host.prefs().getString("relay.v1", "")!!.contains("日本"))
    }

    @Test fun residentialCountryLeadsToItsPlan() {
        val a = newAccount(plan = 1)
        val host = signedIn(a)
        host.tap("线路")
        host.tap("选择国家")
        host.tap("🇺🇸  美国")
        host.sees("每月 ¥68")
        // The backend records the chosen country code on the account object itself, so the test
        // reads the choice from there.
        assertEquals("US", a.resiCountry)
        assertEquals(3, host.state().preferredPlanId)
    }

    @Test fun routeModeIsSaved() {
        val host = signedIn(newAccount(plan = 1))
        host.until("lines") { host.state().nodes.isNotEmpty() }
        host.tap("未连接")
        host.sees("已连接")
        assertTrue(LibXray.running!!.contains("geosite:cn"))
        host.tap("全局代理")
        assertEquals(RouteMode.Global, host.state().routeMode)
        assertEquals("global", host.prefs().getString("routeMode", null))
        // A null running config, as during a reconnect, counts as not done yet. The wait ends only
        // on a config without the smart-mode geosite rule.
        host.until("reconnected with the global rules") { LibXray.running?.contains("geosite:cn") == false }
        host.pump(2000)
        host.sees("已连接")
        assertFalse(LibXray.running!!.contains("geosite:cn"))
    }
}
