/*
 * Holds the app's account, node list, tunnel and settings state as Compose-observable values, with
 * tokens, choices, caches and measurements persisted in one private preferences file. On creation
 * it restores the token, registers for the tunnel service's state broadcasts, shows cached data,
 * then loads remote config and runs refreshAll. refreshAll fetches account, plans, notices and
 * other data in parallel, then check-in state, then nodes. refreshNodes parses the subscription
 * into nodes and pingAll measures them; fastest and active choose the node that connect turns into
 * a config for the service. The "wantVpn" preference, set by startService and cleared by
 * disconnect, is what resumeIfDropped reads to restore the tunnel.
 */
package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.BuildConfig
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.CatalogLine
import cc.hk2026.glasswing.core.CheckinState
import cc.hk2026.glasswing.core.ConfigBuilder
import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.NodeParser
import cc.hk2026.glasswing.core.Notice
import cc.hk2026.glasswing.core.Plan
import cc.hk2026.glasswing.core.RemoteConfig
import cc.hk2026.glasswing.core.ResiOffer
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.Subscribe
import cc.hk2026.glasswing.core.UserInfo
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.long_
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.str
import cc.hk2026.glasswing.core.versionLess
import cc.hk2026.glasswing.vpn.GlassVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.UUID

class AppState(app: Application) : AndroidViewModel(app) {
    /**
     * Everything persisted lives in this file: token, settings, selection, "wantVpn", latency maps
     * and the cache.* entries, of which clearCache removes only the last.
     */
    private val prefs = app.getSharedPreferences("glasswing", Context.MODE_PRIVATE)

    // Persisted latency results, keyed by node id.
    private fun savedLatencies(key: String = "latency.v2"): Map<String, Int> = runCatching {
        (Json.parseToJsonElement(prefs.getString(key, "{}") ?: "{}") as JsonObject)
            .mapNotNull { (k, v) -> v.long_()?.let { k to it.toInt() } }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Overwrites the whole stored map; callers read it with savedLatencies, change entries and
     * write it back, e.g. {"n1" to 42} is stored as the JSON text {"n1":42}.
     */
    private fun saveLatencies(key: String, values: Map<String, Int>) {
        prefs.edit().putString(key, JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString()).apply()
    }

    // Offline cache — serve the last-known account and nodes when the network is down.
    private fun cachePut(key: String, jsonString: String) { prefs.edit().putString("cache.$key", jsonString).apply() }
    /**
     * An absent key and text that no longer parses both give null, so a damaged entry behaves like
     * an empty cache.
     */
    private fun cacheGet(key: String): JsonElement? =
        prefs.getString("cache.$key", null)?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }

    /**
     * Restores user and subscription first; nodes are rebuilt only if a body is cached, the
     * subscription has a plan and parsing yields at least one node, otherwise the current list is
     * left as it is. Saved latency and relay times are joined by node id so rows show numbers
     * before any ping.
     */
    private fun loadCache() {
        cacheGet("user")?.objOrNull?.let { user = UserInfo.from(it) }
        cacheGet("sub")?.objOrNull?.let { subscribe = Subscribe.from(it) }
        val body = prefs.getString("cache.subBody", null) ?: return
        val sub = subscribe ?: return
        if (!sub.hasPlan) return
        val servers = cacheGet("servers")?.objects() ?: emptyList()
        // A parse failure becomes an empty list, which the next check turns into an early return.
        val parsed = runCatching { NodeParser.parse(body, servers) }.getOrNull().orEmpty()
        if (parsed.isEmpty()) return
        val lat = savedLatencies()
        val relay = savedLatencies("relay.v1")
        nodes.clear()
        nodes.addAll(parsed.map { it.copy(latency = lat[it.id], relayMs = relay[it.id]) })
    }

    /**
     * Latency maps, the selected node and "wantVpn" are not touched here.
     */
    private fun clearCache() {
        prefs.edit().remove("cache.user").remove("cache.sub").remove("cache.subBody").remove("cache.servers").apply()
        offline = false
    }

    /**
     * Network errors and server faults count as an outage: status -1 or any status of 500 and up,
     * so 503 is an outage while 401 is not and goes on to handle.
     */
    private fun isOutage(e: Exception): Boolean =
        e is IOException || (e is Api.ApiError && (e.status == -1 || e.status >= 500))

