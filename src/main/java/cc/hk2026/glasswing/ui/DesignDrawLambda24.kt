package cc.hk2026.glasswing.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

// Draw callback that forwards its captured values to the drawing code in Design.kt.
class DesignDrawLambda24(
   val photos: List<*>,
   val brightness: Double,
   val id: Long,
) : (DrawScope) -> Any? {
   /**
    * Each call draws from the same captured photos, brightness and id.
    */
   override fun invoke(scope: DrawScope): Any? {
      return designDrawScope(photos, brightness, id, scope)
   }
}
