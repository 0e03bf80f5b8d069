/*
 * Exercises the VPN tunnel two ways: through the app's connect button, and by starting
 * GlassVpnService directly with intents. started fetches the subscription, builds the config and
 * waits for the service's broadcast state. Later steps swap a backend line, fire notification
 * actions, restart the service with a null intent or block its worker, then watch the broadcasts,
 * LibXray.running and notifications. Backend lines a test changes are put back in finally, since
 * the backend is shared.
 */
package cc.hk2026.glasswing

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.ConfigBuilder
import cc.hk2026.glasswing.core.NodeParser
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.stubs.Backend
import cc.hk2026.glasswing.vpn.GlassVpnService
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import cc.hk2026.glasswing.stubs.AndroidHost
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 12 and 14: connect and disconnect from the app, and the service's own jobs. */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
    @After fun closeApps() = AndroidHost.closeAll()

    @Test fun connectAfterConsentThenDisconnect() {
        val host = signedIn(newAccount(plan = 1))
        host.until("lines") { host.state().nodes.isNotEmpty() }
        host.tap("未连接")
        host.sees("已连接")
        assertTrue(LibXray.running!!.contains("\"tag\":\"proxy\""))
        // The timer shows hours, minutes and seconds, e.g. 0:00:05.
        host.until("timer") { host.texts().any { it.matches(Regex("""\d+:\d\d:\d\d""")) } }
        host.tap("已连接")
        host.sees("未连接")
        assertNull(LibXray.running)
    }

    @Test fun refusedConsentShowsToast() {
        val host = signedIn(newAccount(plan = 1))
        host.until("lines") { host.state().nodes.isNotEmpty() }
        // Makes the host refuse the VPN consent prompt on the next connect.
        host.grantVpn = false
        host.tap("未连接")
        host.sees("需要允许建立 VPN 连接才能使用")
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each broadcast state with its error text appended. A state that carries an error therefore
     * never equals a bare name in awaitState.
     */
    private val states = mutableListOf<String>()

    /** The service started with the subscription's line [name], as AppState starts it. */
    private fun started(a: Backend.Account, name: String): ServiceController<GlassVpnService> {
        // Collects every ACTION_STATE broadcast the service sends into states.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { states += i.getStringExtra("state")!! + (i.getStringExtra("error") ?: "") }
        }, IntentFilter(GlassVpnService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED)
        // The same clean slate as freshStart, but without launching the app.
        app.getSharedPreferences("glasswing", Context.MODE_PRIVATE).edit().clear().commit()
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        val url = "${backend.base}/api/v1/client/subscribe?token=${a.subToken}"
        // Fetches the account's subscription straight from the backend and parses it into nodes.
        // All their hosts go into the config.
        val nodes = NodeParser.parse(runBlocking { Api.subscription(url) }, emptyList())
        val node = nodes.first { it.name == name }
        val intent = Intent(app, GlassVpnService::class.java).setAction(GlassVpnService.ACTION_START)
            .putExtra("config", ConfigBuilder.build(node, RouteMode.Smart, nodes.map { it.host }))
            .putExtra("sub_url", url).putExtra("tag", node.id.substringBeforeLast('|'))
        val c = Robolectric.buildService(GlassVpnService::class.java, intent).create().startCommand(0, 1)
        awaitState("connected")
        return c
    }

    private fun awaitState(s: String) {
        // A deadline of 10 s, given in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000
        while (s !in states) {
            assertTrue("no \"$s\" in $states", System.nanoTime() < end)
            Thread.sleep(20)
            // Receivers run on the main looper, which only advances here when idled, so each poll
            // idles it.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun lineCheckHotSwapsNotificationStopsAndStickyRestart() {
        val a = newAccount(plan = 1)
        val c = started(a, "香港 IPLC 01")
        assertTrue(GlassVpnService.readState(app).first == "connected")
        val note = shadowOf(c.get()).lastForegroundNotification
        // The first action of the foreground notification is expected to be the disconnect button
        // replayed further down.
        assertEquals("断开", note.actions[0].title)

        val saved = backend.lines[0]
        // Points the first line at localhost on the backend. The service's line check is expected
        // to pick up the change and run the new address.
        backend.lines[0] = JsonObject(saved + ("address" to JsonPrimitive("localhost")))
        try {
            c.withIntent(Intent(GlassVpnService.ACTION_CHECK_LINE)).startCommand(0, 2)
            awaitState("lines")
            val end = System.nanoTime() + 5_000_000_000
            // Polls up to 5 s for the running config to name localhost. A timeout here surfaces in
            // the asserts below.
            while (LibXray.running?.contains("localhost") != true && System.nanoTime() < end) Thread.sleep(20)
        } finally { backend.lines[0] = saved }
        val rules = Json.parseToJsonElement(LibXray.running!!).jsonObject["routing"]!!.jsonObject["rules"]!!.jsonArray
        // The third routing rule is expected to match the new line's host by full domain.
        assertEquals("[\"full:localhost\"]", rules[2].jsonObject["domain"].toString())

        // Replays the intent saved in the notification action's PendingIntent, as a tap on the
        // action would send it.
        c.withIntent(shadowOf(note.actions[0].actionIntent).savedIntent).startCommand(0, 3)
        awaitState("disconnected")
        assertNull(LibXray.running)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)

        states.clear()
        // A fresh service given a null intent, as on a sticky restart. states was cleared first so
        // the earlier "connected" does not count.
        Robolectric.buildService(GlassVpnService::class.java).create().get().onStartCommand(null, 0, 4)
        awaitState("connected")
        // Running is expected exactly when last_config.json has content, since the restart can
        // only use a config saved there.
        assertEquals(File(app.filesDir, "last_config.json").readText().length > 0, LibXray.running != null)
    }

    @Test fun configOnlyStartForgetsTheLineSourceAcrossStickyRestart() {
        val c = started(newAccount(plan = 1), "香港 IPLC 01")
        states.clear()
        // An intent with only a config, and no sub_url or tag, so the service has no subscription
        // to check lines against.
        c.withIntent(Intent().putExtra("config", File(app.filesDir, "last_config.json").readText())).startCommand(0, 2)
        awaitState("connected")
        states.clear()
        val s = Robolectric.buildService(GlassVpnService::class.java).create().get()
        s.onStartCommand(null, 0, 3)
        awaitState("connected")
        val saved = backend.lines[0]
        backend.lines[0] = JsonObject(saved + ("address" to JsonPrimitive("localhost")))
        try {
            s.onStartCommand(Intent(GlassVpnService.ACTION_CHECK_LINE), 0, 4)
            // Gives a possible line check about 2 s (40 × 50 ms) to run and broadcast before
            // asserting that none did.
            repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        } finally { backend.lines[0] = saved }
        assertFalse("lines" in states)
    }

    @Test fun disconnectWhileEstablishingLeavesTheTunnelDown() {
        val c = started(newAccount(plan = 1), "日本 02")
        // Reads the service's private worker executor by reflection, so a blocking task can be
        // queued on it.
        val worker = GlassVpnService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(c.get()) as ExecutorService
        val gate = CountDownLatch(1)
        // Holds the worker until gate opens, so the config start below is still queued when the
        // stop arrives.
        worker.execute { gate.await() }
        c.withIntent(Intent().putExtra("config", File(app.filesDir, "last_config.json").readText())).startCommand(0, 2)
        c.withIntent(Intent(GlassVpnService.ACTION_STOP)).startCommand(0, 3)
        gate.countDown()
        // Waits for an empty task submitted after the others, then idles the main looper so the
        // final state is delivered.
        worker.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("disconnected", GlassVpnService.readState(app).first)
        assertNull(LibXray.running)
    }

    @Test fun failingProbesRestartQuietlyThenWarnUnstable() {
        val c = started(newAccount(plan = 1), "美国 03")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Marks the active network as having internet and tells every registered callback it is
        // available, so the service sees a usable network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        val nm = app.getSystemService(NotificationManager::class.java)
        repeat(20) {
            // return@repeat only skips the rest of this pass. Once notification 2 exists, the
            // remaining passes do nothing.
            if (shadowOf(nm).getNotification(2) != null) return@repeat
            // Advances the main looper's clock 31 s to fire delayed work, then sleeps for
            // background work and idles again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Up to 20 rounds, about 620 s of looper time, must end with notification 2 posted.
        assertNotNull(shadowOf(nm).getNotification(2))
        assertEquals("当前线路连接不稳定", shadowOf(nm).getNotification(2).extras.getString("android.title"))
        // Destroys the service started for this test.
        c.destroy()
    }
}
