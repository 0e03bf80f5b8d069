/*
 * Forwards a plan id and the checkout screen's shared state holders to plansCheckout.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkoutPlan(
    id: Int, state: AppState, context: Context, pendingTrade: MutableState<String?>,
    busy: MutableState<Boolean>, qrContent: MutableState<String?>,
    methods: MutableState<List<Pair<Int, String>>>,
) {
    // plansCheckout takes the same values in a different order, with id last.
    plansCheckout(state, context, pendingTrade, busy, qrContent, methods, id)
}
