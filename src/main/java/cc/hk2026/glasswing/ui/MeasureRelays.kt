/*
 * Launches one concurrent latency check per distinct relay endpoint, then writes each result into
 * every matching node and the saved map.
 */
package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.measureRelays(snapshot: List<Node>, s: AppState, saved: MutableMap<String, Int>): List<Job> {
  // Nodes that share an endpoint get one measurement; for example, five nodes on two endpoints
  // launch two jobs.
  val endpoints = snapshot.map { it.endpoint }.distinct()
  return endpoints.map { ep ->
    launch {
      val ms = withContext(Dispatchers.IO) { s.relayTime(ep) }
      // This scans the live s.nodes list, not the snapshot.
      for (i in s.nodes.indices) if (s.nodes[i].endpoint == ep) {
        s.nodes[i] = s.nodes[i].copy(relayMs = ms)
        val id = s.nodes[i].id
        // A null time drops that node's saved entry.
        if (ms != null) saved[id] = ms else saved.remove(id)
      }
    }
  }
}
