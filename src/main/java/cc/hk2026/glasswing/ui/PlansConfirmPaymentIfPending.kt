package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.str

/** Checks the pending order, if there is one, and credits the account once it
 *  is paid; otherwise tells the user that no payment has arrived yet.
 */
suspend fun confirmPaymentIfPending(state: AppState, pendingTrade: MutableState<String?>) {
    val pending = pendingTrade.value
    // A null trade skips the request. A network or parse failure also counts as unpaid, so both
    // cases show the "not received" message.
    val ok = pending != null && runCatching {
        val s = Api.get("user/order/check", mapOf("trade_no" to pending)).str()?.toIntOrNull()
        s == 1 || s == 3
    }.getOrElse { false }
    if (ok) { pendingTrade.value = null; state.show("支付成功，会员已开通"); state.refreshAccount(); state.refreshNodes() }
    else state.show("暂未收到付款，稍后可在「我的 › 订单」查看")
}
