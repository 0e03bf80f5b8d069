/*
 * Builds the account tab from the shared AppState. The first card shows the signed-in identity,
 * the plan, the expiry and the traffic. Below it, rows open the notices overlay, cycle the
 * appearance, toggle auto connect and open the system VPN settings. Links from the remote config
 * follow, then sign out and deletion. Deletion goes through a confirmation dialog. A local
 * confirmDelete flag shows that dialog, and the delete call runs in a coroutine scope tied to this
 * composition.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.BuildConfig
import cc.hk2026.glasswing.core.Fmt
import kotlinx.coroutines.launch

/** The account tab: account, notices, settings, links, sign out and account deletion. */
@Composable
fun MeScreen(state: AppState) {
    val p = C
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    val sub = state.subscribe
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header("我的", null, null)
        Column(Modifier.fillMaxWidth().glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A guest always shows the guest label, even when a user object exists. A missing user
            // shows an empty line instead of failing.
            T(if (state.isGuest) "游客" else state.user?.email ?: "", fontSize = 17, weight = FontWeight.SemiBold, maxLines = 1)
            T(sub?.planName ?: "未开通会员", fontSize = 13, color = p.ink2)
            sub?.expiredAt?.let { T("到期 ${Fmt.date(it)}", fontSize = 12, color = p.ink3) }
            // The traffic line is hidden when transferEnable is 0 or less, so a plan without a
            // quota never shows a used amount over zero.
            if (sub != null && sub.transferEnable > 0)
                T("流量 ${Fmt.bytes(sub.used.toDouble())} / ${Fmt.bytes(sub.transferEnable.toDouble())}", fontSize = 12, color = p.ink3)
        }
        Column(Modifier.fillMaxWidth().glass()) {
            // Sets the overlay field that OverlayHost in Tabs.kt watches, so the notices panel
            // slides over the tabs. The trailing count is the size of the same notices list.
            Item("公告", { state.overlay = Overlay.Notices }) { T("${state.notices.size}", fontSize = 13, color = p.ink3); Chevron() }
            Item("外观", { state.cycleAppearance() }) { MeAppearanceRow(state, p) }
            // Tapping the row passes the negation of the current value. The switch passes its new
            // checked value. Both paths go through setAuto.
            Item("自动连接", { state.setAuto(!state.autoConnect) }) { Switch(state.autoConnect, { state.setAuto(it) }) }
            Item("系统 VPN 设置", { open(ctx, Intent(Settings.ACTION_VPN_SETTINGS)) }) { MeAccentRow(p) }
        }
        val remote = state.remote
        // Pairs whose URL is null or blank are dropped and the order is kept. For example, with
        // only telegramUrl set, one row remains, and with none set the whole group below is
        // skipped.
        val links = listOf("联系客服" to remote?.customerServiceUrl, "Telegram 频道" to remote?.telegramUrl,
            "官网" to remote?.websiteUrl, "隐私政策" to remote?.privacyUrl, "使用条款" to remote?.termsUrl)
            .mapNotNull { (label, url) -> url?.takeIf { it.isNotBlank() }?.let { label to it } }
        if (links.isNotEmpty()) Column(Modifier.fillMaxWidth().glass()) {
            links.forEach { (label, url) -> Item(label, { open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Chevron() } }
        }
        Column(Modifier.fillMaxWidth().glass()) {
            Item("退出登录", { state.logout() }) { }
            Item("删除账号", { confirmDelete = true }) { }
        }
        T("版本 ${BuildConfig.VERSION_NAME}", fontSize = 12, color = p.ink3, modifier = Modifier.padding(8.dp))
    }
    // The dialog sits outside the scrolling Column, so it is not scrolled with the page.
    if (confirmDelete) {
        GlassDialog(onDismiss = { confirmDelete = false }) {
            DialogTitle("删除账号")
            DialogText("账号、会员和订单将被永久删除，无法恢复。")
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DialogButton("取消", Modifier.weight(1f)) { confirmDelete = false }
                DialogButton("确认删除", Modifier.weight(1f), primary = true) {
                    // The flag is cleared before launching, so the dialog closes at once rather
                    // than staying open while the request runs.
                    confirmDelete = false
                    // rememberCoroutineScope is cancelled when this screen leaves the composition,
                    // so leaving the tab can stop a deletion still in flight.
                    scope.launch { state.deleteAccount() }
                }
            }
        }
    }
}

@Composable
private fun Item(label: String, onClick: () -> Unit, trailing: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().press(onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        T(label, fontSize = 15, modifier = Modifier.weight(1f))
        trailing()
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity. runCatching
 * drops any failure, such as no app handling the intent, without a message.
 */
private fun open(ctx: Context, intent: Intent) {
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
