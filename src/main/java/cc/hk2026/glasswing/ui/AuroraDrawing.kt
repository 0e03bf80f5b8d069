package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// Draw callback that forwards its captured values to the drawing code in Design.kt.
class AuroraDrawing(
   val colors: List<*>,
   val brightness: Double,
   val phase: Long,
) : (DrawScope) -> Any? {
   /**
    * Each call draws from the same captured colors, brightness and phase.
    */
   override fun invoke(scope: DrawScope): Any? {
      return drawAurora(colors, brightness, phase, scope)
   }
}
