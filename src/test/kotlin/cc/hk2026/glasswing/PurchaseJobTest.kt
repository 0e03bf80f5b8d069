package cc.hk2026.glasswing

import cc.hk2026.glasswing.stubs.AndroidHost
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: plans and purchase. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobTest {
    @After fun closeApps() = AndroidHost.closeAll()

    @Test fun orderStaysUnpaidUntilPaidThenOpensMembership() {
        val a = newAccount()
        val host = signedIn(a)
        host.tap("会员")
        host.sees("省 6%")
        host.sees("省 20%")
        host.tap("选择周期")
        host.sees("请先选择购买周期")
        host.tap("季付")
        host.type("优惠码（选填）", "NOPE")
        host.tap("继续 · ¥42 / 季")
        host.sees("优惠码无效")
        host.type("优惠码（选填）", "WELCOME20")
        host.tap("继续 · ¥42 / 季")
        host.tap("微信支付")
        host.sees("微信扫码支付")
        host.tap("我已完成付款")
        host.sees("暂未收到付款，稍后可在「我的 › 订单」查看")
        // The rejected coupon threw before any order was saved, so this account has exactly one
        // order. Its total is price * (100 - off) / 100, e.g. 4200 with 20 off gives 3360.
        val order = backend.orders.values.single { it.account === a }
        org.junit.Assert.assertEquals(3360, order.total)
        backend.markPaid(order.tradeNo)
        host.tap("我已完成付款")
        host.sees("支付成功，会员已开通")
        host.tap("我的")
        host.sees("基础版")
    }
}
