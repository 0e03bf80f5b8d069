/*
 * Renders the current appearance choice in muted ink, then a chevron.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.Composable

@Composable
internal fun MeAppearanceRow(s: AppState, c: Palette) {
  // appearance indexes this three-item list, so only 0, 1 or 2 is valid.
  T(text = listOf("跟随系统", "深色", "浅色")[s.appearance], fontSize = 13, color = c.ink3)
  Chevron()
}
