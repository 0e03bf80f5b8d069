/*
 * Drives the whole app through AndroidHost under Robolectric: fields are typed, labels tapped and
 * text expected on screen. Assertions then check the backend's records, the app state and saved
 * preferences. Tests start either from a fresh signed-out launch or from a signed-in account made
 * with newAccount. Several tests start the app again to check what persists across launches.
 * closeAll runs after each test so no app carries over.
 */
package cc.hk2026.glasswing

import androidx.core.view.WindowCompat
import android.provider.Settings
import cc.hk2026.glasswing.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3-6 and 15-19: signing in, the account, notices, settings, sign out, background reports. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @After fun closeApps() = AndroidHost.closeAll()

    @Test fun wrongPasswordShowsTheServersError() {
        val a = newAccount()
        val host = freshStart()
        host.type("邮箱", a.email)
        host.type("密码", "wrong-password")
        host.tap("登录")
        host.sees("邮箱或密码错误")
        assertFalse(host.state().loggedIn)
    }

    @Test fun registerWithTheMailedCode() {
        // nanoTime makes the address unique, so repeated runs never hit an existing account.
        val email = "new${System.nanoTime()}@mail.test"
        val host = freshStart()
        host.tap("没有账号？注册")
        host.type("邮箱", email)
        host.tap("发送验证码")
        host.sees("验证码已发送")
        host.type("密码", "secret123")
        // The code is read from the codes the backend recorded, not typed from a constant.
        host.type("邮箱验证码", backend.codes.getValue(email))
        host.type("邀请码（选填）", "")
        host.tap("注册")
        host.sees("我的")
        assertTrue(backend.accounts.values.any { it.email == email })
    }

    @Test fun guestSignInIsToldApart() {
        val host = freshStart()
        host.tap("游客登录")
        host.sees("已用游客身份登录")
        host.tap("我的")
        host.sees("游客")
        assertTrue(host.state().isGuest)
    }

    @Test fun accountShowsPlanAndReportsTheDevice() {
        val a = newAccount(plan = 1)
        val host = signedIn(a)
        host.sees("基础版")
        host.sees("晚高峰（20:00-23:00）线路会按你的网络自动优化")
        // Signing in with a plan must have reported exactly one device to the backend.
        assertEquals(1, a.devices.size)
        host.tap("我的")
        host.sees(a.email)
    }

    @Test fun offlineServesCacheAndExpiredTokenLogsOut() {
        val a = newAccount(plan = 1)
        signedIn(a).tap("线路")
        // down is reset in finally, so a failed assertion cannot leave later tests with a dead
        // backend.
        backend.down = true
        try {
            val offline = AndroidHost.start()
            offline.sees("离线 · 显示上次的数据")
            offline.sees("基础版")
        } finally { backend.down = false }
        // Removes every token for this account, compared by identity. The saved token is then
        // rejected, so the next launch must return to the welcome screen and clear the auth
        // preference.
        backend.tokens.values.removeIf { it === a }
        val expired = AndroidHost.start()
        expired.sees("欢迎回来")
        assertNull(expired.prefs().getString("auth", null))
    }

    @Test fun noticesOpenInTheOverlay() {
        val host = signedIn(newAccount())
        host.tap("我的")
        host.tap("公告")
        host.sees("日本 02 将于周六凌晨维护 30 分钟。")
        host.tap("关闭")
        host.until("overlay closed") { host.state().overlay == null }
    }

    @Test fun appearanceCyclesIsSavedAndSetsBarIcons() {
        val host = signedIn(newAccount())
        host.tap("我的")
        host.sees("深色")
        host.tap("外观")
        host.sees("浅色")
        // One tap from the dark appearance saves the value 2, shown as the light label.
        assertEquals(2, host.prefs().getInt("appearance", -1))
        val again = AndroidHost.start()
        // A fresh launch has to read the saved appearance. The pump gives it time to apply to the
        // window before the status bar icons are checked.
        again.pump(500)
        val w = again.activity.window
        assertTrue(WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars)
    }

    @Test fun autoConnectSwitchAndVpnSettingsRow() {
        val host = signedIn(newAccount(plan = 1))
        host.tap("我的")
        host.tap("自动连接")
        assertTrue(host.prefs().getBoolean("autoConnect", false))
        host.tap("去设置")
        // Only the intent action is compared, read from the activity's next started intent.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
        // autoConnect was saved as true, so a new launch is expected to reach the connected state
        // by itself.
        AndroidHost.start().sees("已连接")
    }

    @Test fun signOutAndDeleteAfterConfirmation() {
        val host = signedIn(newAccount())
        host.tap("我的")
        host.tap("退出登录")
        host.sees("欢迎回来")
        assertNull(host.prefs().getString("auth", null))

        // A second account is needed because the first was signed out above.
        val a = newAccount()
        val other = signedIn(a)
        other.tap("我的")
        other.tap("删除账号")
        other.sees("账号、会员和订单将被永久删除，无法恢复。")
        other.tap("确认删除")
        other.sees("账号已删除")
        assertFalse(backend.accounts.containsKey(a.id))
    }
}
