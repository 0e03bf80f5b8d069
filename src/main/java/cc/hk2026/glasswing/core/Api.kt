/*
 * Wraps OkHttp calls to the backend's /api/v1/ paths and returns the replies as JSON elements.
 * get, post and postBare build requests that all go through send, which adds the bearer token when
 * one is set, runs the blocking call on the IO dispatcher and unwraps the {ok,data} envelope
 * unless bare is set. Failures come back as ApiError carrying an HTTP status. subscription fetches
 * any URL without the token and returns the body text unchanged.
 */
package cc.hk2026.glasswing.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody

/** /api/v1/ 端点的 HTTP 客户端。 */
object Api {
    /** The backend; the system property glasswing.api points runs and tests elsewhere. */
    val base: String = System.getProperty("glasswing.api") ?: cc.hk2026.glasswing.BuildConfig.API_BASE
    /**
     * Shared by every call that goes through send; while it is null, no Authorization header is
     * sent.
     */
    var token: String? = null
    private val jsonType = "application/json".toMediaType()
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    class ApiError(message: String, val status: Int) : Exception(message) {
        // An ok:false reply inside a 2xx response is raised with status 400, so it never counts as
        // unauthorized.
        val unauthorized get() = status == 401 || status == 403
    }

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonElement {
        // toHttpUrl throws IllegalArgumentException when base plus path is not a valid http or
        // https URL.
        val b = "$base/api/v1/$path".toHttpUrl().newBuilder()
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        return send(Request.Builder().url(b.build()).get())
    }

    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): JsonElement =
        send(Request.Builder().url("$base/api/v1/$path").post(toJson(body).toString().toRequestBody(jsonType)))

    /** 返回原始主体（不解 {ok,data} 信封）。 */
    suspend fun postBare(path: String, body: Map<String, Any?> = emptyMap()): JsonElement =
        send(Request.Builder().url("$base/api/v1/$path").post(toJson(body).toString().toRequestBody(jsonType)), bare = true)

    /**
     * execute blocks the calling thread, which is why the call runs inside
     * withContext(Dispatchers.IO).
     */
    private suspend fun send(req: Request.Builder, bare: Boolean = false): JsonElement = withContext(Dispatchers.IO) {
        token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // An empty body becomes JsonNull rather than a parse error, while a non-JSON body
            // makes parseToJsonElement throw.
            val root = if (text.isEmpty()) JsonNull else Json.parseToJsonElement(text)
            if (r.isSuccessful) {
                if (bare) return@withContext root
                val o = root as? JsonObject
                // A missing or non-boolean ok counts as success, for example {"data":5} returns 5,
                // while {"ok":false,"error":"x"} throws ApiError("x", 400).
                val ok = (o?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: true
                if (!ok) throw ApiError((o?.get("error") as? JsonPrimitive)?.contentOrNull ?: "request failed", 400)
                // A root that is not an object, such as a bare array, returns JsonNull here
                // because o is null.
                return@withContext o?.get("data") ?: JsonNull
            }
            val err = (root as? JsonObject)?.get("error") as? JsonPrimitive
            // For example, a 500 reply with {"error":"boom"} throws ApiError("boom", 500).
            throw ApiError(err?.contentOrNull ?: err?.toString() ?: "请求失败", r.code)
        }
    }

    /** 订阅拉取：原样返回正文。 */
    suspend fun subscription(url: String): String = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The body is read before the status check, and any non-2xx reply throws ApiError with
            // that status.
            if (!r.isSuccessful) throw ApiError("请求失败", r.code)
            text
        }
    }

    /**
     * Map keys are turned into strings and unknown types become string primitives, for example
     * mapOf("n" to 1, "t" to listOf("a")) gives {"n":1,"t":["a"]}.
     */
    fun toJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.mapKeys { it.key.toString() }.mapValues { toJson(it.value) })
        is List<*> -> JsonArray(v.map { toJson(it) })
        else -> JsonPrimitive(v.toString())
    }
}
