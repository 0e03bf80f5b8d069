/*
 * Builds the lines tab from AppState. A header offers a latency button and a refresh button. Below
 * it come the smart selection card and the nodes grouped by region. Locked catalog lines link to
 * the plans tab, and a residential card comes last. Refreshes, pings and the residential start all
 * launch in the state's viewModelScope rather than in a composition scope. Selection is a pair:
 * smartSelection, and a node id given to select. select(null) chooses smart mode. NodeRow borders
 * a node only when smart mode is off and its id matches.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Node
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** The lines tab: smart selection, the lines by region, the locked catalog lines and the residential card. */
@Composable
fun NodesScreen(state: AppState) {
    val p = C
    // A latency round must finish even when the tab changes, or its pinging flag would stay set.
    val scope = state.viewModelScope
    // The effect's key is Unit, so a latency round is requested once each time the tab enters the
    // composition. pingIfStale decides whether a round is due.
    LaunchedEffect(Unit) { scope.launch { state.pingIfStale() } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // nodesUpdatedAt holds epoch milliseconds, formatted as hours and minutes in the device's
        // default time zone. A null timestamp leaves the subtitle out.
        Header("线路", state.nodesUpdatedAt?.let { "更新于 " + SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(it)) }, {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NodesPingButton(state, scope)
                // While refreshingNodes is set the label changes, and presses are ignored, so a
                // second refresh cannot start over the first.
                T(if (state.refreshingNodes) "刷新中" else "刷新", 13, FontWeight.SemiBold,
                    modifier = Modifier.glass(RoundedCornerShape(50))
                        .press { if (!state.refreshingNodes) scope.launch { state.refreshNodes() } }
                        .padding(horizontal = 14.dp, vertical = 8.dp))
            }
        })
        if (state.nodes.isEmpty()) {
            // The empty message depends on whether the subscription has a plan. A null
            // subscription counts as no plan.
            EmptyText(if (state.subscribe?.hasPlan == true) "暂无线路，点刷新重试" else "开通会员或签到后即可使用线路")
        } else {
            // This card gets the accent border only in smart mode. Pressing it calls select(null),
            // which is how smart mode is chosen.
            Row(
                Modifier.fillMaxWidth().glass()
                    .then(if (state.smartSelection) Modifier.border(1.5.dp, p.accent, RoundedCornerShape(22.dp)) else Modifier)
                    .press { state.select(null) }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T("⚡", fontSize = 20)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    T("智能选择", fontSize = 15, weight = FontWeight.SemiBold)
                    // The name of the current fastest node is appended only when fastest is
                    // non-null.
                    T("自动使用延迟最低的线路" + (state.fastest?.let { " · ${it.name}" } ?: ""), fontSize = 12, color = p.ink3, maxLines = 1)
                }
            }
        }
        // groupBy keeps regions in the order they first appear and keeps node order within each
        // region. With nodes HK, JP, HK, the result is an HK section holding both HK nodes, then
        // JP.
        state.nodes.groupBy { it.region }.forEach { (region, list) ->
            T(region, fontSize = 13, weight = FontWeight.SemiBold, color = p.ink3, modifier = Modifier.padding(top = 6.dp))
            list.forEach { NodeRow(state, it) }
        }
        val locked = state.lockedLines
        if (locked.isNotEmpty()) {
            T("开通会员后可用", fontSize = 13, weight = FontWeight.SemiBold, color = p.ink3, modifier = Modifier.padding(top = 6.dp))
            locked.forEach { line ->
                Row(Modifier.fillMaxWidth().glass().press { state.tab = Tab.Plans }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    T(flagOf(line.cc), fontSize = 20)
                    T(line.displayName, fontSize = 15, color = p.ink2, modifier = Modifier.weight(1f).padding(start = 12.dp), maxLines = 1)
                    T("🔒", fontSize = 14)
                }
            }
        }
        ResidentialCard(state)
    }
}

@Composable
private fun NodeRow(state: AppState, node: Node) {
    val p = C
    // Smart mode overrides any stored selectedNodeId, so at most one card on the page carries the
    // accent border.
    val sel = !state.smartSelection && state.selectedNodeId == node.id
    Row(
        Modifier.fillMaxWidth().glass()
            .then(if (sel) Modifier.border(1.5.dp, p.accent, RoundedCornerShape(22.dp)) else Modifier)
            .press { state.select(node.id) }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T(flagOf(node.cc), fontSize = 20)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            T(node.name, fontSize = 15, weight = FontWeight.SemiBold, maxLines = 1)
            // Each part is dropped when null. A rate of 2 gives "2x", and a node with neither part
            // shows no second line.
            val info = listOfNotNull(node.lineType(state.remote?.lineTypes.orEmpty()), node.rate?.let { "${it}x" })
            if (info.isNotEmpty()) T(info.joinToString(" · "), fontSize = 12, color = p.ink3)
        }
        // A measured value always wins over chainFailed. Under 200 ms it uses the good color, so
        // 150 is good and 200 is ink2. With no value, a failed chain gets the timeout label in the
        // bad color, and anything else gets a dash.
        val ms = node.shownMs
        T(
            when { ms != null -> "$ms ms"; node.chainFailed -> "超时"; else -> "—" }, fontSize = 13, mono = true,
            color = when { ms == null -> if (node.chainFailed) p.bad else p.ink3; ms < 200 -> p.good; else -> p.ink2 },
        )
    }
}

/** The residential line offer: the country chosen, waiting, or a country to choose. */
@Composable
private fun ResidentialCard(state: AppState) {
    val p = C
    val offer = state.resiOffer
    val mine = state.resiMine
    // The card is skipped entirely when there is neither an offer nor a chosen country.
    if (offer == null && mine == null) return
    val scope = state.viewModelScope
    // open expands the country list, and busy marks a start in progress. Both are passed to
    // runResidentialStart so it can reset them.
    val open = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(22.dp), p.accent).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T(offer?.title ?: "住宅线路", fontSize = 15, weight = FontWeight.SemiBold)
        offer?.note?.let { T(it, fontSize = 12, color = p.ink3) }
        when {
            mine != null -> T("已选择：$mine", fontSize = 13, color = p.accent)
            state.resiWaiting -> T("正在为你准备住宅线路，开通后会出现在列表里", fontSize = 13, color = p.ink2)
            offer != null && !open.value -> T("选择国家", fontSize = 14, weight = FontWeight.SemiBold, color = p.accent,
                modifier = Modifier.press { open.value = true }.padding(vertical = 4.dp))
            offer != null -> offer.countries.forEach { (code, name) ->
                T("${flagOf(code)}  $name", fontSize = 14, color = if (busy.value) p.ink3 else p.ink,
                    modifier = Modifier.fillMaxWidth()
                        .press { if (!busy.value) scope.launch { runResidentialStart(state, code, busy, open) } }
                        .padding(vertical = 8.dp))
            }
        }
    }
}
