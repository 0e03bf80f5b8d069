/*
 * Checks what each app launch shows first: the sign-in screen or the tabs, the announcement and
 * update dialogs, and how config from the backend changes them.
 */
package cc.hk2026.glasswing

import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.stubs.AndroidHost
import cc.hk2026.glasswing.stubs.Backend.Companion.obj
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-2: the start and the remote config. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun closeApps() = AndroidHost.closeAll()

    @Test fun signedOutOpensOnSignInAndSignedInOnTheTabs() {
        // Reads the shared backend only so that it is created before the app starts.
        backend
        freshStart().sees("欢迎回来")
        signedIn(newAccount())
        // Started without freshStart, so the sign-in kept from the previous launch should open the
        // tabs.
        val again = AndroidHost.start()
        listOf("连接", "线路", "会员", "我的").forEach { again.sees(it) }
    }

    @Test fun announcementOnceThenOptionalUpdate() {
        backend
        val host = freshStart()
        host.sees("新用户每日签到可免费体验。")
        host.tap("我知道了")
        host.sees("发现新版本 1.0.14")
        host.tap("稍后")
        val again = AndroidHost.start()
        // Pumps 1.5 s so any dialog would have had time to show before the checks.
        again.pump(1500)
        assertFalse(again.texts().contains("我知道了"))
        assertFalse(again.texts().contains("发现新版本 1.0.14"))
    }

    /**
     * Removing popup brings the update dialog up first. With min equal to latest, the dialog is
     * expected to offer no way past it.
     */
    @Test fun forcedUpdateCannotBeDismissed() = withConfig({ c ->
        c.with("popup", null).with("update", obj("android" to obj("latest" to "1.0.14", "min" to "1.0.14", "notes" to "必须更新")))
    }) {
        val host = freshStart()
        host.sees("需要更新后才能继续使用")
        assertFalse(host.texts().contains("稍后"))
    }

    @Test fun maintenanceGuestSwitchAndServerRouteMode() = withConfig({ c ->
        c.with("maintenance", obj("enabled" to true, "message" to "今晚维护"))
            .with("guest", obj("enabled" to false)).with("default_route_mode", "global")
    }) {
        val host = freshStart()
        host.sees("今晚维护")
        assertFalse(host.texts().contains("游客登录"))
        assertEquals(RouteMode.Global, host.state().routeMode)
    }
}
