package cc.hk2026.glasswing

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import cc.hk2026.glasswing.stubs.AndroidHost
import cc.hk2026.glasswing.stubs.Backend
import cc.hk2026.glasswing.stubs.SharedBackend
import java.util.concurrent.atomic.AtomicInteger
import cc.hk2026.glasswing.ui.AppState
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

val backend: Backend get() = SharedBackend.backend
private val serial = AtomicInteger()

/** A new account on the backend stand-in; with [plan], one paid order of that plan (test code only). */
fun newAccount(plan: Int? = null): Backend.Account {
    val a = backend.newAccount("user${serial.incrementAndGet()}-${System.nanoTime()}@mail.test", "secret123")
    if (plan != null) {
        val order = Backend.Order("t${System.nanoTime()}", a, plan, "month_price", 1500)
        backend.orders[order.tradeNo] = order
        backend.markPaid(order.tradeNo)
    }
    return a
}

/** Launches the app as newly installed: its preferences and files are cleared first. */
fun freshStart(): AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("glasswing", Context.MODE_PRIVATE).edit().clear().commit()
    app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
    return AndroidHost.start()
}

/** Launches the app and signs [a] in through the sign-in screen. */
fun signedIn(a: Backend.Account): AndroidHost {
    val host = freshStart()
    host.type("邮箱", a.email)
    host.type("密码", a.password)
    host.tap("登录")
    host.sees("我的")
    return host
}

fun AndroidHost.sees(text: String, timeoutMs: Long = 15_000) = assertTrue("\"$text\" not in ${texts()} remote=${state().remote != null} in=${state().loggedIn} toast=${state().toast}", waitFor(text, timeoutMs))

fun AndroidHost.state(): AppState = ViewModelProvider(activity as ComponentActivity)[AppState::class.java]
fun AndroidHost.prefs(): SharedPreferences = activity.getSharedPreferences("glasswing", Context.MODE_PRIVATE)

/** Pumps until [check] holds; fails with [what] after [timeoutMs]. */
fun AndroidHost.until(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!check()) {
        assertTrue("timed out: $what", System.nanoTime() < end)
        pump(100)
    }
}

/** Runs [block] with the backend's app config changed by [edit], then restores it. */
fun withConfig(edit: (JsonObject) -> JsonObject, block: () -> Unit) {
    val saved = backend.config
    backend.config = edit(saved)
    try { block() } finally { backend.config = saved }
}

fun JsonObject.with(key: String, value: Any?): JsonObject = JsonObject(this + (key to Backend.json(value)))
