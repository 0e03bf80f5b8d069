/*
 * Asks the server whether the pending trade is paid. On success it clears the trade and refreshes
 * the account and nodes; otherwise it shows a not-yet-paid message.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.str

suspend fun confirmPayment(state: AppState, pendingTrade: MutableState<String?>) {
    val ok = runCatching {
        // With no pending trade, !! throws; runCatching turns that into false, so the user sees
        // the not-paid message.
        val no = pendingTrade.value!!
        // the result itself is the order status
        val s = Api.get("user/order/check", mapOf("trade_no" to no)).str()?.toIntOrNull()
        // Only status 1 or 3 counts as paid. A missing or non-numeric body gives null, and so
        // false.
        s == 1 || s == 3
    }.getOrElse { false }
    if (ok) { pendingTrade.value = null; state.show("支付成功，会员已开通"); state.refreshAccount(); state.refreshNodes() }
    else state.show("暂未收到付款，稍后可在「我的 › 订单」查看")
}
