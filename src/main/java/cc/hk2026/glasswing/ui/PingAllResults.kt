/*
 * Pings the outbound of each node against url in batches of 64 and concatenates the results in
 * batch order.
 */
package cc.hk2026.glasswing.ui

import cc.hk2026.glasswing.core.Node
import cc.hk2026.glasswing.core.Xray

internal suspend fun pingAllResults(snapshot: List<Node>, url: String): List<Int?> {
  val results = ArrayList<Int?>()
  // For example, 130 nodes go out as batches of 64, 64 and 2.
  snapshot.chunked(64).forEach { batch -> results.addAll(Xray.ping(batch.map { it.outbound }, url)) }
  return results
}
