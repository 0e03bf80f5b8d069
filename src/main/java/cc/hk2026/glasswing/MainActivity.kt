/*
 * Builds the app's Compose root, which picks light or dark theme and layers a shared animated
 * background, the logged-in tab screens with a bottom tab bar (or the auth screen), an overlay
 * host and a top toast, with pending dialogs above them all. All UI reads and writes one AppState,
 * which also receives the outcome of the system VPN consent screen, a resync on every resume, and
 * changes of tab and dialog state. Status and navigation bar icon colours are set after each
 * recomposition to suit the chosen theme. Dialogs shows at most one window: the remote
 * announcement takes priority, and the update prompt appears only when no announcement is showing.
 */
package cc.hk2026.glasswing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import cc.hk2026.glasswing.ui.AppState
import cc.hk2026.glasswing.ui.Aurora
import cc.hk2026.glasswing.ui.AuthScreen
import cc.hk2026.glasswing.ui.C
import cc.hk2026.glasswing.ui.DialogButton
import cc.hk2026.glasswing.ui.DialogText
import cc.hk2026.glasswing.ui.DialogTitle
import cc.hk2026.glasswing.ui.GlassDialog
import cc.hk2026.glasswing.ui.GlassTheme
import cc.hk2026.glasswing.ui.HomeScreen
import cc.hk2026.glasswing.ui.MeScreen
import cc.hk2026.glasswing.ui.NodesScreen
import cc.hk2026.glasswing.ui.OverlayHost
import cc.hk2026.glasswing.ui.PlansScreen
import cc.hk2026.glasswing.ui.T
import cc.hk2026.glasswing.ui.Tab
import cc.hk2026.glasswing.ui.VpnState
import cc.hk2026.glasswing.ui.glass
import cc.hk2026.glasswing.ui.press
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps one AppState across configuration changes, so Root gets the same state
     * after rotation.
     */
    private val state: AppState by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { Root(state) }
    }
}

@Composable
fun Root(state: AppState) {
    // appearance 1 forces dark, 2 forces light, and any other value follows the system setting.
    val dark = when (state.appearance) { 1 -> true; 2 -> false; else -> isSystemInDarkTheme() }
    // remember keeps one HazeState across recompositions, so the background registered as the haze
    // source and GlassTheme share the same instance.
    val haze = remember { HazeState() }

    // VPN servis onayı: sistem diyaloğunu aç, sonucu AppState'e ilet.
    val vpnConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { state.onVpnConsent(it.resultCode == Activity.RESULT_OK) }
    // Bildirim izni (33+); sonuç yok sayılır.
    val notifPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Keyed on needsVpnConsent, so the consent screen launches each time that value changes to a
    // non-null intent; a null value launches nothing, and an unchanged value does not relaunch.
    LaunchedEffect(state.needsVpnConsent) {
        state.needsVpnConsent?.let { vpnConsent.launch(it) }
    }
    // Keyed on Unit, so the notification permission request runs once when Root enters
    // composition, and only on API 33 and above, where POST_NOTIFICATIONS exists.
    LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
    // Foreground'a dönünce VPN durumunu eşitle.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { state.syncVpnState() }

    // Sistem çubuğu simgelerini temaya göre ayarla.
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the bar icon colours follow the
    // dark flag whenever it changes; light icons are asked for on a dark theme and dark icons on a
    // light one.
    SideEffect {
        val window = (view.context as Activity).window
        val ctl = WindowCompat.getInsetsController(window, view)
        ctl.isAppearanceLightStatusBars = !dark
        ctl.isAppearanceLightNavigationBars = !dark
    }

    GlassTheme(dark, haze) {
        Box(Modifier.fillMaxSize().background(C.screen)) {
            // Shared background — haze source. Aurora intensity follows VPN state.
            val auroraAmt = when (state.vpn) {
                // Maps VPN state to background intensity, for example Connecting gives 0.6 and any
                // state other than Connected or Connecting gives 0.
                VpnState.Connected -> 1f
                VpnState.Connecting -> 0.6f
                else -> 0f
            }
            // Drawn first, so every later child of the Box sits on top of this haze source.
            Aurora(auroraAmt, Modifier.haze(haze))

            if (state.loggedIn) {
                // The content lambda switches on its own tab parameter instead of state.tab, so
                // during the fade the outgoing screen keeps showing its old tab.
                AnimatedContent(
                    targetState = state.tab,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "tab",
                ) { tab ->
                    Box(Modifier.fillMaxSize().statusBarsPadding()) {
                        when (tab) {
                            Tab.Home -> HomeScreen(state)
                            Tab.Nodes -> NodesScreen(state)
                            Tab.Plans -> PlansScreen(state)
                            Tab.Me -> MeScreen(state)
                        }
                    }
                }
                // Placed after the tab content in the same Box, so the bar draws over the screens
                // at the bottom edge.
                TabBar(state, Modifier.align(Alignment.BottomCenter))
            } else {
                AuthScreen(state)
            }

            // Composed after the screens and the tab bar, so overlays cover both, while the toast
            // below is drawn above the overlays.
            OverlayHost(state)

            // Toast
            AnimatedVisibility(
                visible = state.toast != null,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 6.dp),
                enter = slideInVertically { -it } + fadeIn(),
                exit = slideOutVertically { -it } + fadeOut(),
            ) {
                // The empty-string fallback is needed because the exit animation keeps composing
                // this text after toast has become null.
                T(
                    state.toast ?: "",
                    fontSize = 13,
                    weight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .glass(RoundedCornerShape(16.dp))
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                )
            }
        }

        // ── Asılı pencereler: duyuru + güncelleme ──
        Dialogs(state)
    }
}

