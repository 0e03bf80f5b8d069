/*
 * Draws the plan purchase page: a chip row for switching plans, a perk summary and one selectable
 * row per billing period of the current plan, then a coupon field, a checkout button and a terms
 * note. The page only reads the already resolved `plan` and `chosen` values. It changes selection
 * by writing `planIdState` and `periodState`, leaving the caller to pass updated values on the
 * next composition. Checkout and payment confirmation run as coroutines on the given scope, and
 * both share the busy, trade, QR and payment-method state holders.
 */
package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Fmt
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MutableState here is owned by the caller and only written or forwarded by this class, so
 * the page keeps no state of its own between compositions.
 */
class PlansScreenPage(
    private val state: AppState,
    private val plan: Plan?,
    private val chosen: Period?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val palette: Palette,
    private val planIdState: MutableState<Int?>,
    private val periodState: MutableState<Period?>,
    private val couponState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val pendingTradeState: MutableState<String?>,
    private val qrContentState: MutableState<String?>,
    private val methodsState: MutableState<List<Pair<Int, String>>>
) {
    @Composable
    fun ColumnScope.Content() {
        Header("TangGate Pro", "一个账号，iPhone、Android 通用", null)
        // With no plans, only the header and this hint are shown, unless `plan` is non-null
        // anyway.
        if (state.plans.isEmpty()) EmptyText("暂无可购买的套餐，下拉刷新")
        // The chip row is drawn only for two or more plans, so a single plan gets no chip row.
        if (state.plans.size > 1) Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            state.plans.forEach { p ->
                val sel = plan?.id == p.id
                T(
                    p.name,
                    13,
                    FontWeight.SemiBold,
                    if (sel) palette.accentInk else palette.ink,
                    modifier = Modifier
                        .glass(RoundedCornerShape(50))
                        .then(if (sel) Modifier.background(palette.accent) else Modifier)
                        .press {
                            planIdState.value = p.id
                            // The period is cleared on a plan switch because periods and prices
                            // belong to one plan, and keeping the old one could point at a period
                            // the new plan lacks.
                            periodState.value = null
                        }
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                )
            }
        }
        if (plan != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .glass()
                    .padding(vertical = 14.dp)) {
                val tf = plan.transferGB
                // A transfer of 1000 GB or more is shown as unlimited (∞), while a missing value
                // shows "—"; e.g. 250.7 is shown as 250 because toInt drops the fraction.
                val big = tf?.let { if (it >= 1000.0) "∞" else it.toInt().toString() } ?: "—"
                Perk(
                    Modifier.weight(1f),
                    big,
                    if ((tf ?: 0.0) >= 1000.0) "不限流量" else "GB 每月流量"
                )
                // A null device or speed limit is read as no limit and shown as ∞.
                Perk(Modifier.weight(1f), plan.deviceLimit?.toString() ?: "∞", "台设备同时在线")
                Perk(Modifier.weight(1f), plan.speedLimit?.toString() ?: "∞", "Mbps 带宽")
            }
            plan.periods.forEach { p ->
                val price = plan.prices[p] ?: 0
                val sel = chosen == p
                val base = plan.prices[Period.Month]
                // The savings badge compares this period with paying the monthly price each month,
                // and is skipped without a positive monthly base or for periods of one month or
                // less.
                val saved = if (base != null && base > 0 && p.months > 1) {
                    val s = base * p.months - price
                    // Example: a monthly base of 1000 and a 12-month price of 9600 give s = 12000
                    // - 9600 = 2400 and pct = 2400 × 100 / 12000 = 20, so the badge reads 20%.
                    val pct = (s * 100.0 / (base * p.months)).toInt()
                    // A zero or negative saving means the period costs at least the monthly rate,
                    // so no badge is drawn.
                    if (pct <= 0) null else pct
                } else null
                Row(
                    Modifier
                        .fillMaxWidth()
                        .glass()
                        .then(if (sel) Modifier.border(1.5.dp, palette.accent, RoundedCornerShape(22.dp)) else Modifier)
                        .press { periodState.value = p }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The ring is drawn as a thick 6.5 dp border when selected, which makes it
                    // look filled, and as a thin 1.5 dp outline otherwise.
                    Box(
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .border(
                                if (sel) 6.5.dp else 1.5.dp,
                                if (sel) palette.accent else palette.ink3,
                                CircleShape
                            )
                    )
                    Column(Modifier
                        .weight(1f)
                        .padding(start = 14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            T(p.title, 15, FontWeight.SemiBold)
                            saved?.let {
                                T(
                                    "省 $it%",
                                    10,
                                    FontWeight.SemiBold,
                                    palette.accentInk,
                                    mono = true,
                                    modifier = Modifier
                                        .padding(start = 8.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(palette.accent)
                                        .padding(horizontal = 7.dp, vertical = 3.dp)
                                )
                            }
                        }
                        // A period with months > 0 shows its price per unit, and a period with
                        // zero months is labelled a one-time purchase.
                        T(
                            if (p.months > 0) "每${p.unit} ${Fmt.money(price, state.currency)}" else "一次性买断 ${
                                Fmt.money(price, state.currency)
                            }", 12, color = palette.ink3
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // This gives the per-month figure on the right, e.g. 9600 over 12 months
                        // is 800. A zero-month period shows its full price, which also avoids
                        // dividing by zero.
                        val monthly = if (p.months > 0) price / p.months else price
                        T(
                            Fmt.money(monthly, state.currency), 19, FontWeight.SemiBold,
                            mono = true
                        )
                        T(
                            if (p.months > 0) "/ 月" else "/ 次", 11,
                            color = palette.ink3, mono = true
                        )
                    }
                }
            }
            GlassField(couponState.value, { couponState.value = it }, "优惠码（选填）")
            // Without a chosen period the button only asks the user to pick one.
            val cta =
                if (chosen != null) "继续 · ${Fmt.money(plan.prices[chosen] ?: 0, state.currency)} / ${chosen.unit}" else "选择周期"
            PrimaryButton(cta, busy = busyState.value) {
                // The purchase is launched even when `chosen` is null, so purchasePlan gets the
                // possibly null period and the shared state holders it updates.
                scope.launch {
                    purchasePlan(
                        plan,
                        chosen,
                        state,
                        busyState,
                        couponState,
                        pendingTradeState,
                        context,
                        qrContentState,
                        methodsState
                    )
                }
            }
            // 已下单但没有可选支付方式时，提供手动刷新会员状态的入口
            if (pendingTradeState.value != null && methodsState.value.isEmpty()) {
                // The tap re-checks payment for the pending trade through confirmPaymentIfPending
                // on the page's scope.
                T(
                    "支付完成后返回 App，点这里刷新会员状态", 12, color = palette.accent,
                    modifier = Modifier
                        .press { scope.launch { confirmPaymentIfPending(state, pendingTradeState) } }
                        .padding(8.dp)
                )
            }
            // The terms note is drawn under every selected plan, whatever the order or payment
            // state.
            T(
                "购买即表示同意《使用条款》与《隐私政策》。虚拟商品开通后不支持退款，如遇问题请联系客服。",
                10,
                color = palette.ink3,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
    }
}
