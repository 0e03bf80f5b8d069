package cc.hk2026.glasswing.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import cc.hk2026.glasswing.MainActivity
import cc.hk2026.glasswing.R
import cc.hk2026.glasswing.core.ConfigBuilder
import cc.hk2026.glasswing.core.Xray
import cc.hk2026.glasswing.core.str
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import libXray.DialerController
import libXray.LibXray

/**
 * VPN service running the libXray core on a TUN device.
 *
 * State is exposed through a marker file and broadcasts. The tunnel heals itself:
 *   1. network callbacks: restart after switching between networks,
 *   2. periodic proxy probe: restart after repeated failures,
 *   3. line check: refetch the subscription and hot-swap the proxy outbound
 *      with the line carrying the same tag.
 */
class GlassVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val cm by lazy { getSystemService(ConnectivityManager::class.java) }

    /** Active subscription source (url + tag) used to fetch sibling nodes. */
    @Volatile private var source: Pair<String, String>? = null
    /** Config of the currently-running core, for in-place proxy swaps. */
    @Volatile private var config: String? = null

    private var probeFails = 0          // consecutive failed endpoint probes (2 → diagnose, 3 → restart)
    private var quietFails = 0          // consecutive failed quiet restarts
    private var restartsInARow = 0      // quiet restarts since the last good probe
    private var network: Network? = null
    private var watching = false
    private var since = 0L

    /**
     * Protects the core's outbound sockets so its own traffic bypasses the
     * tunnel instead of looping back into it.
     */
    private val protector = object : DialerController {
        // The core's Long fd is narrowed to the Int descriptor VpnService.protect expects.
        override fun protectFd(fd: Long): Boolean = protect(fd.toInt())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { stopTunnel(); return START_STICKY }
            ACTION_CHECK_LINE -> {
                // Not running: a line check must not bring the tunnel up, and the service is not
                // kept sticky.
                if (config == null) { stopSelf(); return START_NOT_STICKY }
                checkLine(); return START_STICKY
            }
        }
        // A sticky restart delivers a null intent, so the config last written by startTunnel is
        // reused.
        val cfg = intent?.getStringExtra(EXTRA_CONFIG)
            ?: runCatching { File(filesDir, "last_config.json").readText() }.getOrNull()
        if (cfg == null) { stopTunnel("没有可用的连接配置"); return START_NOT_STICKY }
        // Line source resolution: url and tag extras are persisted and used; a start carrying a
        // config but no line source clears it and its persisted copy; any other start, including a
        // sticky restart with a null intent, falls back to the persisted "line_source".
        source = intent?.getStringExtra(EXTRA_SUB_URL)?.let { url ->
            val tag = intent.getStringExtra(EXTRA_TAG) ?: return@let null
            url to tag
        }?.also {
            // Persisted so a start without extras can still find the line source.
            runCatching { File(filesDir, "line_source").writeText("${it.first}\n${it.second}") }
        } ?: if (intent != null && intent.hasExtra(EXTRA_CONFIG)) { File(filesDir, "line_source").delete(); null }
             else runCatching { File(filesDir, "line_source").readLines().let { it[0] to it[1] } }.getOrNull()
        startTunnel(cfg)
        return START_STICKY
    }

    /**
     * Refetches the subscription, picks the outbound with the current line's
     * tag and, if it differs from the running proxy, hot-swaps it into the
     * live config. Throttled to once per 60s.
     */
    private var lastLineCheck = 0L
    private fun checkLine() {
        val (url, tag) = source ?: return
        val cfg = config ?: return
        // Shared throttle for the periodic task, the second probe failure and ACTION_CHECK_LINE.
        // The stamp is set before fetching, so a failed fetch also waits 60s.
        if (System.currentTimeMillis() - lastLineCheck < 60_000L) return
        lastLineCheck = System.currentTimeMillis()
        worker.execute {
            val sibling = runCatching {
                val body = runBlocking { FreshSubClient.freshBody(url) }
                Xray.outbounds(body).firstOrNull { it.str("tag") == tag }
            }.getOrNull() ?: return@execute
            val upgraded = runCatching { swapProxy(cfg, JsonObject(sibling - "tag")) }.getOrNull() ?: return@execute
            main.post {
                // The tunnel was stopped, restarted or swapped during the fetch; upgraded was
                // built from a stale config, so it is dropped.
                if (config != cfg) return@post
                // Probe failures counted against the old line do not carry over to the new one.
                probeFails = 0
                startTunnel(upgraded, quiet = true)
                publish(STATE_LINES)
            }
        }
    }

    /** Rewrites the "proxy" outbound in a config JSON; routes the new server's address direct. */
    private fun swapProxy(cfg: String, proxy: JsonObject): String? {
        val root = Json.parseToJsonElement(cfg) as JsonObject
        val outbounds = root["outbounds"] as? JsonArray ?: return null
        val old = outbounds.firstOrNull { it is JsonObject && it.str("tag") == "proxy" } as? JsonObject
            ?: return null
        // Structural comparison with both tags removed; null tells checkLine there is nothing to
        // swap.
        if (JsonObject(old - "tag") == proxy) return null // same line
        val newOutbounds = JsonArray(outbounds.map {
            if (it is JsonObject && it.str("tag") == "proxy") JsonObject(proxy + ("tag" to JsonPrimitive("proxy"))) else it
        })
        // A config without routing still gets a routing object holding just the new rule.
        val routing = root["routing"] as? JsonObject ?: JsonObject(emptyMap())
        val rules = (routing["rules"] as? JsonArray)?.toMutableList() ?: mutableListOf()
        val settings = proxy["settings"] as? JsonObject
        (((settings?.get("vnext") ?: settings?.get("servers")) as? JsonArray)?.firstOrNull() as? JsonObject)
            ?.str("address")?.takeIf(String::isNotEmpty)?.let { addr ->
                val isIp = ConfigBuilder.isIp(addr)
                // The direct rule goes in after the first two existing rules, or at the end when
                // there are fewer. With 5 rules it lands at index 2; with 1 rule it lands at index
                // 1.
                rules.add(minOf(2, rules.size), JsonObject(
                    mapOf("type" to JsonPrimitive("field"),
                        (if (isIp) "ip" else "domain") to
                            JsonArray(listOf(JsonPrimitive(if (isIp) addr else "full:$addr"))),
                        "outboundTag" to JsonPrimitive("direct"))))
            }
        return JsonObject(root + ("outbounds" to newOutbounds) +
            ("routing" to JsonObject(routing + ("rules" to JsonArray(rules))))).toString()
    }

    private fun startTunnel(config: String, quiet: Boolean = false) {
        // Set before the async work so probeTask, restartTask and checkLine see the new config at
        // once.
        this.config = config
        // Drops any pending quiet restart, since this start supersedes it.
        main.removeCallbacks(restartTask)
        // Called on the calling thread, before any slow work, so the foreground notification is
        // posted promptly.
        startForegroundCompat()
        if (!quiet) publish("connecting")
        // The lock keeps a stop from tearing down while this start is establishing the tunnel.
        worker.execute { synchronized(this) {
            try {
                // Stopped, or superseded by a newer start, before this one ran: nothing is brought up.
                if (this.config != config) return@execute
                // The old core and TUN are torn down before a new interface is established.
                Xray.stop()
                tun?.close()
                val fd = Builder()
                    .setSession("TangGate")
                    .setMtu(1500)
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fdfe:dcba:9876::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer("172.19.0.2")
                    .addDisallowedApplication(packageName)  // keep the app's own traffic outside the tunnel
                    // Report the VPN as unmetered where supported.
                    .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setMetered(false) }
                    .apply { network?.let { setUnderlyingNetworks(arrayOf(it)) } }
                    .establish() ?: throw IllegalStateException("系统未授予 VPN 权限")
                tun = fd

                // Egress sockets must not re-enter the TUN — see protector KDoc.
                LibXray.registerDialerController(protector)
                // Resolve through a fixed DNS server over protected sockets; failures are ignored.
                runCatching { LibXray.setDNS(protector, "223.5.5.5:53") }

                File(filesDir, "last_config.json").writeText(config)
                Xray.run(inject(config, fd.fd))
                // Quiet restarts keep the original connect time. since is 0 only before the first
                // connect or after a stop.
                if (!quiet || since == 0L) since = System.currentTimeMillis()
                // Format "connected:<millis>", parsed by readState splitting on ':'.
                stateFile(this).writeText("connected:$since")
                publish("connected")
                main.post { quietFails = 0; startWatching() }
            } catch (e: Throwable) {
                // A quiet failure while still running is retried. quietFails is reset only by a
                // successful start, so this gives about 6 tries over 60s before stopping with an
                // error.
                if (quiet && this.config != null) main.post {
                    // Quiet restart failed — retry every 10s up to 6 times,
                    // then give up visibly.
                    if (++quietFails <= 6) restartSoon(10_000) else stopTunnel("网络中断，请重新连接")
                } else main.post { stopTunnel(e.message ?: "连接失败") }
            }
        } }
    }

    /** Quietly restarts the tunnel with the current config. */
    private val restartTask = Runnable { config?.let { startTunnel(it, quiet = true) } }
    fun restartSoon(delayMs: Long) {
        main.removeCallbacks(restartTask); main.postDelayed(restartTask, delayMs)
    }

    // ── healing: adapt to networks + detect silent drops ─────────────

    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(net: Network) {
            main.post {
                runCatching { setUnderlyingNetworks(arrayOf(net)) }
                // The first callback after registering only records the network. A restart happens
                // only on a real change.
                val prev = network
                network = net
                // Restart shortly after switching to a different network;
                // rapid repeated switches are debounced by restartSoon.
                if (prev != null && prev != net) restartSoon(1_500)
            }
        }
        override fun onLost(net: Network) {
            main.post {
                // A late loss of a network already replaced is ignored.
                if (net == network) {
                    network = null
                    runCatching { setUnderlyingNetworks(null) }
                }
            }
        }
    }
    private val probeTask = object : Runnable {
        override fun run() {
            val cfg = config ?: return
            worker.execute {
                val ok = probe(cfg)
                main.post {
                    // Returning here also skips the reschedule, which ends the probe loop.
                    if (config == null) return@post // stopped mid-probe
                    if (ok) { probeFails = 0; restartsInARow = 0 }
                    else if (hasNetwork()) {
                        // Require consecutive failures: two in a row = check
                        // the line; three in a row = restart the tunnel.
                        if (++probeFails == 2) checkLine()
                        // At 30s spacing, 3 failures mean roughly 90s of failed probes before a
                        // restart.
                        if (probeFails >= 3) {
                            probeFails = 0; restartsInARow++
                            // 3 quiet restarts with no good probe between:
                            // tell the user the line is unstable.
                            if (restartsInARow == 3) warnUnstable()
                            startTunnel(cfg, quiet = true)
                        }
                    }
                    // Rescheduled only after the probe finishes, so the period is 30s plus the
                    // probe time (up to its 6s timeout).
                    main.postDelayed(this, PROBE_EVERY_MS)
                }
            }
        }
    }
    private val lineCheckTask = object : Runnable {
        override fun run() { checkLine(); main.postDelayed(this, LINE_CHECK_EVERY_MS) }
    }
    private fun startWatching() {
        // Idempotent: repeated successful starts do not register the callback twice.
        if (watching || config == null) return
        watching = true
        runCatching { cm.registerDefaultNetworkCallback(netCallback) }
        main.postDelayed(probeTask, PROBE_EVERY_MS)
        // Periodically look for a fresher line.
        main.postDelayed(lineCheckTask, LINE_CHECK_EVERY_MS)
    }
    private fun stopWatching() {
        main.removeCallbacks(probeTask); main.removeCallbacks(lineCheckTask)
        main.removeCallbacks(restartTask)
        if (watching) runCatching { cm.unregisterNetworkCallback(netCallback) }
        // Clearing network makes the first onAvailable after re-registering count as no switch.
        watching = false; network = null
        probeFails = 0; quietFails = 0; restartsInARow = 0
    }
    private fun hasNetwork() =
        network?.let { cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) } == true

    /** Pings the live config's "proxy" outbound (without its tag) against
     *  PROBE_URL. A missing proxy or any failure → assume alive, never
     *  restart on our own error. */
    private fun probe(cfg: String): Boolean = runCatching {
        val outbounds = (Json.parseToJsonElement(cfg) as JsonObject)["outbounds"] as? JsonArray
        val probe = outbounds?.firstOrNull { it is JsonObject && it.str("tag") == "proxy" }
            ?.jsonObject ?: return@runCatching true
        Xray.ping(listOf(JsonObject(probe - "tag")), PROBE_URL, timeoutSeconds = 6)
            .firstOrNull() != null
    }.getOrDefault(true)

    private fun warnUnstable() {
        val nm = getSystemService(NotificationManager::class.java)
        // Request code 2 and notification id 2 keep this separate from the foreground
        // notification's PendingIntents (0, 1) and id 1.
        val open = PendingIntent.getActivity(this, 2,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_gate)
            .setContentTitle("当前线路连接不稳定")
            .setContentText("打开 TangGate 换一条线路试试")
            .setContentIntent(open).setAutoCancel(true).build()
        runCatching { nm.notify(2, notification) }
    }

    private fun stopTunnel(error: String? = null) {
        // Cleared first so in-flight probe, line-check and restart work sees the tunnel as stopped
        // and drops its result.
        config = null
        stopWatching()
        since = 0
        synchronized(this) {
            Xray.stop()
            runCatching { tun?.close() }
            tun = null
        }
        stateFile(this).writeText("disconnected")
        publish("disconnected", error)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() = stopTunnel()
    override fun onDestroy() {
        // Unlike stopTunnel, this neither writes the state file nor broadcasts.
        config = null
        stopWatching()
        synchronized(this) {
            Xray.stop()
            runCatching { tun?.close() }
        }
        worker.shutdown()
        super.onDestroy()
    }

    // ── config ───────────────────────────────────────────────────────

    /**
     * Copies the geo assets into filesDir if missing and adds the TUN fd and
     * the asset location to the config's env.
     */
    private fun inject(config: String, fd: Int): String {
        val dir = File(filesDir, "geo").apply { mkdirs() }
        for (name in listOf("geoip.dat", "geosite.dat")) {
            val target = File(dir, name)
            // An empty file is treated as missing, for example after an interrupted copy. A
            // non-empty file is never refreshed.
            if (!target.exists() || target.length() == 0L) {
                assets.open("geo/$name").use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
        val root = Json.parseToJsonElement(config) as JsonObject
        // Replaces any "env" object already in the config.
        return JsonObject(root + ("env" to JsonObject(mapOf(
            "xray.tun.fd" to JsonPrimitive(fd.toString()),
            "xray.location.asset" to JsonPrimitive(dir.absolutePath),
        )))).toString()
    }

    private fun publish(state: String, error: String? = null) {
        sendBroadcast(Intent(ACTION_STATE)
            .setPackage(packageName)
            .putExtra(EXTRA_STATE, state)
            .putExtra(EXTRA_ERROR, error))
    }

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "连接状态", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, GlassVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_gate)
            .setContentTitle("TangGate 已连接")
            .setContentText("流量已加密")
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "断开", stop).build())
            .setOngoing(true)
            .build()
        // From API 34 a foreground service type must be passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification)
    }

    companion object {
        const val ACTION_START = "cc.hk2026.glasswing.START"
        const val ACTION_STOP = "cc.hk2026.glasswing.STOP"
        const val ACTION_STATE = "cc.hk2026.glasswing.VPN_STATE"
        const val ACTION_CHECK_LINE = "cc.hk2026.glasswing.CHECK_LINE"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_STATE = "state"
        const val EXTRA_ERROR = "error"
        const val EXTRA_SUB_URL = "sub_url"
        const val EXTRA_TAG = "tag"
        /** Emitted after a quiet swap — UI should refetch lines. */
        const val STATE_LINES = "lines"
        private const val PROBE_URL = "https://www.gstatic.com/generate_204"
        private const val CHANNEL = "vpn"
        private const val PROBE_EVERY_MS = 30_000L
        private const val LINE_CHECK_EVERY_MS = 600_000L

        fun stateFile(ctx: android.content.Context) = File(ctx.filesDir, "vpn_state")
        /** Current marker state, e.g. ("connected", 1716…) or ("disconnected", null). */
        fun readState(ctx: android.content.Context): Pair<String, Long?> {
            // A missing file reads as "disconnected"; a missing or non-numeric time becomes null.
            val text = runCatching { stateFile(ctx).readText() }.getOrNull() ?: "disconnected"
            val parts = text.split(":")
            return parts[0] to parts.getOrNull(1)?.toLongOrNull()
        }
    }
}
