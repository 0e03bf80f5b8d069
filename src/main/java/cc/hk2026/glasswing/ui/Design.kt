/*
 * Supplies the app's glass look: two palettes and an optional haze state passed down through
 * composition locals by GlassTheme, and small building blocks that read them. glass frosts an
 * element by blurring the shared HazeState behind its shape, and press gives taps a shrink instead
 * of a ripple. The text, field, button, header and dialog pieces are built from these. Aurora
 * keeps a ticking phase and an animated level and hands them to drawAurora, which paints the
 * moving colour blobs. Outside GlassTheme, Dark and no blur apply.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import kotlin.math.cos
import kotlinx.coroutines.delay
import kotlin.math.sin

/** The glass design kit's colours. */
data class Palette(
    val screen: Color, val ink: Color, val ink2: Color, val ink3: Color,
    val accent: Color, val accentInk: Color, val line: Color,
    val glassA: Color, val glassB: Color, val rimA: Color, val rimB: Color,
    val good: Color, val bad: Color, val aurora: List<Color>,
) {
    companion object {
        val Dark = Palette(
            screen = Color(0xFF0B0F1A), ink = Color(0xFFF3F5FA), ink2 = Color(0xFFC4CAD8), ink3 = Color(0xFF8A93A8),
            accent = Color(0xFF5EE3C1), accentInk = Color(0xFF062019), line = Color(0x22FFFFFF),
            glassA = Color(0x26FFFFFF), glassB = Color(0x0DFFFFFF), rimA = Color(0x40FFFFFF), rimB = Color(0x1AFFFFFF),
            good = Color(0xFF5EE3C1), bad = Color(0xFFFF6B6B),
            aurora = listOf(Color(0xFF2B5CFF), Color(0xFF12C29B), Color(0xFF8A3FFC)),
        )
        /**
         * Light glass has far higher alpha in its top byte (0xB3 against 0x26 in Dark), so its
         * cards are mostly opaque white rather than a faint veil.
         */
        val Light = Palette(
            screen = Color(0xFFF2F4F8), ink = Color(0xFF101522), ink2 = Color(0xFF3A4255), ink3 = Color(0xFF6B7488),
            accent = Color(0xFF0A8F6E), accentInk = Color(0xFFFFFFFF), line = Color(0x1A101522),
            glassA = Color(0xB3FFFFFF), glassB = Color(0x66FFFFFF), rimA = Color(0xCCFFFFFF), rimB = Color(0x33101522),
            good = Color(0xFF0A8F6E), bad = Color(0xFFD93636),
            aurora = listOf(Color(0xFF8FB2FF), Color(0xFF7FE3C8), Color(0xFFC9A8FF)),
        )
    }
}

/**
 * The Dark default means a composable outside GlassTheme still gets a palette. A static local
 * recomposes everything below its provider when the value changes.
 */
private val LocalPalette = staticCompositionLocalOf { Palette.Dark }
/**
 * Null means no blur source, and glass then draws only its gradient and rim.
 */
private val LocalHaze = staticCompositionLocalOf<HazeState?> { null }

/** The current palette. */
val C: Palette @Composable get() = LocalPalette.current

@Composable
fun GlassTheme(dark: Boolean, haze: HazeState, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalPalette provides if (dark) Palette.Dark else Palette.Light, LocalHaze provides haze) {
        Box(Modifier.fillMaxSize()) { content() }
    }
}

