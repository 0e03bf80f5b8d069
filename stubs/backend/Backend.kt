/*
 * STAND-IN for the backend (the panel API under /api/v1/ and the subscription URL), which can't be
 * had here. A small working server with real state in memory: accounts, tokens, e-mail codes,
 * guests, check-ins and trials, plans, orders, devices, residential preferences. Its data comes
 * from backend-data.json beside it. Orders stay unpaid (status 0): no payment provider stands
 * behind it, and only test code may call markPaid. Lines of the subscription point at 127.0.0.1:
 * one port that accepts connections and one that refuses them.
 */
package cc.hk2026.glasswing.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Backend(port: Int = 0) : AutoCloseable {
    class Account(val id: Int, var email: String, var password: String, val subToken: String) {
        var planId: Int? = null
        var expiredAt: Long? = null
        var transferGB: Long = 0
        var upload = 0L
        var download = 0L
        val checkinDays = mutableSetOf<Long>()
        var trialUntil: Long? = null
        val devices = mutableSetOf<String>()
        var resiCountry: String? = null
    }
    class Order(val tradeNo: String, val account: Account, val planId: Int, val period: String, val total: Int) {
        @Volatile var status = 0
    }
    class HttpError(val code: Int, message: String) : Exception(message)

    val data: JsonObject = Json.parseToJsonElement(
        Backend::class.java.getResourceAsStream("/backend-data.json")!!.bufferedReader(Charsets.UTF_8).readText()).jsonObject
    private val random = SecureRandom()
    private var nextId = 1
    val accounts = ConcurrentHashMap<Int, Account>()
    val tokens = ConcurrentHashMap<String, Account>()
    /** While true every call answers 503, as a backend that is down. */
    @Volatile var down = false
    /** E-mail codes "mailed" by sendEmailVerify, by address; printed on the console too. */
    val codes = ConcurrentHashMap<String, String>()
    private val guests = ConcurrentHashMap<String, Account>()
    val orders = ConcurrentHashMap<String, Order>()
    /** The subscription's lines; tests may change one to see the app swap it. */
    val lines: MutableList<JsonObject> = data["lines"]!!.jsonArray.map { it.jsonObject }.toMutableList()
    @Volatile var config: JsonObject = data["config"]!!.jsonObject

    /** A port where a line answers (connections are accepted and closed). */
    private val liveLine = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /** A port where nothing listens. */
    val deadPort: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    init {
        data["accounts"]!!.jsonArray.forEach { a ->
            newAccount(a.jsonObject.str("email")!!, a.jsonObject.str("password")!!)
        }
        Thread { while (!liveLine.isClosed) runCatching { liveLine.accept().close() } }.apply { isDaemon = true }.start()
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
        server.start()
    }

    override fun close() {
        server.stop(0)
        liveLine.close()
    }

    /** Marks an order paid and opens the plan it bought: for tests only (no payment provider here). */
    fun markPaid(tradeNo: String) {
        val o = orders[tradeNo] ?: return
        o.status = 1
        openPlan(o.account, o.planId, months(o.period))
    }

    private fun now() = System.currentTimeMillis() / 1000
    private fun day() = now() / 86_400
    private fun months(period: String) = when (period) {
        "month_price" -> 1; "quarter_price" -> 3; "half_year_price" -> 6; "year_price" -> 12
        "two_year_price" -> 24; "three_year_price" -> 36; else -> 0
    }

    private fun plan(id: Int?) = data["plans"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.int("id") == id }

    private fun openPlan(a: Account, planId: Int, months: Int) {
        val start = maxOf(now(), a.expiredAt?.takeIf { a.planId == planId } ?: 0)
        a.planId = planId
        a.expiredAt = if (months == 0) null else start + months * 30L * 86_400
        a.transferGB = plan(planId)?.int("transfer_enable")?.toLong() ?: 0
        a.trialUntil = null
    }

    fun newAccount(email: String, password: String): Account {
        val a = Account(nextId++, email, password, hex(16))
        accounts[a.id] = a
        return a
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun login(a: Account): JsonObject {
        val token = "${a.id}|${hex(20)}"
        tokens[token] = a
        return obj("auth_data" to token)
    }

    // ── HTTP ──

    private fun handle(ex: HttpExchange) {
        try {
            if (down) throw HttpError(503, "服务暂时不可用")
            val path = ex.requestURI.path.removePrefix("/api/v1/")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }
                ?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
            if (path == "client/subscribe") return send(ex, 200, subscription(query["token"]), "application/json")
            if (path.startsWith("/pay/")) return send(ex, 200, "pay ${path.substringAfterLast('/')}", "text/plain")
            val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            if (path == "user/order/checkout") return send(ex, 200, checkout(need(user), body).toString(), "application/json")
            val data = route(ex.requestMethod, path, query, body, user)
            send(ex, 200, obj("ok" to true, "data" to data).toString(), "application/json")
        } catch (e: HttpError) {
            send(ex, e.code, obj("ok" to false, "error" to e.message).toString(), "application/json")
        } catch (e: Exception) {
            send(ex, 500, obj("ok" to false, "error" to (e.message ?: "服务器错误")).toString(), "application/json")
        }
    }

    private fun send(ex: HttpExchange, code: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun need(user: Account?): Account = user ?: throw HttpError(401, "未登录或登录已过期")

    private fun route(method: String, path: String, q: Map<String, String>, b: JsonObject, user: Account?): Any? = when ("$method $path") {
        "GET app/config" -> config
        "POST passport/comm/sendEmailVerify" -> {
            val email = b.str("email")?.trim().orEmpty()
            if (!email.contains('@')) throw HttpError(400, "邮箱格式不正确")
            val code = (100000 + random.nextInt(900000)).toString()
            codes[email] = code
            println("[backend] e-mail code for $email: $code")
            true
        }
        "POST passport/auth/register" -> {
            val email = b.str("email")?.trim().orEmpty()
            if (accounts.values.any { it.email.equals(email, true) }) throw HttpError(400, "该邮箱已注册")
            if (codes[email] == null || codes[email] != b.str("email_code")) throw HttpError(400, "验证码错误")
            if (b.str("password").orEmpty().length < 8) throw HttpError(400, "密码至少 8 位")
            codes.remove(email)
            login(newAccount(email, b.str("password")!!))
        }
        "POST passport/auth/login" -> {
            val a = accounts.values.firstOrNull { it.email.equals(b.str("email")?.trim(), true) }
            if (a == null || a.password != b.str("password")) throw HttpError(400, "邮箱或密码错误")
            login(a)
        }
        "POST app/guest" -> {
            if (config["guest"]?.jsonObject?.get("enabled")?.jsonPrimitive?.booleanOrNull == false) throw HttpError(403, "暂不开放游客登录")
            val device = b.str("device_id") ?: throw HttpError(400, "缺少设备标识")
            val domain = config["guest"]?.jsonObject?.str("domain") ?: "guest.service.example"
            login(guests.getOrPut(device) { newAccount("${device.take(24)}@$domain", hex(12)) })
        }
        else -> userRoute(method, path, q, b, need(user))
    }

    private fun userRoute(method: String, path: String, q: Map<String, String>, b: JsonObject, a: Account): Any? = when ("$method $path") {
        "GET user/info" -> obj("email" to a.email, "balance" to 0, "created_at" to now())
        "GET user/getSubscribe" -> obj(
            "plan_id" to a.planId, "plan" to plan(a.planId)?.let { obj("id" to it.int("id"), "name" to it.str("name")) },
            "expired_at" to a.expiredAt, "u" to a.upload, "d" to a.download,
            "transfer_enable" to a.transferGB * 1_073_741_824L, "email" to a.email,
            "subscribe_url" to "$base/api/v1/client/subscribe?token=${a.subToken}",
        )
        "GET user/comm/config" -> obj("currency_symbol" to data.str("currency_symbol"))
        "GET user/notice/fetch" -> data["notices"]
        "GET user/plan/fetch" -> data["plans"]
        "GET user/server/fetch" -> JsonArray(lines.map { obj("name" to it.str("name"), "tags" to it["tags"], "rate" to it.str("rate")) })
        "POST app/device" -> { a.devices += b.str("device_id") ?: throw HttpError(400, "缺少设备标识"); true }
        "GET app/route" -> obj("message" to data.str("route_notice"))
        "GET app/lines" -> obj("lines" to data["catalog"], "residential" to data["residential"])
        "GET app/resi" -> {
            val offer = data["residential"]!!.jsonObject
            val bought = a.planId == offer.int("plan_id") && (a.expiredAt ?: Long.MAX_VALUE) > now()
            val name = offer["countries"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.str("code") == a.resiCountry }?.str("name")
            obj("mine" to if (bought && name != null) obj("country_name" to name) else null,
                "waiting" to (a.resiCountry != null && !bought), "offer" to offer)
        }
        "POST app/resi/prefer" -> {
            val code = b.str("country")
            if (data["residential"]!!.jsonObject["countries"]!!.jsonArray.none { it.jsonObject.str("code") == code })
                throw HttpError(400, "暂不支持该国家")
            a.resiCountry = code; true
        }
        "GET app/checkin" -> checkinState(a)
        "POST app/checkin" -> {
            val state = checkinState(a)
            if (state.bool("can_checkin") != true) throw HttpError(400, state.str("reason") ?: "今天已签到")
            val minutes = data["checkin"]!!.jsonObject.int("minutes")!!
            a.checkinDays += day()
            a.planId = data.int("trial_plan_id")
            a.expiredAt = now() + minutes * 60L
            a.trialUntil = a.expiredAt
            a.transferGB = plan(a.planId)?.int("transfer_enable")?.toLong() ?: 0
            checkinState(a)
        }
        "POST user/order/save" -> {
            val plan = plan(b.int("plan_id")) ?: throw HttpError(400, "套餐不存在")
            val period = b.str("period").orEmpty()
            val price = plan[period]?.jsonPrimitive?.intOrNull ?: throw HttpError(400, "该套餐没有这个周期")
            val off = b.str("coupon_code")?.let { data["coupons"]!!.jsonObject.int(it) ?: throw HttpError(400, "优惠码无效") } ?: 0
            val order = Order(System.currentTimeMillis().toString() + (1000 + random.nextInt(9000)), a, plan.int("id")!!, period, price * (100 - off) / 100)
            orders[order.tradeNo] = order
            order.tradeNo
        }
        "GET user/order/getPaymentMethod" -> JsonArray(data["payment_methods"]!!.jsonArray.map { m ->
            obj("id" to m.jsonObject.int("id"), "name" to m.jsonObject.str("name")) })
        "GET user/order/check" -> (orders[q["trade_no"]]?.takeIf { it.account === a } ?: throw HttpError(404, "订单不存在")).status
        "POST app/account/delete" -> {
            accounts.remove(a.id)
            tokens.values.removeIf { it === a }
            guests.values.removeIf { it === a }
            true
        }
        else -> throw HttpError(404, "接口不存在: $path")
    }

    private fun checkinState(a: Account): JsonObject {
        val c = data["checkin"]!!.jsonObject
        val maxDays = c.int("max_days")!!
        val trial = a.trialUntil?.takeIf { it > now() }
        val paid = a.planId != null && a.trialUntil == null && (a.expiredAt ?: Long.MAX_VALUE) > now()
        val reason = when {
            paid -> "已开通会员"
            day() in a.checkinDays -> "今天已签到，明天再来"
            a.checkinDays.size >= maxDays -> "免费体验次数已用完"
            else -> null
        }
        return obj("eligible" to (!paid && (a.checkinDays.size < maxDays || trial != null)), "can_checkin" to (reason == null),
            "active_until" to trial, "minutes" to c.int("minutes"), "reason" to reason,
            "days_used" to a.checkinDays.size, "max_days" to maxDays)
    }

    private fun checkout(a: Account, b: JsonObject): JsonObject {
        val order = orders[b.str("trade_no")]?.takeIf { it.account === a } ?: throw HttpError(404, "订单不存在")
        val method = data["payment_methods"]!!.jsonArray.map { it.jsonObject }.firstOrNull { it.int("id") == b.int("method") }
            ?: throw HttpError(400, "支付方式不存在")
        if (order.total == 0) { markPaid(order.tradeNo); return obj("type" to -1, "data" to true) }
        val data = when (method.str("kind")) {
            "wechat" -> "weixin://wxpay/bizpayurl?pr=${order.tradeNo}"
            else -> "$base/pay/alipay/${order.tradeNo}"
        }
        return obj("type" to 0, "data" to data)
    }

    /** The subscription: an Xray JSON config whose outbounds are the lines, for an account with a plan. */
    private fun subscription(token: String?): String {
        val a = accounts.values.firstOrNull { it.subToken == token } ?: throw HttpError(403, "订阅无效")
        if (a.planId == null || (a.expiredAt ?: Long.MAX_VALUE) <= now()) throw HttpError(403, "没有可用套餐")
        val outbounds = lines.map { l ->
            val port = when (l.str("port")) { "live" -> liveLine.localPort; "dead" -> deadPort; else -> l.int("port") ?: 0 }
            val host = l.str("address") ?: "127.0.0.1"
            val user = obj("id" to "${a.subToken.take(8)}-0000-4000-8000-000000000000", "password" to a.subToken)
            val settings = when (l.str("protocol")) {
                "vless", "vmess" -> obj("vnext" to listOf(obj("address" to host, "port" to port, "users" to listOf(user))))
                else -> obj("servers" to listOf(obj("address" to host, "port" to port, "password" to a.subToken)))
            }
            obj("tag" to l.str("name"), "protocol" to l.str("protocol"), "settings" to settings)
        }
        return obj("outbounds" to outbounds + obj("tag" to "direct", "protocol" to "freedom")).toString()
    }

    companion object {
        fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })
        fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map { json(it) })
            else -> JsonPrimitive(v.toString())
        }
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.toIntOrNull() }
        private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

        /** Runs the stand-in on its own: port from -Dbackend.port (0 = any free port). */
        @JvmStatic fun main(args: Array<String>) {
            val b = Backend(System.getProperty("backend.port", "0").toInt())
            println("backend stand-in on ${b.base}")
            Thread.currentThread().join()
        }
    }
}
