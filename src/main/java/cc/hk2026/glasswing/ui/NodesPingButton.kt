/*
 * Draws a rounded glass pill. Its label and its press handler both read state.pinging, so the text
 * changes while a run is active and taps during a run do nothing.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Chip that pings every node, unless a ping run is already going on. */
@Composable
fun NodesPingButton(state: AppState, scope: CoroutineScope) {
    // pingAll is launched in the caller's scope rather than one tied to this composition.
    T(if (state.pinging) "⚡ 测速中" else "⚡ 测速", 13, FontWeight.SemiBold,
        modifier = Modifier.glass(RoundedCornerShape(50))
            .press { if (!state.pinging) scope.launch { state.pingAll() } }
            .padding(horizontal = 14.dp, vertical = 8.dp))
}