    // account
    var loggedIn by mutableStateOf(false)
    var user by mutableStateOf<UserInfo?>(null)
    var subscribe by mutableStateOf<Subscribe?>(null)
    /**
     * True while a refresh failed with an outage and cached data is still shown; a successful
     * refreshAccount or clearCache resets it.
     */
    var offline by mutableStateOf(false)
    /**
     * Default symbol until refreshAccount reads one from the backend.
     */
    var currency by mutableStateOf("¥")
    // nodes
    val nodes = mutableStateListOf<Node>()
    /**
     * Persisted across launches; an id that is no longer in nodes is treated like null by active
     * and smartSelection.
     */
    var selectedNodeId by mutableStateOf(prefs.getString("selectedNode", null)) // null = smart
    var refreshingNodes by mutableStateOf(false)
    var pinging by mutableStateOf(false)
    /**
     * Set only after a subscription fetch succeeds, not when nodes come from the cache.
     */
    var nodesUpdatedAt by mutableStateOf<Long?>(null)
    /**
     * Starts at 0, so the first pingIfStale always pings.
     */
    private var lastPingAt = 0L
    // daily check-in
    var checkin by mutableStateOf<CheckinState?>(null)
    var checkingIn by mutableStateOf(false)

    // Per-install id sent with device, check-in and guest requests.
    private val deviceId: String by lazy {
        // The random fallback is held only in memory for this instance.
        val base = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()
        "and-$base"
    }
    private val deviceName: String by lazy {
        val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        // Avoids repeating the maker: manufacturer "samsung" with model "SM-X" gives "Samsung
        // SM-X", while a model that already starts with the manufacturer (ignoring case) or with
        // "Pixel" is used alone.
        if (Build.MODEL.startsWith(Build.MANUFACTURER, true) || Build.MODEL.startsWith("Pixel")) Build.MODEL else "$m ${Build.MODEL}"
    }

    var plans by mutableStateOf<List<Plan>>(emptyList())
    var notices by mutableStateOf<List<Notice>>(emptyList())
    var remote by mutableStateOf<RemoteConfig?>(null)
    var showPopup by mutableStateOf(false)
    var showUpdate by mutableStateOf<Boolean?>(null)  // null none, true forced, false optional

    // prefs
    var routeMode by mutableStateOf(if (prefs.getString("routeMode", "smart") == "global") RouteMode.Global else RouteMode.Smart)
    var autoConnect by mutableStateOf(prefs.getBoolean("autoConnect", false))
    /**
     * One of 0, 1 or 2, stepped by cycleAppearance.
     */
    var appearance by mutableStateOf(prefs.getInt("appearance", 1))
    var tab by mutableStateOf(Tab.Home)
    var overlay by mutableStateOf<Overlay?>(null)
    var toast by mutableStateOf<String?>(null)

    // tunnel
    var vpn by mutableStateOf(VpnState.Disconnected)
    var connectedSince by mutableStateOf<Long?>(null)
    /**
     * Non-null while the consent intent from VpnService.prepare waits for an answer; onVpnConsent
     * clears it.
     */
    var needsVpnConsent by mutableStateOf<Intent?>(null)

    // speed stats
    var downSpeed by mutableStateOf(0.0)
    var upSpeed by mutableStateOf(0.0)
    /**
     * Always 32 samples, oldest first, one appended per second by statsLoop.
     */
    var downHistory by mutableStateOf(List(32) { 0.0 })
    var upHistory by mutableStateOf(List(32) { 0.0 })

    private var toastJob: Job? = null
    /**
     * Config and tag kept across the consent request and used by onVpnConsent.
     */
    private var pendingConfig: String? = null
    private var pendingTag: String? = null

    var routeNotice by mutableStateOf<String?>(null)