/** A frosted card: the shared background blurred behind [shape], with a light rim; [tint] colours it. */
fun Modifier.glass(shape: Shape = RoundedCornerShape(22.dp), tint: Color? = null): Modifier = composed {
    // composed is needed because the palette and haze come from composition locals, which a plain
    // modifier chain cannot read.
    val p = C
    val haze = LocalHaze.current
    // A tint replaces glassA at a fixed 0.18 alpha, so a tinted card is faintly coloured while the
    // gradient still fades to glassB.
    val fill = Brush.linearGradient(listOf((tint ?: p.glassA).copy(alpha = if (tint != null) 0.18f else p.glassA.alpha), p.glassB))
    // Clipping first keeps the blur and fill inside the shape; the border takes the shape again
    // because it is drawn separately.
    clip(shape)
        .then(if (haze != null) Modifier.hazeEffect(haze, HazeStyle(p.screen, HazeTint(p.screen.copy(alpha = 0.35f)), 24.dp, 0.1f)) else Modifier)
        .background(fill)
        .border(1.dp, Brush.verticalGradient(listOf(p.rimA, p.rimB)), shape)
}

/** Clickable with a small press-in scale instead of a ripple. */
fun Modifier.press(onClick: () -> Unit): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "press")
    // A null indication drops the ripple. One interaction source feeds both the press tracking and
    // clickable, so the 0.96 scale follows the same touches that fire onClick.
    graphicsLayer { scaleX = scale; scaleY = scale }.clickable(source, null, onClick = onClick)
}

/** Text in the kit's style. */
@Composable
fun T(
    text: String,
    fontSize: Int = 14,
    weight: FontWeight = FontWeight.Normal,
    color: Color = C.ink,
    mono: Boolean = false,
    modifier: Modifier = Modifier,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text, modifier, color = color, fontSize = fontSize.sp, fontWeight = weight,
        fontFamily = if (mono) FontFamily.Monospace else null,
        softWrap = softWrap, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** The animated background; [amount] 0..1 brightens it (the VPN state). */
@Composable
fun Aurora(amount: Float, modifier: Modifier = Modifier) {
    val p = C
    // The level eases toward amount over 900 ms, so a change in the VPN state fades the background
    // instead of jumping.
    val level by animateFloatAsState(amount, tween(900), label = "aurora")
    // The drift steps 20 times a second; a slow background needs no per-frame animation.
    var phase by remember { mutableLongStateOf(0L) }
    // phase advances by 50 every 50 ms and wraps at 20 000, one 20-second lap; the loop is
    // cancelled when Aurora leaves the composition.
    LaunchedEffect(Unit) { while (true) { delay(50); phase = (phase + 50) % 20_000 } }
    Canvas(modifier.fillMaxSize()) {
        // phase × 18 is the angle in thousandths of a degree, and 20 000 × 18 = 360 000 is one
        // full turn per lap. brightness runs from 0.25 at amount 0 to 1.0 at amount 1. Reading the
        // state inside the draw block redraws the canvas without recomposing.
        AuroraDrawing(p.aurora, 0.25 + 0.75 * level, phase * 18).invoke(this)
    }
}

/** Draws the aurora: one soft blob per colour of [colors], circling with [phase] (in 1/1000°). */
fun drawAurora(colors: List<*>, brightness: Double, phase: Long, scope: DrawScope): Any? = with(scope) {
    val angle = Math.toRadians(phase / 1000.0)
    // Entries that are not Color are skipped, and i counts only the colours kept.
    colors.filterIsInstance<Color>().forEachIndexed { i, color ->
        val a = angle + i * 2.1
        // Each blob is offset 2.1 rad from the one before it. x swings between 0.15 and 0.85 of
        // the width, and y sits 0.2 of the height lower for each blob: the first moves within 0.05
        // to 0.55, the third within 0.45 to 0.95.
        val center = Offset(
            size.width * (0.5f + 0.35f * cos(a).toFloat()),
            size.height * (0.3f + 0.25f * sin(a * 0.7).toFloat() + 0.2f * i),
        )
        // The radius is 0.45 of the longer side, so on a 1080×2400 canvas each blob reaches 1080
        // px from its centre.
        val radius = size.maxDimension * 0.45f
        // Alpha is 0.55 × brightness, which is 0.1375 when dim and 0.55 at full, and fades to
        // transparent at the radius.
        drawCircle(
            Brush.radialGradient(listOf(color.copy(alpha = (0.55 * brightness).toFloat()), Color.Transparent), center, radius),
            radius, center,
        )
    }
}

/** A dialog window over the app with a glass card; [dismissable] lets back and a tap outside close it. */
@Composable
fun GlassDialog(onDismiss: () -> Unit, dismissable: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
    // With dismissable false, neither back nor an outside tap calls onDismiss.
    Dialog(onDismiss, DialogProperties(dismissOnBackPress = dismissable, dismissOnClickOutside = dismissable)) {
        // The blur source lives in the activity's window, so the card here is not frosted.
        CompositionLocalProvider(LocalHaze provides null) {
            // The opaque screen colour is painted under glass, so the page behind does not show
            // through the unblurred card.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(C.screen)
                    .glass(RoundedCornerShape(26.dp)).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { content() }
        }
    }
}

@Composable
fun DialogTitle(text: String) = T(text, fontSize = 18, weight = FontWeight.SemiBold)

@Composable
fun DialogText(text: String) = T(text, fontSize = 14, color = C.ink2)

@Composable
fun DialogButton(text: String, modifier: Modifier = Modifier, primary: Boolean = false, onClick: () -> Unit) {
    val p = C
    // Clipping before background rounds the fill, and press comes before padding, so the padded
    // area is part of the tap target.
    Box(
        modifier.clip(RoundedCornerShape(16.dp))
            .background(if (primary) p.accent else p.line)
            .press(onClick).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, fontSize = 15, weight = FontWeight.SemiBold, color = if (primary) p.accentInk else p.ink) }
}

