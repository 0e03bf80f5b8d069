package cc.hk2026.glasswing.core

/**
 * Release metadata: the latest version, the minimum version, the download URL and the notes.
 */
data class Release(
    val latest: String?,
    val min: String?,
    val url: String?,
    val notes: String?,
)