    /**
     * Maps the service's state broadcasts onto vpn and connectedSince; any unknown or missing
     * state counts as disconnected.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) {
            when (i.getStringExtra(GlassVpnService.EXTRA_STATE)) {
                "connecting" -> vpn = VpnState.Connecting
                "connected" -> {
                    vpn = VpnState.Connected
                    // The second value of readState is the start time saved by the service; if
                    // none is saved, now is used.
                    connectedSince = GlassVpnService.readState(ctx).second ?: System.currentTimeMillis()
                }
                // Only asks for a fresh node list; the return skips the error check below, so an
                // error extra on this broadcast is never shown.
                GlassVpnService.STATE_LINES -> { viewModelScope.launch { refreshNodes() }; return }
                else -> { vpn = VpnState.Disconnected; connectedSince = null }
            }
            // Any error extra sent with a state change becomes a toast.
            i.getStringExtra(GlassVpnService.EXTRA_ERROR)?.let { show(it) }
        }
    }

    // residential lines
    var catalog by mutableStateOf<List<CatalogLine>>(emptyList())
    var resiOffer by mutableStateOf<ResiOffer?>(null)
    var resiMine by mutableStateOf<String?>(null)
    var resiWaiting by mutableStateOf(false)
    // Plan to preselect after asking for a residential line.
    var preferredPlanId by mutableStateOf<Int?>(null)

    /**
     * The token must be on Api before any request below; the receiver is registered before
     * syncVpnState so changes after the sync still arrive.
     */
    init {
        Api.token = prefs.getString("auth", null)
        loggedIn = Api.token != null
        ContextCompat.registerReceiver(app, receiver, IntentFilter(GlassVpnService.ACTION_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        syncVpnState()
        // Show cached account and nodes until the network answers.
        if (loggedIn) loadCache()
        // Runs for the whole life of the view model; viewModelScope cancels it on clear.
        viewModelScope.launch { statsLoop() }
        // Reconnect if the user wanted the tunnel up but it is down.
        viewModelScope.launch { delay(600); if (loggedIn) resumeIfDropped() }
        // Auto-connect waits until remote config and refreshAll finish, so it uses the fresh node
        // list and route mode.
        viewModelScope.launch {
            loadRemoteConfig()
            if (loggedIn) refreshAll()
            if (loggedIn && autoConnect && vpn == VpnState.Disconnected && nodes.isNotEmpty()) connect()
        }
    }

    /**
     * Unregisters the receiver that init registered on the application context.
     */
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
    }

    /**
     * A failed request or a non-object reply leaves remote as it was and shows no prompt.
     */
    suspend fun loadRemoteConfig() {
        val cfg = runCatching { RemoteConfig.from(Api.get("app/config") as JsonObject) }.getOrNull() ?: return
        remote = cfg
        // The server default applies only until changeMode has stored a choice.
        if (!prefs.contains("routeMode") && cfg.defaultRouteMode == "global") routeMode = RouteMode.Global
        val android = cfg.android
        if (android != null) {
            val latest = android.latest
            if (latest != null && versionLess(BuildConfig.VERSION_NAME, latest)) {
                // Forced when the installed version is below min, e.g. installed 1.2, latest 1.4,
                // min 1.3 gives true; with no min it is always optional.
                val forced = android.min?.let { versionLess(BuildConfig.VERSION_NAME, it) } ?: false
                // A forced prompt ignores a skipped version; an optional one is hidden when the
                // user skipped exactly this latest version.
                if (forced || prefs.getString("skippedVersion", null) != latest) showUpdate = forced
            }
        }
        // Each popupId is shown once, until dismissPopup records it.
        if (cfg.popupEnabled && prefs.getString("seenPopup", null) != cfg.popupId) showPopup = true
    }
    fun dismissPopup() { prefs.edit().putString("seenPopup", remote?.popupId).apply(); showPopup = false }
    fun skipUpdate() { prefs.edit().putString("skippedVersion", remote?.android?.latest).apply(); showUpdate = null }

    /**
     * Starts seven fetches at once in viewModelScope, so they keep running even if the caller is
     * cancelled, and waits for all. Check-in and nodes come afterwards because refreshNodes needs
     * the subscribe value that refreshAccount sets.
     */
    suspend fun refreshAll() {
        val accountJob = viewModelScope.async { refreshAccount() }
        val plansJob = viewModelScope.async { refreshPlans() }
        val noticesJob = viewModelScope.async {
            notices = runCatching {
                // A reply that is not an array fails at !! and, like any error, leaves an empty
                // list; a missing or non-numeric id becomes 0.
                Api.get("user/notice/fetch").objects()!!.map {
                    Notice(it.str("id")?.toIntOrNull() ?: 0, it.str("title").orEmpty(), it.str("content").orEmpty(),
                        it.str("created_at")?.toLongOrNull())
                }
            }.getOrDefault(emptyList())
        }
        // report this install (errors ignored)
        val deviceJob = viewModelScope.async {
            // Reports this install only while logged in; the result and any error are discarded.
            if (loggedIn) {
                runCatching {
                    Api.post("app/device", mapOf("device_id" to deviceId, "device_name" to deviceName,
                        "platform" to "android", "os" to "Android ${Build.VERSION.RELEASE}",
                        "app_version" to BuildConfig.VERSION_NAME))
                }
            }
        }
        val catalogJob = viewModelScope.async { refreshCatalog() }
        val residentialJob = viewModelScope.async { refreshResidential() }
        val routeNoticeJob = viewModelScope.async { refreshRouteNotice() }
        accountJob.await()
        plansJob.await()
        noticesJob.await()
        deviceJob.await()
        catalogJob.await()
        residentialJob.await()
        routeNoticeJob.await()
        refreshCheckin()
        refreshNodes()
    }

    suspend fun refreshRouteNotice() {
        // A failed request keeps the previous notice; a missing or blank message clears it.
        if (!loggedIn) { routeNotice = null; return }
        val obj = runCatching { Api.get("app/route") as? JsonObject }.getOrNull() ?: return
        routeNotice = obj.str("message")?.takeIf { it.isNotBlank() }
    }

    /** Refresh today's check-in state from the backend. */
    suspend fun refreshCheckin() {
        // Cleared when the feature is off, remote never loaded or the user is logged out.
        if (remote?.checkinEnabled != true || !loggedIn) { checkin = null; return }
        // Any failure also clears the state, so no stale check-in is shown.
        checkin = runCatching {
            CheckinState.from(Api.get("app/checkin", mapOf("device_id" to deviceId)) as JsonObject)
        }.getOrNull()
    }

    /** Claim today's free check-in, then reload the account and the node list. */
    suspend fun doCheckin() {
        // Guards the button while the request runs; the finally block resets it on both paths.
        checkingIn = true
        try {
            val resp = Api.post("app/checkin", mapOf("device_id" to deviceId)) as JsonObject
            checkin = CheckinState.from(resp)
            // Falls back to 60 minutes if the reply carries no minutes.
            show("签到成功，免费体验 ${checkin?.minutes ?: 60} 分钟")
            // Reloads the account and nodes so the newly granted access and its lines appear
            // without a manual refresh.
            refreshAccount()
            refreshNodes()
        } catch (e: Exception) {
            // Refresh state so the button reflects it.
            show(e.message ?: "签到失败")
            // Reloads check-in state after a failure, e.g. when the server says today's check-in
            // is already used.
            refreshCheckin()
        } finally {
            checkingIn = false
        }
    }

    /**
     * Both requests must succeed before either value is stored, keeping user and subscribe from
     * the same moment; raw JSON is cached for loadCache. The currency lookup is best effort, and a
     * failure keeps the old symbol. On error an outage with known subscription sets offline,
     * anything else goes to handle.
     */
    suspend fun refreshAccount() {
        try {
            val i = Api.get("user/info") as JsonObject
            val s = Api.get("user/getSubscribe") as JsonObject
            user = UserInfo.from(i); subscribe = Subscribe.from(s)
            cachePut("user", i.toString()); cachePut("sub", s.toString())
            offline = false
            runCatching { (Api.get("user/comm/config") as? JsonObject)?.str("currency_symbol") }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { currency = it }
        } catch (e: Exception) {
            // Outage → serve cache instead of logging out; a real auth failure logs out.
            if (isOutage(e) && subscribe != null) offline = true else handle(e)
        }
    }

    suspend fun refreshCatalog() {
        // A failed fetch keeps both catalog and offer; a reply without "lines" keeps the old
        // catalog.
        val root = runCatching { Api.get("app/lines") as? JsonObject }.getOrNull() ?: return
        root["lines"]?.objects()?.let { lines ->
            catalog = lines.map { line ->
                CatalogLine(
                    line.str("name").orEmpty(),
                    (line["tags"] as? JsonArray)?.mapNotNull { it.str() } ?: emptyList()
                )
            }
        }
        // Always replaced, becoming null when the reply has no "residential" object.
        resiOffer = (root["residential"] as? JsonObject)?.let { ResiOffer.from(it) }
    }

    /** Catalog lines with no matching node in the current list. */
    val lockedLines: List<CatalogLine>
        get() {
            // A catalog line counts as available when some node has the same cc and a name equal
            // to its displayName, compared as "cc|name" keys.
            val ready = nodes.mapTo(HashSet()) { "${it.cc}|${it.name}" }
            return catalog.filter { "${it.cc}|${it.displayName}" !in ready }
        }

    /**
     * No-op when logged out or the request fails. Since this and refreshCatalog both set resiOffer
     * and run together in refreshAll, the one finishing last decides the offer.
     */
    suspend fun refreshResidential() {
        if (!loggedIn) return
        val root = runCatching { Api.get("app/resi") as? JsonObject }.getOrNull() ?: return
        // Null when the reply has no "mine" object.
        resiMine = root.obj("mine")?.str("country_name")
        resiWaiting = root.bool("waiting") == true
        (root["offer"] as? JsonObject)?.let { resiOffer = ResiOffer.from(it) }
    }

    /** Record the wanted residential country and switch to the plan list. */
    suspend fun startResidential(country: String): Boolean = try {
        // On any failure the message is shown, the tab stays and false is returned;
        // preferredPlanId may be null when no offer is loaded.
        Api.post("app/resi/prefer", mapOf("country" to country))
        preferredPlanId = resiOffer?.planId
        tab = Tab.Plans
        true
    } catch (e: Exception) {
        show(e.message ?: "暂时无法开通"); false
    }

    suspend fun refreshPlans() {
        try {
            // A non-array reply fails at !! and is handled like a failed request.
            plans = Api.get("user/plan/fetch").objects()!!.map { Plan.from(it) }
        } catch (e: Exception) {
            if (isOutage(e) && subscribe != null) offline = true else handle(e)
        }
    }

    suspend fun refreshNodes() {
        val url = subscribe?.subscribeUrl
        // Without a subscription URL or an active plan the list is emptied, which also leaves
        // active null.
        if (url == null || subscribe?.hasPlan != true) { nodes.clear(); return }
        refreshingNodes = true
        try {
            // A failed subscription fetch jumps to the catch with the existing list unchanged.
            val text = Api.subscription(url)
            // The server list is optional.
            val servers = runCatching { Api.get("user/server/fetch") }.getOrNull()
            val feed = servers?.objects() ?: emptyList()
            val list = withContext(Dispatchers.Default) { NodeParser.parse(text, feed) }
            // Only a non-empty parse replaces the cache, so an empty reply never erases the last
            // good list.
            if (list.isNotEmpty()) {
                cachePut("subBody", text)
                if (servers != null) cachePut("servers", servers.toString())
            }
            // Carry over measurements for nodes still present, else use the saved ones.
            val carried = nodes.associateBy { it.id }
            val cachedLatency = savedLatencies()
            val cachedRelay = savedLatencies("relay.v1")
            nodes.clear()
            nodes.addAll(list.map {
                val old = carried[it.id]
                it.copy(
                    latency = old?.latency ?: cachedLatency[it.id],
                    relayMs = old?.relayMs ?: cachedRelay[it.id],
                    chainFailed = old?.chainFailed ?: false,
                )
            })
            nodesUpdatedAt = System.currentTimeMillis()
            // If the selected node is gone, follow its tag to the renamed row.
            selectedNodeId?.takeIf { saved -> nodes.none { it.id == saved } }
                ?.let { tagOf(it) }
                ?.let { tag -> nodes.firstOrNull { tagOf(it.id) == tag } }
                ?.let {
                    selectedNodeId = it.id
                    prefs.edit().putString("selectedNode", it.id).apply()
                }
            // Asks the running service to check its line against the new list; a failed start is
            // ignored.
            if (vpn == VpnState.Connected) {
                runCatching {
                    val ctx = getApplication<Application>()
                    ctx.startService(Intent(ctx, GlassVpnService::class.java)
                        .setAction(GlassVpnService.ACTION_CHECK_LINE))
                }
            }
            pingAll()
        } catch (e: Exception) {
            // On an outage with rows still shown, the list is kept, marked offline and pinged
            // again.
            if (isOutage(e) && nodes.isNotEmpty()) { offline = true; pingAll() } else handle(e)
        } finally {
            refreshingNodes = false
        }
    }

    /** Measures relay times, then node latencies, and flags nodes that gave no answer. */
    suspend fun pingAll() {
        // The pinging flag keeps a second call from starting while one runs.
        if (nodes.isEmpty() || pinging) return
        pinging = true
        // Probes use a copy because nodes may be replaced while they run; results are applied only
        // where index and id still match.
        val snapshot = nodes.toList()
        measureRelays(snapshot)
        val results = withContext(Dispatchers.IO) {
            // Probes run one after another with a 3000 ms timeout each, so ten unreachable nodes
            // can take about 30 seconds.
            snapshot.map { node ->
                runCatching {
                    Socket().use { s ->
                        val t = System.nanoTime()
                        s.connect(InetSocketAddress(node.host, node.port), 3000)
                        // Elapsed milliseconds are floored at 1, so a 0.4 ms connect reads 1
                        // rather than 0, which keeps null as the only no-answer value.
                        maxOf(1, ((System.nanoTime() - t) / 1_000_000L).toInt())
                    }
                }.getOrNull()
            }
        }
        val store = savedLatencies().toMutableMap()
        results.forEachIndexed { i, latency ->
            if (i < nodes.size && nodes[i].id == snapshot[i].id) {
                nodes[i] = nodes[i].copy(latency = latency)
                val id = snapshot[i].id
                // A node that failed loses its saved value, so an old latency is not restored on
                // the next launch.
                if (latency != null) store[id] = latency else store.remove(id)
            }
        }
        // Once any node answered, the ones that did not are flagged.
        val anyMeasured = nodes.any { it.latency != null }
        for (i in nodes.indices) {
            // Applies to every row; if nothing answered, as when the device is offline, no row is
            // flagged.
            nodes[i] = nodes[i].copy(chainFailed = anyMeasured && nodes[i].latency == null)
        }
        saveLatencies("latency.v2", store)
        lastPingAt = System.currentTimeMillis()
        pinging = false
    }

    // TCP connect time to "host:port" in ms, or null on failure.
    internal fun relayTime(endpoint: String): Int? = runCatching {
        // The port is taken after the last colon and brackets are trimmed, so "[2001:db8::1]:443"
        // gives host "2001:db8::1" and port 443; a non-numeric port throws and yields null.
        val host = endpoint.substringBeforeLast(':').trim('[', ']')
        val port = endpoint.substringAfterLast(':').toInt()
        Socket().use { s ->
            val t = System.nanoTime()
            s.connect(InetSocketAddress(host, port), 3000)
            maxOf(1, ((System.nanoTime() - t) / 1_000_000L).toInt())
        }
    }.getOrNull()

    private suspend fun measureRelays(snapshot: List<Node>) {
        val cache = savedLatencies("relay.v1").toMutableMap()
        // coroutineScope waits for every relay probe before the cache is saved; nodes that share
        // an endpoint are measured once (MeasureRelays.kt).
        coroutineScope { measureRelays(snapshot, this@AppState, cache) }
        // Written once, after every probe in the scope has returned.
        saveLatencies("relay.v1", cache)
    }

    suspend fun pingIfStale() {
        // Pings only when more than 60 seconds have passed since the last completed pingAll.
        if (System.currentTimeMillis() - lastPingAt > 60_000) pingAll()
    }

    // tunnel actions

    fun toggle() = when (vpn) { VpnState.Disconnected -> connect(); else -> disconnect() }

    /**
     * With a plan, builds a config from the active node, the route mode and every node host, then
     * either starts the service or stashes the config and exposes the consent intent. Without a
     * plan it hints at check-in when one is available, otherwise it opens the plans tab.
     */
    fun connect() {
        val sub = subscribe
        if (sub != null && sub.hasPlan) {
            val active = active
            if (active == null) {
                show("暂无可用线路，请下拉刷新")
                return
            }
            val config = ConfigBuilder.build(active, routeMode, nodes.map { it.host })
            val consent = VpnService.prepare(getApplication<Application>())
            if (consent != null) { pendingConfig = config; pendingTag = tagOf(active.id); needsVpnConsent = consent; return }
            startService(config, tagOf(active.id))
            return
        }
        if (checkin?.canCheckin == true)
            show("今天还没签到，签到即可免费体验 ${checkin?.minutes ?: 60} 分钟")
        else { show("还没有可用套餐，先去「会员」开通"); tab = Tab.Plans }
    }

    /**
     * Denial, or an answer with nothing pending, shows the consent message instead of starting.
     */
    fun onVpnConsent(granted: Boolean) {
        needsVpnConsent = null
        val cfg = pendingConfig; pendingConfig = null
        if (granted && cfg != null) startService(cfg, pendingTag) else show("需要允许建立 VPN 连接才能使用")
    }

    /**
     * An id without '|' is returned whole.
     */
    private fun tagOf(nodeId: String) = nodeId.substringBeforeLast('|')

    /**
     * Sets "wantVpn" so resumeIfDropped restores the tunnel later, and marks Connecting until the
     * service broadcasts its real state. The subscription URL and tag are sent only when both are
     * known.
     */
    private fun startService(config: String, tag: String?) {
        val ctx = getApplication<Application>()
        prefs.edit().putBoolean("wantVpn", true).apply()
        vpn = VpnState.Connecting
        val intent = Intent(ctx, GlassVpnService::class.java)
            .setAction(GlassVpnService.ACTION_START).putExtra(GlassVpnService.EXTRA_CONFIG, config)
        // Lets the service re-resolve the active line from the subscription.
        subscribe?.let { s ->
            val url = s.subscribeUrl
            if (url != null && tag != null) intent.putExtra(GlassVpnService.EXTRA_SUB_URL, url).putExtra(GlassVpnService.EXTRA_TAG, tag)
        }
        ContextCompat.startForegroundService(ctx, intent)
    }

    fun disconnect() {
        val ctx = getApplication<Application>()
        // Clearing "wantVpn" stops resumeIfDropped from restarting the tunnel; vpn itself changes
        // only when the service broadcasts.
        prefs.edit().putBoolean("wantVpn", false).apply()
        ctx.startService(Intent(ctx, GlassVpnService::class.java)
            .setAction(GlassVpnService.ACTION_STOP))
    }

    /** Reconnects when the user left the tunnel on but it is down. */
    private fun resumeIfDropped() {
        if (!prefs.getBoolean("wantVpn", false)) return
        if (vpn != VpnState.Disconnected) return
        // A non-null intent means consent would have to be asked again, so no silent reconnect is
        // tried.
        if (VpnService.prepare(getApplication<Application>()) != null) return   // consent gone
        val sub = subscribe ?: return
        // Runs shortly after creation, usually on cached nodes, before refreshAll finishes.
        if (!sub.hasPlan || nodes.isEmpty()) return
        connect()
    }

    fun select(id: String?) {
        selectedNodeId = id
        prefs.edit().putString("selectedNode", id).apply()
        // The toast names the active node, or says smart selection when id is null; nothing is
        // shown if there are no nodes.
        active?.let { show("已切换到 ${if (id == null) "智能选择" else it.name}") }
        reconnectIfNeeded()
    }

    fun changeMode(m: RouteMode) {
        routeMode = m
        prefs.edit().putString("routeMode", if (m == RouteMode.Global) "global" else "smart").apply()
        reconnectIfNeeded()
    }

    fun setAuto(v: Boolean) { autoConnect = v; prefs.edit().putBoolean("autoConnect", v).apply() }
    /**
     * Steps 0, 1, 2 and back to 0.
     */
    fun cycleAppearance() { appearance = (appearance + 1) % 3; prefs.edit().putInt("appearance", appearance).apply() }

    private fun reconnectIfNeeded() {
        if (vpn == VpnState.Disconnected) return
        // Runs while Connecting or Connected; after 800 ms connect rebuilds the config from the
        // current selection and route mode.
        viewModelScope.launch { disconnect(); delay(800); connect() }
    }

    // auth

    private fun saveToken(auth: String?) {
        Api.token = auth
        prefs.edit().putString("auth", auth).apply()
        // A null token both clears the stored value and marks the user logged out.
        loggedIn = auth != null
    }

    suspend fun login(email: String, password: String): Boolean = authCall {
        Api.post("passport/auth/login", mapOf("email" to email, "password" to password))
    }

    suspend fun register(email: String, password: String, code: String, invite: String): Boolean = authCall {
        Api.post("passport/auth/register", mapOf("email" to email, "password" to password,
            "email_code" to code, "invite_code" to invite))
    }

    /**
     * A failing block shows its message and returns false; on success the token is saved and a
     * full refresh completes before true is returned.
     */
    private suspend fun authCall(block: suspend () -> JsonElement): Boolean = try {
        val data = block()
        saveToken(data.objOrNull?.str("auth_data"))
        refreshAll(); true
    } catch (e: Exception) { show(e.message ?: "登录失败"); false }

    /** One-tap sign-in with an account the backend keeps for this install. */
    suspend fun guestLogin(): Boolean =
        authCall { Api.post("app/guest", mapOf("device_id" to deviceId)) }
            .also { if (it) show("已用游客身份登录") }

    /** Guest accounts are recognised by their email domain, which remote config can override. */
    val isGuest: Boolean
        get() = (user?.email?.lowercase(Locale.ROOT) ?: "").endsWith("@${remote?.guestDomain ?: "guest.app.example"}")

    suspend fun sendCode(email: String): Boolean {
        return try {
            Api.post("passport/comm/sendEmailVerify", mapOf("email" to email))
            show("验证码已发送"); true
        } catch (e: Exception) { show(e.message ?: "发送失败"); false }
    }

    /**
     * Disconnects first so "wantVpn" is cleared, then drops the token and cache; only the fields
     * listed here are reset.
     */
    fun logout() {
        disconnect(); saveToken(null); clearCache()
        user = null; subscribe = null; nodes.clear(); plans = emptyList(); notices = emptyList()
        tab = Tab.Home
    }

    suspend fun deleteAccount() {
        try {
            // Logs out only after the server confirms; a failure keeps the session.
            Api.post("app/account/delete")
            logout(); show("账号已删除")
        } catch (e: Exception) { show(e.message ?: "删除失败") }
    }

    /**
     * Reads the number before the first '|' after an optional "Bearer " prefix, e.g. "Bearer 12|x"
     * gives 12; anything non-numeric gives null.
     */
    val currentSessionId: Int?
        get() = Api.token?.removePrefix("Bearer ")?.substringBefore("|")?.toIntOrNull()

    // helpers

    private fun handle(e: Exception) {
        // Only an unauthorized error while logged in clears the token; every other error is just
        // shown.
        if (e is Api.ApiError && e.unauthorized && loggedIn) {
            saveToken(null); show("登录已过期，请重新登录")
        } else show(e.message ?: "出错了")
    }

    fun show(msg: String) {
        toast = msg
        toastJob?.cancel()
        // Each call cancels the older timer, so a new message always stays its full 2.4 seconds.
        toastJob = viewModelScope.launch { delay(2400); toast = null }
    }

    /** Adopts the state saved by the service when a VPN network is really up. */
    fun syncVpnState() {
        val (label, since) = GlassVpnService.readState(getApplication<Application>())
        // The saved "connected" label is trusted only while some network has VPN transport;
        // otherwise the state resets unless a start is in progress.
        if (label == "connected" && isVpnUp()) {
            vpn = VpnState.Connected; connectedSince = since
        } else if (vpn != VpnState.Connecting) {
            vpn = VpnState.Disconnected; connectedSince = null
        }
    }

    /** True if any network has VPN transport. */
    private fun isVpnUp(): Boolean {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
    }

    /**
     * Lowest TCP latency first, then lowest relay time among rows not flagged chainFailed, then
     * the first row; null only when there are no nodes. Latencies [null, 80, 40] pick the third
     * row.
     */
    val fastest: Node?
        get() = nodes.filter { it.latency != null }.minByOrNull { it.latency!! }
            ?: nodes.filter { it.relayMs != null && !it.chainFailed }.minByOrNull { it.relayMs!! }
            ?: nodes.firstOrNull()
    // A saved node that vanished falls back to smart selection.
    val active: Node? get() = nodes.firstOrNull { it.id == selectedNodeId } ?: fastest
    /**
     * Matches the fallback in active: true for null or for an id not in the list.
     */
    val smartSelection: Boolean
        get() {
            val sid = selectedNodeId
            return sid == null || nodes.none { it.id == sid }
        }

    /**
     * Samples this app's byte counters each second while connected and turns the differences into
     * bytes per second.
     */
    private suspend fun statsLoop() {
        val uid = android.os.Process.myUid()
        var lastRx = 0L; var lastTx = 0L; var lastTime = 0L
        while (true) {
            delay(1000)
            // The lastTime check resets speeds and histories once per disconnect rather than every
            // second.
            if (vpn != VpnState.Connected) { if (lastTime != 0L) {
                downSpeed = 0.0; upSpeed = 0.0; downHistory = List(32) { 0.0 }; upHistory = List(32) { 0.0 }; lastTime = 0
            }; continue }
            val rx = TrafficStats.getUidRxBytes(uid); val tx = TrafficStats.getUidTxBytes(uid)
            val now = System.currentTimeMillis()
            // The first sample after connecting only sets the baseline.
            if (lastTime != 0L) {
                val dt = maxOf((now - lastTime).toDouble() / 1000.0, 0.2)
                // The interval is floored at 0.2 s and a counter that went backwards counts as 0;
                // 500,000 new bytes over 1.0 s gives 500000.0.
                downSpeed = maxOf(0L, rx - lastRx) / dt
                upSpeed = maxOf(0L, tx - lastTx) / dt
                downHistory = (downHistory + downSpeed).takeLast(32)
                upHistory = (upHistory + upSpeed).takeLast(32)
            }
            lastRx = rx; lastTx = tx; lastTime = now
        }
    }
}