/** The main action of a screen; while [busy] it shows … and ignores taps. */
@Composable
fun PrimaryButton(text: String, busy: Boolean = false, onClick: () -> Unit) {
    val p = C
    // While busy, the button keeps its press animation but skips the click, dims the accent to
    // half alpha and appends an ellipsis.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(if (busy) p.accent.copy(alpha = 0.5f) else p.accent)
            .press { if (!busy) onClick() }.padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) { T(if (busy) "$text …" else text, fontSize = 16, weight = FontWeight.SemiBold, color = p.accentInk) }
}

/** A one-line text field on glass; [secret] hides what is typed. */
@Composable
fun GlassField(value: String, onChange: (String) -> Unit, placeholder: String, secret: Boolean = false) {
    val p = C
    // The placeholder and the field share the Box's top-left, so the placeholder sits where typing
    // starts and disappears with the first character.
    Box(Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 14.dp)) {
        if (value.isEmpty()) T(placeholder, fontSize = 15, color = p.ink3)
        // Because the placeholder is a separate Text, it is given to the field as its content
        // description for accessibility services.
        BasicTextField(
            value, onChange, Modifier.fillMaxWidth().semantics { contentDescription = placeholder }, singleLine = true,
            textStyle = TextStyle(color = p.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(p.accent),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
        )
    }
}

/** A screen's title row; [trailing] sits at the right. */
@Composable
fun Header(title: String, subtitle: String?, trailing: (@Composable () -> Unit)?) {
    // The weighted Column takes all leftover width, which pushes trailing to the right edge; with
    // no trailing, the titles span the whole row.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            T(title, fontSize = 26, weight = FontWeight.Bold)
            subtitle?.let { T(it, fontSize = 13, color = C.ink3) }
        }
        trailing?.invoke()
    }
}

@Composable
fun EmptyText(text: String) =
    T(text, fontSize = 14, color = C.ink3, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp))

/** A figure over its label, as in a plan's perks. */
@Composable
fun Perk(modifier: Modifier, big: String, label: String) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        T(big, fontSize = 20, weight = FontWeight.SemiBold, mono = true)
        T(label, fontSize = 11, color = C.ink3)
    }
}

@Composable
fun Chevron() = T("›", fontSize = 18, color = C.ink3, modifier = Modifier.padding(start = 6.dp))
