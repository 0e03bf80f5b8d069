/*
 * Declares the app's tabs, its VPN connection states and the panels that can cover the tabs.
 * OverlayHost draws the notices panel while AppState.overlay is non-null. It slides the panel up
 * from the bottom, and the back button or the close label sets the overlay to null. flagOf turns a
 * country code into a flag emoji for the line lists.
 */
package cc.hk2026.glasswing.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Fmt

enum class Tab { Home, Nodes, Plans, Me }

enum class VpnState { Disconnected, Connecting, Connected }

/** Panels drawn over the tabs. */
enum class Overlay { Notices }

/** Draws [AppState.overlay] over the tabs; closing it sets the overlay to null. */
@Composable
fun OverlayHost(state: AppState) {
    // The offset lambda returns the full height, so the panel enters from just below the screen
    // and leaves the same way.
    AnimatedVisibility(state.overlay != null, enter = slideInVertically { it } + fadeIn(), exit = slideOutVertically { it } + fadeOut()) {
        // The handler exists only while the panel is composed, so back closes the panel before it
        // can leave the screen behind.
        BackHandler { state.overlay = null }
        // The opaque screen background and status bar padding keep the tabs from showing through
        // or under the panel.
        Column(
            Modifier.fillMaxSize().background(C.screen).statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Header("公告", "${state.notices.size} 条", {
                T("关闭", fontSize = 14, weight = FontWeight.SemiBold, color = C.accent,
                    modifier = Modifier.press { state.overlay = null }.padding(8.dp))
            })
            if (state.notices.isEmpty()) EmptyText("暂无公告")
            // Notice with no createdAt shows title and content only.
            state.notices.forEach { n ->
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    T(n.title, fontSize = 16, weight = FontWeight.SemiBold)
                    n.createdAt?.let { T(Fmt.date(it), fontSize = 12, color = C.ink3, mono = true) }
                    T(n.content, fontSize = 14, color = C.ink2)
                }
            }
        }
    }
}

/** The flag emoji of a two-letter country code; a globe for "··" and anything else. */
internal fun flagOf(cc: String): String =
    if (cc.length == 2 && cc.all { it in 'A'..'Z' }) cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    else "🌐"
