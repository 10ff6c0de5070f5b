/*
 * Records a query target with its id, sequence number and purpose, and a write's batch id with the
 * documents it changed.
 */
package local

import model.*

enum class TargetPurpose { LISTEN }

data class TargetRecord(val target: sync.TargetSpec?, val targetId: Int, val sequenceNumber: Long, val purpose: TargetPurpose)

class WriteResult(val batchId: Int, val changes: Map<DocKey, DocumentRecord>)
