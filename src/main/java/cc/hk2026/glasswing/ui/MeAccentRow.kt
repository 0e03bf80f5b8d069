/*
 * Renders the accent row's trailing label in the palette accent color, then a chevron.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.Composable

@Composable
internal fun MeAccentRow(c: Palette) {
  T(text = "去设置", fontSize = 13, color = c.accent)
  Chevron()
}
