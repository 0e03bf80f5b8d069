package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Marks the card busy while residential mode starts and closes it on success.
internal suspend fun CoroutineScope.runResidentialStart(
    state: AppState,
    cc: String,
    busy: MutableState<Boolean>,
    open: MutableState<Boolean>,
) {
    // Set before suspending, so busy covers the whole start call.
    busy.value = true
    val ok = state.startResidential(cc)
    // On a false result the card stays open.
    if (ok) open.value = false
    busy.value = false
}
