/*
 * Lays out the connect tab as one scrolling column that reads everything from AppState and sends
 * taps back to it: toggle for the round button, changeMode for the route switch, and tab to open
 * the line list. ConnectButton ticks a local clock once a second while connectedSince is set, to
 * show how long the tunnel has been up. SpeedCard appears only while connected and plots the down
 * and up histories on one shared scale. The plan card and each of its lines appear only when the
 * matching Subscribe fields are set.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.RouteMode
import kotlinx.coroutines.delay

/** The connect tab: the button, timer and speeds, the active line, route mode, check-in and plan. */
@Composable
fun HomeScreen(state: AppState) {
    val p = C
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // offline adds a subtitle saying the figures shown are the last ones loaded.
        Header("连接", if (state.offline) "离线 · 显示上次的数据" else null, null)
        state.routeNotice?.let {
            T(it, fontSize = 13, color = p.ink2, modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp), p.accent).padding(14.dp))
        }
        ConnectButton(state)
        if (state.vpn == VpnState.Connected) SpeedCard(state)
        val active = state.active
        // Tapping the line row only switches state.tab to Nodes. With no active line it shows 🌐
        // and a placeholder name, and the latency appears only when shownMs is set.
        Row(
            Modifier.fillMaxWidth().glass().press { state.tab = Tab.Nodes }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(active?.let { flagOf(it.cc) } ?: "🌐", fontSize = 22)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                T(if (state.smartSelection) "智能选择" else "当前线路", fontSize = 12, color = p.ink3)
                T(active?.name ?: "暂无线路", fontSize = 15, weight = FontWeight.SemiBold, maxLines = 1)
            }
            active?.shownMs?.let { T("$it ms", fontSize = 13, color = p.good, mono = true) }
            Chevron()
        }
        Row(Modifier.fillMaxWidth().glass().padding(6.dp)) {
            // Tapping the mode already selected does nothing, so changeMode runs only on an actual
            // change.
            listOf(RouteMode.Smart to "智能分流", RouteMode.Global to "全局代理").forEach { (mode, label) ->
                val sel = state.routeMode == mode
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(if (sel) p.accent else Color.Transparent)
                        .press { if (!sel) state.changeMode(mode) }.padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) { T(label, fontSize = 14, weight = FontWeight.SemiBold, color = if (sel) p.accentInk else p.ink2) }
            }
        }
        CheckinCard(state)
        val sub = state.subscribe
        // With no Subscribe loaded there is no plan card at all; a null planName shows the
        // no-membership text instead.
        if (sub != null) {
            Column(Modifier.fillMaxWidth().glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                T(sub.planName ?: "未开通会员", fontSize = 15, weight = FontWeight.SemiBold)
                sub.expiredAt?.let { T("到期 ${Fmt.date(it)}", fontSize = 12, color = p.ink3) }
                // A transferEnable of 0 or less means no traffic cap, as in Subscribe.hasPlan, so
                // the usage line is left out. For example, 1536 used of 1 073 741 824 shows 1.5 KB
                // / 1.0 GB.
                if (sub.transferEnable > 0) T("已用 ${Fmt.bytes(sub.used.toDouble())} / ${Fmt.bytes(sub.transferEnable.toDouble())}", fontSize = 12, color = p.ink3)
            }
        }
    }
}

@Composable
private fun ConnectButton(state: AppState) {
    val p = C
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on connectedSince, the loop restarts with each new start time and ends once it becomes
    // null. It re-reads the field on each pass and sets now at once, so the first figure is
    // current.
    LaunchedEffect(state.connectedSince) { while (state.connectedSince != null) { now = System.currentTimeMillis(); delay(1000) } }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val on = state.vpn == VpnState.Connected
        // The button calls toggle in every state, Connecting included; being connected only
        // changes its tint and border.
        Box(
            Modifier.size(180.dp).glass(CircleShape, if (on) p.accent else null)
                .border(2.dp, if (on) p.accent else p.rimB, CircleShape).press { state.toggle() },
            contentAlignment = Alignment.Center,
        ) {
            T(when (state.vpn) { VpnState.Connected -> "已连接"; VpnState.Connecting -> "连接中…"; VpnState.Disconnected -> "未连接" },
                fontSize = 22, weight = FontWeight.Bold, color = if (on) p.accent else p.ink)
        }
        val since = state.connectedSince
        // The timer shows only when connected with a start time; for example, 3725 s gives
        // 1:02:05. Monospace keeps the digits from shifting width each second.
        T(
            if (on && since != null) elapsed((now - since) / 1000) else if (state.vpn == VpnState.Connecting) "正在建立安全连接" else "点击连接",
            fontSize = 14, color = p.ink3, mono = on, modifier = Modifier.padding(top = 12.dp),
        )
    }
}

/** Seconds as h:mm:ss. */
private fun elapsed(s: Long): String = "%d:%02d:%02d".format(maxOf(0, s) / 3600, maxOf(0, s) % 3600 / 60, maxOf(0, s) % 60)

@Composable
private fun SpeedCard(state: AppState) {
    val p = C
    Column(Modifier.fillMaxWidth().glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            T("↓ ${Fmt.bytes(state.downSpeed)}/s", fontSize = 14, mono = true, modifier = Modifier.weight(1f))
            T("↑ ${Fmt.bytes(state.upSpeed)}/s", fontSize = 14, mono = true, color = p.ink2)
        }
        Canvas(Modifier.fillMaxWidth().height(40.dp)) {
            // One maximum across both histories puts down and up on the same scale. When every
            // value is 0, or there are no points, it falls back to 1.0 so nothing divides by zero.
            val max = (state.downHistory + state.upHistory).maxOrNull()?.takeIf { it > 0 } ?: 1.0
            listOf(state.downHistory to p.accent, state.upHistory to p.ink3).forEach { (h, color) ->
                val step = size.width / (h.size - 1).coerceAtLeast(1)
                // y is flipped, so the maximum reaches the top edge and zero sits on the bottom;
                // each segment is a 3 px line.
                for (i in 1 until h.size) drawLine(color,
                    Offset((i - 1) * step, size.height * (1 - (h[i - 1] / max).toFloat())),
                    Offset(i * step, size.height * (1 - (h[i] / max).toFloat())), 3f)
            }
        }
    }
}
