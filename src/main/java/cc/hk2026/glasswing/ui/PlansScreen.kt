/*
 * Builds the plans tab and the order and checkout calls behind it. PlansScreen keeps the chosen
 * plan, period, coupon, busy flag, pending trade number, QR text and payment methods in remembered
 * MutableStates. It hands them to PlansScreenPage to draw, and draws the method chooser and QR
 * dialogs itself. plansScreenPurchase saves an order, stores the trade number and loads the
 * methods. With exactly one method it checks out at once; with several it leaves them for the
 * chooser dialog. plansCheckout posts the trade with a method, then either fills the QR text or
 * confirms an order that needs no payment. The shared busy flag blocks overlapping orders.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.int
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The plans tab: holds the purchase state that [PlansScreenPage] edits, and the payment dialogs. */
@Composable
fun PlansScreen(state: AppState) {
    // Orders and payment checks outlive a switch of tab, so they run in the state's scope.
    val scope = state.viewModelScope
    val context = LocalContext.current
    // Starts from the plan handed over by a residential offer, if any. Later changes to
    // preferredPlanId are applied by the effect below.
    val planId = remember { mutableStateOf(state.preferredPlanId) }
    val period = remember { mutableStateOf<Period?>(null) }
    val coupon = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val pendingTrade = remember { mutableStateOf<String?>(null) }
    val qrContent = remember { mutableStateOf<String?>(null) }
    val methods = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // Plans are reloaded each time this tab enters the composition.
    LaunchedEffect(Unit) { state.refreshPlans() }
    // A residential offer hands its plan over; a new one picks that plan again.
    LaunchedEffect(state.preferredPlanId) { state.preferredPlanId?.let { planId.value = it; period.value = null } }
    // An id that is null or no longer in the list falls back to the first plan. plan is null only
    // when there are no plans.
    val plan = state.plans.firstOrNull { it.id == planId.value } ?: state.plans.firstOrNull()
    // Rebuilt on every recomposition, so the page always sees the current plan and period values.
    val page = PlansScreenPage(state, plan, period.value, scope, context, C, planId, period, coupon, busy,
        pendingTrade, qrContent, methods)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { with(page) { Content() } }
    // The chooser shows only with two or more methods, a pending trade and no QR yet. Dismissing
    // it empties methods, but the pending trade stays.
    if (methods.value.size > 1 && pendingTrade.value != null && qrContent.value == null) {
        GlassDialog(onDismiss = { methods.value = emptyList() }) {
            DialogTitle("选择支付方式")
            methods.value.forEach { (id, name) ->
                DialogButton(name, Modifier.fillMaxWidth()) {
                    scope.launch { checkoutPlan(id, state, context, pendingTrade, busy, qrContent, methods) }
                }
            }
        }
    }
    // Done closes the QR only if the confirmation cleared pendingTrade, so an unpaid order keeps
    // its QR open. Dismiss closes it and leaves the trade pending.
    qrContent.value?.let { content ->
        PaymentQrDialog(state, content,
            onDone = { scope.launch { confirmPaymentIfPending(state, pendingTrade); if (pendingTrade.value == null) qrContent.value = null } },
            onDismiss = { qrContent.value = null })
    }
}

/** The page's buy button: without a period the user is asked to choose one. */
suspend fun purchasePlan(
    plan: Plan, period: Period?, state: AppState,
    busy: MutableState<Boolean>, coupon: MutableState<String>,
    pendingTrade: MutableState<String?>, context: Context,
    qrContent: MutableState<String?>, methods: MutableState<List<Pair<Int, String>>>,
) {
    // Without a period no order is sent. The user only gets a prompt.
    if (period == null) { state.show("请先选择购买周期"); return }
    plansPurchase(plan, period, state, busy, coupon, pendingTrade, context, qrContent, methods)
}

/** Orders [plan] for [period] with the coupon, keeps the trade number and loads the payment methods. */
suspend fun plansScreenPurchase(
    plan: Plan, period: Period, state: AppState,
    busy: MutableState<Boolean>, coupon: MutableState<String>,
    pendingTrade: MutableState<String?>, context: Context,
    qrContent: MutableState<String?>, methods: MutableState<List<Pair<Int, String>>>,
) {
    // busy is set before the first suspension, so a second tap arriving during the requests
    // returns here.
    if (busy.value) return
    busy.value = true
    try {
        val order = mutableMapOf<String, Any?>("plan_id" to plan.id, "period" to period.key)
        // The coupon is trimmed and left out when empty. For example, "  SAVE10 " is sent as
        // "SAVE10", while spaces alone send no coupon_code key.
        coupon.value.trim().takeIf { it.isNotEmpty() }?.let { order["coupon_code"] = it }
        // A response with no string value counts as a failure. The exception is caught below and
        // shown as the message.
        pendingTrade.value = Api.post("user/order/save", order).str() ?: throw IllegalStateException("下单失败")
        // Entries without an integer id are dropped, and a missing name falls back to a default
        // label.
        val list = Api.get("user/order/getPaymentMethod").objects().orEmpty()
            .mapNotNull { m -> m.int("id")?.let { it to (m.str("name") ?: "支付") } }
        methods.value = list
        // Two or more methods need no action here. They stay in methods with pendingTrade set,
        // which makes the chooser dialog appear.
        when (list.size) {
            0 -> state.show("暂无可用的支付方式")
            1 -> plansCheckout(state, context, pendingTrade, busy, qrContent, methods, list[0].first)
        }
    } catch (e: Exception) {
        // Any failure, including an API error, is shown by its message, or by the default text
        // when it has none.
        state.show(e.message ?: "下单失败")
    } finally {
        busy.value = false
    }
}

/**
 * Checks the pending trade out with payment method [id]. The raw body's `data` (a pay link or QR
 * text) goes to the QR dialog; `type` -1 is an order that needs no payment, confirmed at once.
 */
suspend fun plansCheckout(
    state: AppState, context: Context, pendingTrade: MutableState<String?>,
    busy: MutableState<Boolean>, qrContent: MutableState<String?>,
    methods: MutableState<List<Pair<Int, String>>>, id: Int,
) {
    // Without a pending trade it returns before touching busy.
    val trade = pendingTrade.value ?: return
    busy.value = true
    try {
        // postBare gives the raw body, whose fields are read directly below. A body that is not an
        // object counts as a failure.
        val body = Api.postBare("user/order/checkout", mapOf("trade_no" to trade, "method" to id)) as? JsonObject
            ?: throw IllegalStateException("支付失败")
        // Only an explicit false for ok fails here. A body with no ok field goes on.
        if (body.bool("ok") == false) throw IllegalStateException(body.str("error") ?: "支付失败")
        val data = body["data"].str()
        // The type -1 check comes first, so an order that needs no payment is confirmed even if
        // data is present. Otherwise a blank data means failure.
        when {
            body.int("type") == -1 -> confirmPaymentIfPending(state, pendingTrade)
            data.isNullOrBlank() -> state.show("支付失败")
            else -> { qrContent.value = data; methods.value = emptyList() }
        }
    } catch (e: Exception) {
        state.show(e.message ?: "支付失败")
    } finally {
        busy.value = false
    }
}
