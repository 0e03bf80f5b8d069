/*
 * STAND-IN for the Android system around the app under Robolectric (used by the start command
 * and the tests alike): it hands the intents that the app starts for GlassVpnService to that
 * service, answers the VPN consent screen, runs the main looper and reads or drives what Compose
 * shows through its semantics. No logic of the app is here.
 */
package cc.hk2026.glasswing.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import cc.hk2026.glasswing.MainActivity
import cc.hk2026.glasswing.vpn.GlassVpnService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf

class AndroidHost private constructor(private val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    /** What the user answers on the VPN consent screen. */
    var grantVpn = true
    var service: ServiceController<GlassVpnService>? = null
        private set
    private var startId = 1

    init {
        // Consent is needed until it is granted, as on a device that never ran a VPN app.
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
    }

    companion object {
        /** Launches MainActivity as the launcher would. */
        fun start(): AndroidHost {
            // Each Robolectric test has its own Application, where a device has one per process:
            // the view-model factory must not keep the last test's.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            return AndroidHost(Robolectric.buildActivity(MainActivity::class.java).setup()).also { open += it; it.pump(300) }
        }

        private val open = mutableListOf<AndroidHost>()

        /**
         * Closes every app started, as the system does when a process ends, and runs what is left on
         * the main looper, so Compose's shared frame dispatcher is idle for the next app.
         */
        fun closeAll() {
            open.forEach { h ->
                runCatching { h.controller.pause().stop().destroy() }
                h.service?.let { runCatching { it.destroy() } }
            }
            open.clear()
            repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
            // Pending preference writes land now, not in the next app's files.
            Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null)
        }
    }

    /** Lets [ms] of app time pass: the main looper, service starts and the consent screen. */
    fun pump(ms: Long = 500) {
        var left = ms
        while (left > 0) {
            deliverServiceIntents()
            answerConsent()
            // As Compose's own frame loop does; a test that ended mid-frame can't leave it waiting.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(4)
            left -= 16
        }
    }

    /** Pumps until [text] is on screen; false after [timeoutMs]. */
    fun waitFor(text: String, timeoutMs: Long = 15_000): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            if (texts().any { it == text }) return true
            pump(100)
        }
        return false
    }

    private fun deliverServiceIntents() {
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != GlassVpnService::class.java.name) continue
            val c = service ?: Robolectric.buildService(GlassVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, startId++)
            // As on a device: a service that stopped itself is gone before the next start.
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); service = null }
        }
    }

    private fun answerConsent() {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        if (started.intent.component?.packageName == "com.android.vpndialogs") {
            if (grantVpn) ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(started.intent, if (grantVpn) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
    }

    private fun roots(): List<SemanticsNode> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Every window of the app (dialogs have their own), in the order they were added.
        val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        (wm.javaClass.getMethod("getWindowViews").invoke(wm) as List<View>).forEach { walk(it) }
        return found.map { it.semanticsOwner.unmergedRootSemanticsNode }
    }

    private fun all(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        roots().forEach { walk(it) }
        return out
    }

    private fun textOf(n: SemanticsNode): String? =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** The texts now on screen, in drawing order. */
    fun texts(): List<String> = all().mapNotNull { textOf(it) }

    /** Taps the first element showing exactly [text] that can be tapped, waiting some 10 s for it. */
    fun tap(text: String) {
        repeat(100) {
            for (n in all().filter { textOf(it) == text }) {
                var c: SemanticsNode? = n
                while (c != null) {
                    c.config.getOrNull(SemanticsActions.OnClick)?.action?.let { it(); pump(300); return }
                    c = c.parent
                }
            }
            pump(100)
        }
        throw IllegalStateException("nothing to tap shows \"$text\"")
    }

    /** Types [value] into the field whose placeholder is [placeholder]. */
    fun type(placeholder: String, value: String) {
        fun find() = all().firstOrNull {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(placeholder) == true &&
                it.config.getOrNull(SemanticsActions.SetText) != null
        }
        repeat(100) { if (find() == null) pump(100) }
        val field = find() ?: throw IllegalStateException("no field \"$placeholder\"")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        pump(100)
    }
}
