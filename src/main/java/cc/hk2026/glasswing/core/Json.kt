package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/** Text of a primitive (strings and numbers alike); null for JSON null, objects and arrays. */
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

fun JsonObject.str(key: String): String? = this[key].str()
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
fun JsonObject.int(key: String): Int? = this[key].long_()?.toInt()
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull

/** A whole number, also when sent as a string ("42") or as a float with no fraction (42.0). */
fun JsonElement?.long_(): Long? {
    val p = this as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    return p.longOrNull ?: p.content.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toLong()
}

val JsonElement.objOrNull: JsonObject? get() = this as? JsonObject

/** The objects of an array (other elements skipped); null when this is not an array. */
fun JsonElement.objects(): List<JsonObject>? = (this as? JsonArray)?.mapNotNull { it as? JsonObject }

/** Dotted version compare: "1.0.9" < "1.0.13"; missing parts count as 0, non-digits are ignored. */
fun versionLess(a: String, b: String): Boolean {
    fun parts(v: String) = v.trim().removePrefix("v").split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
    val x = parts(a); val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d < 0
    }
    return false
}