@Composable
private fun TabBar(state: AppState, modifier: Modifier) {
    // Each entry pairs a tab with its icon and label; list order sets the left-to-right order of
    // the bar.
    val items = listOf(
        Tab.Home to (Icons.Rounded.Lock to "连接"),
        Tab.Nodes to (Icons.Rounded.Place to "线路"),
        Tab.Plans to (Icons.Rounded.Star to "会员"),
        Tab.Me to (Icons.Rounded.Person to "我的"),
    )
    // The bar is 64dp tall with 6dp inner padding, so each item gets 52dp of height under its 26dp
    // corner clip.
    val barShape = RoundedCornerShape(32.dp)
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .height(64.dp)
            .glass(barShape)
            .padding(6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every item has weight 1f, so the four tabs split the bar width equally; pressing one
        // writes state.tab, which drives the AnimatedContent in Root.
        items.forEach { (tab, data) ->
            val sel = state.tab == tab
            val (icon, label) = data
            // Only the selected tab gets the gradient fill and border; the clip comes before them
            // so both follow the rounded shape.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(26.dp))
                    .then(
                        if (sel)
                            Modifier
                                .background(Brush.linearGradient(listOf(C.glassA, C.glassB)))
                                .border(1.dp, C.rimB, RoundedCornerShape(26.dp))
                        else Modifier,
                    )
                    .press { state.tab = tab },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The label beside it already names the tab, so the icon passes null as its
                // content description.
                Icon(
                    icon, null,
                    Modifier.padding(bottom = 2.dp),
                    tint = if (sel) C.accent else C.ink3,
                )
                T(
                    label,
                    fontSize = 10,
                    weight = FontWeight.SemiBold,
                    color = if (sel) C.accent else C.ink3,
                )
            }
        }
    }
}

@Composable
private fun Dialogs(state: AppState) {
    val ctx = LocalContext.current
    val remote = state.remote

    // The announcement wins over the update prompt, which sits in the else branch and appears only
    // once showPopup is false or remote is null.
    if (state.showPopup && remote != null) {
        GlassDialog(onDismiss = { state.dismissPopup() }) {
            // A null or blank remote title falls back to a default heading.
            DialogTitle(remote.popupTitle?.takeIf { it.isNotBlank() } ?: "公告")
            // Caps the body at 380dp and makes it scroll, so long content cannot push the button
            // off screen.
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                DialogText(remote.popupContent ?: "")
            }
            DialogButton(
                "我知道了",
                Modifier.fillMaxWidth().padding(top = 8.dp),
                primary = true,
                onClick = { state.dismissPopup() },
            )
        }
    } else {
        // showUpdate is three-way: null shows no prompt, false an optional update, and true a
        // required one that cannot be dismissed and has no later button.
        val show = state.showUpdate
        if (show != null && remote?.android != null) {
            GlassDialog(onDismiss = { state.skipUpdate() }, dismissable = !show) {
                // The optional variant appends remote.android.latest to its title; the required
                // variant uses a fixed title.
                DialogTitle(if (show) "需要更新后才能继续使用" else "发现新版本 " + remote.android.latest)
                remote.android.notes?.takeIf { it.isNotBlank() }?.let { DialogText(it) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (!show) {
                        // The later button calls skipUpdate, the same call the optional dialog
                        // makes when dismissed.
                        DialogButton("稍后", Modifier.weight(1f), onClick = { state.skipUpdate() })
                    }
                    DialogButton(
                        "立即更新",
                        Modifier.weight(1f),
                        primary = true,
                        onClick = {
                            remote.android.url?.let {
                                // Opens the update link with ACTION_VIEW only when a URL is
                                // present; the optional prompt is then hidden by clearing
                                // showUpdate, while the required one stays shown.
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                            }
                            if (!show) state.showUpdate = null
                        },
                    )
                }
            }
        }
    }
}
