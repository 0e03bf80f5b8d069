package cc.hk2026.glasswing.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.Plan

/** Buys [plan] for [period] through the plans screen's purchase flow. */
suspend fun plansPurchase(
    plan: Plan, period: Period, state: AppState,
    busy: MutableState<Boolean>, coupon: MutableState<String>,
    pendingTrade: MutableState<String?>, context: Context,
    qrContent: MutableState<String?>, methods: MutableState<List<Pair<Int, String>>>,
) = plansScreenPurchase(plan, period, state, busy, coupon, pendingTrade, context, qrContent, methods)
